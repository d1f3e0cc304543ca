package com.soltetix.messenger.run

import android.content.ContentProvider
import android.content.ContentValues
import android.content.pm.ProviderInfo
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.ContactsContract
import org.robolectric.Robolectric

/**
 * The device's address book for tests (authority com.android.contacts), which Robolectric lacks:
 * contacts, their phone numbers (data/phones) and the lookup of a number (phone_lookup/<number>),
 * in one in-memory SQLite database with the platform's column names. [install] registers it.
 */
class AddressBook : ContentProvider() {
    lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL("CREATE TABLE contacts(_id INTEGER PRIMARY KEY, display_name TEXT, photo_uri TEXT, has_phone_number INTEGER DEFAULT 0)")
        db.execSQL("CREATE TABLE phones(_id INTEGER PRIMARY KEY, contact_id INTEGER, data1 TEXT, data2 INTEGER DEFAULT 2)")
        db.execSQL("CREATE VIEW data AS SELECT phones._id, contact_id, data1, data2, 'vnd.android.cursor.item/phone_v2' AS mimetype, display_name, photo_uri FROM phones JOIN contacts ON contacts._id = contact_id")
        return true
    }

    /** Adds a contact with its numbers; returns its id. */
    fun add(name: String, vararg numbers: String): Long {
        val id = db.insert("contacts", null, ContentValues().apply {
            put("display_name", name); put("has_phone_number", if (numbers.isEmpty()) 0 else 1)
        })
        for (n in numbers) db.insert("phones", null, ContentValues().apply { put("contact_id", id); put("data1", n) })
        return id
    }

    override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor {
        val segments = uri.pathSegments
        return when (segments.firstOrNull()) {
            "contacts" -> db.query("contacts", projection, selection, selectionArgs, null, null, sortOrder)
            "phone_lookup" -> {
                // A number matches when its digits end like the asked ones (the platform compares the last digits).
                val asked = segments[1].filter { it.isDigit() }.takeLast(7)
                db.query("data", projection, "replace(replace(replace(data1,'+',''),' ',''),'-','') LIKE ?", arrayOf("%$asked"), null, null, null)
            }
            // The address book holds phone numbers only: an e-mail query (data/emails) finds none.
            else -> if (segments.getOrNull(1) == "emails") db.query("data", projection, "0", null, null, null, null)
                else db.query("data", projection, selection, selectionArgs, null, null, sortOrder)
        }
    }

    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0

    companion object {
        fun install(): AddressBook =
            Robolectric.buildContentProvider(AddressBook::class.java)
                .create(ProviderInfo().apply { authority = ContactsContract.AUTHORITY }).get()
    }
}
