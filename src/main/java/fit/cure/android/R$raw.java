package fit.cure.android;

public abstract class R$raw {
    public static int nfc_reading_failed = 0x7f110012;
    public static int nfc_reading_finished = 0x7f110013;
    public static int nfc_reading_started = 0x7f110014;
    public static int sensor_activated = 0x7f110018;
    public static int sensor_activation_failed = 0x7f110019;
}
