/*
 * Walks the app's sign-in screens against the backend. Login asks the backend for an OTP,
 * OTP_Verifay checks the code read from backend.lastOtp, and Home then shows the profile while
 * SessionManager holds the session. Sign-up goes through the same OTP screen and only then creates
 * the account, whereas a restart from MainActivity with a logged-in user goes to PIN_Verify. Each
 * server refusal is checked through refused: a toast appears, the screen stays and no other screen
 * starts.
 */
package com.solvinor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class SignInTest extends AppTest {

    @Test
    public void loginWithOtpOpensHomeWithTheUser() {
        mobile = newMobile();
        // Home shows the name, not the username, and the balance of 250 appears as "₹ 250".
        backend.createUser(mobile, "ravi", "Ravi Kumar", "1234", 250);
        Login login = start(Login.class);
        setText(login, R.id.etPhone, mobile);
        click(login, R.id.btnGetOtp);
        OTP_Verifay otp = next(login, OTP_Verifay.class);
        // lastOtp is the most recent code sent to this number, read as the SMS would be.
        setText(otp, R.id.etOtp, backend.lastOtp(mobile));
        click(otp, R.id.btnVerify);
        Home home = next(otp, Home.class);
        waitUntil("profile", () -> text(home, R.id.tvUserName).equals("Ravi Kumar"));
        assertEquals("+91 " + mobile, text(home, R.id.tvUserPhone));
        assertEquals("₹ 250", text(home, R.id.tvWalletBalance));
        SessionManager session = new SessionManager(home);
        assertTrue(session.isLoggedIn());
        // The token and user id must match what the backend issued for this mobile.
        assertEquals(backend.tokenOf(mobile), session.getApiToken());
        assertEquals(backend.userIdOf(mobile), session.getUserId());
    }

    @Test
    public void loginRefusesShortNumberWrongOtpAndSendsUnknownNumberToSignUp() {
        Login login = start(Login.class);
        setText(login, R.id.etPhone, "98765");
        click(login, R.id.btnGetOtp);
        assertEquals("Please enter 10 digit number", toast());
        // The toast differs from the backend's own text for a bad number, so this refusal happens
        // in the app, and no screen starts.
        assertNull(shadowOf(login).peekNextStartedActivity());

        String unknown = newMobile();
        setText(login, R.id.etPhone, unknown);
        click(login, R.id.btnGetOtp);
        SignUp signUp = next(login, SignUp.class);
        assertEquals(unknown, text(signUp, R.id.etMobile));
        // An unknown number goes to SignUp with the number filled in and gets no OTP, because the
        // backend answers exists false without sending one.
        assertNull(backend.lastOtp(unknown));

        loginUser(0);
        // The OTP screen is opened directly for an existing user, with no OTP requested first.
        OTP_Verifay otp = start(OTP_Verifay.class, new Intent().putExtra("mobile", mobile));
        click(otp, R.id.btnVerify);
        assertEquals("Please enter OTP", toast());
        setText(otp, R.id.etOtp, "0000");
        // The backend's codes run from 1000 to 9999, so 0000 can never match.
        refused(otp, R.id.btnVerify, "Invalid OTP");
    }

    @Test
    public void signUpWithOtpCreatesAccountAndOpensHome() {
        String m = newMobile();
        SignUp signUp = start(SignUp.class);
        setText(signUp, R.id.etUsername, "newbie");
        setText(signUp, R.id.etMobile, m);
        setText(signUp, R.id.etPin, "4321");
        click(signUp, R.id.btnSignup);
        OTP_Verifay otp = next(signUp, OTP_Verifay.class);
        // The account does not exist until the code is verified; the backend's verifyOtp creates
        // it when a username and PIN come with the code.
        assertFalse(backend.hasUser(m));
        setText(otp, R.id.etOtp, backend.lastOtp(m));
        click(otp, R.id.btnVerify);
        Home home = next(otp, Home.class);
        assertTrue(backend.hasUser(m));
        // New accounts start with a balance of 0.
        assertEquals(0, backend.balance(m));
        assertEquals(backend.tokenOf(m), new SessionManager(home).getApiToken());
        waitUntil("profile", () -> text(home, R.id.tvUserName).equals("newbie"));
        assertEquals("₹ 0", text(home, R.id.tvWalletBalance));
        assertEquals("+91 " + m, text(home, R.id.tvUserPhone));
    }

    @Test
    public void signUpRefusesMissingFieldAndTakenMobile() {
        // loginUser supplies an existing mobile, which is used below as the taken one.
        loginUser(0);
        SignUp signUp = start(SignUp.class);
        setText(signUp, R.id.etMobile, newMobile());
        setText(signUp, R.id.etPin, "4321");
        click(signUp, R.id.btnSignup);
        // The username is missing, so the app refuses on the device and starts nothing.
        assertEquals("Please enter all details correctly", toast());
        assertNull(shadowOf(signUp).peekNextStartedActivity());

        setText(signUp, R.id.etUsername, "taken");
        setText(signUp, R.id.etMobile, mobile);
        refused(signUp, R.id.btnSignup, "already registered");
        // sendSignupOtp refuses a registered number before sending, so no OTP exists for it.
        assertNull(backend.lastOtp(mobile));
    }

    @Test
    public void restartAsksForPinThenOpensHome() {
        loginUser(500);
        MainActivity main = start(MainActivity.class);
        // Advancing the main looper by 3 seconds runs out the splash, as in StartTest.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        PIN_Verify pin = next(main, PIN_Verify.class);
        setText(pin, R.id.etPin, "12");
        click(pin, R.id.btnVerify);
        // Two digits are refused on the device; 9999 is refused by the backend; 1234 then succeeds
        // as the PIN of the account loginUser made.
        assertEquals("Please enter 4 digit PIN", toast());
        setText(pin, R.id.etPin, "9999");
        refused(pin, R.id.btnVerify, "Incorrect PIN");
        setText(pin, R.id.etPin, "1234");
        click(pin, R.id.btnVerify);
        Home home = next(pin, Home.class);
        waitUntil("profile", () -> text(home, R.id.tvUserName).equals("Test User"));
        assertEquals("₹ 500", text(home, R.id.tvWalletBalance));
    }

    @Test
    public void blockedAccountIsRefusedAtLoginAndPin() {
        loginUser(100);
        backend.blockUser(mobile);
        Login login = start(Login.class);
        setText(login, R.id.etPhone, mobile);
        // A blocked user is refused before any OTP is sent, and again at PIN entry.
        refused(login, R.id.btnGetOtp, "Your account is blocked");
        assertNull(backend.lastOtp(mobile));
        PIN_Verify pin = start(PIN_Verify.class, new Intent().putExtra("mobile", mobile));
        setText(pin, R.id.etPin, "1234");
        refused(pin, R.id.btnVerify, "Your account is blocked");
    }

    /** Clicks, waits for the server's refusal and checks the screen stays. */
    private static void refused(Activity activity, int button, String message) {
        // Clears the toasts Robolectric has recorded so far, so earlier messages from the same
        // test are gone before the click.
        ShadowToast.reset();
        click(activity, button);
        waitForToast(message);
        assertFalse(activity.isFinishing());
        assertNull(shadowOf(activity).peekNextStartedActivity());
    }
}
