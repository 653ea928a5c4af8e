/*
 * Lets the user build a batch of double panna bids digit by digit, review it and send it to one of
 * three bid endpoints. Each digit button turns the entered points into nine bets added at the top
 * of betList, which the adapter shows and updateTotals sums into the two total labels. Submit
 * checks the list and the stored wallet balance, then opens a confirm dialog whose button sends
 * one POST per bet. Replies are counted, and the last one decides whether the screen closes or the
 * placed bets are charged and removed while the rest stay. Gali and starline games skip the
 * OPEN/CLOSE choice and always bid OPEN.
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DoublePannaBulkActivity extends AppCompatActivity {

    private WalletManager walletManager;
    private SessionManager sessionManager;
    private String gameName;
    private int gameId;
    private String openTime;
    /**
     * Sent as bet_type with every bid, and under extra keys for starline.
     */
    private String betType;
    /**
     * Together with isStarline, this picks the endpoint and request fields and hides the session
     * selector.
     */
    private boolean isGali = false;
    private boolean isStarline = false;

    private TextView tvTitle, tvWalletBalance, tvTotalBids, tvTotalPoints;
    private EditText etBulkPoints;
    private Spinner spinnerGameType;
    private RecyclerView rvPannaList;

    private PannaBetAdapter adapter;
    /**
     * This one list backs the on-screen adapter, the confirm dialog's adapter and the submit loop,
     * with the newest bets first.
     */
    private List<BetModel> betList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_panna_bulk);

        walletManager = new WalletManager(this);
        sessionManager = new SessionManager(this);

        gameName = getIntent().getStringExtra("game_name");
        gameId = getIntent().getIntExtra("game_id", 0);
        openTime = getIntent().getStringExtra("open_time");
        betType = getIntent().getStringExtra("option_name");
        isGali = getIntent().getBooleanExtra("is_gali", false);
        isStarline = getIntent().getBooleanExtra("is_starline", false);

        // Used when the intent carries no option_name, so the bet_type parameter is never null.
        if (betType == null) {
            betType = "DOUBLE PANNA BULK";
        }

        initViews();
        setupSpinner();
        setupRecyclerView();
        setupDigitButtons();

        // The selector is hidden because addDoublePannasForDigit forces OPEN for these games.
        if (isGali || isStarline) {
            findViewById(R.id.typeSelector).setVisibility(View.GONE);
        }

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        findViewById(R.id.btnSubmit).setOnClickListener(v -> validateAndSubmit());
    }

    private void initViews() {
        tvTitle = findViewById(R.id.tvTitle);
        tvWalletBalance = findViewById(R.id.tvWalletBalance);
        tvTotalBids = findViewById(R.id.tvTotalBids);
        tvTotalPoints = findViewById(R.id.tvTotalPoints);
        etBulkPoints = findViewById(R.id.etBulkPoints);
        spinnerGameType = findViewById(R.id.spinnerGameType);
        rvPannaList = findViewById(R.id.rvPannaList);

        if (gameName != null) {
            tvTitle.setText(gameName + " - DP BULK");
        }
        tvWalletBalance.setText("₹ " + walletManager.getWalletBalance());
    }

    private void setupSpinner() {
        List<String> types = new ArrayList<>();
        // OPEN is offered only until today's open time has passed. For example, "10:30 AM" checked
        // at 11:00 leaves only CLOSE, while a missing or unparseable time keeps OPEN.
        if (!isTimePassed(openTime)) types.add("OPEN");
        types.add("CLOSE");
        ArrayAdapter<String> spinnerAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, types);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerGameType.setAdapter(spinnerAdapter);
    }

    private void setupRecyclerView() {
        rvPannaList.setLayoutManager(new LinearLayoutManager(this));
        // The delete callback removes the bet by adapter position and recomputes the totals, so
        // the label that validateAndSubmit reads matches the list.
        adapter = new PannaBetAdapter(betList, position -> {
            betList.remove(position);
            adapter.notifyDataSetChanged();
            updateTotals();
        });
        rvPannaList.setAdapter(adapter);
    }

    private void setupDigitButtons() {
        int[] btnIds = {R.id.btnBulk_0, R.id.btnBulk_1, R.id.btnBulk_2, R.id.btnBulk_3, R.id.btnBulk_4,
                        R.id.btnBulk_5, R.id.btnBulk_6, R.id.btnBulk_7, R.id.btnBulk_8, R.id.btnBulk_9};

        // Button i is bound to digit i by the order of btnIds.
        for (int i = 0; i < 10; i++) {
            final int digit = i;
            findViewById(btnIds[i]).setOnClickListener(v -> addDoublePannasForDigit(digit));
        }
    }

    private void addDoublePannasForDigit(int targetDigit) {
        String pointsStr = etBulkPoints.getText().toString().trim();
        if (pointsStr.isEmpty()) {
            Toast.makeText(this, "Enter points first", Toast.LENGTH_SHORT).show();
            return;
        }

        // The spinner is read when a digit is pressed, so bets added before and after changing it
        // carry different sessions.
        String type = isGali || isStarline ? "OPEN" : spinnerGameType.getSelectedItem().toString();
        List<String> dps = getDoublePannasForDigit(targetDigit);
        
        // Inserting each bet at index 0 puts this batch above older bets but in reverse of the
        // generated order. Pressing the same digit again adds the nine pannas again, because
        // nothing removes duplicates.
        for (String dp : dps) {
            betList.add(0, new BetModel(dp, pointsStr, type));
        }
        
        adapter.notifyDataSetChanged();
        updateTotals();
    }

    private List<String> getDoublePannasForDigit(int targetDigit) {
        List<String> result = new ArrayList<>();
        // 10 stands for the digit 0 so that it sorts last
        int[] digits = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10};

        // For each first digit exactly one partner makes the sum end in the target, since 1 to 9
        // plus 10 cover every remainder mod 10. That partner is skipped only when it is the same
        // digit (3 times the digit ending in the target), so each target gives nine pannas. For
        // target 2: 1+1+10=12 gives "110", and 10+10+2=22 sorts to 2,10,10 and gives "200".
        for (int i = 0; i < 10; i++) {
            for (int j = 0; j < 10; j++) {
                if (i == j) continue;
                if ((digits[i] + digits[i] + digits[j]) % 10 == targetDigit) {
                    int[] dp = {digits[i], digits[i], digits[j]};
                    // Sorting with 10 in place of 0 puts any zero last, so the text is "200"
                    // rather than "002".
                    Arrays.sort(dp);
                    StringBuilder sb = new StringBuilder();
                    for (int d : dp) {
                        sb.append(d == 10 ? "0" : d);
                    }
                    result.add(sb.toString());
                }
            }
        }
        return result;
    }

    /**
     * The totals label is the value validateAndSubmit later reads back as the batch total.
     */
    private void updateTotals() {
        int totalPoints = 0;
        for (BetModel b : betList) {
            totalPoints += Integer.parseInt(b.getPoints());
        }
        tvTotalBids.setText(String.valueOf(betList.size()));
        tvTotalPoints.setText(String.valueOf(totalPoints));
    }

    private void validateAndSubmit() {
        if (betList.isEmpty()) {
            Toast.makeText(this, "Add bids", Toast.LENGTH_SHORT).show();
            return;
        }
        int balance = walletManager.getWalletBalance();
        // The total comes from the label kept by updateTotals and is compared with the locally
        // stored balance; a total equal to the balance passes.
        int totalPoints = Integer.parseInt(tvTotalPoints.getText().toString());
        if (totalPoints > balance) {
            Toast.makeText(this, "Insufficient balance", Toast.LENGTH_SHORT).show();
            return;
        }
        showConfirmDialog();
    }

    /**
     * The total is recomputed from the list. The "after" balance is only a preview, because the
     * wallet is not changed until replies arrive.
     */
    private void showConfirmDialog() {
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_bid_confirm);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        RecyclerView rvConfirm = dialog.findViewById(R.id.rvConfirmList);
        TextView tvBefore = dialog.findViewById(R.id.tvDialogBalanceBefore);
        TextView tvAfter = dialog.findViewById(R.id.tvDialogBalanceAfter);

        TextView tvDialogGame = dialog.findViewById(R.id.tvDialogGameName);
        tvDialogGame.setText(gameName);

        TextView tvDialogBids = dialog.findViewById(R.id.tvDialogTotalBids);
        tvDialogBids.setText(String.valueOf(betList.size()));

        int total = 0;
        for (BetModel b : betList) total += Integer.parseInt(b.getPoints());
        TextView tvDialogPoints = dialog.findViewById(R.id.tvDialogTotalAmount);
        tvDialogPoints.setText(String.valueOf(total));

        int curBal = walletManager.getWalletBalance();
        tvBefore.setText(String.valueOf(curBal));
        tvAfter.setText(String.valueOf(curBal - total));

        rvConfirm.setLayoutManager(new LinearLayoutManager(this));
        ConfirmBidAdapter confirmAdapter = new ConfirmBidAdapter(betList);
        rvConfirm.setAdapter(confirmAdapter);

        // The dialog stays open while bids are sent and is handed on so the reply handlers can
        // close it.
        dialog.findViewById(R.id.btnConfirmSubmit).setOnClickListener(v -> {
            submitBidsToServer(dialog);
        });

        dialog.findViewById(R.id.btnCancel).setOnClickListener(v -> dialog.dismiss());

        dialog.show();
    }

    private void submitBidsToServer(Dialog dialog) {
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("Placing Bids...");
        progressDialog.setCancelable(false);
        progressDialog.show();

        // Starline is checked before gali, so if both flags are set the starline endpoint is used.
        String url;
        if (isStarline) {
            url = "https://app-backend.example/api/place_starline_bid.php";
        } else if (isGali) {
            url = "https://app-backend.example/api/place_gali_disawar_bid.php";
        } else {
            url = "https://app-backend.example/api/place_bid.php";
        }

        String mobile = sessionManager.getMobile();
        
        // Calculate total for later wallet update
        int grandTotal = 0;
        for (BetModel b : betList) grandTotal += Integer.parseInt(b.getPoints());
        // The total is copied into a final variable so the lambdas can capture it. It is used only
        // as a fallback when a reply has no remaining_balance.
        final int totalPoints = grandTotal;

        // Replies come back in any order: the batch is settled by whichever reply comes last.
        final int[] replies = {0};
        // One-element arrays act as mutable holders that the captured lambdas can update, and all
        // requests of this batch share them.
        final int[] lowestBalance = {Integer.MAX_VALUE};
        final List<BetModel> placed = new ArrayList<>();
        for (int i = 0; i < betList.size(); i++) {
            final BetModel bet = betList.get(i);

            StringRequest request = new StringRequest(Request.Method.POST, url,
                response -> {
                    // The reply is counted before parsing, so a failed or unparseable reply still
                    // moves the batch toward its end.
                    boolean isLast = ++replies[0] == betList.size();
                    try {
                        JSONObject obj = new JSONObject(response);
                        // Either flag counts as success.
                        if (obj.optBoolean("success") || obj.optBoolean("status")) {
                            placed.add(bet);
                            // Without remaining_balance the fallback is the stored balance minus
                            // the whole batch: balance 500 and batch 90 give 410. Math.min keeps
                            // the lowest value seen.
                            lowestBalance[0] = Math.min(lowestBalance[0], obj.optInt("remaining_balance", walletManager.getWalletBalance() - totalPoints));
                            // The screen closes only when this is the last reply and every bet was
                            // placed. Other endings are handled by the check after the catch.
                            if (isLast && placed.size() == betList.size()) {
                                progressDialog.dismiss();
                                dialog.dismiss();
                                
                                // Update wallet with the lowest balance the replies gave: that of the bid charged last
                                walletManager.setBalance(lowestBalance[0]);
                                
                                Toast.makeText(DoublePannaBulkActivity.this, "Bids Placed Successfully!", Toast.LENGTH_LONG).show();
                                finish();
                            }
                        } else {
                            Toast.makeText(DoublePannaBulkActivity.this, obj.optString("message", "Bid Failed"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        Toast.makeText(DoublePannaBulkActivity.this, "Response Error", Toast.LENGTH_SHORT).show();
                    }
                    // This covers a last reply that succeeded after earlier failures, or one that
                    // reported failure or could not be parsed.
                    if (isLast && placed.size() < betList.size()) keepUnplacedBids(progressDialog, dialog, placed);
                },
                error -> {
                    Toast.makeText(DoublePannaBulkActivity.this, "Network Error", Toast.LENGTH_SHORT).show();
                    // Network errors count as replies too, so the batch still ends when the last
                    // request fails.
                    if (++replies[0] == betList.size()) keepUnplacedBids(progressDialog, dialog, placed);
                }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("mobile", mobile);
                    params.put("game_id", String.valueOf(gameId));
                    params.put("game_name", gameName);
                    // Starline receives the same type under three keys, the points under two, and
                    // the number as panna.
                    if (isStarline) {
                        params.put("bet_type", betType);
                        params.put("bid_type", betType);
                        params.put("type", betType);
                        params.put("bet_amount", bet.getPoints());
                        params.put("points", bet.getPoints());
                        params.put("panna", bet.getDigit());
                    } else {
                        params.put("bet_type", betType);
                        params.put("bet_number", bet.getDigit());
                        params.put("bet_amount", bet.getPoints());
                    }
                    // The session is the type chosen when the bet was added, lowercased to "open"
                    // or "close".
                    params.put("session", bet.getType().toLowerCase());
                    params.put("game_type", isStarline ? "starline" : (isGali ? "gali" : "main"));
                    return params;
                }
            };
            App.requestQueue(this).add(request);
        }
    }

    /** Some bids of the batch were not placed: those placed are charged and leave the list, the rest stay for another try. */
    private void keepUnplacedBids(ProgressDialog progressDialog, Dialog dialog, List<BetModel> placed) {
        progressDialog.dismiss();
        // When nothing was placed, the confirm dialog stays open and the list is unchanged, so the
        // user can try again.
        if (placed.isEmpty()) return;
        dialog.dismiss();
        // Each placed bet is charged locally from the stored balance, not from the server's
        // remaining_balance. For example, 500 with two placed 10-point bets becomes 480.
        for (BetModel b : placed) walletManager.setBalance(walletManager.getWalletBalance() - Integer.parseInt(b.getPoints()));
        // Unplaced bets stay in the list, and the totals are recomputed for the next submit.
        betList.removeAll(placed);
        adapter.notifyDataSetChanged();
        updateTotals();
    }

    private boolean isTimePassed(String targetTime) {
        // Null or empty counts as not passed, so OPEN stays available.
        if (targetTime == null || targetTime.isEmpty()) return false;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
            Date dateOpen = sdf.parse(targetTime);
            Calendar now = Calendar.getInstance();
            Calendar openCal = Calendar.getInstance();
            openCal.setTime(dateOpen);
            // The parsed time carries only hour and minute on the epoch date. Moving it onto
            // today's date with seconds zeroed makes the comparison with now meaningful.
            openCal.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH),
                    openCal.get(Calendar.HOUR_OF_DAY), openCal.get(Calendar.MINUTE), 0);
            return now.after(openCal);
        } catch (Exception e) {
            return false;
        }
    }
}
