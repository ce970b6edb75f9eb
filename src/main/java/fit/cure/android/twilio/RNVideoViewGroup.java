/*
 * Lays out a single VideoView child so that it keeps the aspect ratio of the decoded frames. The
 * constructor creates the VideoView, adds it, and registers a renderer listener. When the frame
 * resolution changes, the listener stores the new size under layoutSync and asks for a layout pass
 * on the UI thread. onLayout reads that size under the same lock, sizes the child with
 * RendererCommon.getDisplaySize for the current scalingType, and centres it.
 */
package fit.cure.android.twilio;

import android.content.Context;
import android.graphics.Point;
import android.view.ViewGroup;

import com.facebook.react.bridge.UiThreadUtil;
import com.twilio.video.VideoScaleType;
import com.twilio.video.VideoView;

import tvi.webrtc.RendererCommon;

/**
 * Wraps a VideoView and lays it out centered, scaled to the aspect ratio of the
 * incoming video frames.
 */
public class RNVideoViewGroup extends ViewGroup
{
    private VideoView surfaceViewRenderer = null;

    private int videoWidth = 0;
    private int videoHeight = 0;
    /**
     * Guards videoWidth and videoHeight. The renderer callback writes them, and onLayout on the UI
     * thread reads them.
     */
    private final Object layoutSync = new Object();
    /**
     * setScalingType only stores a new value. It takes effect at the next onLayout, which runs
     * after the next resolution change or the next layout from the parent.
     */
    private RendererCommon.ScalingType scalingType = RendererCommon.ScalingType.SCALE_ASPECT_FIT;

    public RNVideoViewGroup(Context context)
    {
        super(context);

        surfaceViewRenderer = new VideoView(context);
        surfaceViewRenderer.setVideoScaleType(VideoScaleType.ASPECT_FIT);
        addView(surfaceViewRenderer);

        RendererCommon.RendererEvents rendererEvents = new RendererCommon.RendererEvents() {
            @Override
            public void onFirstFrameRendered() {
            }

            @Override
            public void onFrameResolutionChanged(int videoWidth, int videoHeight, int rotation) {
                // React Native's parent views drop requestLayout, so the child is laid out again
                // with the new frame size here, on the UI thread.
                synchronized (layoutSync) {
                    RNVideoViewGroup.this.videoHeight = videoHeight;
                    RNVideoViewGroup.this.videoWidth = videoWidth;
                    // Java monitors are reentrant, so if this runnable runs straight away on the
                    // UI thread while the lock is held, the synchronized block in onLayout does
                    // not deadlock.
                    UiThreadUtil.runOnUiThread(() -> onLayout(true, getLeft(), getTop(), getRight(), getBottom()));
                }
            }

        };

        surfaceViewRenderer.setListener(rendererEvents);
    }

    public VideoView getSurfaceViewRenderer()
    {
        return surfaceViewRenderer;
    }


    public void setScalingType(@SuppressWarnings("SameParameterValue") RendererCommon.ScalingType scalingType) {
        this.scalingType = scalingType;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom)
    {
        final int height = bottom - top;
        final int width = right - left;

        int childHeight = 0;
        int childWidth = 0;
        int childTop = 0;
        int childLeft = 0;

        // When this view has no area yet, all four child coordinates stay 0 and the VideoView is
        // laid out with no size.
        if (height != 0 && width != 0) {

            int frameWidth;
            int frameHeight;

            synchronized (layoutSync) {
                frameHeight = videoHeight;
                frameWidth = videoWidth;
            }

            // Until the first frame reports its size, a 640x480 frame is assumed, which gives a
            // 4:3 ratio. This keeps the division below from using a zero height.
            if (frameHeight == 0 || frameWidth == 0) {
                frameHeight = 480;
                frameWidth = 640;
            }

            float videoAspectRatio = (float) frameWidth / (float) frameHeight;

            // Use remote dimensions in order to scale the video.
            Point displaySize = RendererCommon.getDisplaySize(scalingType, videoAspectRatio, width, height);

            childWidth = displaySize.x;
            childHeight = displaySize.y;

            // Child coordinates are relative to this view, so the offsets come from width and
            // height, not from left and top. For example, aspect-fit with 4:3 frames in a 1000x600
            // view gives an 800x600 child, childLeft 100 and childTop 0.
            childLeft = (width - childWidth) / 2;
            childTop = (height - childHeight) / 2;

            // Turns the size into right and bottom edges, as layout() expects. In the example
            // above this gives right 900 and bottom 600.
            childWidth += childLeft;
            childHeight += childTop;
        }

        surfaceViewRenderer.layout(childLeft, childTop, childWidth, childHeight);
    }
}
