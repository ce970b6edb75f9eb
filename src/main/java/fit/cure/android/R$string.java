package fit.cure.android;

public abstract class R$string {
    public static int split_canceled = 0x7f120218;
    public static int split_downloading = 0x7f120219;
    public static int split_error = 0x7f12021a;
    public static int split_failed = 0x7f12021b;
    public static int split_installed = 0x7f12021c;
    public static int split_installing = 0x7f12021d;
    public static int split_needs_installation = 0x7f12021e;
    public static int split_network_error = 0x7f12021f;
}
