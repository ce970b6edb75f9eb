/*
 * Decodes response frames received from a BLE device, where the first byte is a command code and
 * the rest is that command's payload. bleData switches on the code and hands the whole frame to a
 * per-command parser, which checks the length, reads fields at fixed offsets (multi-byte values
 * big-endian) and passes a task to runOnMainThread. That method runs the task at once on the main
 * thread or posts it to a main-looper Handler. The only shared state is the two listener fields
 * set through the setters. Version strings, supported-unit lists and time-sync requests are the
 * only results delivered to them.
 */
package com.normevik.bluetoothlib.device;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.normevik.bluetoothlib.bean.SupportUnitBean;
import com.normevik.bluetoothlib.listener.OnBleRequestSynTime;
import com.normevik.bluetoothlib.listener.OnBleVersionListener;
import com.normevik.bluetoothlib.utils.BleDensityUtil;
import com.normevik.bluetoothlib.utils.BleLog;
import com.normevik.bluetoothlib.utils.BleStrUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Describe：BLE通用指令返回
 */
class BleReturnCmdUtil {
    /**
     * Log tag passed to the BleLog calls below; it holds the fully qualified class name.
     */
    private String TAG = BleReturnCmdUtil.class.getName();
    /**
     * Bound to the main looper, so any task posted here from a worker thread runs on the UI
     * thread, in the order it was posted.
     */
    private Handler threadHandler = new Handler(Looper.getMainLooper());
    /**
     * Receives the version string from the 0x0E frame and the unit list from the 0x2C frame; while
     * null, those results are dropped.
     */
    private OnBleVersionListener mOnBleVersionListener;
    /**
     * Receives requests from the 0x38 and 0x44 frames; while null, both are dropped.
     */
    private OnBleRequestSynTime mOnBleRequestSynTime;


    /**
     * 内容：接收数据处理
     **/
    void bleData(byte[] bytes) {

        // Masking with 0xff keeps the code in 0..255, so codes above 0x7F such as 0x93 can match;
        // unmasked, byte 0x93 would be -109 and hit no case. The frame must have at least one
        // byte, or this read throws ArrayIndexOutOfBoundsException.
        int cmd = bytes[0] & 0xff;
        switch (cmd) {
            case 0x02:
                /*返回设备名称*/
                getBleName(bytes);
                break;
            // These codes share one acknowledgement path with byte 1 as a status: frame {0x05,
            // 0x00} logs "return cmd:0x5  status:0".
            case 0x01:
            case 0x05:
            case 0x07:
            case 0x09:
            case 0x0B:
            case 0x11:
            case 0x13:
            case 0x15:
            case 0x17:
            case 0x19:
            case 0x1A:
            case 0x1B:
            case 0x1D:
            case 0x1F:
            case 0x21:
            case 0x22:
            case 0x37:
            case 0x42:
                /*常规设置指令返回*/
                if (bytes.length >= 2)
                    BleLog.i("return cmd:0x" + Integer.toHexString(cmd) + "  status:" + (bytes[1] & 0xff));
                // settingReturn repeats the length check, so a one-byte acknowledgement is neither
                // logged nor passed on.
                settingReturn(bytes);
                break;
            // 0x38 and 0x44 both reach mOnBleRequestSynTime, but through different callbacks:
            // onSynTime and onSynTimeUnix.
            case 0x38:
                /*请求设备同步时间*/
                requestSynDeviceTime(bytes);
                break;
            case 0x1C:
                /*同步系统时间返回*/
                Log.e("time", "同步时间");
                getSysTime(bytes);
                break;
            case 0x93:
                /*设备SN*/
                getSN(bytes);
                break;
            case 0x0A:
                /*获取蓝牙功率*/
                getBlePower(bytes);
                break;
            case 0x0D:
                /*获取蓝牙MAC*/
                getBleMac(bytes);
                break;
            case 0x0E:
                getBmVersion(bytes);
                break;
            case 0x2C://得到支持的单位,获取单位
                getSupportUnit(bytes);
                break;
            case 0x28:
                getMcuBatteryStatus(bytes);
                break;
            case 0x26:
                getBleStatus(bytes);
                break;
            case 0x18:
                getNoConnectSleep(bytes);
                break;
            case 0x85:
                getWifiMac(bytes);
                break;
            case 0x87:
                getWifiPwd(bytes);
                break;
            // These three codes share one status parser, which keeps the command byte so the
            // caller can tell them apart.
            case 0x84:
            case 0x86:
            case 0x88:

                setWifiMacOrPwdStatus(bytes);
                break;
            case 0x81:
                getWifiListsName(bytes);
                break;
            case 0x83:
                getScanFinish(bytes);
                break;
            case 0x80:
                getScanResult(bytes);
                break;
            case 0x82:
                getWifiInfo(bytes);
                break;
            case 0x31:
                getDecodingKey(bytes);
                break;

            case 0x08:

                getConnectTime(bytes);
                break;
            case 0x44:
                requestSynDeviceTimeUnix(bytes);
                break;
            case 0x94:
                getConnectedWifiName(bytes);
                break;
            case 0x8C:
                getServerIp(bytes);
                break;
            case 0x8E:
                getServerPort(bytes);
                break;
            case 0x97:
                getServerPath(bytes);
                break;
            // Server setting acknowledgements share one parser that keeps both the command byte
            // and the status byte.
            case 0x8B:
            case 0x8D:
            case 0x96:
                getServerSettingReturn(bytes);
                break;
            case 0x0C:
                getPortRate(bytes);
                break;
            case 0x16://模式
                getBleMode(bytes);
                break;
            case 0x06://广播间隔
                getBleBroadcast(bytes);
                break;
            case 0x14:
                getModuleUUID(bytes);
                break;
            case 0x1E:
                getDid(bytes);
                break;
            case 0x12://广播数据类型设置
                getBroadcastDataType(bytes);
                break;

            // Unknown codes are dropped silently, with no log entry.
            default:
                break;
        }
    }

