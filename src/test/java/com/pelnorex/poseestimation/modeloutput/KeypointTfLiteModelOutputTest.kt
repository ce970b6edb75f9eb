/*
 * Sets a 5 by 5 image size and five keypoints, with no test methods.
 */
package com.pelnorex.poseestimation.modeloutput

class KeypointTfLiteModelOutputTest {

    private var imageW = 5
    private var imageH = 5
    private var numKeypoints = 5

}
