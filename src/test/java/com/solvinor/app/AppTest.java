package com.solvinor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;


import androidx.recyclerview.widget.RecyclerView;

import com.solvinor.stub.Backend;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

/** Shared ground of the tests: the backend stand-in, a fixed time of day, a logged-in user, waiting on Volley. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    private static final Random RANDOM = new Random();
    protected Backend backend;
    protected String mobile;

    @Before
    public void startBackend() {
        backend = Backend.start();
        atTime(10, 0);
    }

    /** Makes the local time of day hours:minutes now, whatever the hour the test runs at. */
    protected static void atTime(int hours, int minutes) {
        // Milliseconds since UTC midnight.
        long now = System.currentTimeMillis() % 86_400_000L;
        // Minutes to add to UTC so that local time lands on the target, with the extra 30 s
        // rounding to the nearest minute. For example, at UTC 08:00:10 with 10:00 wanted,
        // (36,000,000 − 28,810,000 + 30,000) / 60,000 = 120, which gives GMT+02:00.
        long offset = Math.floorMod((hours * 60L + minutes) * 60_000L - now + 30_000L, 86_400_000L) / 60_000L;
        // This keeps the zone within −12:00 to +11:59. For example, 16:30 wanted at UTC 03:00
        // gives 810, which becomes −630 (GMT-10:30). Only the time of day is set, not the date.
        if (offset >= 12 * 60) offset -= 24 * 60;
        // The resulting clock is within 30 s of hours:minutes, so a check made one minute either
        // side of a limit stays on its side.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%s%02d:%02d", offset < 0 ? "-" : "+", Math.abs(offset) / 60, Math.abs(offset) % 60)));
    }

    protected static String newMobile() {
        // Ten digits starting with 7, for example 7001234567; random, so each test gets a user the
        // backend has not seen.
        return "7" + String.format("%09d", RANDOM.nextInt(1_000_000_000));
    }

    /** A registered user with that balance, logged in as the sign-in screens leave the app. */
    protected void loginUser(int balance) {
        mobile = newMobile();
        // The username is "user" plus the last four digits (7001234567 gives user4567), and the
        // PIN is 1234.
        backend.createUser(mobile, "user" + mobile.substring(6), "Test User", "1234", balance);
        // Writes the session and wallet directly rather than going through the sign-in screens.
        new SessionManager(RuntimeEnvironment.getApplication()).createLoginSession("user" + mobile.substring(6), mobile,
                backend.tokenOf(mobile), backend.userIdOf(mobile), "Test User", balance);
        new WalletManager(RuntimeEnvironment.getApplication()).setBalance(balance);
    }

    protected static <T extends Activity> T start(Class<T> cls) {
        return start(cls, new Intent());
    }

    protected static <T extends Activity> T start(Class<T> cls, Intent intent) {
        // setup() takes the activity through create, start and resume.
        T activity = Robolectric.buildActivity(cls, intent.setClass(RuntimeEnvironment.getApplication(), cls)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /** Runs the main looper until the condition holds (Volley answers on its own threads). */
    protected static void waitUntil(String what, BooleanSupplier condition) {
        // Fails after 15 s and polls every 20 ms.
        long deadline = System.currentTimeMillis() + 15_000;
        while (true) {
            // Volley replies are posted to the main looper, which Robolectric runs only when
            // idled, so it is idled on every pass.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) fail("timed out waiting for " + what);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for the activity to start another screen and starts it as the system would. */
    protected static <T extends Activity> T next(Activity from, Class<T> cls) {
        waitUntil(cls.getSimpleName() + " to start", () -> {
            Intent peek = shadowOf(from).peekNextStartedActivity();
            return peek != null && cls.getName().equals(peek.getComponent().getClassName());
        });
        // Consumes the started intent and builds the screen from it, so its extras reach the new
        // activity.
        return start(cls, shadowOf(from).getNextStartedActivity());
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected static void waitForToast(String text) {
        // Null-checked because no toast may have been shown yet.
        waitUntil("toast " + text, () -> toast() != null && toast().contains(text));
    }

    protected static String text(Activity activity, int id) {
        TextView view = activity.findViewById(id);
        assertNotNull(view);
        return view.getText().toString();
    }

    protected static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    protected static void setText(Activity activity, int id, String value) {
        ((TextView) activity.findViewById(id)).setText(value);
    }

    /** Opens a market's play grid as Home's row does, taps the option and returns the screen it starts. */
    protected static <T extends Activity> T openOption(int gameId, String market, String open, String close, String option, Class<T> cls) {
        GamePlayActivity play = start(GamePlayActivity.class, new Intent().putExtra("game_id", gameId).putExtra("game_name", market)
                .putExtra("open_time", open).putExtra("close_time", close));
        row(play, R.id.rvOptions, R.id.tvName, option).performClick();
        return next(play, cls);
    }

    /** Opens an option of KALYAN's grid (market 6, open 04:00 PM, close 06:00 PM). */
    protected static <T extends Activity> T kalyan(String option, Class<T> cls) {
        return openOption(6, "KALYAN", "04:00 PM", "06:00 PM", option, cls);
    }

    /** Home of the logged-in user, once its market list has loaded. */
    protected static Home homeWithMarkets() {
        Home home = start(Home.class);
        waitUntil("markets", () -> ((RecyclerView) home.findViewById(R.id.rvGames)).getAdapter().getItemCount() == 9);
        return home;
    }

    /** The row of a list whose view {@code id} shows {@code label}. */
    protected static View row(Activity activity, int list, int id, String label) {
        for (View row : rows(activity.findViewById(list))) {
            if (label.equals(text(row, id))) return row;
        }
        throw new AssertionError(label + " not listed");
    }

    /** Every row of a list, laid out at once as on a tall screen. */
    protected static List<View> rows(RecyclerView list) {
        // An exact measure 100,000 px tall makes the RecyclerView bind every row, not only those a
        // phone screen holds; only bound children are returned.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100_000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 100_000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) rows.add(list.getChildAt(i));
        return rows;
    }

    /** Submits a bet screen's bids through the confirmation dialog and waits for the screen to close. */
    protected static void submitBids(Activity screen) {
        click(screen, R.id.btnSubmit);
        confirmBids();
        waitUntil("the screen to finish", screen::isFinishing);
    }

    /**
     * Submits the screen's bids with only the cheapest one's points and a little more on the stand-in: that bid alone is
     * placed, charged on the phone and dropped from the screen's bids; the screen stays open with the rest. Then the
     * stand-in gets back what it had less that bid, so the rest can be submitted as usual.
     */
    protected void onePlacedRestStay(Activity screen, int cheapest) {
        int total = Integer.parseInt(text(screen, R.id.tvTotalPoints));
        WalletManager wallet = new WalletManager(screen);
        int before = wallet.getWalletBalance();
        int bids = backend.bids(mobile).size();
        // Cheapest plus 4 covers the cheapest bid but leaves less than 10 after it, so no other
        // bid fits. With bids of 20 and 15, the backend holds 19, the 15 is placed and 4 remains.
        backend.setBalance(mobile, cheapest + 4);
        click(screen, R.id.btnSubmit);
        confirmBids();
        // The phone is charged only for the placed bid.
        waitUntil("the placed bid charged", () -> wallet.getWalletBalance() == before - cheapest);
        assertEquals(bids + 1, backend.bids(mobile).size());
        assertEquals(String.valueOf(total - cheapest), text(screen, R.id.tvTotalPoints));
        assertFalse(screen.isFinishing());
        // Brings the backend back in line with the phone's wallet, for example 1000 − 15 = 985.
        backend.setBalance(mobile, before - cheapest);
    }

    /** Presses Submit on the shared bid confirmation dialog. */
    protected static void confirmBids() {
        // Takes the latest dialog, so the Submit press must have opened it.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no confirmation dialog", dialog);
        dialog.findViewById(R.id.btnConfirmSubmit).performClick();
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertNotNull(view);
        view.performClick();
        // Runs what the click posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
