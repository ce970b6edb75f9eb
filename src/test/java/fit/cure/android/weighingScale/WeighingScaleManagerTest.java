/*
 * Drives WeighingScaleManager's BLE scan on Robolectric's shadow scanner. setUp enables the
 * adapter and grants BLUETOOTH_SCAN, and startScaleScan registers a scan callback. broadcast()
 * builds a manufacturer-data scan record and hands it to each registered callback as a scan result
 * from MAC. Readings come back as ScaleData events, and the stable one also carries body
 * composition and ends the scan. Other tests cover pound readings, a broadcast with another
 * protocol number, stopScaleScan, and a height of 0, which gives a ScaleDataError.
 */
package fit.cure.android.weighingScale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import com.facebook.react.bridge.ReadableMap;

import fit.cure.android.host.ReactHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class WeighingScaleManagerTest {
    private static final String MAC = "C4:DE:E2:10:20:30";
    private ReactHost host;
    private WeighingScaleManager module;
    private BluetoothAdapter adapter;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN);
        host = new ReactHost(app).add(new WeighingScalePackage());
        module = host.module("WeighingScaleManager");
    }

    /** Manufacturer data in the layout BroadcastDataParsing reads, after the company id. */
    private void broadcast(int protocol, int flags, int weight, int impedance) throws Exception {
        // Protocol, weight and impedance are written big-endian into their bytes; the other bytes
        // are fixed.
        byte[] data = {0x11, 0x22, 0x33, 0x44, (byte) (protocol >> 8), (byte) protocol, (byte) flags,
                (byte) (weight >> 16), (byte) (weight >> 8), (byte) weight, (byte) (impedance >> 8), (byte) impedance, 2};
        // The record is one AD structure: a length byte, type 0xFF for manufacturer-specific data,
        // two company-id bytes whose upper byte stays 0, then the data. The length byte counts the
        // type, the id and the data, which makes it data.length + 3.
        byte[] record = new byte[data.length + 4];
        record[0] = (byte) (data.length + 3);
        record[1] = (byte) 0xFF;
        record[2] = (byte) 0xC0;
        System.arraycopy(data, 0, record, 4, data.length);
        // parseFromBytes is not in the public SDK, so it is reached by reflection.
        ScanRecord scanRecord = (ScanRecord) ScanRecord.class.getMethod("parseFromBytes", byte[].class).invoke(null, (Object) record);
        ScanResult result = new ScanResult(adapter.getRemoteDevice(MAC), scanRecord, -50, 0);
        // The callbacks are copied first, since a callback may stop the scan and unregister itself
        // while the loop runs.
        for (ScanCallback callback : new ArrayList<>(scanner().getScanCallbacks())) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
    }

    private ShadowBluetoothLeScanner scanner() {
        return shadowOf(adapter.getBluetoothLeScanner());
    }

    private ReadableMap event(int index) {
        return (ReadableMap) host.events("ScaleData").get(index);
    }

    @Test
    public void scanReportsReadingsUntilTheStableOneWithBodyComposition() throws Exception {
        module.startScaleScan(30, 175, 1);
        // startScaleScan registers exactly one callback.
        assertEquals(1, scanner().getScanCallbacks().size());

        broadcast(2, 0b0100, 6512, 0);            // 65.12 kg, still settling
        broadcast(2, 0b0101, 7000, 500);          // 70.00 kg, stable, 500 ohm
        // The scan has already stopped, so no callback is left to receive this third broadcast.
        broadcast(2, 0b0101, 9000, 500);          // after the stable reading: dropped

        assertEquals(2, host.events("ScaleData").size());
        assertEquals(65.12, event(0).getDouble("weight"), 1e-9);
        assertFalse(event(0).getBoolean("isStableWeight"));
        ReadableMap stable = event(1);
        assertTrue(stable.getBoolean("isStableWeight"));
        assertEquals(MAC, stable.getString("macAddress"));
        assertEquals(22.9, stable.getDouble("bmi"), 1e-9);           // 70 / 1.75²
        // Sun 2003 (men): FFM = -10.68 + 0.65·175²/500 + 0.26·70 + 0.02·500 = 57.33 kg
        assertEquals(18.1, stable.getDouble("bfr"), 1e-9);
        assertEquals(12.7, stable.getDouble("fatMass"), 1e-9);
        assertEquals(1608, stable.getDouble("bmr"), 1e-9);           // 370 + 21.6·57.33
        assertEquals(67.4, stable.getDouble("standardWeight"), 1e-9);
        assertEquals(3, stable.getDouble("fatLevel"), 1e-9);         // AVERAGE for a man at 18.1 %
        assertTrue(scanner().getScanCallbacks().isEmpty());
    }

    @Test
    public void poundsAreConvertedFromTheScaledWeight() throws Exception {
        module.startScaleScan(30, 175, 1);
        broadcast(2, (6 << 3) | 0b0010, 1500, 0);  // unit 6 (lb), one decimal: 150.0 lb
        // 150.0 lb × 0.45359237 = 68.04 kg, accepted within 0.005.
        assertEquals(68.04, event(0).getDouble("weight"), 0.005);
    }

    @Test
    public void otherBroadcastsAreIgnoredAndStopEndsTheScan() throws Exception {
        module.startScaleScan(30, 175, 1);
        // Protocol 3 instead of 2 yields no event, even for a stable reading.
        broadcast(3, 0b0101, 7000, 500);
        assertTrue(host.events("ScaleData").isEmpty());
        module.stopScaleScan();
        assertTrue(scanner().getScanCallbacks().isEmpty());
    }

    @Test
    public void aStableReadingWithoutTheUsersHeightGivesScaleDataError() throws Exception {
        // With 0 as the height, the stable reading produces no ScaleData event; a ScaleDataError
        // whose message names IllegalArgumentException is sent instead.
        module.startScaleScan(30, 0, 1);
        broadcast(2, 0b0101, 7000, 500);
        assertTrue(host.events("ScaleData").isEmpty());
        assertTrue(((ReadableMap) host.events("ScaleDataError").get(0)).getString("error")
                .contains("IllegalArgumentException"));
    }
}
