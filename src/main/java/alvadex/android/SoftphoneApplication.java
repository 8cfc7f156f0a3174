package alvadex.android;

import android.app.Application;

import cz.dorvezo.ali.AndroidUtil;

/**
 * The app's start: hands the application context to the library.
 */
public class SoftphoneApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        AndroidUtil.setContext(this);
    }
}
