/*
 * Lets the user build a list of three-digit panna bets from two chosen digits, confirm it and
 * place it with the server. addTwoDigitPanel expands the entered digits into ten pannas and puts
 * them at the top of betList. That one shared list feeds the RecyclerView adapter, the totals and
 * the confirm dialog. On confirm, one POST is sent per bet. When the last reply is in, the local
 * wallet balance drops by the points of the placed bets, and the screen either closes or keeps the
 * unplaced bets listed for another try.
 */
package com.solvinor.app;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class TwoDigitPanelActivity extends AppCompatActivity {

    private TextView tvTitle, tvWalletBalance, tvTotalBids, tvTotalPoints;
    private EditText etDigit1, etDigit2, etPoints;
    private Spinner spinnerGameType;
    private RecyclerView rvBetList;

    /**
     * The list adapter, the totals, the confirm dialog and the submit loop all read this same
     * list, so every change to it is followed by adapter.notifyDataSetChanged() and
     * updateTotals().
     */
    private List<BetModel> betList = new ArrayList<>();
    private PannaBetAdapter adapter;
    private SessionManager sessionManager;
    private WalletManager walletManager;
    /**
     * Read once from the launching Intent. A null gameName leaves the layout's title text in
     * place, and a null optionName makes bet_type fall back to a fixed label.
     */
    private String gameName, optionName;
    /**
     * -1 when the Intent carries no game_id; the value is sent as is with every bid.
     */
    private int gameId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_two_digit_panel);

        walletManager = new WalletManager(this);
        sessionManager = new SessionManager(this);

        gameName = getIntent().getStringExtra("game_name");
        optionName = getIntent().getStringExtra("option_name");
        gameId = getIntent().getIntExtra("game_id", -1);

        // initViews runs first because setupSpinners and setupRecyclerView use the view fields it
        // assigns.
        initViews();
        setupSpinners();
        setupRecyclerView();

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        findViewById(R.id.btnAddMore).setOnClickListener(v -> addTwoDigitPanel());
        findViewById(R.id.btnSubmit).setOnClickListener(v -> validateAndSubmit());
    }

    private void initViews() {
        tvTitle = findViewById(R.id.tvTitle);
        tvWalletBalance = findViewById(R.id.tvWalletBalance);
        tvTotalBids = findViewById(R.id.tvTotalBids);
        tvTotalPoints = findViewById(R.id.tvTotalPoints);
        etDigit1 = findViewById(R.id.etDigit1);
        etDigit2 = findViewById(R.id.etDigit2);
        etPoints = findViewById(R.id.etPoints);
        spinnerGameType = findViewById(R.id.spinnerGameType);
        rvBetList = findViewById(R.id.rvBetList);

        if (gameName != null) {
            tvTitle.setText(gameName + ", TWO DIGIT PANEL");
        }

        // Shows the locally stored balance from WalletManager; nothing is fetched from the server
        // here.
        updateWalletUI();
    }

    private void updateWalletUI() {
        tvWalletBalance.setText("₹ " + walletManager.getWalletBalance());
    }

    private void setupSpinners() {
        // The chosen label is stored on each bet and later lowercased into the session parameter,
        // so OPEN is sent as open.
        String[] types = {"OPEN", "CLOSE"};
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, types);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerGameType.setAdapter(adapter);
    }

    private void setupRecyclerView() {
        rvBetList.setLayoutManager(new LinearLayoutManager(this));
        // Removal callback: it drops the bet at the tapped position, then redraws the list and
        // recomputes the totals so the counters match it.
        adapter = new PannaBetAdapter(betList, position -> {
            betList.remove(position);
            adapter.notifyDataSetChanged();
            updateTotals();
        });
        rvBetList.setAdapter(adapter);
    }

    private void addTwoDigitPanel() {
        String digit1Str = etDigit1.getText().toString().trim();
        String digit2Str = etDigit2.getText().toString().trim();
        String pointsStr = etPoints.getText().toString().trim();
        String type = spinnerGameType.getSelectedItem().toString();

        if (digit1Str.isEmpty() || digit2Str.isEmpty()) {
            Toast.makeText(this, "Enter both digits", Toast.LENGTH_SHORT).show();
            return;
        }

        // Allowing at most nine characters keeps parseInt inside int range, since 999999999 is
        // below 2147483647. The || chain only reaches parseInt for non-empty text. Example: 5 is
        // rejected and 10 passes.
        if (pointsStr.isEmpty() || pointsStr.length() > 9 || Integer.parseInt(pointsStr) < 10) {
            Toast.makeText(this, "Minimum 10 points required", Toast.LENGTH_SHORT).show();
            return;
        }

        List<String> generatedPannas = generateTwoDigitPannas(digit1Str, digit2Str);

        for (String panna : generatedPannas) {
            // Each panna is inserted at index 0, so the batch appears above earlier bets in
            // reverse order, with the last generated (highest sorting) panna on top. Every bet in
            // one batch shares the same points and session.
            betList.add(0, new BetModel(panna, pointsStr, type));
        }

        adapter.notifyDataSetChanged();
        updateTotals();
        // Inputs are cleared only after a successful add, so a rejected entry stays editable.
        etDigit1.setText("");
        etDigit2.setText("");
        etPoints.setText("");
    }

    /**
     * Pairs the two digits with each third digit from 0 to 9. The set drops any repeated string,
     * and the sort gives string order. Example: 1 and 2 give 120, 112, 122, 123 up to 129, which
     * sort to 112, 120, 122, 123 ... 129.
     */
    private List<String> generateTwoDigitPannas(String d1Str, String d2Str) {
        int d1 = Integer.parseInt(d1Str);
        int d2 = Integer.parseInt(d2Str);

        Set<String> pannaSet = new HashSet<>();

        for (int i = 0; i <= 9; i++) {
            String panna = formatPanna(d1, d2, i);
            pannaSet.add(panna);
        }

        List<String> result = new ArrayList<>(pannaSet);
        Collections.sort(result);
        return result;
    }

    // Zero is sorted as 10 so that it comes last in the panna.
    private String formatPanna(int d1, int d2, int d3) {
        // Example: 0, 5, 3 become 10, 5, 3, sort to 3, 5, 10 and print as 350.
        int[] digits = {d1 == 0 ? 10 : d1, d2 == 0 ? 10 : d2, d3 == 0 ? 10 : d3};
        Arrays.sort(digits);
        StringBuilder sb = new StringBuilder();
        for (int d : digits) {
            sb.append(d == 10 ? "0" : String.valueOf(d));
        }
        return sb.toString();
    }

    private void updateTotals() {
        // Rebuilt from the whole list on each call instead of kept as a running sum, so additions
        // and removals both leave it correct.
        tvTotalBids.setText(String.valueOf(betList.size()));
        int total = 0;
        for (BetModel bet : betList) {
            total += Integer.parseInt(bet.getPoints());
        }
        tvTotalPoints.setText(String.valueOf(total));
    }

    private void validateAndSubmit() {
        // An empty list never reaches the dialog, so the dialog always has at least one bet to
        // show.
        if (betList.isEmpty()) {
            Toast.makeText(this, "Add at least one bid", Toast.LENGTH_SHORT).show();
            return;
        }
        showConfirmDialog();
    }

    private void showConfirmDialog() {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_bid_confirm);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        RecyclerView rvConfirmList = dialog.findViewById(R.id.rvConfirmList);
        TextView tvDialogGameName = dialog.findViewById(R.id.tvDialogGameName);
        TextView tvDialogTotalBids = dialog.findViewById(R.id.tvDialogTotalBids);
        TextView tvDialogTotalAmount = dialog.findViewById(R.id.tvDialogTotalAmount);
        TextView tvDialogBalanceBefore = dialog.findViewById(R.id.tvDialogBalanceBefore);
        TextView tvDialogBalanceAfter = dialog.findViewById(R.id.tvDialogBalanceAfter);

        tvDialogGameName.setText(gameName);
        rvConfirmList.setLayoutManager(new LinearLayoutManager(this));
        // The dialog's adapter is handed the same betList instance the screen uses.
        rvConfirmList.setAdapter(new ConfirmBidAdapter(betList));

        int totalAmount = 0;
        for (BetModel bet : betList) {
            totalAmount += Integer.parseInt(bet.getPoints());
        }

        // The balance is read once, when the dialog opens. The confirm button compares against
        // this snapshot. Balance After shows a negative number when the bets exceed the balance.
        int currentBalance = walletManager.getWalletBalance();
        int balanceAfter = currentBalance - totalAmount;

        tvDialogTotalBids.setText(String.valueOf(betList.size()));
        tvDialogTotalAmount.setText(String.valueOf(totalAmount));
        tvDialogBalanceBefore.setText(String.valueOf(currentBalance));
        tvDialogBalanceAfter.setText(String.valueOf(balanceAfter));

        // The lambda below can only capture an effectively final local, and totalAmount is
        // reassigned in the loop, so it is copied here.
        int finalTotalAmount = totalAmount;
        dialog.findViewById(R.id.btnConfirmSubmit).setOnClickListener(v -> {
            // When the balance is too low, the dialog stays open and nothing is sent.
            if (currentBalance < finalTotalAmount) {
                Toast.makeText(this, "Insufficient Balance", Toast.LENGTH_SHORT).show();
            } else {
                submitBidsToServer(finalTotalAmount, dialog);
            }
        });

        dialog.findViewById(R.id.btnCancel).setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    private void submitBidsToServer(int totalAmount, Dialog dialog) {
        // It cannot be cancelled; the last reply of the batch dismisses it on every path through
        // the callbacks below.
        ProgressDialog pd = new ProgressDialog(this);
        pd.setMessage("Placing Bids...");
        pd.setCancelable(false);
        pd.show();

        String mobile = sessionManager.getMobile();
        // Replies come back in any order: the batch is settled by whichever reply comes last.
        final int[] replies = {0};
        // Holds the bets whose reply reported success. On the last reply its size is compared with
        // betList.size() to choose between finishing and keeping the rest.
        final List<BetModel> placed = new ArrayList<>();
        for (int i = 0; i < betList.size(); i++) {
            // A fresh local on each pass, so each request's params and callbacks refer to their
            // own bet.
            BetModel bet = betList.get(i);

            StringRequest request = new StringRequest(StringRequest.Method.POST, "https://lucky-games.example/api/place_bid.php",
                    response -> {
                        // Counted before the body is parsed, so a malformed or rejected reply
                        // still counts toward the batch total.
                        boolean isLast = ++replies[0] == betList.size();
                        try {
                            JSONObject obj = new JSONObject(response);
                            // A true value in either the success or the status flag counts as
                            // placed.
                            if (obj.optBoolean("success") || obj.optBoolean("status")) {
                                placed.add(bet);
                                if (isLast && placed.size() == betList.size()) {
                                    pd.dismiss();
                                    dialog.dismiss();
                                    // Every bet was placed, so the whole batch total comes off.
                                    // Example: three bets of 10 from a balance of 100 leave 70.
                                    walletManager.setBalance(walletManager.getWalletBalance() - totalAmount);
                                    Toast.makeText(this, "Bids Placed Successfully!", Toast.LENGTH_LONG).show();
                                    finish();
                                }
                            } else {
                                // The bet stays out of placed, so it remains in the list once the
                                // batch settles.
                                Toast.makeText(this, obj.optString("message", "Bid Failed"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            Toast.makeText(this, "Response Error", Toast.LENGTH_SHORT).show();
                        }
                        // Catches every last reply that leaves some bets unplaced, including a
                        // last reply that failed to parse.
                        if (isLast && placed.size() < betList.size()) keepUnplacedBids(pd, dialog, placed);
                    },
                    error -> {
                        Toast.makeText(this, "Error placing bids", Toast.LENGTH_SHORT).show();
                        // A transport error still counts as a reply, so the batch settles even
                        // when some requests fail outright.
                        if (++replies[0] == betList.size()) keepUnplacedBids(pd, dialog, placed);
                    }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("mobile", mobile);
                    params.put("game_id", String.valueOf(gameId));
                    params.put("game_name", gameName);
                    params.put("bet_type", optionName != null ? optionName : "TWO DIGIT PANEL");
                    params.put("bet_number", bet.getDigit());
                    params.put("bet_amount", bet.getPoints());
                    // OPEN or CLOSE from the spinner, sent lowercased.
                    params.put("session", bet.getType().toLowerCase());
                    return params;
                }

                @Override
                public Map<String, String> getHeaders() {
                    Map<String, String> headers = new HashMap<>();
                    headers.put("Authorization", "Bearer " + sessionManager.getApiToken());
                    return headers;
                }
            };
            // All requests are queued at once without waiting on each other, which is why replies
            // can arrive in any order.
            App.requestQueue(this).add(request);
        }
    }

    /** Some bids of the batch were not placed: those placed are charged and leave the list, the rest stay for another try. */
    private void keepUnplacedBids(ProgressDialog pd, Dialog dialog, List<BetModel> placed) {
        // The progress dialog always closes. The confirm dialog stays open when nothing was
        // placed, so the user can retry or cancel from it.
        pd.dismiss();
        if (placed.isEmpty()) return;
        dialog.dismiss();
        // Only placed bets are charged. Example: bets of 10, 20 and 30 where the 20 fails take 40
        // off the balance and leave the 20 listed.
        for (BetModel b : placed) walletManager.setBalance(walletManager.getWalletBalance() - Integer.parseInt(b.getPoints()));
        betList.removeAll(placed);
        adapter.notifyDataSetChanged();
        updateTotals();
    }
}
