/*
 * Checks that FastShadowViewManager gives views of equal size and shadow props one shared Shadow
 * and draws it around the view. It also checks that a Shadow is let go only once no view holds it,
 * whether that view is dropped, given new props or laid out to zero size. setUp builds a React
 * host with FastShadowPackage and takes the manager from its registry. view() then creates each
 * view and lays it out.
 */
package com.dalrirex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import com.dalrirex.FastShadowViewManager.FastShadowView;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.uimanager.DisplayMetricsHolder;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ThemedReactContext;

import fit.cure.android.host.ReactHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FastShadowViewManagerTest {
    private FastShadowViewManager manager;
    private ThemedReactContext context;
    /**
     * Incremented for every created view, so each one gets its own React tag.
     */
    private int tag;

    @Before
    public void setUp() {
        ReactHost host = new ReactHost(RuntimeEnvironment.getApplication()).add(new FastShadowPackage());
        // Metrics are set before any view is created, so conversions through DisplayMetricsHolder
        // have a display to read.
        DisplayMetricsHolder.initDisplayMetricsIfNotInitialized(host.context);
        manager = (FastShadowViewManager) host.viewManagers.get("FastShadowView");
        context = new ThemedReactContext(host.context, host.context);
    }

    /**
     * Props come as alternating keys and values; the view is laid out at (0, 0) with the given
     * size right after creation.
     */
    private FastShadowView view(int width, int height, Object... props) {
        FastShadowView view = manager.createView(++tag, context,
                new ReactStylesDiffMap(JavaOnlyMap.of(props)), null, null);
        view.layout(0, 0, width, height);
        return view;
    }

    @Test
    public void equalSpecsShareOneShadowUntilTheLastViewLetsGo() {
        FastShadowView first = view(100, 50, "borderRadius", 8.0, "elevation", 4.0);
        FastShadowView second = view(100, 50, "borderRadius", 8.0, "elevation", 4.0);
        // Only the width differs, and that alone gives a separate shadow.
        FastShadowView other = view(80, 50, "borderRadius", 8.0, "elevation", 4.0);
        assertNotNull(first.shadow);
        assertSame(first.shadow, second.shadow);
        assertNotSame(first.shadow, other.shadow);

        // The shadow is drawn behind the children and reaches the elevation (4 px) beyond the view.
        Canvas canvas = mock(Canvas.class);
        // The canvas records the calls made on it, so the drawn bitmap and its offset can be read
        // back.
        first.dispatchDraw(canvas);
        ArgumentCaptor<Bitmap> drawn = ArgumentCaptor.forClass(Bitmap.class);
        // verify without a count means exactly one bitmap draw; an offset of -4 puts the shadow 4
        // px left of and above the view.
        verify(canvas).drawBitmap(drawn.capture(), eq(-4f), eq(-4f), any());
        // 100 wide plus 4 on each side is 108; 50 high plus 4 on each side is 58.
        assertEquals(108, drawn.getValue().getWidth());
        assertEquals(58, drawn.getValue().getHeight());

        Shadow shared = second.shadow;
        // second still holds the shadow, so a new view with the same specs gets it back.
        manager.onDropViewInstance(first);
        assertSame(shared, view(100, 50, "borderRadius", 8.0, "elevation", 4.0).shadow);
        // The view created just above still holds the shadow after second is dropped.
        manager.onDropViewInstance(second);
        assertSame(shared, view(100, 50, "borderRadius", 8.0, "elevation", 4.0).shadow);
    }

    @Test
    public void aViewMovesToTheShadowOfItsNewSpecsAndDropsTheOld() {
        FastShadowView first = view(100, 50, "borderRadius", 8.0, "elevation", 4.0);
        Shadow old = first.shadow;
        // Changing one corner radius changes the specs, so the view moves to another shadow and
        // releases the old one.
        manager.updateProperties(first, new ReactStylesDiffMap(JavaOnlyMap.of("borderTopLeftRadius", 2.0)));
        assertNotSame(old, first.shadow);
        // The old specs lost their last holder: a view with them gets a newly drawn shadow.
        FastShadowView second = view(100, 50, "borderRadius", 8.0, "elevation", 4.0);
        assertNotSame(old, second.shadow);

        // A view laid out to no size has no shadow to draw and holds none.
        Shadow held = second.shadow;
        // Zero width and height release the shadow without dropping the view; second was its only
        // holder, so the next view with those specs gets another.
        second.layout(0, 0, 0, 0);
        assertNull(second.shadow);
        assertNotSame(held, view(100, 50, "borderRadius", 8.0, "elevation", 4.0).shadow);
    }
}
