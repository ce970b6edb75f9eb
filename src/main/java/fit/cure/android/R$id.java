package fit.cure.android;

public abstract class R$id {
    public static int checkout_card_form = 0x7f0a00d0;
    public static int install_button = 0x7f0a01e0;
    public static int install_text = 0x7f0a01e1;
    public static int loader = 0x7f0a0209;
}
