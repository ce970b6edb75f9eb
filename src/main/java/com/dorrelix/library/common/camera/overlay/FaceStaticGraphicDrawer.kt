/*
 * Draws detected face points on the overlay. draw picks either dots alone or dots with a triangle
 * mesh, then maps both flat arrays from image pixels to view pixels through the graphic's matrix.
 * It draws the lines first and the dots on top, each in one of the config's two colours.
 * delaunayLines triangulates the points with OpenCV's Subdiv2D and unrolls each triangle into line
 * segments for Canvas.drawLines.
 */
package com.dorrelix.library.common.camera.overlay

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PointF
import org.opencv.core.MatOfFloat6
import org.opencv.core.Point
import org.opencv.core.Rect
import org.opencv.imgproc.Subdiv2D

/**
 * Draws the face points as dots, or as the Delaunay mesh over them, as the overlay type says.
 */
class FaceStaticGraphicDrawer(private val points: List<PointF>) : GraphicDrawer {
    /**
     * This one stroke width sets both the line width and the dot size.
     */
    private val paint = Paint().apply { strokeWidth = 4f }

    override fun draw(canvas: Canvas, graphic: GraphicOverlay.Graphic, overlayConfig: OverlayConfig) {
        if (points.isEmpty()) return
        val mesh = when (overlayConfig.overlayType) {
            OverlayType.NONE -> return
            // An empty mesh makes drawLines draw nothing, so only the dots show.
            OverlayType.DOTS -> FloatArray(0)
            OverlayType.DELAUNEY -> delaunayLines()
        }
        val dots = FloatArray(points.size * 2) { if (it % 2 == 0) points[it / 2].x else points[it / 2].y }
        graphic.transformationMatrix.mapPoints(dots)
        graphic.transformationMatrix.mapPoints(mesh)
        paint.color = overlayConfig.overlayProcessingColor
        canvas.drawLines(mesh, paint)
        paint.color = overlayConfig.overlayAnalysingColor
        canvas.drawPoints(dots, paint)
    }

    // Each triangle as three line segments (x0, y0, x1, y1), four floats a side
    private fun delaunayLines(): FloatArray {
        // The subdivision rectangle pads the points' bounds by about a pixel on each side: x from
        // 10.5 to 20.3 gives left 9 and width 20 + 2 - 9 = 13, so the rectangle reaches 22.
        val left = points.minOf { it.x }.toInt() - 1
        val top = points.minOf { it.y }.toInt() - 1
        val subdiv = Subdiv2D(
            Rect(left, top, points.maxOf { it.x }.toInt() + 2 - left, points.maxOf { it.y }.toInt() + 2 - top)
        )
        points.forEach { subdiv.insert(Point(it.x.toDouble(), it.y.toDouble())) }
        val triangles = MatOfFloat6().also { subdiv.getTriangleList(it) }.toArray()
        val lines = FloatArray(triangles.size * 2)
        for (t in 0 until triangles.size / 6) for (side in 0..2) {
            val from = t * 6 + side * 2
            // (side + 1) % 3 wraps the third side back to the first vertex, so side 2 joins vertex
            // 2 to vertex 0.
            val to = t * 6 + (side + 1) % 3 * 2
            floatArrayOf(triangles[from], triangles[from + 1], triangles[to], triangles[to + 1])
                .copyInto(lines, (t * 3 + side) * 4)
        }
        return lines
    }
}
