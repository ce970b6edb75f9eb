package fit.cure.android.faceBasedVitals;

import static org.mockito.Mockito.mock;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.impl.utils.futures.Futures;
import androidx.camera.lifecycle.ProcessCameraProvider;

import com.google.common.util.concurrent.ListenableFuture;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.util.concurrent.Executor;

/**
 * Stands in for what cannot run on this JVM: the device camera behind CameraX (a mocked camera
 * provider, and the analyzer kept so that a test hands it frames) and OpenCV's native code (a Mat
 * holding its bytes, and the two conversions the library calls). Needs instrumentedPackages
 * androidx.camera and org.opencv.
 */
final class CameraStandIns {
    static ProcessCameraProvider provider;
    static ImageAnalysis.Analyzer analyzer;

    private CameraStandIns() {}

    @Implements(className = "androidx.camera.lifecycle.ProcessCameraProvider$Companion")
    public static class ShadowProcessCameraProviderCompanion {
        @Implementation
        protected ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
            provider = mock(ProcessCameraProvider.class);
            return Futures.immediateFuture(provider);
        }
    }

    @Implements(ImageAnalysis.class)
    public static class ShadowImageAnalysis {
        @Implementation
        protected void setAnalyzer(Executor executor, ImageAnalysis.Analyzer analyzer) {
            CameraStandIns.analyzer = analyzer;
        }
    }

    @Implements(Mat.class)
    public static class ShadowMat {
        int rows;
        int cols;
        int channels;
        byte[] data = new byte[0];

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
}
