/*
 * Shows the main screen after login: a wallet and profile header, a list of games loaded from a
 * server, a side drawer and a bottom navigation bar. onCreate first shows the cached balance and
 * profile from WalletManager and SessionManager and logs the user into OneSignal by mobile number.
 * It then starts two Volley requests. Their callbacks refill the game list, store the contact
 * numbers and banner text, and write the server balance back into both managers. A response that
 * carries blocked=true ends the session through handleBlockedUser and returns to Login, while
 * pull-to-refresh repeats both requests.
 */
package com.solvinor.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.onesignal.OneSignal;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class Home extends AppCompatActivity {

    /**
     * Holds the balance shown in the header; fetchProfileFromServer overwrites it with the server
     * value, and onResume and showInitialLoading read it back.
     */
    private WalletManager walletManager;
    /**
     * Supplies the mobile number that serves as both the OneSignal login ID and the profile query
     * key; logout and the blocked path clear it through logoutUser.
     */
    private SessionManager sessionManager;
    private TextView tvWalletBalance, tvUserName, tvUserPhone;
    private DrawerLayout drawerLayout;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView rvGames;
    private ProgressBar progressBar;
    private TextView tvAnimateText;
    /**
     * The adapter is built around the same list instance, so fetchGamesFromServer clears and
     * refills that list in place and then notifies the adapter; assigning a new list to the field
     * would leave the adapter showing the old one.
     */
    private GameAdapter adapter;
    private List<GameModel> list;

    /**
     * Both numbers stay empty until a games response carries a non-blank value, and the contact
     * buttons show a wait toast until then.
     */
    private String whatsappNumber = "";
    private String phoneNumber = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        walletManager = new WalletManager(this);
        sessionManager = new SessionManager(this);

        // Initialize Views first
        tvWalletBalance = findViewById(R.id.tvWalletBalance);
        // The header views must be bound before the two update calls below, because both methods
        // skip null views and would leave the header blank until the profile response arrives.
        tvUserName = findViewById(R.id.tvUserName);
        tvUserPhone = findViewById(R.id.tvUserPhone);
        tvAnimateText = findViewById(R.id.animate_text);

        // Values and OneSignal data loading
        updateWalletUI();
        updateProfileUI();

        // Request Notification Permission
        requestOneSignalPermission();

        // Login to OneSignal
        if (sessionManager.isLoggedIn() && !sessionManager.getMobile().isEmpty()) {
            // This block only runs when a session exists with a non-empty mobile; that mobile
            // becomes the OneSignal user ID, and OneSignal.logout on the logout and blocked paths
            // undoes it.
            String mobile = sessionManager.getMobile();
            Log.d("OneSignalDebug", "Home: Logging in OneSignal with mobile: " + mobile);
            OneSignal.login(mobile);

            // Log OneSignal IDs for debugging
            Log.d("OneSignalDebug", "Home: OneSignal User ID: " + OneSignal.getUser().getOnesignalId());
            // The subscription ID is only logged; null and empty are treated alike and logged as
            // an error.
            String subId = OneSignal.getUser().getPushSubscription().getId();
            if (subId != null && !subId.isEmpty()) {
                Log.d("OneSignalDebug", "Home: Push Subscription ID: " + subId);
            } else {
                Log.e("OneSignalDebug", "Home: Push Subscription ID is null.");
            }
        }

        // Fetch Profile Data
        fetchProfileFromServer();

        // Drawer and Main UI components
        drawerLayout = findViewById(R.id.drawerLayout);
        swipeRefreshLayout = findViewById(R.id.swipeRefresh);
        progressBar = findViewById(R.id.progressBar);

        // A pull gesture reruns both server requests through refreshData.
        swipeRefreshLayout.setOnRefreshListener(this::refreshData);
        swipeRefreshLayout.setColorSchemeResources(
                R.color.jodi_color,
                android.R.color.holo_green_dark,
                android.R.color.holo_orange_dark
        );

        // Keep the bottom navigation above the system bars
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.bottomNavContainer), (v, insets) -> {
            // Sets the bottom margin to the system-bar bottom inset plus 1dp in pixels; for
            // example, a 48px inset at density 2.75 gives 48 + (int) 2.75 = 50. Returning the
            // insets unchanged lets other views receive them too.
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());

            // The cast requires bottomNavContainer to sit directly inside a RelativeLayout, or it
            // throws ClassCastException.
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) v.getLayoutParams();
            int extraMargin = (int) (1 * getResources().getDisplayMetrics().density);
            params.bottomMargin = systemBars.bottom + extraMargin;
            v.setLayoutParams(params);

            return insets;
        });

        rvGames = findViewById(R.id.rvGames);
        rvGames.setLayoutManager(new LinearLayoutManager(this));
        rvGames.setNestedScrollingEnabled(true);
        list = new ArrayList<>();
        adapter = new GameAdapter(list, this);
        rvGames.setAdapter(adapter);

        // The request starts before the loading overlay, and the overlay hides the list for a
        // fixed 1.5 s whether or not the response has arrived.
        fetchGamesFromServer();
        showInitialLoading();

        setupClickListeners();
        setupDrawerClickListeners();
    }

    private void requestOneSignalPermission() {
        // Calls OneSignal's suspend permission request from Java by passing a hand-built
        // Continuation; the first argument is the SDK's fallback-to-settings flag.
        OneSignal.getNotifications().requestPermission(true, new kotlin.coroutines.Continuation<Boolean>() {
            @Override
            public kotlin.coroutines.CoroutineContext getContext() {
                // An empty context attaches no dispatcher or job, so resumeWith runs on whatever
                // thread the SDK resumes it from.
                return kotlin.coroutines.EmptyCoroutineContext.INSTANCE;
            }

            @Override
            public void resumeWith(Object result) {
                // The result is either the Boolean grant state or a Kotlin failure wrapper; both
                // are only logged.
                Log.d("OneSignalDebug", "Home: Notification permission result: " + result);
            }
        });
    }

    private void setupDrawerClickListeners() {
        // The drawer is anchored on the START edge, and each menu entry closes that same edge
        // after it launches its screen.
        findViewById(R.id.btnCloseDrawer).setOnClickListener(v -> drawerLayout.closeDrawer(androidx.core.view.GravityCompat.START));

        findViewById(R.id.menuCharts).setOnClickListener(v -> {
            startActivity(new Intent(Home.this, ChartsActivity.class));
            drawerLayout.closeDrawer(androidx.core.view.GravityCompat.START);
        });

        findViewById(R.id.menuPassbook).setOnClickListener(v -> {
            // The passbook menu entry opens GuessNumberActivity, the same screen as the bottom
            // bar's passbook button.
            startActivity(new Intent(Home.this, GuessNumberActivity.class));
            drawerLayout.closeDrawer(androidx.core.view.GravityCompat.START);
        });

        findViewById(R.id.menuFunds).setOnClickListener(v -> {
            startActivity(new Intent(Home.this, FundsActivity.class));
            drawerLayout.closeDrawer(androidx.core.view.GravityCompat.START);
        });

        findViewById(R.id.menuHowToPlay).setOnClickListener(v -> {
            startActivity(new Intent(Home.this, HowToPlayActivity.class));
            drawerLayout.closeDrawer(androidx.core.view.GravityCompat.START);
        });

        findViewById(R.id.menuGameRate).setOnClickListener(v -> {
            startActivity(new Intent(Home.this, GameRateActivity.class));
            drawerLayout.closeDrawer(androidx.core.view.GravityCompat.START);
        });

        findViewById(R.id.menuSettings).setOnClickListener(v -> {
            startActivity(new Intent(Home.this, SettingsActivity.class));
            drawerLayout.closeDrawer(androidx.core.view.GravityCompat.START);
        });

        findViewById(R.id.menuShare).setOnClickListener(v -> {
            String shareText = "Download jodi777 App now: https://app-portal.example/";

            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");

            shareIntent.putExtra(Intent.EXTRA_SUBJECT, "jodi777");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);

            // createChooser shows the app picker on every share instead of reusing a default app.
            startActivity(Intent.createChooser(shareIntent, "Share via"));
            drawerLayout.closeDrawer(androidx.core.view.GravityCompat.START);
        });

        findViewById(R.id.menuLogout).setOnClickListener(v -> {
            if(sessionManager != null) {
                sessionManager.logoutUser();
            }
            Log.d("OneSignalDebug", "Home: Logging out from OneSignal");
            OneSignal.logout();
            Intent intent = new Intent(Home.this, Login.class);
            // NEW_TASK together with CLEAR_TASK discards Home and every activity under it, so Back
            // from Login cannot return to a logged-in screen; finish also ends this instance.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rereads only the local balance and makes no network call, so a balance written to
        // WalletManager while another screen was on top shows on return.
        updateWalletUI();
    }

    private void showInitialLoading() {
        progressBar.setVisibility(View.VISIBLE);
        rvGames.setVisibility(View.GONE);
        // The Handler is created on the main thread, so the runnable runs there after 1500 ms and
        // can touch views.
        new Handler().postDelayed(() -> {
            progressBar.setVisibility(View.GONE);
            rvGames.setVisibility(View.VISIBLE);
            updateWalletUI();
        }, 1500);
    }

    private void refreshData() {
        fetchGamesFromServer();
        fetchProfileFromServer();
        // The spinner stops after a fixed 1.5 s, not when either request completes.
        new Handler().postDelayed(() -> {
            swipeRefreshLayout.setRefreshing(false);
        }, 1500);
    }

    private void fetchGamesFromServer() {
        String url = "https://app-portal.example/api/get_main_games.php";
        // The GET sends no body; the response is one JSON object carrying flags, contact fields
        // and a data array of games.
        com.android.volley.toolbox.JsonObjectRequest request = new com.android.volley.toolbox.JsonObjectRequest(com.android.volley.Request.Method.GET, url, null,
                response -> {
                    Log.d("FETCH_GAMES", "Response: " + response.toString());
                    try {
                        // The blocked flag is checked first, and the return skips the contact,
                        // banner and list updates.
                        if (response.has("blocked") && response.getBoolean("blocked")) {
                            handleBlockedUser();
                            return;
                        }

                        if (response.has("whatsapp_number") && !response.isNull("whatsapp_number")) {
                            // A number is kept only when its trimmed value is non-blank, so an
                            // empty field keeps the previous number.
                            String wa = response.getString("whatsapp_number");
                            if (!wa.trim().isEmpty()) {
                                whatsappNumber = sanitizeNumber(wa);
                            }
                        }

                        if (response.has("phone_number") && !response.isNull("phone_number")) {
                            String ph = response.getString("phone_number");
                            if (!ph.trim().isEmpty()) {
                                phoneNumber = sanitizeNumber(ph);
                            }
                        }

                        if (response.has("animate_text") && !response.isNull("animate_text")) {
                            String animText = response.getString("animate_text");
                            if (!animText.trim().isEmpty()) {
                                setAnimateText(animText);
                            }
                        }

                        // A missing "success" key counts as failure and shows the server message
                        // or the default toast.
                        if (response.has("success") && response.getBoolean("success")) {
                            org.json.JSONArray data = response.getJSONArray("data");
                            list.clear();
                            for (int i = 0; i < data.length(); i++) {
                                JSONObject obj = data.getJSONObject(i);

                                // Missing parts fall back to placeholders. Example: open 123, open
                                // digit 6, no close digit and no close panna give "123-6--***";
                                // with close digit 8 and close panna 459 the result is
                                // "123-68-459".
                                String open = obj.optString("open_panna", "***");
                                String openD = obj.optString("open_digit", "-");
                                String closeD = obj.optString("close_digit", "-");
                                String close = obj.optString("close_panna", "***");
                                String formattedResult = open + "-" + openD + closeD + "-" + close;

                                String openTime = obj.optString("open_time", "00:00");
                                String closeTime = obj.optString("close_time", "00:00");
                                boolean isOffDay = obj.optBoolean("is_off_day", false);

                                // isRunning check based on close time
                                boolean isRunning = !isOffDay && isGameRunning(openTime, closeTime);

                                // An off day overrides the time check, so isRunning is also false
                                // and the status reads holiday.
                                String status = isOffDay ? "TODAY IS HOLIDAY" : (isRunning ? "RUNNING FOR TODAY" : "CLOSED FOR TODAY");
                                // A missing id becomes 0 and a missing name becomes "Unknown".
                                GameModel game = new GameModel(
                                        obj.optInt("id", 0),
                                        obj.optString("name", "Unknown"),
                                        formattedResult,
                                        status,
                                        openTime,
                                        closeTime,
                                        isRunning
                                );
                                list.add(game);
                            }
                            adapter.notifyDataSetChanged();
                        } else {
                            // Inside the lambda, this still refers to the activity, so the toast
                            // uses the Home context.
                            Toast.makeText(this, response.optString("message", "Failed to get games"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (org.json.JSONException e) {
                        Log.e("FETCH_GAMES", "JSON Parsing error: " + e.getMessage());
                        e.printStackTrace();
                    }
                },
                error -> {
                    Log.e("VOLLEY_ERROR", "Error: " + error.toString());
                    // networkResponse is null for timeouts and connection failures, so status and
                    // body are only logged when the server actually replied; the body is decoded
                    // with the platform default charset.
                    if (error.networkResponse != null) {
                        Log.e("VOLLEY_ERROR", "Status Code: " + error.networkResponse.statusCode);
                        Log.e("VOLLEY_ERROR", "Body: " + new String(error.networkResponse.data));
                    }
                });
        // The timeout is 10000 ms with one retry and a backoff multiplier of 1, so the retry also
        // waits 10 s, and an error can take about 20 s to arrive.
        request.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(10000, 1, 1f));
        // Queued on the queue that App.requestQueue returns for this context.
        App.requestQueue(this).add(request);
    }

    /**
     * Only closeTime decides the result, and openTime appears only in the error log. Example: a
     * close time of "05:30 PM" becomes 17:30 today, which gives true at 16:00 and false at 18:00.
     * A value without an AM/PM marker, such as the "00:00" default, makes parse throw and yields
     * false.
     */
    private boolean isGameRunning(String openTime, String closeTime) {
        try {
            // Using ENGLISH locale to ensure AM/PM labels are parsed correctly
            java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("hh:mm a", java.util.Locale.ENGLISH);
            java.util.Calendar now = java.util.Calendar.getInstance();
            
            // parse returns a date on the epoch day, so only its hour and minute are reused below.
            java.util.Date closeDate = sdf.parse(closeTime);
            if (closeDate == null) return false;
            
            java.util.Calendar closeCal = java.util.Calendar.getInstance();
            // HOUR_OF_DAY is read after setTime, so PM times come out as 13 to 23 before they are
            // moved onto today's date.
            closeCal.setTime(closeDate);
            
            // Set closeCal to today's date with the sessions time
            closeCal.set(now.get(java.util.Calendar.YEAR),
                         now.get(java.util.Calendar.MONTH),
                         now.get(java.util.Calendar.DATE),
                         closeCal.get(java.util.Calendar.HOUR_OF_DAY),
                         closeCal.get(java.util.Calendar.MINUTE),
                         0);

            // Game is RUNNING if current time is BEFORE close time
            return now.before(closeCal);
        } catch (Exception e) {
            Log.e("isGameRunning", "Error parsing time: " + openTime + " / " + closeTime);
            return false;
        }
    }

    private void setAnimateText(String text) {
        // Guards against a missing animate_text view in the layout.
        if(tvAnimateText == null) return;

        tvAnimateText.setText(text);

        // post defers the animation to a later main-thread pass, after the new text has been
        // applied.
        tvAnimateText.post(() -> {
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.right_to_left);
            tvAnimateText.startAnimation(animation);
        });
    }

    // Keeps only digits and, if longer, the last 10 of them
    private String sanitizeNumber(String number) {
        String clean = number.replaceAll("[^0-9]", "");
        // Example: "+91 98765-43210" reduces to "919876543210", which has 12 digits, so the last
        // ten give "9876543210".
        if (clean.length() > 10) {
            return clean.substring(clean.length() - 10);
        }
        return clean;
    }

    private void updateWalletUI() {
        if (tvWalletBalance != null && walletManager != null) {
            int balance = walletManager.getWalletBalance();
            // The balance is an int that fills the format string's placeholder.
            tvWalletBalance.setText(getString(R.string.wallet_balance_format, balance));
        }
    }

    private void updateProfileUI() {
        if (sessionManager != null) {
            if (tvUserName != null) tvUserName.setText(sessionManager.getUsername());
            // The +91 prefix is fixed, so an empty mobile displays as "+91 ".
            if (tvUserPhone != null) tvUserPhone.setText("+91 " + sessionManager.getMobile());
        }
    }

    private void fetchProfileFromServer() {
        String mobile = sessionManager.getMobile();
        // With no stored mobile, no request is made, and refresh then reloads only the games.
        if (mobile.isEmpty()) return;

        // The mobile is URI-encoded so that characters such as + or spaces survive in the query
        // string.
        String url = "https://app-portal.example/api/get_profile.php?mobile=" + Uri.encode(mobile);

        com.android.volley.toolbox.JsonObjectRequest request = new com.android.volley.toolbox.JsonObjectRequest(com.android.volley.Request.Method.GET, url, null,
                response -> {
                    Log.d("FETCH_GAMES", "Response: " + response.toString());
                    try {
                        if (response.has("blocked") && response.getBoolean("blocked")) {
                            handleBlockedUser();
                            return;
                        }
                        // getBoolean throws when "success" is absent; the catch only prints the
                        // trace, so nothing changes on screen.
                        if (response.getBoolean("success")) {
                            // wallet_balance is required: a missing or non-numeric value throws
                            // before any view or session update.
                            int newBalance = response.getInt("wallet_balance");
                            String username = response.optString("username", "User");
                            // full_name falls back to username, which itself falls back to "User".
                            String fullName = response.optString("full_name", username);

                            if (tvWalletBalance != null) tvWalletBalance.setText(getString(R.string.wallet_balance_format, newBalance));
                            if (tvUserName != null) tvUserName.setText(fullName);

                            // The session is rewritten with the current API token and user ID read
                            // back from itself, so only the name fields and balance change.
                            sessionManager.updateBalance(newBalance);

                            // Update full session data including ID and fetched full name
                            sessionManager.createLoginSession(
                                    username, // Use the fetched username
                                    mobile,
                                    sessionManager.getApiToken(),
                                    sessionManager.getUserId(),
                                    fullName, // Use the fetched full_name
                                    newBalance
                            );
                            // WalletManager gets the same value so that later onResume and
                            // showInitialLoading redraws show the server balance.
                            walletManager.setBalance(newBalance);
                        }
                    } catch (org.json.JSONException e) {
                        e.printStackTrace();
                    }
                },
                error -> {
                    Log.e("PROFILE_ERROR", "Error: " + error.toString());
                });
        App.requestQueue(this).add(request);
    }

    /**
     * Either response callback can reach this method; it clears the session and the OneSignal
     * login, then replaces the task with Login like the drawer logout does.
     */
    private void handleBlockedUser() {
        Toast.makeText(this, "Your account is blocked. Please contact support.", Toast.LENGTH_LONG).show();
        if (sessionManager != null) {
            sessionManager.logoutUser();
        }
        OneSignal.logout();
        Intent intent = new Intent(Home.this, Login.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    private void setupClickListeners() {

        findViewById(R.id.top_manu).setOnClickListener(v -> {
            if (drawerLayout != null) {
                drawerLayout.openDrawer(androidx.core.view.GravityCompat.START);
            }
        });

        findViewById(R.id.whatsapp).setOnClickListener(v -> {
            if (whatsappNumber.isEmpty()) {
                Toast.makeText(this, "Please wait, loading contact info...", Toast.LENGTH_SHORT).show();
                return;
            }
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The link is built as 91 followed by the sanitized number of at most ten digits.
                intent.setData(Uri.parse("https://wa.me/91" + whatsappNumber + "?text=Hello"));
                // setPackage limits the intent to that messaging app; if it is not installed,
                // startActivity throws, and the catch opens the link without a package or
                // prefilled text.
                intent.setPackage("com.whatsapp");
                startActivity(intent);
            } catch (Exception e) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://wa.me/91" + whatsappNumber));
                startActivity(intent);
            }
        });

        findViewById(R.id.call).setOnClickListener(v -> {
            if (phoneNumber.isEmpty()) {
                Toast.makeText(this, "Please wait, loading contact info...", Toast.LENGTH_SHORT).show();
                return;
            }
            // ACTION_DIAL only fills in the dialer, so no call permission is needed.
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:+91" + phoneNumber));
            startActivity(intent);
        });

        // Starline Module
        findViewById(R.id.starline).setOnClickListener(v ->
                startActivity(new Intent(Home.this, StarlineActivity.class))
        );

        // Gali Disawar Module
        findViewById(R.id.gali_disawar).setOnClickListener(v ->
                startActivity(new Intent(Home.this, GaliDisawarActivity.class))
        );

        // Wallet balance opens Add Fund
        findViewById(R.id.llWallet).setOnClickListener(v ->
                startActivity(new Intent(Home.this, AddFundActivity.class))
        );

        // Bottom Navigation
        findViewById(R.id.my_bids).setOnClickListener(v -> {
            startActivity(new Intent(Home.this, MyBidsActivity.class));
        });

        findViewById(R.id.passbook).setOnClickListener(v -> {
            startActivity(new Intent(Home.this, GuessNumberActivity.class));
        });

        findViewById(R.id.home).setOnClickListener(v -> {
            // The home button only shows a toast because this screen is already Home.
            Toast.makeText(this, "You are on Home", Toast.LENGTH_SHORT).show();
        });

        findViewById(R.id.funds).setOnClickListener(v -> {
            Intent intent = new Intent(Home.this, FundsActivity.class);
            startActivity(intent);
        });

        findViewById(R.id.chats).setOnClickListener(v -> {
            startActivity(new Intent(Home.this, ChatsActivity.class));
        });
    }

    @Override
    public void onBackPressed() {
        // Back closes an open drawer first and leaves the activity only when the drawer is shut.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(androidx.core.view.GravityCompat.START)) {
            drawerLayout.closeDrawer(androidx.core.view.GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }
}
