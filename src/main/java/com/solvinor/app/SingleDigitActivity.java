/*
 * Lets the user stake points on the digits 0 to 9 for one game and submits each stake as a
 * separate bid. Intent extras choose the game, its open time and whether it is a gali or starline
 * game; either flag hides the OPEN/CLOSE selector and changes the endpoint and request fields. The
 * adapter keeps the entered amounts in a map keyed by digit and reports running totals through
 * onBetChanged. Submit checks those totals, then shows a confirm dialog built from the map and
 * sends one POST per bid. Once every reply is in, a full success sets the wallet and closes the
 * screen; otherwise the placed bids are charged and removed.
 */
package com.solvinor.app;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;


import java.util.ArrayList;
import java.util.List;

public class SingleDigitActivity extends AppCompatActivity implements SingleDigitAdapter.OnBetChangeListener {

    private SingleDigitAdapter adapter;
    /**
     * betType comes from the option_name extra, falls back to SINGLE DIGIT and is sent as
     * bet_type.
     */
    private String gameName, openTime, closeTime, betType;
    private TextView tvTitle, tvWalletBalance, tvTotalBids, tvTotalPoints;
    private RecyclerView rvDigits;
    private android.widget.Spinner spinnerGameType;
    private WalletManager walletManager;
    /**
     * Both flags are read once from the intent in onCreate, and nothing later changes them.
     */
    private boolean isGali = false;
    private boolean isStarline = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_digit);

        walletManager = new WalletManager(this);

        gameName = getIntent().getStringExtra("game_name");
        openTime = getIntent().getStringExtra("open_time");
        closeTime = getIntent().getStringExtra("close_time");
        betType = getIntent().getStringExtra("option_name");
        if (betType == null)
            betType = "SINGLE DIGIT";

        isGali = getIntent().getBooleanExtra("is_gali", false);
        isStarline = getIntent().getBooleanExtra("is_starline", false);

        // initViews must run first because the two setup calls use its views; its balance refresh
        // also needs walletManager, which is set above.
        initViews();
        setupSpinner();
        setupRecyclerView();

        if (gameName != null) {
            tvTitle.setText(getString(R.string.game_title_placeholder, gameName, betType));
        }

        // Gali and starline games have no session choice, so the request sends session "open" for
        // them.
        if (isGali || isStarline) {
            findViewById(R.id.typeSelector).setVisibility(android.view.View.GONE);
        }

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());

        findViewById(R.id.btnSubmit).setOnClickListener(v -> {
            int points = 0;
            // tvTotalPoints only holds what onBetChanged last wrote; empty or non-numeric text
            // leaves points at 0, which the next check rejects.
            try {
                points = Integer.parseInt(tvTotalPoints.getText().toString());
            } catch (Exception e) {
            }

            if (points <= 0) {
                Toast.makeText(this, "Please enter some points", Toast.LENGTH_SHORT).show();
                return;
            }

            if (points > walletManager.getWalletBalance()) {
                Toast.makeText(this, "Insufficient balance", Toast.LENGTH_SHORT).show();
                return;
            }

            // The spinner is filled once when the screen opens, so OPEN can still be selected
            // after the open time passes; this check catches that case at submit time.
            if (!isGali && !isStarline) {
                String selectedType = spinnerGameType.getSelectedItem().toString();
                if (selectedType.equals("OPEN") && isTimePassed(openTime)) {
                    Toast.makeText(this, "OPEN time is already closed. Please select CLOSE.", Toast.LENGTH_LONG)
                            .show();
                    return;
                }
            }

            showConfirmDialog();
        });
    }

    private void showConfirmDialog() {
        android.app.Dialog dialog = new android.app.Dialog(this);
        dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_bid_confirm);
        dialog.getWindow().setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.getWindow().setLayout(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);

        TextView tvDialogGameName = dialog.findViewById(R.id.tvDialogGameName);
        RecyclerView rvConfirmList = dialog.findViewById(R.id.rvConfirmList);
        TextView tvDialogTotalBids = dialog.findViewById(R.id.tvDialogTotalBids);
        TextView tvDialogTotalAmount = dialog.findViewById(R.id.tvDialogTotalAmount);
        TextView tvDialogBalanceBefore = dialog.findViewById(R.id.tvDialogBalanceBefore);
        TextView tvDialogBalanceAfter = dialog.findViewById(R.id.tvDialogBalanceAfter);

        tvDialogGameName.setText(gameName != null ? gameName : "GAME");

        List<BetModel> bids = new ArrayList<>();
        java.util.Map<Integer, String> betMap = adapter.getBetMap();
        int total = 0;
        // For gali and starline the label is the raw option_name extra, not the defaulted betType.
        String sessionLabel = (isGali || isStarline) ? getIntent().getStringExtra("option_name") : spinnerGameType.getSelectedItem().toString();

        // Each key is the digit and each value is the raw text typed for it; total sums those
        // amounts.
        for (java.util.Map.Entry<Integer, String> entry : betMap.entrySet()) {
            int amount = Integer.parseInt(entry.getValue());
            bids.add(new BetModel(String.valueOf(entry.getKey()), entry.getValue(), sessionLabel));
            total += amount;
        }

        rvConfirmList.setLayoutManager(new LinearLayoutManager(this));
        rvConfirmList.setAdapter(new ConfirmBidAdapter(bids));

        tvDialogTotalBids.setText(String.valueOf(bids.size()));
        tvDialogTotalAmount.setText(String.valueOf(total));
        int currentBalance = walletManager.getWalletBalance();
        tvDialogBalanceBefore.setText(String.valueOf(currentBalance));
        // Only a preview: the stored balance changes only after the server replies.
        tvDialogBalanceAfter.setText(String.valueOf(currentBalance - total));

        int finalTotal = total;
        dialog.findViewById(R.id.btnConfirmSubmit).setOnClickListener(v -> submitBidsToServer(bids, finalTotal, dialog));
        dialog.findViewById(R.id.btnCancel).setOnClickListener(v -> dialog.dismiss());

        dialog.show();
    }

    private boolean isTimePassed(String targetTimeStr) {
        if (targetTimeStr == null)
            return false;
        try {
            // For example, "11:00 AM" parses as 11:00 on the epoch day; the date fields are then
            // moved to today, and at 11:05 the method returns true.
            java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("hh:mm a", java.util.Locale.ENGLISH);
            java.util.Date targetTime = sdf.parse(targetTimeStr);

            java.util.Calendar nowCal = java.util.Calendar.getInstance();
            java.util.Calendar targetCal = java.util.Calendar.getInstance();
            targetCal.setTime(targetTime);

            targetCal.set(java.util.Calendar.YEAR, nowCal.get(java.util.Calendar.YEAR));
            targetCal.set(java.util.Calendar.MONTH, nowCal.get(java.util.Calendar.MONTH));
            targetCal.set(java.util.Calendar.DAY_OF_MONTH, nowCal.get(java.util.Calendar.DAY_OF_MONTH));

            return nowCal.after(targetCal);
        } catch (Exception e) {
            return false;
        }
    }

    private void initViews() {
        tvTitle = findViewById(R.id.tvTitle);
        tvWalletBalance = findViewById(R.id.tvWalletBalance);
        tvTotalBids = findViewById(R.id.tvTotalBids);
        tvTotalPoints = findViewById(R.id.tvTotalPoints);
        rvDigits = findViewById(R.id.rvDigits);
        spinnerGameType = findViewById(R.id.spinnerGameType);
        updateBalanceUI();
    }

    private void submitBidsToServer(List<BetModel> bids, int total, android.app.Dialog dialog) {
        android.app.ProgressDialog pd = new android.app.ProgressDialog(this);
        pd.setMessage("Placing Bids...");
        pd.setCancelable(false);
        pd.show();

        String url;
        // Starline is tested first, so it wins if both flags are set.
        if (isStarline) {
            url = "https://bids-service.example/api/place_starline_bid.php";
        } else if (isGali) {
            url = "https://bids-service.example/api/place_gali_disawar_bid.php";
        } else {
            url = "https://bids-service.example/api/place_bid.php";
        }

        SessionManager sessionManager = new SessionManager(this);
        String userMobile = sessionManager.getMobile();

        // Spinner items are OPEN or CLOSE, sent lowercased as "open" or "close".
        String session = (isGali || isStarline) ? "open" : spinnerGameType.getSelectedItem().toString().toLowerCase();

        // Replies come back in any order: the batch is settled by whichever reply comes last.
        final int[] replies = {0};
        // The counters live in one-element arrays so the reply lambdas can change them; MAX_VALUE
        // makes the first reported balance the starting minimum.
        final int[] lowestBalance = {Integer.MAX_VALUE};
        final List<BetModel> placed = new ArrayList<>();
        for (int i = 0; i < bids.size(); i++) {
            final BetModel bid = bids.get(i);

            com.android.volley.toolbox.StringRequest request = new com.android.volley.toolbox.StringRequest(
                    com.android.volley.Request.Method.POST,
                    url,
                    response -> {
                        // The reply is counted before parsing, so a malformed body still moves the
                        // batch toward settling.
                        boolean isLast = ++replies[0] == bids.size();
                        try {
                            org.json.JSONObject obj = new org.json.JSONObject(response);
                            // A reply succeeds if either key is true.
                            boolean success = obj.optBoolean("success") || obj.optBoolean("status");
                            if (success) {
                                placed.add(bid);
                                // The lowest reported balance wins. For example, a balance of 500
                                // with bids of 10 and 20 may get 490 and 470 back, so 470 is
                                // stored. Without the field, the fallback is the current balance
                                // minus the whole batch total.
                                lowestBalance[0] = Math.min(lowestBalance[0], obj.optInt("remaining_balance", walletManager.getWalletBalance() - total));
                                // The batch settles here only when this is the last reply and
                                // every bid was placed.
                                if (isLast && placed.size() == bids.size()) {
                                    pd.dismiss();
                                    dialog.dismiss();
                                    walletManager.setBalance(lowestBalance[0]);
                                    updateBalanceUI();
                                    Toast.makeText(this, "Bids Placed Successfully!", Toast.LENGTH_LONG).show();
                                    finish();
                                }
                            } else {
                                Toast.makeText(this, obj.optString("message", "Bid Failed"), Toast.LENGTH_SHORT)
                                        .show();
                            }
                        } catch (Exception e) {
                            Toast.makeText(this, "Response Error", Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        }
                        // This also runs when the last reply failed or threw, as long as at least
                        // one bid is still unplaced.
                        if (isLast && placed.size() < bids.size()) keepUnplacedBids(pd, dialog, placed);
                    },
                    error -> {
                        Toast.makeText(this, "Network Error", Toast.LENGTH_SHORT).show();
                        // A network error still counts as a reply, so the batch settles even when
                        // requests fail.
                        if (++replies[0] == bids.size()) keepUnplacedBids(pd, dialog, placed);
                    }) {
                @Override
                protected java.util.Map<String, String> getParams() {
                    java.util.Map<String, String> params = new java.util.HashMap<>();
                    params.put("mobile", userMobile);
                    // game_id is sent as 0 when the extra is absent.
                    params.put("game_id", String.valueOf(getIntent().getIntExtra("game_id", 0)));
                    params.put("game_name", gameName);

                    // Starline sends the type under three keys and the amount under two.
                    if (isStarline) {
                        params.put("bet_type", betType);
                        params.put("bid_type", betType);
                        params.put("type", betType);
                        params.put("bet_amount", bid.getAmount());
                        params.put("points", bid.getAmount());
                        // Numbers of one character go as digit and longer ones as panna; every
                        // number on this screen is a single digit.
                        if (bid.getNumber().length() == 1) {
                            params.put("digit", bid.getNumber());
                        } else {
                            params.put("panna", bid.getNumber());
                        }
                    } else {
                        params.put("bet_type", betType);
                        params.put("bet_number", bid.getNumber());
                        params.put("bet_amount", bid.getAmount());
                    }
                    
                    params.put("session", session);
                    params.put("game_type", isStarline ? "starline" : (isGali ? "gali" : "main"));
                    return params;
                }
            };

            // Requests are queued together, so their replies may arrive in any order.
            App.requestQueue(this).add(request);
        }
    }

    /** Some bids of the batch were not placed: those placed are charged and leave the list, the rest stay for another try. */
    private void keepUnplacedBids(android.app.ProgressDialog pd, android.app.Dialog dialog, List<BetModel> placed) {
        pd.dismiss();
        // If nothing was placed, the confirm dialog stays open so the user can send again or
        // cancel.
        if (placed.isEmpty()) return;
        dialog.dismiss();
        java.util.Map<Integer, String> betMap = adapter.getBetMap();
        for (BetModel b : placed) {
            // Each placed bid's points are taken off the stored balance one bid at a time.
            walletManager.setBalance(walletManager.getWalletBalance() - Integer.parseInt(b.getPoints()));
            // The map key is the row position, which equals the digit, so parsing the bid number
            // finds its entry.
            betMap.remove(Integer.parseInt(b.getNumber()));
        }
        adapter.notifyDataSetChanged();
        // Recomputing pushes the new count and sum for the remaining bids into the footer through
        // onBetChanged.
        adapter.calculateTotals();
    }

    private void updateBalanceUI() {
        tvWalletBalance.setText(getString(R.string.wallet_balance_format, walletManager.getWalletBalance()));
    }

    private void setupSpinner() {
        List<String> types = new ArrayList<>();
        // OPEN is offered only before the open time; CLOSE is always offered.
        if (!isTimePassed(openTime)) {
            types.add("OPEN");
        }
        types.add("CLOSE");

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, types);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerGameType.setAdapter(adapter);
    }

    private void setupRecyclerView() {
        rvDigits.setLayoutManager(new GridLayoutManager(this, 2));
        adapter = new SingleDigitAdapter(this);
        rvDigits.setAdapter(adapter);
    }

    @Override
    public void onBetChanged(int count, int totalPoints) {
        tvTotalBids.setText(String.valueOf(count));
        tvTotalPoints.setText(String.valueOf(totalPoints));
    }
}
