/*
 * Keeps a static reference to the running Application so code without a Context can reach
 * resources.
 */
package com.melrelix.mtmodulekit.app;

import android.app.Application;

/**
 * The app's Application; adapters read strings and colours through the running instance.
 */
public class MyApplication extends Application {

    private static MyApplication instance;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set when the process starts; getInstance returns null until this has run.
        instance = this;
    }

    public static MyApplication getInstance() {
        return instance;
    }
}
