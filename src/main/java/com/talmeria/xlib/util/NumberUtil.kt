package com.talmeria.xlib.util

import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

fun Float.roundTwoDigits(): Float {
    // Fixed symbols so the formatted text always parses back with a '.' separator
    val f = DecimalFormat("#.##", DecimalFormatSymbols(Locale.ENGLISH))
    // Ties go to the even digit, so 0.125 becomes 0.12, and "#.##" drops trailing zeros.
    f.roundingMode = RoundingMode.HALF_EVEN
    return f.format(this).toFloat()
}
