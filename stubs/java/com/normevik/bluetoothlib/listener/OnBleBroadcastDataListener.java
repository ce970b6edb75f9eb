/* Stand-in for the AILink SDK's listener of advertisements found while scanning. */
package com.normevik.bluetoothlib.listener;

import com.normevik.bluetoothlib.bean.BleValueBean;

public interface OnBleBroadcastDataListener {
    void onBleBroadcastData(BleValueBean bleValueBean, byte[] data);
}
