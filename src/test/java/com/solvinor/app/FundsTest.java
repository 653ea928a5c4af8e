/*
 * Exercises the wallet screens through Robolectric against the test backend: adding money manually
 * or through a UPI app, the deposit and withdrawal histories, payout details, withdrawals within
 * limits and hours, and the paid number guess. Helpers open a screen by tapping its card on
 * FundsActivity and following the started intent, fill and submit forms, and poll lists until they
 * reach a row count, since Volley answers off the main thread. Each test checks both what the
 * screens show and what the backend recorded and charged.
 */
package com.solvinor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.List;
import java.util.Map;

public class FundsTest extends AppTest {

    /**
     * Starts FundsActivity, taps one of its cards and returns the screen that the tap launched.
     */
    private static <T extends Activity> T open(int card, Class<T> cls) {
        FundsActivity funds = start(FundsActivity.class);
        click(funds, card);
        return next(funds, cls);
    }

    /**
     * Polls until the list lays out exactly count rows, then lays it out again to return them; any
     * other final count ends in a timeout.
     */
    private static List<View> listed(Activity a, int list, int count) {
        waitUntil(count + " rows", () -> rows(a.findViewById(list)).size() == count);
        return rows(a.findViewById(list));
    }

    /** Submits a manual deposit with that UTR as the user does once the payment is made. */
    private void deposit(int amount, String utr) {
        // Starts the manual payment screen directly with the amount extra, skipping the amount and
        // method screens.
        ManualPaymentActivity pay = start(ManualPaymentActivity.class, new Intent().putExtra("amount", amount));
        setText(pay, R.id.etTransactionId, utr);
        click(pay, R.id.btnSubmit);
        // The screen finishing is taken as the backend having accepted the request.
        waitUntil("deposit submitted", pay::isFinishing);
    }

    /** Saves the payout details on the Bank Details screen. */
    private static void saveBank(String account, String ifsc, String upi) {
        BankDetailsActivity bank = start(BankDetailsActivity.class);
        setText(bank, R.id.etAccountNumber, account);
        setText(bank, R.id.etIfsc, ifsc);
        setText(bank, R.id.etUpiId, upi);
        click(bank, R.id.btnSave);
        // Waiting for the screen to finish keeps a following withdrawal from running before the
        // details are saved.
        waitUntil("bank details saved", bank::isFinishing);
    }

    private static WithdrawFundActivity withdrawScreen() {
        WithdrawFundActivity w = open(R.id.cardWithdrawFund, WithdrawFundActivity.class);
        // The note gains its timing only once the limits have loaded, so no withdrawal is tried
        // against limits not yet known.
        waitUntil("limits", () -> text(w, R.id.tvMinWithdrawNote).contains("Timing"));
        return w;
    }

    private static void withdraw(WithdrawFundActivity w, int amount) {
        setText(w, R.id.etAmount, String.valueOf(amount));
        // There is no wait here: callers wait for the toast, the screen finishing or the next
        // screen, as each case needs.
        click(w, R.id.btnSubmit);
    }

    @Test
    public void addFundManualPaymentListedPending() throws IOException {
        loginUser(0);
        AddFundActivity add = open(R.id.cardAddFund, AddFundActivity.class);
        // An empty amount is refused with a toast and starts no screen.
        click(add, R.id.btnProceed);
        assertEquals("Please enter a valid amount", toast());
        assertNull(shadowOf(add).peekNextStartedActivity());
        setText(add, R.id.etAmount, "500");
        click(add, R.id.btnProceed);
        PaymentSelectionActivity select = next(add, PaymentSelectionActivity.class);
        assertEquals("Amount to Pay: ₹500", text(select, R.id.tvAmount));
        click(select, R.id.cardManualPayment);
        ManualPaymentActivity pay = next(select, ManualPaymentActivity.class);
        waitUntil("payment info", () -> text(pay, R.id.tvUpiId).contains("solvinor@okaxis"));
        assertTrue(text(pay, R.id.tvInstructions).contains("12-digit UTR"));
        // Saving the QR writes an image through MediaStore; the first stored row is read back and
        // must decode as a bitmap.
        click(pay, R.id.btnDownloadQr);
        assertEquals("QR Code Gallery mein save ho gaya!", toast());
        Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        try (Cursor saved = pay.getContentResolver().query(images, new String[]{MediaStore.MediaColumns._ID}, null, null, null)) {
            assertTrue(saved.moveToFirst());
            try (InputStream in = pay.getContentResolver().openInputStream(ContentUris.withAppendedId(images, saved.getLong(0)))) {
                assertNotNull(BitmapFactory.decodeStream(in));
            }
        }

        // Five characters fail the length check, so the field shows an error and nothing is sent.
        setText(pay, R.id.etTransactionId, "12345");
        click(pay, R.id.btnSubmit);
        assertNotNull(((EditText) pay.findViewById(R.id.etTransactionId)).getError());
        // The 4, the last nine digits of the mobile and the 12 make the 12 digits asked for, e.g.
        // 7123456789 gives 412345678912; the value differs per test because the mobile is random.
        String utr = "4" + mobile.substring(1) + "12";
        setText(pay, R.id.etTransactionId, utr);
        click(pay, R.id.btnSubmit);
        waitForToast("Deposit request submitted");
        assertTrue(pay.isFinishing());

        Map<String, String> d = backend.deposits(mobile).get(0);
        // The request is recorded as pending and manual, with the amount chosen on the first
        // screen.
        assertEquals("500 manual PENDING", d.get("amount") + " " + d.get("type") + " " + d.get("status"));
        View row = listed(open(R.id.cardDepositHistory, DepositHistoryActivity.class), R.id.rvDepositHistory, 1).get(0);
        // The history row shows the UTR as its order id and the type in upper case.
        assertEquals("PENDING ₹500 " + utr + " MANUAL", text(row, R.id.tvStatus) + " " + text(row, R.id.tvAmount)
                + " " + text(row, R.id.tvOrderId) + " " + text(row, R.id.tvType));
    }

