package cz.dorvezo.libsoftphone.contacts;

/**
 * Where a contact comes from.
 */
public enum ContactSource {
    ADDRESS_BOOK
}
