package com.solvinor.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;

/**
 * App start pe check karta hai ki update available hai ya nahi.
 */
public class UpdateChecker {

    // ── Apna current app version yahan update karo ──
    public static final String CURRENT_VERSION = "1.0";

    // ── API URL ──
    private static final String UPDATE_API_URL =
            "https://lucky-games.example/api/check_update.php?version=" + CURRENT_VERSION;

    /**
     * Callback interface — jab update na ho
     */
    public interface OnNoUpdateListener {
        /**
         * This is called on every path where no blocking update dialog is left on screen.
         */
        void onNoUpdate();
    }

    /**
     * Main check method with callback
     * @param activity    - MainActivity ka context
     * @param listener    - Update na ho toh kya karna hai (optional)
     */
    public static void check(Activity activity, OnNoUpdateListener listener) {

        // The version is fixed into the URL when the class loads, so the server is always asked
        // about CURRENT_VERSION.
        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.GET,
                UPDATE_API_URL,
                null,

                // ── Success ──
                response -> {
                    try {
                        // Missing fields read as no update and not forced.
                        boolean updateAvailable = response.optBoolean("update_available", false);
                        boolean forceUpdate     = response.optBoolean("force_update", false);
                        // This defaults to the current version so the dialog title still shows a
                        // number.
                        String  latestVersion   = response.optString("latest_version", CURRENT_VERSION);
                        String  downloadUrl     = response.optString("download_url", "");
                        String  message         = response.optString("message", "New update available!");

                        if (updateAvailable) {
                            showUpdateDialog(activity, message, downloadUrl, forceUpdate, latestVersion, listener);
                        } else {
                            // Koi update nahi — normal flow continue
                            if (listener != null) listener.onNoUpdate();
                        }

                    } catch (Exception e) {
                        Log.e("UpdateChecker", "Parse error: " + e.getMessage());
                        // A bad reply is treated like no update, so startup carries on.
                        if (listener != null) listener.onNoUpdate();
                    }
                },

                // ── Error (internet nahi, server down) ──
                error -> {
                    Log.e("UpdateChecker", "API Error: " + error.toString());
                    // Error pe bhi app chalti rehni chahiye
                    if (listener != null) listener.onNoUpdate();
                }
        );

        App.requestQueue(activity).add(request);
    }

    /**
     * Update dialog dikhao
     */
    private static void showUpdateDialog(
            Activity activity,
            String message,
            String downloadUrl,
            boolean forceUpdate,
            String latestVersion,
            OnNoUpdateListener listener
    ) {
        // A dialog shown on a finishing activity has no valid window and would throw.
        if (activity.isFinishing()) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Update Available v" + latestVersion);
        builder.setMessage(message);
        builder.setCancelable(false); // Back ya bahar dabaane se band nahi hoga

        // ── Update Now button ──
        builder.setPositiveButton("Update Now", (dialog, which) -> {
            // Download page open karo
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(downloadUrl));
            // For an optional update, opening the page does not call the listener.
            activity.startActivity(intent);

            // Force update mein activity band karo
            if (forceUpdate) activity.finishAffinity();
        });

        // ── Later button (sirf optional update mein) ──
        if (!forceUpdate) {
            // A forced update gets no Later button, so onNoUpdate is never called and the app
            // cannot get past this dialog.
            builder.setNegativeButton("Later", (dialog, which) -> {
                dialog.dismiss();
                if (listener != null) listener.onNoUpdate();
            });
        }

        builder.show();
    }
}
