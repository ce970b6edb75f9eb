/*
 * Every test starts from the same setUp: it registers the package, mounts the camera view on a
 * resumed activity and starts a local websocket server. Tests then call the module's init and
 * recording methods in order and hand built frames to the analyzer the camera shadows captured.
 * Afterwards they check the server's messages, the host's collected events, the overlay's drawing
 * calls or whether frames were closed. Much of this work finishes off the test thread, so checks
 * poll through await, which idles the main looper between tries, rather than asserting at once.
 */
package fit.cure.android.faceBasedVitals;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.mockingDetails;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Color;
import android.graphics.PointF;
import android.media.Image;

import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;

import com.dorrelix.library.common.R;
import com.dorrelix.library.common.bench.RppgBench;
import com.dorrelix.library.common.camera.CameraConfig;
import com.dorrelix.library.common.camera.ManagerConfig;
import com.dorrelix.library.common.camera.RppgCameraManager;
import com.dorrelix.library.common.camera.RppgCameraView;
import com.dorrelix.library.common.camera.overlay.GraphicOverlay;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.vision.face.Face;
import com.google.mlkit.vision.face.FaceContour;
import com.google.mlkit.vision.face.FaceDetection;
import com.google.mlkit.vision.face.FaceDetector;

import fit.cure.android.host.OpenCvEngine;
import fit.cure.android.host.ReactHost;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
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
@Config(instrumentedPackages = "androidx.camera", shadows = {
        CameraStandIns.ShadowProcessCameraProviderCompanion.class, CameraStandIns.ShadowImageAnalysis.class})
public class RppgModuleTest {
    // Frame size in pixels. The overlay tests lay the overlay out at ten times this, 640 by 480,
    // so a frame point maps to the canvas by a factor of 10.
    private static final int W = 64;
    private static final int H = 48;
    // Colour of the frame's centre region. Its channels 200, 100, 50 come back in blue, green, red
    // order as 50.0, 100.0, 200.0 in the signal.
    private static final int FACE = Color.rgb(200, 100, 50);

    private ReactHost host;
    private AppCompatActivity activity;
    private RppgModule module;
    private Server server;

    @Before
    public void mount() throws Exception {
        host = new ReactHost(RuntimeEnvironment.getApplication()).add(new RCTRppgCameraPackage());
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        host.context.onHostResume(activity);
        // The view is created through the registered manager, which keeps it. getCameraView reads
        // it back later, and the module's calls act on it.
        host.viewManagers.get("RCTRppgCamera").createView(1, new ThemedReactContext(host.context, activity), null, null, null);
        module = host.module("RppgModule");
        // The constructor binds a free loopback port and waits for the server to start, so url()
        // can be used right away.
        server = new Server();
    }

    @After
    public void stop() throws Exception {
        server.stop(1000);
        // RppgBench.INSTANCE is one shared object. Without this, listeners added in one test would
        // still receive the next test's logged events.
        RppgBench.INSTANCE.clearAllListeners();
    }

    @Test
    public void recordingSendsTheFaceRegionsMeanColoursToTheServer() throws Exception {
        // Baseline count of held OpenCV matrices. The final await returns to it once every
        // per-frame matrix is released.
        int held = OpenCvEngine.ShadowMat.held;
        record(server.url());
        // The token given to startRecording reaches the server in the connection path as the
        // authToken query parameter.
        assertTrue(server.path.contains("authToken=token-1"));

        String signal = firstSignal();
        // The centre region is filled with FACE, so the signal's blue, green, red means are
        // exactly 50, 100 and 200.
        assertTrue(signal, signal.startsWith("{bgrSignal:[50.0, 100.0, 200.0], timestamp: "));
        // Each frame's matrices are released once its bytes are taken.
        await(() -> OpenCvEngine.ShadowMat.held == held);
    }

    @Test
    public void startRecordingRightAfterTheInitCallsWaitsForTheirManagers() throws Exception {
        List<Throwable> failures = new ArrayList<>();
        // All four calls run back to back on another thread with no looper idle between them.
        // startRecording must therefore cope with managers the init calls have not finished
        // creating.
        Thread js = new Thread(() -> {
            module.initCore();
            module.initSocket(server.url());
            module.initCamera("dots", "#FFFF00", "#FFFFFF", true);
            module.startRecording("token-1");
        });
        // An exception on another thread would not fail the test by itself, so exceptions are
        // collected and asserted empty.
        js.setUncaughtExceptionHandler((thread, e) -> failures.add(e));
        js.start();
        js.join();
        assertEquals(Collections.emptyList(), failures);
        // Work the init calls posted to the main looper runs only once the test idles it, after
        // the thread has ended.
        ShadowLooper.idleMainLooper();
        assertTrue(firstSignal().startsWith("{bgrSignal:"));
    }

