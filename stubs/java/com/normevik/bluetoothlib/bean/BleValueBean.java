/* Stand-in for the AILink SDK's advertisement bean: a device address and its manufacturer data. */
package com.normevik.bluetoothlib.bean;

public class BleValueBean {
    private final String mac;
    private final byte[] manufacturerData;

    public BleValueBean(String mac, byte[] manufacturerData) {
        this.mac = mac;
        this.manufacturerData = manufacturerData;
    }

    public String getMac() {
        return mac;
    }

    public byte[] getManufacturerData() {
        return manufacturerData;
    }
}
