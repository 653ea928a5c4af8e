/*
 * Stand-in for the OneSignal push SDK, compiled with the app. The real SDK (com.onesignal:OneSignal
 * 5.1.20) is served, but its push module needs Firebase Cloud Messaging and Google Play services, and
 * its core alone throws on getNotifications(). Push is an outside service: this keeps only the members
 * the app calls. It keeps the user logged in, has no push subscription and grants no permission.
 */
package com.onesignal;

import android.content.Context;

import java.util.UUID;

import kotlin.coroutines.Continuation;

public final class OneSignal {
    private static String appId;
    private static String externalId;
    private static final User USER = new User();
    private static final Notifications NOTIFICATIONS = new Notifications();

    private OneSignal() {
    }

    public static void initWithContext(Context context, String appId) {
        OneSignal.appId = appId;
    }

    public static void login(String externalId) {
        requireInit();
        OneSignal.externalId = externalId;
        // This id is a name-based UUID of app id and external id, so the same pair always gives
        // the same id; the real SDK gets it from its backend.
        USER.onesignalId = UUID.nameUUIDFromBytes((appId + ":" + externalId).getBytes()).toString();
    }

    public static void logout() {
        requireInit();
        externalId = null;
        USER.onesignalId = null;
    }

    public static User getUser() {
        requireInit();
        return USER;
    }

    public static Notifications getNotifications() {
        requireInit();
        return NOTIFICATIONS;
    }

    private static void requireInit() {
        if (appId == null) throw new IllegalStateException("Must call 'initWithContext' before use");
    }

    public static final class User {
        private String onesignalId;
        private final PushSubscription pushSubscription = new PushSubscription();

        public String getOnesignalId() {
            return onesignalId;
        }

        public PushSubscription getPushSubscription() {
            return pushSubscription;
        }
    }

    public static final class PushSubscription {
        /** No push service here, so there is never a subscription id. */
        public String getId() {
            return null;
        }
    }

    public static final class Notifications {
        /** Answers the continuation at once: without a push service no permission is granted. */
        public Object requestPermission(boolean fallbackToSettings, Continuation<? super Boolean> continuation) {
            continuation.resumeWith(Boolean.FALSE);
            return Boolean.FALSE;
        }
    }
}
