/*
 * Checks pixel and dp conversion at a fixed density, and how ScratchPathPoint.fromMotionEvent
 * unpacks a batched MotionEvent.
 */
package com.obtalia.tools;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ToolsTest {

    @Test
    @Config(qualifiers = "xxhdpi")
    public void converterUsesTheDisplayDensity() {
        // xxhdpi means density 3, so 30 px is 10 dp and 10 dp is 30 px.
        assertEquals(10f, ConverterKt.getDp(30f), 0f);
        assertEquals(30f, ConverterKt.getPx(10f), 0f);
    }

    @Test
    public void fromMotionEventPutsHistoryFirstAsMoves() {
        MotionEvent event = MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1f, 2f, 0);
        // addBatch makes (3, 4) the current sample and moves (1, 2) into the event's history.
        event.addBatch(10, 3f, 4f, 1f, 1f, 0);
        event.setAction(MotionEvent.ACTION_UP);

        // The historical sample comes first and stays a move; only the current sample carries the
        // event's action.
        assertEquals(List.of(new ScratchPathPoint(0, 1f, 2f, MotionEvent.ACTION_MOVE),
                        new ScratchPathPoint(0, 3f, 4f, MotionEvent.ACTION_UP)),
                ScratchPathPoint.Companion.fromMotionEvent(event));
    }
}
