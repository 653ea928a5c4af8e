/*
 * Robolectric tests that walk the gali/disawar and starline flows from the market or slot list,
 * through a play screen's option grid, to bids placed on the test backend, then read those bids
 * and the balance back. Tests fix the clock, the starting balance and any declared result first,
 * because the list screens derive open or closed state and shown results from them. The play
 * screen stays open while an option screen is used, so one play screen serves several options in
 * turn, and the stored bids are checked in placement order.
 */
package com.solvinor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;

import java.util.List;
import java.util.Map;

public class GaliStarlineTest extends AppTest {

    /**
     * Clicks the option row whose name cell equals the given text and returns the screen it
     * starts, cast to the given class; the play screen itself stays, so it can be used again for
     * the next option.
     */
    private static <T extends Activity> T option(Activity play, String name, Class<T> cls) {
        row(play, R.id.rvOptions, R.id.tvName, name).performClick();
        return next(play, cls);
    }

    /**
     * Types the points into the points field of the one digit row whose label matches; every other
     * digit row stays empty.
     */
    private static void points(SingleDigitActivity s, String digit, String points) {
        ((TextView) row(s, R.id.rvDigits, R.id.tvDigit, digit).findViewById(R.id.etPoints)).setText(points);
    }

    /**
     * Joins the expected and the stored game, type, number and amount into one string each, so a
     * failure shows all four fields side by side instead of stopping at the first mismatch.
     */
    private static void assertBid(Map<String, String> bid, String game, String type, String number, String amount) {
        assertEquals(game + " " + type + " " + number + " " + amount, bid.get("game") + " " + bid.get("bet_type")
                + " " + bid.get("bet_number") + " " + bid.get("bet_amount"));
    }

    @Test
    public void galiDisawarLeftDigitAndJodiBids() {
        // Starting balance 1000: bids of 20 and 30 points below should leave 1000 - 50 = 950.
        loginUser(1000);
        backend.declareGaliResult("DISAWAR", "47");
        GaliDisawarActivity gali = start(GaliDisawarActivity.class);
        // Waits for both the four markets and the jodi rate, since both are read right after and
        // may arrive separately.
        waitUntil("gali markets and rates", () -> rows(gali.findViewById(R.id.rvGaliMarkets)).size() == 4
                && text(gali, R.id.tvJodiRate).equals("10 KA 950"));
        assertEquals("10 KA 95", text(gali, R.id.tvHarufRate));
        View disawar = row(gali, R.id.rvGaliMarkets, R.id.tvGameName, "DISAWAR");
        assertEquals("47", text(disawar, R.id.tvGameResult));
        assertEquals("RUNNING FOR TODAY", text(disawar, R.id.tvGameStatus));
        disawar.performClick();
        GaliDisawarPlayActivity play = next(gali, GaliDisawarPlayActivity.class);

        // LEFT DIGIT on 4 and then JODI DIGITS on 47 are both placed from the same play screen.
        SingleDigitActivity left = option(play, "LEFT DIGIT", SingleDigitActivity.class);
        points(left, "4", "20");
        submitBids(left);
        JodiDigitsActivity jodi = option(play, "JODI DIGITS", JodiDigitsActivity.class);
        setText(jodi, R.id.etJodiDigit, "47");
        setText(jodi, R.id.etJodiPoints, "30");
        click(jodi, R.id.btnAddMore);
        submitBids(jodi);

        // Bids come back in placement order: index 0 is the left digit, index 1 the jodi.
        List<Map<String, String>> bids = backend.bids(mobile);
        assertEquals(2, bids.size());
        assertBid(bids.get(0), "gali", "LEFT DIGIT", "4", "20");
        assertBid(bids.get(1), "gali", "JODI DIGITS", "47", "30");
        assertEquals("DISAWAR", bids.get(1).get("game_name"));
        assertEquals(950, backend.balance(mobile));
        // The app's own stored wallet figure must also have dropped, without tying it to the exact
        // server value.
        assertTrue(new WalletManager(play).getWalletBalance() < 1000);
    }

