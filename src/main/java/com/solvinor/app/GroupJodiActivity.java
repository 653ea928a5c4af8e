/*
 * Builds a group jodi slip from a two-digit number and a stake, and places each resulting bid with
 * its own POST request. onCreate reads the game from the launching intent and wires three buttons.
 * "Add more" expands the number into its group and prepends those bids to betList, which drives
 * the adapter and the totals. Submit opens a confirmation dialog, which checks the balance and
 * then sends the requests. After every reply, the count of replies decides whether the wallet is
 * set from the server's balance and the screen closes, or only the placed bids are charged and
 * removed.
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
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupJodiActivity extends AppCompatActivity {

    private TextView tvTitle, tvWalletBalance, tvTotalBids, tvTotalPoints;
    private EditText etJodi, etPoints;
    private RecyclerView rvBetList;

    /**
     * Newest bids sit at index 0. Removals through the adapter's callback, and removals after a
     * partial submit, both edit this same list and then refresh the totals.
     */
    private List<BetModel> betList = new ArrayList<>();
    private PannaBetAdapter adapter;

    private WalletManager walletManager;
    private SessionManager sessionManager;

    private String gameName, optionName;
    /**
     * Defaults to -1 when the intent has no "game_id", and is then sent as "-1".
     */
    private int gameId;

    /**
     * The two flags pick the endpoint and game_type, and starline is checked first, so it wins if
     * both are set.
     */
    private boolean isGali = false;
    private boolean isStarline = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_jodi);

        walletManager = new WalletManager(this);
        sessionManager = new SessionManager(this);

        gameName = getIntent().getStringExtra("game_name");
        optionName = getIntent().getStringExtra("option_name");
        gameId = getIntent().getIntExtra("game_id", -1);
        isGali = getIntent().getBooleanExtra("is_gali", false);
        isStarline = getIntent().getBooleanExtra("is_starline", false);

        initViews();
        setupRecyclerView();

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        findViewById(R.id.btnAddMore).setOnClickListener(v -> addGroupJodi());
        findViewById(R.id.btnSubmit).setOnClickListener(v -> validateAndSubmit());
    }

    private void initViews() {
        tvTitle = findViewById(R.id.tvTitle);
        tvWalletBalance = findViewById(R.id.tvWalletBalance);
        tvTotalBids = findViewById(R.id.tvTotalBids);
        tvTotalPoints = findViewById(R.id.tvTotalPoints);
        etJodi = findViewById(R.id.etJodi);
        etPoints = findViewById(R.id.etPoints);
        rvBetList = findViewById(R.id.rvBetList);

        if (gameName != null) {
            tvTitle.setText(gameName + ", GROUP JODI");
        }
        updateWalletUI();
    }

    private void updateWalletUI() {
        int balance = walletManager.getWalletBalance();
        tvWalletBalance.setText("₹ " + balance);
    }

    private void setupRecyclerView() {
        rvBetList.setLayoutManager(new LinearLayoutManager(this));
        // The callback removes the row and does a full notifyDataSetChanged, so the totals and the
        // dialog's list stay in step with betList.
        adapter = new PannaBetAdapter(betList, position -> {
            betList.remove(position);
            adapter.notifyDataSetChanged();
            updateTotals();
        });
        rvBetList.setAdapter(adapter);
    }

    private void addGroupJodi() {
        String inputJodi = etJodi.getText().toString().trim();
        String points = etPoints.getText().toString().trim();

        if (inputJodi.length() != 2) {
            Toast.makeText(this, "Enter 2-digit Jodi", Toast.LENGTH_SHORT).show();
            return;
        }

        // The length cap keeps parseInt within int range, since nine digits is at most
        // 999,999,999. The isEmpty check runs first because parseInt("") would throw.
        if (points.isEmpty() || points.length() > 9 || Integer.parseInt(points) < 10) {
            Toast.makeText(this, "Minimum 10 points required", Toast.LENGTH_SHORT).show();
            return;
        }

        // For example, "12" yields 8 bids, each with the same points string. Duplicate jodis
        // collapse, so "55" yields only 4.
        List<String> groupNumbers = calculateGroupJodi(inputJodi);

        for (String num : groupNumbers) {
            // Every bid is stored with "OPEN", and the request also always sends session "open".
            betList.add(0, new BetModel(num, points, "OPEN"));
        }

        adapter.notifyDataSetChanged();
        updateTotals();

        etJodi.setText("");
        etPoints.setText("");
    }

    // Pairs each digit and its cut (digit + 5) with the other side's, in both orders.
    private List<String> calculateGroupJodi(String jodi) {
        // With "12", d1=1 and d2=2, so the cuts are g1=6 and g2=7. Pairing {1,6} with {2,7} both
        // ways gives 12, 21, 17, 71, 62, 26, 67, 76.
        int d1 = Character.getNumericValue(jodi.charAt(0));
        int d2 = Character.getNumericValue(jodi.charAt(1));

        int g1 = (d1 + 5) % 10;
        int g2 = (d2 + 5) % 10;
        
        int[] leftGroup = {d1, g1};
        int[] rightGroup = {d2, g2};

        // The HashSet drops repeats such as "55" occurring twice, but it gives no fixed order, so
        // the bids are not added in calculation order.
        Set<String> finalJodis = new HashSet<>();
        for (int l : leftGroup) {
            for (int r : rightGroup) {
                finalJodis.add(String.valueOf(l) + String.valueOf(r));
                finalJodis.add(String.valueOf(r) + String.valueOf(l));
            }
        }

        return new ArrayList<>(finalJodis);
    }

    /**
     * Rebuilds the count and the sum from scratch on each call rather than tracking them
     * incrementally. This is why each add or remove path calls it after changing betList.
     */
    private void updateTotals() {
        int size = betList.size();
        int total = 0;
        for (BetModel b : betList) total += Integer.parseInt(b.getPoints());

        tvTotalBids.setText(String.valueOf(size));
        tvTotalPoints.setText(String.valueOf(total));
    }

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

        RecyclerView rvConfirm = dialog.findViewById(R.id.rvConfirmList);
        TextView tvDialogTotalBids = dialog.findViewById(R.id.tvDialogTotalBids);
        TextView tvTotalAmt = dialog.findViewById(R.id.tvDialogTotalAmount);
        TextView tvBalBefore = dialog.findViewById(R.id.tvDialogBalanceBefore);
        TextView tvBalAfter = dialog.findViewById(R.id.tvDialogBalanceAfter);
        ((TextView)dialog.findViewById(R.id.tvDialogGameName)).setText(gameName);

        rvConfirm.setLayoutManager(new LinearLayoutManager(this));
        ConfirmBidAdapter confirmAdapter = new ConfirmBidAdapter(betList);
        rvConfirm.setAdapter(confirmAdapter);

        // Recomputed here from betList, so the dialog matches the list at the moment it opens. The
        // balance shown after may be negative, and the confirm button rejects that case.
        int totalAmount = 0;
        for (BetModel b : betList) totalAmount += Integer.parseInt(b.getPoints());
        int currentBalance = walletManager.getWalletBalance();

        tvDialogTotalBids.setText(String.valueOf(betList.size()));
        tvTotalAmt.setText(String.valueOf(totalAmount));
        tvBalBefore.setText(String.valueOf(currentBalance));
        tvBalAfter.setText(String.valueOf(currentBalance - totalAmount));

        // A lambda needs an effectively final copy, because totalAmount is reassigned in the loop
        // above.
        int finalTotalAmount = totalAmount;
        dialog.findViewById(R.id.btnConfirmSubmit).setOnClickListener(v -> {
            // Compares against the balance captured when the dialog was built, not one re-read at
            // click time.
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
        ProgressDialog pd = new ProgressDialog(this);
        pd.setMessage("Placing Bids...");
        pd.setCancelable(false);
        pd.show();

        String url = isStarline ? "https://app-server.example/api/place_starline_bid.php" : (isGali ? "https://app-server.example/api/place_gali_disawar_bid.php" : "https://app-server.example/api/place_bid.php");
        String mob = sessionManager.getMobile();

        // Replies come back in any order: the batch is settled by whichever reply comes last.
        final int[] replies = {0};
        // Starts at MAX_VALUE so the first reported balance always wins the min. The smallest
        // reported remaining balance is taken as the final one.
        final int[] lowestBalance = {Integer.MAX_VALUE};
        final List<BetModel> placed = new ArrayList<>();
        for (int i = 0; i < betList.size(); i++) {
            BetModel bet = betList.get(i);

            StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                    response -> {
                        // Every reply, whether success, failure or a JSON error, advances the
                        // count, so exactly one reply sees isLast. For example, with 8 bids the
                        // eighth reply settles the batch.
                        boolean isLast = ++replies[0] == betList.size();
                        try {
                            JSONObject obj = new JSONObject(response);
                            if (obj.optBoolean("success") || obj.optBoolean("status")) {
                                placed.add(bet);
                                // If the server omits remaining_balance, the fallback is the local
                                // balance minus the whole batch total, not just this bid's amount.
                                lowestBalance[0] = Math.min(lowestBalance[0], obj.optInt("remaining_balance", walletManager.getWalletBalance() - totalAmount));
                                // Only a fully placed batch syncs the wallet from the server and
                                // closes the activity. Anything less falls through to the check
                                // below.
                                if (isLast && placed.size() == betList.size()) {
                                    pd.dismiss();
                                    dialog.dismiss();
                                    walletManager.setBalance(lowestBalance[0]);
                                    Toast.makeText(GroupJodiActivity.this, "Bids Placed Successfully!", Toast.LENGTH_LONG).show();
                                    finish();
                                }
                            } else {
                                Toast.makeText(GroupJodiActivity.this, obj.optString("message", "Bid Failed"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            Toast.makeText(GroupJodiActivity.this, "Response Error", Toast.LENGTH_SHORT).show();
                        }
                        // This is reached for a failed status, a parse error, or a success on the
                        // final reply while earlier bids had failed.
                        if (isLast && placed.size() < betList.size()) keepUnplacedBids(pd, dialog, placed);
                    },
                    error -> {
                        Toast.makeText(GroupJodiActivity.this, "Error placing bids", Toast.LENGTH_SHORT).show();
                        // Network errors count toward the total too, so a batch where some bids
                        // fail this way still gets settled.
                        if (++replies[0] == betList.size()) keepUnplacedBids(pd, dialog, placed);
                    }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("mobile", mob);
                    params.put("game_id", String.valueOf(gameId)); 
                    params.put("game_name", gameName);
                    // optionName falls back to "GROUP JODI" when the intent did not supply one.
                    params.put("bet_type", optionName != null ? optionName : "GROUP JODI");
                    params.put("bet_number", bet.getDigit());
                    params.put("bet_amount", bet.getPoints());
                    params.put("session", "open"); 

                    // The starline endpoint receives the same bet again under extra key names,
                    // namely type, bid_type, points and digit.
                    if (isStarline) {
                        params.put("game_type", "starline");
                        params.put("bid_type", optionName != null ? optionName : "GROUP JODI");
                        params.put("type", optionName != null ? optionName : "GROUP JODI");
                        params.put("points", bet.getPoints());
                        params.put("digit", bet.getDigit());
                    } else if (isGali) {
                        params.put("game_type", "gali");
                    } else {
                        params.put("game_type", "main");
                    }

                    return params;
                }
            };
            // Each bet is queued at once with no waiting between them, which is why the replies
            // can arrive in any order.
            App.requestQueue(this).add(stringRequest);
        }
    }

    /** Some bids of the batch were not placed: those placed are charged and leave the list, the rest stay for another try. */
    private void keepUnplacedBids(ProgressDialog pd, Dialog dialog, List<BetModel> placed) {
        pd.dismiss();
        // When nothing was placed, the confirm dialog stays open and betList is unchanged, so the
        // user can press confirm again.
        if (placed.isEmpty()) return;
        dialog.dismiss();
        // Charges each placed bid locally by its own points, not by a server-reported balance.
        for (BetModel b : placed) walletManager.setBalance(walletManager.getWalletBalance() - Integer.parseInt(b.getPoints()));
        // placed holds the very objects taken from betList, so those bids leave the list and the
        // failed ones stay for the next submit.
        betList.removeAll(placed);
        adapter.notifyDataSetChanged();
        updateTotals();
    }
}
