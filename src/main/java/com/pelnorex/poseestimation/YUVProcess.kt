package com.pelnorex.poseestimation

class YUVProcess {
    /**
     * Even when empty, the companion lets extensions on YUVProcess.Companion be called as
     * YUVProcess.name().
     */
    companion object
}
