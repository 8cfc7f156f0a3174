/*
 * Reads the device address book through the Android contacts provider and passes the results to
 * native code. Source starts background tasks built on Runner and run on AsyncTask's thread pool.
 * Iterator walks one data cursor sorted by contact id, groups the rows into one Dict per contact
 * and hands each to collect. Counter counts distinct contact ids, and AvatarFetcher returns one
 * contact's photo bytes. Each task ends with commit or error unless it is cancelled; mTask holds
 * the running task so cancel can reach it, and the loops check isCancelled between rows. Observer
 * watches the contacts data URI and calls its native onChange only when the latest deletion or
 * dirty update differs from the last one it reported.
 */
package cz.dorvezo.libsoftphone.internal;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.SipAddress;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Contacts.Photo;
import android.provider.ContactsContract.Data;
import android.text.TextUtils;

import cz.dorvezo.ali.AndroidUtil;
import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Json.Array;
import cz.dorvezo.ali.Json.Dict;
import cz.dorvezo.ali.Log;
import cz.dorvezo.ali.Pointer;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.contacts.ContactId;
import cz.dorvezo.libsoftphone.contacts.ContactSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;

/**
 * Holds the provider query helpers shared by Source's tasks and Observer's callback, plus the two
 * nested classes that use them.
 */
final class AddressBook {
    private final static Log LOG = new Log(AddressBook.class);

    /**
     * Prepares cursor to iterate over common data
     */
    private static Cursor prepareDataCursor(ContentResolver contentResolver, String[] projection) {
        // Each entry is bound in order to one "?" of the selection built below, which gets one "?"
        // per entry and one more. That last one stays unbound and matches no row.
        String[] MIME_TYPES = new String[]{
                Phone.CONTENT_ITEM_TYPE,
                Nickname.CONTENT_ITEM_TYPE,
                Website.CONTENT_ITEM_TYPE,
                Email.CONTENT_ITEM_TYPE,
                Organization.CONTENT_ITEM_TYPE,
                StructuredName.CONTENT_ITEM_TYPE,
                StructuredPostal.CONTENT_ITEM_TYPE,
                Phone.CONTENT_ITEM_TYPE,
                Event.CONTENT_ITEM_TYPE,
                Note.CONTENT_ITEM_TYPE,
                SipAddress.CONTENT_ITEM_TYPE
        };

        // prepare selection statement
        StringBuilder b = new StringBuilder(ContactsContract.Data.MIMETYPE).append(" = ?");
        for (int i = 0; i < MIME_TYPES.length; i++) {
            b.append(" OR ").append(ContactsContract.Data.MIMETYPE).append(" = ?");
        }

        // The query sorts by contact id, and Iterator and Counter both rely on that: a change of
        // id between consecutive rows is taken as the start of a new contact. Without the order,
        // one contact's rows could be split into several dicts or counted more than once. A null
        // projection, as Counter passes, returns every column.
        return contentResolver.query(ContactsContract.Data.CONTENT_URI, projection, b.toString(), MIME_TYPES,
                ContactsContract.Data.CONTACT_ID + " ASC");
    }

    /**
     * get last changed id cursor
     */
    private static Cursor getLastUpdateCursor(ContentResolver contentResolver, String[] projection) {
        // Matches every data row of each contact whose last-updated timestamp equals the largest
        // one in the contacts view. If several contacts share that timestamp, all of them match;
        // Observer reads only the first row.
        String selection = String.format("%s = (SELECT MAX(%s) FROM %S)", Contacts.CONTACT_LAST_UPDATED_TIMESTAMP,
                Contacts.CONTACT_LAST_UPDATED_TIMESTAMP, "view_contacts");
        return contentResolver.query(ContactsContract.Data.CONTENT_URI, projection, selection, null, null);
    }

    /**
     * get last deleted id cursor
     */
    private static Cursor getLastDeleteCursor(ContentResolver contentResolver) {
        // Matches the deletion record or records that carry the largest deletion timestamp. The
        // null projection returns all columns, including the contact id and timestamp that
        // Observer reads by name.
        String selection = String.format("%s = (SELECT MAX(%s) FROM %S)", ContactsContract.DeletedContacts.
                        CONTACT_DELETED_TIMESTAMP,
                ContactsContract.DeletedContacts.CONTACT_DELETED_TIMESTAMP, "deleted_contacts");
        return contentResolver.query(ContactsContract.DeletedContacts.CONTENT_URI, null, selection, null, null);
    }

    /**
     * Carries both photo byte arrays of one contact to the native collect as a single object.
     * Either field stays null when that photo is missing or cannot be read.
     */
    private static final class Avatars {
        byte[] mThumbAvatar;
        byte[] mLargeAvatar;
    }

    /**
     * Entry point for reading contacts. count, iterate and getAvatar each create a new Runner and
     * start it through execute, and cancel stops the task recorded in mTask. Results return
     * through the native collect, commit and error, and hash turns photo bytes into the values
     * stored in contact dicts.
     */
    public static final class Source extends Pointer {

