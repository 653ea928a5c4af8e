/*
 * Drives each KALYAN bet screen of the app in the same way. It logs in with 1000 points, opens the
 * screen through kalyan, fills its fields and adds to the bet list. It then submits and compares
 * the bids the backend recorded with the expected numbers, bet type, session and final balance.
 * Expected sets either come from the digit-1 charts SP1 and DP1 or are written out in full, and
 * each final balance is 1000 minus the points of every recorded bid. timeOfDayRules and
 * serverRefusalIsToasted move the clock with atTime to check refusals after open and close time,
 * and pannaBuilding checks only what the screens list, without submitting.
 */
package com.solvinor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.Spinner;


import org.junit.Test;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

/** The panna, bracket, jodi-group, odd-even and sangam bet screens, and the rules they rest on. */
public class PannaGamesTest extends AppTest {
    // The charts of digit 1: single, double and triple pannas whose digit sum ends in 1.
    private static final String SP1 = "128 137 146 236 245 290 380 470 489 560 579 678";
    /**
     * The triple 777 (sum 21) is the only triple panna of digit 1, which is why tests append it to
     * DP1 wherever triples are included.
     */
    private static final String DP1 = "100 119 155 227 335 344 399 588 669";

    /**
     * Splits on single spaces into a sorted set, so comparisons ignore order and duplicates; how
     * many bids there were is checked by submit's exact count and by the balance instead.
     */
    private static Set<String> set(String words) {
        return new TreeSet<>(Arrays.asList(words.split(" ")));
    }

    /**
     * Gathers one field from every bid the backend holds for the logged-in mobile, across all
     * screens used so far in the test.
     */
    private Set<String> recorded(String key) {
        return backend.bids(mobile).stream().map(b -> b.get(key)).collect(Collectors.toCollection(TreeSet::new));
    }

    /** Submits the screen's list through the confirm dialog; the stand-in records n more bids and the screen finishes. */
    private void submit(Activity screen, int n) {
        // Counting from the bids already recorded lets a test submit several screens in turn
        // (spAndDpMotor, the sangam loop) and expect exactly n new bids each time.
        int before = backend.bids(mobile).size();
        submitBids(screen);
        // The wait is for an exact count, so one bid too many or too few never satisfies it.
        waitUntil("bids placed", () -> backend.bids(mobile).size() == before + n);
        // Every caller starts from loginUser(1000), so a wallet below 1000 shows that the app has
        // taken the charged points.
        assertTrue(new WalletManager(screen).getWalletBalance() < 1000);
    }

    /**
     * Types are split on commas because names such as SP MOTOR contain spaces, while numbers and
     * sessions are space-separated; the balance is read from the backend, not from the screen.
     */
    private void assertRecorded(String numbers, String type, String session, int balance) {
        assertEquals(set(numbers), recorded("bet_number"));
        assertEquals(new TreeSet<>(Arrays.asList(type.split(","))), recorded("bet_type"));
        assertEquals(set(session), recorded("session"));
        assertEquals(set("KALYAN"), recorded("game_name"));
        assertEquals(balance, backend.balance(mobile));
    }

    /** The numbers the screen lists in its bet list. */
    private static Set<String> listed(Activity screen) {
        Set<String> out = new TreeSet<>();
        // Reads the digit text of every row in the bet list; because the result is a set, it
        // cannot show a number listed twice.
        for (View row : rows(screen.findViewById(R.id.rvBetList))) out.add(text(row, R.id.tvBetDigit));
        return out;
    }

    private static void select(Activity screen, int spinner, int position) {
        ((Spinner) screen.findViewById(spinner)).setSelection(position);
    }

    @Test
    public void panelGroup() {
        loginUser(1000);
        PanelGroupActivity screen = kalyan("PANEL GROUP", PanelGroupActivity.class);
        setText(screen, R.id.etPannaDigit, "123");
        setText(screen, R.id.etPannaPoints, "10");
        click(screen, R.id.btnAddMore);
        // Panna 123 expands to eight pannas in the list, and tvTotalBids counts them.
        assertEquals("8", text(screen, R.id.tvTotalBids));
        onePlacedRestStay(screen, 10);
        // Eight numbers end up recorded, but only seven new bids are awaited, so one is already
        // recorded before the submit; 8 × 10 points take 1000 to 920.
        submit(screen, 7);
        assertRecorded("123 128 137 178 236 268 367 678", "PANEL GROUP", "open", 920);
    }

    @Test
    public void redBracket() {
        loginUser(1000);
        RedBracketActivity screen = kalyan("RED BRACKET", RedBracketActivity.class);
        // No digit is entered, so the list is the fixed set of ten brackets; nine come with the
        // submit and 10 × 10 leaves 900.
        setText(screen, R.id.etPoints, "10");
        click(screen, R.id.btnAddMore);
        onePlacedRestStay(screen, 10);
        submit(screen, 9);
        assertRecorded("05 50 16 61 27 72 38 83 49 94", "RED BRACKET", "open", 900);
    }

