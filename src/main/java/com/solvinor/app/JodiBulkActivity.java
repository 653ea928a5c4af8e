/*
 * Builds a list of two-digit jodi bids that all share one points value from the bulk field, keeps
 * a bid count and points total for them, and places the whole list after a confirmation dialog.
 * Typing two digits in the entry field adds a bid at once, and deleting a row through the adapter
 * removes one; both paths re-run updateTotals so the footer text stays in step with betList.
 * Submitting checks the total against the cached wallet balance, then sends one POST per bid. A
 * shared reply counter decides when the batch is settled: on full success the screen closes,
 * otherwise only the accepted bids are charged and removed.
 */
package com.solvinor.app;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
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

public class JodiBulkActivity extends AppCompatActivity {

    private EditText etBulkPoints, etJodiEntry;
    private RecyclerView rvJodiList;
    private PannaBetAdapter adapter;
    /**
     * Newest bids sit at index 0; this same list backs the row adapter, the confirmation list and
     * the submit loop.
     */
    private List<BetModel> betList = new ArrayList<>();

    private TextView tvTitle, tvWalletBalance, tvTotalBids, tvTotalPoints;
    private WalletManager walletManager;
    private SessionManager sessionManager;

    private String gameName;
    /**
     * Sent as the bet type in every request; falls back to "JODI BULK" when the intent carries no
     * option name.
     */
    private String betType;
    private int gameId;
    /**
     * Together with isStarline this picks the endpoint and the request fields; isStarline is
     * checked first, so it wins when both are set.
     */
    private boolean isGali = false;
    private boolean isStarline = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_jodi_bulk);

        walletManager = new WalletManager(this);
        sessionManager = new SessionManager(this);

        // Fetch Data from Intent
        gameName = getIntent().getStringExtra("game_name");
        gameId = getIntent().getIntExtra("game_id", 0);
        betType = getIntent().getStringExtra("option_name");
        if (betType == null) betType = "JODI BULK";

        isGali = getIntent().getBooleanExtra("is_gali", false);
        isStarline = getIntent().getBooleanExtra("is_starline", false);


        // Views must be bound first, because the recycler view setup and the text watcher both use
        // fields that initViews fills.
        initViews();
        setupRecyclerView();
        setupAutoAddLogic();

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        findViewById(R.id.btnSubmit).setOnClickListener(v -> validateAndSubmit());
    }

    private void initViews() {
        tvTitle = findViewById(R.id.tvTitle);
        tvWalletBalance = findViewById(R.id.tvWalletBalance);
        tvTotalBids = findViewById(R.id.tvTotalBids);
        tvTotalPoints = findViewById(R.id.tvTotalPoints);

        etBulkPoints = findViewById(R.id.etBulkPoints);
        etJodiEntry = findViewById(R.id.etJodiEntry);
        rvJodiList = findViewById(R.id.rvJodiList);

        if (gameName != null) {
            tvTitle.setText(gameName + " - JODI BULK");
        }
        tvWalletBalance.setText("₹ " + walletManager.getWalletBalance());
    }

    private void setupRecyclerView() {
        rvJodiList.setLayoutManager(new LinearLayoutManager(this));
        // The delete callback removes by adapter position, then refreshes the whole list and
        // recomputes totals so the footer matches.
        adapter = new PannaBetAdapter(betList, position -> {
            betList.remove(position);
            adapter.notifyDataSetChanged();
            updateTotals();
        });
        rvJodiList.setAdapter(adapter);
    }

    private void setupAutoAddLogic() {
        // Automatically add a Jodi with the bulk points once 2 digits are entered
        etJodiEntry.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Fires only at exactly two characters; clearing the field afterwards re-enters
                // this watcher with length 0, which adds nothing.
                if (s.length() == 2) {
                    addJodiAutomatically(s.toString());
                }
            }
        });
    }

    private void addJodiAutomatically(String digit) {
        // Each auto-added bid takes whatever the bulk field holds at that moment, so changing it
        // later affects only new bids.
        String points = etBulkPoints.getText().toString().trim();

        if (points.isEmpty()) {
            Toast.makeText(this, "Set points first", Toast.LENGTH_SHORT).show();
            // Clearing the entry here too lets the next two digits trigger a fresh attempt once
            // points are set.
            etJodiEntry.setText("");
            return;
        }

        // Example: bulk points "20" and entry "47" add bid 47 for 20 points at the top of the
        // list.
        betList.add(0, new BetModel(digit, points, "JODI"));
        adapter.notifyDataSetChanged();
        updateTotals();

        etJodiEntry.setText("");
    }

    /**
     * Recomputes from betList rather than keeping a running sum; e.g. bids of 20 and 50 show 2
     * bids and 70 points.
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
        int total = Integer.parseInt(tvTotalPoints.getText().toString());
        // Compared with the cached wallet balance; a total equal to the balance is allowed.
        if (total > walletManager.getWalletBalance()) {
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
        // Example: a balance of 500 with bids of 20 and 50 shows 430 as the balance after.
        tvBalAfter.setText(String.valueOf(currentBal - totalAmount));

        rvConfirmList.setLayoutManager(new LinearLayoutManager(this));
        rvConfirmList.setAdapter(new ConfirmBidAdapter(betList));

        // Confirm sends the batch but leaves this dialog open until the replies are settled;
        // cancel only closes it.
        dialog.findViewById(R.id.btnConfirmSubmit).setOnClickListener(v -> submitBidsToServer(dialog));
        dialog.findViewById(R.id.btnCancel).setOnClickListener(v -> dialog.dismiss());

        dialog.show();
    }

    private void submitBidsToServer(Dialog dialog) {
        ProgressDialog pd = new ProgressDialog(this);
        pd.setMessage("Placing Bids...");
        // Not cancelable, so the screen stays blocked until the success path or keepUnplacedBids
        // dismisses it.
        pd.setCancelable(false);
        pd.show();

        String url;
        // Starline takes priority over gali; otherwise the main bid endpoint is used.
        if (isStarline) {
            url = "https://bets.example/api/place_starline_bid.php";
        } else if (isGali) {
            url = "https://bets.example/api/place_gali_disawar_bid.php";
        } else {
            url = "https://bets.example/api/place_bid.php";
        }

        String mobile = sessionManager.getMobile();
        int totalAmount = 0;
        // Total of the whole batch, used as the fallback for a reply that reports no remaining
        // balance.
        for (BetModel b : betList) totalAmount += Integer.parseInt(b.getPoints());

        // Replies come back in any order: the batch is settled by whichever reply comes last.
        final int[] replies = {0};
        // Smallest remaining balance reported by any successful reply; starting at
        // Integer.MAX_VALUE makes the first reply always replace it.
        final int[] lowestBalance = {Integer.MAX_VALUE};
        final List<BetModel> placed = new ArrayList<>();
        for (int i = 0; i < betList.size(); i++) {
            final BetModel bet = betList.get(i);
            // A copy is needed because totalAmount is reassigned in the loop above, so the lambdas
            // cannot capture it.
            final int finalTotalAmount = totalAmount;

            // All requests are queued at once; Volley delivers the listeners on the main thread,
            // so the one-element arrays and the placed list are touched from one thread.
            StringRequest request = new StringRequest(Request.Method.POST, url,
                    response -> {
                        // Every reply, good or bad, bumps the counter, and the one that makes it
                        // equal betList.size() is the last; the list must therefore keep its size
                        // while requests are out.
                        boolean isLast = ++replies[0] == betList.size();
                        try {
                            JSONObject res = new JSONObject(response);
                            // A reply counts as placed when either "success" or "status" is
                            // boolean true.
                            if (res.optBoolean("success") || res.optBoolean("status")) {
                                placed.add(bet);
                                // Example: replies reporting 480 and 430 leave 430; a reply
                                // without remaining_balance contributes the current balance minus
                                // the batch total, e.g. 500 - 70 = 430.
                                lowestBalance[0] = Math.min(lowestBalance[0], res.optInt("remaining_balance", walletManager.getWalletBalance() - finalTotalAmount));
                                // Only the last reply settles a fully placed batch, storing the
                                // lowest balance and closing the screen.
                                if (isLast && placed.size() == betList.size()) {
                                    pd.dismiss();
                                    dialog.dismiss();
                                    walletManager.setBalance(lowestBalance[0]);
                                    Toast.makeText(this, "Bids Placed Successfully!", Toast.LENGTH_LONG).show();
                                    finish();
                                }
                            } else {
                                // A rejected bid only shows the server message and stays in the
                                // list when the batch is settled.
                                Toast.makeText(this, res.optString("message", "Bid Failed"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            Toast.makeText(this, "Response Error", Toast.LENGTH_SHORT).show();
                        }
                        // Sits after the try so that a last reply that was rejected or could not
                        // be parsed still settles a partly placed batch.
                        if (isLast && placed.size() < betList.size()) keepUnplacedBids(pd, dialog, placed);
                    },
                    error -> {
                        Toast.makeText(this, "Network Error", Toast.LENGTH_SHORT).show();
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
                    // and send the digit as "digit"; the others send it as "bet_number".
                    if (isStarline) {
                        p.put("bet_type", betType);
                        p.put("bid_type", betType);
                        p.put("type", betType);
                        p.put("bet_amount", bet.getPoints());
                        p.put("points", bet.getPoints());
                        p.put("digit", bet.getDigit());
                    } else {
                        p.put("bet_type", betType);
                        p.put("bet_number", bet.getDigit());
                        p.put("bet_amount", bet.getPoints());
                    }
                    
                    p.put("session", "open");
                    // Same priority as the endpoint choice: starline, then gali, then main.
                    p.put("game_type", isStarline ? "starline" : (isGali ? "gali" : "main"));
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
