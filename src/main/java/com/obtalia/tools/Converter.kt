/*
 * Converts between pixels and dp using the system display density.
 */
package com.obtalia.tools

import android.content.res.Resources

fun Float.getDp(): Float {
    return this / Resources.getSystem().displayMetrics.density
}
fun Float.getPx(): Float {
    return this * Resources.getSystem().displayMetrics.density
}
