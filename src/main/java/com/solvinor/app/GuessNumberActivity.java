/*
 * Lets a signed-in user pick a market, a game type and a session, pay a fee from the wallet, and
 * receive a number drawn with java.util.Random that is shown as an AI guess. onCreate loads
 * built-in fees and wires the spinners, then sends two Volley GET requests: one fills the market
 * list and the other replaces the fees. Choosing a market rebuilds the session spinner from that
 * market's times, and choosing a game type sets currentFee. currentFee is shared by the fee label,
 * the checks, the charge request and its success handler. On a guess, the result is generated
 * first and then posted with the charge. Only after the server reports success is the wallet
 * updated, the result saved against the returned transaction and revealed after a delay.
 */
package com.solvinor.app;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single screen whose state lives in the fields below; every callback runs on the main thread, so
 * the fields are read and written without locking.
 */
public class GuessNumberActivity extends AppCompatActivity {

    // ── Views ──────────────────────────────────────────────────
    private TextView   tvBalance, tvGuessedNumber, tvGuessFee,
                       tvSessionLabel, tvMarketStatus;
    private Spinner    spinnerMarkets, spinnerGameType, spinnerSession;
    private Button     btnGetGuess;
    private CardView   cardResult;
    private ImageView  ivBack;

    /**
     * Both managers are created in onCreate before any request is sent; the wallet supplies the
     * local balance and the session supplies the mobile number and API token.
     */
    private WalletManager  walletManager;
    private SessionManager sessionManager;

    /**
     * Index 0 of marketNames is always the "Select Market" placeholder, so marketDataList lags by
     * one: spinner position p maps to marketDataList.get(p - 1).
     */
    private List<String>        marketNames    = new ArrayList<>();
    private List<JSONObject>    marketDataList = new ArrayList<>();
    private ArrayAdapter<String> marketAdapter;

    /**
     * Position 0 is a placeholder treated as "nothing chosen"; the other strings double as keys
     * into gameFees and as switch labels in generateResult, so a rename must change all three
     * places.
     */
    private String[] gameTypes = {
            "Select Game Type", "Single Digit", "Jodi Digit",
            "Single Panna", "Double Panna", "Triple Panna"
    };

    // ── Valid Single Panna — sum jis ank ka ho uski ──────────
    private static final String[][] SINGLE_PANNA_BY_ANK = {
        {"127","136","145","190","235","280","370","479","460","569","389","578"},
        {"128","137","146","236","245","290","380","470","489","560","678","579"},
        {"129","138","147","156","237","246","345","390","480","570","679","589"},
        {"120","139","148","157","238","247","256","346","490","580","670","689"},
        {"130","149","158","167","239","248","257","347","356","590","680","789"},
        {"140","159","168","230","249","258","267","348","357","456","690","780"},
        {"123","150","169","178","240","259","268","349","358","457","367","790"},
        {"124","160","179","250","269","278","340","359","368","458","467","890"},
        {"125","134","170","189","260","279","350","369","378","459","567","468"},
        {"126","135","180","234","270","289","360","379","450","469","568","478"}
    };

    // ── Valid Double Panna ───────────────────────────────────
    private static final String[][] DOUBLE_PANNA_BY_ANK = {
        {"550","668","244","299","226","488","677","118","334"},
        {"100","119","155","227","335","344","399","588","669"},
        {"200","110","228","255","336","499","660","688","778"},
        {"300","166","229","337","355","445","599","779","788"},
        {"400","112","220","266","338","446","455","699","770"},
        {"500","113","122","177","339","366","447","799","889"},
        {"600","114","277","330","448","466","556","880","899"},
        {"700","115","133","188","223","377","449","557","566"},
        {"800","116","224","233","288","440","477","558","990"},
        {"900","117","144","199","225","388","559","577","667"}
    };

    // ── Valid Triple Panna (same digits) ─────────────────────
    private static final String[] TRIPLE_PANNA = {
        "000","111","222","333","444",
        "555","666","777","888","999"
    };

