/*
 * Stand-in for the softphone's native core, which can't be had here: Robolectric shadows, listed
 * in robolectric.properties, that implement AddressBook's native methods. Each line it prints is
 * something the core received; it holds each collected contact, as the core does.
 */
package cz.dorvezo.libsoftphone.internal;

import cz.dorvezo.ali.Json;
import cz.dorvezo.ali.Json.Dict;
import cz.dorvezo.ali.Pointer;
import cz.dorvezo.libsoftphone.Instance;
import cz.dorvezo.libsoftphone.contacts.ContactId;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class NativeCore {
    /** What the core received, a line each, in order. */
    public static final List<String> received = Collections.synchronizedList(new ArrayList<>());
    /** The collected contacts by their "contactId". */
    private static final Map<String, Dict> contacts = new ConcurrentHashMap<>();

    private NativeCore() {
    }

    /** Forgets all that the core received and holds. */
    public static void reset() {
        received.clear();
        contacts.clear();
    }

    private static void print(String line) {
        received.add(line);
        System.out.println(line);
    }

    /** Reads a field as native code does, whatever its access. */
    private static Object field(Object object, String name) {
        try {
            java.lang.reflect.Field field = object.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(object);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implements(value = Pointer.class, isInAndroidSdk = false)
    public static class ShadowPointer {
        @Implementation
        protected void changeThread() {
            // a JVM thread needs no attaching
        }
    }

    @Implements(value = AddressBook.Source.class, isInAndroidSdk = false)
    public static class ShadowSource extends ShadowPointer {
        @Implementation
        protected void collect(Object dict) {
            if (dict instanceof Dict) {
                Json id = ((Dict) dict).get("contactId");
                if (id != null) {
                    contacts.put(id.asString(), (Dict) dict);
                }
                print(dict.toString());
                return;
            }
            for (String name : new String[]{"mThumbAvatar", "mLargeAvatar"}) {
                byte[] photo = (byte[]) field(dict, name);
                print(name + (photo == null ? " absent" : " " + photo.length + " bytes " + hash(photo)));
            }
        }

        @Implementation
        protected void commit() {
            print("commit");
        }

        @Implementation
        protected void error() {
            print("error");
        }

        @Implementation
        protected String hash(byte[] data) {
            try {
                StringBuilder hex = new StringBuilder();
                for (byte b : MessageDigest.getInstance("SHA-1").digest(data)) {
                    hex.append(String.format("%02x", b));
                }
                return hex.toString();
            } catch (NoSuchAlgorithmException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Implements(value = AddressBook.Observer.class, isInAndroidSdk = false)
    public static class ShadowObserver extends ShadowPointer {
        @Implementation
        protected void onChange() {
            print("change");
        }
    }

    @Implements(value = Instance.Contacts.class, isInAndroidSdk = false)
    public static class ShadowContacts {
        @Implementation
        protected static Dict get(ContactId id) {
            return contacts.get((String) field(id, "mId"));
        }
    }
}
