/*
 * Bridges React Native, under the name InAppCgmReader, to an NFC-V sensor tag taken from the
 * intent that launched the current activity. It reports whether the device has NFC, derives a
 * sensor state, model and id string from the tag, sends a fixed command chosen by sensor model
 * with retries, and reads a range of 8-byte memory blocks back as hex. Each of the three tag jobs
 * runs as an AsyncTask that settles a promise kept in a field. A new request for the same job
 * cancels the running task and rejects its promise first, and stopReadingFromCgmPatch cancels all
 * of them. Progress and failures go to JavaScript as ABOTT_CGM_EVENT events carrying a shared text
 * log that every step appends to. Block reads pass through readPatchFromTag, which turns a byte
 * address and length into commands of at most three blocks using the helpers at the end, and
 * retries each command through tranceiveWithRetries.
 */
package fit.cure.android.abottCgm;

import static fit.cure.android.abottCgm.CGM_EVENTS.*;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.ToneGenerator;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.nfc.Tag;
import android.nfc.tech.NfcV;
import android.os.AsyncTask;
import android.os.BaseBundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import fit.cure.android.R;

import java.io.IOException;
import java.util.Arrays;
import java.util.Objects;

/**
 * Holds one task field and one promise field per job. The log, sensorType and startIndex are
 * shared by every method and task, so two jobs running at once write into the same log.
 */
public class RNAbottCgmModule extends ReactContextBaseJavaModule {

    /**
     * Every event uses this one name; JavaScript tells events apart by the eventName entry that
     * sendEvent adds.
     */
    public static final String CGM_EVENT_NAME = "ABOTT_CGM_EVENT";
    /**
     * Digit table for bytesToHex: the index is the nibble value, so 0xA maps to 'A' and the output
     * is upper-case.
     */
    protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();
    /**
     * Last block index for any sensorType other than exactly ABBOTT_LIBRE; the read loop is
     * inclusive, so up to 1201 blocks of 8 bytes are read.
     */
    private static final int LIBRE_PRO_MAX_INDEX = 1200;
    /**
     * For ABBOTT_LIBRE_PRO, blocks 0 to 22 are always read whatever startIndex is; only blocks 23
     * to startIndex - 1 are skipped.
     */
    private static final int LIBRE_PRO_MUST_READ_TO_INDEX = 22;
    /**
     * Last block index when sensorType is exactly ABBOTT_LIBRE: blocks 0 to 42, which is 43 blocks
     * or 344 bytes.
     */
    private static final int LIBRE_MAX_INDEX = 42;
    /**
     * Static, so every instance of the module shares it. The completion listener sets it back to
     * null, and stopReadingFromCgmPatch only drops the reference without stopping the player.
     */
    public static MediaPlayer mediaPlayer = null;
    /**
     * Appended by addLog from the JS thread and from the task threads, sent with events and error
     * maps, and cleared only in stopReadingFromCgmPatch.
     */
    private String log = "";
    /**
     * First block read for Libre Pro after the must-read range. startReadingFromCgmPatch sets it
     * before the read task starts, and the task reads this field rather than an argument.
     */
    private int startIndex = 0;
    /**
     * Hex text of the most recent read, built one block at a time by NfcVReaderTask and sent to
     * JavaScript as value when the read succeeds.
     */
    private String readData;
    private byte[] finalValue = new byte[9001];
    /**
     * One promise per job, replaced on each new request and settled by that job's onPostExecute.
     */
    private Promise scanningPromise;
    private Promise activationPromise;
    private Promise sensorInfoPromise;
    /**
     * Stays set after the task finishes. A finished task returns false from cancel(true), which
     * the start methods rely on.
     */
    private AsyncTask<Tag, Void, String> readerTask = null;
    private AsyncTask<ActivationParam, Void, String> activationTask = null;
    private AsyncTask<Tag, Void, String> sensorInfoTask = null;
    /**
     * Selects the block range and the Libre Pro rules. Any string other than exactly ABBOTT_LIBRE
     * gets the 1200-block range, but the skip and the empty-block stop apply only to exactly
     * ABBOTT_LIBRE_PRO.
     */
    private String sensorType = "ABBOTT_LIBRE_PRO";
    /**
     * Extra key set to true on the launching intent when a task takes its tag; isSensorDetected
     * only logs it.
     */
    private final String handledIntentFlag = "ALREADY_HANDLED";
    private String buffer;
    /**
     * Read by AudioNotificationPlayer; clips stay silent until JavaScript calls
     * setAudioFlag(true).
     */
    private Boolean isAudioEnabledFlag = false;

    RNAbottCgmModule(ReactApplicationContext context) {
        super(context);
    }

    @NonNull
    @Override
    public String getName() {
        return "InAppCgmReader";
    }

    /**
     * Turns off foreground NFC dispatch for the given activity; the adapter must be non-null,
     * since it is dereferenced directly.
     */
    public static void stopForegroundDispatch(
            final Activity activity, final NfcAdapter adapter) {
        adapter.disableForegroundDispatch(activity);
    }

    /**
     * Each of these play methods maps to one VoiceMessageType and makes a sound only after
     * setAudioFlag(true); see playTone.
     */
    @ReactMethod
    public void playSuccessTone() {
        playTone(VoiceMessageType.FINISHED);
    }

    @ReactMethod
    public void playStartedTone() {
        playTone(VoiceMessageType.STARTED);
    }

    @ReactMethod
    public void setAudioFlag(Boolean isAudioEnabledFlag) {
        // Affects only later plays; a clip that is already playing keeps going when the flag turns
        // false.
        this.isAudioEnabledFlag = isAudioEnabledFlag;
        Log.d("NFC_AUDIO_CGM", "Audio_Enabled " + isAudioEnabledFlag.toString());
    }

    @ReactMethod
    public void playFailureTone() {
        playTone(VoiceMessageType.FAILED);
    }

    @ReactMethod
    public void playSensorActivatedTone() {
        playTone(VoiceMessageType.SENSOR_ACTIVATED);
    }

    @ReactMethod
    public void playSensorActivationFailedTone() {
        playTone(VoiceMessageType.SENSOR_ACTIVATION_FAILED);
    }

    /**
     * Turns the first twelve hex digits (six bytes) of sensorIdHex into ten characters from a
     * 32-symbol alphabet, five bits per character. Shorter input throws
     * StringIndexOutOfBoundsException from substring, and any digits past the twelfth are ignored.
     */
    public String getSensorId(String sensorIdHex) {
        int[] bytesOfId = { 0, 0, 0, 0, 0, 0 };
        int[] posCheckBits = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
        char[] posCheckBit = "0123456789ACDEFGHJKLMNPQRTUVWXYZ".toCharArray();
        // read the six id bytes in reverse order
        for (int i = 0; i < 6; i++) {
            // For i = 0 the pair sits at hex positions 10-11 (the sixth byte), and for i = 5 at
            // positions 0-1, so bytesOfId[0] holds the sixth input byte.
            int idEndIndex = (6 - i) * 2;
            String sub = sensorIdHex.substring(idEndIndex - 2, idEndIndex);
            bytesOfId[i] = Integer.parseInt(sub, 16) & 0xFF;
        }
        // The 48 bits of bytesOfId, most significant first, are cut into ten 5-bit groups; each
        // line joins the leftover bits of one byte with the leading bits of the next. Example:
        // bytesOfId[0] = 0xF6 gives 0xF6 >> 3 = 30.
        posCheckBits[0] = bytesOfId[0] >> 0x3;
        posCheckBits[1] = (bytesOfId[1] >> 6) | ((bytesOfId[0] & 0x7) << 2);
        posCheckBits[2] = bytesOfId[1] >> 1 & 0x1F;
        posCheckBits[3] = (bytesOfId[2] >> 4) | ((bytesOfId[1] & 0x1) << 4);
        posCheckBits[4] = (bytesOfId[3] >> 7) | ((bytesOfId[2] & 0xF) << 1);
        posCheckBits[5] = (bytesOfId[3] >> 2) & 0x1F;
        posCheckBits[6] = (bytesOfId[4] >> 5) | ((bytesOfId[3] & 0x3) << 3);
        posCheckBits[7] = bytesOfId[4] & 0x1F;
        posCheckBits[8] = bytesOfId[5] >> 0x3;
        // Only three bits remain for the tenth group, so they move up by two and the group ends in
        // two zero bits: 48 bits spread over 50.
        posCheckBits[9] = (bytesOfId[5] << 2) & 0x1F;

        // encode each 5-bit group as a character
        String result = "";
        for (int j = 0; j < 10; j++) {
            int position = posCheckBits[j];
            // The index 0 to 31 selects a symbol from an alphabet that leaves out B, I, O and S,
            // so the 30 from the example above becomes 'Y'.
            result += posCheckBit[position];
        }
        return result;
    }