    /**
     * Keyed by the gameTypes strings; holds the built-in fees until fetchFees overwrites them.
     */
    private Map<String, Integer> gameFees    = new HashMap<>();
    /**
     * Zero means no game type is chosen (or it has no fee), and handleGetGuess refuses to charge
     * in that case.
     */
    private int                  currentFee  = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guess_number);

        walletManager  = new WalletManager(this);
        sessionManager = new SessionManager(this);

        // The fees must exist before setupSpinners, whose game-type listener reads gameFees as
        // soon as an item is selected.
        setupDefaultFees();
        // Views are looked up before setupSpinners and the listeners use them.
        initViews();
        setupSpinners();
        updateBalanceUI();
        // fetchMarkets calls marketAdapter.notifyDataSetChanged in its response, so it must run
        // after setupSpinners creates the adapter.
        fetchMarkets();
        fetchFees();

        ivBack.setOnClickListener(v -> finish());
        btnGetGuess.setOnClickListener(v -> handleGetGuess());
    }

    /**
     * These fallbacks stay in force if the fee request fails; fetchFees reuses the same numbers as
     * per-key defaults.
     */
    private void setupDefaultFees() {
        gameFees.put("Single Digit",  20);
        gameFees.put("Jodi Digit",    50);
        gameFees.put("Single Panna", 100);
        gameFees.put("Double Panna", 150);
        gameFees.put("Triple Panna", 200);
    }

    /**
     * Succeeds when either "status" or "success" is true. Each missing fee key falls back to its
     * built-in value. A missing "fees" object throws before any put, and the catch leaves the map
     * as it was. Network errors are ignored silently.
     */
    private void fetchFees() {
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET,
                "https://games-backend.example/api/get_guess_fees.php", null,
                response -> {
                    try {
                        if (response.optBoolean("status", false) || response.optBoolean("success", false)) {
                            JSONObject fees = response.getJSONObject("fees");
                            gameFees.put("Single Digit",  fees.optInt("Single Digit",  20));
                            gameFees.put("Jodi Digit",    fees.optInt("Jodi Digit",    50));
                            gameFees.put("Single Panna",  fees.optInt("Single Panna",  100));
                            gameFees.put("Double Panna",  fees.optInt("Double Panna",  150));
                            gameFees.put("Triple Panna",  fees.optInt("Triple Panna",  200));

                            // The game-type listener runs only on a selection change, so the fee
                            // for the current selection is re-applied here. For example, with
                            // "Jodi Digit" (index 2) selected and a server fee of 60, currentFee
                            // becomes 60 and the label updates.
                            int selectedIdx = spinnerGameType.getSelectedItemPosition();
                            if (selectedIdx > 0 && selectedIdx < gameTypes.length) {
                                currentFee = gameFees.getOrDefault(gameTypes[selectedIdx], 0);
                                if (tvGuessFee != null) tvGuessFee.setText("Guess Fee: ₹ " + currentFee);
                            }
                        }
                    } catch (Exception e) { e.printStackTrace(); }
                },
                error -> {}
        );
        App.requestQueue(this).add(req);
    }

    /**
     * Some views are null-checked elsewhere, so a layout without them does not crash those paths.
     */
    private void initViews() {
        tvBalance       = findViewById(R.id.tvBalance);
        tvGuessedNumber = findViewById(R.id.tvGuessedNumber);
        tvGuessFee      = findViewById(R.id.tvGuessFee);
        tvSessionLabel  = findViewById(R.id.tvSessionLabel);
        tvMarketStatus  = findViewById(R.id.tvMarketStatus);
        spinnerMarkets  = findViewById(R.id.spinnerMarkets);
        spinnerGameType = findViewById(R.id.spinnerGameType);
        spinnerSession  = findViewById(R.id.spinnerSession);
        btnGetGuess     = findViewById(R.id.btnGetGuess);
        cardResult      = findViewById(R.id.cardResult);
        ivBack          = findViewById(R.id.ivBack);
    }

    /**
     * The adapter wraps marketNames itself, so fetchMarkets can refill that list in place and just
     * notify.
     */
    private void setupSpinners() {
        marketNames.clear();
        marketNames.add("Select Market");
        marketAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, marketNames);
        marketAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerMarkets.setAdapter(marketAdapter);
        spinnerMarkets.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // The placeholder restores the default Open/Close list, re-enables the button and
                // hides the status line.
                if (pos == 0) {
                    resetSessionSpinner();
                    if (tvMarketStatus != null) tvMarketStatus.setVisibility(View.GONE);
                    return;
                }
                // Shifts by one for the placeholder; for example, position 3 reads
                // marketDataList.get(2).
                updateSessionForMarket(marketDataList.get(pos - 1));
            }
            @Override public void onNothingSelected(AdapterView<?> parent) {}
        });

        ArrayAdapter<String> gtAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, gameTypes);
        gtAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerGameType.setAdapter(gtAdapter);
        spinnerGameType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                // For example, position 4, "Double Panna", gives 150 with the built-in fees;
                // position 0 gives 0.
                currentFee = pos == 0 ? 0 : gameFees.getOrDefault(gameTypes[pos], 0);
                if (tvGuessFee != null) tvGuessFee.setText("Guess Fee: ₹ " + currentFee);
                // Jodi Digit hides the session controls. logTransactionToServer checks that
                // visibility and then sends an empty session.
                if (gameTypes[pos].equals("Jodi Digit")) {
                    if (tvSessionLabel != null) tvSessionLabel.setVisibility(View.GONE);
                    if (spinnerSession != null) spinnerSession.setVisibility(View.GONE);
                } else {
                    if (tvSessionLabel != null) tvSessionLabel.setVisibility(View.VISIBLE);
                    if (spinnerSession != null) spinnerSession.setVisibility(View.VISIBLE);
                }
            }
            @Override public void onNothingSelected(AdapterView<?> parent) {}
        });

        // Gives the session spinner an Open/Close list before any market is chosen.
        resetSessionSpinner();
    }

    /**
     * Parses a 12-hour "hh:mm a" string in the English locale and keeps only the hour and minute,
     * placed on today's date with zero seconds. For example, "09:30 PM" becomes today at
     * 21:30:00.000. An empty or unparseable string makes parse throw, which the catch turns into
     * null.
     */
    private Calendar parseTimeToCalendar(String timeStr) {
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
            Date d = sdf.parse(timeStr);
            if (d == null) return null;
            Calendar today = Calendar.getInstance();
            Calendar cal   = Calendar.getInstance();
            cal.setTime(d);
            today.set(Calendar.HOUR_OF_DAY, cal.get(Calendar.HOUR_OF_DAY));
            today.set(Calendar.MINUTE,      cal.get(Calendar.MINUTE));
            today.set(Calendar.SECOND,      0);
            today.set(Calendar.MILLISECOND, 0);
            return today;
        } catch (Exception e) { e.printStackTrace(); return null; }
    }

    /**
     * Offers "Open" whenever the current time is before the close time, whether before opening or
     * inside the window. It offers "Close" only when the server flag is set. For example, with
     * open 10:00 AM, close 12:00 PM and the time now 11:00, the window is true and Open is listed.
     * At 13:00 with the flag false, the spinner shows only "Market Closed" and the button is
     * disabled.
     */
    private void updateSessionForMarket(JSONObject market) {
        String openTime  = market.optString("open_time",  "");
        String closeTime = market.optString("close_time", "");
        boolean closeBidActive = market.optBoolean("close_bid_active", false);

        boolean isBeforeOpenTime = false, isInTradingWindow = false;
        Calendar now        = Calendar.getInstance();
        Calendar openCal    = parseTimeToCalendar(openTime);
        Calendar closeCal   = parseTimeToCalendar(closeTime);

        // If either time fails to parse, both flags stay false, so only close_bid_active can offer
        // a session.
        if (openCal != null && closeCal != null) {
            long nowMs = now.getTimeInMillis(), openMs = openCal.getTimeInMillis(), closeMs = closeCal.getTimeInMillis();
            isBeforeOpenTime  = nowMs < openMs;
            isInTradingWindow = nowMs >= openMs && nowMs < closeMs;
        }

        List<String> sessions = new ArrayList<>();
        if (isBeforeOpenTime || isInTradingWindow) sessions.add("Open");
        if (closeBidActive) sessions.add("Close");

        // "Market Closed" is a display entry, not a session; handleGetGuess rejects it by string
        // comparison.
        if (sessions.isEmpty()) {
            sessions.add("Market Closed");
            if (tvMarketStatus != null) {
                tvMarketStatus.setVisibility(View.VISIBLE);
                tvMarketStatus.setText("🔴 " + market.optString("name", "") + " — Market band hai!");
                tvMarketStatus.setTextColor(0xFFF44336);
            }
            if (btnGetGuess != null) btnGetGuess.setEnabled(false);
        } else {
            if (tvMarketStatus != null) {
                tvMarketStatus.setVisibility(View.VISIBLE);
                String status = "🟢 " + market.optString("name", "") + " | Open: " + openTime + " | Close: " + closeTime;
                if (isInTradingWindow) status += "\n✅ Open ho chuka — Open session available";
                if (isBeforeOpenTime)  status += "\n⏳ Open time baaki — Open session available";
                tvMarketStatus.setText(status);
                tvMarketStatus.setTextColor(0xFF4CAF50);
            }
            if (btnGetGuess != null) btnGetGuess.setEnabled(true);
        }

        // A fresh adapter is set each time, so the selection returns to the first entry.
        ArrayAdapter<String> sessionAdapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, sessions);
        sessionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        if (spinnerSession != null) spinnerSession.setAdapter(sessionAdapter);
    }

    /**
     * Also re-enables the button, which updateSessionForMarket may have disabled for a closed
     * market.
     */
    private void resetSessionSpinner() {
        List<String> sessions = new ArrayList<>();
        sessions.add("Open");
        sessions.add("Close");
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, sessions);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        if (spinnerSession != null) spinnerSession.setAdapter(adapter);
        if (btnGetGuess != null) btnGetGuess.setEnabled(true);
    }

    /**
     * Shows the balance as a whole number with a fixed ".00" suffix.
     */
    private void updateBalanceUI() {
        if (tvBalance == null || walletManager == null) return;
        tvBalance.setText(String.format(Locale.getDefault(), "₹ %d.00", walletManager.getWalletBalance()));
    }

    /**
     * Keeps only markets that have something to offer right now. It writes the computed flags into
     * each market object before storing it for updateSessionForMarket. A failed request shows a
     * short toast and leaves the previous list untouched.
     */
    private void fetchMarkets() {
        JsonObjectRequest req = new JsonObjectRequest(Request.Method.GET,
                "https://games-backend.example/api/get_main_games.php", null,
                response -> {
                    try {
                        if (response.optBoolean("status", false) || response.optBoolean("success", false)) {
                            JSONArray data = response.getJSONArray("data");
                            marketNames.clear();
                            marketDataList.clear();
                            marketNames.add("Select Market");
                            // One timestamp is taken for the whole loop, so every market is
                            // compared against the same instant.
                            Calendar now = Calendar.getInstance();

                            for (int i = 0; i < data.length(); i++) {
                                JSONObject m = data.getJSONObject(i);
                                String name          = m.optString("name", "");
                                boolean closeBidActive = m.optBoolean("close_bid_active", false);
                                String openTime      = m.optString("open_time",  "");
                                String closeTime     = m.optString("close_time", "");

                                Calendar openCal  = parseTimeToCalendar(openTime);
                                Calendar closeCal = parseTimeToCalendar(closeTime);

                                boolean openAvail       = false;
                                boolean openResultAvail = false;

                                if (openCal != null && closeCal != null) {
                                    long nowMs   = now.getTimeInMillis();
                                    long openMs  = openCal.getTimeInMillis();
                                    long closeMs = closeCal.getTimeInMillis();
                                    openAvail       = nowMs < openMs;
                                    openResultAvail = nowMs >= openMs && nowMs < closeMs;
                                }

                                // A market is dropped only when all three flags are false. For
                                // example, a market whose close time has passed and whose close
                                // bid is inactive is not listed.
                                if (openAvail || openResultAvail || closeBidActive) {
                                    try {
                                        m.put("open_avail",        openAvail);
                                        m.put("open_result_avail", openResultAvail);
                                        m.put("close_avail",       closeBidActive);
                                    } catch (JSONException ignored) {}
                                    marketNames.add(name);
                                    marketDataList.add(m);
                                }
                            }
                            // The spinner reads the same list object that was just cleared and
                            // refilled, so notifying is enough to show the new entries.
                            marketAdapter.notifyDataSetChanged();

                            // A size of 1 means only the placeholder survived the filter.
                            if (marketNames.size() == 1)
                                Toast.makeText(this, "Abhi koi market available nahi hai.", Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) { e.printStackTrace(); }
                },
                error -> Toast.makeText(this, "Failed to load markets", Toast.LENGTH_SHORT).show()
        );
        App.requestQueue(this).add(req);
    }

    /**
     * Checks run in order: market, game type, closed session, fee, then local balance. The first
     * failure shows a toast and stops. The balance check uses the local wallet figure; the actual
     * charge happens on the server.
     */
    private void handleGetGuess() {
        if (spinnerMarkets.getSelectedItemPosition() == 0) {
            Toast.makeText(this, "Please select market", Toast.LENGTH_SHORT).show(); return;
        }
        if (spinnerGameType.getSelectedItemPosition() == 0) {
            Toast.makeText(this, "Please select game type", Toast.LENGTH_SHORT).show(); return;
        }
        // Reads the spinner even while it is hidden for Jodi Digit, so a "Market Closed" entry
        // blocks every game type.
        String session = (spinnerSession != null && spinnerSession.getSelectedItem() != null)
                ? spinnerSession.getSelectedItem().toString() : "";
        if (session.equals("Market Closed")) {
            Toast.makeText(this, "Market band hai!", Toast.LENGTH_SHORT).show(); return;
        }
        if (currentFee <= 0) {
            Toast.makeText(this, "Invalid fee", Toast.LENGTH_SHORT).show(); return;
        }
        if (walletManager.getWalletBalance() < currentFee) {
            Toast.makeText(this, "Insufficient balance! Fee: ₹" + currentFee, Toast.LENGTH_SHORT).show();
            return;
        }
        logTransactionToServer();
    }

    /**
     * The spinner values are captured as finals at click time. currentFee is read later, when the
     * parameters are built and when the response arrives.
     */
    private void logTransactionToServer() {
        ProgressDialog pd = new ProgressDialog(this);
        pd.setMessage("Processing...");
        pd.setCancelable(false);
        pd.show();

        final String mobile   = sessionManager.getMobile();
        final String market   = spinnerMarkets.getSelectedItem().toString();
        final String gameType = spinnerGameType.getSelectedItem().toString();
        // The session is empty whenever the spinner is hidden, which is the Jodi Digit case.
        final String session  = (spinnerSession != null && spinnerSession.getVisibility() == View.VISIBLE
                && spinnerSession.getSelectedItem() != null)
                ? spinnerSession.getSelectedItem().toString() : "";

        // Generated before the request so that the same value is sent in the parameters and later
        // shown and saved.
        final String generatedResult = generateResult(gameType);

        StringRequest request = new StringRequest(Request.Method.POST,
                "https://games-backend.example/api/add_transaction.php",
                response -> {
                    pd.dismiss();
                    try {
                        JSONObject json = new JSONObject(response);
                        // Either flag counts as success, matching the other responses handled in
                        // this class.
                        if (json.optBoolean("success", false) || json.optBoolean("status", false)) {
                            JSONObject dataObj = json.optJSONObject("data");
                            if (dataObj != null) {
                                // The server balance is preferred; without it, the local balance
                                // minus the fee is used. The int cast drops any fraction, so
                                // 480.75 becomes 480.
                                int newBalance = (int) dataObj.optDouble("wallet_balance",
                                        walletManager.getWalletBalance() - currentFee);
                                walletManager.setBalance(newBalance);
                            } else {
                                // With no data object, the fee is deducted locally instead.
                                walletManager.withdrawFunds(currentFee);
                            }
                            updateBalanceUI();

                            // The result is saved separately only when the server returns a
                            // positive txn_id inside data; in every case it was already sent as
                            // the "result" parameter.
                            int txnId = dataObj != null ? dataObj.optInt("txn_id", 0) : 0;
                            if (txnId > 0) {
                                saveResultToServer(txnId, generatedResult);
                            }

                            // The reveal waits until the charge has succeeded; the server-error
                            // and network-error paths never show a result.
                            showResult(generatedResult);
                            Toast.makeText(this, "₹" + currentFee + " deducted for AI Guess", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(this, json.optString("message", "Transaction failed"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Toast.makeText(this, "Server error", Toast.LENGTH_SHORT).show();
                    }
                },
                error -> { pd.dismiss(); Toast.makeText(this, "Network error", Toast.LENGTH_SHORT).show(); }
        ) {
            // Sent as form fields. For a market named "Market", game "Single Digit" and session
            // "Open", the description is "AI Guess - Market (Single Digit Open)".
            @Override protected Map<String, String> getParams() {
                Map<String, String> p = new HashMap<>();
                p.put("mobile",      mobile);
                p.put("amount",      String.valueOf(currentFee));
                p.put("type",        "guess_fee");
                p.put("market",      market);
                p.put("game_type",   gameType);
                p.put("session",     session);
                p.put("result",      generatedResult);
                p.put("description", "AI Guess - " + market + " (" + gameType + " " + session + ")");
                return p;
            }
            // The token is read from SessionManager each time the request builds its headers.
            @Override public Map<String, String> getHeaders() {
                Map<String, String> h = new HashMap<>();
                h.put("Authorization", "Bearer " + sessionManager.getApiToken());
                return h;
            }
        };
        App.requestQueue(this).add(request);
    }

    /**
     * Attaches a result to an existing transaction. Both the response and any error are discarded,
     * so the user is not told whether this step succeeded.
     */
    private void saveResultToServer(int txnId, String result) {
        StringRequest req = new StringRequest(Request.Method.POST,
                "https://games-backend.example/api/update_guess_result.php",
                response -> {}, error -> {}){
            @Override protected Map<String, String> getParams() {
                Map<String, String> p = new HashMap<>();
                p.put("txn_id", String.valueOf(txnId));
                p.put("result", result);
                return p;
            }
        };
        App.requestQueue(this).add(req);
    }

    /**
     * Disables the button and hides the card while a 2000 ms delay runs. The delayed task then
     * fills in the number, shows the card and restores the button text. The task is posted on the
     * thread running this method's caller, which is the request callback.
     */
    private void showResult(String result) {
        if (btnGetGuess != null) {
            btnGetGuess.setEnabled(false);
            btnGetGuess.setText("AI PREDICTING...");
        }
        if (cardResult != null) cardResult.setVisibility(View.GONE);

        new Handler().postDelayed(() -> {
            if (tvGuessedNumber != null) tvGuessedNumber.setText(result);
            if (cardResult     != null) cardResult.setVisibility(View.VISIBLE);
            if (btnGetGuess    != null) {
                btnGetGuess.setEnabled(true);
                btnGetGuess.setText("GENERATE AI GUESS");
            }
        }, 2000);
    }

    /**
     * Result generate — real panna tables se
     * Single/Double/Triple Panna — ank ke hisaab se valid panna hi aayegi
     * Jodi Digit — random 00-99
     */
    private String generateResult(String gameType) {
        // A new Random is made per call; each case draws uniformly from its own range or table.
        Random rand = new Random();
        switch (gameType) {
            case "Single Digit":
                // One value from 0 to 9.
                return String.valueOf(rand.nextInt(10));

            case "Jodi Digit":
                // Zero-padded to two places, so 7 becomes "07"; the range is 00 to 99.
                return String.format(Locale.getDefault(), "%02d", rand.nextInt(100));

            case "Single Panna": {
                // Random ank chuniye, phir us ank ki table se panna
                int ank = rand.nextInt(10);
                // The row is chosen first, then an entry in it, so an entry's chance depends on
                // its row length. In a row of 12, each entry has 1/10 × 1/12 = 1/120.
                String[] table = SINGLE_PANNA_BY_ANK[ank];
                return table[rand.nextInt(table.length)];
            }

            case "Double Panna": {
                // Random ank se double panna table
                int ank = rand.nextInt(10);
                // Same two-step draw; with 9 entries per row, each entry has 1/10 × 1/9 = 1/90.
                String[] table = DOUBLE_PANNA_BY_ANK[ank];
                return table[rand.nextInt(table.length)];
            }

            case "Triple Panna": {
                // Hamesha 000,111...999 mein se
                return TRIPLE_PANNA[rand.nextInt(TRIPLE_PANNA.length)];
            }

            default:
                // Any other string falls back to a single digit; the spinner checks already block
                // the placeholder.
                return String.valueOf(rand.nextInt(10));
        }
    }
}
