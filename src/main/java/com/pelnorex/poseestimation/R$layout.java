package com.pelnorex.poseestimation;

/**
 * Android resource id of the pose_estimation layout file.
 */
public abstract class R$layout {
    public static int pose_estimation = 2131558586;
}