    @Test
    public void aDetectionFailingAfterTheBitmapIsDoneStillClosesTheFrame() throws Exception {
        FaceDetector detector = mock(FaceDetector.class);
        // Every detection fails, so the test checks that the frame is closed on the failure path
        // too.
        when(detector.process(any())).thenReturn(Tasks.forException(new Exception("no face model")));
        // The static mock is open only while initCamera runs; the later frame relies on the
        // detector obtained during that call.
        try (MockedStatic<FaceDetection> detection = mockStatic(FaceDetection.class)) {
            detection.when(() -> FaceDetection.getClient(any())).thenReturn(detector);
            module.initCamera("dots", "#FFFF00", "#FFFFFF", true);
            ShadowLooper.idleMainLooper();
        }
        ImageProxy frame = frame();
        // The frame's bitmap is taken before toBitmap is re-stubbed, because the new answer
        // returns it and counts down the latch.
        Bitmap bitmap = frame.toBitmap();
        CountDownLatch converted = new CountDownLatch(1);
        when(frame.toBitmap()).thenAnswer(call -> {
            converted.countDown();
            return bitmap;
        });
        CameraStandIns.analyzer.analyze(frame);
        // Waits for the frame to be converted, then gives the failing detection a moment before
        // polling for close.
        converted.await(5, TimeUnit.SECONDS);
        Thread.sleep(100);
        await(() -> closed(frame));
    }

    @Test
    public void theCoroutinesModeProcessesAndClosesEachFrame() throws Exception {
        RppgCameraView view = ((RCTRppgManager) host.viewManagers.get("RCTRppgCamera")).getCameraView();
        // A second manager in COROUTINES mode is built on the same view. The shadow keeps only the
        // last analyzer set, so after the idle the frame below reaches this manager's analyzer.
        new RppgCameraManager(ManagerConfig.COROUTINES, activity, view, new CameraConfig(30, false, true));
        ShadowLooper.idleMainLooper();
        ImageProxy frame = frame();
        CameraStandIns.analyzer.analyze(frame);
        await(() -> closed(frame));
    }

    @Test
    public void aFrameWithoutAFaceIsReportedAsLostAndNotSent() throws Exception {
        // No face is found in any frame. The mock is open only during record, which calls
        // initCamera.
        try (MockedStatic<FaceDetection> detection = detecting()) {
            record(server.url());
        }
        CameraStandIns.analyzer.analyze(frame());
        await(() -> !host.events("SocketCallback").isEmpty());
        // A frame without a face gives a SocketCallback event with the key FACE_LOST, and nothing
        // is sent to the server.
        assertEquals("Face Not Detected", ((ReadableMap) host.events("SocketCallback").get(0)).getString("FACE_LOST"));
        assertTrue(server.messages.isEmpty());
    }

    @Test
    public void serverTextAndAnAuthCloseReachJs() throws Exception {
        record(server.url());
        // Server text reaches JS unchanged under the key event. A close with code 4401 then gives
        // a second event that has an auth_error key.
        server.client.send("{\"heartRate\":72}");
        await(() -> host.events("SocketCallback").size() == 1);
        server.client.close(4401, "token expired");
        await(() -> host.events("SocketCallback").size() == 2);
        List<Object> events = host.events("SocketCallback");
        assertEquals("{\"heartRate\":72}", ((ReadableMap) events.get(0)).getString("event"));
        assertTrue(((ReadableMap) events.get(1)).hasKey("auth_error"));
    }

    @Test
    public void anUnreachableServerGivesAnErrorEvent() throws Exception {
        // The port is read before stopping, so the module dials a port where nothing listens. The
        // error text names the loopback address.
        String url = server.url();
        server.stop(1000);
        record(url);
        await(() -> !host.events("SocketCallback").isEmpty());
        assertTrue(((ReadableMap) host.events("SocketCallback").get(0)).getString("error").contains("127.0.0.1"));
    }

    @Test
    public void stopClosesTheSocketAndDestroyReleasesTheCamera() throws Exception {
        record(server.url());
        // One signal is awaited first, so the socket is open before stopRecording closes it.
        firstSignal();
        module.stopRecording();
        ShadowLooper.idleMainLooper();
        // The server notices the close on its own thread, so the latch waits up to five seconds.
        assertTrue(server.closed.await(5, TimeUnit.SECONDS));

        boolean[] called = {false};
        // destroy answers through its callback once the looper runs, and unbinds all use cases
        // from the mocked camera provider.
        module.destroy(args -> called[0] = true);
        ShadowLooper.idleMainLooper();
        assertTrue(called[0]);
        verify(CameraStandIns.provider).unbindAll();
    }

