/*
 * Stand-in for the AILink SDK's BLE manager (a scale's device library that no registry serves).
 * It scans with Android's BluetoothLeScanner and hands each advertisement on to the broadcast
 * listener as a BleValueBean: the device's address and its manufacturer-specific data, that is the
 * two company-id bytes (little-endian, as advertised) followed by the data the scale broadcasts.
 */
package com.normevik.bluetoothlib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.util.SparseArray;

import com.normevik.bluetoothlib.bean.BleValueBean;
import com.normevik.bluetoothlib.listener.OnBleBroadcastDataListener;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class AILinkBleManager {
    public interface onInitListener {
        void onInitSuccess();

        void onInitFailure();
    }

    private static final AILinkBleManager INSTANCE = new AILinkBleManager();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothAdapter adapter;
    private OnBleBroadcastDataListener broadcastDataListener;
    private boolean scanning;

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            OnBleBroadcastDataListener listener = broadcastDataListener;
            if (listener == null || result.getScanRecord() == null) {
                return;
            }
            byte[] record = result.getScanRecord().getBytes();
            SparseArray<byte[]> specific = result.getScanRecord().getManufacturerSpecificData();
            byte[] manufacturerData = null;
            if (specific != null && specific.size() > 0) {
                byte[] data = specific.valueAt(0);
                int companyId = specific.keyAt(0);
                manufacturerData = new byte[data.length + 2];
                manufacturerData[0] = (byte) companyId;
                manufacturerData[1] = (byte) (companyId >> 8);
                System.arraycopy(data, 0, manufacturerData, 2, data.length);
            }
            listener.onBleBroadcastData(new BleValueBean(result.getDevice().getAddress(), manufacturerData), record);
        }
    };

    private AILinkBleManager() {}

    public static AILinkBleManager getInstance() {
        return INSTANCE;
    }

    public void init(Context context, onInitListener listener) {
        BluetoothManager manager = context.getSystemService(BluetoothManager.class);
        adapter = manager == null ? null : manager.getAdapter();
        if (adapter != null && adapter.isEnabled()) {
            listener.onInitSuccess();
        } else {
            listener.onInitFailure();
        }
    }

    public void setOnBleBroadcastDataListener(OnBleBroadcastDataListener listener) {
        broadcastDataListener = listener;
    }

    /** Scans for timeOut ms (0: until stopScan), for devices advertising these services if given. */
    public void startScan(long timeOut, UUID[] scanUuids) {
        BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (scanner == null || scanning) {
            return;
        }
        List<ScanFilter> filters = new ArrayList<>();
        if (scanUuids != null) {
            for (UUID uuid : scanUuids) {
                filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(uuid)).build());
            }
        }
        scanner.startScan(filters, new ScanSettings.Builder().build(), scanCallback);
        scanning = true;
        if (timeOut > 0) {
            handler.postDelayed(this::stopScan, timeOut);
        }
    }

    public void stopScan() {
        BluetoothLeScanner scanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (scanner != null && scanning) {
            scanner.stopScan(scanCallback);
        }
        scanning = false;
        handler.removeCallbacksAndMessages(null);
    }

    /** The scale only broadcasts: no GATT connection is held here, so there is nothing to close. */
    public void disconnect(String mac) {}
}
