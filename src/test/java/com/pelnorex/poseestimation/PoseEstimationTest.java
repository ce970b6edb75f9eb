/*
 * Drives the pose-estimation camera view and its ImageClassifier under Robolectric, with
 * TfLiteEngine deciding what each inference returns and counting model loads and open
 * interpreters. setUp builds a React host with RNPoseEstimationPackage. view() creates a view from
 * props through the registered manager, cameraView() also registers a front camera and shows the
 * view, and classifier() puts a model file in the cache and initialises a classifier on a view's
 * config. Results are read either from receiveEvent calls the host records, through events(), or
 * from the classifier's keypoint array. Camera tests pump the main looper while background work
 * runs.
 */
package com.pelnorex.poseestimation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.ImageReader;
import android.util.Size;
import android.view.View;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.pelnorex.poseestimation.mlModel.KeypointModel;
import com.pelnorex.poseestimation.mlModel.OUTPUT_FORMAT;
import com.pelnorex.poseestimation.view.AutoFitTextureView;
import com.sun.net.httpserver.HttpServer;
import fit.cure.android.host.ReactHost;
import fit.cure.android.host.TfLiteEngine;
import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class PoseEstimationTest {
    private Activity activity;
    /**
     * Holds the registered view managers and native modules, and records as jsCalls what native
     * code sends to JavaScript.
     */
    private ReactHost host;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        host = new ReactHost(RuntimeEnvironment.getApplication()).add(new RNPoseEstimationPackage());
        // Resumed once for the current activity, then paused: React Native runs a new view's
        // onHostResume after its first props, not inside createViewInstance.
        host.context.onHostResume(activity);
        host.context.onHostPause();
    }

    /** A heatmap [1][h][w][14] whose keypoint k peaks (0.9) at x = k % w, y = (k / w) % h. */
    static float[][][][] heatmap(int w, int h) {
        // Every other cell stays 0, so the 0.9 entry is each keypoint's only peak; with w = 4 and
        // h = 4, keypoint 9 sits at x = 1, y = 2, and with w = 4 and h = 3, keypoint 13 sits at x
        // = 1, y = 0.
        float[][][][] map = new float[1][h][w][14];
        // The row index is y and the column is x, since the array is [1][h][w][14]; the modulo by
        // h wraps keypoints on small maps back to the top rows, so on 2 x 2 keypoint 5 lands at
        // (1, 0).
        for (int k = 0; k < 14; k++) map[0][(k / w) % h][k % w][k] = 0.9f;
        return map;
    }

    private List<ReadableMap> events(String name) {
        List<ReadableMap> found = new ArrayList<>();
        // Iterates a copy, so calls appended while it runs do not disturb the loop; a receiveEvent
        // call carries the event name second and its payload third.
        for (ReactHost.JsCall call : new ArrayList<>(host.jsCalls)) {
            if (call.method.equals("receiveEvent") && name.equals(call.args[1])) found.add((ReadableMap) call.args[2]);
        }
        return found;
    }

    private RNPoseEstimationCameraView view(Object... props) {
        RNPoseEstimationCameraViewManager manager =
                (RNPoseEstimationCameraViewManager) host.viewManagers.get("PoseEstimationCameraView");
        // Created and given props through the registered manager, so the view gets its props
        // through the same setters the app uses.
        RNPoseEstimationCameraView view = manager.createViewInstance(new ThemedReactContext(host.context, activity));
        manager.updateProperties(view, new ReactStylesDiffMap(JavaOnlyMap.of(props)));
        return view;
    }

    /** A front camera of 640 x 480 frames, shown in the activity through a view of these props. */
    private RNPoseEstimationCameraView cameraView(Object... props) {
        CameraManager cameras = activity.getSystemService(CameraManager.class);
        CameraCharacteristics front = ShadowCameraCharacteristics.newCameraCharacteristics();
        StreamConfigurationMap sizes = mock(StreamConfigurationMap.class);
        // The JPEG and preview outputs both offer only 640 x 480, so any size the view picks from
        // them is that one.
        when(sizes.getOutputSizes(ImageFormat.JPEG)).thenReturn(new Size[] {new Size(640, 480)});
        when(sizes.getOutputSizes(SurfaceTexture.class)).thenReturn(new Size[] {new Size(640, 480)});
        shadowOf(front).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
        // Marks the camera as front-facing with its sensor turned 270 degrees, then registers it
        // with the camera manager under id 1.
        shadowOf(front).set(CameraCharacteristics.SENSOR_ORIENTATION, 270);
        shadowOf(front).set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, sizes);
        shadowOf(cameras).addCamera("1", front);
        RNPoseEstimationCameraView view = view(props);
        ((AutoFitTextureView) view.findViewById(R.id.texture)).setSurfaceTexture(new SurfaceTexture(0));
        // The view is shown in the activity, with a surface texture already set, before the host
        // is resumed.
        activity.setContentView(view);
        host.context.onHostResume(activity);
        return view;
    }

    @Test
    public void cameraViewTurnsVideoFramesIntoKeypointEvents() throws Exception {
        // Every inference returns the 4 x 4 heatmap, and the model file written next is the one
        // that the identifier pose names.
        TfLiteEngine.reset((Object) heatmap(4, 4));
        Files.write(new File(activity.getCacheDir(), "pose.tflite").toPath(), TfLiteEngine.model());
        // An output of 4 x 4 matches the heatmap; keypoint logging is on, with an interval of 0.
        RNPoseEstimationCameraView view = cameraView(
                "modelConfig", JavaOnlyMap.of("type", "KEYPOINT", "identifier", "pose", "inputW", 8, "inputH", 8,
                        "outputW", 4, "outputH", 4),
                "isCameraMode", false, "logKeypointOutput", true, "keypointLogInterval", 0);
        // Pumps the main looper 100 ms at a time and sleeps 20 ms of real time so work on other
        // threads can advance, for at most 100 rounds or until a result event arrives.
        for (int i = 0; i < 100 && events("onResult").isEmpty(); i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        // Pausing closes the frame reader, as the next test checks, before the recorded events are
        // read.
        view.onPause();

        // The package also registers a native module under this name.
        assertTrue(host.modules.containsKey("RNPoseEstimation"));
        ReadableMap result = events("onResult").get(0);
        assertEquals("TFLITE", result.getString("engine"));
        assertEquals("pose", result.getString("model"));
        assertTrue(result.getDouble("poseScore") > 0);
        // Row 0 of the output holds x, row 1 holds y and row 2 holds the score of each keypoint:
        // keypoint 13 is at (1, 3) with 0.9.
        ReadableArray output = events("onKeypointOutput").get(0).getArray("output");
        for (int k = 0; k < 14; k++) {
            assertEquals(k % 4, output.getArray(0).getDouble(k), 0);
            assertEquals((k / 4) % 4, output.getArray(1).getDouble(k), 0);
            assertEquals(0.9, output.getArray(2).getDouble(k), 1e-6);
        }
    }

    @Test
    public void pauseClosesTheCameraFrameReader() throws Exception {
        RNPoseEstimationCameraView view = cameraView("modelConfig", JavaOnlyMap.of("type", "KEYPOINT"));
        // frameReader is private, so it is read by reflection; the loop waits until camera setup
        // has created it.
        Field field = RNPoseEstimationCameraView.class.getDeclaredField("frameReader");
        field.setAccessible(true);
        for (int i = 0; i < 100 && field.get(view) == null; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        view.onPause();
        // A closed ImageReader throws IllegalStateException from acquireLatestImage, so this shows
        // pause closed it.
        assertThrows(IllegalStateException.class, ((ImageReader) field.get(view))::acquireLatestImage);
    }

    @Test
    public void aDroppedViewNoLongerFollowsTheHost() {
        RNPoseEstimationCameraView view = view();
        // Dropped through the base manager type, as the host's registry holds it.
        host.viewManagers.get("PoseEstimationCameraView").onDropViewInstance(view);
        host.context.onHostResume(activity);
        // A resume after the drop leaves keep-screen-on unset, so the dropped view no longer
        // reacts to the host's lifecycle.
        assertFalse(view.getKeepScreenOn());
    }

    private ImageClassifier classifier(RNPoseEstimationCameraView view) throws Exception {
        ModelConfig config = view.getCurrentModelConfig();
        // Writes the engine's model bytes as identifier.tflite in the cache, the same name a
        // downloaded model is saved under in the download test.
        Files.write(new File(activity.getCacheDir(), config.getIdentifier() + ".tflite").toPath(), TfLiteEngine.model());
        ImageClassifier classifier = new ImageClassifier(activity, view, config);
        // Returns with the model loaded or failed, which the download test relies on when it
        // checks isReady right after.
        classifier.initTflite();
        return classifier;
    }

    private static Bitmap frame(int w, int h, int color) {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return bitmap;
    }

    private static float[][] keypoints(ImageClassifier classifier) {
        // Rows 0, 1 and 2 hold the x, y and score of each keypoint, indexed by joint.
        return ((KeypointModel) classifier.getCurrentModel()).getMPrintPointArray();
    }

    private RNPoseEstimationCameraView model(Object... config) {
        // Every model here is a keypoint model with identifier m, so all of them share the file
        // m.tflite; the given pairs come after these defaults.
        List<Object> all = new ArrayList<>(Arrays.asList("type", "KEYPOINT", "identifier", "m"));
        all.addAll(Arrays.asList(config));
        return view("modelConfig", JavaOnlyMap.of(all.toArray()));
    }

    @Test
    public void heatmapKeypointsOfSquareAndNonSquareModels() throws Exception {
        // Each row is input width, input height, output width and output height: one square case,
        // and one 8 x 6 input with a 4 x 3 output.
        for (int[] size : new int[][] {{8, 8, 4, 4}, {8, 6, 4, 3}}) {
            TfLiteEngine.reset((Object) heatmap(size[2], size[3]));
            ImageClassifier classifier = classifier(model("inputW", size[0], "inputH", size[1], "outputW", size[2], "outputH", size[3]));
            // The returned status ends in ms, so a frame passed as a bitmap ran to completion.
            assertTrue(classifier.classifyFrame(frame(size[0], size[1], Color.GRAY), 0, null, 0, 0, 0).endsWith("ms"));
            float[][] points = keypoints(classifier);
            for (int k = 0; k < 14; k++) {
                assertEquals(k % size[2], points[0][k], 0);
                // With a 4 x 3 output, keypoint 13 lands at x = 1, y = 0 after the heatmap's wrap.
                assertEquals((k / size[2]) % size[3], points[1][k], 0);
                assertEquals(0.9, points[2][k], 1e-6);
            }
        }
    }

    @Test
    public void argmaxAndCoordinateOutputs() throws Exception {
        long[] positions = new long[14];
        float[] scores = new float[14];
        // Argmax outputs give each keypoint a flat cell index and a score; the indices run from 0
        // to 11 over a 4 x 3 grid.
        for (int k = 0; k < 14; k++) { positions[k] = k % 12; scores[k] = 0.8f; }
        TfLiteEngine.reset(positions, scores);
        ImageClassifier argmax = classifier(model("outputType", "ARGMAX", "outputW", 4, "outputH", 3));
        argmax.classifyFrame(frame(192, 192, Color.GRAY), 0, null, 0, 0, 0);
        // Cell 9 on a 4-wide grid is column 1, row 2.
        assertEquals(9 % 4, keypoints(argmax)[0][9], 0);
        assertEquals(9 / 4, keypoints(argmax)[1][9], 0);
        assertEquals(0.8, keypoints(argmax)[2][9], 1e-6);

        // Thirteen joints without a neck: the neck is taken halfway between the shoulders.
        float[][] coordinates = new float[3][13];
        // Joint k sits at (k, 2k), with a score of 0.7.
        for (int k = 0; k < 13; k++) { coordinates[0][k] = k; coordinates[1][k] = 2 * k; coordinates[2][k] = 0.7f; }
        TfLiteEngine.reset((Object) coordinates);
        String[] parts = {"top", "rShoulder", "rElbow", "rWrist", "lShoulder", "lElbow", "lWrist", "rHip", "rKnee", "rAnkle", "lHip", "lKnee", "lAnkle"};
        StringBuilder map = new StringBuilder("{");
        // Builds a JSON object that names each part's output index, such as "lShoulder":4.
        for (int k = 0; k < 13; k++) map.append(k == 0 ? "" : ",").append('"').append(parts[k]).append("\":").append(k);
        ImageClassifier coordinate = classifier(model("outputType", "COORDINATE", "numberOfKeypoints", 13, "keypointMap", map + "}"));
        coordinate.classifyFrame(frame(192, 192, Color.GRAY), 0, null, 0, 0, 0);
        float[][] points = keypoints(coordinate);
        // lShoulder is output 4, so it lands at (4, 8).
        assertEquals(4, points[0][BodyPartEnum.lShoulder.ordinal()], 0);
        assertEquals(8, points[1][BodyPartEnum.lShoulder.ordinal()], 0);
        // The neck's x is the mean of the shoulders: rShoulder at 1 and lShoulder at 4 give 2.5.
        assertEquals((1 + 4) / 2f, points[0][BodyPartEnum.neck.ordinal()], 0);
        assertEquals(0.7, points[2][BodyPartEnum.neck.ordinal()], 1e-6);
    }

    @Test
    public void modelInputFollowsChannelOrderAndNormalisation() throws Exception {
        // The output does not matter here; the checks read the input the model was given.
        TfLiteEngine.reset((Object) heatmap(48, 48));
        // Red 255, green 0 and blue 51, so any channel swap shows in the input.
        int color = Color.rgb(255, 0, 51);
        ImageClassifier bgr = classifier(model("inputW", 4, "inputH", 2));
        bgr.classifyFrame(frame(4, 2, color), 0, null, 0, 0, 0);
        // Without an input format, the model is fed blue, green, red as plain 0-255 values: 51, 0,
        // 255 for the first pixel.
        assertArrayEquals(new float[] {51, 0, 255}, Arrays.copyOf(TfLiteEngine.lastInput, 3), 1e-6f);
        // The debug bitmap keeps the frame's colour, here checked at its last pixel, (3, 1).
        assertEquals(color, bgr.getCurrentFramework().getDebugMap().getPixel(3, 1));

        ImageClassifier rgb = classifier(model("inputW", 4, "inputH", 2, "inputFormat", "RGB", "normalizationType", "RANGE_1_1"));
        rgb.classifyFrame(frame(4, 2, color), 0, null, 0, 0, 0);
        // RANGE_1_1 maps v to v / 127.5 - 1, so 255 gives 1, 0 gives -1 and 51 gives -0.6, in red,
        // green, blue order.
        assertArrayEquals(new float[] {1, -1, 51 / 127.5f - 1}, Arrays.copyOf(TfLiteEngine.lastInput, 3), 1e-6f);

        // A YUV frame 2 wide and 4 tall, turned 90 degrees into the 4 x 2 input; grey where U = V = 128.
        byte[] y = new byte[8];
        // Luma runs 0, 20, ..., 140 row by row, two values per row.
        for (int i = 0; i < 8; i++) y[i] = (byte) (20 * i);
        byte[] uv = {(byte) 128, (byte) 128, (byte) 128, (byte) 128};
        ImageClassifier yuv = classifier(model("inputW", 4, "inputH", 2, "normalizationType", "RANGE_0_1"));
        // A null bitmap with rotation 90 and the Y, U and V planes; the three trailing numbers are
        // each passed as 2.
        yuv.classifyFrame(null, 90, new byte[][] {y, uv, uv}, 2, 2, 2);
        Bitmap input = yuv.getCurrentFramework().getDebugMap();
        // Output pixel (x, y) reads source row 3 - x, column y: (0, 0) reads row 3, column 0, luma
        // 120, and (3, 1) reads row 0, column 1, luma 20; U = V = 128 keeps both grey.
        assertEquals(Color.rgb(120, 120, 120), input.getPixel(0, 0));
        assertEquals(Color.rgb(20, 20, 20), input.getPixel(3, 1));
        // RANGE_0_1 divides by 255, so the first input value is 120 / 255.
        assertEquals(120 / 255f, TfLiteEngine.lastInput[0], 1e-6f);
    }

    @Test
    public void validitySelfTestRestartsTheModelWhenItFails() throws Exception {
        float[][][][] valid = new float[1][36][36][14];
        // A single peak, for keypoint 0, at row 11 and column 18 of a 36 x 36 map.
        valid[0][11][18][0] = 0.9f;
        TfLiteEngine.reset((Object) valid);
        ImageClassifier classifier = classifier(model("testRuns", true, "outputW", 36, "outputH", 36));
        // Robolectric's clock moves 11 s ahead before each frame-less classifyFrame; these calls
        // are what run the self-test here.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(11));
        classifier.classifyFrame(null, 0, null, 0, 0, 0);
        // With the valid output, the model has been loaded twice and no inference attributes are
        // reported.
        assertEquals(2, TfLiteEngine.loaded.get());
        assertEquals(null, classifier.getInferenceAttributes());

        // Only the output is swapped, to an all-zero map, so the load count keeps running; the
        // failing self-test then loads the model a third time.
        TfLiteEngine.outputs = new Object[] {new float[1][36][36][14]};
        ShadowSystemClock.advanceBy(Duration.ofSeconds(11));
        classifier.classifyFrame(null, 0, null, 0, 0, 0);
        assertEquals(3, TfLiteEngine.loaded.get());
    }

    @Test
    public void modelDownloadsAndReportsLoadErrors() throws Exception {
        // Port 0 lets the system pick a free port, which is read back for the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        for (String path : new String[] {"/pose.tflite", "/junk.tflite"}) {
            // The pose path serves the engine's model bytes and the junk path serves HTML; no
            // context is made for /missing.tflite, so the server answers that path with 404.
            byte[] body = path.startsWith("/pose") ? TfLiteEngine.model() : "<html>".getBytes();
            server.createContext(path, exchange -> {
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
        }
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            TfLiteEngine.reset((Object) heatmap(48, 48));
            RNPoseEstimationCameraView view = view("modelConfig", JavaOnlyMap.of("type", "KEYPOINT", "identifier", "dl", "tfliteUrl", url + "/pose.tflite"));
            ImageClassifier classifier = new ImageClassifier(activity, view, view.getCurrentModelConfig());
            classifier.initTflite();
            assertTrue(classifier.getCurrentFramework().isReady());
            // The download is stored in the cache under its identifier, as dl.tflite.
            assertArrayEquals(TfLiteEngine.model(), Files.readAllBytes(new File(activity.getCacheDir(), "dl.tflite").toPath()));

            for (String path : new String[] {"/missing.tflite", "/junk.tflite"}) {
                // The identifiers, miss and junk, come from the first four letters of each path.
                view = view("modelConfig", JavaOnlyMap.of("type", "KEYPOINT", "identifier", path.substring(1, 5), "tfliteUrl", url + path));
                classifier = new ImageClassifier(activity, view, view.getCurrentModelConfig());
                classifier.initTflite();
                assertFalse(classifier.getCurrentFramework().isReady());
            }
            List<ReadableMap> errors = events("onLoadError");
            // The first error names the URL that failed; the second is the loader's message for
            // bytes that are not a model.
            assertTrue(errors.get(0).getString("description").endsWith("/missing.tflite"));
            assertEquals("Model provided is not a valid Flatbuffer model", errors.get(1).getString("description"));
        } finally {
            // Stops the server even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void theCachedModelCheckClosesItsInterpreter() throws Exception {
        TfLiteEngine.reset();
        classifier(model()).close();
        // Loading with a model already in the cache and then closing must leave no interpreter
        // open.
        assertEquals(0, TfLiteEngine.open.get());
    }

    @Test
    public void inferenceErrorIsSentAsAnEvent() throws Exception {
        TfLiteEngine.reset();
        ImageClassifier classifier = classifier(model());
        // Set after init, so loading succeeds and only inference throws.
        TfLiteEngine.failure = new IllegalStateException("GPU delegate lost");
        // The failure becomes this status string, plus an onInferenceError event carrying the
        // exception's message.
        assertEquals("Inference Failed.", classifier.classifyFrame(frame(192, 192, Color.GRAY), 0, null, 0, 0, 0));
        assertEquals("GPU delegate lost", events("onInferenceError").get(0).getString("description"));
    }

    @Test
    public void debugCaptureIsZippedEvery2000Frames() throws Exception {
        TfLiteEngine.reset((Object) heatmap(2, 2));
        ImageClassifier classifier = classifier(model("inputW", 2, "inputH", 2, "outputW", 2, "outputH", 2));
        classifier.setCaptureFramesToImages(true);
        // With capture on and the interval at 2000, the 2000th frame is the one that gets
        // captured.
        classifier.setCaptureFramesEveryCount(2000);
        Bitmap frame = frame(2, 2, Color.GRAY);
        for (int i = 0; i < 2000; i++) classifier.classifyFrame(frame, 0, null, 0, 0, 0);

        ReadableMap asset = events("onDebugAssetReady").get(0);
        assertEquals("zip", asset.getString("extension"));
        List<String> names = new ArrayList<>();
        try (ZipFile zip = new ZipFile(asset.getString("file"))) {
            zip.stream().forEach(entry -> names.add(entry.getName()));
        }
        // Frame names are zero-padded to five digits, and the log goes into the same zip; the list
        // of names is the message if this fails.
        assertTrue(names.toString(), names.containsAll(Arrays.asList("02000.jpg", "keypoints.log")));
        // File.length also gives 0 for a missing file, so the loose image in the debug assets is
        // gone or empty after zipping.
        assertEquals(0, new File(Utils.Companion.getDebugAssetsDir(activity), "02000.jpg").length());
    }

    @Test
    public void zippingClosesTheFilesItReads() throws Exception {
        File dir = new File(activity.getCacheDir(), "capture");
        dir.mkdirs();
        // One file for the folder to be zipped.
        Files.write(new File(dir, "keypoints.log").toPath(), new byte[] {1});
        Utils.Companion.zipFolder(dir, new File(activity.getCacheDir(), "capture.zip"));
        // Each entry of /proc/self/fd links to a file this process holds open; none of them may
        // lie inside the zipped folder.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            assertFalse(fd.getCanonicalPath().startsWith(dir.getCanonicalPath()));
        }
    }

    @Test
    public void propsReachTheViewAndTheModel() throws Exception {
        // Sets every view flag off or to a non-default value, and gives the model config argmax
        // output, RGB input, 0-1 normalisation and an input width of 256.
        RNPoseEstimationCameraView view = view(
                "modelConfig", JavaOnlyMap.of("type", "KEYPOINT", "keypointMap", null, "outputType", "ARGMAX",
                        "inputFormat", "RGB", "normalizationType", "RANGE_0_1", "inputW", 256),
                "enableSkeleton", false, "enableScore", false, "previewType", "DISABLE_PREVIEW", "isCameraMode", false,
                "logKeypointOutput", true, "keypointLogInterval", 50, "captureFramesToImages", true, "captureFramesEveryCount", 5);
        assertFalse(view.getEnableSkeleton() || view.getEnableScore() || view.isCameraMode());
        // DISABLE_PREVIEW hides the preview image.
        assertEquals(View.GONE, view.getPreviewImage().getVisibility());
        assertTrue(view.getLogKeypointOutput() && view.getCaptureFramesToImages());
        assertEquals(50, view.getKeypointLogInterval());
        assertEquals(5, view.getCaptureFramesEveryCount());
        KeypointModelConfig config = (KeypointModelConfig) view.getCurrentModelConfig();
        assertEquals(OUTPUT_FORMAT.ARGMAX, config.getOutputType());
        assertEquals(INPUT_FORMAT.RGB, config.getInputFormat());
        assertEquals(NORMALIZATION_TYPE.RANGE_0_1, config.getNormalizationType());
        // 0.15 is the threshold the config holds when no prop sets one.
        assertEquals(0.15, config.getThreshold(), 0);
        assertEquals(256, config.getInputW());
        // A null keypointMap keeps the default map: the model maps all 14 joints.
        long[] positions = new long[14];
        float[] scores = new float[14];
        // Argmax positions run from 0 to 13, one for each joint.
        for (int k = 0; k < 14; k++) { positions[k] = k; scores[k] = 0.8f; }
        TfLiteEngine.reset(positions, scores);
        ImageClassifier classifier = classifier(view);
        classifier.classifyFrame(frame(256, 192, Color.GRAY), 0, null, 0, 0, 0);
        // Joint 13, the last of the fourteen, comes back at position 13.
        assertEquals(13, keypoints(classifier)[0][13], 0);
    }
}
