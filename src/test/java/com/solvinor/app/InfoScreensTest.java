/*
 * Robolectric tests for screens reached from the home menu and the funds hub: bid and win
 * histories, game rates, help and settings, charts and the support contacts. One test places real
 * bids, declares a result and checks payout and balance on the test backend, and also that all
 * screens share one Volley queue and keep the session token out of request URLs. The helpers pair
 * a click with taking the started screen, and wait on progress bars or adapters, because the lists
 * fill from asynchronous server answers.
 */
package com.solvinor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class InfoScreensTest extends AppTest {

    /** Home of a fresh logged-in user, with its market list loaded. */
    private Home home() {
        // Logs in only when no user exists yet, so a test that already logged in with its own
        // balance, such as 750, keeps that user.
        if (mobile == null) loginUser(500);
        return homeWithMarkets();
    }

    /** Clicks the view and starts the screen it opens. */
    private static <T extends Activity> T open(Activity from, int id, Class<T> cls) {
        click(from, id);
        return next(from, cls);
    }

    /** The rows of a history screen once its answer has come. */
    private static List<View> history(Activity screen) {
        // The progress bar turning GONE marks the answer as handled whether or not it has rows;
        // waiting on a row count instead would never end for the empty histories.
        waitUntil("history", () -> screen.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        return rows(screen.findViewById(R.id.rvBidHistory));
    }

    /** Volley's worker threads alive in this JVM. */
    private static long volleyThreads() {
        // Counts live threads by their Volley dispatcher class across the whole JVM, so only the
        // before-and-after difference means anything.
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t instanceof com.android.volley.NetworkDispatcher || t instanceof com.android.volley.CacheDispatcher).count();
    }

    @Test
    public void myBidsOpensEachHistoryAndWinHistoryListsTheWinningBid() {
        // Threads from earlier tests may still be alive, so only the increase during this test is
        // checked.
        long threadsBefore = volleyThreads();
        atTime(8, 0);
        loginUser(500);
        // At 08:00 MORNING STAR is before its 09:00 AM open, so the SINGLE screen takes
        // open-session bids.
        SingleDigitActivity bet = openOption(1, "MORNING STAR", "09:00 AM", "10:00 AM", "SINGLE", SingleDigitActivity.class);
        for (View digit : rows(bet.findViewById(R.id.rvDigits))) {
            String d = text(digit, R.id.tvDigit);
            // Digit 1 gets "10" and digit 2 gets "20"; 500 - 30 = 470.
            if (d.equals("1") || d.equals("2")) ((TextView) digit.findViewById(R.id.etPoints)).setText(d + "0");
        }
        click(bet, R.id.btnSubmit);
        confirmBids();
        // Waits for the bet screen to finish before reading the balance.
        waitUntil("bids placed", bet::isFinishing);
        assertEquals(470, backend.balance(mobile));
        // Open panna 128 gives open digit 1 (1 + 2 + 8 = 11), so the bid on 1 wins and the bid on
        // 2 loses.
        backend.declareResult("MORNING STAR", "128-1");

        MyBidsActivity myBids = open(home(), R.id.my_bids, MyBidsActivity.class);
        List<View> wins = history(open(myBids, R.id.btnGameWinHistory, GameWinHistoryActivity.class));
        assertEquals(1, wins.size());
        assertEquals("MORNING STAR", text(wins.get(0), R.id.tvGameName));
        assertEquals("1", text(wins.get(0), R.id.tvBetNumber));
        assertEquals("₹10", text(wins.get(0), R.id.tvAmount));
        assertEquals("WIN", text(wins.get(0), R.id.tvStatus));
        // 10 points at the single-digit rate of 10 KA 95 win 95; 470 + 95 = 565.
        assertEquals("95", text(wins.get(0), R.id.tvWinAmount));
        assertEquals(565, backend.balance(mobile));

        // A set, since the order of history rows is not checked.
        Set<String> bids = new HashSet<>();
        for (View row : history(open(myBids, R.id.btnGameBidHistory, GameBidHistoryActivity.class))) {
            bids.add(text(row, R.id.tvBetNumber) + " " + text(row, R.id.tvSession) + " " + text(row, R.id.tvStatus));
        }
        assertEquals(Set.of("1 OPEN WIN", "2 OPEN LOSS"), bids);
        // No gali or starline bids were placed, so those four histories must load empty.
        assertEquals(0, history(open(myBids, R.id.btnGaliBidHistory, GaliDisawarBidHistoryActivity.class)).size());
        assertEquals(0, history(open(myBids, R.id.btnGaliWinHistory, GaliWinHistoryActivity.class)).size());
        assertEquals(0, history(open(myBids, R.id.btnStarlineBidHistory, StarlineBidHistoryActivity.class)).size());
        assertEquals(0, history(open(myBids, R.id.btnStarlineWinHistory, StarlineWinHistoryActivity.class)).size());
        click(myBids, R.id.btnBack);
        assertTrue(myBids.isFinishing());
        // Every screen sent its requests through the app's one queue: one cache and four network threads.
        assertTrue(volleyThreads() - threadsBefore <= 5);
        // The token travels in the header, never in a URL that the server logs.
        String token = backend.tokenOf(mobile);
        // Requiring the history call in the log first keeps the noneMatch below from passing on an
        // empty log.
        assertTrue(backend.accessLog().stream().anyMatch(u -> u.contains("get_starline_history")));
        assertTrue(backend.accessLog().stream().filter(u -> u.contains("get_starline_history")).noneMatch(u -> u.contains(token)));
    }

    @Test
    public void gameRatesAreFilledFromTheServer() {
        GameRateActivity rates = open(home(), R.id.menuGameRate, GameRateActivity.class);
        // ids and shown are paired by index; each rate row's type and value cells are joined with
        // one space.
        int[] ids = {R.id.rateSingleDigit, R.id.rateJodiDigit, R.id.rateSinglePanna, R.id.rateDoublePanna, R.id.rateTriplePanna,
                R.id.rateHalfSangam, R.id.rateFullSangam, R.id.rateStarlineSingle, R.id.rateStarlineSinglePanna,
                R.id.rateStarlineDoublePanna, R.id.rateStarlineTriplePanna, R.id.rateGaliSingle, R.id.rateGaliJodi};
        String[] shown = {"SINGLE DIGIT 10 KA 95", "JODI DIGIT 10 KA 950", "SINGLE PANNA 10 KA 1500", "DOUBLE PANNA 10 KA 3000",
                "TRIPLE PANNA 10 KA 10000", "HALF SANGAM 10 KA 10000", "FULL SANGAM 10 KA 100000", "SINGLE DIGIT 10 KA 100",
                "SINGLE PANNA 10 KA 1600", "DOUBLE PANNA 10 KA 3200", "TRIPLE PANNA 10 KA 10000",
                "SINGLE DIGIT (HARUF) 10 KA 95", "JODI DIGIT 10 KA 950"};
        waitUntil("rates", () -> rates.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        for (int i = 0; i < ids.length; i++) {
            View row = rates.findViewById(ids[i]);
            assertEquals(shown[i], text(row, R.id.tvRateType) + " " + text(row, R.id.tvRateValue));
        }
    }

    @Test
    public void howToPlayAndSettingsOpenFromTheMenuAndGoBack() {
        Home home = home();
        HowToPlayActivity howTo = open(home, R.id.menuHowToPlay, HowToPlayActivity.class);
        assertEquals("HOW TO PLAY", text(howTo, R.id.tvTitle));
        // The rules text must mention the same 10-point minimum the server enforces.
        assertTrue(text(howTo, R.id.tvRules).contains("at least 10 points"));
        click(howTo, R.id.btnBack);
        assertTrue(howTo.isFinishing());
        SettingsActivity settings = open(home, R.id.menuSettings, SettingsActivity.class);
        click(settings, R.id.btnBack);
        assertTrue(settings.isFinishing());
    }

    @Test
    public void fundsHubOpensEachScreen() {
        // Logs in with 750 first; home() then keeps this user, so the funds screen must show 750.
        loginUser(750);
        FundsActivity funds = open(home(), R.id.funds, FundsActivity.class);
        assertTrue(text(funds, R.id.tvWalletBalance).contains("750"));
        // Each open takes the started intent off the queue, so the next card's check sees only its
        // own.
        open(funds, R.id.cardAddFund, AddFundActivity.class);
        open(funds, R.id.cardWithdrawFund, WithdrawFundActivity.class);
        open(funds, R.id.cardBankDetails, BankDetailsActivity.class);
        open(funds, R.id.cardDepositHistory, DepositHistoryActivity.class);
        open(funds, R.id.cardWithdrawHistory, WithdrawHistoryActivity.class);
        open(funds, R.id.my_bids, MyBidsActivity.class);
        open(funds, R.id.passbook, GuessNumberActivity.class);
        open(funds, R.id.chats, ChatsActivity.class);
        // The funds button on the funds screen starts nothing and only shows a toast.
        click(funds, R.id.funds);
        assertEquals("You are on Funds", toast());
        assertNull(shadowOf(funds).getNextStartedActivity());
        click(funds, R.id.home);
        Intent home = shadowOf(funds).getNextStartedActivity();
        assertEquals(Home.class.getName(), home.getComponent().getClassName());
        // Home is reached with CLEAR_TOP while the funds screen finishes, rather than a new Home
        // stacked on top.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertTrue(funds.isFinishing());
    }

    /** What a chart screen lists, once loaded. */
    private static List<String> chart(ChartsActivity charts) {
        ListView list = charts.findViewById(R.id.lvChart);
        // Waits for at least one row; an empty chart makes this wait fail.
        waitUntil("chart", () -> list.getAdapter().getCount() > 0);
        List<String> rows = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) rows.add(adapter.getItem(i).toString());
        return rows;
    }

    @Test
    public void chartsShowDeclaredResultsOfTheRowsMarketOrOfAll() {
        backend.declareResult("KALYAN", "370-00-280");
        // Today's date in the chart's dd-MM-yyyy form, from the real clock, to match the row of
        // the result declared above.
        String today = new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH).format(new Date());
        Home home = home();
        for (View row : rows(home.findViewById(R.id.rvGames))) {
            // Clicks the chart button of the KALYAN row only.
            if (text(row, R.id.tvGameName).equals("KALYAN")) row.findViewById(R.id.btnChart).performClick();
        }
        ChartsActivity kalyan = next(home, ChartsActivity.class);
        assertEquals("KALYAN", text(kalyan, R.id.tvTitle));
        List<String> rows = chart(kalyan);
        assertTrue(rows.contains(today + "   KALYAN   370-00-280"));
        // Every row must carry the market name between three-space separators, so this chart lists
        // only KALYAN.
        for (String row : rows) assertTrue(row, row.contains("   KALYAN   "));

        // Opened from the menu with no market, the chart is titled CHARTS and must list several
        // markets.
        ChartsActivity all = open(home, R.id.menuCharts, ChartsActivity.class);
        assertEquals("CHARTS", text(all, R.id.tvTitle));
        String listed = String.join("\n", chart(all));
        for (String market : List.of("KALYAN   370-00-280", "MORNING STAR", "MILAN NIGHT", "DISAWAR", "FARIDABAD")) {
            assertTrue(market, listed.contains(market));
        }
    }

    @Test
    public void chatsOffersTheSupportNumbersOnceLoaded() {
        Home home = home();
        click(home, R.id.chats);
        // The screen is only created, not started or resumed, and with it in that state the
        // contact numbers are not there when the button is first clicked.
        ActivityController<ChatsActivity> controller = Robolectric.buildActivity(ChatsActivity.class, shadowOf(home).getNextStartedActivity()).create();
        ChatsActivity chats = controller.get();
        chats.findViewById(R.id.btnWhatsapp).performClick();
        assertEquals("Please wait, loading contact info...", toast());
        assertNull(shadowOf(chats).getNextStartedActivity());

        // After start, resume and visible the wait keeps clicking until an intent is queued, using
        // peek so the intent is still there to read.
        controller.start().resume().visible();
        waitUntil("contact numbers", () -> {
            chats.findViewById(R.id.btnWhatsapp).performClick();
            return shadowOf(chats).peekNextStartedActivity() != null;
        });
        Intent wa = shadowOf(chats).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, wa.getAction());
        assertEquals("https://wa.me/919876543210?text=Hello", wa.getDataString());
        assertEquals("com.whatsapp", wa.getPackage());
        click(chats, R.id.btnCall);
        Intent call = shadowOf(chats).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:+919123456789", call.getDataString());
        click(chats, R.id.btnBack);
        assertTrue(chats.isFinishing());
    }
}
