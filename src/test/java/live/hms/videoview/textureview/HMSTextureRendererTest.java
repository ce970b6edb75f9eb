/*
 * Tests HMSTextureRenderer's wiring of an HMSVideoTrack onto a SurfaceTexture through WebRTC's
 * SurfaceEglRenderer, with the GL side mocked out. Inside the try block, mockConstruction turns
 * every SurfaceEglRenderer built there into a mock, and constructed() exposes them. That lets the
 * test capture the RendererEvents passed to init, fire resolution and first-frame events by hand,
 * and check the resulting texture sizing and listener calls. It then checks that removing the
 * track detaches and releases the renderer.
 */
package live.hms.videoview.textureview;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.isNull;
import static org.mockito.ArgumentMatchers.same;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockConstruction;
import static org.mockito.Mockito.verify;

import android.graphics.SurfaceTexture;
import android.os.Looper;

import live.hms.video.media.tracks.HMSVideoTrack;
import live.hms.videoview.VideoViewStateChangeListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedConstruction;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.webrtc.EglBase;
import org.webrtc.GlRectDrawer;
import org.webrtc.RendererCommon;
import org.webrtc.SurfaceEglRenderer;

/** The GPU side of WebRTC's renderer cannot run on the JVM: its SurfaceEglRenderer is stood in for. */
@RunWith(RobolectricTestRunner.class)
public class HMSTextureRendererTest {

    @Test
    public void aTrackIsRenderedOntoTheTextureUntilRemovedAndItsEventsReachTheListener() {
        SurfaceTexture texture = mock(SurfaceTexture.class);
        HMSVideoTrack track = mock(HMSVideoTrack.class);
        VideoViewStateChangeListener listener = mock(VideoViewStateChangeListener.class);
        // The mock would otherwise drop the Runnable given to releaseEglSurface. Running it at
        // once lets any completion work that removeTrack hangs on it actually happen.
        try (MockedConstruction<SurfaceEglRenderer> renderers = mockConstruction(SurfaceEglRenderer.class,
                (renderer, context) -> doAnswer(call -> {
                    ((Runnable) call.getArgument(0)).run();
                    return null;
                }).when(renderer).releaseEglSurface(any()))) {
            HMSTextureRenderer textureRenderer = new HMSTextureRenderer(texture);
            textureRenderer.addVideoViewStateChangeListener(listener);
            textureRenderer.addTrack(track);
            assertSame(track, textureRenderer.getTrack());

            // Taking index 0 assumes the first SurfaceEglRenderer built inside the block is the
            // one the texture renderer uses.
            SurfaceEglRenderer renderer = renderers.constructed().get(0);
            ArgumentCaptor<RendererCommon.RendererEvents> events = ArgumentCaptor.forClass(RendererCommon.RendererEvents.class);
            // init receives no shared EGL context, the plain EGL config, and a GlRectDrawer. The
            // events argument is captured so the test can drive the callbacks itself.
            verify(renderer).init(isNull(), events.capture(), same(EglBase.CONFIG_PLAIN), any(GlRectDrawer.class));
            verify(renderer).createEglSurface(texture);
            verify(track).addSink(renderer);

            // A frame turned by 90 degrees swaps width and height.
            events.getValue().onFrameResolutionChanged(640, 480, 90);
            events.getValue().onFirstFrameRendered();
            // This runs everything posted to the main looper, so the verifications below also
            // cover calls that were delivered there rather than made inline.
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            verify(texture).setDefaultBufferSize(480, 640);
            verify(listener).onResolutionChange(480, 640);
            verify(listener).onFirstFrameRendered();

            // The four verifications after removal check that each teardown call happened once,
            // not the order in which they happened.
            textureRenderer.removeTrack();
            assertNull(textureRenderer.getTrack());
            verify(track).removeSink(renderer);
            verify(renderer).clearImage();
            verify(renderer).releaseEglSurface(any());
            verify(renderer).release();
        }
    }
}
