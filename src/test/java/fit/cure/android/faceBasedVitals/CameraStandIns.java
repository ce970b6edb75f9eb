package fit.cure.android.faceBasedVitals;

import static org.mockito.Mockito.mock;

import android.content.Context;

import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.impl.utils.futures.Futures;
import androidx.camera.lifecycle.ProcessCameraProvider;

import com.google.common.util.concurrent.ListenableFuture;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.concurrent.Executor;

/**
 * Stands in for what cannot run on this JVM: the device camera behind CameraX (a mocked camera
 * provider, and the analyzer kept so that a test hands it frames). Needs instrumentedPackages
 * androidx.camera.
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
}
