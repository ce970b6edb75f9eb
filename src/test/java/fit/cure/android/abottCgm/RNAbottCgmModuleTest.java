/*
 * Drives the InAppCgmReader module registered by RNAbottCgmPackage, with NfcV transceive replaced
 * by ShadowSensorNfcV, whose static memory each test fills through memory(). A tag reaches the
 * module only when tap() hands MainActivity a tech-discovered intent, so tests that expect a read,
 * info or activation to reach the sensor tap first. Module calls settle a PromiseImpl held by a
 * Js, and jobs that settle later are polled by await(), which also drains the main looper. Events
 * the module emits under CGM_EVENT_NAME are collected from the host and cut to their first word.
 */
package fit.cure.android.abottCgm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.provider.Settings;

import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReadableMap;

import fit.cure.android.MainActivity;
import fit.cure.android.host.ReactHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** InAppCgmReader as MainApplication registers it, reading made-up NfcV sensors (ShadowSensorNfcV). */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowSensorNfcV.class)
public class RNAbottCgmModuleTest {
    /**
     * The id given to NfcV mock tags; tag() gives every other technology a different id.
     */
    private static final byte[] SENSOR_ID = {0, 0, 0, 0, 0, 1, 0x07, (byte) 0xE0};

    private ReactHost host;
    private RNAbottCgmModule module;
    private ActivityController<MainActivity> activity;

    /** What JavaScript gets: the value resolved, or the error map rejected. */
    private static final class Js {
        /**
         * volatile because a job may settle the promise on a thread other than the one polling in
         * await().
         */
        volatile boolean settled;
        volatile boolean rejected;
        volatile Object value;
        /**
         * The first callback resolves and the second rejects; each stores args[0], which for a
         * rejection is the error map read by map() and errorCode().
         */
        final PromiseImpl promise = new PromiseImpl(a -> settle(false, a[0]), a -> settle(true, a[0]));

        private void settle(boolean rejected, Object value) {
            this.rejected = rejected;
            this.value = value;
            // Written last: once await() sees settled, rejected and value are already stored,
            // since volatile writes become visible in order.
            settled = true;
        }

        ReadableMap map() {
            // Only meaningful when the value is a map; a resolved Boolean makes this cast throw
            // ClassCastException.
            return (ReadableMap) value;
        }

        /** The errorCode that the module put in the rejection's userInfo. */
        String errorCode() {
            // Fails the test when the promise resolved, before the map cast could throw.
            assertTrue(rejected);
            return map().getMap("userInfo").getString("errorCode");
        }
    }

    @Before
    public void setUp() {
        host = new ReactHost(RuntimeEnvironment.getApplication()).add(new RNAbottCgmPackage());
        module = host.module("InAppCgmReader");
        // setup() creates, starts and resumes MainActivity, which then receives the tag intents
        // sent by tap().
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        // Makes this activity current for the React context; openNfcSettings is later checked
        // through the intents this activity started.
        host.context.onHostResume(activity.get());
    }

    @After
    public void tearDown() {
        // Stops any read a test left running, so it does not keep sending commands into the next
        // test.
        module.stopReadingFromCgmPatch(new Js().promise);
        // mediaPlayer is static and would otherwise carry over from tonesPlayOnlyWithTheAudioFlag
        // into later tests.
        RNAbottCgmModule.mediaPlayer = null;
    }

    /** Sensor memory: blocks of counting bytes, state byte 4 and family byte 0x2A as given. */
    private static byte[] memory(int blocks, int state, int family) {
        // Eight bytes per block, the block size the shadow serves.
        byte[] memory = new byte[blocks * 8];
        for (int i = 0; i < memory.length; i++) {
            // Values i*7+1 make neighbouring blocks differ, so a block copied from the wrong
            // offset shows in hex comparisons; for example byte 8 is 57, 0x39.
            memory[i] = (byte) (i * 7 + 1);
        }
        // Byte 4 and byte 0x2A (42, in block 5) are overwritten after the fill, so blocks 0 and 5
        // carry the chosen state and family.
        memory[4] = (byte) state;
        memory[0x2A] = (byte) family;
        // reset also clears sent commands and the failure, gone and refusing flags, so each test
        // that calls memory() starts from a fresh sensor.
        ShadowSensorNfcV.reset(memory);
        return memory;
    }

