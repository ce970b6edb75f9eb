package com.microtechmd.blecomm.controller;

import com.microtechmd.blecomm.BleAdapter;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in (see com.microtechmd.blecomm.BleAdapter): one transmitter. Commands go out through the
 * adapter as frames (operation u16 little-endian, then parameters); replies come back through
 * BleAdapter.onReceiveData to the message callback.
 */
public abstract class BleController {
    public interface MessageCallback {
        void onReceive(int what, boolean status, byte[] response);
    }

    private static BleAdapter bleAdapter;
    private static final Map<String, BleController> registered = new HashMap<>();
    private static BleController connected;

    private String mac;
    private String sn;
    private String name;
    private byte[] key;
    private MessageCallback messageCallback;

    public static void setBleAdapter(BleAdapter adapter) {
        bleAdapter = adapter;
    }

    public static synchronized BleController registered(String mac) {
        return registered.get(mac);
    }

    public static synchronized BleController connected() {
        return connected;
    }

    public String getMac() { return mac; }
    public void setMac(String mac) { this.mac = mac; }
    public String getSn() { return sn; }
    public void setSn(String sn) { this.sn = sn; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public byte[] getKey() { return key; }
    public void setKey(byte[] key) { this.key = key; }

    public void setMessageCallback(MessageCallback callback) {
        messageCallback = callback;
    }

    /** Receives this transmitter's advertisements. */
    public synchronized void register() {
        synchronized (BleController.class) {
            registered.put(mac, this);
        }
    }

    public void unregister() {
        synchronized (BleController.class) {
            registered.remove(mac);
            if (connected == this) connected = null;
        }
    }

    public void disconnect() {
        synchronized (BleController.class) {
            if (connected == this) connected = null;
        }
        if (bleAdapter != null) bleAdapter.executeDisconnect();
    }

    /** Connects and sends one command; the reply arrives through the message callback. */
    protected void send(int operation, byte[] params) {
        synchronized (BleController.class) {
            connected = this;
        }
        if (bleAdapter == null) return;
        bleAdapter.executeConnect(mac);
        byte[] frame = new byte[2 + (params == null ? 0 : params.length)];
        frame[0] = (byte) operation;
        frame[1] = (byte) (operation >> 8);
        if (params != null) System.arraycopy(params, 0, frame, 2, params.length);
        bleAdapter.executeWrite(frame);
    }

    public void receive(int operation, boolean success, byte[] data) {
        onReply(operation, success, data);
        if (messageCallback != null) messageCallback.onReceive(operation, success, data);
    }

    protected void onReply(int operation, boolean success, byte[] data) {
    }
}
