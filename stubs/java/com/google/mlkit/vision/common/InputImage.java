/*
 * Stand-in for ML Kit's InputImage (com.google.mlkit.vision.common), which no registry serves:
 * only the members the app calls. It keeps the frame's size and rotation for the face detector
 * stand-in.
 */
package com.google.mlkit.vision.common;

import android.media.Image;

public final class InputImage {
    private final int width;
    private final int height;
    private final int rotationDegrees;

    private InputImage(int width, int height, int rotationDegrees) {
        this.width = width;
        this.height = height;
        this.rotationDegrees = rotationDegrees;
    }

    public static InputImage fromMediaImage(Image image, int rotationDegrees) {
        return new InputImage(image.getWidth(), image.getHeight(), rotationDegrees);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getRotationDegrees() {
        return rotationDegrees;
    }
}