    private void playTone(VoiceMessageType voiceMessageType) {
        // Handler() binds to the calling thread's looper, so the clip is started later on that
        // same thread, not on a background thread; AudioNotificationPlayer.execute is a plain
        // synchronous call.
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                Log.d("NFC_AUDIO_CGM", "playTone called");
                new AudioNotificationPlayer().execute(voiceMessageType);
            }
        });
    }

    /**
     * Gives two upper-case digits per byte with no separator: {0x0A, (byte) 0xFF} gives "0AFF".
     * Null gives an empty string, and callers that take substrings of it then throw.
     */
    public static String bytesToHex(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            // Masking with 0xFF undoes sign extension, so (byte) 0xFF becomes 255 rather than -1
            // and both shifts index the table correctly.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * A null params gets a fresh map; otherwise the caller's map is changed in place. With a
     * message, eventName is the enum name, a space and the message, so passing log puts the whole
     * accumulated log into eventName.
     */
    private void sendEvent(CGM_EVENTS eventName, String message, WritableMap params) {

        if (params == null) {
            params = new WritableNativeMap();
        }
        if (message == null) {
            params.putString("eventName", eventName.toString());
        } else {
            params.putString("eventName", eventName.toString() + " " + message);
        }

        // Called from the AsyncTask background threads as well as from the JS thread.
        getReactApplicationContext()
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(CGM_EVENT_NAME, params);

    }

    /**
     * Resolves as soon as the settings screen has been launched, not when the user comes back.
     * With no current activity the NullPointerException rejects the promise.
     */
    @ReactMethod
    public void openNfcSettings(Promise promise) {
        try {
            Intent intent = new Intent(Settings.ACTION_NFC_SETTINGS);
            getCurrentActivity().startActivityForResult(intent, 0);
            promise.resolve(null);
        } catch (Exception e) {
            promise.reject(e);
        }
    }

    /**
     * An earlier task still running is cancelled and its promise rejected with READING_CANCELLED
     * before the promise field is replaced. The tag comes from the
     * intent that started the current activity. Only tag or tech discovery intents count; anything
     * else rejects with NFC_ERROR_NO_TAG_DETECTED.
     */
    @ReactMethod
    public void getSensorInfo(Promise promise) {
        // Each task calls cancel on itself after settling its promise, so a finished task returns
        // false here. The old promise is therefore rejected only when its task was really still
        // running.
        if (null != sensorInfoTask) {
            if (sensorInfoTask.cancel(true)) {
                sensorInfoTask = null;
                sensorInfoPromise.reject(new Exception(READING_CANCELLED.toString()));
            }
        }
        sensorInfoPromise = promise;
        try {
            // getCurrentActivity() can be null; the NullPointerException then reaches the catch
            // below and is reported as NFC_INITIALISATION_FAILED.
            Intent intent = getCurrentActivity().getIntent();
            String action = intent.getAction();
            if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(action) ||
                    NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)) {
                // The tag is taken now, but NfcGetInfoTask looks at the activity's intent again on
                // each connection attempt.
                Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
                intent.putExtra(this.handledIntentFlag, true);
                addLog("Get info task called");
                sendEvent(NFC_CGM_GET_INFO_STARTED, log, null);

                sensorInfoTask = new NfcGetInfoTask();
                sensorInfoTask.execute(tag);
            } else {
                addLog("App Was not launched with Tech Discovered intent");
                WritableMap params = new WritableNativeMap();
                params.putString("errorCode", NFC_ERROR_NO_TAG_DETECTED.toString());
                params.putString("error", NFC_ERROR_NO_TAG_DETECTED.toString());
                params.putString("logs", log);
                Exception exception = new Exception(NFC_ERROR_NO_TAG_DETECTED.toString());
                // sensorInfoTask keeps its old value on this path; the error map travels with the
                // rejection as userInfo.
                sensorInfoPromise.reject(exception, params);
            }
        } catch (Exception e) {
            Log.e("CGM_Reader_Module", "startReadingFromCgmPatch failed", e);
            WritableMap params = new WritableNativeMap();
            params.putString("errorCode", NFC_INITIALISATION_FAILED.toString());
            params.putString("error", e.toString());
            params.putString("logs", log);
            sensorInfoPromise.reject(e, params);
            sendEvent(NFC_INITIALISATION_FAILED, log, null);
        }
    }

    @ReactMethod
    public void startReadingFromCgmPatch(int startIndex, String sensorType, Promise promise) {
        // Stored before the task starts because NfcVReaderTask reads both fields directly;
        // changing them during a read changes the range that read covers.
        this.sensorType = sensorType;
        this.startIndex = startIndex;
        // Same cancel-then-reject rule as getSensorInfo; a sensor-info or activation task that is
        // already running is left alone.
        if (null != readerTask) {
            if (readerTask.cancel(true)) {
                readerTask = null;
                scanningPromise.reject(new Exception(READING_CANCELLED.toString()));
            }
        }
        scanningPromise = promise;
        try {
            addLog("Init sensor called -> Handling Intent NFC now");
            Intent intent = getCurrentActivity().getIntent();
            sendEvent(NFC_INITIALISATION_STARTED, log, null);
            // handleIntent either starts NfcVReaderTask or rejects scanningPromise itself; an
            // exception from it lands in the catch below.
            handleIntent(intent);
        } catch (Exception e) {
            Log.e("CGM_Reader_Module", "startReadingFromCgmPatch failed", e);
            WritableMap params = new WritableNativeMap();
            params.putString("errorCode", NFC_INITIALISATION_FAILED.toString());
            params.putString("error", e.toString());
            params.putString("logs", log);
            promise.reject(e, params);
            sendEvent(NFC_INITIALISATION_FAILED, log, null);
        }
    }

    @ReactMethod
    public void stopReadingFromCgmPatch(Promise promise) {
        try {
            // Clearing the log first means READING_STOPPED carries an empty message, so its
            // eventName is "READING_STOPPED " with a trailing space.
            clearLog();
            if (null != readerTask
                    || null != activationTask
                    || null != sensorInfoTask) {

                // Each cancelled task's promise is dropped here without being settled. AsyncTask
                // does not call onPostExecute after a cancel, so nothing settles that promise
                // later.
                if (null != readerTask) {
                    readerTask.cancel(true);
                    readerTask = null;
                    scanningPromise = null;
                }
                if (null != activationTask) {
                    activationTask.cancel(true);
                    activationTask = null;
                    activationPromise = null;
                }
                if (null != sensorInfoTask) {
                    sensorInfoTask.cancel(true);
                    sensorInfoTask = null;
                    sensorInfoPromise = null;
                }
                // Only the static reference is cleared; a clip that is playing still finishes, and
                // its listener releases the player through its own argument.
                mediaPlayer = null;
                sendEvent(READING_STOPPED, log, null);
                promise.resolve(true);
                return;
            }
            // false means no task field was set at all; a finished task whose field is still set
            // counts as running and yields true.
            promise.resolve(false);
        } catch (Exception e) {
            Log.e("CGM_Reader_Module", "stopReadingFromCgmPatch failed", e);
            Log.e("NFC Error", e.toString());
            promise.reject(e);
        }
    }

    @ReactMethod
    public void isSensorDetected(Promise promise) {
        // Detection means only that the launching intent is a tag or tech discovery intent. The
        // tag is never contacted, and the handled flag is logged but does not change the result.
        boolean isSensorDetected = false;
        // With no current activity the result is false and nothing is logged.
        if (null != getCurrentActivity()) {
            Intent intent = getCurrentActivity().getIntent();
            BaseBundle intentExtras = intent.getExtras();
            boolean isIntentAlreadyHandled =
                    intentExtras != null
                            ? intentExtras.getBoolean(handledIntentFlag)
                            : false;
            String action =
                    intent.getAction();
            addLog("Extracted action from intent " + action);
            addLog("isIntentAlreadyHandled value was => " + isIntentAlreadyHandled);

            if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(action) ||
                    NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)) {
                isSensorDetected = true;
                addLog("Sensor detected");
                // Sent on every call that sees a discovery intent, including repeat calls for the
                // same intent.
                sendEvent(NFC_V_TAG_DETECECTED, log, null);
            }
            addLog("isSensorDetected from native => " + isSensorDetected);

        }
        promise.resolve(isSensorDetected);
    }

    @ReactMethod
    public void checkForNfcOnDevice(Promise promise) {
        try {
            // "nfc" is the value of Context.NFC_SERVICE.
            NfcManager manager = (NfcManager) getReactApplicationContext()
                    .getSystemService("nfc");
            NfcAdapter adapter = manager.getDefaultAdapter();
            WritableMap params = new WritableNativeMap();
            // Three outcomes: adapter present and enabled gives (true, true), present but disabled
            // gives (true, false), and no adapter gives (false, false). Each branch sets both
            // keys.
            if (null != adapter && adapter.isEnabled()) {
                params.putBoolean("isNfcAdapterAvailable", true);
                params.putBoolean("isNfcAdapterEnabled", true);
            } else if (null != adapter && !adapter.isEnabled()) {
                params.putBoolean("isNfcAdapterAvailable", true);
                params.putBoolean("isNfcAdapterEnabled", false);
            } else {
                params.putBoolean("isNfcAdapterAvailable", false);
                params.putBoolean("isNfcAdapterEnabled", false);
            }
            addLog("checkForNfcOnDevice passed =>" + params.toString());
            // NFC_CHECK_PASS is sent even when no adapter exists, because the check itself
            // finished without an exception.
            sendEvent(NFC_CHECK_PASS, log, null);

            promise.resolve(params);
        } catch (Exception e) {
            Log.e("CGM_Reader_Module", "checkForNfcOnDevice failed", e);
            Log.e("NFC Error", e.toString());
            WritableMap errorMap = new WritableNativeMap();
            errorMap.putString("errorCode", NFC_CHECK_FAIL.toString());
            errorMap.putString("error", e.toString());
            errorMap.putString("logs", log);
            promise.reject(e, errorMap);
        }
    }

    /**
     * Any running read is cancelled along with an earlier activation, and their promises are
     * rejected with READING_CANCELLED.
     */
    @ReactMethod
    public void activateCGM(String sensorModel, Promise promise) {
        // A running read is cancelled and its promise rejected; a running sensor-info task is not
        // touched.
        if (null != readerTask) {
            if (readerTask.cancel(true)) {
                readerTask = null;
                scanningPromise.reject(new Exception(READING_CANCELLED.toString()));
            }
        }
        if (null != activationTask) {
            if (activationTask.cancel(true)) {
                activationTask = null;
                activationPromise.reject(new Exception(READING_CANCELLED.toString()));
            }
        }
        activationPromise = promise;
        try {
            Intent intent = getCurrentActivity().getIntent();
            String action = intent.getAction();
            if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(action) ||
                    NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)) {
                // As in getSensorInfo, the tag is read from the intent at call time and the intent
                // is marked as handled.
                Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
                intent.putExtra(this.handledIntentFlag, true);
                ActivationParam activationParam = new ActivationParam();
                activationParam.tag = tag;
                activationParam.sensorModel = sensorModel;
                addLog("activation task called");
                sendEvent(NFC_CGM_ACTIVATION_STARTED, log, null);

                activationTask = new NfcActivationTask();
                // The task connects, sends the command for the model and retries once a second;
                // see NfcActivationTask.doInBackground for when it gives up.
                activationTask.execute(activationParam);
            } else {
                addLog("App Was not launched with Tech Discovered intent");
                // Unlike the matching branches in getSensorInfo and handleIntent, this one also
                // emits a failure event before rejecting.
                sendEvent(NFC_CGM_ACTIVATION_FAILED, log, null);
                WritableMap params = new WritableNativeMap();
                params.putString("errorCode", NFC_ERROR_NO_TAG_DETECTED.toString());
                params.putString("error", NFC_ERROR_NO_TAG_DETECTED.toString());
                params.putString("logs", log);
                Exception exception = new Exception(NFC_ERROR_NO_TAG_DETECTED.toString());
                activationPromise.reject(exception, params);
            }
        } catch (Exception e) {
            Log.e("CGM_Reader_Module", "Activation failed", e);
            Log.e("NFC Error", e.toString());
            addLog("Activation failed" + e.getLocalizedMessage());
            sendEvent(NFC_CGM_ACTIVATION_FAILED, log, null);

            WritableMap params = new WritableNativeMap();
            params.putString("errorCode", NFC_CGM_ACTIVATION_FAILED.toString());
            params.putString("error", e.toString());
            params.putString("logs", log);
            activationPromise.reject(e, params);
        }
    }

    /**
     * Called only from startReadingFromCgmPatch after scanningPromise has been set; the reject in
     * the else branch depends on that.
     */
    private void handleIntent(Intent intent) throws Exception {
        addLog("Handle Intent Called");
        String action = intent.getAction();
        addLog("Extracted action from intent" + action);
        if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(action) ||
                NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)) {
            addLog("Intent action :->" + action);

            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            // The extra stays on the activity's intent, so later isSensorDetected calls log the
            // intent as handled.
            intent.putExtra(this.handledIntentFlag, true);
            sendEvent(NFC_INITIALISATION_DONE, log, null);
            addLog("Instance of NFC Tag Created");
            // A missing EXTRA_TAG makes getTechList() throw a NullPointerException, which reaches
            // the catch in startReadingFromCgmPatch.
            addLog("Supported tech list created ->" + Arrays.toString(tag.getTechList()));
            addLog("Starting Async Task");
            sendEvent(NFC_TAG_INSTANCE_CREATED, log, null);
            // Kept in readerTask so that a later start, activateCGM or stopReadingFromCgmPatch can
            // cancel it.
            readerTask = new NfcVReaderTask();
            readerTask.execute(tag);
        } else {
            addLog("App Was not launched with Tech Discovered intent");
            WritableMap params = new WritableNativeMap();
            params.putString("errorCode", NFC_ERROR_NO_TAG_DETECTED.toString());
            params.putString("error", NFC_ERROR_NO_TAG_DETECTED.toString());
            params.putString("logs", log);
            Exception exception = new Exception(NFC_ERROR_NO_TAG_DETECTED.toString());
            scanningPromise.reject(exception, params);
        }
    }

    /**
     * Each message ends with a newline, so the log keeps growing until clearLog. Every line is
     * also written to logcat under CGM_Reader_Module.
     */
    private void addLog(String message) {
        log += message + "\n";
        Log.d("CGM_Reader_Module", message);
    }

    private void clearLog() {
        log = "";
    }

    /**
     * Also true for an empty array. Used on 8-byte blocks to count runs of all-zero blocks.
     */
    private boolean checkEmptyBytes(byte[] block) {
        for (byte b : block)
            if (b != 0x00)
                return false;
        return true;
    }

    /**
     * Tone type and length are fixed. The generator is released on the main looper 100 ms later,
     * once the tone has ended, and a failure to create it is only logged.
     */
    private void playReadingInProgressTone() {
        try {
            ToneGenerator toneGen = new ToneGenerator(AudioManager.STREAM_MUSIC, 100);
            toneGen.startTone(44, 100);
            new Handler(Looper.getMainLooper()).postDelayed(toneGen::release, 100);
        } catch (Exception e) {
            Log.e("CGM_Reader_Module", "playReadingInProgressTone failed", e);
            addLog("Failed to play playReadingInProgressTone.");
        }
    }

    /**
     * Same pattern as the in-progress tone, with a 500 ms tone and release.
     */
    private void playReadingCompleteTone() {
        try {
            ToneGenerator toneGen = new ToneGenerator(AudioManager.STREAM_MUSIC, 100);
            toneGen.startTone(94, 500);
            new Handler(Looper.getMainLooper()).postDelayed(toneGen::release, 500);
        } catch (Exception e) {
            Log.e("CGM_Reader_Module", "playReadingCompleteTone failed", e);
            addLog("Failed to play playReadingCompleteTone.");
        }
    }

    /**
     * Exactly "1" gives ABBOTT_LIBRE_PRO; any other string, such as "0", gives ABBOTT_LIBRE, and
     * null throws.
     */
    public static String getSensorTypeBySensorCode(String code) {
        return code.equals("1") ? "ABBOTT_LIBRE_PRO" : "ABBOTT_LIBRE";
    }

    /**
     * Reads sensor memory on a background thread into readData, then settles scanningPromise on
     * the main thread in onPostExecute.
     */
    private class NfcVReaderTask extends AsyncTask<Tag, Void, String> {

        /**
         * connectWithRetries may replace this with a handle made from the activity's current
         * intent, and later block reads use that new handle.
         */
        private NfcV nfcVReaderTag;

        @Override
        protected void onPostExecute(String status) {
            try {
                // Only "SUCCESS" resolves. "FAILED" and null both reject with
                // NFC_ERROR_NO_TAG_DETECTED in errorCode, while the exception message is
                // NFC_ERROR_UNKNOWN.
                if ("SUCCESS".equals(status)) {
                    WritableMap params = new WritableNativeMap();
                    params.putString("value", readData);
                    params.putString("logs", log);
                    Log.d("CGM_Reader_Module", "Success callback called");
                    scanningPromise.resolve(params);
                } else {
                    WritableMap params = new WritableNativeMap();
                    params.putString("errorCode", NFC_ERROR_NO_TAG_DETECTED.toString());
                    params.putString("error", NFC_ERROR_NO_TAG_DETECTED.toString());
                    params.putString("logs", log);
                    Exception exception = new Exception(NFC_ERROR_UNKNOWN.toString());
                    scanningPromise.reject(exception, params);
                }
            } catch (Exception e) {
                Log.e("CGM_Reader_Module", "onPostExecute failed", e);
                WritableMap params = new WritableNativeMap();
                params.putString("errorCode", NFC_ERROR_NO_TAG_DETECTED.toString());
                params.putString("error", NFC_ERROR_NO_TAG_DETECTED.toString());
                params.putString("logs", log);
                scanningPromise.reject(e, params);
            }finally{
                // Cancelling a finished task changes nothing except that later cancel calls return
                // false, which the start methods check before rejecting.
                cancel(true);
            }
        }

        @Override
        protected String doInBackground(Tag... params) {
            return connectToTagAndReadData(params);
        }

        /**
         * Returns at once if the handle is already connected. Otherwise it tries connect() about
         * once a second, first taking a fresh NfcV from the activity's intent when that is a
         * discovery intent. After more than 70 s of failures it rethrows the last exception.
         * Cancellation ends the loop without connecting and without an exception.
         */
        private void connectWithRetries() throws IOException {
            boolean nfcTagConnected = false;
            try {
                // An exception here is only logged; the loop then tries to connect.
                nfcTagConnected = nfcVReaderTag.isConnected();
            } catch (Exception e) {
                addLog("connectWithRetries nfcvTag.isConnected() failed" + e.toString());
            }
            long connectReferenceTime = System.currentTimeMillis();
            while (!isCancelled() && !nfcTagConnected) {
                try {
                    Intent intent = getCurrentActivity().getIntent();
                    String action = intent.getAction();
                    if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(action) ||
                            NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)) {
                        nfcVReaderTag = NfcV.get(intent.getParcelableExtra(NfcAdapter.EXTRA_TAG));
                    }
                    nfcVReaderTag.connect();
                    nfcTagConnected = true;
                } catch (Exception e) {
                    addLog("Connection failed retrying NfcVReaderTask" + e.toString());
                    if (System.currentTimeMillis() - connectReferenceTime > 70000){
                        throw e;
                    }
                    // wait(1000) on the task object is a one-second pause. Nothing calls notify,
                    // and an interrupt from cancel(true) ends the pause early.
                    synchronized (this) {
                        try {
                            this.wait(1000);
                        } catch (InterruptedException interruptedException) {
                            addLog("Interrupted exception at wait");
                        }
                    }
                }
            }
        }

        private int getMaxIndex() {
            // Exact match only: any other string, including ABBOTT_LIBRE_PRO, gives 1200.
            return sensorType.equals("ABBOTT_LIBRE") ? LIBRE_MAX_INDEX : LIBRE_PRO_MAX_INDEX;
        }

        /**
         * Reads blocks 0..getMaxIndex() inclusive, 8 bytes each at byte address 8 * i. readData
         * gets one upper-case hex entry per block, joined by ", ", with no separator after block
         * maxIndex. Returns "SUCCESS", "FAILED" when the tag is not NfcV or connecting fails, or
         * null when a block read fails or reading or closing throws.
         */
        private String connectToTagAndReadData(Tag... params) {
            Tag nfcTag = params[0];

            // NfcV.get returns null for a tag without NfcV support, which ends the task with
            // FAILED before any event is sent.
            nfcVReaderTag = NfcV.get(nfcTag);
            if (nfcVReaderTag == null) {
                return "FAILED";
            }
            int consecutiveBlocksOfEmptyBytes = 0;
            addLog("Enter NdefReaderTask: " + nfcVReaderTag.toString());
            addLog("Tag ID: " + nfcTag.getId());

            sendEvent(NFC_READ_STARTED, log, null);
            try {
                addLog("Trying to connect to tag");
                connectWithRetries();
                sendEvent(NFC_TAG_CONNECTED, log, null);

                addLog("Connection Successful");
            } catch (Exception e) {
                Log.e("CGM_Reader_Module", "connectToTagAndReadData failed", e);
                addLog("Error occurred while connecting");
                addLog(e.toString());
                sendEvent(NFC_TAG_CONNECTION_FAILED, log, null);
                return "FAILED";
            }
            // Reset only after connecting, so a read that fails from here on leaves partial hex in
            // readData.
            readData = "";
            addLog("readData variable initialised with empty string");
            // blocks holds an 8-byte copy per block index and value the bytes of every block kept,
            // in order; both are sized larger than the longest read.
            int blockAmount = 2510;
            byte[][] blocks = new byte[blockAmount][BLOCK_SIZE];
            byte[] value = new byte[16001];
            try {
                addLog("Entered readData try block");

                int currentPosition = 0;

                addLog("Loop started");
                int maxIndex = getMaxIndex();
                // Example for ABBOTT_LIBRE_PRO with startIndex 100: blocks 0-22 are read, 23-99
                // add only ", " so later entries keep their positions, and 100-1200 are read. For
                // ABBOTT_LIBRE every block from 0 to 42 is read.
                for (int i = 0; i <= maxIndex; i++) {
                    // Libre Pro skips the blocks after the must-read range that lie before startIndex
                    if (!sensorType.equals("ABBOTT_LIBRE_PRO")
                            || !(i > LIBRE_PRO_MUST_READ_TO_INDEX && i < startIndex)) {
                        byte[] patch = new byte[] {};
                        while (!isCancelled()) {
                            try {
                                // Every 30th block (30, 60, 90, 120 and so on) beeps and sends
                                // ONE_BLOCK_READ with i / 100 + 1 as its message, so 30, 60 and 90
                                // report 1 and 120 reports 2. A retried block beeps again.
                                if (i > 0 && i % 30 == 0) {
                                    playReadingInProgressTone();
                                    int blockNumber = (i / 100) + 1;
                                    sendEvent(ONE_BLOCK_READ, Integer.toString(blockNumber), null);
                                }
                                // readPatchFromTag reports a failed read by returning null instead
                                // of throwing, so this loop does not retry it: the read fails
                                // below. Only an exception retries the block, and only until the
                                // task is cancelled.
                                patch = readPatchFromTag(BLOCK_SIZE * i, BLOCK_SIZE);
                                String block = bytesToHex(patch);
                                // The separator is left off only after block maxIndex, so a Libre
                                // Pro read that stops early on empty blocks ends with ", ".
                                readData += block + (i == maxIndex ? "" : ", ");
                                break;
                            } catch (Exception e) {
                                Log.e("CGM_Reader_Module", "connectToTagAndReadData failed", e);

                                String exceptionMessage = e.getMessage();
                                // An exception with a null message makes requireNonNull throw,
                                // which leaves the loop and ends the read through the outer catch.
                                // A "Permission Denial" message first triggers a reconnect, whose
                                // own failure also ends the read.
                                if (Objects.requireNonNull(exceptionMessage).contains("Permission Denial")) {
                                    connectWithRetries();
                                }
                                addLog("Error in transceive " + e.toString());
                                sendEvent(NFC_ERROR_IN_TRANSIEVE, log, null);
                            }
                        }
                        // A failed block read ends the read; cancellation skips the retry loop and
                        // leaves the empty array.
                        if ((patch == null)) {
                            throw new IOException("Reading block " + i + " failed");
                        }
                        // The copy is padded or cut to exactly 8 bytes, so the empty array left by
                        // cancellation becomes a zero block.
                        blocks[i] = Arrays.copyOf(Arrays.copyOfRange(patch, 0, patch.length), BLOCK_SIZE);
                        if (checkEmptyBytes(blocks[i])) {
                            consecutiveBlocksOfEmptyBytes++;
                        } else
                            consecutiveBlocksOfEmptyBytes = 0;

                        // Twenty zero blocks in a row end a Libre Pro read. The loop breaks before
                        // the 20th goes into value, although its hex is already in readData, and
                        // the task still returns SUCCESS.
                        if (sensorType.equals("ABBOTT_LIBRE_PRO") && consecutiveBlocksOfEmptyBytes >= 20) {
                            break;
                        }

                        // value is filled contiguously, so skipped blocks leave no gap in it.
                        for (int j = 0; j < blocks[i].length; j++) {
                            value[currentPosition] = blocks[i][j];
                            currentPosition++;
                        }
                    } else {
                        readData += ", ";
                    }

                }
            } catch (Exception e) {
                Log.e("CGM_Reader_Module", "connectToTagAndReadData failed", e);
                addLog("Error in transieve" + e.toString());
                sendEvent(NFC_ERROR_IN_TRANSIEVE, log, null);
                try {
                    // The tag is closed before returning null so the handle is not left connected;
                    // a failure to close is only logged.
                    nfcVReaderTag.close();
                } catch (IOException closeException) {
                    addLog(closeException.toString());
                }
                return null;
            }
            try {
                nfcVReaderTag.close();
            } catch (Exception e) {
                Log.e("CGM_Reader_Module", "Nfc Close failed", e);
                addLog(e.toString());
                addLog(log);
                return null;
            }
            addLog("Reading data finished");
            playReadingCompleteTone();
            // finalValue gets a copy of the collected bytes; only readData is sent to JavaScript.
            finalValue = value.clone();
            return "SUCCESS";
        }

        /**
         * Reads bytesAmount bytes starting at byte address usrAdr. The helpers below turn the
         * address and length into a command sequence. Each loop step transceives one command and
         * copies the returned blocks into patch at cmdCursor * 8. The result is patch from
         * patchCut up to endOfWantedBytes. Returns null as soon as a response fails the status check
         * or is too short.
         */
        public byte[] readPatchFromTag(int usrAdr, int bytesAmount) {
            int cmdCursor;
            int needToReadCnt;
            int commandBlock;
            int numberOfAllBlocks;
            int i;

            // Example: usrAdr 13 and bytesAmount 5 give patchCut 5, block 1, endOfWantedBytes 10,
            // 2 bytes in the last block and size 16. One command reads blocks 1-2, and bytes 5 to
            // 9 of those 16 are returned. A block read at 8 * i for 8 bytes has patchCut 0 and
            // needs one one-block command.
            int patchCut = getOffsetInBlock(usrAdr);
            int awaitedBlock = getBlockOfAddress(usrAdr, patchCut);
            int endOfWantedBytes = getEndOfWantedBytes(bytesAmount, patchCut);
            int bytesInLastBlock = getBytesInLastBlock(endOfWantedBytes);
            int calculatedSize = getPatchSize(bytesInLastBlock, endOfWantedBytes);
            int firstBlock = getFirstBlock(awaitedBlock);

            byte[] patch = new byte[calculatedSize];

            numberOfAllBlocks = getBlockCount(calculatedSize);
            cmdCursor = getFirstCommandCursor(calculatedSize);
            while (checkForNextStep(cmdCursor, numberOfAllBlocks)) {
                commandBlock = getCommandBlock(firstBlock, cmdCursor);
                needToReadCnt = getBlocksForNextCommand(numberOfAllBlocks, cmdCursor);

                byte[] cmd = readMultipleBlocksCommand(commandBlock, needToReadCnt);
                byte[] patchData = tranceiveWithRetries(nfcVReaderTag, cmd);
                // The first response byte holds the flags and each block adds 8 bytes, so a
                // three-block read needs at least 25 bytes. A null from tranceiveWithRetries also
                // fails this check.
                if (!responseIsSuccess(patchData) || patchData.length < (needToReadCnt * BLOCK_SIZE + 1))
                    return null;

                for (i = 0; i < needToReadCnt; i++) {
                    for (int j = 0; j < BLOCK_SIZE; j++) {
                        // cmdCursor counts blocks from firstBlock, so the k-th block of this
                        // response goes to patch offset (cmdCursor + k) * 8, with the flags byte
                        // skipped.
                        patch[(cmdCursor * BLOCK_SIZE) + j] = patchData[1 + (i * BLOCK_SIZE) + j];
                    }
                    cmdCursor++;
                }
            }
            return Arrays.copyOfRange(patch, patchCut, endOfWantedBytes);
        }

        public boolean responseIsSuccess(byte[] buffer) {
            // Success means a non-empty response whose first byte has its lowest bit clear.
            return buffer != null && buffer.length > 0 && (buffer[0] & 0x01) == 0;
        }

        /**
         * Up to 65 - 22 = 43 attempts. Responses that arrive with the error flag set and
         * IOExceptions both count as attempts. Returns the last error response, or null if none
         * arrived.
         */
        public byte[] tranceiveWithRetries(NfcV tag, byte[] cmd) {
            byte[] lastResponce = null;
            // unsuccessful responses and IO errors both count as attempts
            int i = 0;
            while (i < (65 - 22) && !isCancelled()) {
                try {
                    // Only IOException is caught and counted as an attempt; any other exception
                    // goes straight to the caller, where the read loop handles it.
                    byte[] responce = tag.transceive(cmd);
                    if (responseIsSuccess(responce)) {
                        return responce;
                    } else {
                        lastResponce = responce;
                    }
                    i++;
                } catch (IOException e) {
                    Log.e("CGM_Reader_Module", "tranceiveWithRetries failed", e);
                    addLog(e.toString());
                    i++;
                }
            }
            return lastResponce;
        }
    }

    /**
     * Connects and sends one fixed command, repeating the whole connect-and-send step about once a
     * second until it succeeds, the time limit passes, or the task is cancelled. The outcome
     * settles activationPromise.
     */
    private class NfcActivationTask extends AsyncTask<ActivationParam, Void, String> {

        @Override
        protected void onPostExecute(String status) {
            super.onPostExecute(status);
            try {
                // status is never null here because doInBackground returns only SUCCESS or FAILED;
                // the resolve carries an empty map.
                if (status.equals("SUCCESS")) {
                    WritableMap params = new WritableNativeMap();
                    activationPromise.resolve(params);
                } else {
                    WritableMap params = new WritableNativeMap();
                    params.putString("errorCode", NFC_CGM_ACTIVATION_FAILED.toString());
                    params.putString("error", NFC_CGM_ACTIVATION_FAILED.toString());
                    params.putString("logs", log);
                    Exception exception = new Exception(NFC_CGM_ACTIVATION_FAILED.toString());
                    activationPromise.reject(exception, params);
                }
            } catch (Exception e) {
                WritableMap params = new WritableNativeMap();
                params.putString("errorCode", NFC_CGM_ACTIVATION_FAILED.toString());
                params.putString("error", NFC_CGM_ACTIVATION_FAILED.toString());
                params.putString("logs", log);
                activationPromise.reject(e, params);
            }finally{
                cancel(true);
            }
        }

        @Override
        protected String doInBackground(ActivationParam... params) {
            ActivationParam param = params[0];
            NfcV activationTag = NfcV.get(param.tag);
            addLog("[Activation]: Start connecting and activating sensor");
            byte libreActivationCommand[]    = new byte[] { (byte)0x02, (byte)0xA0, (byte)0x07, (byte)0xC2, (byte)0xAD, (byte)0x75,(byte)0x21};
            byte proActivationCommandBytes[] = new byte[] { (byte)0x02, (byte)0xA0, (byte)0x07, (byte)0xC2, (byte)0xAD, (byte)0x00, (byte)0x90, (byte)0x4A, (byte)0x45, (byte)0x4D, (byte)0x57, (byte)0x31, (byte)0x36, (byte)0x38, (byte)0x2D, (byte)0x54, (byte)0x30, (byte)0x32, (byte)0x36, (byte)0x38, (byte)0x36, (byte)0x5F, (byte)0x23};

            // Only the exact string ABBOTT_LIBRE selects the short command; any other model string
            // gets the longer one.
            byte[] activationCommand = param.sensorModel.equals("ABBOTT_LIBRE") ? libreActivationCommand : proActivationCommandBytes;
            long activationReferenceTime = System.currentTimeMillis();
            long lastAttemptTime = activationReferenceTime;
            while (!isCancelled()) {
                try {
                    addLog("Trying to connect to tag");
                    // Returns at once while the tag stays connected, so later attempts only send
                    // the command again.
                    connectWithRetries(activationTag);
                    sendEvent(NFC_TAG_CONNECTED, log, null);
                    addLog("Connection Successful");
                    byte[] activateResponce = activationTag.transceive(activationCommand);
                    // A failed response is a failed attempt: like an exception, it moves toward
                    // the 70 s limit and waits before the next attempt.
                    if (!responseIsSuccess(activateResponce)) {
                        addLog("Activation response wasn't success");
                        throw new IOException("Activation response wasn't success");
                    }
                    try {
                        activationTag.close();
                    } catch (Exception e) {
                        Log.e("CGM_Reader_Module", "Nfc Close failed", e);
                        addLog("nfcTag.close() error");
                    }
                    addLog("Sensor is activated");
                    return "SUCCESS";
                } catch (Exception e) {
                    Log.e("CGM_Reader_Module", "Activation attempt failed. Retrying..");
                    addLog("Activation attempt failed. Retrying.." + e.getLocalizedMessage());
                    // The check uses the time of the previous failure, not of this one. When each
                    // attempt spends its full 70 s in connectWithRetries, the first failure passes
                    // the check and the second gives up, after about 141 s in all.
                    if (lastAttemptTime - activationReferenceTime > 70000){
                        addLog("Connection time elapsed" + e.toString());
                        return "FAILED";
                    }
                    lastAttemptTime = System.currentTimeMillis();
                    // 1 s between attempts; cancel(true) cuts it short.
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException interruptedException) {
                        addLog("Interrupted exception at wait");
                    }
                }
            }
            return "FAILED";
        }

        public boolean responseIsSuccess(byte[] buffer) {
            return buffer != null && buffer.length > 0 && (buffer[0] & 0x01) == 0;
        }

        /**
         * Same pacing and 70 s limit as the reader's version, but it keeps the one NfcV handle
         * made from the task's tag instead of reading the activity's intent again. A null handle
         * fails every try until the limit.
         */
        private void connectWithRetries(NfcV activationTag) throws IOException {
            boolean nfcTagConnected = false;
            try {
                nfcTagConnected = activationTag.isConnected();
            } catch (Exception e) {
                addLog("connectWithRetries nfcvTag.isConnected() failed" + e.toString());
            }
            long connectReferenceTime = System.currentTimeMillis();
            while (!isCancelled() && !nfcTagConnected) {
                try {
                    activationTag.connect();
                    nfcTagConnected = true;
                } catch (Exception e) {
                    addLog("Connection failed retrying NfcActivationTask" + e.toString());
                    if (System.currentTimeMillis() - connectReferenceTime > 70000){
                        throw e;
                    }
                    synchronized (this) {
                        try {
                            this.wait(1000);
                        } catch (InterruptedException interruptedException) {
                            addLog("Interrupted exception at wait");
                        }
                    }
                }
            }
        }
    }

    /**
     * Carries the tag and model string from activateCGM into the task, whose doInBackground takes
     * one parameter.
     */
    private static class ActivationParam
    {
        Tag tag;
        String sensorModel;
    }

    /**
     * Reads the 8-byte header and 48 bytes from address 0x28, derives a state name and model code
     * from them, and resolves sensorInfoPromise with those and an id built from the tag id.
     */
    private class NfcGetInfoTask extends AsyncTask<Tag, Void, String> {

        private NfcV nfcVReaderTag;
        private String sensorState = "UNKNOWN";
        /**
         * Starts as "1", so before a family byte has been read the model reports as
         * ABBOTT_LIBRE_PRO.
         */
        private String sensorModelCode = "1";
        private byte[] tagId = null;

        @Override
        protected void onPostExecute(String status) {
            super.onPostExecute(status);
            try {
                if (status.equals("SUCCESS")) {
                    WritableMap params = new WritableNativeMap();
                    params.putString("sensorStatus", sensorState);
                    // sensorId is the model code digit followed by the ten characters from
                    // getSensorId. A null or too-short tag id makes substring throw, and the catch
                    // below turns that into a rejection.
                    params.putString("sensorId", sensorModelCode + getSensorId(bytesToHex(tagId)));
                    params.putString("sensorModel", getSensorTypeBySensorCode(sensorModelCode));
                    sensorInfoPromise.resolve(params);
                } else {
                    WritableMap params = new WritableNativeMap();
                    params.putString("errorCode", NFC_CGM_GET_INFO_FAILED.toString());
                    params.putString("error", NFC_CGM_GET_INFO_FAILED.toString());
                    params.putString("logs", log);
                    Exception exception = new Exception(NFC_CGM_GET_INFO_FAILED.toString());
                    sensorInfoPromise.reject(exception, params);
                }
            } catch (Exception e) {
                WritableMap params = new WritableNativeMap();
                params.putString("errorCode", NFC_CGM_GET_INFO_FAILED.toString());
                params.putString("error", NFC_CGM_GET_INFO_FAILED.toString());
                params.putString("logs", log);
                sensorInfoPromise.reject(e, params);
            }finally{
                cancel(true);
            }
        }

        @Override
        protected String doInBackground(Tag... params) {
            // Tag.getId() is read before connecting, and onPostExecute uses it to build the id
            // string.
            tagId = params[0].getId();
            return connectToTagAndGetInfo(params);
        }

        private void connectWithRetries() throws IOException {
            boolean nfcTagConnected = false;
            try {
                nfcTagConnected = nfcVReaderTag.isConnected();
            } catch (Exception e) {
                addLog("connectWithRetries nfcvTag.isConnected() failed" + e.toString());
            }
            long connectReferenceTime = System.currentTimeMillis();
            while (!isCancelled() && !nfcTagConnected) {
                try {
                    // Same pattern as NfcVReaderTask.connectWithRetries, with extra log lines on
                    // connect and on timeout.
                    Intent intent = getCurrentActivity().getIntent();
                    String action = intent.getAction();
                    if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(action) ||
                            NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)) {
                        nfcVReaderTag = NfcV.get(intent.getParcelableExtra(NfcAdapter.EXTRA_TAG));
                    }
                    nfcVReaderTag.connect();
                    nfcTagConnected = true;
                    addLog("connectWithRetries NFC tag connected");
                } catch (Exception e) {
                    addLog("Connection failed retrying NfcGetInfoTask" + e.toString());
                    if (System.currentTimeMillis() - connectReferenceTime > 70000){
                        addLog("Connection time elapsed" + e.toString());
                        throw e;
                    }
                    synchronized (this) {
                        try {
                            this.wait(1000);
                        } catch (InterruptedException interruptedException) {
                            addLog("Interrupted exception at wait");
                        }
                    }
                }
            }
        }

        private String connectToTagAndGetInfo(Tag... params) {

            // There is no null check, so a tag without NfcV support makes connectWithRetries fail
            // on the null handle for 70 s, and the method returns FAILED.
            nfcVReaderTag = NfcV.get(params[0]);
            try {
                connectWithRetries();
            } catch (Exception e) {
                addLog("connectWithRetries exception" + e.toString());
                return "FAILED";
            }
            addLog("readData variable initialised with empty string");
            try {
                addLog("Entered readData try block");

                // Both reads repeat until one pass parses or the task is cancelled. A null from
                // readPatchFromTag becomes an empty hex string, substring then throws, and the
                // inner catch starts another pass.
                while (!isCancelled()) {
                    try {
                        byte header[] = readPatchFromTag(0, 8);
                        byte familyId[] = readPatchFromTag(0x28, 0x30);

                        int sensorStateCode = -1;
                        // Hex digits 8-9 are the fifth header byte. The values "01" to "06" map to
                        // codes 0 to 5, and anything else keeps -1 and reports UNKNOWN.
                        String sensorStateCodeHex = bytesToHex(header).substring(8,10);
                        switch (sensorStateCodeHex) {
                            case "01":
                                sensorStateCode = 0;
                                break;
                            case "02":
                                sensorStateCode = 1;
                                break;
                            case "03":
                                sensorStateCode = 2;
                                break;
                            case "04":
                                sensorStateCode = 3;
                                break;
                            case "05":
                                sensorStateCode = 4;
                                break;
                            case "06":
                                sensorStateCode = 5;
                                break;
                        }

                        switch (sensorStateCode) {
                            case 0:
                                sensorState = "NOT_STARTED";
                                break;
                            case 1:
                                sensorState = "STARTING";
                                break;
                            case 2:
                                sensorState = "ACTIVE";
                                break;
                            case 3:
                                sensorState = "EXPIRED";
                                break;
                            case 4:
                                sensorState = "SHUT_DOWN";
                                break;
                            case 5:
                                sensorState = "CRASHED";
                                break;
                            default:
                                sensorState = "UNKNOWN";
                        }
                        addLog("sensorState retrieved");

                        // Hex digits 4-5 are the third byte read from 0x28, that is address 0x2A.
                        // Exactly 0x10 gives model code "1", and any other value gives "0".
                        String sensorFamilyString = bytesToHex(familyId).substring(4,6);
                        addLog("sensorFamilyString retrieved");
                        if ("10".equals(sensorFamilyString)){
                            sensorModelCode = "1";
                        }else{
                            sensorModelCode = "0";
                        }
                        break;
                    } catch (Exception e) {
                        Log.e("CGM_Reader_Module", "connectToTagAndGetInfo failed", e);
                        addLog("Error in transceive Exception " + e.toString());
                        sendEvent(NFC_ERROR_IN_TRANSIEVE, log, null);
                    }
                }
            } catch (Exception e) {
                Log.e("CGM_Reader_Module", "connectToTagAndGetInfo failed", e);
                addLog("Error in transceive" + e.toString());
                sendEvent(NFC_ERROR_IN_TRANSIEVE, log, null);
            }
            // Once connected, the task closes the tag and returns SUCCESS whatever the reads did.
            // A cancelled task also gets here, but AsyncTask then calls onCancelled instead of
            // onPostExecute.
            try {
                nfcVReaderTag.close();
            } catch (Exception e) {
                Log.e("CGM_Reader_Module", "Nfc Close failed", e);
                addLog("Nfc Close failed" + e.toString());
            }
            addLog("Get sensor info finished");
            return "SUCCESS";
        }

        /**
         * Same address arithmetic and command loop as NfcVReaderTask.readPatchFromTag, but it
         * sends through this task's handle and its own retry loop.
         */
        public byte[] readPatchFromTag(int usrAdr, int bytesAmount) {
            int cmdCursor;
            int needToReadCnt;
            int commandBlock;
            int numberOfAllBlocks;
            int i;

            int patchCut = getOffsetInBlock(usrAdr);
            int awaitedBlock = getBlockOfAddress(usrAdr, patchCut);
            int endOfWantedBytes = getEndOfWantedBytes(bytesAmount, patchCut);
            int bytesInLastBlock = getBytesInLastBlock(endOfWantedBytes);
            int calculatedSize = getPatchSize(bytesInLastBlock, endOfWantedBytes);
            int firstBlock = getFirstBlock(awaitedBlock);

            byte[] patch = new byte[calculatedSize];

            numberOfAllBlocks = getBlockCount(calculatedSize);
            cmdCursor = getFirstCommandCursor(calculatedSize);
            while (checkForNextStep(cmdCursor, numberOfAllBlocks)) {
                commandBlock = getCommandBlock(firstBlock, cmdCursor);
                needToReadCnt = getBlocksForNextCommand(numberOfAllBlocks, cmdCursor);

                byte[] cmd = readMultipleBlocksCommand(commandBlock, needToReadCnt);
                byte[] patchData = tranceiveWithRetries(nfcVReaderTag, cmd);

                if (!responseIsSuccess(patchData) || patchData.length < (needToReadCnt * BLOCK_SIZE + 1))
                    return null;

                for (i = 0; i < needToReadCnt; i++) {
                    for (int j = 0; j < BLOCK_SIZE; j++) {
                        patch[(cmdCursor * BLOCK_SIZE) + j] = patchData[1 + (i * BLOCK_SIZE) + j];
                    }
                    cmdCursor++;
                }
            }
            return Arrays.copyOfRange(patch, patchCut, endOfWantedBytes);
        }

        public boolean responseIsSuccess(byte[] buffer) {
            return buffer != null && buffer.length > 0 && (buffer[0] & 0x01) == 0;
        }

        /**
         * Same 43-attempt loop as in NfcVReaderTask, stopped by this task's own cancellation.
         */
        public byte[] tranceiveWithRetries(NfcV tag, byte[] cmd) {
            byte[] lastResponce = null;
            // unsuccessful responses and IO errors both count as attempts
            int i = 0;
            while (i < (65 - 22) && !isCancelled()) {
                try {
                    byte[] responce = tag.transceive(cmd);
                    if (responseIsSuccess(responce)) {
                        return responce;
                    } else {
                        lastResponce = responce;
                    }
                    i++;
                } catch (IOException e) {
                    Log.e("CGM_Reader_Module", "tranceiveWithRetries failed", e);
                    addLog(e.toString());
                    i++;
                }
            }
            return lastResponce;
        }
    }

    /**
     * Not an AsyncTask despite the execute name: execute plays one clip synchronously on the
     * thread that playTone posted to.
     */
    private class AudioNotificationPlayer {
        protected void execute(VoiceMessageType... voiceMessageType) {
            // Only the first argument is used; a call with none throws
            // ArrayIndexOutOfBoundsException.
            VoiceMessageType voiceMessageLabel = voiceMessageType[0];
            Log.d("NFC_AUDIO_CGM", "Do in BG Called " + voiceMessageLabel.toString());

            // With audio off, no player is created and mediaPlayer keeps whatever value it had.
            if (isAudioEnabledFlag) {
                try {
                    Log.d("NFC_AUDIO_CGM", "Entered Try block " + voiceMessageLabel.toString());

                    if (voiceMessageLabel == VoiceMessageType.FAILED) {
                        // MediaPlayer.create returns null when the clip cannot be prepared; the
                        // calls below then throw a NullPointerException, which the catch only
                        // logs.
                        mediaPlayer = MediaPlayer.create(getReactApplicationContext(), R.raw.nfc_reading_failed);
                        Log.d("NFC_AUDIO_CGM", "Instantiated " + voiceMessageLabel.toString());
                    } else if (voiceMessageLabel == VoiceMessageType.FINISHED) {
                        mediaPlayer = MediaPlayer.create(getReactApplicationContext(), R.raw.nfc_reading_finished);
                        Log.d("NFC_AUDIO_CGM", "Instantiated " + voiceMessageLabel.toString());
                    } else if (voiceMessageLabel == VoiceMessageType.STARTED) {
                        mediaPlayer = MediaPlayer.create(getReactApplicationContext(), R.raw.nfc_reading_started);
                        Log.d("NFC_AUDIO_CGM", "Instantiated " + voiceMessageLabel.toString());
                    } else if (voiceMessageLabel == VoiceMessageType.SENSOR_ACTIVATED) {
                        mediaPlayer = MediaPlayer.create(getReactApplicationContext(), R.raw.sensor_activated);
                        Log.d("NFC_AUDIO_CGM", "Instantiated " + voiceMessageLabel.toString());
                    } else if (voiceMessageLabel == VoiceMessageType.SENSOR_ACTIVATION_FAILED) {
                        mediaPlayer = MediaPlayer.create(getReactApplicationContext(), R.raw.sensor_activation_failed);
                        Log.d("NFC_AUDIO_CGM", "Instantiated " + voiceMessageLabel.toString());
                    }

                    // A partial wake lock keeps the CPU running during playback; Android requires
                    // the WAKE_LOCK permission for this.
                    mediaPlayer.setWakeMode(getReactApplicationContext(),
                            PowerManager.PARTIAL_WAKE_LOCK);
                    mediaPlayer.start();
                    Log.d("NFC_AUDIO_CGM", "Started " + voiceMessageLabel.toString());
                } catch (Exception ex) {
                    Log.e("NFC_AUDIO_CGM", ex.toString());
                } finally {
                    // The listener is attached after start() returns. Each new play replaces the
                    // static field, so the listener releases the player through its mp argument
                    // rather than through the field.
                    if (mediaPlayer != null) {
                        // When it fires, the listener releases the player that finished and
                        // clears the static field.
                        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                if (mp != null) {
                                    mp.reset();
                                    mp.stop();
                                    mp.release();
                                }
                                mediaPlayer = null;
                                Log.d("NFC_AUDIO_CGM", "released");
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * The ISO 15693 read commands that readPatchFromTag sends: bytes are read in whole 8-byte
     * blocks, at most three blocks to a command.
     */
    private static final int BLOCK_SIZE = 8;
    private static final int MAX_BLOCKS_PER_READ = 3;

    /** Read Multiple Blocks, or its extended form with a two-byte block number past block 255. */
    public byte[] readMultipleBlocksCommand(int firstBlock, int blockCount) {
        // Example: block 300 (0x12C) read as three blocks sends 0x02, 0x33, 0x2C, 0x01, 2, 0x00,
        // with the block number low byte first and the count minus one. Block 5 read as three
        // blocks sends 0x02, 0x23, 0x05, 0x02.
        if (firstBlock > 0xFF) {
            return new byte[] { 0x02, 0x33, (byte) firstBlock, (byte) (firstBlock >> 8),
                    (byte) (blockCount - 1), 0x00 };
        }
        // Block numbers 0 to 255 fit in one byte. blockCount - 1 is sent, so a one-block read
        // sends 0.
        return new byte[] { 0x02, 0x23, (byte) firstBlock, (byte) (blockCount - 1) };
    }

    /** True while blocks of the patch are still to be read. */
    public boolean checkForNextStep(int cmdCursor, int numberOfAllBlocks) {
        return cmdCursor < numberOfAllBlocks;
    }

    /** The block number that the command at cmdCursor starts from. */
    public int getCommandBlock(int firstBlock, int cmdCursor) {
        // Because the cursor steps by up to three, a read from block 5 sends commands at blocks 5,
        // 8, 11 and so on.
        return firstBlock + cmdCursor;
    }

    /** Reading starts at the patch's first block. */
    public int getFirstCommandCursor(int calculatedSize) {
        // The argument is ignored; reading always begins at cursor 0.
        return 0;
    }

    /** The number of blocks in the patch. */
    public int getBlockCount(int calculatedSize) {
        // Exact because getPatchSize always returns a multiple of 8.
        return calculatedSize / BLOCK_SIZE;
    }

    /** The block number that the read commands count from. */
    public int getFirstBlock(int awaitedBlock) {
        return awaitedBlock;
    }

    /** The patch size: the bytes up to the end of the wanted ones, rounded up to whole blocks. */
    public int getPatchSize(int bytesInLastBlock, int endOfWantedBytes) {
        // Example: endOfWantedBytes 10 leaves 2 bytes in the last block, so the size is 10 + 8 - 2
        // = 16; a value of 48 stays 48.
        return bytesInLastBlock == 0 ? endOfWantedBytes : endOfWantedBytes + BLOCK_SIZE - bytesInLastBlock;
    }

    /** How many wanted bytes lie in the last block, 0 when it is full. */
    public int getBytesInLastBlock(int endOfWantedBytes) {
        return endOfWantedBytes % BLOCK_SIZE;
    }

    /** Where the wanted bytes end in a patch that starts at the first block's first byte. */
    public int getEndOfWantedBytes(int bytesAmount, int patchCut) {
        // Example: patchCut 5 with 5 wanted bytes gives 10.
        return patchCut + bytesAmount;
    }

    /** The block that holds byte address usrAdr. */
    public int getBlockOfAddress(int usrAdr, int patchCut) {
        // usrAdr 13 with patchCut 5 gives (13 - 5) / 8 = block 1; subtracting the offset first
        // makes the division exact.
        return (usrAdr - patchCut) / BLOCK_SIZE;
    }

    /** The offset of byte address usrAdr within its block. */
    public int getOffsetInBlock(int usrAdr) {
        // Example: 13 % 8 = 5, so byte address 13 is the sixth byte of its block.
        return usrAdr % BLOCK_SIZE;
    }

    /** The blocks that the next command reads: what is left, at most MAX_BLOCKS_PER_READ. */
    public int getBlocksForNextCommand(int numberOfAllBlocks, int cmdCursor) {
        // Example: seven blocks are read as 3, 3 and then 1.
        return Math.min(numberOfAllBlocks - cmdCursor, MAX_BLOCKS_PER_READ);
    }

    public native int commander2(int arg1, int arg2);

    public native int commander3(int arg1, int arg2);

}