        /**
         * Returns the PHOTO blob from the first row of the contact's photo directory. It returns
         * null when the query gives no cursor or no row, and when the provider throws
         * SecurityException, for example without contacts permission; that exception is printed
         * and swallowed. Once a cursor is obtained, the finally block closes it on every path.
         */
        public static byte[] getThumbnailPhoto(ContentResolver resolver, long id) {
            try {
                Cursor c = resolver.query(Uri.withAppendedPath(
                                                  ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,
                                                                             id),
                                                  Photo.CONTENT_DIRECTORY),
                        new String[]{Photo.PHOTO}, null, null, null);
                if (c == null) {
                    return null;
                }
                try {
                    if (c.moveToFirst()) {
                        return c.getBlob(0);
                    }
                    return null;
                } finally {
                    c.close();
                }
            } catch (SecurityException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Opens the contact's full-size display photo for reading. It returns null when the
         * provider gives no descriptor or throws IOException, which includes FileNotFoundException
         * for a contact with no display photo. The caller owns the returned stream and must close
         * it.
         */
        public static InputStream getLargePhotoInputStream(ContentResolver resolver, long id) {
            Uri uri = Uri.withAppendedPath(
                    ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, id),
                    ContactsContract.Contacts.Photo.DISPLAY_PHOTO);
            AssetFileDescriptor descriptor = null;
            try {
                descriptor = resolver.openAssetFileDescriptor(uri, "r");
                if (descriptor == null) {
                    return null;
                }
                return descriptor.createInputStream();
            } catch (IOException e) {
                return null;
            }
        }

        /**
         * Reads the whole display photo into memory, 4096 bytes per read. It returns null when
         * there is no stream or a read fails partway, and any partial buffer is then dropped.
         * Because the early return sits inside the outer try, the finally block closes both
         * streams in every case.
         */
        public static byte[] getLargePhoto(ContentResolver resolver, long id) {
            InputStream inputStream = getLargePhotoInputStream(resolver, id);
            if (inputStream == null) {
                return null;
            }
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            try {
                try {
                    byte[] data = new byte[4096];
                    int n = 0;
                    while ((n = inputStream.read(data, 0, data.length)) != -1) {
                        buffer.write(data, 0, n);
                    }
                } catch (IOException e) {
                    return null;
                }
                return buffer.toByteArray();
            } finally {
                try {
                    inputStream.close();
                } catch (IOException e) { /* ignore */ }
                try {
                    buffer.close();
                } catch (IOException e) { /* ignore */ }
            }
        }

        /**
         * Base for Source's background jobs. Subclasses put their work in run(), which
         * doInBackground calls on a pool thread. Results come back on the UI thread: onPostExecute
         * calls commit after a normal return and error after an exception. A cancelled task gets
         * onCancelled instead, so neither commit nor error is called for it.
         */
        private abstract class Runner extends AsyncTask<Void, Void, Boolean> implements Runnable {
            /**
             * Application context captured when the task object is built. AvatarFetcher and
             * getEmail use it instead of AndroidUtil.getContext().
             */
            private Context mContext = AndroidUtil.getApplicationContext();

            public Context getContext() {
                return mContext;
            }

            @Override
            protected final void onPreExecute() {
                // Runs on the thread that called execute, before the background work starts. By
                // the time doInBackground runs, mTask already points at this task, so cancel can
                // reach it. Starting a second task replaces the reference to the first.
                mTask = this;
            }

            @Override
            protected final Boolean doInBackground(Void... v) {
                // changeThread runs first here and in both finishing callbacks, before run() or
                // commit or error can reach native code from that thread.
                changeThread();
                // Any exception from run() is logged and recorded, then turned into FALSE so that
                // onPostExecute calls error. An early return inside run() still counts as success
                // and leads to commit.
                try {
                    run();
                } catch (Exception e) {
                    LOG.error(e);
                    Instance.preferences.logException(e);
                    return Boolean.FALSE;
                }
                return Boolean.TRUE;
            }

            @Override
            protected void onCancelled() {
                changeThread();
                // Clearing mTask makes a later cancel do nothing for a task that has already
                // ended.
                mTask = null;
            }

            @Override
            protected final void onPostExecute(Boolean result) {
                changeThread();
                // mTask is cleared before commit or error runs. If one of those callbacks starts a
                // new task, its onPreExecute sets mTask afterwards, and this line does not wipe
                // it.
                mTask = null;
                if (result) {
                    commit();
                } else {
                    error();
                }
            }
        }

        /**
         * Builds one Dict per contact from a single data-table cursor and passes each to collect.
         * Contacts that end up with no display name at all are skipped.
         */
        private class Iterator extends Runner {
            /**
             * Column lists for each data kind. run() merges them into one projection, so a column
             * is fetched if any list names it.
             */
            private final String[] PROJECTION_ADDRESS = new String[]{
                    Data._ID,
                    StructuredPostal.STREET,
                    StructuredPostal.CITY,
                    StructuredPostal.COUNTRY,
                    StructuredPostal.REGION,
                    StructuredPostal.TYPE,
                    StructuredPostal.LABEL,
                    StructuredPostal.CONTACT_ID
            };
            private final String[] PROJECTION_PHONE = new String[]{
                    Data._ID,
                    Phone.NUMBER,
                    Phone.TYPE,
                    Phone.LABEL,
                    Phone.CONTACT_ID
            };
            /**
             * Email and website rows are read with their _ID and the SIP row with its CONTACT_ID,
             * although these lists do not name them. The reads succeed only because Data._ID and
             * the shared contact_id column come in through other lists.
             */
            private final String[] PROJECTION_EMAIL = new String[]{Email.ADDRESS, Email.TYPE, Email.LABEL,
                    Email.CONTACT_ID};
            /**
             * getOrganization also reads TITLE and DEPARTMENT. They resolve because kind-specific
             * constants alias the shared generic data columns, and StructuredName.PREFIX and
             * MIDDLE_NAME bring in the same columns. Removing entries from another list can
             * therefore make a read here throw.
             */
            private final String[] PROJECTION_ORGANIZATION = new String[]{Organization.COMPANY, Organization
                    .CONTACT_ID};
            private final String[] PROJECTION_WEBSITE = new String[]{Website.URL, Website.TYPE, Website.LABEL,
                    Website.CONTACT_ID};
            private final String[] PROJECTION_SIP = new String[]{SipAddress.SIP_ADDRESS, SipAddress.TYPE,
                    SipAddress.LABEL};
            private final String[] PROJECTION_NAME = new String[]{
                    StructuredName.GIVEN_NAME,
                    StructuredName.MIDDLE_NAME,
                    StructuredName.FAMILY_NAME,
                    StructuredName.PHONETIC_GIVEN_NAME,
                    StructuredName.PHONETIC_MIDDLE_NAME,
                    StructuredName.PHONETIC_FAMILY_NAME,
                    StructuredName.FAMILY_NAME,
                    StructuredName.CONTACT_ID,
                    StructuredName.PREFIX,
                    StructuredName.SUFFIX
            };
            private final String[] PROJECTION_NICK = new String[]{Nickname.NAME, Nickname.TYPE, Nickname._ID};
            private final String[] PROJECTION_EVENT = new String[]{Event.START_DATE, Event.TYPE, Event.MIMETYPE,
                    Event.CONTACT_ID};
            private final String[] PROJECTION_NOTE = new String[]{Note.NOTE, Note.CONTACT_ID};

