package com.solvinor.app;

import android.app.Application;
import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.onesignal.OneSignal;

public class App extends Application {
    private RequestQueue requestQueue;

    @Override
    public void onCreate() {
        super.onCreate();
        // OneSignal needs its context before Home calls login
        OneSignal.initWithContext(this, getString(R.string.onesignal_app_id));
    }

    /** The app's one Volley queue: a queue made for each request starts worker threads that never stop. */
    public static RequestQueue requestQueue(Context context) {
        // The cast requires App to be this process's application class. The queue is made on first
        // use and reused after that.
        App app = (App) context.getApplicationContext();
        if (app.requestQueue == null) app.requestQueue = Volley.newRequestQueue(app);
        return app.requestQueue;
    }
}
