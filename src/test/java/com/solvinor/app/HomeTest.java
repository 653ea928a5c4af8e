/*
 * Robolectric tests for the home screen: the profile header and wallet figure, each market row's
 * result and status as the clock moves, the menu and bottom-bar targets, the contact and share
 * intents, logout, a blocked account, and the option grid a market row opens at different times of
 * day. Results, clock and balance are set on the test backend before Home starts, since the screen
 * reads them while loading. Most checks take the started intent off Robolectric's started-activity
 * queue, so each check only sees what its own click started.
 */
package com.solvinor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

public class HomeTest extends AppTest {

    /** Home for a fresh logged-in user, with its market list loaded. */
    private Home home() {
        loginUser(500);
        return homeWithMarkets();
    }

    /**
     * Finds a market row in the games list by its name cell.
     */
    private static View row(Home home, String market) {
        return row(home, R.id.rvGames, R.id.tvGameName, market);
    }

    private static String rowText(Home home, String market, int id) {
        return text(row(home, market), id);
    }

    /** Clicks the view and returns the component the activity starts. */
    private static String opens(Activity from, int id) {
        click(from, id);
        // getNextStartedActivity removes the intent it returns, so repeated calls each see only
        // what their own click started.
        Intent started = shadowOf(from).getNextStartedActivity();
        // Returns the class name relative to the app package, such as ".ChartsActivity", or null
        // when nothing was started or the intent names no component.
        return started == null || started.getComponent() == null ? null : started.getComponent().getShortClassName();
    }

    @Test
    public void homeShowsResultsStatusByTimeAndProfile() {
        // SRIDEVI gets a full result; TIME BAZAR only its open panna and digit.
        backend.declareResult("SRIDEVI", "137-15-555");
        backend.declareResult("TIME BAZAR", "479-0");
        // One minute before SRIDEVI's 12:00 PM close, so it still shows as running.
        atTime(11, 59);
        loginUser(500);
        // The balance is changed after login and before Home starts, so the header must show what
        // the server now reports.
        backend.setBalance(mobile, 1234);
        Home home = start(Home.class);
        waitUntil("profile", () -> text(home, R.id.tvUserName).equals("Test User"));
        assertEquals(balanceText(1234), text(home, R.id.tvWalletBalance));
        assertEquals(1234, new WalletManager(home).getWalletBalance());
        assertEquals("+91 " + mobile, text(home, R.id.tvUserPhone));
        // Nine markets make the list complete; rows are read only after that.
        waitUntil("markets", () -> ((RecyclerView) home.findViewById(R.id.rvGames)).getAdapter().getItemCount() == 9);
        assertEquals("137-15-555", rowText(home, "SRIDEVI", R.id.tvGameResult));
        // The missing close digit and panna of "479-0" are shown masked with asterisks.
        assertEquals("479-0*-***", rowText(home, "TIME BAZAR", R.id.tvGameResult));
        assertEquals("RUNNING FOR TODAY", rowText(home, "SRIDEVI", R.id.tvGameStatus));
        assertEquals("CLOSED FOR TODAY", rowText(home, "MORNING STAR", R.id.tvGameStatus));
        assertEquals("OPEN BIDS: 11:00 AM", rowText(home, "SRIDEVI", R.id.tvOpenTime));
        assertEquals("CLOSE BIDS: 12:00 PM", rowText(home, "SRIDEVI", R.id.tvCloseTime));
        assertTrue(text(home, R.id.animate_text).startsWith("Welcome to Solvinor"));

        // At 12:01 a newly started Home shows SRIDEVI closed but TIME BAZAR still running, so
        // status follows each market's own close time.
        atTime(12, 1);
        Home later = start(Home.class);
        waitUntil("markets", () -> ((RecyclerView) later.findViewById(R.id.rvGames)).getAdapter().getItemCount() == 9);
        assertEquals("CLOSED FOR TODAY", rowText(later, "SRIDEVI", R.id.tvGameStatus));
        assertEquals("RUNNING FOR TODAY", rowText(later, "TIME BAZAR", R.id.tvGameStatus));
    }

    private static String balanceText(int balance) {
        // Formats with the app's own wallet string resource, so the expectation follows its
        // formatting rather than a hard-coded text.
        return RuntimeEnvironment.getApplication().getString(R.string.wallet_balance_format, balance);
    }

    @Test
    public void blockedAccountIsSentToLoginWithSessionCleared() {
        loginUser(500);
        // Blocking after login but before Home starts makes Home find the block while loading.
        backend.blockUser(mobile);
        Home home = start(Home.class);
        next(home, Login.class);
        assertTrue(home.isFinishing());
        assertTrue(toast().contains("blocked"));
        assertFalse(new SessionManager(home).isLoggedIn());
    }

