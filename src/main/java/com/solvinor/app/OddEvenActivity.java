/*
 * Reads the game extras, shows the local wallet balance, and offers OPEN or CLOSE depending on the
 * open time. Submitting turns the points into five bids, checks their total against the local
 * balance and shows a confirm dialog. Confirming sends one POST per bid, all at once. Shared
 * counters let the last reply settle the batch. If every bid was placed, the balance is taken from
 * the server's replies and the screen closes. Otherwise keepUnplacedBids deducts only the bids
 * that were placed.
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
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * ODD EVEN: the five odd (1 3 5 7 9) or even (0 2 4 6 8) digits become five bids of the same
 * points for the chosen session.
 */
public class OddEvenActivity extends AppCompatActivity {

    private TextView tvTitle, tvWalletBalance;
    private EditText etPoints;
    private RadioButton rbOdd;
    private Spinner spinnerGameType;

    /**
     * optionName is sent as "bet_type" and falls back to "ODD EVEN" when the extra is missing.
     */
    private String gameName, optionName, openTime;
    private int gameId;
    private WalletManager walletManager;
    private SessionManager sessionManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_odd_even);

        walletManager = new WalletManager(this);
        sessionManager = new SessionManager(this);

        gameName = getIntent().getStringExtra("game_name");
        optionName = getIntent().getStringExtra("option_name");
        if (optionName == null) optionName = "ODD EVEN";
        openTime = getIntent().getStringExtra("open_time");
        // Defaults to -1 when missing. It is sent as it is.
        gameId = getIntent().getIntExtra("game_id", -1);

        tvTitle = findViewById(R.id.tvTitle);
        tvWalletBalance = findViewById(R.id.tvWalletBalance);
        etPoints = findViewById(R.id.etPoints);
        rbOdd = findViewById(R.id.rbOdd);
        spinnerGameType = findViewById(R.id.spinnerGameType);

        if (gameName != null) {
            tvTitle.setText(getString(R.string.game_title_placeholder, gameName, optionName));
        }
        tvWalletBalance.setText(getString(R.string.wallet_balance_format, walletManager.getWalletBalance()));
        // Odd is preselected, so the loop in validateAndSubmit always has a starting digit.
        rbOdd.setChecked(true);
        setupSpinner();

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        findViewById(R.id.btnSubmit).setOnClickListener(v -> validateAndSubmit());
    }

    private void setupSpinner() {
        List<String> types = new ArrayList<>();
        // OPEN is offered only before the open time. For example, with "11:00 AM" at 11:05 only
        // CLOSE is listed, and a missing or unparsable time keeps OPEN.
        if (!isTimePassed(openTime)) {
            types.add("OPEN");
        }
        types.add("CLOSE");

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, types);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerGameType.setAdapter(adapter);
    }

    private void validateAndSubmit() {
        String pointsStr = etPoints.getText().toString().trim();
        // Limiting the input to nine digits keeps parseInt within int range, since ten digits can
        // exceed 2147483647. Anything under 10 points is rejected.
        if (pointsStr.isEmpty() || pointsStr.length() > 9 || Integer.parseInt(pointsStr) < 10) {
            Toast.makeText(this, "Minimum 10 points required", Toast.LENGTH_SHORT).show();
            return;
        }

        String session = spinnerGameType.getSelectedItem().toString();
        // The spinner is built only once, so a screen left open past the open time can still list
        // OPEN. This check catches that case.
        if (session.equals("OPEN") && isTimePassed(openTime)) {
            Toast.makeText(this, "OPEN time is already closed. Please select CLOSE.", Toast.LENGTH_LONG).show();
            return;
        }

        List<BetModel> bids = new ArrayList<>();
        // Starting at 1 or 0 and stepping by 2 gives 1 3 5 7 9 or 0 2 4 6 8, which is always five
        // bids.
        for (int d = rbOdd.isChecked() ? 1 : 0; d <= 9; d += 2) {
            bids.add(new BetModel(String.valueOf(d), pointsStr, session));
        }

        // For example, 20 points gives 20 × 5 = 100. This is checked against the locally stored
        // balance, not the server's.
        int total = Integer.parseInt(pointsStr) * bids.size();
        if (total > walletManager.getWalletBalance()) {
            Toast.makeText(this, "Insufficient balance", Toast.LENGTH_SHORT).show();
            return;
        }
        showConfirmDialog(bids, total);
    }

    private void showConfirmDialog(List<BetModel> bids, int total) {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_bid_confirm);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        RecyclerView rvConfirm = dialog.findViewById(R.id.rvConfirmList);
        rvConfirm.setLayoutManager(new LinearLayoutManager(this));
        rvConfirm.setAdapter(new ConfirmBidAdapter(bids));

        // Only a preview: with 500 before and 100 total it shows 400 after. Nothing is deducted
        // until the replies arrive.
        int balanceBefore = walletManager.getWalletBalance();
        ((TextView) dialog.findViewById(R.id.tvDialogGameName)).setText(gameName != null ? gameName : "GAME");
        ((TextView) dialog.findViewById(R.id.tvDialogTotalBids)).setText(String.valueOf(bids.size()));
        ((TextView) dialog.findViewById(R.id.tvDialogTotalAmount)).setText(String.valueOf(total));
        ((TextView) dialog.findViewById(R.id.tvDialogBalanceBefore)).setText(String.valueOf(balanceBefore));
        ((TextView) dialog.findViewById(R.id.tvDialogBalanceAfter)).setText(String.valueOf(balanceBefore - total));

        dialog.findViewById(R.id.btnConfirmSubmit).setOnClickListener(v -> submitBidsToServer(bids, total, dialog));
        dialog.findViewById(R.id.btnCancel).setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    private void submitBidsToServer(List<BetModel> bids, int total, Dialog dialog) {
        ProgressDialog pd = new ProgressDialog(this);
        pd.setMessage("Placing Bids...");
        pd.setCancelable(false);
        pd.show();

        String url = "https://bids-service.example/api/place_bid.php";
        String mobile = sessionManager.getMobile();

        // Replies come back in any order: the batch is settled by whichever reply comes last.
        final int[] replies = {0};
        // Single-element arrays let the reply lambdas change shared counters, because captured
        // locals must be effectively final. Volley delivers the callbacks on the main thread, so
        // the updates do not race.
        final int[] lowestBalance = {Integer.MAX_VALUE};
        // Collects the bids the server accepted. Its size compared with bids.size() tells a full
        // batch from a partial one.
        final List<BetModel> placed = new ArrayList<>();
        for (int i = 0; i < bids.size(); i++) {
            // Each request captures its own bid, so every POST sends a different digit.
            BetModel bid = bids.get(i);

            StringRequest request = new StringRequest(Request.Method.POST, url,
                    response -> {
                        // Counted before parsing, so a reply that cannot be parsed still moves the
                        // batch toward its end.
                        boolean isLast = ++replies[0] == bids.size();
                        try {
                            JSONObject obj = new JSONObject(response);
                            if (obj.optBoolean("success") || obj.optBoolean("status")) {
                                placed.add(bid);
                                // With no "remaining_balance", it assumes the whole batch was
                                // charged (for example 500 − 100 = 400). Taking the minimum keeps
                                // the lowest balance reported, so replies of 490, 460, 450, 480
                                // and 470 settle at 450 whatever their order.
                                lowestBalance[0] = Math.min(lowestBalance[0], obj.optInt("remaining_balance", walletManager.getWalletBalance() - total));
                                // Full success is settled only when the last reply is itself a
                                // success and all five were accepted.
                                if (isLast && placed.size() == bids.size()) {
                                    pd.dismiss();
                                    dialog.dismiss();
                                    walletManager.setBalance(lowestBalance[0]);
                                    Toast.makeText(this, "Bids Placed Successfully!", Toast.LENGTH_LONG).show();
                                    finish();
                                }
                            } else {
                                Toast.makeText(this, obj.optString("message", "Bid Failed"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            Toast.makeText(this, "Response Error", Toast.LENGTH_SHORT).show();
                        }
                        // Reached when the last reply failed, could not be parsed, or succeeded
                        // while an earlier bid had failed.
                        if (isLast && placed.size() < bids.size()) keepUnplacedBids(pd, dialog, placed);
                    },
                    error -> {
                        Toast.makeText(this, "Network Error", Toast.LENGTH_SHORT).show();
                        // Network errors count as replies too, so a batch ending in an error is
                        // still settled.
                        if (++replies[0] == bids.size()) keepUnplacedBids(pd, dialog, placed);
                    }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("mobile", mobile);
                    params.put("game_id", String.valueOf(gameId));
                    params.put("game_name", gameName);
                    params.put("bet_type", optionName);
                    params.put("bet_number", bid.getDigit());
                    params.put("bet_amount", bid.getPoints());
                    // The spinner's "OPEN" or "CLOSE" is sent in lower case, for example "open".
                    params.put("session", bid.getType().toLowerCase());
                    params.put("game_type", "main");
                    return params;
                }
            };
            App.requestQueue(this).add(request);
        }
    }

    /** Some bids of the batch were not placed: those placed are charged and the screen stays for another try. */
    private void keepUnplacedBids(ProgressDialog pd, Dialog dialog, List<BetModel> placed) {
        pd.dismiss();
        // When nothing was placed, the balance is untouched and the confirm dialog stays open, so
        // Confirm can be pressed again.
        if (placed.isEmpty()) return;
        dialog.dismiss();
        // On this path the server's remaining balances are not used. Each placed bid is subtracted
        // locally, so 3 placed at 20 from 500 leaves 440.
        for (BetModel b : placed) walletManager.setBalance(walletManager.getWalletBalance() - Integer.parseInt(b.getPoints()));
        // Refreshes the label so that a later submit sees the reduced balance that its check uses.
        tvWalletBalance.setText(getString(R.string.wallet_balance_format, walletManager.getWalletBalance()));
    }

    private boolean isTimePassed(String targetTimeStr) {
        if (targetTimeStr == null) return false;
        try {
            Calendar targetCal = Calendar.getInstance();
            // Parses a 12-hour time such as "09:30 PM" with English AM/PM markers. The parsed date
            // falls on the epoch day, so only its hour and minute matter.
            targetCal.setTime(new SimpleDateFormat("hh:mm a", Locale.ENGLISH).parse(targetTimeStr));
            Calendar nowCal = Calendar.getInstance();
            // Moves the parsed time onto today's date, keeping its hour and minute with zero
            // seconds.
            targetCal.set(nowCal.get(Calendar.YEAR), nowCal.get(Calendar.MONTH), nowCal.get(Calendar.DAY_OF_MONTH));
            // Strictly after, so at 09:30:00.000 exactly OPEN is still allowed, and from 09:30:01
            // it is not.
            return nowCal.after(targetCal);
        } catch (Exception e) {
            // An unparsable time counts as not passed, which leaves OPEN available.
            return false;
        }
    }
}
