/*
 * Lets the user build a batch of three-digit panna bids from optional left, middle and right digit
 * filters plus SP/DP/TP checkboxes, then sends each bid to the server. onCreate reads the game
 * details from the launching intent, builds the views, fills the OPEN/CLOSE spinner and wires the
 * back, add and submit buttons. addChoicePannas expands the filters through generateChoicePannas
 * into betList, the one list that the on-screen adapter and the confirm dialog both read.
 * Submitting checks the points total against the WalletManager balance, shows a confirm dialog and
 * then posts one request per bid. When the last reply arrives, placed bids are debited, and the
 * screen either closes or keeps the unplaced bids.
 */
package com.solvinor.app;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChoicePannaActivity extends AppCompatActivity {

    private TextView tvTitle, tvWalletBalance, tvTotalBids, tvTotalPoints;
    private EditText etLeftDigit, etMiddleDigit, etRightDigit, etPoints;
    private CheckBox cbSP, cbDP, cbTP;
    private Spinner spinnerGameType;
    private RecyclerView rvBetList;

    private String gameName, optionName;
    private String openTime, closeTime;
    private int gameId;
    /**
     * Both flags come from the intent: isStarline picks the endpoint and parameter set, and isGali
     * picks game_type for non-starline bids.
     */
    private boolean isGali = false;
    private boolean isStarline = false;

    private WalletManager walletManager;
    private SessionManager sessionManager;
    private PannaBetAdapter adapter;
    /**
     * Newest entries sit first because additions go to index 0. The same list object is handed to
     * both adapters, so every change here must be followed by notifyDataSetChanged and
     * updateTotals.
     */
    private List<BetModel> betList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choice_panna);

        walletManager = new WalletManager(this);
        sessionManager = new SessionManager(this);

        gameName = getIntent().getStringExtra("game_name");
        optionName = getIntent().getStringExtra("option_name");
        // When the extra is missing, gameId stays -1 and is sent to the server as "-1".
        gameId = getIntent().getIntExtra("game_id", -1);
        openTime = getIntent().getStringExtra("open_time");
        closeTime = getIntent().getStringExtra("close_time");
        isGali = getIntent().getBooleanExtra("is_gali", false);
        isStarline = getIntent().getBooleanExtra("is_starline", false);

        // Order matters: initViews finds the views that setupSpinner and setupRecyclerView use,
        // and setupSpinner relies on openTime, which is read above.
        initViews();
        setupSpinner();
        setupRecyclerView();

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        findViewById(R.id.btnAddBid).setOnClickListener(v -> addChoicePannas());
        findViewById(R.id.btnSubmit).setOnClickListener(v -> validateAndSubmit());
    }

    private void initViews() {
        tvTitle = findViewById(R.id.tvTitle);
        tvWalletBalance = findViewById(R.id.tvWalletBalance);
        tvTotalBids = findViewById(R.id.tvTotalBids);
        tvTotalPoints = findViewById(R.id.tvTotalPoints);

        etLeftDigit = findViewById(R.id.etLeftDigit);
        etMiddleDigit = findViewById(R.id.etMiddleDigit);
        etRightDigit = findViewById(R.id.etRightDigit);
        etPoints = findViewById(R.id.etPoints);

        cbSP = findViewById(R.id.cbSP);
        cbDP = findViewById(R.id.cbDP);
        cbTP = findViewById(R.id.cbTP);

        spinnerGameType = findViewById(R.id.spinnerGameType);
        rvBetList = findViewById(R.id.rvBetList);

        // The title is only replaced when a game name was passed.
        if (gameName != null) tvTitle.setText(gameName + ", CHOICE PANNA");
        updateWalletUI();

        // SP starts checked, so the panna-type check in addChoicePannas passes unless the user
        // unticks everything.
        cbSP.setChecked(true); // Default SP
    }

    private void updateWalletUI() {
        tvWalletBalance.setText("₹ " + walletManager.getWalletBalance());
    }

    private void setupSpinner() {
        List<String> typeList = new ArrayList<>();
        // OPEN is offered only while the open time has not passed. isTimePassed returns false for
        // a null or unparsable time, so OPEN stays in that case.
        if (!isTimePassed(openTime)) {
            typeList.add("OPEN");
        }
        // CLOSE is always added, so the spinner is never empty and getSelectedItem in
        // addChoicePannas has a value.
        typeList.add("CLOSE");
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, typeList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerGameType.setAdapter(adapter);
    }

    private void setupRecyclerView() {
        rvBetList.setLayoutManager(new LinearLayoutManager(this));
        // The delete callback removes the tapped row, redraws the whole list and recomputes the
        // totals.
        adapter = new PannaBetAdapter(betList, position -> {
            betList.remove(position);
            adapter.notifyDataSetChanged();
            updateTotals();
        });
        rvBetList.setAdapter(adapter);
    }

    private void addChoicePannas() {
        String left = etLeftDigit.getText().toString().trim();
        String middle = etMiddleDigit.getText().toString().trim();
        String right = etRightDigit.getText().toString().trim();
        String points = etPoints.getText().toString().trim();
        // This is the spinner text, "OPEN" or "CLOSE". It becomes the bet's type and, lowercased,
        // the session parameter.
        String type = spinnerGameType.getSelectedItem().toString();

        // Validation: At least one digit required
        if (left.isEmpty() && middle.isEmpty() && right.isEmpty()) {
            Toast.makeText(this, "Enter at least one digit", Toast.LENGTH_SHORT).show();
            return;
        }

        if (!cbSP.isChecked() && !cbDP.isChecked() && !cbTP.isChecked()) {
            Toast.makeText(this, "Select Panna Type (SP/DP/TP)", Toast.LENGTH_SHORT).show();
            return;
        }

        // The checks run in order, so parseInt only sees non-empty text of at most nine
        // characters. Nine digits reach at most 999,999,999, which fits in an int. Any value below
        // 10 is rejected.
        if (points.isEmpty() || points.length() > 9 || Integer.parseInt(points) < 10) {
            Toast.makeText(this, "Minimum 10 points required", Toast.LENGTH_SHORT).show();
            return;
        }

        int addedCount = 0;
        // Example: left "1", right "0", only SP checked gives 120, 130, …, 190, which is eight
        // pannas. Both 110 and 100 are DP, so they are filtered out.
        List<String> generatedPannas = generateChoicePannas(left, middle, right);
        for (String panna : generatedPannas) {
            // Check if already exists in list
            boolean exists = false;
            for (BetModel bet : betList) {
                // A duplicate is the same panna in the same session, so one panna may be held once
                // for OPEN and once for CLOSE. An existing entry keeps its old points.
                if (bet.getDigit().equals(panna) && bet.getType().equals(type)) {
                    exists = true;
                    break;
                }
            }
            if (!exists) {
                // Each panna is inserted at the front, so the last generated panna ends up at the
                // top of the list.
                betList.add(0, new BetModel(panna, points, type));
                addedCount++;
            }
        }

        // Inputs are cleared only when something was added, so the user can adjust the entry after
        // a no-match result.
        if (addedCount > 0) {
            adapter.notifyDataSetChanged();
            updateTotals();
            clearInputs();
            Toast.makeText(this, "Added " + addedCount + " Pannas", Toast.LENGTH_SHORT).show();
        } else {
            // If everything was duplicate or no match found by pattern
            Toast.makeText(this, "No new valid Pannas found for selection", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Walks every non-decreasing triple i ≤ j ≤ k over ten slots, which gives 220 candidates: 120
     * SP, 90 DP and 10 TP. Each candidate is kept when every non-empty filter equals its character
     * at that position and its kind is checked.
     */
    private List<String> generateChoicePannas(String lDigit, String mDigit, String rDigit) {
        List<String> result = new ArrayList<>();

        // Generate ALL possible 3-digit Pannas (10 stands for digit 0)
        int[] digits = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10};
        // Slot values run 1 to 9 and then 10, which stands for digit 0. This makes 0 sort after 9,
        // so a panna such as 1, 2, 0 comes out as "120".
        for (int i = 0; i < 10; i++) {
            for (int j = i; j < 10; j++) {
                for (int k = j; k < 10; k++) {
                    int d1 = digits[i];
                    int d2 = digits[j];
                    int d3 = digits[k];

                    String candidate = formatPanna(d1, d2, d3);

                    // Filtering: does this candidate match the entered digits?
                    if ((lDigit.isEmpty() || candidate.substring(0, 1).equals(lDigit)) &&
                            (mDigit.isEmpty() || candidate.substring(1, 2).equals(mDigit)) &&
                            (rDigit.isEmpty() || candidate.substring(2, 3).equals(rDigit))) {

                        // Now check if it matches checked type (SP/DP/TP)
                        boolean isSP = (d1 != d2 && d2 != d3 && d1 != d3);
                        // Because the triple is sorted, equal digits are adjacent. "Exactly two
                        // equal" therefore only needs the d1==d2 and d2==d3 cases. For example,
                        // "100" is DP through d2==d3.
                        boolean isDP = ((d1 == d2 && d2 != d3) || (d2 == d3 && d1 != d2));
                        boolean isTP = (d1 == d2 && d2 == d3);

                        // SP, DP and TP are mutually exclusive, so this chain adds each candidate
                        // at most once.
                        if (cbSP.isChecked() && isSP) {
                            result.add(candidate);
                        } else if (cbDP.isChecked() && isDP) {
                            result.add(candidate);
                        } else if (cbTP.isChecked() && isTP) {
                            result.add(candidate);
                        }
                    }
                }
            }
        }
        return result;
    }

    private String formatPanna(int d1, int d2, int d3) {
        // Maps slot value 10 back to the character "0". Every other slot value becomes its own
        // single digit.
        String s1 = (d1 == 10) ? "0" : String.valueOf(d1);
        String s2 = (d2 == 10) ? "0" : String.valueOf(d2);
        String s3 = (d3 == 10) ? "0" : String.valueOf(d3);
        return s1 + s2 + s3;
    }

    private void clearInputs() {
        etLeftDigit.setText("");
        etMiddleDigit.setText("");
        etRightDigit.setText("");
        etPoints.setText("");
    }

    private void updateTotals() {
        tvTotalBids.setText(String.valueOf(betList.size()));
        int total = 0;
        // Every stored points string passed the check in addChoicePannas, so parseInt accepts it.
        for (BetModel b : betList) total += Integer.parseInt(b.getPoints());
        tvTotalPoints.setText(String.valueOf(total));
    }

    private void validateAndSubmit() {
        if (betList.isEmpty()) {
            Toast.makeText(this, "Add at least one bid", Toast.LENGTH_SHORT).show();
            return;
        }
        int total = 0;
        for (BetModel b : betList) total += Integer.parseInt(b.getPoints());
        // The check uses the balance as the WalletManager reports it at the moment of submitting.
        if (total > walletManager.getWalletBalance()) {
            Toast.makeText(this, "Insufficient balance", Toast.LENGTH_SHORT).show();
            return;
        }
        showConfirmDialog();
    }

    private void showConfirmDialog() {
        android.app.Dialog dialog = new android.app.Dialog(this);
        dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_bid_confirm);

        // The transparent window background lets the dialog layout's own background show. The
        // layout call stretches the dialog to full screen width.
        dialog.getWindow().setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.getWindow().setLayout(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);

        RecyclerView rvConfirmList = dialog.findViewById(R.id.rvConfirmList);
        TextView tvDialogTotalBids = dialog.findViewById(R.id.tvDialogTotalBids);
        TextView tvDialogTotalAmount = dialog.findViewById(R.id.tvDialogTotalAmount);
        TextView tvDialogBalanceBefore = dialog.findViewById(R.id.tvDialogBalanceBefore);
        TextView tvDialogBalanceAfter = dialog.findViewById(R.id.tvDialogBalanceAfter);
        TextView tvDialogGameName = dialog.findViewById(R.id.tvDialogGameName);

        tvDialogGameName.setText(gameName != null ? gameName : "CHOICE PANNA");

        rvConfirmList.setLayoutManager(new LinearLayoutManager(this));
        // The confirm list reads the same betList, so it shows exactly the bids that will be sent.
        ConfirmBidAdapter confirmAdapter = new ConfirmBidAdapter(betList);
        rvConfirmList.setAdapter(confirmAdapter);

        int totalAmount = 0;
        for (BetModel b : betList) totalAmount += Integer.parseInt(b.getPoints());

        int balanceBefore = walletManager.getWalletBalance();
        // balanceAfter is only displayed here. The wallet changes only after server replies.
        int balanceAfter = balanceBefore - totalAmount;

        tvDialogTotalBids.setText(String.valueOf(betList.size()));
        tvDialogTotalAmount.setText(String.valueOf(totalAmount));
        tvDialogBalanceBefore.setText(String.valueOf(balanceBefore));
        tvDialogBalanceAfter.setText(String.valueOf(balanceAfter));

        int finalTotalAmount = totalAmount;
        dialog.findViewById(R.id.btnConfirmSubmit).setOnClickListener(v -> {
            // balanceBefore and the total are both fixed when the dialog is built, so this
            // compares those captured values.
            if (balanceBefore >= finalTotalAmount) {
                submitBidsToServer(finalTotalAmount, dialog);
            } else {
                Toast.makeText(this, "Insufficient Balance", Toast.LENGTH_SHORT).show();
            }
        });

        dialog.findViewById(R.id.btnCancel).setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    private void submitBidsToServer(int totalAmount, android.app.Dialog dialog) {
        android.app.ProgressDialog pd = new android.app.ProgressDialog(this);
        pd.setMessage("Placing Bids...");
        pd.setCancelable(false);
        pd.show();

        // The endpoint is chosen by isStarline, and the same URL is used for every bid in the
        // batch.
        String url = isStarline ? "https://betting-service.example/api/place_starline_bid.php" : "https://betting-service.example/api/place_bid.php";
        String mobile = sessionManager.getMobile();

        // Replies come back in any order: the batch is settled by whichever reply comes last.
        final int[] replies = {0};
        final List<BetModel> placed = new ArrayList<>();
        for (int i = 0; i < betList.size(); i++) {
            BetModel bet = betList.get(i);

            // One POST is queued per bet, all in this loop, so their replies can arrive in any
            // order.
            StringRequest request = new StringRequest(Request.Method.POST, url,
                    response -> {
                        // The reply count is compared with betList.size() as it stands when the
                        // reply arrives.
                        boolean isLast = ++replies[0] == betList.size();
                        try {
                            org.json.JSONObject obj = new org.json.JSONObject(response);
                            // A reply counts as accepted when either "success" or "status" is
                            // true. Any other reply shows the server's message, or "Bid Failed".
                            if (obj.optBoolean("success") || obj.optBoolean("status")) placed.add(bet);
                            else Toast.makeText(this, obj.optString("message", "Bid Failed"), Toast.LENGTH_SHORT).show();
                        } catch (org.json.JSONException e) {
                            Toast.makeText(this, "Response Error", Toast.LENGTH_SHORT).show();
                        }
                        // When every bet was accepted, the wallet is debited once by the full
                        // total and the dialog and screen close.
                        if (isLast && placed.size() == betList.size()) {
                            pd.dismiss();
                            dialog.dismiss();
                            walletManager.setBalance(walletManager.getWalletBalance() - totalAmount);
                            Toast.makeText(this, "Bids Placed Successfully!", Toast.LENGTH_LONG).show();
                            finish();
                        }
                        // When only some bets were accepted, keepUnplacedBids charges the placed
                        // ones and keeps the rest.
                        if (isLast && placed.size() < betList.size()) keepUnplacedBids(pd, dialog, placed);
                    },
                    error -> {
                        Toast.makeText(this, "Error placing some bids", Toast.LENGTH_SHORT).show();
                        // A network error still counts as a reply, so the batch settles even when
                        // the last request fails.
                        if (++replies[0] == betList.size()) keepUnplacedBids(pd, dialog, placed);
                    }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("mobile", mobile);
                    params.put("game_id", String.valueOf(gameId));
                    params.put("game_name", gameName);
                    if (isStarline) {
                        params.put("bet_type", optionName != null ? optionName : "CHOICE PANNA");
                        params.put("bid_type", optionName != null ? optionName : "CHOICE PANNA");
                        params.put("type", optionName != null ? optionName : "CHOICE PANNA");
                        params.put("bet_amount", bet.getPoints());
                        params.put("points", bet.getPoints());
                        params.put("panna", bet.getDigit());
                        params.put("game_type", "starline");
                    } else {
                        params.put("bet_type", optionName != null ? optionName : "CHOICE PANNA");
                        params.put("bet_number", bet.getDigit());
                        params.put("bet_amount", bet.getPoints());
                        params.put("game_type", isGali ? "gali" : "main");
                    }
                    // "OPEN" or "CLOSE" from the spinner, sent lowercased.
                    params.put("session", bet.getType().toLowerCase());
                    return params;
                }
            };
            App.requestQueue(this).add(request);
        }
    }

    /** Some bids of the batch were not placed: those placed are charged and leave the list, the rest stay for another try. */
    private void keepUnplacedBids(android.app.ProgressDialog pd, android.app.Dialog dialog, List<BetModel> placed) {
        pd.dismiss();
        // When nothing was placed, the confirm dialog stays open and nothing is charged, so the
        // user can press confirm again.
        if (placed.isEmpty()) return;
        dialog.dismiss();
        // Each placed bet is debited by its own points, so the wallet falls by the sum of the
        // placed bets only.
        for (BetModel b : placed) walletManager.setBalance(walletManager.getWalletBalance() - Integer.parseInt(b.getPoints()));
        // Once the placed bets leave the list, the remaining bets and the totals reflect only what
        // still needs sending.
        betList.removeAll(placed);
        adapter.notifyDataSetChanged();
        updateTotals();
    }

    private boolean isTimePassed(String timeStr) {
        if (timeStr == null) return false;
        try {
            // The time is expected in twelve-hour form with AM/PM, such as "09:30 PM". Parsing
            // gives that time on a default date, so the hour and minute are copied onto today
            // below.
            java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("hh:mm a", java.util.Locale.ENGLISH);
            java.util.Date dateTime = sdf.parse(timeStr);
            java.util.Calendar nowCal = java.util.Calendar.getInstance();
            java.util.Calendar targetCal = java.util.Calendar.getInstance();
            targetCal.setTime(dateTime);
            // Example: open time "11:00 AM" and now 11:05 today puts now after the target, so the
            // method returns true and OPEN is hidden.
            targetCal.set(nowCal.get(java.util.Calendar.YEAR), nowCal.get(java.util.Calendar.MONTH), nowCal.get(java.util.Calendar.DAY_OF_MONTH),
                    targetCal.get(java.util.Calendar.HOUR_OF_DAY), targetCal.get(java.util.Calendar.MINUTE), 0);
            return nowCal.after(targetCal);
        } catch (Exception e) { return false; }
    }
}