            @Override
            public void run() {
                final long start = System.currentTimeMillis();
                long count = 0;
                boolean next = false;
                // The set drops repeats such as CONTACT_ID, which most lists name, and
                // FAMILY_NAME, which appears twice in PROJECTION_NAME. MIMETYPE is added because
                // the loop dispatches on it.
                final HashSet<String> projectionSet = new HashSet<String>();
                projectionSet.add(ContactsContract.Data.MIMETYPE);
                addProjection(PROJECTION_NAME, projectionSet);
                addProjection(PROJECTION_NICK, projectionSet);
                addProjection(PROJECTION_PHONE, projectionSet);
                addProjection(PROJECTION_EMAIL, projectionSet);
                addProjection(PROJECTION_ADDRESS, projectionSet);
                addProjection(PROJECTION_WEBSITE, projectionSet);
                addProjection(PROJECTION_SIP, projectionSet);
                addProjection(PROJECTION_ORGANIZATION, projectionSet);
                addProjection(PROJECTION_EVENT, projectionSet);
                addProjection(PROJECTION_NOTE, projectionSet);
                // HashSet order is unspecified, so column positions vary between runs. Every read
                // below therefore looks columns up by name, not by index.
                final String[] projection = projectionSet.toArray(new String[projectionSet.size()]);

                ContentResolver contentResolver = AndroidUtil.getContext().getContentResolver();
                // Returning here, or on a null cursor below, ends run() normally. The task still
                // finishes with commit, having collected no contacts.
                if (contentResolver == null) {
                    return;
                }
                Cursor cursor = prepareDataCursor(contentResolver, projection);
                if (cursor == null) {
                    return;
                }
                // Resources for the localised type labels, passed to getPhone, getSipAddress and
                // getAddress.
                final Resources resources = AndroidUtil.getContext().getResources();

                // Phone.CONTACT_ID names the generic contact_id column that every data kind
                // shares.
                final int CONTACT_ID_INDEX = cursor.getColumnIndex(Phone.CONTACT_ID);
                final int MIMETYPE_INDEX = cursor.getColumnIndex(ContactsContract.Data.MIMETYPE);

                // A cursor that is empty or whose first move throws is closed here. The isClosed
                // check then returns without collecting anything.
                try {
                    next = cursor.moveToFirst();
                } catch (Exception e) {
                    next = false;
                }
                if (!next) {
                    cursor.close();
                }
                if (cursor.isClosed()) {
                    return;
                }
                // The first row's contact opens the current group. Its dict, entry arrays and
                // per-kind dedupe sets are all replaced whenever the contact id changes.
                long contactId = cursor.getLong(CONTACT_ID_INDEX);
                Dict c = initContact(contentResolver, contactId);
                Array contactEntries = new Array();
                Array contactAddresses = new Array();
                // Each set holds the values already added for the current contact. A phone number,
                // email, website or SIP address repeated across rows of one contact therefore
                // yields one entry.
                HashSet<String> phoneElements = new HashSet<String>();
                HashSet<String> emailElements = new HashSet<String>();
                HashSet<String> websiteElements = new HashSet<String>();
                HashSet<String> sipElements = new HashSet<String>();

                try {
                    // Cancellation is checked once per row, so cancel(false) stops the walk at the
                    // next row. The contact in progress is then dropped, because the tail below
                    // also checks isCancelled.
                    while (!cursor.isClosed() && !isCancelled()) {
                        long currentId = cursor.getLong(CONTACT_ID_INDEX);
                        // Rows arrive sorted by contact id, so a new id means the previous contact
                        // is complete. Example: for ids 4, 4, 9, the dict for 4 is finished and
                        // collected on reaching the third row, and 9 is collected after the loop.
                        if (currentId != contactId) {
                            finishContact(c, contactEntries, contactAddresses);
                            // finishContact may already have filled displayName from the company
                            // or the first entry. Only a contact still without it is skipped, with
                            // a warning.
                            if (c.containsKey("displayName")) {
                                count++;
                                collect(c);
                            } else {
                                LOG.warning("Contact id %d has no display name", contactId);
                            }
                            contactId = currentId;
                            // initContact makes further provider queries for each new contact:
                            // version, both photos, and the name with ringtone.
                            c = initContact(contentResolver, contactId);
                            contactEntries = new Array();
                            contactAddresses = new Array();
                            phoneElements = new HashSet<String>();
                            emailElements = new HashSet<String>();
                            websiteElements = new HashSet<String>();
                            sipElements = new HashSet<String>();
                        }

                        // we read data from different places depending on
                        // mimetype of the data
                        String mimeType = cursor.getString(MIMETYPE_INDEX);

                        if (mimeType == null) {
                            continue;
                        }

                        // Single-valued kinds write straight into the contact dict. Phones,
                        // emails, websites and SIP addresses append to contactEntries, and postal
                        // addresses append to contactAddresses. A type outside these cases is
                        // ignored.
                        switch (mimeType) {
                        case StructuredName.CONTENT_ITEM_TYPE:
                            getName(cursor, c);
                            break;
                        case Nickname.CONTENT_ITEM_TYPE:
                            getNickName(cursor, c);
                            break;
                        case Phone.CONTENT_ITEM_TYPE:
                            getPhone(cursor, contactEntries, phoneElements, resources);
                            break;
                        case Email.CONTENT_ITEM_TYPE:
                            getEmail(cursor, contactEntries, emailElements);
                            break;
                        case Website.CONTENT_ITEM_TYPE:
                            getUrl(cursor, contactEntries, websiteElements);
                            break;
                        case SipAddress.CONTENT_ITEM_TYPE:
                            getSipAddress(contactEntries, cursor, sipElements, resources);
                            break;
                        case Organization.CONTENT_ITEM_TYPE:
                            getOrganization(cursor, c);
                            break;
                        case ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE:
                            getAddress(cursor, contactAddresses, resources);
                            break;
                        case Event.CONTENT_ITEM_TYPE:
                            getBirthday(cursor, c);
                            break;
                        case Note.CONTENT_ITEM_TYPE:
                            getNotes(cursor, c);
                            break;
                        }

                        try {
                            // A failing move is recorded and treated like the end of the data.
                            // Either way the loop exits and the finally block closes the cursor.
                            next = cursor.moveToNext();
                        } catch (Exception e) {
                            Instance.preferences.logException(e);
                            next = false;
                        }
                        if (!next) {
                            break;
                        }
                    }
                } catch (IllegalArgumentException ex) {
                    // getColumnIndexOrThrow throws IllegalArgumentException when a column is
                    // missing from the projection. That ends the whole walk here, yet run() still
                    // returns normally, so the contacts collected so far are followed by commit.
                    LOG.error("Error while getting contact data !!! : " + ex.getMessage());
                } finally {
                    cursor.close();
                }
                // The last contact never sees an id change, so it is finished here. Unlike inside
                // the loop, a nameless last contact is dropped without a warning.
                if (!isCancelled()) {
                    finishContact(c, contactEntries, contactAddresses);
                    if (c.containsKey("displayName")) {
                        count++;
                        collect(c);
                    }
                }
                // The count covers only the contacts actually passed to collect.
                LOG.info("Contact iteration took %d ms, got %d contacts", System.currentTimeMillis() - start, count);
            }

