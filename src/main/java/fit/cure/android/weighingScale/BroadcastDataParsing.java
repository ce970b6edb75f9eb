/*
 * The app's parser of the scale's broadcast: WeighingScaleManager hands it the manufacturer data
 * of an AILink body-fat scale, and it reads the weight fields in this layout:
 *
 *   bytes 0-1   company id, little-endian
 *   bytes 2-5   vendor and product ids (not read here)
 *   bytes 6-7   broadcast protocol id, big-endian (2: body-fat scale)
 *   byte  8     bit 0: weight is stable; bits 1-2: decimal places of the weight (unit format);
 *               bits 3-6: unit (0 kg, 1 jin, 4 st:lb, 6 lb)
 *   bytes 9-11  weight in those units, unsigned, big-endian
 *   bytes 12-13 impedance in ohms, big-endian (0: none measured)
 *   byte  14    measure status (0 weighing, 1 measuring impedance, 2 done)
 */
package fit.cure.android.weighingScale;

public class BroadcastDataParsing {
    public interface OnBroadcastDataParsing {
        void getWeightData(int measureStatus, int mKgG, int mUnit, int mUnitFormat, int isStable,
                           int resistance50032KhzStatus, int weightData, int impedance, int incrementWeightData);
    }

    static final int MIN_LENGTH = 15;
    private final OnBroadcastDataParsing listener;

    public BroadcastDataParsing(OnBroadcastDataParsing listener) {
        this.listener = listener;
    }

    public void dataParsing(byte[] data) {
        if (data == null || data.length < MIN_LENGTH || listener == null) {
            return;
        }
        int flags = data[8] & 0xff;
        int isStable = flags & 0x01;
        int unitFormat = (flags >> 1) & 0x03;
        int unit = (flags >> 3) & 0x0f;
        int weight = (data[9] & 0xff) << 16 | (data[10] & 0xff) << 8 | (data[11] & 0xff);
        int impedance = (data[12] & 0xff) << 8 | (data[13] & 0xff);
        int measureStatus = data[14] & 0xff;
        int resistanceStatus = impedance > 0 ? 1 : 0;
        listener.getWeightData(measureStatus, unit == 0 ? 1 : 0, unit, unitFormat, isStable, resistanceStatus,
                weight, impedance, 0);
    }
}
