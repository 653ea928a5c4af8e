/*
 * Builds SP, DP and TP panna bets for one game, has the user confirm them, and sends them to the
 * server. Bets are added from a target digit, a points value and the checked radio button, then
 * held newest first in betList. The same list drives the RecyclerView, the totals labels and the
 * confirmation dialog. Submitting goes through validateAndSubmit, then showConfirmDialog, then
 * submitBidsToServer. That last step sends one request per bet; when the batch settles it either
 * finishes the screen or hands off to keepUnplacedBids. The isGali and isStarline extras switch
 * the endpoint, the parameter set and whether the OPEN/CLOSE selector is shown.
 */
package com.solvinor.app;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class SpDpTpActivity extends AppCompatActivity {

    private TextView tvTitle, tvWalletBalance, tvTotalBids, tvTotalPoints;
    private EditText etDigit, etPoints;
    private Spinner spinnerGameType;
    private RadioButton rbSP, rbDP, rbTP;
    private RecyclerView rvBetList;
    
    /**
     * Shared by the list adapter, updateTotals, the confirm dialog and submitBidsToServer. It is
     * changed only here: by the row delete callback, by addPannas, and by keepUnplacedBids after a
     * partial batch.
     */
    private List<BetModel> betList = new ArrayList<>();
    private PannaBetAdapter adapter;
    private WalletManager walletManager;
    private SessionManager sessionManager;
    
    /**
     * When optionName is null, the literal "SP DP TP" is sent as the bet type instead.
     */
    private String gameName, openTime, closeTime, optionName;
    private int gameId;
    /**
     * Both flags come from the launching intent; when neither is set, the game is a main market
     * with an OPEN/CLOSE choice.
     */
    private boolean isGali = false;
    private boolean isStarline = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sp_dp_tp);

        walletManager = new WalletManager(this);
        sessionManager = new SessionManager(this);
        gameName = getIntent().getStringExtra("game_name");
        optionName = getIntent().getStringExtra("option_name");
        // A missing extra leaves -1, which is still sent as game_id.
        gameId = getIntent().getIntExtra("game_id", -1);
        openTime = getIntent().getStringExtra("open_time");
        closeTime = getIntent().getStringExtra("close_time");
        isGali = getIntent().getBooleanExtra("is_gali", false);
        isStarline = getIntent().getBooleanExtra("is_starline", false);

        // The intent extras are read first because initViews uses gameName for the title. The
        // three setup calls run before any click listener is attached, because each one needs the
        // views from initViews.
        initViews();
        setupSpinner();
        setupRecyclerView();

        // With the selector hidden, addPannas stamps every bet OPEN instead of reading the
        // spinner.
        if (isGali || isStarline) {
            // Hide OPEN/CLOSE selector for Gali and Starline
            findViewById(R.id.typeSelector).setVisibility(View.GONE);
        }

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        findViewById(R.id.btnAddMore).setOnClickListener(v -> addPannas());
        findViewById(R.id.btnSubmit).setOnClickListener(v -> validateAndSubmit());
    }

    private void initViews() {
        tvTitle = findViewById(R.id.tvTitle);
        tvWalletBalance = findViewById(R.id.tvWalletBalance);
        tvTotalBids = findViewById(R.id.tvTotalBids);
        tvTotalPoints = findViewById(R.id.tvTotalPoints);
        etDigit = findViewById(R.id.etDigit);
        etPoints = findViewById(R.id.etPoints);
        spinnerGameType = findViewById(R.id.spinnerGameType);
        rbSP = findViewById(R.id.rbSP);
        rbDP = findViewById(R.id.rbDP);
        rbTP = findViewById(R.id.rbTP);
        rvBetList = findViewById(R.id.rvBetList);

        if (gameName != null) {
            tvTitle.setText(gameName + ", SP DP TP");
        }
        updateWalletUI();
        // Checking SP here means a fresh screen always has a panna type selected.
        rbSP.setChecked(true);
    }

    private void updateWalletUI() {
        tvWalletBalance.setText("₹ " + walletManager.getWalletBalance());
    }

    private void setupSpinner() {
        List<String> types = new ArrayList<>();
        // OPEN is offered only while the open time lies ahead today. For example, with open_time
        // "10:00 AM" and the clock at 11:15, the spinner holds only CLOSE. A missing or unparsable
        // time keeps OPEN.
        if (!isTimePassed(openTime)) {
            types.add("OPEN");
        }
        types.add("CLOSE");
        
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, types);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerGameType.setAdapter(adapter);
    }

    private void setupRecyclerView() {
        rvBetList.setLayoutManager(new LinearLayoutManager(this));
        // The delete callback receives the adapter position, removes that bet, and then redraws
        // the list and totals.
        adapter = new PannaBetAdapter(betList, position -> {
            betList.remove(position);
            adapter.notifyDataSetChanged();
            updateTotals();
        });
        rvBetList.setAdapter(adapter);
    }

    private void addPannas() {
        String digitStr = etDigit.getText().toString().trim();
        String pointsStr = etPoints.getText().toString().trim();
        // Gali and Starline bets are always OPEN, because the spinner is hidden for them.
        String betSession = (isGali || isStarline) ? "OPEN" : spinnerGameType.getSelectedItem().toString();
        
        if (digitStr.isEmpty()) {
            Toast.makeText(this, "Enter target digit", Toast.LENGTH_SHORT).show();
            return;
        }
        // Points must be at least 10. The nine-character limit keeps the text within int range
        // before parseInt runs, so 999999999 passes and anything longer is refused.
        if (pointsStr.isEmpty() || pointsStr.length() > 9 || Integer.parseInt(pointsStr) < 10) {
            Toast.makeText(this, "Minimum 10 points required", Toast.LENGTH_SHORT).show();
            return;
        }

        int targetDigit = Integer.parseInt(digitStr);
        List<String> pannas = new ArrayList<>();

        // If no radio button is checked, pannas stays empty and the "No combinations found" toast
        // is shown.
        if (rbSP.isChecked()) pannas = getPannasByType(targetDigit, "SP");
        else if (rbDP.isChecked()) pannas = getPannasByType(targetDigit, "DP");
        else if (rbTP.isChecked()) pannas = getPannasByType(targetDigit, "TP");

        if (pannas.isEmpty()) {
            Toast.makeText(this, "No combinations found", Toast.LENGTH_SHORT).show();
            return;
        }

        for (String panna : pannas) {
            // Each panna is inserted at index 0, so the whole batch lands above older bets, with
            // the last generated panna at the top.
            betList.add(0, new BetModel(panna, pointsStr, betSession));
        }

        adapter.notifyDataSetChanged();
        updateTotals();
        etDigit.setText("");
        etPoints.setText("");
        Toast.makeText(this, "Added " + pannas.size() + " Pannas", Toast.LENGTH_SHORT).show();
    }

    /**
     * Walks every three-digit multiset once and keeps those whose digit sum ends in the target
     * digit and whose repeat pattern matches the type. For example, target 5 with TP yields only
     * "555", since 5+5+5 = 15. Target 1 with DP includes "100" (1+10+10 = 21).
     */
    private List<String> getPannasByType(int digit, String type) {
        List<String> result = new ArrayList<>();
        // 10 stands in for the digit 0 so that 0 sorts after 9 inside a panna, and formatPanna
        // prints it back as 0. Since 10 % 10 == 0, the sum's last digit is unchanged.
        int[] allDigits = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10};

        for (int i = 0; i < 10; i++) {
            // Starting j at i and k at j keeps d1 <= d2 <= d3, so each combination appears once
            // and any equal digits sit next to each other.
            for (int j = i; j < 10; j++) {
                for (int k = j; k < 10; k++) {
                    int d1 = allDigits[i], d2 = allDigits[j], d3 = allDigits[k];
                    int sum = d1 + d2 + d3;
                    int lastDigit = sum % 10;

                    if (lastDigit == digit) {
                        boolean valid = false;
                        if (type.equals("SP")) {
                            if (d1 != d2 && d2 != d3 && d1 != d3) valid = true;
                        } else if (type.equals("DP")) {
                            // Because the digits are ordered, "exactly two equal" can only mean
                            // the first pair or the last pair matches.
                            if ((d1 == d2 && d2 != d3) || (d2 == d3 && d1 != d2)) valid = true;
                        } else if (type.equals("TP")) {
                            if (d1 == d2 && d2 == d3) valid = true;
                        }

                        if (valid) {
                            result.add(formatPanna(d1, d2, d3));
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Maps 10 back to 0 and joins the digits. For example, (1, 10, 10) becomes "100".
     */
    private String formatPanna(int d1, int d2, int d3) {
        d1 = (d1 == 10) ? 0 : d1;
        d2 = (d2 == 10) ? 0 : d2;
        d3 = (d3 == 10) ? 0 : d3;
        return "" + d1 + d2 + d3;
    }

    /**
     * Must run after every change to betList, because validateAndSubmit reads the total back from
     * tvTotalPoints rather than from the list.
     */
    private void updateTotals() {
        tvTotalBids.setText(String.valueOf(betList.size()));
        int total = 0;
        for (BetModel b : betList) total += Integer.parseInt(b.getPoints());
        tvTotalPoints.setText(String.valueOf(total));
    }

    private void validateAndSubmit() {
        if (betList.isEmpty()) {
            Toast.makeText(this, "Add at least one bid", Toast.LENGTH_SHORT).show();
            return;
        }
        // Comparing against the wallet here stops the dialog from opening when the bets already
        // cost more than the balance.
        int total = Integer.parseInt(tvTotalPoints.getText().toString());
        if (total > walletManager.getWalletBalance()) {
            Toast.makeText(this, "Insufficient balance", Toast.LENGTH_SHORT).show();
            return;
        }
        showConfirmDialog();
    }

    private void showConfirmDialog() {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_bid_confirm);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        RecyclerView rvConfirmList = dialog.findViewById(R.id.rvConfirmList);
        TextView tvDialogTotalBids = dialog.findViewById(R.id.tvDialogTotalBids);
        TextView tvDialogTotalAmount = dialog.findViewById(R.id.tvDialogTotalAmount);
        TextView tvDialogBalanceBefore = dialog.findViewById(R.id.tvDialogBalanceBefore);
        TextView tvDialogBalanceAfter = dialog.findViewById(R.id.tvDialogBalanceAfter);
        TextView tvDialogGameName = dialog.findViewById(R.id.tvDialogGameName);

        tvDialogGameName.setText(gameName);
        rvConfirmList.setLayoutManager(new LinearLayoutManager(this));
        rvConfirmList.setAdapter(new ConfirmBidAdapter(betList));

        int total = 0;
        for (BetModel b : betList) total += Integer.parseInt(b.getPoints());
        // The balance is read once when the dialog opens. For example, 500 with bets totalling 120
        // shows 380 as the balance after.
        int currentBal = walletManager.getWalletBalance();
        
        tvDialogTotalBids.setText(String.valueOf(betList.size()));
        tvDialogTotalAmount.setText(String.valueOf(total));
        tvDialogBalanceBefore.setText(String.valueOf(currentBal));
        tvDialogBalanceAfter.setText(String.valueOf(currentBal - total));

        int finalTotal = total;
        dialog.findViewById(R.id.btnConfirmSubmit).setOnClickListener(v -> {
            // This compares the balance captured when the dialog opened, not a fresh read.
            if (currentBal < finalTotal) {
                Toast.makeText(this, "Insufficient Balance", Toast.LENGTH_SHORT).show();
            } else {
                submitBidsToServer(finalTotal, dialog);
            }
        });

        dialog.findViewById(R.id.btnCancel).setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    /**
     * The ProgressDialog cannot be cancelled, so it stays up until the last reply calls dismiss,
     * either on full success or through keepUnplacedBids.
     */
    private void submitBidsToServer(int totalAmount, Dialog dialog) {
        ProgressDialog pd = new ProgressDialog(this);
        pd.setMessage("Placing Bids...");
        pd.setCancelable(false);
        pd.show();

        // Starline takes precedence if both flags are set; neither flag selects the main-market
        // endpoint.
        String url = isStarline ? "https://backend.example/api/place_starline_bid.php" : 
                     (isGali ? "https://backend.example/api/place_gali_disawar_bid.php" : "https://backend.example/api/place_bid.php");
        String mobile = sessionManager.getMobile();

        // Sends one POST per bet, all queued at once.
        // Replies come back in any order: the batch is settled by whichever reply comes last.
        final int[] replies = {0};
        final int[] lowestBalance = {Integer.MAX_VALUE};
        final List<BetModel> placed = new ArrayList<>();
        for (int i = 0; i < betList.size(); i++) {
            final BetModel bet = betList.get(i);

            StringRequest request = new StringRequest(Request.Method.POST, url,
                    response -> {
                        // The counter is shared by every request in the batch. The reply that
                        // brings it up to betList.size() is the last one, whether it succeeds,
                        // fails or errors.
                        boolean isLast = ++replies[0] == betList.size();
                        try {
                            JSONObject obj = new JSONObject(response);
                            if (obj.optBoolean("success") || obj.optBoolean("status")) {
                                placed.add(bet);
                                // A reply counts as placed when either "success" or "status" is
                                // true.
                                lowestBalance[0] = Math.min(lowestBalance[0], obj.optInt("remaining_balance", walletManager.getWalletBalance() - totalAmount));
                                // The screen closes only when the last reply arrives and every bet
                                // has been placed.
                                if (isLast && placed.size() == betList.size()) {
                                    pd.dismiss();
                                    dialog.dismiss();
                                    // The lowest remaining_balance sent is preferred. Without it, the
                                    // total is deducted locally, for example 500 - 120 = 380.
                                    walletManager.setBalance(lowestBalance[0]);
                                    Toast.makeText(this, "Bids Placed Successfully!", Toast.LENGTH_LONG).show();
                                    finish();
                                }
                            } else {
                                // A declined bet shows the server message, or "Bid Failed" if none
                                // is sent, and is left out of placed.
                                Toast.makeText(this, obj.optString("message", "Bid Failed"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            Toast.makeText(this, "Response Error", Toast.LENGTH_SHORT).show();
                        }
                        // This also covers a last reply that was declined or could not be parsed,
                        // so the batch always ends in one of the two outcomes.
                        if (isLast && placed.size() < betList.size()) keepUnplacedBids(pd, dialog, placed);
                    },
                    error -> { Toast.makeText(this, "Error placing bids", Toast.LENGTH_SHORT).show(); if (++replies[0] == betList.size()) keepUnplacedBids(pd, dialog, placed); }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> p = new HashMap<>();
                    p.put("mobile", mobile);
                    p.put("game_id", String.valueOf(gameId));
                    p.put("game_name", gameName);

                    if (isStarline) {
                        // For Starline, the same label goes under three keys, and the points under
                        // two, with the panna sent as "panna" instead of "bet_number".
                        p.put("bet_type", optionName != null ? optionName : "SP DP TP");
                        p.put("bid_type", optionName != null ? optionName : "SP DP TP");
                        p.put("type", optionName != null ? optionName : "SP DP TP");
                        p.put("bet_amount", bet.getPoints());
                        p.put("points", bet.getPoints());
                        p.put("panna", bet.getDigit());
                        p.put("game_type", "starline");
                    } else if (isGali) {
                        p.put("bet_type", optionName != null ? optionName : "SP DP TP");
                        p.put("bet_number", bet.getDigit());
                        p.put("bet_amount", bet.getPoints());
                        p.put("game_type", "gali");
                    } else {
                        p.put("bet_type", optionName != null ? optionName : "SP DP TP");
                        p.put("bet_number", bet.getDigit());
                        p.put("bet_amount", bet.getPoints());
                        p.put("game_type", "main");
                    }
                    
                    // session field for backend API
                    p.put("session", bet.getType().toLowerCase());
                    
                    return p;
                }

                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> headers = new HashMap<>();
                    // The Authorization header is added only when a non-empty token is stored.
                    String token = sessionManager.getApiToken();
                    if (token != null && !token.isEmpty()) {
                        headers.put("Authorization", "Bearer " + token);
                    }
                    return headers;
                }
            };
            // Every request goes onto the shared queue immediately, so the order of replies does
            // not follow the order of betList.
            App.requestQueue(this).add(request);
        }
    }

    /** Some bids of the batch were not placed: those placed are charged and leave the list, the rest stay for another try. */
    private void keepUnplacedBids(ProgressDialog pd, Dialog dialog, List<BetModel> placed) {
        pd.dismiss();
        // If nothing was placed, the confirm dialog stays open and the wallet and list are left as
        // they were, ready for another submit.
        if (placed.isEmpty()) return;
        dialog.dismiss();
        // Each placed bet's points are taken off the stored balance one at a time. For example,
        // 500 with placed bets of 50 and 20 leaves 430.
        for (BetModel b : placed) walletManager.setBalance(walletManager.getWalletBalance() - Integer.parseInt(b.getPoints()));
        betList.removeAll(placed);
        adapter.notifyDataSetChanged();
        updateTotals();
    }

    /**
     * Parses a 12-hour time such as "03:30 PM" and moves it onto today's date before comparing it
     * with now.
     */
    private boolean isTimePassed(String timeStr) {
        if (timeStr == null) return false;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
            Date time = sdf.parse(timeStr);
            Calendar now = Calendar.getInstance();
            Calendar timeCal = Calendar.getInstance();
            timeCal.setTime(time);
            // The parsed Date has only a time, so the year, month and day are copied from now.
            // Without this, the comparison would be against a date far in the past and would
            // always report the time as passed.
            timeCal.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH),
                    timeCal.get(Calendar.HOUR_OF_DAY), timeCal.get(Calendar.MINUTE), 0);
            return now.after(timeCal);
        } catch (Exception e) { return false; }
    }
}