    @Test
    public void starlineSingleDigitAndPannaBids() {
        // At 10:30 the 10:00 AM slot has passed and the 11:00 AM slot is the running one.
        atTime(10, 30);
        loginUser(1000);
        // The declared 128 is expected to show as "128 - 1"; 1 is the last digit of 1 + 2 + 8 =
        // 11.
        backend.declareStarlineResult("10:00 AM", "128");
        StarlineActivity star = start(StarlineActivity.class);
        waitUntil("slots and rates", () -> rows(star.findViewById(R.id.rvTimeSlots)).size() == 13
                && text(star, R.id.tvSinglePannaRate).equals("10 KA 1600"));
        assertEquals("10 KA 100", text(star, R.id.tvSingleDigitRate));
        assertEquals("10 KA 10000", text(star, R.id.tvTriplePannaRate));
        View closed = row(star, R.id.rvTimeSlots, R.id.tvTime, "10:00 AM");
        assertEquals("128 - 1", text(closed, R.id.tvResult));
        assertEquals("CLOSED", text(closed, R.id.tvStatus));
        closed.findViewById(R.id.btnPlayGame).performClick();
        assertEquals("Game is Closed", toast());
        // peekNextStartedActivity leaves the queue as it is; null means the click on a closed slot
        // started nothing.
        assertNull(shadowOf(star).peekNextStartedActivity());

        View open = row(star, R.id.rvTimeSlots, R.id.tvTime, "11:00 AM");
        assertEquals("Wait...", text(open, R.id.tvResult));
        assertEquals("RUNNING NOW", text(open, R.id.tvStatus));
        open.findViewById(R.id.btnPlayGame).performClick();
        StarlinePlayActivity play = next(star, StarlinePlayActivity.class);

        SingleDigitActivity single = option(play, "SINGLE DIGIT", SingleDigitActivity.class);
        points(single, "5", "10");
        submitBids(single);
        SinglePannaActivity panna = option(play, "SINGLE PANNA", SinglePannaActivity.class);
        // Entered as 321 but expected back below as 123, so the panna's digits end up stored in
        // ascending order.
        setText(panna, R.id.etPannaDigit, "321");
        setText(panna, R.id.etPannaPoints, "20");
        click(panna, R.id.btnAddMore);
        submitBids(panna);

        List<Map<String, String>> bids = backend.bids(mobile);
        assertEquals(2, bids.size());
        assertBid(bids.get(0), "starline", "SINGLE DIGIT", "5", "10");
        assertBid(bids.get(1), "starline", "SINGLE PANNA", "123", "20");
        assertEquals("STARLINE 11:00 AM", bids.get(1).get("game_name"));
        // 1000 - (10 + 20) = 970.
        assertEquals(970, backend.balance(mobile));
    }

    @Test
    public void closedMarketsAndServerRefusals() {
        // At noon DISAWAR is already closed for the day while GALI still accepts bids.
        atTime(12, 0);
        loginUser(1000);
        GaliDisawarActivity gali = start(GaliDisawarActivity.class);
        waitUntil("gali markets", () -> rows(gali.findViewById(R.id.rvGaliMarkets)).size() == 4);
        View disawar = row(gali, R.id.rvGaliMarkets, R.id.tvGameName, "DISAWAR");
        assertEquals("CLOSED FOR TODAY", text(disawar, R.id.tvGameStatus));
        disawar.performClick();
        assertEquals("DISAWAR is closed for today", toast());
        assertNull(shadowOf(gali).peekNextStartedActivity());

        // Under 10 points: the server's refusal is shown and nothing is charged.
        row(gali, R.id.rvGaliMarkets, R.id.tvGameName, "GALI").performClick();
        SingleDigitActivity left = option(next(gali, GaliDisawarPlayActivity.class), "RIGHT DIGIT", SingleDigitActivity.class);
        points(left, "3", "5");
        // Submit and confirm are clicked one by one and the refusal toast is awaited; 5 points is
        // under the 10-point minimum the server enforces.
        click(left, R.id.btnSubmit);
        confirmBids();
        waitForToast("Minimum bid amount is 10");

        // A starline slot opened while running but submitted after its time is refused by the server.
        StarlinePlayActivity play = start(StarlinePlayActivity.class, new Intent().putExtra("game_id", 4)
                .putExtra("game_name", "STARLINE 01:00 PM").putExtra("open_time", "01:00 PM"));
        SingleDigitActivity late = option(play, "SINGLE DIGIT", SingleDigitActivity.class);
        points(late, "7", "10");
        // Moving the clock past the slot's time between filling and submitting leaves only the
        // server's check to catch the late bid.
        atTime(13, 30);
        click(late, R.id.btnSubmit);
        confirmBids();
        waitForToast("Betting is closed for this slot");
        // Neither refused submission was stored or charged: no bids and the full 1000 left.
        assertTrue(backend.bids(mobile).isEmpty());
        assertEquals(1000, backend.balance(mobile));
    }
}
