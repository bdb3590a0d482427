package seema.com.applocker;

import android.app.Application;
import android.content.Context;

/**
 * The Application: keeps the application context for classes that have none of their own.
 */
public class MyApplicationContext extends Application {
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    public static Context getAppContext() {
        return context;
    }

    // The app password that LoginActivity stores, "" when none is stored.
    public static String getPassword() {
        return context.getSharedPreferences("storeInfo", MODE_PRIVATE).getString("password", "");
    }
}
