package com.microtechmd.blecomm.controller;

/** Stand-in (see com.microtechmd.blecomm.BleAdapter): what one advertisement tells of a transmitter. */
public class BleControllerInfo {
    public final String address;
    public final String name;
    public final String sn;
    public final int rssi;
    public final int type;
    /** Bit 0: bonded to a phone already; bit 1: past its production shelf life. */
    public final int flags;
    /** The advertisement's data after the header: the broadcast that AidexXParser.getBroadcast reads. */
    public final byte[] params;

    public BleControllerInfo(String address, String name, String sn, int rssi, int type, int flags, byte[] params) {
        this.address = address;
        this.name = name;
        this.sn = sn;
        this.rssi = rssi;
        this.type = type;
        this.flags = flags;
        this.params = params;
    }
}
