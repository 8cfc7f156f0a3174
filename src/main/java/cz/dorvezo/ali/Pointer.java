package cz.dorvezo.ali;

/**
 * The Java half of an object whose other half lives in native code.
 */
public abstract class Pointer {
    /**
     * Attaches the calling thread to native code; called before any native callback on a thread.
     */
    protected native void changeThread();
}
