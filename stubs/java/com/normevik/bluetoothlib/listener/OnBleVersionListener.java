/* Stand-in for the AILink SDK's listener of a device's version and supported units. */
package com.normevik.bluetoothlib.listener;

import com.normevik.bluetoothlib.bean.SupportUnitBean;

import java.util.List;

public interface OnBleVersionListener {
    void onBmVersion(String version);

    void onSupportUnit(List<SupportUnitBean> list);
}