    @Test
    public void autoPaymentThroughUpiApp() {
        loginUser(0);
        PaymentSelectionActivity select = start(PaymentSelectionActivity.class, new Intent().putExtra("amount", 300));
        click(select, R.id.cardAutoPayment);
        AutoPaymentActivity auto = next(select, AutoPaymentActivity.class);
        // The amount view also carries the payee, so its text is used to tell that the payment
        // info has arrived.
        waitUntil("payment info", () -> text(auto, R.id.tvAmount).contains("solvinor@okaxis"));

        click(auto, R.id.btnPay);
        // Pay starts an app for result with a URI of scheme upi and host pay that names the payee,
        // the 300 and INR.
        IntentForResult upi = shadowOf(auto).getNextStartedActivityForResult();
        Uri uri = upi.intent.getData();
        assertEquals("upi pay solvinor@okaxis Solvinor Games 300 INR", uri.getScheme() + " " + uri.getHost() + " "
                + uri.getQueryParameter("pa") + " " + uri.getQueryParameter("pn") + " "
                + uri.getQueryParameter("am") + " " + uri.getQueryParameter("cu"));
        // A FAILURE status in the response only brings a toast; nothing is submitted, as the
        // single deposit below shows.
        shadowOf(auto).receiveResult(upi.intent, Activity.RESULT_OK,
                new Intent().putExtra("response", "txnId=F" + mobile + "&responseCode=ZD&Status=FAILURE"));
        assertEquals("Payment failed or cancelled", toast());

        click(auto, R.id.btnPay);
        upi = shadowOf(auto).getNextStartedActivityForResult();
        String txn = "U" + mobile;
        // A SUCCESS response submits the deposit with the app's txnId as its transaction id.
        shadowOf(auto).receiveResult(upi.intent, Activity.RESULT_OK,
                new Intent().putExtra("response", "txnId=" + txn + "&responseCode=00&Status=SUCCESS&txnRef=R1"));
        waitForToast("Deposit request submitted");
        assertTrue(auto.isFinishing());
        List<Map<String, String>> deposits = backend.deposits(mobile);
        assertEquals(1, deposits.size());
        assertEquals(txn + " 300 auto PENDING", deposits.get(0).get("transaction_id") + " " + deposits.get(0).get("amount")
                + " " + deposits.get(0).get("type") + " " + deposits.get(0).get("status"));
    }

    @Test
    public void depositHistoryShowsDecisions() {
        loginUser(0);
        deposit(200, "A" + mobile);
        deposit(700, "B" + mobile);
        // Only the SUCCESS decision credits the wallet, 0 + 200 = 200, while the rejected 700 adds
        // nothing.
        backend.setDepositStatus("A" + mobile, "SUCCESS");
        backend.setDepositStatus("B" + mobile, "REJECTED");
        assertEquals(200, backend.balance(mobile));
        List<View> rows = listed(open(R.id.cardDepositHistory, DepositHistoryActivity.class), R.id.rvDepositHistory, 2);
        // Rows come newest first, so the later 700 deposit is row 0.
        assertEquals("REJECTED ₹700 B" + mobile, text(rows.get(0), R.id.tvStatus) + " " + text(rows.get(0), R.id.tvAmount)
                + " " + text(rows.get(0), R.id.tvOrderId));
        assertEquals("SUCCESS ₹200 A" + mobile, text(rows.get(1), R.id.tvStatus) + " " + text(rows.get(1), R.id.tvAmount)
                + " " + text(rows.get(1), R.id.tvOrderId));
    }

