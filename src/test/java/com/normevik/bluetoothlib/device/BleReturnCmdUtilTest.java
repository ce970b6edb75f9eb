/*
 * Feeds raw reply payloads to BleReturnCmdUtil and records, as strings in one list, what its
 * version, unit-support and time-sync listeners receive. Each assertion therefore fixes both which
 * listeners fire and in what order. The helper builds a util with the recording version listener,
 * and the first test adds a time-sync listener before any data arrives. A last test checks
 * AiLinkPwdUtil's CRC-32 against the standard check value.
 */
package com.normevik.bluetoothlib.device;

import static org.junit.Assert.assertEquals;

import com.eldanex.ailinkble.AiLinkPwdUtil;
import com.normevik.bluetoothlib.bean.SupportUnitBean;
import com.normevik.bluetoothlib.listener.OnBleRequestSynTime;
import com.normevik.bluetoothlib.listener.OnBleVersionListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BleReturnCmdUtilTest {

    /** A util whose version listener records what it is handed into seen. */
    private static BleReturnCmdUtil util(List<String> seen) {
        BleReturnCmdUtil util = new BleReturnCmdUtil();
        util.setOnBleVersionListener(new OnBleVersionListener() {
            @Override
            public void onBmVersion(String version) {
                // Every callback appends to the same list, so the list keeps the order of calls
                // across listeners.
                seen.add("version " + version);
            }

            @Override
            public void onSupportUnit(List<SupportUnitBean> list) {
                for (SupportUnitBean bean : list) {
                    // One record per supported-unit entry: its type, then its unit list as the
                    // list prints.
                    seen.add("units " + bean.getType() + " " + bean.getSupportUnit());
                }
            }
        });
        return util;
    }

    @Test
    public void returnedCommandsReachTheirListeners() {
        List<String> seen = new ArrayList<>();
        BleReturnCmdUtil util = util(seen);
        util.setOnBleRequestSynTime(new OnBleRequestSynTime() {
            @Override
            public void onSynTime() {
                seen.add("time");
            }

            @Override
            public void onSynTimeUnix() {
                seen.add("unix time");
            }
        });

        util.bleData(new byte[] {0x0E, 'B', 'M', 9, 3, 25, 4, 24, 5, 7});
        util.bleData(new byte[] {0x2C, 1, 0x00, 0x05, 2, 0x00, 0x00});
        util.bleData(new byte[] {0x38, 0});
        util.bleData(new byte[] {0x44, 0});
        util.bleData(new byte[] {0x70});

        // The five replies must produce exactly these four records, in this order.
        assertEquals(List.of("version BM09H3S2.5.4_20240507", "units 1 [0, 2]", "time", "unix time"), seen);
    }

    @Test
    public void supportUnitReplyWithAShortLastGroupKeepsTheWholeGroups() {
        List<String> seen = new ArrayList<>();
        // The unit reply of the first test, one byte shorter, still yields the same single record.
        util(seen).bleData(new byte[] {0x2C, 1, 0x00, 0x05, 2, 0x00});
        assertEquals(List.of("units 1 [0, 2]"), seen);
    }

    @Test
    public void crc32OfTheCheckString() {
        // 0xCBF43926 is the standard CRC-32 check value of the ASCII digits 1 to 9, expected back
        // as an unsigned value in a long.
        assertEquals(0xCBF43926L, AiLinkPwdUtil.getCrc32("123456789".getBytes(StandardCharsets.US_ASCII)));
    }
}
