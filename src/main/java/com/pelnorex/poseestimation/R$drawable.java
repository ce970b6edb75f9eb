package com.pelnorex.poseestimation;

/**
 * Android resource id of the testnn drawable, used for lookup.
 */
public abstract class R$drawable {
    public static int testnn = 2131233343;
}
