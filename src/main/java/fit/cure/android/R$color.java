package fit.cure.android;

public abstract class R$color {
    public static int sf_purple = 0x7f060356;
}
