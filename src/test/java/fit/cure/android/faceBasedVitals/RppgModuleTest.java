package fit.cure.android.faceBasedVitals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.Image;

import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;

import com.dorrelix.library.common.bench.RppgBench;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.face.FaceDetection;
import com.google.mlkit.vision.face.FaceDetector;

import fit.cure.android.host.ReactHost;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The module as the package registers it, driving the view React mounted, on made-up camera
 * frames, with a local websocket server standing in for the vitals server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"androidx.camera", "org.opencv"})
public class RppgModuleTest {
    private static final int W = 64;
    private static final int H = 48;
    private static final int FACE = Color.rgb(200, 100, 50);

    private ReactHost host;
    private RppgModule module;
    private Server server;

    @Before
    public void mount() throws Exception {
        host = new ReactHost(RuntimeEnvironment.getApplication()).add(new RCTRppgCameraPackage());
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        host.context.onHostResume(activity);
        host.viewManagers.get("RCTRppgCamera").createView(1, new ThemedReactContext(host.context, activity), null, null, null);
        module = host.module("RppgModule");
        server = new Server();
    }

    @After
    public void stop() throws Exception {
        server.stop(1000);
        RppgBench.INSTANCE.clearAllListeners();
    }

    @Test
    @Config(shadows = {CameraStandIns.ShadowProcessCameraProviderCompanion.class, CameraStandIns.ShadowImageAnalysis.class,
            CameraStandIns.ShadowMat.class, CameraStandIns.ShadowUtils.class, CameraStandIns.ShadowImgproc.class})
    public void recordingSendsTheFaceRegionsMeanColoursToTheServer() throws Exception {
        record(server.url());
        assertTrue(server.path.contains("authToken=token-1"));

        CameraStandIns.analyzer.analyze(frame());
        await(() -> !server.messages.isEmpty());
        String signal = server.messages.poll();
        assertTrue(signal, signal.startsWith("{bgrSignal:[50.0, 100.0, 200.0], timestamp: "));
    }

    private void record(String url) throws Exception {
        module.initCore();
        module.initSocket(url);
        module.initCamera("dots", "#FFFF00", "#FFFFFF", true);
        ShadowLooper.idleMainLooper();
        module.startRecording("token-1");
        server.opened.await(5, TimeUnit.SECONDS);
    }

    /** A frame whose centre half, where the face is, has one colour and the rest another. */
    private static ImageProxy frame() {
        Bitmap bitmap = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        for (int y = H / 4; y < H * 3 / 4; y++) {
            for (int x = W / 4; x < W * 3 / 4; x++) {
                bitmap.setPixel(x, y, FACE);
            }
        }
        Image image = mock(Image.class);
        when(image.getWidth()).thenReturn(W);
        when(image.getHeight()).thenReturn(H);
        ImageProxy proxy = mock(ImageProxy.class);
        when(proxy.getWidth()).thenReturn(W);
        when(proxy.getHeight()).thenReturn(H);
        when(proxy.getImage()).thenReturn(image);
        when(proxy.getImageInfo()).thenReturn(mock(ImageInfo.class));
        when(proxy.toBitmap()).thenReturn(bitmap);
        return proxy;
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    private static final class Server extends WebSocketServer {
        final BlockingQueue<String> messages = new LinkedBlockingQueue<>();
        final CountDownLatch opened = new CountDownLatch(1);
        final CountDownLatch started = new CountDownLatch(1);
        volatile WebSocket client;
        volatile String path = "";

        Server() throws InterruptedException {
            super(new InetSocketAddress("127.0.0.1", 0));
            start();
            started.await(5, TimeUnit.SECONDS);
        }

        String url() {
            return "ws://127.0.0.1:" + getPort() + "/vitals";
        }

        @Override public void onOpen(WebSocket conn, ClientHandshake handshake) {
            path = handshake.getResourceDescriptor();
            client = conn;
            opened.countDown();
        }

        @Override public void onMessage(WebSocket conn, String message) {
            messages.add(message);
        }

        @Override public void onClose(WebSocket conn, int code, String reason, boolean remote) {}

        @Override public void onError(WebSocket conn, Exception ex) {}

        @Override public void onStart() {
            started.countDown();
        }
    }
}