    @Test
    public void bankDetailsSavedThenWithdrawalPassesBankCheck() {
        loginUser(2000);
        WithdrawFundActivity w = withdrawScreen();
        // With no payout details saved, the withdrawal is sent to the Bank Details screen and
        // nothing is recorded.
        withdraw(w, 500);
        BankDetailsActivity bank = next(w, BankDetailsActivity.class);
        assertEquals("Pehle Bank/UPI details add karein!", toast());
        assertTrue(backend.withdrawals(mobile).isEmpty());

        setText(bank, R.id.etAccountNumber, "123456789012");
        // An account number without an IFSC code is refused.
        click(bank, R.id.btnSave);
        assertEquals("Enter account number with IFSC code, or UPI details", toast());
        setText(bank, R.id.etIfsc, "sbin0001234");
        click(bank, R.id.btnSave);
        waitForToast("Bank details saved");
        // The IFSC typed in lower case is stored in upper case.
        assertEquals("SBIN0001234", backend.bankDetails(mobile).get("ifsc_code"));
        // Reopening from FundsActivity must load the saved details back into the fields.
        BankDetailsActivity again = open(R.id.cardBankDetails, BankDetailsActivity.class);
        waitUntil("details loaded", () -> text(again, R.id.etAccountNumber).equals("123456789012"));
        assertEquals("SBIN0001234", text(again, R.id.etIfsc));

        // The first withdraw screen, still open, now passes the details check.
        withdraw(w, 500);
        waitUntil("withdrawal", w::isFinishing);
        Map<String, String> wd = backend.withdrawals(mobile).get(0);
        assertEquals("500 BANK 123456789012 SBIN0001234", wd.get("amount") + " " + wd.get("payment_method")
                + " " + wd.get("detail") + " " + wd.get("ifsc_code"));
        // The 500 leaves the balance when the request is made: 2000 - 500 = 1500.
        assertEquals(1500, backend.balance(mobile));
    }

    @Test
    public void withdrawWithinLimits() {
        loginUser(1000);
        // A UPI id alone, with the account and IFSC left empty, is enough to save.
        saveBank("", "", "user@upi");
        WithdrawFundActivity w = withdrawScreen();
        // At the 10:00 set for every test, withdrawals are open and the minimum is 500.
        assertEquals("✅ Open | Min: ₹500 | Timing: 06:00 AM - 11:00 PM", text(w, R.id.tvMinWithdrawNote));
        assertEquals("₹1000.00", text(w, R.id.tvAvailableBalance));
        // 400 is under the minimum and 1500 is over the 1000 balance; both are refused on the
        // phone, and only one withdrawal is recorded below.
        withdraw(w, 400);
        assertEquals("Minimum withdrawal ₹500", toast());
        withdraw(w, 1500);
        assertEquals("Insufficient balance", toast());
        withdraw(w, 600);
        waitForToast("Withdrawal request submitted");
        assertTrue(w.isFinishing());
        Map<String, String> wd = backend.withdrawals(mobile).get(0);
        assertEquals("600 UPI user@upi PENDING", wd.get("amount") + " " + wd.get("payment_method") + " "
                + wd.get("detail") + " " + wd.get("status"));
        assertEquals(1, backend.withdrawals(mobile).size());
        // 1000 - 600 = 400, both on the backend and in the phone's wallet.
        assertEquals(400, backend.balance(mobile));
        assertEquals(400, new WalletManager(w).getWalletBalance());
    }

    @Test
    public void withdrawHistoryShowsDecisions() {
        loginUser(2000);
        saveBank("", "", "user@upi");
        // Two withdrawals of 500 and 800 bring 2000 down to 700.
        for (int amount : new int[]{500, 800}) {
            WithdrawFundActivity w = withdrawScreen();
            withdraw(w, amount);
            waitUntil("withdrawal", w::isFinishing);
        }
        backend.setWithdrawalStatus(backend.withdrawals(mobile).get(0).get("id"), "REJECTED");
        // Rejecting the 500 returns it: 700 + 500 = 1200.
        assertEquals(1200, backend.balance(mobile));
        List<View> rows = listed(open(R.id.cardWithdrawHistory, WithdrawHistoryActivity.class), R.id.rvWithdrawalHistory, 2);
        // Rows come newest first, so the pending 800 is row 0 and shows the method in its bank
        // details view.
        assertEquals("PENDING ₹800 UPI", text(rows.get(0), R.id.tvStatus) + " " + text(rows.get(0), R.id.tvAmount)
                + " " + text(rows.get(0), R.id.tvBankDetails));
        // The rejected row shows the withdrawal's id as its order id.
        assertEquals("REJECTED ₹500 " + backend.withdrawals(mobile).get(0).get("id"), text(rows.get(1), R.id.tvStatus)
                + " " + text(rows.get(1), R.id.tvAmount) + " " + text(rows.get(1), R.id.tvOrderId));
    }

