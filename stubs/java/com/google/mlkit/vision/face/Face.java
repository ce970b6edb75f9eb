/*
 * Stand-in for ML Kit's Face (com.google.mlkit.vision.face), which no registry serves: a detected
 * face with its contours.
 */
package com.google.mlkit.vision.face;

import java.util.List;

public final class Face {
    private final List<FaceContour> allContours;

    Face(List<FaceContour> allContours) {
        this.allContours = allContours;
    }

    public List<FaceContour> getAllContours() {
        return allContours;
    }
}