    @Test
    public void theOverlayDrawsTheFaceDotsOverTheFrame() throws Exception {
        module.initCamera("dots", "#FFFF00", "#FFFFFF", true);
        ShadowLooper.idleMainLooper();
        ArgumentCaptor<float[]> dots = ArgumentCaptor.forClass(float[].class);
        ArgumentCaptor<Paint> paint = ArgumentCaptor.forClass(Paint.class);
        verify(drawnOverlay(), atLeastOnce()).drawPoints(dots.capture(), paint.capture());
        // The front camera's image is mirrored: the first contour point, right of the centre, lands left of it.
        assertEquals(W * 10 / 4f, dots.getValue()[0], 0.01f);
        // The expected y is the vertical centre: 48 * 10 / 2 = 240.
        assertEquals(H * 10 / 2f, dots.getValue()[1], 0.01f);
        // The dots are painted in the first colour argument, #FFFF00.
        assertEquals(Color.YELLOW, paint.getValue().getColor());
    }

    @Test
    public void theDelaunayOverlayDrawsTheTriangleEdgesOfTheFacePoints() throws Exception {
        // A convex quadrilateral: two triangles sharing a diagonal, five distinct edges.
        FaceContour contour = mock(FaceContour.class);
        when(contour.getPoints()).thenReturn(Arrays.asList(new PointF(20, 10), new PointF(44, 14), new PointF(40, 36), new PointF(22, 34)));
        Face face = mock(Face.class);
        when(face.getAllContours()).thenReturn(Collections.singletonList(contour));
        try (MockedStatic<FaceDetection> detection = detecting(face)) {
            module.initCamera("delaunay", "#FFFF00", "#FFFFFF", true);
            ShadowLooper.idleMainLooper();
        }
        ArgumentCaptor<float[]> lines = ArgumentCaptor.forClass(float[].class);
        verify(drawnOverlay(), atLeastOnce()).drawLines(lines.capture(), any(Paint.class));
        float[] l = lines.getValue();
        Set<Set<List<Float>>> edges = new HashSet<>();
        // Each edge is four floats, x1 y1 x2 y2. Storing its two ends as an unordered set makes an
        // edge drawn in either direction count once.
        for (int i = 0; i < l.length; i += 4) {
            edges.add(new HashSet<>(Arrays.asList(Arrays.asList(l[i], l[i + 1]), Arrays.asList(l[i + 2], l[i + 3]))));
        }
        // Two triangles of three edges, four floats each, give 24 floats. The shared diagonal is
        // drawn twice but counted once, leaving five distinct edges.
        assertEquals(2 * 3 * 4, l.length);
        assertEquals(5, edges.size());
    }

    @Test
    public void fpsUpdatesCountTheCameraFramesOfEachSecondUntilTheViewIsDropped() {
        module.initCamera("none", "#FFFF00", "#FFFFFF", false);
        // The 31 events run from 1000 to 2020 at 34 steps apart and give exactly one update,
        // reading 31.0.
        for (int i = 0; i <= 30; i++) {
            RppgBench.INSTANCE.log(RppgBench.Event.CAMERA_ON_FRAME, 1000 + i * 34);
        }
        List<Object> updates = host.events("FpsUpdate");
        assertEquals(1, updates.size());
        assertEquals("31.0", ((ReadableMap) updates.get(0)).getString("event"));

        RCTRppgManager manager = (RCTRppgManager) host.viewManagers.get("RCTRppgCamera");
        // After the view is dropped, another second of frame events adds no FpsUpdate event.
        manager.onDropViewInstance(manager.getCameraView());
        for (int i = 0; i <= 30; i++) {
            RppgBench.INSTANCE.log(RppgBench.Event.CAMERA_ON_FRAME, 3000 + i * 34);
        }
        assertEquals(1, host.events("FpsUpdate").size());
    }

    // Runs core, socket, camera and recording setup in that order, idling the looper after camera
    // init and after startRecording. It waits up to two seconds for the server to see the
    // connection.
    private void record(String url) throws Exception {
        module.initCore();
        module.initSocket(url);
        module.initCamera("dots", "#FFFF00", "#FFFFFF", true);
        ShadowLooper.idleMainLooper();
        module.startRecording("token-1");
        ShadowLooper.idleMainLooper();
        // The wait's result is not asserted. The unreachable-server test depends on that, since no
        // connection ever opens there.
        server.opened.await(2, TimeUnit.SECONDS);
    }