            /**
             * Starts a contact's dict with the values that do not come from the data rows. These
             * are version, contactId as a string, the source tag "ab", the avatar hashes, the
             * display name and the custom ringtone.
             */
            private Dict initContact(ContentResolver contentResolver, long id) {
                final Dict c = new Dict();
                getVersion(contentResolver, c, id);

                c.put("contactId", String.valueOf(id));
                c.put("src", "ab");
                byte[] data = getThumbnailPhoto(contentResolver, id);
                // Only non-empty photo data is hashed. The dict stores the string that hash
                // returns rather than the bytes, which AvatarFetcher loads separately on request.
                if (data != null && data.length > 0) {
                    c.put("avatar", hash(data));
                }
                data = getLargePhoto(contentResolver, id);
                if (data != null && data.length > 0) {
                    c.put("largeAvatar", hash(data));
                }
                // Reads the Contacts row with this _id. A missing row or a null column leaves that
                // key absent, and an absent displayName later makes finishContact choose a
                // fallback.
                Cursor query = contentResolver.query(ContactsContract.Contacts.CONTENT_URI,
                        new String[]{ContactsContract.Contacts.DISPLAY_NAME,
                                ContactsContract.Contacts.CUSTOM_RINGTONE}, "_id = ?",
                        new String[]{String.valueOf(id)}, null);
                if (query != null) {
                    try {
                        if (query.moveToNext()) {
                            String displayName = query.getString(0);
                            String ringtone = query.getString(1);
                            if (displayName != null) {
                                c.put("displayName", displayName);
                            }
                            if (ringtone != null) {
                                c.put("X-Android-Ringtone", ringtone);
                            }
                        }
                    } finally {
                        query.close();
                    }
                }
                return c;
            }

            /**
             * Completes the contact dict with entries, addresses and a display name fallback
             */
            private void finishContact(final Dict c, final Array contactEntries, final Array contactAddresses) {
                // displayName is chosen in this order: the provider's display name, then the
                // company, then the uri of the first entry in row order. Example: no name but
                // company "Acme" gives "Acme"; with neither, a first entry that is phone "123"
                // gives "123".
                Json s = c.get("displayName");
                if (s == null) {
                    // try to get company name
                    s = c.get("company");
                    if (s != null) {
                        c.put("displayName", s);
                    }
                }
                // The arrays are attached only when non-empty. A contact with no entries or
                // addresses lacks those keys rather than having empty lists.
                if (contactEntries.size() > 0) {
                    c.put("contactEntries", contactEntries);
                    if (c.get("displayName") == null) {
                        // no display name - we will choose contact entry uri
                        // instead
                        Dict contactEntry = contactEntries.get(0).asDict();
                        if (contactEntry == null) {
                            return;
                        }
                        Json u = contactEntry.get("uri");
                        if (u == null) {
                            return;
                        }
                        String uri = u.asString();
                        if (uri == null) {
                            return;
                        }
                        c.put("displayName", uri);
                    }
                }
                if (contactAddresses.size() > 0) {
                    c.put("contactAddresses", contactAddresses);
                }
            }

            /**
             * Adds projection to projection set which is then used to query data cursor
             */
            private void addProjection(final String[] projection, HashSet<String> projectionSet) {
                projectionSet.addAll(Arrays.asList(projection));
            }

