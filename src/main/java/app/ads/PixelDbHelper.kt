/*
 * Opens the SQLite file pixel_manager.db at schema version 1. On first creation it builds two
 * tables with the same layout. Each row is keyed by a unique text key, holds two value columns
 * that start at 1 and two count columns that start at 0.
 */
package app.ads

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * The database of PixelStore: one table per FilterSubject, each row a counter under its key.
 */
class PixelDbHelper private constructor(context: Context) :
    SQLiteOpenHelper(context, "pixel_manager.db", null, 1) {

    override fun onCreate(db: SQLiteDatabase) {
        for (table in arrayOf("pixel_manager", "app_access")) {
            db.execSQL("CREATE TABLE $table (key TEXT PRIMARY KEY, pixel INTEGER NOT NULL DEFAULT 1, " +
                    "long_pixel INTEGER NOT NULL DEFAULT 1, pixel_count INTEGER NOT NULL DEFAULT 0, " +
                    "long_pixel_count INTEGER NOT NULL DEFAULT 0)")
        }
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
    }

    /**
     * Callers share one helper through the companion; building it from the application context
     * keeps that single instance from holding whichever Activity asked first.
     */
    companion object : PixelStoreFactory<PixelDbHelper, Context>({ PixelDbHelper(it.applicationContext) })
}
