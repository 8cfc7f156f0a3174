/*
 * Drives AddressBook through AddressBookExample, which writes contacts into the stub provider and
 * calls Source and Observer as the native core would. Each test then compares the lines that the
 * NativeCore shadows recorded in received. The expected strings are exact, so key order, ids and
 * versions in the JSON all matter.
 */
package cz.dorvezo.libsoftphone.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

/**
 * Runs each job through AddressBook as the native core starts it, and checks what the core received.
 */
@RunWith(RobolectricTestRunner.class)
public class AddressBookTest {
    /**
     * JUnit builds a new instance for each test, so this constructor resets the shared static
     * received list and registers a new provider with a fresh database before every test. Contact
     * and data ids therefore start again at 1.
     */
    private final AddressBookExample core = new AddressBookExample();
    private final List<String> received = NativeCore.received;

    @Test
    public void countGivesContactsNotRows() throws Exception {
        core.run("count");
        // Contacts 1, 2, 4, 6 and 7 have only a photo, which count does not read; 3, 5 and 8 have
        // five rows between them, written out of order.
        core.run("add\tp1\tphoto\tdata15=x", "add\tp2\tphoto\tdata15=x", "add\tc\tname\tdata1=C",
                "add\tp4\tphoto\tdata15=x", "add\te\tname\tdata1=E", "add\tp6\tphoto\tdata15=x",
                "add\tp7\tphoto\tdata15=x", "add\th\tphone\tdata1=8", "add\tc\tphone\tdata1=3",
                "add\th\tnote\tdata1=8", "count");
        // The first count runs on an empty provider and gives 0. The second gives 3, for c, e and
        // h, the only contacts with a row other than a photo, though eight contacts and ten rows
        // exist.
        assertEquals(List.of("{\"count\":0}", "commit", "{\"count\":3}", "commit"), received);
    }

    @Test
    public void iterateReadsEveryKind() throws Exception {
        core.run("add\tann\tname\tdata1=Ann Lee\tdata2=Ann\tdata3=Lee\tdata4=Dr\tdata5=Maria\tdata6=Jr\tdata7=An"
                        + "\tdata8=Ma\tdata9=Li",
                "add\tann\tnickname\tdata1=Annie",
                "add\tann\torganization\tdata1=Acme\tdata4=CTO\tdata5=R&D",
                "add\tann\tphone\tdata1=123\tdata2=2",
                "add\tann\tphone\tdata1=123\tdata2=1",
                "add\tann\temail\tdata1=ann@acme.example\tdata2=2",
                "add\tann\twebsite\tdata1=acme.example\tdata2=5",
                "add\tann\tsip\tdata1=ann@sip.example\tdata2=2",
                "add\tann\tpostal\tdata4=Main St 1\tdata7=Prague\tdata8=Bohemia\tdata10=CZ\tdata2=1",
                "add\tann\tevent\tdata1=1990-01-31\tdata2=3",
                "add\tann\tevent\tdata1=2015-06-01\tdata2=1",
                "add\tann\tnote\tdata1=Likes tea",
                "add\tann\tphoto\tdata15=pixels",
                "ringtone\tann\tcontent://media/1",
                "iterate");
        // Hex SHA-1 that the stub's hash gives for the six UTF-8 bytes written as data15.
        String photo = "09bc7b2dcc9a510f4ab3a40c47f7a4cb77954356";
        // Ann's raw-contact insert and each of its thirteen data rows raise the version once, and
        // the ringtone update raises it again, giving 15. Data ids follow insert order. The second
        // phone, row 5, repeats the number 123 and is dropped. The event of type 3 becomes
        // birthday, while the one of type 1 is left out.
        assertEquals(List.of("{\"version\":\"15\",\"contactId\":\"1\",\"src\":\"ab\",\"avatar\":\"" + photo
                + "\",\"largeAvatar\":\"" + photo + "\",\"displayName\":\"Ann Lee\","
                + "\"X-Android-Ringtone\":\"content://media/1\",\"fname\":\"Ann\",\"mname\":\"Maria\","
                + "\"lname\":\"Lee\",\"fnamePhonetic\":\"An\",\"mnamePhonetic\":\"Ma\",\"lnamePhonetic\":\"Li\","
                + "\"namePrefix\":\"Dr\",\"nameSuffix\":\"Jr\",\"nick\":\"Annie\",\"company\":\"Acme\","
                + "\"jobTitle\":\"CTO\",\"departmentName\":\"R&D\",\"birthday\":\"1990-01-31\","
                + "\"notes\":\"Likes tea\",\"contactEntries\":["
                + "{\"entryId\":\"4\",\"uri\":\"123\",\"type\":\"tel\",\"label\":\"Mobile\"},"
                + "{\"entryId\":\"6\",\"uri\":\"ann@acme.example\",\"type\":\"email\",\"label\":\"Work\"},"
                + "{\"entryId\":\"7\",\"uri\":\"acme.example\",\"type\":\"url\",\"label\":\"work\"},"
                + "{\"entryId\":\"8\",\"uri\":\"ann@sip.example\",\"type\":\"sip\",\"label\":\"Work\"}],"
                + "\"contactAddresses\":[{\"addressId\":\"9\",\"street\":\"Main St 1\",\"city\":\"Prague\","
                + "\"state\":\"Bohemia\",\"country\":\"CZ\",\"label\":\"Home\"}]}", "commit"), received);
    }