    /** Frames go on until the client's side of the socket is open and one signal reaches the server. */
    private String firstSignal() throws InterruptedException {
        // Each poll hands the analyzer one new frame and checks whether any message has arrived.
        await(() -> {
            CameraStandIns.analyzer.analyze(frame());
            return !server.messages.isEmpty();
        });
        // Returns the oldest message; later signals stay queued.
        return server.messages.poll();
    }

    /** Face detection finding the faces given in every frame. */
    private static MockedStatic<FaceDetection> detecting(Face... faces) {
        FaceDetector detector = mock(FaceDetector.class);
        // Every call to process returns the same completed task holding these faces. With no faces
        // given, the list is empty.
        when(detector.process(any())).thenReturn(Tasks.forResult(new ArrayList<>(Arrays.asList(faces))));
        // The caller must close the returned static mock. While it is open,
        // FaceDetection.getClient returns this detector for any options.
        MockedStatic<FaceDetection> detection = mockStatic(FaceDetection.class);
        detection.when(() -> FaceDetection.getClient(any())).thenReturn(detector);
        return detection;
    }

    /** Hands the camera a frame, then draws the overlay, laid out at ten times the frame's size, until the face shows. */
    private Canvas drawnOverlay() throws InterruptedException {
        CameraStandIns.analyzer.analyze(frame());
        // R here is the library's resources class, so the overlay is looked up by the library's id
        // inside the camera view.
        GraphicOverlay overlay = ((RCTRppgManager) host.viewManagers.get("RCTRppgCamera")).getCameraView().findViewById(R.id.cameraOverlay);
        // Laying the overlay out at 640 by 480 gives the factor of ten the overlay assertions use.
        overlay.layout(0, 0, W * 10, H * 10);
        Canvas canvas = mock(Canvas.class);
        // Redraws on each poll until a drawPoints call appears, since the face result can take
        // several looper passes to reach the overlay.
        await(() -> {
            overlay.draw(canvas);
            return mockingDetails(canvas).getInvocations().stream().anyMatch(i -> i.getMethod().getName().equals("drawPoints"));
        });
        return canvas;
    }

    /** A frame whose centre half, where the face is, has one colour and the rest another. */
    private static ImageProxy frame() {
        Bitmap bitmap = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.BLUE);
        // Rows 12 to 35 and columns 16 to 47, the middle half in each direction, get FACE; the
        // border stays blue.
        for (int y = H / 4; y < H * 3 / 4; y++) {
            for (int x = W / 4; x < W * 3 / 4; x++) {
                bitmap.setPixel(x, y, FACE);
            }
        }
        // Only size, image, image info and bitmap are stubbed. Other ImageProxy calls return
        // Mockito defaults, and close is recorded for closed() to find.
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

    private static boolean closed(ImageProxy frame) {
        // A frame counts as closed once close has been called on the mock at least once.
        return mockingDetails(frame).getInvocations().stream().anyMatch(i -> i.getMethod().getName().equals("close"));
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // Tries up to 500 times, idling the looper and sleeping 10 ms between checks. It then
        // asserts once more, so a timeout fails the test.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    // Websocket server on a free loopback port that records the connection path and text messages
    // and exposes latches for start, open and close.
    private static final class Server extends WebSocketServer {
        final BlockingQueue<String> messages = new LinkedBlockingQueue<>();
        final CountDownLatch opened = new CountDownLatch(1);
        final CountDownLatch started = new CountDownLatch(1);
        final CountDownLatch closed = new CountDownLatch(1);
        /**
         * Volatile because the server's thread writes these fields and the test thread reads them.
         */
        volatile WebSocket client;
        volatile String path = "";

        Server() throws InterruptedException {
            // Port 0 lets the system choose a free port, which getPort then reports for url().
            super(new InetSocketAddress("127.0.0.1", 0));
            start();
            started.await(5, TimeUnit.SECONDS);
        }

        String url() {
            return "ws://127.0.0.1:" + getPort() + "/vitals";
        }

        @Override public void onOpen(WebSocket conn, ClientHandshake handshake) {
            // The resource descriptor is the path and query the client requested, including the
            // authToken parameter.
            path = handshake.getResourceDescriptor();
            client = conn;
            opened.countDown();
        }

        @Override public void onMessage(WebSocket conn, String message) {
            messages.add(message);
        }

        @Override public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            closed.countDown();
        }

        /**
         * Errors are ignored here; tests observe failures through the module's events instead.
         */
        @Override public void onError(WebSocket conn, Exception ex) {}

        @Override public void onStart() {
            started.countDown();
        }
    }
}