    @Test
    public void spDpTp() {
        loginUser(1000);
        SpDpTpActivity screen = kalyan("SP DP TP", SpDpTpActivity.class);
        // With the spinner at position 1 the bids are recorded in the close session, and since no
        // type is clicked they are the twelve single pannas of digit 1; 12 × 10 = 120 leaves 880.
        select(screen, R.id.spinnerGameType, 1);
        setText(screen, R.id.etDigit, "1");
        setText(screen, R.id.etPoints, "10");
        click(screen, R.id.btnAddMore);
        onePlacedRestStay(screen, 10);
        submit(screen, 11);
        assertRecorded(SP1, "SP DP TP", "close", 880);
    }

    @Test
    public void choicePanna() {
        loginUser(1000);
        ChoicePannaActivity screen = kalyan("CHOICE PANNA", ChoicePannaActivity.class);
        setText(screen, R.id.etLeftDigit, "1");
        setText(screen, R.id.etMiddleDigit, "2");
        setText(screen, R.id.etPoints, "10");
        // Left 1 and middle 2 give 12x for each right digit, with zero placed last (120). The
        // double 122 is absent because this default selection lists single pannas only, while
        // pannaBuilding clicks both boxes to get doubles only.
        click(screen, R.id.btnAddBid);
        onePlacedRestStay(screen, 10);
        submit(screen, 7);
        assertRecorded("120 123 124 125 126 127 128 129", "CHOICE PANNA", "open", 920);
    }

    @Test
    public void spAndDpMotor() {
        loginUser(1000);
        MotorActivity sp = kalyan("SP MOTOR", MotorActivity.class);
        setText(sp, R.id.etDigits, "1234");
        setText(sp, R.id.etPoints, "10");
        click(sp, R.id.btnAddMore);
        onePlacedRestStay(sp, 10);
        // SP motor of 1234 gives the four three-digit choices 123 124 134 234; one is recorded
        // before the submit and three come with it.
        submit(sp, 3);
        MotorActivity dp = kalyan("DP MOTOR", MotorActivity.class);
        setText(dp, R.id.etDigits, "123");
        setText(dp, R.id.etPoints, "10");
        click(dp, R.id.btnAddMore);
        // DP motor of 123 doubles each digit with each other digit (112 113 122 133 223 233),
        // giving six new bids; there is no onePlacedRestStay step on this screen.
        submit(dp, 6);
        assertRecorded("123 124 134 234 112 113 122 133 223 233", "SP MOTOR,DP MOTOR", "open", 900);
        // Ten bids at 10 points take 1000 to 900; the filter then checks that SP MOTOR went to the
        // four single pannas only, which the merged set above cannot show.
        assertEquals(set("123 124 134 234"), backend.bids(mobile).stream().filter(b -> b.get("bet_type").equals("SP MOTOR"))
                .map(b -> b.get("bet_number")).collect(Collectors.toCollection(TreeSet::new)));
    }

    @Test
    public void groupJodi() {
        loginUser(1000);
        GroupJodiActivity screen = kalyan("GROUP JODI", GroupJodiActivity.class);
        setText(screen, R.id.etJodi, "12");
        setText(screen, R.id.etPoints, "10");
        // Jodi 12 becomes every ordered pair from {1, 6} and {2, 7}, each digit together with that
        // digit plus 5: 12 21 17 71 62 26 67 76.
        click(screen, R.id.btnAddMore);
        onePlacedRestStay(screen, 10);
        submit(screen, 7);
        assertRecorded("12 21 17 71 62 26 67 76", "GROUP JODI", "open", 920);
    }

    @Test
    public void digitPanel() {
        loginUser(1000);
        DigitPanelActivity screen = kalyan("DIGIT PANEL", DigitPanelActivity.class);
        // With both spinners at position 1, the recorded bets are every panna of digit 1 (12
        // single, 9 double and 777) in the close session; 22 × 10 = 220 leaves 780.
        select(screen, R.id.spinnerDigit, 1);
        select(screen, R.id.spinnerType, 1);
        setText(screen, R.id.etPoints, "10");
        click(screen, R.id.btnAddMore);
        onePlacedRestStay(screen, 10);
        submit(screen, 21);
        assertRecorded(SP1 + " " + DP1 + " 777", "DIGIT PANEL", "close", 780);
    }

    @Test
    public void oddEven() {
        loginUser(1000);
        OddEvenActivity screen = kalyan("ODD EVEN", OddEvenActivity.class);
        click(screen, R.id.rbEven);
        setText(screen, R.id.etPoints, "20");
        // There is no add step: the submit sends the five even digits, each bid carrying the full
        // 20 points, so 5 × 20 = 100 leaves 900.
        submit(screen, 5);
        assertRecorded("0 2 4 6 8", "ODD EVEN", "open", 900);
        assertEquals(set("20"), recorded("bet_amount"));
    }

