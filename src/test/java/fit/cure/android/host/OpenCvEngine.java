package fit.cure.android.host;

import android.graphics.Bitmap;

import org.opencv.android.OpenCVLoader;
import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.core.MatOfFloat6;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.imgproc.Imgproc;
import org.opencv.imgproc.Subdiv2D;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stands in for OpenCV's native library (opencv_java4), which cannot load on the JVM: Robolectric
 * shadows doing for real what the app asks of it. A Mat holds its bytes until released;
 * bitmapToMat and the one cvtColor conversion the vitals camera asks for fill them; Subdiv2D
 * answers the Delaunay triangles of the points inserted (Bowyer–Watson) into a MatOfFloat6;
 * OpenCVLoader has nothing to load.
 */
public final class OpenCvEngine {
    private OpenCvEngine() {}

    @Implements(OpenCVLoader.class)
    public static class ShadowOpenCVLoader {
        @Implementation
        protected static boolean initLocal() {
            return true;
        }
    }

    @Implements(Mat.class)
    public static class ShadowMat {
        int rows;
        int cols;
        int channels;
        byte[] data = new byte[0];
        /** Mats holding bytes that no release() has freed yet, as native memory would stay held. */
        public static volatile int held;

        @Implementation
        protected void release() {
            if (data.length > 0) held--;
            data = new byte[0];
        }

        @Implementation
        protected int rows() {
            return rows;
        }

        @Implementation
        protected int cols() {
            return cols;
        }

        @Implementation
        protected int channels() {
            return channels;
        }

        @Implementation
        protected int get(int row, int col, byte[] out) {
            int from = (row * cols + col) * channels;
            int count = Math.min(out.length, data.length - from);
            System.arraycopy(data, from, out, 0, count);
            return count;
        }

        static ShadowMat of(Mat mat, int rows, int cols, int channels) {
            ShadowMat shadow = Shadow.extract(mat);
            if (shadow.data.length == 0) held++;
            shadow.rows = rows;
            shadow.cols = cols;
            shadow.channels = channels;
            shadow.data = new byte[rows * cols * channels];
            return shadow;
        }
    }

    @Implements(Utils.class)
    public static class ShadowUtils {
        /** RGBA bytes, row by row, as OpenCV gives an ARGB_8888 bitmap. */
        @Implementation
        protected static void bitmapToMat(Bitmap bitmap, Mat mat) {
            int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
            bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
            ShadowMat m = ShadowMat.of(mat, bitmap.getHeight(), bitmap.getWidth(), 4);
            for (int i = 0; i < pixels.length; i++) {
                for (int c = 0; c < 4; c++) {
                    m.data[i * 4 + c] = (byte) (pixels[i] >>> (c == 3 ? 24 : 16 - 8 * c));
                }
            }
        }
    }

    @Implements(Imgproc.class)
    public static class ShadowImgproc {
        /** Only the conversion the library asks for: RGBA to BGR. */
        @Implementation
        protected static void cvtColor(Mat src, Mat dst, int code, int dstCn) {
            if (code != Imgproc.COLOR_RGBA2BGR) {
                throw new UnsupportedOperationException("conversion " + code);
            }
            ShadowMat from = Shadow.extract(src);
            ShadowMat to = ShadowMat.of(dst, from.rows, from.cols, 3);
            for (int i = 0; i < from.rows * from.cols; i++) {
                for (int c = 0; c < 3; c++) {
                    to.data[i * 3 + c] = from.data[i * 4 + 2 - c];
                }
            }
        }
    }

    @Implements(MatOfFloat6.class)
    public static class ShadowMatOfFloat6 extends ShadowMat {
        float[] values = new float[0];

        @Implementation
        protected float[] toArray() {
            return values;
        }
    }

    /** Bowyer–Watson: each point replaces the triangles whose circumcircle holds it by a fan to it. */
    @Implements(Subdiv2D.class)
    public static class ShadowSubdiv2D {
        // The first three points are a triangle far around the rectangle, left out of the list.
        private final List<Point> points = new ArrayList<>();
        private final List<int[]> triangles = new ArrayList<>();

        @Implementation
        protected void __constructor__(Rect rect) {
            double m = 1000.0 * (Math.max(rect.width, rect.height) + 1);
            double x = rect.x + rect.width / 2.0;
            double y = rect.y + rect.height / 2.0;
            points.addAll(Arrays.asList(new Point(x - 2 * m, y - m), new Point(x + 2 * m, y - m), new Point(x, y + 2 * m)));
            triangles.add(new int[] {0, 1, 2});
        }

        @Implementation
        protected int insert(Point p) {
            int n = points.size();
            points.add(p);
            List<int[]> bad = new ArrayList<>();
            for (int[] t : triangles) {
                if (inCircle(t, p)) bad.add(t);
            }
            triangles.removeAll(bad);
            for (int[] t : bad) {
                for (int i = 0; i < 3; i++) {
                    int a = t[i];
                    int b = t[(i + 1) % 3];
                    if (bad.stream().noneMatch(u -> u != t && has(u, a) && has(u, b))) triangles.add(new int[] {a, b, n});
                }
            }
            return n;
        }

        @Implementation
        protected void getTriangleList(MatOfFloat6 list) {
            float[] values = new float[triangles.size() * 6];
            int k = 0;
            for (int[] t : triangles) {
                if (t[0] < 3 || t[1] < 3 || t[2] < 3) continue;
                for (int v : t) {
                    values[k++] = (float) points.get(v).x;
                    values[k++] = (float) points.get(v).y;
                }
            }
            Shadow.<ShadowMatOfFloat6>extract(list).values = Arrays.copyOf(values, k);
        }

        private static boolean has(int[] t, int v) {
            return t[0] == v || t[1] == v || t[2] == v;
        }

        private boolean inCircle(int[] t, Point p) {
            Point a = points.get(t[0]);
            Point b = points.get(t[1]);
            Point c = points.get(t[2]);
            double ax = a.x - p.x, ay = a.y - p.y, bx = b.x - p.x, by = b.y - p.y, cx = c.x - p.x, cy = c.y - p.y;
            double det = (ax * ax + ay * ay) * (bx * cy - cx * by) - (bx * bx + by * by) * (ax * cy - cx * ay)
                    + (cx * cx + cy * cy) * (ax * by - bx * ay);
            return det * ((b.x - a.x) * (c.y - a.y) - (b.y - a.y) * (c.x - a.x)) > 0;
        }
    }
}