            /**
             * Retrieves contact version
             */
            private void getVersion(ContentResolver contentResolver, final Dict c, final long id) {
                // Takes the version column of the first data row found for the contact. Observer
                // later reads it back as a long and compares it with the provider's current
                // version to skip changes already held. Any failure is logged and leaves the dict
                // without a version.
                try (final Cursor versionCursor = contentResolver.query(ContactsContract.Data.CONTENT_URI, new String[]{
                             "version"}, ContactsContract.Data.CONTACT_ID + " = ?",
                        new String[]{String.valueOf(id)}, null)) {
                    if (versionCursor != null && versionCursor.moveToNext()) {
                        final String version = versionCursor.getString(versionCursor.getColumnIndexOrThrow(
                                "version"));
                        if (!TextUtils.isEmpty(version)) {
                            c.put("version", version);
                        }
                    }
                } catch (Exception ex) {
                    LOG.error("Error while getting contact version : " + ex.getMessage());
                }
            }

            /**
             * Go through phone cursor, parse values and store them to contact entries
             */
            private void getPhone(Cursor cursor, final Array contactEntries, final HashSet<String> phoneElements,
                                  Resources resources) throws IllegalArgumentException {
                String phoneNumber = cursor.getString(cursor.getColumnIndexOrThrow(Phone.NUMBER));

                // An empty number, or one already seen for this contact, adds nothing. Because add
                // returns false on a repeat, the test and the recording happen in one call.
                if (TextUtils.isEmpty(phoneNumber) || !phoneElements.add(phoneNumber)) {
                    return;
                }
                int phoneType = cursor.getInt(cursor.getColumnIndexOrThrow(Phone.TYPE));

                final String customLabel = cursor.getString(cursor.getColumnIndexOrThrow(Phone.LABEL));

                // Every entry dict has the same shape: the data row _id as entryId, the value as
                // uri, and a fixed type tag that says which kind of entry it is.
                Dict c = new Dict();
                c.put("entryId", cursor.getString(cursor.getColumnIndexOrThrow(Phone._ID)));
                c.put("uri", phoneNumber);
                c.put("type", "tel");
                if (resources != null) {
                    // getTypeLabel returns the localised name of a standard type, and the stored
                    // custom label for TYPE_CUSTOM. An empty result adds no label key.
                    final CharSequence label = ContactsContract.CommonDataKinds.Phone.getTypeLabel(resources,
                            phoneType, customLabel);
                    if (!TextUtils.isEmpty(label)) {
                        c.put("label", label.toString());
                    }
                }
                contactEntries.add(c);
            }

            /**
             * Go through name cursor and parse values to dict
             */
            private void getName(Cursor cursor, final Dict c) throws IllegalArgumentException {
                // A structured-name row sets each non-empty part under its own key. An empty part
                // makes no put, so it leaves that key as it was.
                String content;
                content = cursor.getString(cursor.getColumnIndexOrThrow(StructuredName.GIVEN_NAME));
                if (!TextUtils.isEmpty(content)) {
                    c.put("fname", content);
                }
                content = cursor.getString(cursor.getColumnIndexOrThrow(StructuredName.MIDDLE_NAME));
                if (!TextUtils.isEmpty(content)) {
                    c.put("mname", content);
                }
                content = cursor.getString(cursor.getColumnIndexOrThrow(StructuredName.FAMILY_NAME));
                if (!TextUtils.isEmpty(content)) {
                    c.put("lname", content);
                }
                content = cursor.getString(cursor.getColumnIndexOrThrow(StructuredName.PHONETIC_GIVEN_NAME));
                if (!TextUtils.isEmpty(content)) {
                    c.put("fnamePhonetic", content);
                }
                content = cursor.getString(cursor.getColumnIndexOrThrow(StructuredName.PHONETIC_MIDDLE_NAME));
                if (!TextUtils.isEmpty(content)) {
                    c.put("mnamePhonetic", content);
                }
                content = cursor.getString(cursor.getColumnIndexOrThrow(StructuredName.PHONETIC_FAMILY_NAME));
                if (!TextUtils.isEmpty(content)) {
                    c.put("lnamePhonetic", content);
                }
                content = cursor.getString(cursor.getColumnIndexOrThrow(StructuredName.PREFIX));
                if (!TextUtils.isEmpty(content)) {
                    c.put("namePrefix", content);
                }
                content = cursor.getString(cursor.getColumnIndexOrThrow(StructuredName.SUFFIX));
                if (!TextUtils.isEmpty(content)) {
                    c.put("nameSuffix", content);
                }
            }

            /**
             * go through nick name cursor and parse values to dict
             */
            private void getNickName(Cursor cursor, final Dict c) throws IllegalArgumentException {
                String content = cursor.getString(cursor.getColumnIndexOrThrow(Nickname.NAME));
                if (!TextUtils.isEmpty(content)) {
                    c.put("nick", content);
                }
            }

            /**
             * go through organization cursor and parse values to dict
             */
            private void getOrganization(Cursor cursor, final Dict c) throws IllegalArgumentException {
                String content;
                content = cursor.getString(cursor.getColumnIndexOrThrow(Organization.COMPANY));
                if (!TextUtils.isEmpty(content)) {
                    c.put("company", content);
                }
                // TITLE and DEPARTMENT are not in PROJECTION_ORGANIZATION; they resolve through
                // shared data columns, as noted at that list. If they were missing, the exception
                // would end the whole walk.
                content = cursor.getString(cursor.getColumnIndexOrThrow(Organization.TITLE));
                if (!TextUtils.isEmpty(content)) {
                    c.put("jobTitle", content);
                }
                content = cursor.getString(cursor.getColumnIndexOrThrow(Organization.DEPARTMENT));
                if (!TextUtils.isEmpty(content)) {
                    c.put("departmentName", content);
                }
            }

