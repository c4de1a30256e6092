/*
 * Serves inbox files read-only to other apps through content URIs whose single path segment is the
 * file's name. openFile and query both resolve that name through file(), which throws
 * FileNotFoundException for a URI with zero or several segments, a name Inbox.entry returns null
 * for, or anything that is not a regular file. The companion's uri() builds the matching URI from
 * a file's name, and mime() picks a type from the name's extension. Insert, update and delete all
 * throw.
 */
package xyz.dorroto.android

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import java.io.File
import java.io.FileNotFoundException

/// Read-only access to files in the inbox, by content URI.
class InboxProvider : ContentProvider() {

    /// Resolve a URI to a regular file inside the inbox, or throw if it names nothing there.
    private fun file(uri: Uri): File {
        val name = uri.pathSegments.singleOrNull() ?: throw FileNotFoundException("no such file")
        val file = Inbox(context!!.filesDir).entry(name) ?: throw FileNotFoundException("no such file")
        if (!file.isFile) throw FileNotFoundException("not a file")
        return file
    }

    override fun onCreate(): Boolean = true

    override fun getType(uri: Uri): String = mime(uri.lastPathSegment ?: "")

    @Throws(FileNotFoundException::class)
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        // Only the exact mode "r" passes; "rw", "w" or even "rt" are refused.
        if (mode != "r") throw SecurityException("read only")
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?,
    ): Cursor {
        val file = file(uri)
        // A null projection falls back to name and size; any other requested column gets null in
        // the single returned row.
        val columns = projection ?: arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE)
        val cursor = MatrixCursor(columns)
        cursor.addRow(columns.map { column ->
            when (column) {
                OpenableColumns.DISPLAY_NAME -> file.name
                OpenableColumns.SIZE -> file.length()
                else -> null
            }
        })
        return cursor
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? = throw UnsupportedOperationException()
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int =
        throw UnsupportedOperationException()
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int =
        throw UnsupportedOperationException()

    companion object {
        const val AUTHORITY = "xyz.dorroto.android.inbox"

        /// The content URI for a file. The file's own name is the path segment.
        fun uri(f: File): Uri = Uri.Builder()
            .scheme("content")
            .authority(AUTHORITY)
            .appendPath(f.name)
            .build()

        // For example, "Report.PDF" is looked up as "pdf"; a name with no dot is looked up as an
        // empty extension, and a null result falls back to application/octet-stream.
        fun mime(name: String): String =
            MimeTypeMap.getSingleton()
                .getMimeTypeFromExtension(name.substringAfterLast('.', "").lowercase())
                ?: "application/octet-stream"
    }
}
