package fit.cure.android;

public abstract class R$drawable {
    public static int notify_logo = 0x7f0809e1;
}
