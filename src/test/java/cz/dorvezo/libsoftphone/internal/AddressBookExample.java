package cz.dorvezo.libsoftphone.internal;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Nickname;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.SipAddress;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The start of the jobs: does the native core's part and no more. It writes the contacts of a
 * script through ContentResolver, creates a Source and calls its private methods as native code
 * does, and watches through an Observer. Run as README.md says, with -Dscript=FILE.
 */
@RunWith(RobolectricTestRunner.class)
public class AddressBookExample {
    final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
    /** The contact id of each script key. */
    final Map<String, Long> keys = new HashMap<>();
    final AddressBook.Source source = new AddressBook.Source();
    AddressBook.Observer observer;

    public AddressBookExample() {
        NativeCore.reset();
        Robolectric.setupContentProvider(StubContactsProvider.class, ContactsContract.AUTHORITY);
    }

    @Test
    public void run() throws Exception {
        run(Files.readAllLines(Paths.get(System.getProperty("script"))).toArray(new String[0]));
    }

    /** Runs one action a line, fields split by tabs; a line that starts with # is a comment. */
    void run(String... lines) throws Exception {
        for (String line : lines) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\t");
            switch (f[0]) {
            case "add" -> add(f[1], f[2], Arrays.copyOfRange(f, 3, f.length));
            case "ringtone" -> {
                ContentValues values = new ContentValues();
                values.put(Contacts.CUSTOM_RINGTONE, f[2]);
                resolver.update(Contacts.CONTENT_URI, values, Contacts._ID + " = ?", new String[]{id(f[1])});
            }
            case "delete" -> resolver.delete(ContentUris.withAppendedId(Contacts.CONTENT_URI, keys.get(f[1])), null,
                    null);
            case "count", "iterate" -> call(source, f[0]);
            case "avatar" -> call(source, "getAvatar", id(f[1]));
            case "cancel" -> {
                call(source, "iterate");
                call(source, "cancel");
            }
            case "watch" -> observer = new AddressBook.Observer();
            case "unwatch" -> call(observer, "onDestroy");
            case "sleep" -> Thread.sleep(Long.parseLong(f[1]));
            default -> throw new IllegalArgumentException("Unknown action: " + line);
            }
            // Lets the observer and a started task run to their end on the main looper.
            for (long end = System.currentTimeMillis() + 10000; ; Thread.sleep(5)) {
                shadowOf(Looper.getMainLooper()).idle();
                if (source.mTask == null) {
                    break;
                }
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("No end of the task after: " + line);
                }
            }
        }
    }

    /** Adds one data row of a kind to the contact of key, made at its first add. */
    void add(String key, String kind, String... columns) {
        if (!keys.containsKey(key)) {
            keys.put(key, ContentUris.parseId(resolver.insert(RawContacts.CONTENT_URI, new ContentValues())));
        }
        ContentValues values = new ContentValues();
        values.put(Data.RAW_CONTACT_ID, keys.get(key));
        values.put(Data.MIMETYPE, switch (kind) {
            case "name" -> StructuredName.CONTENT_ITEM_TYPE;
            case "nickname" -> Nickname.CONTENT_ITEM_TYPE;
            case "phone" -> Phone.CONTENT_ITEM_TYPE;
            case "email" -> Email.CONTENT_ITEM_TYPE;
            case "website" -> Website.CONTENT_ITEM_TYPE;
            case "sip" -> SipAddress.CONTENT_ITEM_TYPE;
            case "organization" -> Organization.CONTENT_ITEM_TYPE;
            case "postal" -> StructuredPostal.CONTENT_ITEM_TYPE;
            case "event" -> Event.CONTENT_ITEM_TYPE;
            case "note" -> Note.CONTENT_ITEM_TYPE;
            case "photo" -> Photo.CONTENT_ITEM_TYPE;
            default -> throw new IllegalArgumentException("Unknown kind: " + kind);
        });
        for (String column : columns) {
            String[] pair = column.split("=", 2);
            if (kind.equals("photo")) {
                values.put(pair[0], pair[1].getBytes(StandardCharsets.UTF_8));
            } else {
                values.put(pair[0], pair[1]);
            }
        }
        resolver.insert(Data.CONTENT_URI, values);
    }

    /** The contact id of key, or key itself when it names no contact. */
    String id(String key) {
        return keys.containsKey(key) ? String.valueOf(keys.get(key)) : key;
    }

    /** Calls a private method, as native code does. */
    static void call(Object target, String name, Object... args) throws Exception {
        for (Method method : target.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                method.invoke(target, args);
                return;
            }
        }
        throw new NoSuchMethodException(name);
    }
}
