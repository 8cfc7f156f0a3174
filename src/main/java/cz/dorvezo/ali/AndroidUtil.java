package cz.dorvezo.ali;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Holds the application context, handed over once at start, and a handler on the main looper.
 */
public final class AndroidUtil {
    public static final Handler handler = new Handler(Looper.getMainLooper());

    private static Context sContext;

    private AndroidUtil() {
    }

    public static void setContext(Context context) {
        sContext = context.getApplicationContext();
    }

    public static Context getContext() {
        return sContext;
    }

    public static Context getApplicationContext() {
        return sContext;
    }
}
