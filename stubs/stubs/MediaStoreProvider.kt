/*
 * Stand-in for the phone's MediaStore provider (authority "media") under Robolectric: the Downloads
 * rows live in an SQLite table and their files under filesDir/media, one per row id. _size and
 * date_modified (seconds) follow each row's file whenever rows are queried.
 */
package stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileNotFoundException

/** The Downloads collection's rows and files, for insert, query, update, delete and openFile. */
class MediaStoreProvider : ContentProvider() {

    private lateinit var db: SQLiteDatabase
    private lateinit var dir: File

    override fun onCreate(): Boolean {
        dir = File(context!!.filesDir, "media").apply { mkdirs() }
        db = context!!.openOrCreateDatabase("media.db", 0, null)
        db.execSQL(
            "CREATE TABLE IF NOT EXISTS files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _display_name TEXT, " +
                "mime_type TEXT, relative_path TEXT, _size INTEGER DEFAULT 0, date_modified INTEGER DEFAULT 0, " +
                "is_pending INTEGER DEFAULT 0)",
        )
        return true
    }

    private fun file(id: Long) = File(dir, id.toString())

    /** An item Uri (…/downloads/<id>) narrows [selection] to its row. */
    private fun where(uri: Uri, selection: String?, args: Array<String>?): Pair<String?, Array<String>?> {
        val id = uri.lastPathSegment?.toLongOrNull() ?: return selection to args
        val narrowed = if (selection == null) "_id = ?" else "_id = ? AND ($selection)"
        return narrowed to arrayOf(id.toString()) + args.orEmpty()
    }

    private fun ids(uri: Uri, selection: String?, args: Array<String>?): List<Long> {
        val (w, a) = where(uri, selection, args)
        return db.query("files", arrayOf("_id"), w, a, null, null, null).use { c ->
            List(c.count) { c.moveToNext(); c.getLong(0) }
        }
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, order: String?): Cursor {
        for (id in ids(uri, selection, args)) {
            val f = file(id)
            db.execSQL("UPDATE files SET _size = ?, date_modified = ? WHERE _id = ?", arrayOf(f.length(), f.lastModified() / 1000, id))
        }
        val (w, a) = where(uri, selection, args)
        return db.query("files", projection, w, a, null, null, order)
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        // Stores the values as given, so a second row with the same _display_name and
        // relative_path keeps that name; the real MediaStore renames such a duplicate instead.
        val id = db.insert("files", null, values)
        file(id).createNewFile()
        return ContentUris.withAppendedId(uri, id)
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?): Int {
        val (w, a) = where(uri, selection, args)
        return db.update("files", values, w, a)
    }

    override fun delete(uri: Uri, selection: String?, args: Array<String>?): Int {
        ids(uri, selection, args).forEach { file(it).delete() }
        val (w, a) = where(uri, selection, args)
        return db.delete("files", w, a)
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val id = uri.lastPathSegment?.toLongOrNull()
        if (id == null || DatabaseUtils.queryNumEntries(db, "files", "_id = ?", arrayOf(id.toString())) == 0L) {
            throw FileNotFoundException(uri.toString())
        }
        return ParcelFileDescriptor.open(file(id), ParcelFileDescriptor.parseMode(mode))
    }

    /**
     * Gives null for every Uri, unlike the real MediaStore, which answers with the item's MIME
     * type.
     */
    override fun getType(uri: Uri): String? = null
}
