// Stand-in for Android's system contacts provider, which Robolectric does not have. Built with the
// tests and the start only, registered for ContactsContract.AUTHORITY: it keeps Phone rows
// (display_name, data1 = Phone.NUMBER) in an in-memory SQLite table and answers Phone.CONTENT_URI
// queries with projection, selection, arguments and sort order.
package jp.solvitix.spoofguard

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri

class ContactsProviderStub : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE phone (_id INTEGER PRIMARY KEY, display_name TEXT, data1 TEXT)")
        return true
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sortOrder: String?): Cursor =
        db.query("phone", projection, selection, args, null, null, sortOrder)

    override fun insert(uri: Uri, values: ContentValues?): Uri =
        ContentUris.withAppendedId(uri, db.insert("phone", null, values))

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) =
        db.update("phone", values, selection, args)

    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = db.delete("phone", selection, args)

    override fun getType(uri: Uri): String? = null
}
