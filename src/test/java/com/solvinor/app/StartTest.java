/*
 * Checks the launch path. MainActivity shows a splash for three seconds of main-looper time and
 * asks the backend for an update, then either opens Login or shows an update dialog. The backend's
 * latest version decides the dialog: when the update is forced, Later is hidden and Update Now
 * opens a download link and ends the screen.
 */
package com.solvinor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

public class StartTest extends AppTest {

    @Test
    public void splashThenUpdateCheckThenLogin() {
        MainActivity main = start(MainActivity.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Login login = next(main, Login.class);
        assertTrue(main.isFinishing());
    }

    @Test
    public void newerVersionShowsUpdateNoticeLaterGoesOnForcedHasNoLater() {
        try {
            // The test expects 2.0 to count as newer than the installed app; because the update is
            // not forced, Later is offered.
            backend.setLatestVersion("2.0", false);
            MainActivity main = start(MainActivity.class);
            AlertDialog dialog = updateDialog(main, null);
            assertEquals("Update Now", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
            assertEquals("Later", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            next(main, Login.class);

            backend.setLatestVersion("2.0", true);
            MainActivity forced = start(MainActivity.class);
            // Passing the first dialog makes the wait skip it, since getLatestAlertDialog keeps
            // returning it until a new one is shown.
            AlertDialog forcedDialog = updateDialog(forced, dialog);
            assertEquals(View.GONE, forcedDialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());
            forcedDialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            Intent download = shadowOf(forced).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, download.getAction());
            // Only the download intent is started, not Login.
            assertNull(shadowOf(forced).getNextStartedActivity());
            assertTrue(forced.isFinishing());
        } finally {
            // Restored even if an assertion fails, so later tests on the same backend see no
            // update.
            backend.setLatestVersion("1.0", false);
        }
    }

    /** Lets the splash run out and waits for an update dialog other than the previous one. */
    private static AlertDialog updateDialog(MainActivity main, AlertDialog previous) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Waits for a showing dialog that differs from the previous one, because the latest dialog
        // Robolectric recorded may still be the old one.
        waitUntil("update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog() != previous && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getTitle().toString().contains("v2.0"));
        // While the dialog shows, MainActivity has started no other screen.
        assertNull(shadowOf(main).peekNextStartedActivity());
        return dialog;
    }
}
