package fit.cure.android;

public abstract class R$layout {
    public static int checkout_frame = 0x7f0d002f;
    public static int split_install = 0x7f0d00ca;
}
