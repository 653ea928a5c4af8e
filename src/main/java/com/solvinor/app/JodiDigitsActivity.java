/*
 * Collects two-digit jodi bids, each with its own points entered by hand, keeps a bid count and
 * points total for them, and places the list after a confirmation dialog. The add button checks
 * both fields before adding, and deleting a row goes through the adapter; both paths call
 * updateTotals so the footer follows betList. Submitting checks the total against the cached
 * wallet balance, and the dialog then passes its total into submitBidsToServer, which sends one
 * POST per bid. A shared reply counter decides when the batch is settled: on full success the
 * screen closes, otherwise only the accepted bids are charged and removed.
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

import org.json.JSONException;
import org.json.JSONObject;

public class JodiDigitsActivity extends AppCompatActivity {

    private EditText etJodiDigit, etJodiPoints;
    private RecyclerView rvJodiList;
    private TextView tvTotalBids, tvTotalPoints;
    private PannaBetAdapter adapter;
    /**
     * Newest bids sit at index 0; this same list backs the row adapter, the confirmation list and
     * the submit loop.
     */
    private List<BetModel> betList = new ArrayList<>();
    private TextView tvTitle, tvWalletBalance;

    private WalletManager walletManager;
    private SessionManager sessionManager;
    private String gameName;
    private String betType;
    private int gameId;
    private boolean isGali = false;
    /**
     * Together with isGali this picks the endpoint and the request fields; starline is checked
     * first, so it wins when both are set.
     */
    private boolean isStarline = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jodi_digits);

        walletManager = new WalletManager(this);
        sessionManager = new SessionManager(this);

        // Get Data from Intent
        gameName = getIntent().getStringExtra("game_name");
        gameId = getIntent().getIntExtra("game_id", 0);
        betType = getIntent().getStringExtra("option_name");
        isGali = getIntent().getBooleanExtra("is_gali", false);
        isStarline = getIntent().getBooleanExtra("is_starline", false);
        
        // Falls back to "JODI DIGITS" when the intent carries no option name; this value is sent
        // as the bet type.
        if (betType == null) betType = "JODI DIGITS";

        // Views must be bound before the recycler view is set up, since setup uses rvJodiList.
        initViews();
        setupRecyclerView();

        // Back Button
        findViewById(R.id.btnBack).setOnClickListener(v -> finish());

        // Add to List
        findViewById(R.id.btnAddMore).setOnClickListener(v -> addJodiToList());

        // Submit
        findViewById(R.id.btnSubmit).setOnClickListener(v -> validateAndSubmit());
    }

    private void initViews() {
        tvTitle = findViewById(R.id.tvTitle);
        tvWalletBalance = findViewById(R.id.tvWalletBalance);
        tvTotalBids = findViewById(R.id.tvTotalBids);
        tvTotalPoints = findViewById(R.id.tvTotalPoints);
        etJodiDigit = findViewById(R.id.etJodiDigit);
        etJodiPoints = findViewById(R.id.etJodiPoints);
        rvJodiList = findViewById(R.id.rvJodiList);

        if (gameName != null) tvTitle.setText(gameName + ", JODI DIGIT");
        updateWalletUI();
    }

    /**
     * Shows the balance WalletManager holds when the views are bound.
     */
    private void updateWalletUI() {
        tvWalletBalance.setText("₹ " + walletManager.getWalletBalance());
    }

    private void setupRecyclerView() {
        rvJodiList.setLayoutManager(new LinearLayoutManager(this));
        // The delete callback removes by adapter position, then refreshes the list and recomputes
        // totals so the footer matches.
        adapter = new PannaBetAdapter(betList, position -> {
            betList.remove(position);
            adapter.notifyDataSetChanged();
            updateTotals();
        });
        rvJodiList.setAdapter(adapter);
    }

    private void addJodiToList() {
        String d = etJodiDigit.getText().toString().trim();
        String p = etJodiPoints.getText().toString().trim();

        // Only the length is checked: exactly two characters are required.
        if (d.length() != 2) {
            Toast.makeText(this, "Enter 2-digit Jodi", Toast.LENGTH_SHORT).show();
            return;
        }
        // Short-circuiting keeps parseInt away from empty text, and the nine-character cap keeps
        // the value within int range, since 999999999 fits; e.g. "5" is refused and "10" passes.
        if (p.isEmpty() || p.length() > 9 || Integer.parseInt(p) < 10) {
            Toast.makeText(this, "Minimum 10 points", Toast.LENGTH_SHORT).show();
            return;
        }

        betList.add(0, new BetModel(d, p, "JODI"));
        adapter.notifyDataSetChanged();
        updateTotals();

        // Both fields are cleared and focus returns to the digit field, ready for the next pair.
        etJodiDigit.setText("");
        etJodiPoints.setText("");
        etJodiDigit.requestFocus();
    }

    /**
     * Recomputes from betList each time; e.g. bids of 20 and 50 show 2 bids and 70 points.
     */
    private void updateTotals() {
        int totalPoints = 0;
        for (BetModel bet : betList) {
            totalPoints += Integer.parseInt(bet.getPoints());
        }
        tvTotalBids.setText(String.valueOf(betList.size()));
        tvTotalPoints.setText(String.valueOf(totalPoints));
    }

    private void validateAndSubmit() {
        if (betList.isEmpty()) {
            Toast.makeText(this, "Add at least one bid", Toast.LENGTH_SHORT).show();
            return;
        }

        // Reads the total back from the footer text, which holds because every list change goes
        // through updateTotals.
        int totalPoints = Integer.parseInt(tvTotalPoints.getText().toString());
        if (totalPoints > walletManager.getWalletBalance()) {
            Toast.makeText(this, "Insufficient balance", Toast.LENGTH_SHORT).show();
            return;
        }

        showConfirmDialog();
    }

    private void showConfirmDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_bid_confirm);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        RecyclerView rvConfirmList = dialog.findViewById(R.id.rvConfirmList);
        TextView tvBalBefore = dialog.findViewById(R.id.tvDialogBalanceBefore);
        TextView tvBalAfter = dialog.findViewById(R.id.tvDialogBalanceAfter);

        ((TextView)dialog.findViewById(R.id.tvDialogGameName)).setText(gameName);
        ((TextView)dialog.findViewById(R.id.tvDialogTotalBids)).setText(String.valueOf(betList.size()));
        
        int totalAmount = 0;
        for (BetModel b : betList) totalAmount += Integer.parseInt(b.getPoints());
        ((TextView)dialog.findViewById(R.id.tvDialogTotalAmount)).setText(String.valueOf(totalAmount));

        int currentBal = walletManager.getWalletBalance();
        tvBalBefore.setText(String.valueOf(currentBal));
        // Example: a balance of 500 with bids totalling 70 shows 430 as the balance after.
        tvBalAfter.setText(String.valueOf(currentBal - totalAmount));

        rvConfirmList.setLayoutManager(new LinearLayoutManager(this));
        rvConfirmList.setAdapter(new ConfirmBidAdapter(betList));

        // The total is fixed when the dialog opens and passed on, so full success charges exactly
        // what the dialog showed.
        final int finalTotalAmount = totalAmount;
        dialog.findViewById(R.id.btnConfirmSubmit).setOnClickListener(v -> submitBidsToServer(finalTotalAmount, dialog));
        dialog.findViewById(R.id.btnCancel).setOnClickListener(v -> dialog.dismiss());

        dialog.show();
    }

    private void submitBidsToServer(int totalAmount, Dialog dialog) {
        ProgressDialog pd = new ProgressDialog(this);
        pd.setMessage("Placing Bids...");
        pd.setCancelable(false);
        // Not cancelable, so the screen stays blocked until the success path or keepUnplacedBids
        // dismisses it.
        pd.show();

        String url = isStarline ? "https://bets.example/api/place_starline_bid.php" :
                (isGali ? "https://bets.example/api/place_gali_disawar_bid.php" : "https://bets.example/api/place_bid.php");
        
        String mobile = sessionManager.getMobile();

        // Replies come back in any order: the batch is settled by whichever reply comes last.
        final int[] replies = {0};
        // Bids the server accepted; the reply callbacks all share this list, and keepUnplacedBids
        // charges and removes them.
        final List<BetModel> placed = new ArrayList<>();
        for (int i = 0; i < betList.size(); i++) {
            final BetModel bet = betList.get(i);

            StringRequest request = new StringRequest(Request.Method.POST, url,
                    response -> {
                        // Every reply, good or bad, bumps the counter, and the one that reaches
                        // betList.size() is the last, so the list must keep its size while
                        // requests are out.
                        boolean isLast = ++replies[0] == betList.size();
                        try {
                            JSONObject res = new JSONObject(response);
                            // Accepts either a boolean "success" of true or a "status" text equal
                            // to "success" in any letter case.
                            boolean isSuccess = res.optBoolean("success", false) || "success".equalsIgnoreCase(res.optString("status"));
                            if (isSuccess) {
                                placed.add(bet);
                                if (isLast && placed.size() == betList.size()) {
                                    pd.dismiss();
                                    dialog.dismiss();
                                    // Charges the whole batch at once; e.g. 500 - 70 = 430.
                                    walletManager.setBalance(walletManager.getWalletBalance() - totalAmount);
                                    Toast.makeText(this, "Bids Placed Successfully!", Toast.LENGTH_LONG).show();
                                    finish();
                                }
                            } else {
                                // A rejected bid only shows the server message and stays in the
                                // list when the batch is settled.
                                Toast.makeText(this, res.optString("message", "Failed to place bid"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            Toast.makeText(this, "Response Error", Toast.LENGTH_SHORT).show();
                        }
                        // Sits after the try so that a last reply that was rejected or could not
                        // be parsed still settles a partly placed batch.
                        if (isLast && placed.size() < betList.size()) keepUnplacedBids(pd, dialog, placed);
                    },
                    error -> {
                        Toast.makeText(this, "Error: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                        // Network failures count toward the same total, so the batch still settles
                        // when its last request fails.
                        if (++replies[0] == betList.size()) keepUnplacedBids(pd, dialog, placed);
                    }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> p = new HashMap<>();
                    p.put("mobile", mobile);
                    p.put("game_id", String.valueOf(gameId));
                    p.put("game_name", gameName);
                    
                    // Starline requests repeat the type under three keys and the points under two,
                    // and send the digit as "digit"; gali and main send it as "bet_number" and
                    // differ only in game_type.
                    if (isStarline) {
                        p.put("bid_type", betType);
                        p.put("bet_type", betType);
                        p.put("type", betType);
                        p.put("bet_amount", bet.getPoints());
                        p.put("points", bet.getPoints());
                        p.put("digit", bet.getDigit());
                        p.put("game_type", "starline");
                    } else if (isGali) {
                        p.put("bet_type", betType);
                        p.put("bet_number", bet.getDigit());
                        p.put("bet_amount", bet.getPoints());
                        p.put("game_type", "gali");
                    } else {
                        p.put("bet_type", betType);
                        p.put("bet_number", bet.getDigit());
                        p.put("bet_amount", bet.getPoints());
                        p.put("game_type", "main");
                    }
                    
                    p.put("session", "open");
                    return p;
                }
            };
            App.requestQueue(this).add(request);
        }
    }

    /** Some bids of the batch were not placed: those placed are charged and leave the list, the rest stay for another try. */
    private void keepUnplacedBids(ProgressDialog pd, Dialog dialog, List<BetModel> placed) {
        pd.dismiss();
        // With nothing placed, the confirmation dialog stays up and the wallet is untouched, so
        // the user can confirm again.
        if (placed.isEmpty()) return;
        dialog.dismiss();
        // Charges each placed bid separately; e.g. wallet 500 with bids of 20 and 50, only 20
        // placed, leaves 480 and keeps the 50 bid listed.
        for (BetModel b : placed) walletManager.setBalance(walletManager.getWalletBalance() - Integer.parseInt(b.getPoints()));
        betList.removeAll(placed);
        adapter.notifyDataSetChanged();
        updateTotals();
    }
}