            /**
             * go through birthday cursor and parse values to dict
             */
            private void getBirthday(Cursor cursor, final Dict c) throws IllegalArgumentException {
                String content;
                content = cursor.getString(cursor.getColumnIndexOrThrow(Event.START_DATE));
                // Event rows of other types, such as anniversaries, are read but ignored. The
                // birthday's date text is stored exactly as the provider gives it.
                if (!TextUtils.isEmpty(content)
                        && cursor.getInt(cursor.getColumnIndexOrThrow(Event.TYPE)) == Event.TYPE_BIRTHDAY) {
                    c.put("birthday", content);
                }
            }

            /**
             * go through notes cursor and parse values to dict
             */
            private void getNotes(Cursor cursor, final Dict c) throws IllegalArgumentException {
                String content = cursor.getString(cursor.getColumnIndexOrThrow(Note.NOTE));
                if (!TextUtils.isEmpty(content)) {
                    c.put("notes", content);
                }
            }

            /**
             * go through sip cursor and parse values to contact entries
             */
            private void getSipAddress(Array contactEntries, Cursor cursor, final HashSet<String> sipElements,
                                       Resources resources) throws IllegalArgumentException {
                // Handles SIP rows the same way getPhone handles numbers, with the type tag "sip":
                // empty or repeated addresses for the same contact are dropped.
                String address = cursor.getString(cursor.getColumnIndexOrThrow(SipAddress.SIP_ADDRESS));
                if (TextUtils.isEmpty(address)) {
                    return;
                }
                if (!sipElements.add(address)) {
                    return;
                }
                int addressType = cursor.getInt(cursor.getColumnIndexOrThrow(SipAddress.TYPE));
                final String customLabel = cursor.getString(cursor.getColumnIndexOrThrow(SipAddress.LABEL));

                Dict c = new Dict();
                c.put("entryId", cursor.getString(cursor.getColumnIndexOrThrow(SipAddress._ID)));
                c.put("uri", address);
                c.put("type", "sip");
                // Without resources the entry is still added, just without a label key.
                if (resources != null) {
                    final CharSequence label = SipAddress.getTypeLabel(resources,
                            addressType, customLabel);
                    if (!TextUtils.isEmpty(label)) {
                        c.put("label", label.toString());
                    }
                }
                contactEntries.add(c);
            }

            /**
             * go through address cursor and parse values to contact addresses
             */
            private void getAddress(Cursor cursor, final Array contactAddresses, Resources resources) throws
                    IllegalArgumentException {
                String content;
                Dict c = new Dict();
                // Addresses are not deduplicated, unlike the entries. Every postal row of the
                // contact adds one dict, keyed by its row _id, even when its fields are empty.
                c.put("addressId", cursor.getString(cursor.getColumnIndexOrThrow(StructuredPostal._ID)));

                content = cursor.getString(cursor.getColumnIndexOrThrow(StructuredPostal.STREET));
                if (!TextUtils.isEmpty(content)) {
                    c.put("street", content);
                }

                content = cursor.getString(cursor.getColumnIndexOrThrow(StructuredPostal.CITY));
                if (!TextUtils.isEmpty(content)) {
                    c.put("city", content);
                }

                content = cursor.getString(cursor.getColumnIndexOrThrow(StructuredPostal.REGION));
                if (!TextUtils.isEmpty(content)) {
                    c.put("state", content);
                }

                content = cursor.getString(cursor.getColumnIndexOrThrow(StructuredPostal.COUNTRY));
                if (!TextUtils.isEmpty(content)) {
                    c.put("country", content);
                }

                final String customLabel = cursor.getString(cursor.getColumnIndexOrThrow(StructuredPostal.LABEL));
                final int addressType = cursor.getInt(cursor.getColumnIndexOrThrow(StructuredPostal.TYPE));
                // The label comes from the type, or from the custom label for TYPE_CUSTOM, and is
                // skipped when resources are missing or the result is empty.
                if (resources != null) {
                    final CharSequence label = ContactsContract.CommonDataKinds.StructuredPostal.getTypeLabel
                            (resources, addressType, customLabel);
                    if (!TextUtils.isEmpty(label)) {
                        c.put("label", label.toString());
                    }
                }
                contactAddresses.add(c);
            }

            /**
             * go through email cursor and parse values to contact entries
             */
            private void getEmail(Cursor cursor, final Array contactEntries, final HashSet<String> emailElements)
                    throws IllegalArgumentException {
                String address = cursor.getString(cursor.getColumnIndexOrThrow(Email.ADDRESS));
                if (TextUtils.isEmpty(address)) {
                    return;
                }
                if (!emailElements.add(address)) {
                    return;
                }
                final Dict c = new Dict();
                c.put("entryId", cursor.getString(cursor.getColumnIndexOrThrow(Email._ID)));
                c.put("uri", address);
                c.put("type", "email");
                final int emailType = cursor.getInt(cursor.getColumnIndexOrThrow(Email.TYPE));
                final String customLabel = cursor.getString(cursor.getColumnIndexOrThrow(Email.LABEL));

                // Uses the task's own context resources instead of a resources argument. The label
                // lookup is therefore made even when run() got no resources.
                final CharSequence label = ContactsContract.CommonDataKinds.Email.getTypeLabel(
                        getContext().getResources(), emailType, customLabel);
                if (!TextUtils.isEmpty(label)) {
                    c.put("label", label.toString());
                }

                contactEntries.add(c);
            }