    @Test
    public void guessNumberChargesFeeAndSavesResult() {
        loginUser(100);
        // The card with id passbook is the one that opens the guess screen.
        GuessNumberActivity guess = open(R.id.passbook, GuessNumberActivity.class);
        Spinner markets = guess.findViewById(R.id.spinnerMarkets);
        // More than one entry means the market list has arrived from the backend.
        waitUntil("markets", () -> markets.getCount() > 1);
        for (int i = 0; i < markets.getCount(); i++) if ("SRIDEVI".equals(markets.getItemAtPosition(i))) markets.setSelection(i);
        ((Spinner) guess.findViewById(R.id.spinnerGameType)).setSelection(2);
        // Game type position 2 is recorded below as Jodi Digit, and the backend gives its fee as
        // 30.
        waitUntil("fee from the stand-in", () -> text(guess, R.id.tvGuessFee).equals("Guess Fee: ₹ 30"));
        click(guess, R.id.btnGetGuess);
        waitForToast("₹30 deducted for AI Guess");
        // The number appears after a delay, so the main looper is run two seconds ahead.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        String shown = text(guess, R.id.tvGuessedNumber);
        assertTrue(shown, shown.matches("\\d\\d"));
        assertEquals(View.VISIBLE, guess.findViewById(R.id.cardResult).getVisibility());
        // 100 - 30 = 70, both on the backend and on screen.
        assertEquals(70, backend.balance(mobile));
        assertEquals("₹ 70.00", text(guess, R.id.tvBalance));
        // The saved result is waited for on its own, since it may arrive after the fee is charged.
        waitUntil("result saved", () -> !backend.guessResults(mobile).isEmpty());
        Map<String, String> t = backend.guessResults(mobile).get(0);
        assertEquals("guess_fee 30 SRIDEVI Jodi Digit " + shown, t.get("type") + " " + t.get("amount") + " "
                + t.get("market") + " " + t.get("game_type") + " " + t.get("result"));
    }

    @Test
    public void fundsRefusals() {
        loginUser(20);
        // The stand-in refuses a deposit under its minimum and a UTR already used.
        ManualPaymentActivity pay = start(ManualPaymentActivity.class, new Intent().putExtra("amount", 50));
        setText(pay, R.id.etTransactionId, "C" + mobile);
        click(pay, R.id.btnSubmit);
        // 50 is under the backend's minimum of 100.
        waitForToast("Minimum deposit is 100");
        deposit(100, "D" + mobile);
        pay = start(ManualPaymentActivity.class, new Intent().putExtra("amount", 100));
        setText(pay, R.id.etTransactionId, "D" + mobile);
        // The same UTR sent a second time is refused, leaving one deposit.
        click(pay, R.id.btnSubmit);
        waitForToast("already been submitted");
        assertEquals(1, backend.deposits(mobile).size());

        // A guess costing more than the wallet is refused before anything is charged.
        GuessNumberActivity guess = start(GuessNumberActivity.class);
        Spinner markets = guess.findViewById(R.id.spinnerMarkets);
        waitUntil("markets", () -> markets.getCount() > 1);
        markets.setSelection(1);
        ((Spinner) guess.findViewById(R.id.spinnerGameType)).setSelection(2);
        waitUntil("fee", () -> text(guess, R.id.tvGuessFee).equals("Guess Fee: ₹ 30"));
        click(guess, R.id.btnGetGuess);
        assertEquals("Insufficient balance! Fee: ₹30", toast());
        assertTrue(backend.transactions(mobile).isEmpty());

        // Withdrawals are closed outside 06:00 AM - 11:00 PM.
        atTime(23, 30);
        WithdrawFundActivity w = start(WithdrawFundActivity.class);
        // The note starts with the closed marker once the closed state has loaded.
        waitUntil("closed note", () -> text(w, R.id.tvMinWithdrawNote).startsWith("🔴"));
        withdraw(w, 500);
        assertTrue(toast().startsWith("Withdrawal abhi band hai"));
        // The closed-hours refusal is shown even though 500 also exceeds the 20 held, and the
        // balance is untouched.
        assertEquals(20, backend.balance(mobile));
    }
}
