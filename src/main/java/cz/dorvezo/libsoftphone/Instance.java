package cz.dorvezo.libsoftphone;

import cz.dorvezo.ali.Json.Dict;
import cz.dorvezo.ali.Log;
import cz.dorvezo.libsoftphone.contacts.ContactId;

/**
 * The Java side of the native softphone instance.
 */
public final class Instance {
    public static final Preferences preferences = new Preferences();

    private Instance() {
    }

    public static final class Preferences {
        private static final Log LOG = new Log(Preferences.class);

        public void logException(Throwable e) {
            LOG.error(e);
        }
    }

    /**
     * The contacts that native code holds.
     */
    public static final class Contacts {
        private Contacts() {
        }

        /**
         * Returns the dict of the held contact, or null when native code holds none under that id.
         */
        public static native Dict get(ContactId id);
    }
}