    @Test
    public void iterateFallsBackToCompanyThenFirstEntryAndSkipsTheNameless() throws Exception {
        core.run("add\tacme\torganization\tdata1=Acme",
                "add\tnone\tnote\tdata1=no name",
                "add\tbob\tphone\tdata1=123",
                "add\tbob\temail\tdata1=bob@example.org",
                "add\tcid\tphone\tdata1=123",
                "iterate");
        // Contact 2 has only a note and no name, so it is left out and logged. The versions are
        // one plus each contact's data rows: 2 for acme, 3 for bob and 2 for cid. Rows without a
        // data2 type get the label Custom. displayName falls back to the company, and failing that
        // to the first entry's uri.
        assertEquals(List.of("{\"version\":\"2\",\"contactId\":\"1\",\"src\":\"ab\",\"company\":\"Acme\","
                        + "\"displayName\":\"Acme\"}",
                "{\"version\":\"3\",\"contactId\":\"3\",\"src\":\"ab\",\"contactEntries\":["
                        + "{\"entryId\":\"3\",\"uri\":\"123\",\"type\":\"tel\",\"label\":\"Custom\"},"
                        + "{\"entryId\":\"4\",\"uri\":\"bob@example.org\",\"type\":\"email\",\"label\":\"Custom\"}],"
                        + "\"displayName\":\"123\"}",
                "{\"version\":\"2\",\"contactId\":\"4\",\"src\":\"ab\",\"contactEntries\":["
                        + "{\"entryId\":\"5\",\"uri\":\"123\",\"type\":\"tel\",\"label\":\"Custom\"}],"
                        + "\"displayName\":\"123\"}",
                "commit"), received);
        assertTrue(ShadowLog.getLogsForTag("AddressBook").stream()
                .anyMatch(log -> log.msg.equals("Contact id 2 has no display name")));
    }

    @Test
    public void avatarGivesBothPhotosOrNoneAndFailsOnABadId() throws Exception {
        core.run("add\tann\tphoto\tdata15=pixels", "add\tbob\tname\tdata1=Bob",
                "avatar\tann", "avatar\tbob", "avatar\tnobody");
        String photo = " 6 bytes 09bc7b2dcc9a510f4ab3a40c47f7a4cb77954356";
        // Ann's single photo row fills both fields with the same six bytes. Bob gives two absent
        // lines and a commit. "nobody" is no contact id, so it gives an error without a commit.
        assertEquals(List.of("mThumbAvatar" + photo, "mLargeAvatar" + photo, "commit",
                "mThumbAvatar absent", "mLargeAvatar absent", "commit", "error"), received);
    }

    @Test
    public void cancelEndsInNeitherCommitNorError() throws Exception {
        core.run("add\tann\tname\tdata1=Ann", "cancel");
        assertFalse(received.contains("commit") || received.contains("error"));
    }

    @Test
    public void watchNotifiesANewVersionOnceIn500Ms() throws Exception {
        core.run("add\tann\tname\tdata1=Ann", "iterate", "watch", "add\tann\tphone\tdata1=123",
                "ringtone\tann\tcontent://media/1");
        // The first two lines come from iterate. The phone row and the ringtone update that follow
        // are expected to give a single change.
        assertEquals(List.of("change"), received.subList(2, received.size()));
    }

    @Test
    public void watchIgnoresAHeldVersionAndCleanRows() throws Exception {
        core.run("add\tann\tname\tdata1=Ann", "iterate", "add\tx\tname\tdata1=X", "watch", "delete\tx");
        // A sync adapter writes a new contact and leaves it clean.
        ContentValues values = new ContentValues();
        // The raw contact goes in with no values. Its new id then goes into the same values as the
        // data row's RAW_CONTACT_ID, and the sync-adapter uri leaves the contact not dirty.
        values.put(Data.RAW_CONTACT_ID, ContentUris.parseId(core.resolver.insert(asSyncAdapter(RawContacts.CONTENT_URI),
                values)));
        values.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
        core.resolver.insert(asSyncAdapter(Data.CONTENT_URI), values);
        // A zero sleep only runs the example's looper loop, so pending observer work finishes
        // before the check.
        core.run("sleep\t0");
        // Deleting x, added after iterate and so never collected, must draw no change either.
        assertEquals(List.of(), received.subList(2, received.size()));
    }

    private static Uri asSyncAdapter(Uri uri) {
        return uri.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
    }

    @Test
    public void watchNotifiesADeletionUntilDestroyed() throws Exception {
        core.run("add\tann\tname\tdata1=Ann", "add\tbob\tname\tdata1=Bob", "iterate", "watch", "delete\tann",
                "unwatch", "add\tbob\tphone\tdata1=123");
        // Entries 0 to 2 are the two dicts and the commit. Deleting ann gives one change; after
        // onDestroy, bob's new phone gives none.
        assertEquals(List.of("change"), received.subList(3, received.size()));
    }
}
