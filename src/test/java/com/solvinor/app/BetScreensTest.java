/*
 * Drives each bet-entry screen reached from KALYAN's play grid through Robolectric against the
 * test backend, and checks what gets recorded and charged. Most tests log in with 1000 points and
 * build bids with the screen's own controls. onePlacedRestStay then places only the cheapest bid,
 * and placed submits the rest and compares every recorded bet type, session, market, number and
 * amount. Other tests cover refusals made on the phone or by the backend, how panna entries are
 * validated and stored, and how OPEN disappears once the open time passes.
 */
package com.solvinor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/** The single, jodi and panna bet screens, opened from KALYAN's grid (04:00–06:00 PM). */
public class BetScreensTest extends AppTest {

    /** Submits, confirms, waits for the screen to finish, then checks what the stand-in recorded and charged. */
    private void placed(Activity screen, String type, String session, int balance, String... bids) {
        submitBids(screen);
        // The count covers both submissions, the cheapest bid placed earlier by onePlacedRestStay
        // and the rest placed now, so bids must list every bid of the test.
        waitUntil("every bid recorded", () -> backend.bids(mobile).size() == bids.length);
        List<String> got = new ArrayList<>();
        for (Map<String, String> b : backend.bids(mobile)) {
            assertEquals(type, b.get("bet_type"));
            assertEquals(session, b.get("session"));
            assertEquals("KALYAN", b.get("game_name"));
            // Each bid is reduced to number:amount, e.g. 47:25, to match the strings the callers
            // pass.
            got.add(b.get("bet_number") + ":" + b.get("bet_amount"));
        }
        // Both lists are sorted because the order in which the backend returns bids is not part of
        // what is checked.
        Collections.sort(got);
        List<String> want = new ArrayList<>(Arrays.asList(bids));
        Collections.sort(want);
        assertEquals(want, got);
        assertEquals(balance, backend.balance(mobile));
        // On the phone's wallet, only a drop below the 1000 that every caller starts with is
        // checked, not its exact value.
        assertTrue(new WalletManager(RuntimeEnvironment.getApplication()).getWalletBalance() < 1000);
    }

    /**
     * Types a number and its points and presses Add More; whether a row is added is left to the
     * screen's own checks, which the refusal tests rely on.
     */
    private static void add(Activity s, int digitField, String number, int pointsField, String points) {
        setText(s, digitField, number);
        setText(s, pointsField, points);
        click(s, R.id.btnAddMore);
    }

    private static List<String> listed(Activity s, int list) {
        List<String> out = new ArrayList<>();
        for (View row : rows(s.findViewById(list))) out.add(text(row, R.id.tvBetDigit));
        return out;
    }

    /**
     * A refused submission must leave no recorded bid, the backend balance as given, and the
     * screen still open.
     */
    private void nothingRecorded(Activity s, int balance) {
        assertTrue(backend.bids(mobile).isEmpty());
        assertEquals(balance, backend.balance(mobile));
        assertFalse(s.isFinishing());
    }

    @Test
    public void singleDigit() {
        loginUser(1000);
        SingleDigitActivity s = kalyan("SINGLE", SingleDigitActivity.class);
        // Rows are laid out one per digit, so indexes 3 and 7 take the points for digits 3 and 7,
        // as the recorded 3:20 and 7:15 show.
        List<View> rows = rows(s.findViewById(R.id.rvDigits));
        ((EditText) rows.get(3).findViewById(R.id.etPoints)).setText("20");
        ((EditText) rows.get(7).findViewById(R.id.etPoints)).setText("15");
        assertEquals("35", text(s, R.id.tvTotalPoints));
        // The 15 on digit 7 is placed first, so the backend then holds 1000 - 15 = 985.
        onePlacedRestStay(s, 15);
        // Submitting the remaining 20 on digit 3 leaves 985 - 20 = 965.
        placed(s, "SINGLE", "open", 965, "3:20", "7:15");
    }

    @Test
    public void singleBulk() {
        loginUser(1000);
        SingleBulkActivity s = kalyan("SINGLE BULK DIGITS", SingleBulkActivity.class);
        setText(s, R.id.etBulkPoints, "10");
        // Each tap adds the bulk points to that digit, so two taps on 4 give 4:20 and one tap on 9
        // gives 9:10, a total of 30.
        click(s, R.id.layout_4);
        click(s, R.id.layout_4);
        click(s, R.id.layout_9);
        assertEquals("30", text(s, R.id.tvTotalPoints));
        onePlacedRestStay(s, 10);
        placed(s, "SINGLE BULK DIGITS", "open", 970, "4:20", "9:10");
    }

