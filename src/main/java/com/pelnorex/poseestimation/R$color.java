package com.pelnorex.poseestimation;

/**
 * Android resource ids for the pose estimation colors. Code looks colors up by these numbers, so
 * they must match the packaged resources.
 */
public abstract class R$color {
    public static int color_background = 2131099766;
    public static int color_l_ankle = 2131099768;
    public static int color_l_elbow = 2131099769;
    public static int color_l_hip = 2131099770;
    public static int color_l_knee = 2131099771;
    public static int color_l_shoulder = 2131099772;
    public static int color_l_wrist = 2131099773;
    public static int color_neck = 2131099774;
    public static int color_r_ankle = 2131099776;
    public static int color_r_elbow = 2131099777;
    public static int color_r_hip = 2131099778;
    public static int color_r_knee = 2131099779;
    public static int color_r_shoulder = 2131099780;
    public static int color_r_wrist = 2131099781;
    public static int color_top = 2131099783;
}
