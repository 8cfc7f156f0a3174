package cz.dorvezo.libsoftphone.contacts;

/**
 * Names one contact of one source; native code reads both fields.
 */
public final class ContactId {
    private final ContactSource mSource;
    private final String mId;

    public ContactId(ContactSource source, String id) {
        mSource = source;
        mId = id;
    }
}
