/*
 * Lets the user pick a digit, an OPEN or CLOSE session and a point amount, then expands the digit
 * into every sorted three-digit combination whose digit sum ends in that digit, each becoming a
 * bet in one shared list shown by a RecyclerView. The totals under the list are recomputed from
 * that list whenever it grows or shrinks. Submitting opens a confirmation dialog that checks the
 * batch total against the locally stored wallet balance, then sends one POST per bet. When the
 * last reply arrives, either every bet was accepted, so the local balance drops by the batch total
 * and the screen closes, or only the accepted bets are charged and removed so the rest can be
 * submitted again.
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

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DigitPanelActivity extends AppCompatActivity {

    private TextView tvTitle, tvWalletBalance, tvTotalBids, tvTotalPoints;
    private EditText etPoints;
    private Spinner spinnerDigit, spinnerType;
    private RecyclerView rvBetList;
    private PannaBetAdapter adapter;
    /**
     * Shared by the adapter, the totals, the confirmation dialog and the submit loop; the reply
     * counting in submitBidsToServer compares against its size, so its size must not change while
     * a batch awaits replies.
     */
    private List<BetModel> betList = new ArrayList<>();
    private WalletManager walletManager;
    private SessionManager sessionManager;
    private String gameName, optionName;
    private int gameId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_digit_panel);

        walletManager = new WalletManager(this);
        sessionManager = new SessionManager(this);

        // Either extra may be missing: a null game name leaves the layout's title as it is, and a
        // null option name falls back to the label sent as bet_type.
        gameName = getIntent().getStringExtra("game_name");
        optionName = getIntent().getStringExtra("option_name");
        if (optionName == null) optionName = "DIGIT PANEL";
        gameId = getIntent().getIntExtra("game_id", -1);

        // initViews runs after the extras are read because it builds the title from gameName;
        // setupRecyclerView creates the adapter that later additions and deletions notify.
        initViews();
        setupSpinners();
        setupRecyclerView();

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        findViewById(R.id.btnAddMore).setOnClickListener(v -> addDigitPanel());
        findViewById(R.id.btnSubmit).setOnClickListener(v -> validateAndSubmit());
    }

    private void initViews() {
        tvTitle = findViewById(R.id.tvTitle);
        tvWalletBalance = findViewById(R.id.tvWalletBalance);
        tvTotalBids = findViewById(R.id.tvTotalBids);
        tvTotalPoints = findViewById(R.id.tvTotalPoints);
        etPoints = findViewById(R.id.etPoints);
        spinnerDigit = findViewById(R.id.spinnerDigit);
        spinnerType = findViewById(R.id.spinnerType);
        rvBetList = findViewById(R.id.rvBetList);

        if (gameName != null) {
            tvTitle.setText(gameName + ", DIGIT PANEL");
        }
        updateWalletUI();
    }

    private void updateWalletUI() {
        tvWalletBalance.setText("₹ " + walletManager.getWalletBalance());
    }

    private void setupSpinners() {
        String[] digitValues = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9"};
        ArrayAdapter<String> digitAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, digitValues);
        digitAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerDigit.setAdapter(digitAdapter);

        // The chosen value is lower-cased into each request's session parameter, open or close.
        String[] typeValues = {"OPEN", "CLOSE"};
        ArrayAdapter<String> typeAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, typeValues);
        typeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerType.setAdapter(typeAdapter);
    }

    private void setupRecyclerView() {
        rvBetList.setLayoutManager(new LinearLayoutManager(this));
        // Deleting removes by position, redraws the whole list and recomputes the totals so the
        // footer keeps matching betList.
        adapter = new PannaBetAdapter(betList, position -> {
            betList.remove(position);
            adapter.notifyDataSetChanged();
            updateTotals();
        });
        rvBetList.setAdapter(adapter);
    }

    /**
     * A valid entry adds one bet per generated combination, each with the same points and session,
     * so the total rises by the points times the number of combinations.
     */
    private void addDigitPanel() {
        String selectedDigit = spinnerDigit.getSelectedItem().toString();
        String selectedType = spinnerType.getSelectedItem().toString();
        String pointsStr = etPoints.getText().toString().trim();

        // Short-circuiting keeps parseInt away from empty input, and the 9-character cap keeps it
        // within int range, since 999,999,999 is below Integer.MAX_VALUE.
        if (pointsStr.isEmpty() || pointsStr.length() > 9 || Integer.parseInt(pointsStr) < 10) {
            Toast.makeText(this, "Minimum 10 points required", Toast.LENGTH_SHORT).show();
            return;
        }

        List<String> pannas = generateAllPannasForDigit(selectedDigit);
        for (String panna : pannas) {
            betList.add(0, new BetModel(panna, pointsStr, selectedType));
        }

        adapter.notifyDataSetChanged();
        updateTotals();
        etPoints.setText("");
    }

    /**
     * Walks all 1000 triples from 000 to 999 and keeps those whose digit sum modulo 10 equals the
     * digit, so for 5 both 140 (sum 5) and 159 (sum 15) qualify, as does 555.
     */
    private List<String> generateAllPannasForDigit(String digitStr) {
        int targetSum = Integer.parseInt(digitStr);
        List<String> results = new ArrayList<>();

        for (int i = 0; i <= 9; i++) {
            for (int j = 0; j <= 9; j++) {
                for (int k = 0; k <= 9; k++) {
                    if ((i + j + k) % 10 == targetSum) {
                        results.add(formatPanna(i, j, k));
                    }
                }
            }
        }

        // Different triples give the same sorted string, e.g. (0,1,4), (4,1,0) and (1,4,0) all
        // become 140, so repeats are dropped while first-seen order is kept.
        List<String> uniquePannas = new ArrayList<>();
        for (String p : results) {
            if (!uniquePannas.contains(p)) uniquePannas.add(p);
        }

        return uniquePannas;
    }

    /**
     * Returns the digits in ascending order with 0 treated as the largest: (0,5,2) becomes
     * {10,5,2}, sorts to {2,5,10} and prints as 250.
     */
    private String formatPanna(int d1, int d2, int d3) {
        int[] digits = {d1, d2, d3};

        // Zero sorts as 10 so it ends up last
        for(int i=0; i<digits.length; i++) {
            if (digits[i] == 0) digits[i] = 10;
        }

        Arrays.sort(digits);

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 3; i++) {
            int val = digits[i];
            if (val == 10) val = 0;
            sb.append(val);
        }

        return sb.toString();
    }

    /**
     * Recomputed from the whole list rather than adjusted, so additions, deletions and partial
     * submits all leave the footer matching betList.
     */
    private void updateTotals() {
        tvTotalBids.setText(String.valueOf(betList.size()));
        int totalPoints = 0;
        for (BetModel model : betList) {
            totalPoints += Integer.parseInt(model.getPoints());
        }
        tvTotalPoints.setText(String.valueOf(totalPoints));
    }

    /**
     * Only an empty list is rejected here; the balance check waits for the confirm button.
     */
    private void validateAndSubmit() {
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
        TextView tvDialogTotalBids = dialog.findViewById(R.id.tvDialogTotalBids);
        TextView tvDialogTotalAmount = dialog.findViewById(R.id.tvDialogTotalAmount);
        TextView tvDialogBalanceBefore = dialog.findViewById(R.id.tvDialogBalanceBefore);
        TextView tvDialogBalanceAfter = dialog.findViewById(R.id.tvDialogBalanceAfter);
        TextView tvDialogGameName = dialog.findViewById(R.id.tvDialogGameName);

        tvDialogGameName.setText(gameName);
        rvConfirmList.setLayoutManager(new LinearLayoutManager(this));
        rvConfirmList.setAdapter(new ConfirmBidAdapter(betList));

        int totalPoints = 0;
        for (BetModel model : betList) {
            totalPoints += Integer.parseInt(model.getPoints());
        }

        // Read once when the dialog opens; the confirm button compares against this value, and the
        // after figure may show a negative number.
        int currentBalance = walletManager.getWalletBalance();
        tvDialogTotalBids.setText(String.valueOf(betList.size()));
        tvDialogTotalAmount.setText(String.valueOf(totalPoints));
        tvDialogBalanceBefore.setText(String.valueOf(currentBalance));
        tvDialogBalanceAfter.setText(String.valueOf(currentBalance - totalPoints));

        // Copied into an effectively final local because totalPoints is reassigned in the loop and
        // the lambda cannot capture it.
        int finalTotal = totalPoints;
        dialog.findViewById(R.id.btnConfirmSubmit).setOnClickListener(v -> {
            if (currentBalance < finalTotal) {
                Toast.makeText(this, "Insufficient Balance", Toast.LENGTH_SHORT).show();
            } else {
                submitBidsToServer(finalTotal, dialog);
            }
        });

        dialog.findViewById(R.id.btnCancel).setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    /**
     * Each bet is sent as its own request straight away, with no waiting between them; all
     * callbacks share the counters below.
     */
    private void submitBidsToServer(int totalAmount, Dialog dialog) {
        // Show loading state
        ProgressDialog pd = new ProgressDialog(this);
        pd.setMessage("Placing Bids...");
        pd.setCancelable(false);
        pd.show();

        String mobile = sessionManager.getMobile();

        // Replies come back in any order: the batch is settled by whichever reply comes last.
        final int[] replies = {0};
        // Bets the server accepted; these are what keepUnplacedBids charges and removes.
        final List<BetModel> placed = new ArrayList<>();
        for (int i = 0; i < betList.size(); i++) {
            BetModel bet = betList.get(i);

            StringRequest request = new StringRequest(Request.Method.POST, "https://betting.example/api/place_bid.php", 
                response -> {
                    // Counted before parsing, so a rejected or unparsable reply still moves the
                    // batch toward completion; with three bets, the third reply to arrive is the
                    // last, whichever bet it answers.
                    boolean isLast = ++replies[0] == betList.size();
                    try {
                        JSONObject obj = new JSONObject(response);
                        // Either flag counts as acceptance; optBoolean gives false for a missing
                        // key.
                        if (obj.optBoolean("success") || obj.optBoolean("status")) {
                            placed.add(bet);
                            if (isLast && placed.size() == betList.size()) {
                                pd.dismiss();
                                dialog.dismiss();
                                // The local wallet is reduced by the batch total only here, after
                                // all bets were accepted; no balance from the server is used.
                                walletManager.setBalance(walletManager.getWalletBalance() - totalAmount);
                                Toast.makeText(this, "Bids Placed Successfully!", Toast.LENGTH_LONG).show();
                                finish();
                            }
                        } else {
                            Toast.makeText(this, obj.optString("message", "Bid Failed"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        Toast.makeText(this, "Response Error", Toast.LENGTH_SHORT).show();
                    }
                    // Placed after the success branch so that a last reply that was rejected or
                    // unparsable, or that followed earlier failures, still hands off the partial
                    // result: 2 of 3 accepted charges those 2 and leaves 1 in the list.
                    if (isLast && placed.size() < betList.size()) keepUnplacedBids(pd, dialog, placed);
                }, 
                error -> {
                    Toast.makeText(this, "Error placing bids", Toast.LENGTH_SHORT).show();
                    // Failures count as replies too; otherwise the count could never reach the
                    // list size and neither outcome would run.
                    if (++replies[0] == betList.size()) keepUnplacedBids(pd, dialog, placed);
                }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("mobile", mobile);
                    params.put("game_id", String.valueOf(gameId));
                    params.put("game_name", gameName);
                    params.put("bet_type", optionName);
                    params.put("bet_number", bet.getDigit());
                    params.put("bet_amount", bet.getPoints());
                    params.put("session", bet.getType().toLowerCase());
                    return params;
                }
            };
            App.requestQueue(DigitPanelActivity.this).add(request);
        }
    }

    /** Some bids of the batch were not placed: those placed are charged and leave the list, the rest stay for another try. */
    private void keepUnplacedBids(ProgressDialog pd, Dialog dialog, List<BetModel> placed) {
        // The progress dialog is dismissed in every case; with nothing accepted, the confirmation
        // dialog, list and wallet stay as they were for a retry or cancel.
        pd.dismiss();
        if (placed.isEmpty()) return;
        dialog.dismiss();
        // Each accepted bet is charged separately, e.g. accepted bets of 50 and 100 against 1000
        // leave 850.
        for (BetModel b : placed) walletManager.setBalance(walletManager.getWalletBalance() - Integer.parseInt(b.getPoints()));
        betList.removeAll(placed);
        adapter.notifyDataSetChanged();
        updateTotals();
    }
}
