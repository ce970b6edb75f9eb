/* Stand-in for the AILink SDK's listener of a device asking for the time. */
package com.normevik.bluetoothlib.listener;

public interface OnBleRequestSynTime {
    void onSynTime();

    void onSynTimeUnix();
}
