/*
 * SQLite store that maps each downloaded URL of an eGuide to the local file holding it.
 * MegDatabase creates the single table at schema version 1. DownloadedContentDao inserts, looks up
 * and deletes rows through the helper, taking the database from the helper on each call.
 */
package com.zalvalor.eguide.db

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class MegDatabase(context: Context) : SQLiteOpenHelper(context, "meg.db", null, 1) {
    val downloadedContentDao = DownloadedContentDao(this)

    /**
     * The composite primary key allows one row per URL per eGuide; the same URL under two eGuides
     * gets two rows.
     */
    override fun onCreate(db: SQLiteDatabase) = db.execSQL(
            "CREATE TABLE downloaded_content (eguide_slug TEXT NOT NULL, url TEXT NOT NULL, " +
                    "file TEXT NOT NULL, PRIMARY KEY (eguide_slug, url))")

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}
}

/** Records which file holds each URL downloaded for an eGuide. */
class DownloadedContentDao(private val helper: SQLiteOpenHelper) {
    fun insert(eGuideSlug: String, url: String, file: String) {
        // CONFLICT_REPLACE makes a second insert for the same slug and URL overwrite the file path
        // instead of failing.
        helper.writableDatabase.insertWithOnConflict("downloaded_content", null, ContentValues().apply {
            put("eguide_slug", eGuideSlug)
            put("url", url)
            put("file", file)
        }, SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun getFile(eGuideSlug: String, url: String): String? = helper.readableDatabase.rawQuery(
            "SELECT file FROM downloaded_content WHERE eguide_slug = ? AND url = ?", arrayOf(eGuideSlug, url)).use {
        // Null when no row matches; the primary key allows at most one.
        if (it.moveToFirst()) it.getString(0) else null
    }

    /**
     * Removes every row of that eGuide and returns how many were deleted.
     */
    fun delete(eGuideSlug: String) =
            helper.writableDatabase.delete("downloaded_content", "eguide_slug = ?", arrayOf(eGuideSlug))
}
