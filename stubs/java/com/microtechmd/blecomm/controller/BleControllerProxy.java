package com.microtechmd.blecomm.controller;

/** Stand-in (see com.microtechmd.blecomm.BleAdapter): a transmitter found by a scan. */
public abstract class BleControllerProxy extends BleController {
    private int rssi;
    private boolean nativePaired;
    private boolean productionExpire;

    protected BleControllerProxy(BleControllerInfo info) {
        if (info != null) {
            setMac(info.address);
            setSn(info.sn);
            setName(info.name);
            rssi = info.rssi;
        }
    }

    public int getRssi() { return rssi; }
    public boolean isNativePaired() { return nativePaired; }
    public void setNativePaired(boolean paired) { nativePaired = paired; }
    public boolean isProductionExpire() { return productionExpire; }
    public void setProductionExpire(boolean expire) { productionExpire = expire; }
}
