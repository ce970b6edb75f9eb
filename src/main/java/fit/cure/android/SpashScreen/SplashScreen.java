/*
 * Declares an empty class with no fields, methods or constructors.
 */
package fit.cure.android.SpashScreen;

public class SplashScreen {
}
