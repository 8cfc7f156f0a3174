/*
 * Stand-in for Android's contacts provider (authority com.android.contacts), which Robolectric
 * lacks: a ContentProvider on an SQLite database whose tables and columns carry the names that
 * AddressBook's own queries use. One raw contact is one contact.
 */
package cz.dorvezo.libsoftphone.internal;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class StubContactsProvider extends ContentProvider {
    private static final int RAW_CONTACTS = 0;
    private static final int CONTACTS = 1;
    private static final int DATA = 2;
    private static final int DELETED_CONTACTS = 3;
    private static final int CONTACT = 4;
    private static final int PHOTO = 5;
    private static final int DISPLAY_PHOTO = 6;
    /** The table or view behind each code that reads or writes rows. */
    private static final String[] TABLES = {"view_contacts", "view_contacts", "view_data", "deleted_contacts"};
    private static final UriMatcher URIS = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        String[] paths = {"raw_contacts", "contacts", "data", "deleted_contacts", "contacts/#", "contacts/#/photo",
                "contacts/#/display_photo"};
        for (int code = 0; code < paths.length; code++) {
            URIS.addURI(ContactsContract.AUTHORITY, paths[code], code);
        }
    }

    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE view_contacts (_id INTEGER PRIMARY KEY, display_name TEXT, custom_ringtone TEXT,"
                + " contact_last_updated_timestamp INTEGER, version INTEGER NOT NULL DEFAULT 0,"
                + " dirty INTEGER NOT NULL DEFAULT 0, photo BLOB)");
        mDb.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, mimetype TEXT, data1, data2,"
                + " data3, data4, data5, data6, data7, data8, data9, data10, data11, data12, data13, data14, data15)");
        mDb.execSQL("CREATE VIEW view_data AS SELECT data.*, version, dirty, contact_last_updated_timestamp"
                + " FROM data JOIN view_contacts ON view_contacts._id = data.contact_id");
        mDb.execSQL("CREATE TABLE deleted_contacts (contact_id INTEGER, contact_deleted_timestamp INTEGER)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int code = URIS.match(uri);
        if (code == PHOTO) {
            return photo(uri, Photo.PHOTO);
        }
        if (code < 0 || code >= TABLES.length) {
            throw new IllegalArgumentException("Unknown uri " + uri);
        }
        return mDb.query(TABLES[code], projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (URIS.match(uri) != DISPLAY_PHOTO) {
            throw new FileNotFoundException(uri.toString());
        }
        try (Cursor c = photo(uri, "photo")) {
            if (!c.moveToFirst()) {
                throw new FileNotFoundException("No display photo: " + uri);
            }
            File file = File.createTempFile("display_photo", null, getContext().getCacheDir());
            Files.write(file.toPath(), c.getBlob(0));
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (IOException e) {
            throw new FileNotFoundException(e.toString());
        }
    }

    /** The photo of the contact that the uri names, in one row under the given column, or no row. */
    private Cursor photo(Uri uri, String column) {
        return mDb.rawQuery("SELECT photo AS " + column + " FROM view_contacts WHERE _id = ? AND photo IS NOT NULL",
                new String[]{uri.getPathSegments().get(1)});
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int code = URIS.match(uri);
        if (code == RAW_CONTACTS) {
            // The values passed for a raw contact are ignored here and an empty row is inserted.
            // The platform's provider instead stores columns such as the account name and type.
            long id = mDb.insert("view_contacts", "display_name", new ContentValues());
            changed(uri, List.of(id));
            return ContentUris.withAppendedId(RawContacts.CONTENT_URI, id);
        }
        if (code != DATA) {
            throw new IllegalArgumentException("Unknown uri " + uri);
        }
        long contactId = values.getAsLong(Data.RAW_CONTACT_ID);
        ContentValues row = new ContentValues(values);
        row.remove(Data.RAW_CONTACT_ID);
        row.put(Data.CONTACT_ID, contactId);
        long id = mDb.insert("data", null, row);
        // The contact shows its name and its photo as its own.
        String mimeType = values.getAsString(Data.MIMETYPE);
        if (StructuredName.CONTENT_ITEM_TYPE.equals(mimeType)) {
            // The display name comes only from a name row here. The platform's provider also
            // derives one from nickname, organization, phone or email rows when no name exists.
            mDb.execSQL("UPDATE view_contacts SET display_name = ? WHERE _id = ?",
                    new Object[]{values.getAsString(StructuredName.DISPLAY_NAME), contactId});
        } else if (Photo.CONTENT_ITEM_TYPE.equals(mimeType)) {
            mDb.execSQL("UPDATE view_contacts SET photo = ? WHERE _id = ?",
                    new Object[]{values.getAsByteArray(Photo.PHOTO), contactId});
        }
        changed(uri, List.of(contactId));
        return ContentUris.withAppendedId(Data.CONTENT_URI, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int code = URIS.match(uri);
        if (code != CONTACTS && code != DATA) {
            throw new IllegalArgumentException("Unknown uri " + uri);
        }
        String table = code == CONTACTS ? "view_contacts" : "data";
        String key = code == CONTACTS ? Data._ID : Data.CONTACT_ID;
        List<Long> contactIds = new ArrayList<>();
        try (Cursor c = mDb.query(table, new String[]{key}, selection, selectionArgs, null, null, null)) {
            while (c.moveToNext()) {
                contactIds.add(c.getLong(0));
            }
        }
        int count = mDb.update(table, values, selection, selectionArgs);
        changed(uri, contactIds);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if (URIS.match(uri) != CONTACT) {
            throw new IllegalArgumentException("Unknown uri " + uri);
        }
        String[] id = {uri.getLastPathSegment()};
        mDb.delete("data", "contact_id = ?", id);
        int count = mDb.delete("view_contacts", "_id = ?", id);
        if (count > 0) {
            mDb.execSQL("INSERT INTO deleted_contacts (contact_id, contact_deleted_timestamp) VALUES (?, ?)",
                    new Object[]{id[0], System.currentTimeMillis()});
            changed(uri, List.of());
        }
        return count;
    }

    /**
     * Raises each written contact's version, stamps it with the time and, unless a sync adapter
     * wrote it, marks it dirty; then tells the observers of the data uri, as the platform does.
     */
    private void changed(Uri uri, List<Long> contactIds) {
        boolean syncAdapter = uri.getBooleanQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, false);
        for (long id : contactIds) {
            mDb.execSQL("UPDATE view_contacts SET version = version + 1, contact_last_updated_timestamp = ?"
                    + (syncAdapter ? "" : ", dirty = 1") + " WHERE _id = ?", new Object[]{System.currentTimeMillis(), id});
        }
        getContext().getContentResolver().notifyChange(Data.CONTENT_URI, null, false);
    }

    @Override
    public String getType(Uri uri) {
        // Every uri gets a null type here, whereas the platform's provider returns MIME types such
        // as Contacts.CONTENT_TYPE.
        return null;
    }
}
