package com.solvinor.app;

import android.app.Application;

import com.onesignal.OneSignal;

public class App extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // OneSignal needs its context before Home calls login
        OneSignal.initWithContext(this, getString(R.string.onesignal_app_id));
    }
}