    @Test
    public void jodiDigits() {
        loginUser(1000);
        JodiDigitsActivity s = kalyan("JODI DIGITS", JodiDigitsActivity.class);
        add(s, R.id.etJodiDigit, "47", R.id.etJodiPoints, "25");
        add(s, R.id.etJodiDigit, "05", R.id.etJodiPoints, "10");
        // The jodi added last, 05, is listed first.
        assertEquals(Arrays.asList("05", "47"), listed(s, R.id.rvJodiList));
        onePlacedRestStay(s, 10);
        // 25 + 10 = 35 is charged in all, leaving 965.
        placed(s, "JODI DIGITS", "open", 965, "47:25", "05:10");
    }

    @Test
    public void jodiBulk() {
        loginUser(1000);
        JodiBulkActivity s = kalyan("JODI BULK", JodiBulkActivity.class);
        setText(s, R.id.etBulkPoints, "10");
        // Typing two digits into the entry adds that jodi at once with the bulk points and clears
        // the field, so no Add button is pressed.
        setText(s, R.id.etJodiEntry, "38");
        setText(s, R.id.etJodiEntry, "91");
        assertEquals("", text(s, R.id.etJodiEntry));
        assertEquals(Arrays.asList("91", "38"), listed(s, R.id.rvJodiList));
        onePlacedRestStay(s, 10);
        placed(s, "JODI BULK", "open", 980, "38:10", "91:10");
    }

    @Test
    public void singlePanna() {
        loginUser(1000);
        SinglePannaActivity s = kalyan("SINGLE PANNA", SinglePannaActivity.class);
        add(s, R.id.etPannaDigit, "127", R.id.etPannaPoints, "30");
        add(s, R.id.etPannaDigit, "128", R.id.etPannaPoints, "10");
        onePlacedRestStay(s, 10);
        placed(s, "SINGLE PANNA", "open", 960, "127:30", "128:10");
    }

    @Test
    public void singlePannaBulk() {
        loginUser(1000);
        SinglePannaBulkActivity s = kalyan("SINGLE PANNA BULK", SinglePannaBulkActivity.class);
        setText(s, R.id.etBulkPoints, "10");
        // One tap adds the twelve single pannas whose digit sum ends in 1, e.g. 489 with 4 + 8 + 9
        // = 21, each at the bulk points.
        click(s, R.id.btnBulk_1);
        assertEquals("12", text(s, R.id.tvTotalBids));
        onePlacedRestStay(s, 10);
        // Twelve bids of 10 points leave 1000 - 120 = 880.
        placed(s, "SINGLE PANNA BULK", "open", 880, "128:10", "137:10", "146:10", "236:10", "245:10", "290:10",
                "380:10", "470:10", "489:10", "560:10", "579:10", "678:10");
    }

    @Test
    public void doublePanna() {
        loginUser(1000);
        DoublePannaActivity s = kalyan("DOUBLE PANNA", DoublePannaActivity.class);
        add(s, R.id.etPannaDigit, "112", R.id.etPannaPoints, "40");
        add(s, R.id.etPannaDigit, "113", R.id.etPannaPoints, "10");
        onePlacedRestStay(s, 10);
        placed(s, "DOUBLE PANNA", "open", 950, "112:40", "113:10");
    }

    @Test
    public void doublePannaBulk() {
        loginUser(1000);
        DoublePannaBulkActivity s = kalyan("DOUBLE PANNA BULK", DoublePannaBulkActivity.class);
        setText(s, R.id.etBulkPoints, "10");
        // Each of the nine double pannas added for 0 has a repeated digit and a digit sum ending
        // in 0, e.g. 668 with 20; nine at 10 points make the 90 total.
        click(s, R.id.btnBulk_0);
        assertEquals("90", text(s, R.id.tvTotalPoints));
        onePlacedRestStay(s, 10);
        placed(s, "DOUBLE PANNA BULK", "open", 910, "118:10", "226:10", "334:10", "244:10", "550:10", "668:10",
                "677:10", "488:10", "299:10");
    }

    @Test
    public void triplePanna() {
        loginUser(1000);
        TriplePannaActivity s = kalyan("TRIPLE PANNA", TriplePannaActivity.class);
        add(s, R.id.etPannaDigit, "555", R.id.etPannaPoints, "50");
        add(s, R.id.etPannaDigit, "444", R.id.etPannaPoints, "10");
        onePlacedRestStay(s, 10);
        placed(s, "TRIPLE PANNA", "open", 940, "555:50", "444:10");
    }

