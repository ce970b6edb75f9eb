package com.talmeria.xlib.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.talmeria.xlib.CGMManager

/**
 * The SDK's one database, opened with the SDK's context (again when that context changes); null
 * without a context.
 */
object DBManager {
    private const val DB_NAME = "xlib.db"
    private const val DB_VERSION = 1
    private var helper: DBHelper? = null
    private var helperContext: Context? = null

    val writableDatabase: SQLiteDatabase?
        @Synchronized get() {
            val context = CGMManager.context
            if (helper == null || helperContext != context) {
                helper = context?.let { DBHelper(it, DB_NAME, null, DB_VERSION) }
                helperContext = context
            }
            return helper?.writableDatabase
        }
}
