/*
 * Lets the user pick a half or full bracket, enter a points amount, and build a list of two-digit
 * bids shown with running totals. Submitting checks the total against the stored wallet balance,
 * shows a confirmation dialog, then sends one POST per bid through the request queue. Every reply
 * or error bumps a shared counter, and the reply that reaches the list size settles the batch. On
 * full success the whole total is charged and the screen closes. Otherwise only the accepted bids
 * are charged and removed. One betList instance is read and changed by both adapters and by the
 * network callbacks.
 */
package com.solvinor.app;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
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

public class RedBracketActivity extends AppCompatActivity {

    private TextView tvTitle, tvWalletBalance, tvTotalBids, tvTotalPoints;
    private EditText etPoints;
    private RadioGroup rgBracketType;
    private RadioButton rbHalfBracket, rbFullBracket;
    private RecyclerView rvBetList;

    private String gameName, optionName;
    private int gameId;
    private WalletManager walletManager;
    private SessionManager sessionManager;
    /**
     * Newest entries come first because every add inserts at index 0. This same list object backs
     * both adapters, so each change must be followed by notifyDataSetChanged and updateTotals.
     */
    private List<BetModel> betList = new ArrayList<>();
    private PannaBetAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_red_bracket);

        walletManager = new WalletManager(this);
        sessionManager = new SessionManager(this);

        gameName = getIntent().getStringExtra("game_name");
        optionName = getIntent().getStringExtra("option_name");
        // When the intent carries no option name, this default is what goes out as bet_type.
        if (optionName == null) optionName = "RED BRACKET";
        // A missing extra leaves -1, which is still sent as game_id.
        gameId = getIntent().getIntExtra("game_id", -1);

        initViews();
        setupRecyclerView();

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        findViewById(R.id.btnAddMore).setOnClickListener(v -> addRedBrackets());
        findViewById(R.id.btnSubmit).setOnClickListener(v -> validateAndSubmit());
    }

    private void initViews() {
        tvTitle = findViewById(R.id.tvTitle);
        tvWalletBalance = findViewById(R.id.tvWalletBalance);
        tvTotalBids = findViewById(R.id.tvTotalBids);
        tvTotalPoints = findViewById(R.id.tvTotalPoints);
        etPoints = findViewById(R.id.etPoints);
        rgBracketType = findViewById(R.id.rgBracketType);
        rbHalfBracket = findViewById(R.id.rbHalfBracket);
        rbFullBracket = findViewById(R.id.rbFullBracket);
        rvBetList = findViewById(R.id.rvBetList);

        if (gameName != null) {
            tvTitle.setText(gameName + ", RED BRACKET");
        }
        updateWalletUI();
        // Preselecting half bracket means the first Add uses the half set even if the user never
        // touches the radio group.
        rbHalfBracket.setChecked(true);
    }

    private void updateWalletUI() {
        tvWalletBalance.setText("₹ " + walletManager.getWalletBalance());
    }

    private void setupRecyclerView() {
        rvBetList.setLayoutManager(new LinearLayoutManager(this));
        // The delete callback removes by adapter position and then recomputes both totals from the
        // list.
        adapter = new PannaBetAdapter(betList, position -> {
            betList.remove(position);
            adapter.notifyDataSetChanged();
            updateTotals();
        });
        rvBetList.setAdapter(adapter);
    }

    private void addRedBrackets() {
        String pointsStr = etPoints.getText().toString().trim();
        // The empty check short-circuits before parsing, and the 9-character cap keeps parseInt
        // inside int range. For example, "5" is rejected and "10" is accepted.
        if (pointsStr.isEmpty() || pointsStr.length() > 9 || Integer.parseInt(pointsStr) < 10) {
            Toast.makeText(this, "Minimum 10 points required", Toast.LENGTH_SHORT).show();
            return;
        }

        List<String> digits = new ArrayList<>();
        if (rbHalfBracket.isChecked()) {
            // Each digit is paired with the digit five away, in both orders, giving ten two-digit
            // bids.
            String[] hb = {"05", "50", "16", "61", "27", "72", "38", "83", "49", "94"};
            for (String s : hb) digits.add(s);
        } else if (rbFullBracket.isChecked()) {
            // Each digit repeated twice, again ten bids.
            String[] fb = {"00", "11", "22", "33", "44", "55", "66", "77", "88", "99"};
            for (String s : fb) digits.add(s);
        }

        // Skip digits that are already in the bet list
        for (String digit : digits) {
            // The match is on the digit alone, so the first amount sticks. Adding the half set at
            // 20 and then again at 50 keeps all ten at 20 and adds nothing.
            boolean duplicate = false;
            for (BetModel b : betList) {
                if (b.getDigit().equals(digit)) {
                    duplicate = true;
                    break;
                }
            }
            if (!duplicate) {
                // Inserting each bid at the front reverses the batch, so after a half add "94" is
                // at the top and "05" at the bottom.
                betList.add(0, new BetModel(digit, pointsStr, "OPEN"));
            }
        }

        adapter.notifyDataSetChanged();
        updateTotals();
        // The amount field is cleared, so each new add needs the points typed again.
        etPoints.setText("");
        Toast.makeText(this, "Red Brackets Added", Toast.LENGTH_SHORT).show();
    }

    private void updateTotals() {
        tvTotalBids.setText(String.valueOf(betList.size()));
        int total = 0;
        for (BetModel b : betList) {
            // The total is rebuilt from every bid's points string. Ten bids of 10 show 10 bids and
            // 100 points.
            total += Integer.parseInt(b.getPoints());
        }
        tvTotalPoints.setText(String.valueOf(total));
    }

    private void validateAndSubmit() {
        if (betList.isEmpty()) {
            Toast.makeText(this, "Add at least one bid", Toast.LENGTH_SHORT).show();
            return;
        }
        // This reads the total back from the label, which depends on updateTotals having run after
        // every list change.
        int total = Integer.parseInt(tvTotalPoints.getText().toString());
        // Compared against the locally stored balance. The dialog's confirm button repeats this
        // check.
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
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        RecyclerView rvConfirm = dialog.findViewById(R.id.rvConfirmList);
        TextView tvDialogTotalBids = dialog.findViewById(R.id.tvDialogTotalBids);
        TextView tvDialogTotalAmount = dialog.findViewById(R.id.tvDialogTotalAmount);
        TextView tvDialogBalanceBefore = dialog.findViewById(R.id.tvDialogBalanceBefore);
        TextView tvDialogBalanceAfter = dialog.findViewById(R.id.tvDialogBalanceAfter);
        TextView tvDialogGameName = dialog.findViewById(R.id.tvDialogGameName);

        tvDialogGameName.setText(gameName);
        rvConfirm.setLayoutManager(new LinearLayoutManager(this));
        // The confirmation list shows the same betList instance, not a snapshot.
        rvConfirm.setAdapter(new ConfirmBidAdapter(betList));

        int total = 0;
        for (BetModel b : betList) {
            total += Integer.parseInt(b.getPoints());
        }
        int balanceBefore = walletManager.getWalletBalance();

        tvDialogTotalBids.setText(String.valueOf(betList.size()));
        tvDialogTotalAmount.setText(String.valueOf(total));
        tvDialogBalanceBefore.setText(String.valueOf(balanceBefore));
        // The balance after is only a projection for display. Nothing is charged until replies
        // arrive.
        tvDialogBalanceAfter.setText(String.valueOf(balanceBefore - total));

        final int finalTotal = total;
        dialog.findViewById(R.id.btnConfirmSubmit).setOnClickListener(v -> {
            // balanceBefore was captured when the dialog was built, so it is not re-read at click
            // time.
            if (balanceBefore < finalTotal) {
                Toast.makeText(this, "Insufficient Balance", Toast.LENGTH_SHORT).show();
                return;
            }
            // The dialog is passed along so the final reply can dismiss it.
            submitBidsToServer(finalTotal, dialog);
        });

        dialog.findViewById(R.id.btnCancel).setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    private void submitBidsToServer(int totalPoints, Dialog dialog) {
        ProgressDialog pd = new ProgressDialog(this);
        pd.setMessage("Placing Bids...");
        pd.setCancelable(false);
        // Not cancelable, so it stays up until one of the settling paths dismisses it.
        pd.show();

        String url = "https://betting-backend.example/api/place_bid.php";
        String mobile = sessionManager.getMobile();

        // Replies come back in any order: the batch is settled by whichever reply comes last.
        final int[] replies = {0};
        // Collects the bets the server accepted. Its size is compared with betList.size() when the
        // last reply lands.
        final List<BetModel> placed = new ArrayList<>();
        for (int i = 0; i < betList.size(); i++) {
            BetModel bet = betList.get(i);

            StringRequest request = new StringRequest(Request.Method.POST, url,
                    response -> {
                        // The counter is bumped before parsing, so a malformed reply still counts.
                        // With three bids, whichever reply arrives third gets isLast.
                        boolean isLast = ++replies[0] == betList.size();
                        try {
                            org.json.JSONObject obj = new org.json.JSONObject(response);
                            // A true success or a true status both count as accepted. Any other
                            // JSON shows the server's message, or a fallback text.
                            if (obj.optBoolean("success") || obj.optBoolean("status")) placed.add(bet);
                            else Toast.makeText(RedBracketActivity.this, obj.optString("message", "Bid Failed"), Toast.LENGTH_SHORT).show();
                        } catch (org.json.JSONException e) {
                            Toast.makeText(RedBracketActivity.this, "Response Error", Toast.LENGTH_SHORT).show();
                        }
                        // Everything was accepted: the whole batch total is deducted from the
                        // stored balance in one step and the activity closes.
                        if (isLast && placed.size() == betList.size()) {
                            pd.dismiss();
                            dialog.dismiss();
                            walletManager.setBalance(walletManager.getWalletBalance() - totalPoints);
                            Toast.makeText(RedBracketActivity.this, "Bids Placed Successfully!", Toast.LENGTH_LONG).show();
                            finish();
                        }
                        // At least one bid failed, so settlement is handed to keepUnplacedBids
                        // with the accepted subset.
                        if (isLast && placed.size() < betList.size()) keepUnplacedBids(pd, dialog, placed);
                    },
                    error -> {
                        Toast.makeText(RedBracketActivity.this, "Error placing bids", Toast.LENGTH_SHORT).show();
                        // Network errors advance the same counter, so a batch that includes
                        // failures still settles on its last callback.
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
                    // Session is always sent as open, matching the OPEN tag given to every bracket
                    // bid.
                    params.put("session", "open");
                    return params;
                }
            };
            // All requests are queued at once rather than chained, so replies can arrive in any
            // order.
            App.requestQueue(this).add(request);
        }
    }

    /** Some bids of the batch were not placed: those placed are charged and leave the list, the rest stay for another try. */
    private void keepUnplacedBids(ProgressDialog pd, Dialog dialog, List<BetModel> placed) {
        // The progress dialog closes in every case.
        pd.dismiss();
        // When nothing was accepted, the confirmation dialog and the list stay as they were, so
        // the user can press confirm again.
        if (placed.isEmpty()) return;
        dialog.dismiss();
        // Each accepted bet is deducted on its own. For example, accepted bets of 10 and 20 take a
        // stored 500 down to 470.
        for (BetModel b : placed) walletManager.setBalance(walletManager.getWalletBalance() - Integer.parseInt(b.getPoints()));
        // Only the unplaced bets remain, and the totals are recomputed from them.
        betList.removeAll(placed);
        adapter.notifyDataSetChanged();
        updateTotals();
    }
}
