/*
 * Stand-in for ML Kit's FaceContour (com.google.mlkit.vision.face), which no registry serves: a
 * contour's type and its points in image pixels.
 */
package com.google.mlkit.vision.face;

import android.graphics.PointF;

import java.util.List;

public final class FaceContour {
    public static final int FACE = 1;

    private final int faceContourType;
    private final List<PointF> points;

    FaceContour(int faceContourType, List<PointF> points) {
        this.faceContourType = faceContourType;
        this.points = points;
    }

    public int getFaceContourType() {
        return faceContourType;
    }

    public List<PointF> getPoints() {
        return points;
    }
}
