package com.talmeria.xlib.db

import android.database.sqlite.SQLiteDatabase
import com.talmeria.xlib.CGMManager

/**
 * The SDK's one database, opened on first use with the SDK's context; null without a context.
 */
object DBManager {
    private const val DB_NAME = "xlib.db"
    private const val DB_VERSION = 1
    private var helper: DBHelper? = null

    val writableDatabase: SQLiteDatabase?
        @Synchronized get() {
            if (helper == null) {
                helper = CGMManager.context?.let { DBHelper(it, DB_NAME, null, DB_VERSION) }
            }
            return helper?.writableDatabase
        }
}
