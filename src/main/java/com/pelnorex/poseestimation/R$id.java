package com.pelnorex.poseestimation;

/**
 * Android resource ids of views in the pose estimation layout.
 */
public abstract class R$id {
    public static int drawview = 2131362107;
    public static int layout_frame = 2131362296;
    public static int previewImage = 2131362521;
    public static int texture = 2131362701;
    public static int video_view = 2131362744;
}
