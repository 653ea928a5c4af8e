/*
 * Builds sangam bids in one of three shapes chosen by option_name, lists them with totals,
 * confirms, and then posts each bid as its own request. The endpoint and extra parameters depend
 * on the starline and gali flags from the intent. A shared reply counter decides when the batch is
 * settled. On full success the wallet is set to the lowest remaining balance the server reported.
 * Otherwise only the accepted bids are charged and removed. betList is shared by both adapters and
 * by the network callbacks.
 */
package com.solvinor.app;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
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

public class SangamActivity extends AppCompatActivity {

    private TextView tvTitle, tvWalletBalance, tvTotalBids, tvTotalPoints;
    private EditText etPoints;
    private LinearLayout containerA, containerB, containerFull;
    private EditText etOpenDigit, etClosePanna, etOpenPanna, etCloseDigit, etOpenPannaFull, etClosePannaFull;
    private RecyclerView rvBetList;

    private String gameName, optionName;
    private int gameId;
    private WalletManager walletManager;
    private SessionManager sessionManager;
    private List<BetModel> betList = new ArrayList<>();
    private PannaBetAdapter adapter;
    /**
     * Both flags come from the intent. Starline is tested first, so it wins when both are set.
     */
    private boolean isGali = false;
    private boolean isStarline = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sangam);

        walletManager = new WalletManager(this);
        sessionManager = new SessionManager(this);

        gameName = getIntent().getStringExtra("game_name");
        optionName = getIntent().getStringExtra("option_name");
        // A missing extra leaves -1, which is sent as game_id.
        gameId = getIntent().getIntExtra("game_id", -1);
        isGali = getIntent().getBooleanExtra("is_gali", false);
        isStarline = getIntent().getBooleanExtra("is_starline", false);

        initViews();
        setupRecyclerView();

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        findViewById(R.id.btnAddMore).setOnClickListener(v -> addSangamBid());
        findViewById(R.id.btnSubmit).setOnClickListener(v -> validateAndSubmit());
    }

    private void initViews() {
        tvTitle = findViewById(R.id.tvTitle);
        tvWalletBalance = findViewById(R.id.tvWalletBalance);
        tvTotalBids = findViewById(R.id.tvTotalBids);
        tvTotalPoints = findViewById(R.id.tvTotalPoints);
        etPoints = findViewById(R.id.etPoints);

        containerA = findViewById(R.id.containerHalfSangamA);
        containerB = findViewById(R.id.containerHalfSangamB);
        containerFull = findViewById(R.id.containerFullSangam);

        etOpenDigit = findViewById(R.id.etOpenDigit);
        etClosePanna = findViewById(R.id.etClosePanna);
        etOpenPanna = findViewById(R.id.etOpenPanna);
        etCloseDigit = findViewById(R.id.etCloseDigit);
        etOpenPannaFull = findViewById(R.id.etOpenPannaFull);
        etClosePannaFull = findViewById(R.id.etClosePannaFull);

        rvBetList = findViewById(R.id.rvBetList);

        if (gameName != null) {
            // optionName has no default here. The intent must carry option_name, because the
            // comparisons below call equals on it.
            tvTitle.setText(gameName + ", " + optionName);
        }
        updateWalletUI();

        // Only the container for the chosen option is made visible. Any other name shows none of
        // the three, yet addSangamBid still treats it as full sangam.
        if (optionName.equals("HALF SANGAM A")) {
            containerA.setVisibility(View.VISIBLE);
        } else if (optionName.equals("HALF SANGAM B")) {
            containerB.setVisibility(View.VISIBLE);
        } else if (optionName.equals("FULL SANGAM")) {
            containerFull.setVisibility(View.VISIBLE);
        }
    }

    private void updateWalletUI() {
        tvWalletBalance.setText("₹ " + walletManager.getWalletBalance());
    }

    private void setupRecyclerView() {
        rvBetList.setLayoutManager(new LinearLayoutManager(this));
        adapter = new PannaBetAdapter(betList, position -> {
            betList.remove(position);
            adapter.notifyDataSetChanged();
            updateTotals();
        });
        rvBetList.setAdapter(adapter);
    }

    private void addSangamBid() {
        String pointsStr = etPoints.getText().toString().trim();
        // The empty check runs before parsing, and the 9-character cap keeps parseInt inside int
        // range. For example, "9" is rejected and "10" is accepted.
        if (pointsStr.isEmpty() || pointsStr.length() > 9 || Integer.parseInt(pointsStr) < 10) {
            Toast.makeText(this, "Minimum 10 points", Toast.LENGTH_SHORT).show();
            return;
        }

        // The bet number is two parts joined by a hyphen, with the open part first.
        String number = "";
        if (optionName.equals("HALF SANGAM A")) {
            String d = etOpenDigit.getText().toString();
            String p = etClosePanna.getText().toString();
            // The digit is only checked for being non-empty, while the panna must be exactly three
            // characters. Digit "4" and panna "123" give "4-123".
            if (d.isEmpty() || p.length() != 3) {
                Toast.makeText(this, "Enter valid digit & panna", Toast.LENGTH_SHORT).show();
                return;
            }
            number = d + "-" + p;
        } else if (optionName.equals("HALF SANGAM B")) {
            String p = etOpenPanna.getText().toString();
            String d = etCloseDigit.getText().toString();
            if (p.length() != 3 || d.isEmpty()) {
                Toast.makeText(this, "Enter valid panna & digit", Toast.LENGTH_SHORT).show();
                return;
            }
            // Panna "123" and digit "4" give "123-4".
            number = p + "-" + d;
        } else {
            // FULL SANGAM
            String p1 = etOpenPannaFull.getText().toString();
            String p2 = etClosePannaFull.getText().toString();
            if (p1.length() != 3 || p2.length() != 3) {
                Toast.makeText(this, "Enter valid pannas", Toast.LENGTH_SHORT).show();
                return;
            }
            // Pannas "123" and "456" give "123-456".
            number = p1 + "-" + p2;
        }

        // There is no duplicate check, so the same number can be listed twice. Each entry is
        // tagged SANGAM.
        betList.add(0, new BetModel(number, pointsStr, "SANGAM"));
        adapter.notifyDataSetChanged();
        updateTotals();
        // Clears all six inputs, including those in hidden containers, along with the points
        // field.
        clearFields();
    }

    private void clearFields() {
        etOpenDigit.setText("");
        etClosePanna.setText("");
        etOpenPanna.setText("");
        etCloseDigit.setText("");
        etOpenPannaFull.setText("");
        etClosePannaFull.setText("");
        etPoints.setText("");
    }

    private void updateTotals() {
        tvTotalBids.setText(String.valueOf(betList.size()));
        int total = 0;
        for (BetModel b : betList) {
            total += Integer.parseInt(b.getPoints());
        }
        tvTotalPoints.setText(String.valueOf(total));
    }

    /**
     * There is no balance check here. The only check is on the dialog's confirm button.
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

        RecyclerView rvConfirm = dialog.findViewById(R.id.rvConfirmList);
        TextView tvDialogTotalBids = dialog.findViewById(R.id.tvDialogTotalBids);
        TextView tvDialogTotalAmount = dialog.findViewById(R.id.tvDialogTotalAmount);
        TextView tvDialogBalanceBefore = dialog.findViewById(R.id.tvDialogBalanceBefore);
        TextView tvDialogBalanceAfter = dialog.findViewById(R.id.tvDialogBalanceAfter);
        TextView tvDialogGameName = dialog.findViewById(R.id.tvDialogGameName);

        tvDialogGameName.setText(gameName);
        rvConfirm.setLayoutManager(new LinearLayoutManager(this));
        rvConfirm.setAdapter(new ConfirmBidAdapter(betList));

        int total = 0;
        for (BetModel b : betList) {
            total += Integer.parseInt(b.getPoints());
        }
        int balanceBefore = walletManager.getWalletBalance();

        tvDialogTotalBids.setText(String.valueOf(betList.size()));
        tvDialogTotalAmount.setText(String.valueOf(total));
        tvDialogBalanceBefore.setText(String.valueOf(balanceBefore));
        tvDialogBalanceAfter.setText(String.valueOf(balanceBefore - total));

        final int finalTotal = total;
        dialog.findViewById(R.id.btnConfirmSubmit).setOnClickListener(v -> {
            // balanceBefore was captured when the dialog was built and is compared with the batch
            // total.
            if (balanceBefore < finalTotal) {
                Toast.makeText(this, "Insufficient Balance", Toast.LENGTH_SHORT).show();
                return;
            }
            submitBidsToServer(finalTotal, dialog);
        });

        dialog.findViewById(R.id.btnCancel).setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    private void submitBidsToServer(int totalPoints, Dialog dialog) {
        ProgressDialog pd = new ProgressDialog(this);
        pd.setMessage("Placing Bids...");
        pd.setCancelable(false);
        pd.show();

        String url;
        // Starline takes priority over gali; neither flag selects the main bid endpoint.
        if (isStarline) {
            url = "https://betting-backend.example/api/place_starline_bid.php";
        } else if (isGali) {
            url = "https://betting-backend.example/api/place_gali_disawar_bid.php";
        } else {
            url = "https://betting-backend.example/api/place_bid.php";
        }
        
        String mobile = sessionManager.getMobile();

        // Replies come back in any order: the batch is settled by whichever reply comes last.
        final int[] replies = {0};
        // Starts at MAX_VALUE so the first accepted reply always replaces it. Math.min then keeps
        // the smallest reported balance. If replies report 480, 440 and 460 in any order, 440 is
        // what gets saved.
        final int[] lowestBalance = {Integer.MAX_VALUE};
        final List<BetModel> placed = new ArrayList<>();
        for (int i = 0; i < betList.size(); i++) {
            BetModel bet = betList.get(i);

            StringRequest request = new StringRequest(Request.Method.POST, url,
                    response -> {
                        // The counter is bumped before parsing, so malformed replies still count
                        // toward settling the batch.
                        boolean isLast = ++replies[0] == betList.size();
                        try {
                            JSONObject res = new JSONObject(response);
                            if (res.optBoolean("success") || res.optBoolean("status")) {
                                placed.add(bet);
                                // When remaining_balance is absent, the fallback is the stored
                                // balance minus the whole batch total.
                                lowestBalance[0] = Math.min(lowestBalance[0], res.optInt("remaining_balance", walletManager.getWalletBalance() - totalPoints));
                                // This completion check sits inside the success branch, so it runs
                                // only when the last reply is itself an accepted one.
                                if (isLast && placed.size() == betList.size()) {
                                    pd.dismiss();
                                    dialog.dismiss();
                                    walletManager.setBalance(lowestBalance[0]);
                                    Toast.makeText(SangamActivity.this, "Bids Placed Successfully!", Toast.LENGTH_LONG).show();
                                    finish();
                                }
                            } else {
                                Toast.makeText(SangamActivity.this, res.optString("message", "Bid Failed"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            Toast.makeText(SangamActivity.this, "Response Error", Toast.LENGTH_SHORT).show();
                        }
                        // Runs when the last reply is a rejection, a parse failure, or an
                        // acceptance that follows earlier failures.
                        if (isLast && placed.size() < betList.size()) keepUnplacedBids(pd, dialog, placed);
                    },
                    error -> {
                        Toast.makeText(SangamActivity.this, "Error placing bids", Toast.LENGTH_SHORT).show();
                        // Errors advance the shared counter too, so a batch containing network
                        // failures still settles.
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
                    params.put("session", "open");
                    
                    // Starline repeats the type, points and digit under extra key names, alongside
                    // the standard ones above.
                    if (isStarline) {
                        params.put("game_type", "starline");
                        params.put("bid_type", optionName);
                        params.put("type", optionName);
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
            // Every request is queued at once, so replies may arrive in any order.
            App.requestQueue(this).add(request);
        }
    }

    /** Some bids of the batch were not placed: those placed are charged and leave the list, the rest stay for another try. */
    private void keepUnplacedBids(ProgressDialog pd, Dialog dialog, List<BetModel> placed) {
        // The progress dialog closes in every case.
        pd.dismiss();
        // When nothing was accepted, the dialog and the list stay as they are, so the user can
        // confirm again.
        if (placed.isEmpty()) return;
        dialog.dismiss();
        // This deducts each accepted bet from the stored balance, not from any remaining_balance
        // the server sent. Accepted 10 and 20 from 500 leave 470.
        for (BetModel b : placed) walletManager.setBalance(walletManager.getWalletBalance() - Integer.parseInt(b.getPoints()));
        betList.removeAll(placed);
        adapter.notifyDataSetChanged();
        updateTotals();
    }
}