            /**
             * go through website cursor and parse values to contact entries
             */
            private void getUrl(Cursor cursor, final Array contactEntries, final HashSet<String> urlElements)
                    throws IllegalArgumentException {
                String urlAddress = cursor.getString(cursor.getColumnIndexOrThrow(Website.URL));
                if (TextUtils.isEmpty(urlAddress)) {
                    return;
                }
                if (!urlElements.add(urlAddress)) {
                    return;
                }
                final Dict c = new Dict();
                c.put("entryId", cursor.getString(cursor.getColumnIndexOrThrow(Website._ID)));
                c.put("uri", urlAddress);
                c.put("type", "url");
                // TYPE is first read as text only to test that the column holds a value. The
                // switch then maps the numeric type to a fixed English word. A type outside the
                // cases keeps the column's text as its label, and TYPE_CUSTOM gives "custom", not
                // the LABEL text.
                String label = cursor.getString(cursor.getColumnIndexOrThrow(Website.TYPE));

                if (!TextUtils.isEmpty(label)) {
                    switch (cursor.getInt(cursor.getColumnIndexOrThrow(Website.TYPE))) {
                    case Website.TYPE_BLOG:
                        label = "blog";
                        break;
                    case Website.TYPE_FTP:
                        label = "ftp";
                        break;
                    case Website.TYPE_HOME:
                        label = "home";
                        break;
                    case Website.TYPE_HOMEPAGE:
                        label = "homepage";
                        break;
                    case Website.TYPE_OTHER:
                        label = "other";
                        break;
                    case Website.TYPE_PROFILE:
                        label = "profile";
                        break;
                    case Website.TYPE_WORK:
                        label = "work";
                        break;
                    case Website.TYPE_CUSTOM:
                        label = "custom";
                        break;
                    }
                    c.put("label", label);
                }

                contactEntries.add(c);
            }
        }

        /**
         * Counts contacts as runs of equal contact ids in the same sorted cursor that Iterator
         * uses, without building any dicts. Nameless contacts are counted too, so the figure can
         * be larger than the number Iterator collects.
         */
        private class Counter extends Runner {
            /**
             * Key of the single value in the dict passed to collect.
             */
            public static final String COUNT = "count";

            private long count() {
                final ContentResolver contentResolver = AndroidUtil.getContext().getContentResolver();
                if (contentResolver == null) {
                    return 0;
                }
                // A null projection fetches every column, but only contact_id is read.
                Cursor query = prepareDataCursor(contentResolver, null);
                if (query == null) {
                    return 0;
                }
                boolean next = false;
                try {
                    next = query.moveToFirst();
                } catch (Exception e) {
                    next = false;
                }
                // An empty address book returns 0 here, rather than the 1 that the final increment
                // would produce.
                if (!next) {
                    query.close();
                }
                if (query.isClosed()) {
                    return 0;
                }
                int contactIndex = query.getColumnIndex(Phone.CONTACT_ID);
                long last = query.getLong(contactIndex);
                long count = 0;
                try {
                    while (!query.isClosed() && !isCancelled()) {
                        long current = query.getLong(contactIndex);
                        // Each change of id starts a new contact, and the final ++count adds the
                        // first one. Example: ids 3, 3, 5, 7 change twice, giving 2, and 3 is
                        // returned.
                        if (current != last) {
                            ++count;
                            last = current;
                        }
                        try {
                            next = query.moveToNext();
                        } catch (Exception e) {
                            Instance.preferences.logException(e);
                            next = false;
                        }
                        if (!next) {
                            break;
                        }
                    }
                } finally {
                    query.close();
                }
                return ++count;
            }

            @Override
            public void run() {
                Dict result = new Dict();
                try {
                    // Any exception from counting, such as a failing column read, is reported as a
                    // count of 0. The task still ends with commit.
                    result.put(COUNT, count());
                } catch (Exception e) {
                    result.put(COUNT, 0);
                }
                if (!isCancelled()) {
                    collect(result);
                }
            }
        }

        /**
         * Holds the task that is between onPreExecute and its finish or cancellation, or null
         * otherwise. Only the most recently started task is held.
         */
        protected Runner mTask = null;

        /**
         * Each of these starts a new task without checking mTask, so tasks can overlap on the
         * pool.
         */
        private void count() {
            execute(new Counter());
        }

        private void iterate() {
            execute(new Iterator());
        }

        private void getAvatar(String id) {
            execute(new AvatarFetcher(id));
        }

        /**
         * cancel(false) does not interrupt the thread. The task stops when its loop next checks
         * isCancelled, and onCancelled then runs instead of commit or error.
         */
        private void cancel() {
            if (mTask != null) {
                mTask.cancel(false);
            }
        }

        /**
         * Receives a contact Dict from Iterator, a count Dict from Counter, or an Avatars object
         * from AvatarFetcher.
         */
        private native void collect(Object dict);

        private native void commit();

        private native void error();

        /**
         * initContact stores the string this returns for each photo, not the photo bytes.
         */
        private native String hash(byte[] data);

        // Helpers

        public static void execute(final Runner task) {
            // THREAD_POOL_EXECUTOR lets tasks run in parallel, rather than one after another as
            // plain AsyncTask.execute would. onPreExecute still runs synchronously on the calling
            // thread before this returns.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
        }

        /**
         * Loads both photos for one contact id given as a decimal string. A non-numeric id throws
         * NumberFormatException in run(), which doInBackground turns into error().
         */
        private class AvatarFetcher extends Runner {
            private final String mContactId;

            public AvatarFetcher(String contactId) {
                mContactId = contactId;
            }

            @Override
            public void run() {
                final Avatars avatars = new Avatars();
                // Both photos are always fetched, each with its own provider access, and each is
                // null when absent.
                avatars.mThumbAvatar = getThumbnailPhoto(getContext().getContentResolver(),
                        Long.parseLong(mContactId));
                avatars.mLargeAvatar = getLargePhoto(getContext().getContentResolver(), Long.parseLong(mContactId));
                // A cancelled task delivers nothing, even though both photos may already be
                // loaded.
                if (!isCancelled()) {
                    collect(avatars);
                }
            }
        }
    }