    @Test
    public void triplePannaBulk() {
        loginUser(1000);
        TriplePannaBulkActivity s = kalyan("TRIPLE PANNA BULK", TriplePannaBulkActivity.class);
        setText(s, R.id.etBulkPoints, "10");
        click(s, R.id.btnBulk_2);
        // Waiting for the first tap's toast confirms that 444 is in before 0 adds 000.
        waitForToast("Added Triple Panna 444");
        click(s, R.id.btnBulk_0);
        onePlacedRestStay(s, 10);
        placed(s, "TRIPLE PANNA BULK", "open", 980, "444:10", "000:10");
    }

    @Test
    public void minimumTenPointsRefused() {
        loginUser(1000);
        JodiDigitsActivity jodi = kalyan("JODI DIGITS", JodiDigitsActivity.class);
        // Nine points is one short of the minimum; the jodi screen answers with a toast and adds
        // no row.
        add(jodi, R.id.etJodiDigit, "47", R.id.etJodiPoints, "9");
        waitForToast("Minimum 10 points");
        assertTrue(listed(jodi, R.id.rvJodiList).isEmpty());

        SinglePannaActivity sp = kalyan("SINGLE PANNA", SinglePannaActivity.class);
        add(sp, R.id.etPannaDigit, "127", R.id.etPannaPoints, "5");
        // Single panna shows the same refusal as an error on the points field instead of a toast.
        assertEquals("Minimum 10 points", ((EditText) sp.findViewById(R.id.etPannaPoints)).getError().toString());
        assertTrue(listed(sp, R.id.rvPannaList).isEmpty());

        TriplePannaBulkActivity tpb = kalyan("TRIPLE PANNA BULK", TriplePannaBulkActivity.class);
        // On the bulk screen the points are checked when a bulk button is tapped, before any panna
        // is added.
        setText(tpb, R.id.etBulkPoints, "5");
        click(tpb, R.id.btnBulk_0);
        waitForToast("Minimum 10 points required");
        assertTrue(listed(tpb, R.id.rvPannaList).isEmpty());

        // Single digit has no check of its own: the stand-in's refusal is shown and nothing is charged.
        SingleDigitActivity sd = kalyan("SINGLE", SingleDigitActivity.class);
        ((EditText) rows(sd.findViewById(R.id.rvDigits)).get(2).findViewById(R.id.etPoints)).setText("5");
        click(sd, R.id.btnSubmit);
        confirmBids();
        waitForToast("Minimum bid amount is 10");
        nothingRecorded(sd, 1000);
    }

    @Test
    public void insufficientBalanceRefused() {
        // 15 points are enough for one bid of 10 but not for two.
        loginUser(15);
        SingleBulkActivity bulk = kalyan("SINGLE BULK DIGITS", SingleBulkActivity.class);
        setText(bulk, R.id.etBulkPoints, "10");
        click(bulk, R.id.layout_1);
        click(bulk, R.id.layout_2);
        // No confirmBids follows, because 2 × 10 = 20 exceeds the 15 held and the screen refuses
        // without the dialog.
        click(bulk, R.id.btnSubmit);
        waitForToast("Insufficient balance");
        nothingRecorded(bulk, 15);
        // Clears the last toast so the next waitForToast cannot be satisfied by the one just
        // shown.
        ShadowToast.reset();

        DoublePannaBulkActivity dpb = kalyan("DOUBLE PANNA BULK", DoublePannaBulkActivity.class);
        setText(dpb, R.id.etBulkPoints, "10");
        // The pannas added for 5 cost more than 15 in total, so Submit is refused the same way.
        click(dpb, R.id.btnBulk_5);
        click(dpb, R.id.btnSubmit);
        waitForToast("Insufficient balance");
        nothingRecorded(dpb, 15);
        ShadowToast.reset();

        // The wallet on the phone says 15 but the stand-in holds 5: its refusal is shown.
        backend.setBalance(mobile, 5);
        SinglePannaActivity sp = kalyan("SINGLE PANNA", SinglePannaActivity.class);
        add(sp, R.id.etPannaDigit, "127", R.id.etPannaPoints, "10");
        // One bid of 10 passes the phone's check against its wallet of 15, so the dialog appears
        // and the request reaches the backend.
        click(sp, R.id.btnSubmit);
        confirmBids();
        waitForToast("Insufficient balance");
        nothingRecorded(sp, 5);
    }