    private static String hex(byte[] memory, int block) {
        StringBuilder hex = new StringBuilder();
        for (int i = block * 8; i < block * 8 + 8; i++) {
            // Two upper-case hex digits per byte, sixteen per block; block 0 with state 0x03
            // starts 01080F1603.
            hex.append(String.format("%02X", memory[i]));
        }
        return hex.toString();
    }

    /** An NfcV tag is the sensor; a tag of another kind (a card) has another id. */
    private static Tag tag(int tech) {
        byte[] id = tech == TagTechnology.NFC_V ? SENSOR_ID : new byte[] {9, 9, 9, 9, 9, 9, 9, 9};
        // createMockTag builds a tag with exactly one technology and an empty extras bundle for
        // it.
        return Tag.createMockTag(id, new int[] {tech}, new Bundle[] {new Bundle()}, 0L);
    }

    /** The phone finds a tag: Android hands MainActivity a tech-discovered intent. */
    private void tap(Tag tag) {
        // newIntent delivers the intent through onNewIntent of the already resumed activity, the
        // path a tag found while the app is in front takes.
        activity.newIntent(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag));
    }

    private static Js await(Js js) throws InterruptedException {
        // Up to 1500 rounds of 10 ms, about 15 seconds, each first running whatever the job posted
        // to the main looper.
        for (int i = 0; i < 1500 && !js.settled; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        // Fails with this message instead of hanging when the job never settles.
        assertTrue("promise settled", js.settled);
        return js;
    }

    private List<String> events() {
        List<String> names = new ArrayList<>();
        for (Object event : host.events(RNAbottCgmModule.CGM_EVENT_NAME)) {
            // eventName may carry more text after a space or newline; only the first word is kept
            // so tests match on the event code.
            names.add(((ReadableMap) event).getString("eventName").split("[ \n]")[0]);
        }
        return names;
    }

    @Test
    public void checkForNfcOnDeviceTellsTheAdapterStates() {
        // Declares the NFC feature so the module finds an adapter, which starts disabled as the
        // first check asserts.
        shadowOf(host.context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        Js off = new Js();
        module.checkForNfcOnDevice(off.promise);
        // checkForNfcOnDevice settles before returning, so no await is needed here.
        assertTrue(off.map().getBoolean("isNfcAdapterAvailable"));
        assertFalse(off.map().getBoolean("isNfcAdapterEnabled"));

        shadowOf(NfcAdapter.getDefaultAdapter(activity.get())).setEnabled(true);
        Js on = new Js();
        module.checkForNfcOnDevice(on.promise);
        assertTrue(on.map().getBoolean("isNfcAdapterEnabled"));
        assertTrue(events().contains("NFC_CHECK_PASS"));
    }

    @Test
    public void openNfcSettingsStartsTheSettingsScreen() {
        Js js = new Js();
        module.openNfcSettings(js.promise);
        // Settled right after the call, so the settings screen is started synchronously.
        assertTrue(js.settled && !js.rejected);
        assertEquals(Settings.ACTION_NFC_SETTINGS, shadowOf(activity.get()).getNextStartedActivity().getAction());
    }

    @Test
    public void isSensorDetectedOnlyAfterATagIntent() {
        Js before = new Js();
        module.isSensorDetected(before.promise);
        // With no tag intent yet, the module resolves false instead of rejecting.
        assertEquals(false, before.value);

        Intent discovered = new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).setPackage(host.context.getPackageName());
        // Confirms the manifest routes tech-discovered intents for this package to MainActivity,
        // so tap() follows the path a real tag takes.
        assertEquals(MainActivity.class.getName(),
                host.context.getPackageManager().resolveActivity(discovered, 0).activityInfo.name);
        tap(tag(TagTechnology.NFC_V));
        Js after = new Js();
        module.isSensorDetected(after.promise);
        assertEquals(true, after.value);
        assertTrue(events().contains("NFC_V_TAG_DETECECTED"));
    }

    @Test
    public void getSensorInfoReadsStateModelAndIdOfLibreAndPro() throws Exception {
        // Eleven blocks are 88 bytes, enough to hold byte 0x2A; state 0x03 and family 0x00 are
        // expected to read as ACTIVE and ABBOTT_LIBRE.
        memory(11, 0x03, 0x00);
        tap(tag(TagTechnology.NFC_V));
        ReadableMap libre = await(infoOf()).map();
        assertEquals("ACTIVE", libre.getString("sensorStatus"));
        assertEquals("ABBOTT_LIBRE", libre.getString("sensorModel"));
        assertEquals("0" + "0400000000", libre.getString("sensorId"));

        // memory() swaps the shadow's memory without a new tap, so the second call reads the same
        // tag with state 0x04 and family 0x10.
        memory(11, 0x04, 0x10);
        ReadableMap pro = await(infoOf()).map();
        assertEquals("EXPIRED", pro.getString("sensorStatus"));
        assertEquals("ABBOTT_LIBRE_PRO", pro.getString("sensorModel"));
        assertEquals("1" + "0400000000", pro.getString("sensorId"));
    }

    private Js infoOf() {
        Js js = new Js();
        module.getSensorInfo(js.promise);
        return js;
    }

    private Js read(int startIndex, String sensorType) {
        Js js = new Js();
        module.startReadingFromCgmPatch(startIndex, sensorType, js.promise);
        return js;
    }

    private Js activate(String sensorModel) {
        Js js = new Js();
        module.activateCGM(sensorModel, js.promise);
        return js;
    }

    @Test
    public void startReadingDumpsTheLibreMemoryAsHexBlocks() throws Exception {
        byte[] memory = memory(43, 0x03, 0x00);
        tap(tag(TagTechnology.NFC_V));
        Js js = read(0, "ABBOTT_LIBRE");

        // A limit of -1 keeps trailing empty strings, so the block count is exact.
        String[] blocks = await(js).map().getString("value").split(", ", -1);
        assertEquals(43, blocks.length);
        for (int i = 0; i < 43; i++) {
            assertEquals(hex(memory, i), blocks[i]);
        }
        assertTrue(js.map().getString("logs").contains("Reading data finished"));
        assertTrue(events().containsAll(List.of("NFC_READ_STARTED", "NFC_TAG_CONNECTED", "ONE_BLOCK_READ")));
    }

    @Test
    public void proReadSkipsToStartIndexReadsPastBlock255AndStopsAfter20EmptyBlocks() throws Exception {
        // 320 blocks with the last 20, blocks 300 to 319, zeroed; family 0x10 makes this a Pro
        // sensor.
        byte[] memory = memory(320, 0x03, 0x10);
        Arrays.fill(memory, 300 * 8, memory.length, (byte) 0);
        tap(tag(TagTechnology.NFC_V));
        Js js = read(250, "ABBOTT_LIBRE_PRO");

        String[] blocks = await(js).map().getString("value").split(", ", -1);
        // Blocks up to 22 are read even though the start index is 250, while blocks 23 to 249 come
        // back as empty strings in the joined result.
        assertEquals(hex(memory, 22), blocks[22]);
        assertEquals("", blocks[23]);
        assertEquals("", blocks[249]);
        // Block 256 does not fit in one byte, and the shadow serves such block numbers only
        // through the extended 0x33 command.
        assertEquals(hex(memory, 256), blocks[256]);
        assertEquals(hex(memory, 299), blocks[299]);
        // Blocks 300..319 are empty; the 20th of them ends the read.
        assertEquals(321, blocks.length);
    }

    /** A Libre read of the tag rejects. */
    private void assertReadRejects(Tag tag) throws InterruptedException {
        // Taps first, so the rejection comes from reading the tag and not from a missing tag
        // intent.
        tap(tag);
        // The error flag, a tag of another technology and a lost tag all reject with this same
        // code.
        assertEquals("NFC_ERROR_NO_TAG_DETECTED", await(read(0, "ABBOTT_LIBRE")).errorCode());
    }

    @Test
    public void readRejectsWhenABlockAnswersTheErrorFlag() throws Exception {
        // One block short of the 43 a Libre read covers, so the last request reaches past memory
        // and the shadow answers with the error flag.
        memory(42, 0x03, 0x00);
        assertReadRejects(tag(TagTechnology.NFC_V));
    }

    @Test
    public void readRejectsATagThatIsNotNfcV() throws Exception {
        assertReadRejects(tag(TagTechnology.NFC_A));
    }

    @Test
    public void readRejectsWhenTheTagLeavesTheField() throws Exception {
        memory(43, 0x03, 0x00);
        // Set after memory(), because reset() clears gone; every transceive then throws
        // TagLostException.
        ShadowSensorNfcV.gone = true;
        assertReadRejects(tag(TagTechnology.NFC_V));
    }

    @Test
    public void activationRetriesARefusingSensorOnceASecond() throws Exception {
        memory(43, 0x01, 0x00);
        // Every command other than a block read now answers with the error flag byte 1.
        ShadowSensorNfcV.refusing = true;
        tap(tag(TagTechnology.NFC_V));
        activate("ABBOTT_LIBRE");
        // Not awaited, since a refused activation may not settle; 1.5 seconds leaves room for the
        // first send and one retry a second later.
        Thread.sleep(1500);
        // sent counts every transceive, so at most two in 1.5 seconds means retries come no faster
        // than about once a second.
        assertTrue(ShadowSensorNfcV.sent.size() <= 2);
    }

    @Test
    public void activateCGMSendsTheLibreActivationCommand() throws Exception {
        memory(43, 0x01, 0x00);
        tap(tag(TagTechnology.NFC_V));
        Js js = activate("ABBOTT_LIBRE");
        assertFalse(await(js).rejected);
        // Compared with the last transceive only, so any command sent after the activation would
        // make this fail.
        assertArrayEquals(new byte[] {0x02, (byte) 0xA0, 0x07, (byte) 0xC2, (byte) 0xAD, 0x75, 0x21},
                ShadowSensorNfcV.lastSent());
    }

    @Test
    public void tonesPlayOnlyWithTheAudioFlag() {
        // Gives every data source a 100 ms length and no preparation delay, so Robolectric's
        // player can prepare and play.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
        module.playSuccessTone();
        // Runs any tone work posted to the main looper before mediaPlayer is checked.
        ShadowLooper.idleMainLooper();
        // Without the audio flag no player is created at all.
        assertNull(RNAbottCgmModule.mediaPlayer);

        module.setAudioFlag(true);
        module.playFailureTone();
        ShadowLooper.idleMainLooper();
        assertTrue(RNAbottCgmModule.mediaPlayer.isPlaying());
    }

    @Test
    public void stopReadingResolvesWhetherATaskWasRunning() throws Exception {
        Js idle = new Js();
        // With no read running, stop resolves false rather than rejecting.
        module.stopReadingFromCgmPatch(idle.promise);
        assertEquals(false, idle.value);

        memory(43, 0x03, 0x00);
        tap(tag(TagTechnology.NFC_V));
        // Not awaited, so the read is still in progress when stop is called.
        read(0, "ABBOTT_LIBRE");
        Js running = new Js();
        module.stopReadingFromCgmPatch(running.promise);
        assertEquals(true, running.value);
        assertTrue(events().contains("READING_STOPPED"));
    }

    @Test
    public void eachJobRejectsWithoutATagIntent() {
        // No tap, so the module holds no tag intent and each job rejects before returning, with no
        // await needed.
        Js read = read(0, "ABBOTT_LIBRE");
        Js info = infoOf();
        Js activation = activate("ABBOTT_LIBRE");
        assertEquals("NFC_ERROR_NO_TAG_DETECTED", read.errorCode());
        assertEquals("NFC_ERROR_NO_TAG_DETECTED", info.errorCode());
        assertEquals("NFC_ERROR_NO_TAG_DETECTED", activation.errorCode());
    }

    @Test
    public void readRejectsATagIntentWithoutTag() {
        // A tech-discovered intent whose tag extra is null: the module has an intent but no Tag,
        // and rejects with a different code from the no-intent case.
        tap(null);
        assertEquals("NFC_INITIALISATION_FAILED", read(0, "ABBOTT_LIBRE").errorCode());
    }

    @Test
    public void readErrorsRetryAStaleTagAndRejectOthers() throws Exception {
        byte[] memory = memory(43, 0x03, 0x00);
        tap(tag(TagTechnology.NFC_V));
        // The next transceive throws once, with a message marking a stale tag.
        ShadowSensorNfcV.failure = new SecurityException("Permission Denial: Tag is out of date");
        Js stale = read(0, "ABBOTT_LIBRE");
        // Block 0 still comes first, so the failed command was retried instead of its block being
        // dropped.
        assertTrue(await(stale).map().getString("value").startsWith(hex(memory, 0) + ", "));
        assertTrue(events().contains("NFC_ERROR_IN_TRANSIEVE"));

        // Any other exception is not retried, and the read rejects.
        ShadowSensorNfcV.failure = new IllegalStateException();
        Js failed = read(0, "ABBOTT_LIBRE");
        assertEquals("NFC_ERROR_NO_TAG_DETECTED", await(failed).errorCode());
    }
}