    /**
     * Observer for AddressBook Contacts changes
     */
    public final static class Observer extends Pointer {
        /**
         *
         * Registers to changes of contacts
         */
        public Observer() {
            // Field initialisers run before the constructor body, so mContentObserver already
            // exists when it is registered. Passing true also delivers changes to URIs below the
            // data URI.
            AndroidUtil.getContext().getContentResolver().registerContentObserver(
                    ContactsContract.Data.CONTENT_URI, true,
                    mContentObserver);
        }

        /**
         * clean up
         */
        private void onDestroy() {
            // The null check together with clearing the field makes a second call do nothing.
            if (mContentObserver != null) {
                AndroidUtil.getContext().getContentResolver().unregisterContentObserver(mContentObserver);
            }
            mContentObserver = null;
        }

        /**
         * Native is notified about contact changes through this method
         */

        private native void onChange();

        // Observer runs on the AndroidUtil handler
        ContentObserver mContentObserver = new ContentObserver(AndroidUtil.handler) {
            // State kept between callbacks to suppress repeated reports of the same change. A
            // value of -1 means nothing has been reported yet.
            long lastChangedId = -1;
            long lastChangeVersion = -1;
            long lastChangeTimeStamp = -1;
            long lastDeleteId = -1;
            long lastDeleteTimeStamp = -1;
            // Resolver captured once, when the observer is created.
            ContentResolver contentResolver = AndroidUtil.getContext().getContentResolver();
            // Dirty flag of the latest updated row seen by the most recent check.
            boolean isDirty;

            @Override
            public void onChange(boolean selfChange) {
                // Deletions are checked first. A reported deletion returns before the update
                // check, so one callback reports at most one change.
                try (Cursor deleteChanged = getLastDeleteCursor(contentResolver)) {
                    if (deleteChanged.moveToFirst()) {
                        long contactId = deleteChanged.getLong(deleteChanged.getColumnIndexOrThrow(
                                ContactsContract.DeletedContacts.CONTACT_ID));
                        long deleteTimeStamp = deleteChanged.getLong(deleteChanged.getColumnIndexOrThrow(
                                ContactsContract.DeletedContacts.CONTACT_DELETED_TIMESTAMP));
                        Dict dict = Instance.Contacts.get(new ContactId(ContactSource.ADDRESS_BOOK, String.valueOf
                                (contactId)));
                        // Only the deletion of a contact still held in Instance.Contacts, and
                        // different from the last reported deletion, is reported. Once the contact
                        // is gone from Instance.Contacts, later callbacks for the same deletion
                        // fall through to the update check.
                        if (dict != null && lastDeleteId != contactId) {
                            lastDeleteId = contactId;
                            lastDeleteTimeStamp = deleteTimeStamp;
                            Observer.this.onChange();
                            return;
                        }
                    }
                } catch (Exception ex) {
                    // Failures here, including a null cursor, are only logged, and the update
                    // check still runs.
                    LOG.error("Error while checking last deleted contact with message : " + ex.getMessage());
                }

                try (Cursor cursor = getLastUpdateCursor(contentResolver, new String[]{ContactsContract.Data.CONTACT_ID,
                                                                                       Contacts.CONTACT_LAST_UPDATED_TIMESTAMP, "dirty",
                                                                                       "version"})) {
                    // Only the first row is read, although every data row of the latest updated
                    // contact matches the query.
                    if (cursor.moveToFirst()) {
                        long contactId = cursor.getLong(cursor.getColumnIndexOrThrow(ContactsContract.Data.CONTACT_ID));
                        long timeStamp = cursor.getLong(cursor.getColumnIndexOrThrow(Contacts.CONTACT_LAST_UPDATED_TIMESTAMP));
                        long version = cursor.getLong(cursor.getColumnIndexOrThrow("version"));
                        // Any positive dirty value marks the row as locally changed; rows that are
                        // not dirty are never reported.
                        isDirty = cursor.getInt(cursor.getColumnIndexOrThrow("dirty")) > 0;
                        if (isDirty) {
                            // A different contact is always a candidate. The same contact is
                            // considered again only for a new version at least 500 ms after the
                            // last report. Example: last report was contact 7, version 4 at 1000;
                            // version 5 at 1300 is dropped (300 < 500), while at 1600 it goes on.
                            if (contactId != lastChangedId || (version != lastChangeVersion && (timeStamp - lastChangeTimeStamp) >= 500)) {
                                Dict dict = Instance.Contacts.get(new ContactId(ContactSource.ADDRESS_BOOK, String.valueOf(
                                        contactId)));
                                if (dict != null) {
                                    Json v = dict.get("version");
                                    if (v != null) {
                                        long storedVersion = v.getLong();
                                        // skip if the stored contact has the same or a newer version
                                        if (storedVersion >= version) {
                                            // Returning here leaves the last-change fields
                                            // untouched, so the next callback still compares
                                            // against the previously reported change.
                                            return;
                                        }
                                    }
                                }
                                // Recorded only when a report is made, so suppressed changes do
                                // not move the baseline used by the 500 ms and version checks.
                                lastChangedId = contactId;
                                lastChangeVersion = version;
                                lastChangeTimeStamp = timeStamp;
                                Observer.this.onChange();
                            }
                        }
                    }
                } catch (Exception ex) {
                    // Failures, including a null cursor or a missing column, are only logged, and
                    // no change is reported for this callback.
                    LOG.error("Error while checking last updated contact with message : " + ex.getMessage());
                }
            }
        };
    }
}