    @Test
    public void twoDigitPanel() {
        loginUser(1000);
        TwoDigitPanelActivity screen = kalyan("TWO DIGIT PANEL", TwoDigitPanelActivity.class);
        setText(screen, R.id.etDigit1, "1");
        setText(screen, R.id.etDigit2, "2");
        setText(screen, R.id.etPoints, "10");
        click(screen, R.id.btnAddMore);
        onePlacedRestStay(screen, 10);
        // Every panna holding both 1 and 2: the doubles 112 and 122, plus 12x for each other right
        // digit with zero last (120); ten bids at 10 points leave 900.
        submit(screen, 9);
        assertRecorded("112 120 122 123 124 125 126 127 128 129", "TWO DIGIT PANEL", "open", 900);
    }

    @Test
    public void halfAndFullSangam() {
        loginUser(1000);
        // Each row holds the bet type, then two pairs of view id name and value.
        String[][] plays = {{"HALF SANGAM A", "etOpenDigit", "1", "etClosePanna", "123"},
                {"HALF SANGAM B", "etOpenPanna", "128", "etCloseDigit", "5"},
                {"FULL SANGAM", "etOpenPannaFull", "123", "etClosePannaFull", "456"}};
        for (String[] play : plays) {
            SangamActivity screen = kalyan(play[0], SangamActivity.class);
            // i takes the values 1 and 3, so both fields of the row are filled by looking their
            // ids up by name.
            for (int i = 1; i < 5; i += 2) setText(screen, screen.getResources().getIdentifier(play[i], "id", screen.getPackageName()), play[i + 1]);
            setText(screen, R.id.etPoints, "50");
            click(screen, R.id.btnAddMore);
            // Only HALF SANGAM A gets a second bid (2-123); comparing references is enough because
            // play is an element of plays.
            if (play == plays[0]) {
                setText(screen, R.id.etOpenDigit, "2");
                setText(screen, R.id.etClosePanna, "123");
                setText(screen, R.id.etPoints, "50");
                click(screen, R.id.btnAddMore);
                onePlacedRestStay(screen, 50);
            }
            // One new bid per screen, with A's first bid recorded before its submit, gives four
            // bids of 50 in all: 1000 − 200 = 800.
            submit(screen, 1);
        }
        assertRecorded("1-123 2-123 128-5 123-456", "HALF SANGAM A,HALF SANGAM B,FULL SANGAM", "open", 800);
    }

    @Test
    public void timeOfDayRules() {
        loginUser(1000);
        // Open passed: the open-only options leave the grid and the screens offer CLOSE only.
        atTime(16, 30);
        GamePlayActivity grid = start(GamePlayActivity.class, new Intent().putExtra("game_id", 6).putExtra("game_name", "KALYAN")
                .putExtra("open_time", "04:00 PM").putExtra("close_time", "06:00 PM"));
        Set<String> offered = new HashSet<>();
        for (View row : rows(grid.findViewById(R.id.rvOptions))) offered.add(text(row, R.id.tvName));
        assertTrue(offered.containsAll(Arrays.asList("PANEL GROUP", "SP DP TP", "CHOICE PANNA", "SP MOTOR", "DP MOTOR")));
        // Every name here contains JODI, BRACKET, SANGAM, DIGIT PANEL or ODD EVEN, the same
        // substrings the backend's requiresOpen treats as open-only; TWO DIGIT PANEL matches
        // through DIGIT PANEL.
        for (String gone : new String[]{"RED BRACKET", "GROUP JODI", "DIGIT PANEL", "ODD EVEN", "TWO DIGIT PANEL", "HALF SANGAM A", "FULL SANGAM"})
            assertFalse(gone, offered.contains(gone));
        for (Activity screen : new Activity[]{kalyan("PANEL GROUP", PanelGroupActivity.class), kalyan("SP DP TP", SpDpTpActivity.class),
                kalyan("CHOICE PANNA", ChoicePannaActivity.class), kalyan("DP MOTOR", MotorActivity.class)}) {
            Spinner session = screen.findViewById(R.id.spinnerGameType);
            assertEquals(1, session.getAdapter().getCount());
            assertEquals("CLOSE", session.getSelectedItem());
        }
        // Open passes while ODD EVEN is on screen with OPEN chosen: refused before anything is sent.
        atTime(15, 59);
        OddEvenActivity oddEven = kalyan("ODD EVEN", OddEvenActivity.class);
        assertEquals("OPEN", ((Spinner) oddEven.findViewById(R.id.spinnerGameType)).getSelectedItem());
        atTime(16, 1);
        setText(oddEven, R.id.etPoints, "10");
        click(oddEven, R.id.btnSubmit);
        // btnSubmit is clicked without a confirm step, and the refusal comes before any bid is
        // sent.
        assertEquals("OPEN time is already closed. Please select CLOSE.", toast());
        // Close passed: the grid shows the closed notice instead of options.
        atTime(18, 30);
        GamePlayActivity closed = start(GamePlayActivity.class, new Intent().putExtra("game_id", 6).putExtra("game_name", "KALYAN")
                .putExtra("open_time", "04:00 PM").putExtra("close_time", "06:00 PM"));
        assertEquals(View.VISIBLE, closed.findViewById(R.id.closedContainer).getVisibility());
        assertEquals(View.GONE, closed.findViewById(R.id.rvOptions).getVisibility());
        // No bid was placed anywhere in this test, so the count and the balance show that nothing
        // got through.
        assertEquals(0, backend.bids(mobile).size());
        assertEquals(1000, backend.balance(mobile));
    }