    @Test
    public void menuAndBottomNavigationOpenTheirScreensAndContacts() {
        Home home = home();
        // Both the menu passbook item and the bottom passbook button are expected to open
        // GuessNumberActivity.
        assertEquals(".ChartsActivity", opens(home, R.id.menuCharts));
        assertEquals(".GuessNumberActivity", opens(home, R.id.menuPassbook));
        assertEquals(".FundsActivity", opens(home, R.id.menuFunds));
        assertEquals(".HowToPlayActivity", opens(home, R.id.menuHowToPlay));
        assertEquals(".GameRateActivity", opens(home, R.id.menuGameRate));
        assertEquals(".SettingsActivity", opens(home, R.id.menuSettings));
        assertEquals(".MyBidsActivity", opens(home, R.id.my_bids));
        assertEquals(".GuessNumberActivity", opens(home, R.id.passbook));
        assertEquals(".FundsActivity", opens(home, R.id.funds));
        assertEquals(".ChatsActivity", opens(home, R.id.chats));
        assertEquals(".StarlineActivity", opens(home, R.id.starline));
        assertEquals(".GaliDisawarActivity", opens(home, R.id.gali_disawar));
        assertEquals(".AddFundActivity", opens(home, R.id.llWallet));
        // The home button starts nothing and only shows a toast.
        assertNull(opens(home, R.id.home));
        assertEquals("You are on Home", toast());

        click(home, R.id.whatsapp);
        Intent wa = shadowOf(home).getNextStartedActivity();
        // The chat button builds a view intent for a chat link, restricted to one app package.
        assertEquals(Intent.ACTION_VIEW, wa.getAction());
        assertEquals("https://wa.me/919876543210?text=Hello", wa.getDataString());
        assertEquals("com.whatsapp", wa.getPackage());
        click(home, R.id.call);
        Intent call = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:+919123456789", call.getDataString());
        click(home, R.id.menuShare);
        // The share click starts a chooser, whose EXTRA_INTENT holds the actual send intent.
        Intent share = shadowOf(home).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Download"));

        click(home, R.id.menuLogout);
        Login login = next(home, Login.class);
        assertTrue(home.isFinishing());
        // The session is read through the Login screen's context, since Home is finishing.
        assertFalse(new SessionManager(login).isLoggedIn());
    }

    private static List<String> options(GamePlayActivity play) {
        List<String> names = new ArrayList<>();
        // Collects the option names in list order.
        for (View option : rows(play.findViewById(R.id.rvOptions))) {
            names.add(text(option, R.id.tvName));
        }
        return names;
    }

    @Test
    public void marketRowOpensOptionGridByTimeOfDay() {
        // A minute before MORNING STAR opens at 09:00 AM, all 23 options are offered, jodi and
        // sangam games included.
        atTime(8, 59);
        Home home = home();
        row(home, "MORNING STAR").performClick();
        GamePlayActivity before = next(home, GamePlayActivity.class);
        assertEquals("MORNING STAR", text(before, R.id.tvGameTitle));
        assertEquals("OPEN: 09:00 AM   |   CLOSE: 10:00 AM", text(before, R.id.tvStatusInfo));
        List<String> all = options(before);
        assertEquals(23, all.size());
        assertTrue(all.containsAll(List.of("SINGLE", "JODI DIGITS", "TRIPLE PANNA BULK", "ODD EVEN", "FULL SANGAM")));

        // After the open time the same Home, whose list loaded at 8:59, still starts the play
        // screen, which now offers only the 13 close-session options.
        atTime(9, 1);
        row(home, "MORNING STAR").performClick();
        GamePlayActivity open = next(home, GamePlayActivity.class);
        assertTrue(text(open, R.id.tvStatusInfo).contains("Only CLOSE bids"));
        List<String> closeOnly = options(open);
        assertEquals(13, closeOnly.size());
        assertTrue(closeOnly.containsAll(List.of("SINGLE", "SINGLE PANNA", "TRIPLE PANNA BULK", "SP MOTOR")));
        // Games that need the open session must be absent; the name serves as the failure message.
        for (String name : List.of("JODI DIGITS", "JODI BULK", "RED BRACKET", "ODD EVEN", "HALF SANGAM A", "FULL SANGAM")) {
            assertFalse(name, closeOnly.contains(name));
        }

        // After the 10:00 AM close the play screen still opens from the old list but shows its
        // closed panel in place of the options.
        atTime(10, 1);
        row(home, "MORNING STAR").performClick();
        GamePlayActivity closed = next(home, GamePlayActivity.class);
        assertEquals(View.VISIBLE, closed.findViewById(R.id.closedContainer).getVisibility());
        assertEquals(View.GONE, closed.findViewById(R.id.rvOptions).getVisibility());

        // A Home started after the close marks the row closed and refuses the click with a toast.
        Home later = start(Home.class);
        waitUntil("markets", () -> ((RecyclerView) later.findViewById(R.id.rvGames)).getAdapter().getItemCount() == 9);
        row(later, "MORNING STAR").performClick();
        assertEquals("MORNING STAR is closed for today", toast());
        assertNull(shadowOf(later).getNextStartedActivity());
    }
}
