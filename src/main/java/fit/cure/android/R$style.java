package fit.cure.android;

public abstract class R$style {
    public static int AppTheme = 0x7f13000a;
}
