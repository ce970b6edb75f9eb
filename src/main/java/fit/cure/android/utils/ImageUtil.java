/*
 * Declares an empty public class with no fields, methods or state.
 */
package fit.cure.android.utils;

public class ImageUtil {}