    @Test
    public void serverRefusalIsToasted() {
        loginUser(1000);
        atTime(15, 59);
        SpDpTpActivity screen = kalyan("SP DP TP", SpDpTpActivity.class);
        // TP is not an open-only type, so the refusal comes from the session: OPEN was the default
        // at 15:59, and the clock then passes open before the submit.
        click(screen, R.id.rbTP);
        setText(screen, R.id.etDigit, "1");
        setText(screen, R.id.etPoints, "10");
        click(screen, R.id.btnAddMore);
        atTime(16, 1);
        click(screen, R.id.btnSubmit);
        confirmBids();
        // This is the backend's placeBid text for an open-session bid after open time; the app
        // shows it as a toast and keeps the screen.
        waitForToast("Open session is closed. Only CLOSE bids are allowed now");
        assertFalse(screen.isFinishing());
        assertEquals(0, backend.bids(mobile).size());
        assertEquals(1000, backend.balance(mobile));
    }

    @Test
    public void pannaBuilding() {
        loginUser(1000);
        SpDpTpActivity spDpTp = kalyan("SP DP TP", SpDpTpActivity.class);
        // The list keeps earlier adds, since each step's expected set includes the previous ones:
        // 777 joins DP1, then 000 (digit 0) joins both.
        for (Object[] step : new Object[][]{{R.id.rbDP, "1", DP1}, {R.id.rbTP, "1", DP1 + " 777"}, {R.id.rbTP, "0", DP1 + " 777 000"}}) {
            click(spDpTp, (Integer) step[0]);
            setText(spDpTp, R.id.etDigit, (String) step[1]);
            setText(spDpTp, R.id.etPoints, "10");
            click(spDpTp, R.id.btnAddMore);
            assertEquals(set((String) step[2]), listed(spDpTp));
        }
        // Choice panna: DP only, right digit 0 (zero sorts last); the same choice again adds nothing.
        ChoicePannaActivity choice = kalyan("CHOICE PANNA", ChoicePannaActivity.class);
        click(choice, R.id.cbSP);
        click(choice, R.id.cbDP);
        // The second, identical round adds nothing and raises the toast checked below.
        for (int round = 0; round < 2; round++) {
            setText(choice, R.id.etRightDigit, "0");
            setText(choice, R.id.etPoints, "10");
            click(choice, R.id.btnAddBid);
        }
        assertEquals("No new valid Pannas found for selection", toast());
        // Doubles with right digit 0: x00 for x from 1 to 9 and xx0 for x from 1 to 9, eighteen in
        // all.
        assertEquals(set("100 200 300 400 500 600 700 800 900 110 220 330 440 550 660 770 880 990"), listed(choice));
        // Motor: every three of the digits (SP), every digit doubled with another (DP); zero sorts last.
        MotorActivity motor = kalyan("SP MOTOR", MotorActivity.class);
        setText(motor, R.id.etDigits, "0123");
        setText(motor, R.id.etPoints, "10");
        click(motor, R.id.btnAddMore);
        // Each three of 0, 1, 2, 3 with zero last: {0,1,2}→120, {0,1,3}→130, {0,2,3}→230,
        // {1,2,3}→123.
        assertEquals(set("120 130 230 123"), listed(motor));
        MotorActivity dpMotor = kalyan("DP MOTOR", MotorActivity.class);
        setText(dpMotor, R.id.etDigits, "105");
        setText(dpMotor, R.id.etPoints, "10");
        click(dpMotor, R.id.btnAddMore);
        // For digits 1, 0, 5: 1 doubled with 0 gives 110 and with 5 gives 115; 0 doubled gives 100
        // and 500; 5 doubled gives 155 and 550.
        assertEquals(set("110 100 155 550 500 115"), listed(dpMotor));
    }
}
