/*
 * Registers the bootstrap library's default icon sets once when the process starts, before any
 * activity inflates its icon views.
 */
package tortatec.apps.easycleananitivirus;

import android.app.Application;

import com.beardedhen.androidbootstrap.TypefaceProvider;

public class MyApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        TypefaceProvider.registerDefaultIconSets();
    }
}
