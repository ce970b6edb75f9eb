/*
 * Stand-in for ML Kit's face detector (com.google.mlkit.vision.face), which no registry serves. It
 * finds no real face: every frame reports one face whose FACE contour, when contours are on, is an
 * ellipse of 36 points around the centre of the upright frame, half its width and height across.
 */
package com.google.mlkit.vision.face;

import android.graphics.PointF;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.common.InputImage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FaceDetector {
    private final FaceDetectorOptions options;

    FaceDetector(FaceDetectorOptions options) {
        this.options = options;
    }

    public Task<List<Face>> process(InputImage image) {
        boolean turned = image.getRotationDegrees() % 180 != 0;
        float width = turned ? image.getHeight() : image.getWidth();
        float height = turned ? image.getWidth() : image.getHeight();
        List<FaceContour> contours = new ArrayList<>();
        if (options.contourMode == FaceDetectorOptions.CONTOUR_MODE_ALL) {
            List<PointF> points = new ArrayList<>();
            for (int i = 0; i < 36; i++) {
                double angle = 2 * Math.PI * i / 36;
                points.add(new PointF((float) (width / 2 + width / 4 * Math.cos(angle)),
                        (float) (height / 2 + height / 4 * Math.sin(angle))));
            }
            contours.add(new FaceContour(FaceContour.FACE, points));
        }
        List<Face> faces = new ArrayList<>(Collections.singletonList(new Face(contours)));
        return Tasks.forResult(faces);
    }
}