    /**
     * Port is a big-endian 16-bit value in bytes 1 and 2: 0x1F, 0x90 gives 0x1F00 | 0x90 = 8080.
     * Frames shorter than three bytes are ignored.
     */
    private void getServerPort(byte[] bytes) {
        if (bytes.length >= 3) {
            int h = (bytes[1] & 0xff) << 8;
            int l = (bytes[2] & 0xff);
            int port = h | l;
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                }
            });
        }

    }

    /**
     * Reads the command byte and the status byte of a server setting acknowledgement; a one-byte
     * frame is ignored.
     */
    private void getServerSettingReturn(byte[] bytes) {
        if (bytes.length >= 2) {
            int cmd = bytes[0] & 0xff;
            int status = bytes[1] & 0xff;
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                }
            });
        }

    }

    /**
     * Takes every byte after the command byte as UTF-8 text, so a one-byte frame yields an empty
     * path. trim strips every character up to U+0020 from both ends, zero padding included.
     */
    private void getServerPath(byte[] bytes) {
        byte[] path = new byte[bytes.length - 1];
        System.arraycopy(bytes, 1, path, 0, path.length);
        String str = new String(path,  StandardCharsets.UTF_8).trim();
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    private void getServerIp(byte[] bytes) {
        // A zero in byte 1 sets type to true. The text starts at byte 2; a frame without byte 1
        // is ignored.
        if (bytes.length < 2) return;
        boolean type = ((bytes[1] & 0xff) == 0);
        // Text length is the frame length minus two: a 12-byte frame gives 10 text bytes.
        byte[] ip = new byte[bytes.length - 2];
        System.arraycopy(bytes, 2, ip, 0, ip.length);
        String str = new String(ip,  StandardCharsets.UTF_8).trim();
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }


    /**
     * Bytes 1 to 6 are converted to a MAC string by BleStrUtils; bytes after the seventh are not
     * read.
     */
    private void getWifiMac(byte[] bytes) {
        if (bytes.length >= 7) {
            byte[] macBytes = new byte[6];
            System.arraycopy(bytes, 1, macBytes, 0, macBytes.length);
            String wifiMac = BleStrUtils.littleBytes2MacStr(macBytes);
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                }
            });
        } else {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                }
            });
        }
    }


    /**
     * Every byte after the command byte is passed to the UTF-8 conversion; a one-byte frame passes
     * an empty array.
     */
    private void getWifiPwd(byte[] bytes) {
        byte[] pwd = new byte[bytes.length - 1];
        System.arraycopy(bytes, 1, pwd, 0, pwd.length);
        BleStrUtils.convertUTF8ToString(pwd);
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }


    /**
     * Reads the command byte and status of a WiFi MAC or password setting reply; a one-byte frame
     * takes the else branch.
     */
    private void setWifiMacOrPwdStatus(byte[] bytes) {
        if (bytes.length >= 2) {
            int cmd = bytes[0] & 0xff;
            int status = bytes[1] & 0xff;
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                }
            });
        } else {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                }
            });
        }
    }

    /**
     * Needs more than two bytes, so a frame with one payload byte takes the else branch; the name
     * is every byte after the command byte.
     */
    private void getConnectedWifiName(byte[] bytes) {
        if (bytes.length > 2) {
            byte[] name = new byte[bytes.length - 1];
            System.arraycopy(bytes, 1, name, 0, name.length);
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                }
            });
        } else {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                }
            });
        }
    }

    /**
     * Byte 1 is a type and the name starts at byte 2; a two-byte frame yields an empty name after
     * trim.
     */
    private void getWifiListsName(byte[] data) {
        if (data.length >= 2) {
            int type = data[1] & 0xff;
            byte[] str = new byte[data.length - 2];
            System.arraycopy(data, 2, str, 0, str.length);
            String wifiName = new String(str,  StandardCharsets.UTF_8).trim();
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                }
            });
        } else {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                }
            });
        }
    }

    /**
     * Byte 1 packs two nibbles: 0x35 gives type 5 and power 3. The masks cancel sign extension, so
     * 0xF5 gives type 5 and power 15. Byte 2 is the battery level, from 0 to 255.
     */
    private void getBleStatus(byte[] data) {
        if (data.length >= 3) {
            byte status = data[1];
            int type = status & 0xf;
            int power = ((status & 0xf0) >> 4);

            int batteryLevel = (data[2] & 0xff);
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                }
            });
        } else {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                }
            });
        }
    }


    private void getScanResult(byte[] data) {
        if (data.length >= 2) {
            // Only the low nibble of byte 1 is kept: 0x21 gives 1.
            int value = (data[1] & 0x0f);
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                }
            });
        } else {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                }
            });
        }
    }


    private void getScanFinish(byte[] data) {
        // A frame without byte 1 is ignored.
        if (data.length < 2) return;
        // Read unsigned, so the count runs from 0 to 255.
        int count = (data[1] & 0xff);
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
            }
        });

    }

    /**
     * Layout: byte 1 index, bytes 2 to 7 MAC, byte 8 RSSI, byte 9 flag, byte 10 name length. The
     * RSSI is read unsigned, so 0xC4 reads as 196. Bytes after byte 10 are not read here.
     */
    private void getWifiInfo(byte[] data) {

        if (data.length >= 11) {
            int index = (data[1] & 0xff);
            byte[] macBytes = new byte[6];
            System.arraycopy(data, 2, macBytes, 0, macBytes.length);
            String mac = BleStrUtils.littleBytes2MacStr(macBytes);
            int rssi = data[8] & 0xff;
            int flag = data[9] & 0xff;
            int nameLen = data[10] & 0xff;

            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                }
            });

        } else {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                }
            });
        }
    }

    private void getSN(byte[] data) {
        // Only the frame length is checked; no field is read from the frame.
        if (data.length >= 9) {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                }
            });
        } else {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                }
            });
        }
    }

    private void getDecodingKey(byte[] data) {
        if (data.length < 2) return;
        // A zero in byte 1 sets type to true; a frame shorter than two bytes is ignored.
        boolean type = (data[1] & 0xff) == 0;
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }


    private void requestSynDeviceTime(byte[] data) {
        // onSynTime fires only for frames of at least two bytes.
        if (data.length >= 2) {
            byte type = data[1];
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (mOnBleRequestSynTime != null) {
                        mOnBleRequestSynTime.onSynTime();
                    }
                }
            });
        }
    }

    /**
     * No length check, so any 0x44 frame, even the bare command byte, triggers onSynTimeUnix.
     */
    private void requestSynDeviceTimeUnix(byte[] data) {
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (mOnBleRequestSynTime != null) {
                    mOnBleRequestSynTime.onSynTimeUnix();
                }
            }
        });
    }

    /**
     * 内容：常规设置指令返回
     **/
    private void settingReturn(byte[] data) {
        // Shared handler for the generic acknowledgement codes: byte 0 is the command and byte 1
        // the status.
        if (data.length >= 2) {
            int cmd = (data[0] & 0xff);
            int status = (data[1] & 0xff);
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                }
            });
        }

    }

    /**
     * 内容：返回设备名称
     **/
    private void getBleName(byte[] bytes) {
        // Every byte after the command byte goes to getAsciiString; a one-byte frame passes an
        // empty array.
        byte[] name = new byte[bytes.length - 1];
        System.arraycopy(bytes, 1, name, 0, name.length);
        String ascString = BleDensityUtil.getInstance().getAsciiString(name);
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
            }
        });

    }

    /**
     * 内容：蓝牙广播间隔
     **/
    private void getBleBroadcast(byte[] bytes) {

        if (bytes.length >= 3) {
            int high = (bytes[1] & 0xff) << 8;
            int low = (bytes[2] & 0xff);
            // Bytes 1 and 2 form a big-endian interval: 0x01, 0x40 gives 256 + 64 = 320. Adding
            // matches OR here because high never has bits in its low byte.
            int interval = low + high;
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                }
            });
        } else {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                }
            });
        }
    }

    /**
     * 内容：获取连接时间
     **/
    private void getConnectTime(byte[] bytes) {

        // Bytes 1 and 2 form a big-endian value, with the unit code in byte 3 and a second
        // big-endian value in bytes 4 and 5. For example, 0x00, 0x1E, 0x01 gives 30 with unit 1.
        if (bytes.length >= 6) {
            int serverErrorTime = (((bytes[1] & 0xff) << 8) + (bytes[2] & 0xff));       //服务器连接异常时间
            int timeUnit = ((bytes[3] & 0xff));       //单位类型1=分钟，2=小时，3=天
            int humitureErrorTime = (((bytes[4] & 0xff) << 8) + (bytes[5] & 0xff));       //温湿度异常时间

            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                }
            });
        } else {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                }
            });
        }
    }

    /**
     * 内容：获取蓝牙功率
     **/
    private void getBlePower(byte[] bytes) {
        if (bytes.length >= 2) {
            // Power byte read unsigned, from 0 to 255.
            int power = (bytes[1] & 0xff);
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                }
            });
        } else {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                }
            });
        }
    }

    /**
     * 内容：获取波特率
     **/
    private void getPortRate(byte[] bytes) {
        if (bytes.length >= 2) {
            // Rate code from byte 1, read unsigned.
            int rate = (bytes[1] & 0xff);
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                }
            });
        } else {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                }
            });
        }
    }

    /**
     * 内容：获取蓝牙MAC
     **/
    private void getBleMac(byte[] bytes) {
        // Every byte after the command byte is written in decimal, not hex, with ':' between
        // bytes: {0x0A, 0xFF} gives "10:255". A nine-byte frame yields eight groups.
        if (bytes.length >= 7) {
            byte[] mac = new byte[bytes.length - 1];
            System.arraycopy(bytes, 1, mac, 0, mac.length);
            StringBuilder stringBuilder = new StringBuilder();
            for (int i = 0; i < mac.length; i++) {
                stringBuilder.append(mac[i] & 0xff).append(":");
            }
            // Removes the trailing ':'. The length check ensures at least six groups were
            // appended, so the builder is never empty here.
            stringBuilder.deleteCharAt(stringBuilder.length() - 1);
            final String macStr = stringBuilder.toString();
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                }
            });
        } else {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                }
            });
        }
    }

    /**
     * 内容：广播数据类型
     **/
    private void getBroadcastDataType(byte[] bytes) {
        if (bytes.length >= 2) {
            // Type from byte 1, read unsigned.
            int type = (bytes[1] & 0xff);
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                }
            });
        } else {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                }
            });
        }
    }

    /**
     * 内容：获取模块UUID
     **/
    private void getModuleUUID(byte[] bytes) {
        if (bytes.length >= 7) {
            // Byte 0 is the command code, so after dispatch it is always 0x14 here.
            int type = (bytes[0] & 0xff);

            // Bytes 1 to 6 form three two-byte pairs, and each pair is turned into hex text by
            // byte2HexStr.
            String str1 = BleDensityUtil.getInstance().byte2HexStr(new byte[]{bytes[1], bytes[2]});
            String str2 = BleDensityUtil.getInstance().byte2HexStr(new byte[]{bytes[3], bytes[4]});

            String str3 = BleDensityUtil.getInstance().byte2HexStr(new byte[]{bytes[5], bytes[6]});

            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                }
            });
        } else {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                }
            });
        }
    }

    /**
     * 内容：蓝牙模式
     **/
    private void getBleMode(byte[] bytes) {
        if (bytes.length >= 2) {
            // Mode from byte 1, read unsigned.
            int mode = (bytes[1] & 0xff);

            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                }
            });
        } else {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                }
            });
        }
    }

    /**
     * 内容：自动睡眠
     **/
    private void getNoConnectSleep(byte[] bytes) {
        if (bytes.length >= 9) {
            int status = (bytes[1] & 0xff);
            // Bytes 2 to 5 form a big-endian 32-bit time. When byte 2 is 0x80 or more the sum
            // overflows into a negative int: 0x80000000 gives Integer.MIN_VALUE.
            int time = ((bytes[2] & 0xff) << 24) + ((bytes[3] & 0xff) << 16) +
                    ((bytes[4] & 0xff) << 8) + ((bytes[5] & 0xff));
            int isSleep = ((bytes[6] & 0xff));
            // Bytes 7 and 8 form a big-endian 16-bit value, from 0 to 65535.
            int noactiveTime = ((bytes[7] & 0xff) << 8) + (bytes[8] & 0xff);
            BleLog.iw("自动睡眠标志位=" + status + " ,||时间:" + time + " ,||睡眠后是否立刻断开连接:" + isSleep);
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                }
            });
        } else {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                }
            });
        }
    }

    //    设备当前版本号
    //    （若设备版本号小于10，则补0显示，如9，需补0成09）
    private void getBmVersion(byte[] bytes) {
        // For bytes 3 to 7 = 5, 2, 15, 3, 23, the string is the prefix text + "05H2S1.5.3_2023",
        // then the holdNumber renderings of bytes 8 and 9 with width 2. Frames shorter than ten
        // bytes are not parsed.
        if (bytes.length >= 10) {
            StringBuilder sb = new StringBuilder();
            byte[] prefix = new byte[2];
            prefix[0] = bytes[1];
            prefix[1] = bytes[2];

            sb.append(BleDensityUtil.getInstance().getAsciiString(prefix));
            // Only byte 3 gets zero padding: 9 becomes "09" and 10 stays "10".
            if ((bytes[3] & 0xff) < 10) {
                sb.append("0" + (bytes[3] & 0xff));
            } else {
                sb.append(bytes[3] & 0xff);
            }
            sb.append("H");
            sb.append((bytes[4] & 0xff));
            sb.append("S");
            // Float division, so the value always has a decimal: 15 gives "1.5" and 10 gives
            // "1.0".
            sb.append(((bytes[5] & 0xff)) / 10f);
            sb.append(".");
            sb.append((bytes[6] & 0xff));
            sb.append("_");
            // Year offset: byte 23 gives 2023, so the range is 2000 to 2255.
            sb.append((bytes[7] & 0xff) + 2000);
            sb.append(BleDensityUtil.getInstance().holdNumber((bytes[8] & 0xff), 2));
            sb.append(BleDensityUtil.getInstance().holdNumber((bytes[9] & 0xff), 2));
            BleLog.iw(TAG, "版本号:" + sb.toString());
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    // The captured builder is read when the task runs, on the main thread, after
                    // the string is complete.
                    if (mOnBleVersionListener != null) {
                        mOnBleVersionListener.onBmVersion(sb.toString());
                    }
                }
            });
        } else {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                }
            });
        }
    }

    private void getDid(byte[] bytes) {
        if (bytes.length >= 8) {
            // Low three bits of byte 1 mark which IDs are present: 0x05 reads CID and PID and
            // leaves VID at -1. Sign extension of the byte does not disturb these bit tests.
            int status = bytes[1];
            int CID = -1;
            int VID = -1;
            int PID = -1;
            if ((status & 0x01) == 1) {
                CID = ((bytes[2] & 0xff) << 8) + (bytes[3] & 0xff);
            }
            if ((status >> 0x01 & 0x01) == 1) {
                VID = ((bytes[4] & 0xff) << 8) + (bytes[5] & 0xff);
            }
            if ((status >> 0x02 & 0x01) == 1) {
                PID = ((bytes[6] & 0xff) << 8) + (bytes[7] & 0xff);
            }
            BleLog.i(TAG, "CID:" + CID + "\nVID:" + VID + "\nPID:" + PID);
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                }
            });
        } else {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                }
            });
        }

    }


    /**
     * 内容：设备返回的系统时间
     **/
    private void getSysTime(byte[] bytes) {
        // With status 0x01, byte 2 + 2000 and bytes 3 to 7 fill the six slots in order. With any
        // other status the array stays all zeros and the status is logged as an error.
        if (bytes.length >= 8) {

            int status = bytes[1] & 0xff;
            final int[] time = new int[6];
            if (status == 0x01) {
                time[0] = (((bytes[2] & 0xff)) + 2000);
                time[1] = ((bytes[3] & 0xff));
                time[2] = ((bytes[4] & 0xff));
                time[3] = ((bytes[5] & 0xff));
                time[4] = ((bytes[6] & 0xff));
                time[5] = ((bytes[7] & 0xff));
            } else {
                BleLog.e(TAG, "status=" + status);
            }
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                }
            });
        } else {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                }
            });
        }

    }

    private void getMcuBatteryStatus(byte[] bytes) {
        if (bytes.length >= 3) {
            // Level from byte 1 and type from byte 2, both unsigned.
            int level = (bytes[1] & 0xff);
            int type = (bytes[2] & 0xff);
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                }
            });
        } else {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                }
            });
        }

    }

    /**
     * 内容：获取设备支持的单位
     * command + ID + 单位类型bit[byte_h][byte_l] + ID + 单位类型bit[byte_h][byte_l] + ...
     **/
    private void getSupportUnit(byte[] bytes) {
        if (bytes.length >= 3) {
            List<SupportUnitBean> supportUnit = new ArrayList<>();
            // The payload after the command byte is read in groups of three: one ID byte, then a
            // big-endian 16-bit mask. Trailing bytes that do not make a whole group are ignored.
            for (int i = 1; i + 2 <= bytes.length - 1; i += 3) {
                List<Integer> units = new ArrayList<>();
                int id = bytes[i] & 0xff;
                int support = ((bytes[i + 1] & 0xff) << 8) + (bytes[i + 2] & 0xff);
                // Each set bit adds its index: mask 0x0005 gives units [0, 2].
                for (int j = 0; j <= 15; j++) {
                    if (((support >> j) & 0x01) == 1) {
                        units.add(j);
                    }
                }
                // Groups with a zero mask are skipped, so an ID without any supported unit is
                // absent from the list.
                if (units.size() > 0) {
                    SupportUnitBean bean = new SupportUnitBean(String.valueOf(id), units);
                    supportUnit.add(bean);
                }
            }

            // The list is fully built before the task is created and is not changed afterwards, so
            // the listener sees the finished list.
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                    if (mOnBleVersionListener != null)
                        mOnBleVersionListener.onSupportUnit(supportUnit);
                }
            });
        } else {
            runOnMainThread(new Runnable() {
                @Override
                public void run() {
                }
            });
        }
    }


    /**
     * On the main thread the task runs at once, before bleData returns. Otherwise it is queued,
     * and tasks posted from one thread run in posting order.
     */
    private void runOnMainThread(Runnable task) {

        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            threadHandler.post(task);
        }
    }


    /**
     * Can be set to null to stop delivery; the field is read when each task runs, not when the
     * frame arrives.
     */
    public void setOnBleVersionListener(OnBleVersionListener onBleVersionListener) {
        mOnBleVersionListener = onBleVersionListener;
    }

    /**
     * Can be set to null to stop delivery; each time-sync task reads the field when it runs.
     */
    public void setOnBleRequestSynTime(OnBleRequestSynTime onBleRequestSynTime) {
        mOnBleRequestSynTime = onBleRequestSynTime;
    }
}
