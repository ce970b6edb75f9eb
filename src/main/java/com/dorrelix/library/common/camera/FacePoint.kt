package com.dorrelix.library.common.camera

/** One coordinate of a face point: detectors report points as flat x, y lists. */
typealias FacePoint = Float
