package com.microtechmd.blecomm;

import com.microtechmd.blecomm.controller.BleController;
import com.microtechmd.blecomm.controller.BleControllerInfo;
import com.microtechmd.blecomm.parser.AidexXParser;

/**
 * Stand-in for the Microtech transmitter library (com.microtechmd.blecomm), a device library that
 * no registry serves. The host's Bluetooth code extends this adapter: it scans, connects and writes,
 * and hands what the radio receives back here (advertisements and notification frames).
 * Frame layout of a notification: operation (u16, little-endian), success (u8), payload.
 */
public abstract class BleAdapter {
    public interface DiscoverCallback {
        void onDiscover(BleControllerInfo info);
    }

    private DiscoverCallback discoverCallback;

    public abstract void executeStartScan();

    public abstract void executeStopScan();

    public abstract void executeConnect(String mac);

    public abstract void executeDisconnect();

    public abstract void executeWrite(byte[] data);

    public void setDiscoverCallback(DiscoverCallback callback) {
        discoverCallback = callback;
    }

    /** An advertisement: a registered controller with this address gets it as operation 1. */
    public void onScanRespond(String address, int rssi, byte[] data) {
        BleControllerInfo info = AidexXParser.getControllerInfo(address, rssi, data);
        if (info == null) return;
        BleController registered = BleController.registered(address);
        if (registered != null) registered.receive(1, true, info.params);
        if (discoverCallback != null) discoverCallback.onDiscover(info);
    }

    /** A notification frame from the connected transmitter. */
    public void onReceiveData(byte[] frame) {
        if (frame == null || frame.length < 3) return;
        int operation = (frame[0] & 0xff) | (frame[1] & 0xff) << 8;
        byte[] payload = new byte[frame.length - 3];
        System.arraycopy(frame, 3, payload, 0, payload.length);
        BleController connected = BleController.connected();
        if (connected != null) connected.receive(operation, frame[2] != 0, payload);
    }
}
