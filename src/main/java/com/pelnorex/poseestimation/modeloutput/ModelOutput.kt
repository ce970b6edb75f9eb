package com.pelnorex.poseestimation.modeloutput

//Output buffer container for ML models
interface ModelOutput