    @Test
    public void pannaBuilding() {
        loginUser(1000);
        SinglePannaActivity sp = kalyan("SINGLE PANNA", SinglePannaActivity.class);
        // Entries are stored with their digits in ascending order and 0 counted as the highest, so
        // 352 is listed as 235 and 901 as 190; 550 is refused for its repeated digit.
        add(sp, R.id.etPannaDigit, "352", R.id.etPannaPoints, "10");
        add(sp, R.id.etPannaDigit, "901", R.id.etPannaPoints, "10");
        add(sp, R.id.etPannaDigit, "550", R.id.etPannaPoints, "10");
        assertEquals("Invalid Single Panna (digits must be unique)", ((EditText) sp.findViewById(R.id.etPannaDigit)).getError().toString());
        add(sp, R.id.etPannaDigit, "12", R.id.etPannaPoints, "10");
        assertEquals("Enter 3 digits", ((EditText) sp.findViewById(R.id.etPannaDigit)).getError().toString());
        assertEquals(Arrays.asList("190", "235"), listed(sp, R.id.rvPannaList));

        DoublePannaActivity dp = kalyan("DOUBLE PANNA", DoublePannaActivity.class);
        // A double panna needs exactly two equal digits: 311 becomes 113 and 001 becomes 100,
        // while 123 and 777 are left out of the list.
        add(dp, R.id.etPannaDigit, "311", R.id.etPannaPoints, "10");
        add(dp, R.id.etPannaDigit, "001", R.id.etPannaPoints, "10");
        add(dp, R.id.etPannaDigit, "123", R.id.etPannaPoints, "10");
        waitForToast("Invalid Double Panna");
        add(dp, R.id.etPannaDigit, "777", R.id.etPannaPoints, "10");
        assertEquals(Arrays.asList("100", "113"), listed(dp, R.id.rvPannaList));

        TriplePannaActivity tp = kalyan("TRIPLE PANNA", TriplePannaActivity.class);
        // 772 is refused because a triple panna needs all three digits equal.
        add(tp, R.id.etPannaDigit, "772", R.id.etPannaPoints, "10");
        waitForToast("Invalid Triple Panna");
        add(tp, R.id.etPannaDigit, "000", R.id.etPannaPoints, "10");
        assertEquals(Arrays.asList("000"), listed(tp, R.id.rvPannaList));
    }

    @Test
    public void openSessionDroppedAfterOpenTime() {
        loginUser(1000);
        // 16:30 is past KALYAN's 04:00 PM open but before its 06:00 PM close.
        atTime(16, 30);
        Class<?>[] screens = {SingleDigitActivity.class, SingleBulkActivity.class, SinglePannaActivity.class,
                SinglePannaBulkActivity.class, DoublePannaActivity.class, DoublePannaBulkActivity.class,
                TriplePannaActivity.class, TriplePannaBulkActivity.class};
        String[] options = {"SINGLE", "SINGLE BULK DIGITS", "SINGLE PANNA", "SINGLE PANNA BULK", "DOUBLE PANNA",
                "DOUBLE PANNA BULK", "TRIPLE PANNA", "TRIPLE PANNA BULK"};
        TriplePannaActivity last = null;
        for (int i = 0; i < screens.length; i++) {
            Activity s = kalyan(options[i], screens[i].asSubclass(Activity.class));
            Spinner spinner = s.findViewById(R.id.spinnerGameType);
            assertEquals(options[i], 1, spinner.getCount());
            assertEquals("CLOSE", spinner.getSelectedItem());
            if (s instanceof TriplePannaActivity) last = (TriplePannaActivity) s;
        }
        add(last, R.id.etPannaDigit, "333", R.id.etPannaPoints, "10");
        // The bid is recorded under the close session, leaving 1000 - 10 = 990.
        placed(last, "TRIPLE PANNA", "close", 990, "333:10");

        // A screen opened before the open time still offers OPEN; once it has passed, OPEN is refused.
        atTime(15, 59);
        SingleDigitActivity sd = kalyan("SINGLE", SingleDigitActivity.class);
        assertEquals("OPEN", ((Spinner) sd.findViewById(R.id.spinnerGameType)).getSelectedItem());
        ((EditText) rows(sd.findViewById(R.id.rvDigits)).get(1).findViewById(R.id.etPoints)).setText("10");
        // The clock passes the open time between filling in the bid and submitting; the toast
        // shows the time is checked again at Submit, before any dialog.
        atTime(16, 1);
        click(sd, R.id.btnSubmit);
        waitForToast("OPEN time is already closed. Please select CLOSE.");
        // Only the earlier close bid is recorded, and the balance stays 990.
        assertEquals(1, backend.bids(mobile).size());
        assertEquals(990, backend.balance(mobile));
    }
}
