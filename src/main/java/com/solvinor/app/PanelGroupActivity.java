/*
 * Builds a panel-group bet slip for one game and places it. The user enters a 3-digit panna and
 * points, and these are expanded into up to eight related pannas. Each panna becomes its own bet
 * in betList, which the screen's list adapter shares and whose sums updateTotals shows. Submitting
 * checks the wallet, shows a confirm dialog, then sends one POST per bet. A shared reply counter
 * lets the last reply decide whether to charge the whole batch and close, or charge only the
 * placed bets and keep the rest. The OPEN session is offered only until the game's open time
 * passes.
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class PanelGroupActivity extends AppCompatActivity {

    private TextView tvTitle, tvWalletBalance, tvTotalBids, tvTotalPoints;
    private EditText etPannaDigit, etPannaPoints;
    private Spinner spinnerGameType;
    private RecyclerView rvPannaList;

    private PannaBetAdapter adapter;
    /**
     * Shared by reference with PannaBetAdapter, so every add or remove here must be followed by
     * notifyDataSetChanged and updateTotals to keep the rows and the totals in step.
     */
    private List<BetModel> betList = new ArrayList<>();

    private WalletManager walletManager;
    private SessionManager sessionManager;

    private String gameName;
    private String optionName;
    private int gameId;
    private String openTime, closeTime;

    /**
     * Set only from the intent in onCreate and read when each request builds its game_type
     * parameter.
     */
    private boolean isGali = false;
    private boolean isStarline = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_panel_group);

        walletManager = new WalletManager(this);
        sessionManager = new SessionManager(this);

        gameName = getIntent().getStringExtra("game_name");
        optionName = getIntent().getStringExtra("option_name");
        // Falls back to -1 when the caller passes no game id, and that value is still sent as
        // game_id.
        gameId = getIntent().getIntExtra("game_id", -1);
        openTime = getIntent().getStringExtra("open_time");
        closeTime = getIntent().getStringExtra("close_time");

        isGali   = getIntent().getBooleanExtra("is_gali",   false);
        isStarline = getIntent().getBooleanExtra("is_starline", false);

        // initViews must run first, because the spinner and list setup use the views it finds; it
        // also needs gameName, which is read above.
        initViews();
        setupSpinner();
        setupRecyclerView();

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        findViewById(R.id.btnAddMore).setOnClickListener(v -> addPanelGroup());
        findViewById(R.id.btnSubmit).setOnClickListener(v -> validateAndSubmit());
    }

    private void initViews() {
        tvTitle = findViewById(R.id.tvTitle);
        tvWalletBalance = findViewById(R.id.tvWalletBalance);
        tvTotalBids = findViewById(R.id.tvTotalBids);
        tvTotalPoints = findViewById(R.id.tvTotalPoints);
        etPannaDigit = findViewById(R.id.etPannaDigit);
        etPannaPoints = findViewById(R.id.etPannaPoints);
        spinnerGameType = findViewById(R.id.spinnerGameType);
        rvPannaList = findViewById(R.id.rvPannaList);

        if (gameName != null)
            tvTitle.setText(gameName + ", PANEL GROUP");

        updateWalletUI();
    }

    private void updateWalletUI() {
        tvWalletBalance.setText("₹ " + walletManager.getWalletBalance());
    }

    /* ================= SPINNER ================= */

    private void setupSpinner() {

        List<String> options = new ArrayList<>();

        // OPEN is offered only while the open time has not passed. If the time is missing or can't
        // be parsed, isTimePassed returns false and OPEN stays. CLOSE is always added, so the
        // spinner is never empty.
        if (!isTimePassed(openTime)) {
            options.add("OPEN");
        }

        options.add("CLOSE");

        ArrayAdapter<String> spinnerAdapter =
                new ArrayAdapter<>(
                        this,
                        android.R.layout.simple_spinner_item,
                        options
                );

        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerGameType.setAdapter(spinnerAdapter);
    }

    private void setupRecyclerView() {
        rvPannaList.setLayoutManager(new LinearLayoutManager(this));
        // The remove callback drops the row at the position the adapter reports, then refreshes
        // both the list and the totals.
        adapter = new PannaBetAdapter(betList, position -> {
            betList.remove(position);
            adapter.notifyDataSetChanged();
            updateTotals();
        });
        rvPannaList.setAdapter(adapter);
    }

    /* ================= LOGIC ================= */

    private void addPanelGroup() {

        String digit = etPannaDigit.getText().toString().trim();
        String points = etPannaPoints.getText().toString().trim();
        // Either OPEN or CLOSE from setupSpinner; it is stored on each bet and later sent
        // lowercased as the session.
        String type = spinnerGameType.getSelectedItem().toString();

        if (digit.length() != 3) {
            Toast.makeText(this, "Enter valid 3-digit Panna", Toast.LENGTH_SHORT).show();
            return;
        }

        // The 9-character limit keeps parseInt within int range (999999999 at most); a value under
        // 10, such as 5, is rejected.
        if (points.isEmpty() || points.length() > 9 || Integer.parseInt(points) < 10) {
            Toast.makeText(this, "Minimum 10 points required", Toast.LENGTH_SHORT).show();
            return;
        }

        List<String> pannaList = calculatePanelGroup(digit);

        // Each panna is inserted at index 0, so a new group appears at the top in reverse sorted
        // order. Every bet of the group gets the same points, so 123 with 10 points adds 8 bets
        // worth 80.
        for (String p : pannaList) {
            betList.add(0, new BetModel(p, points, type));
        }

        adapter.notifyDataSetChanged();
        updateTotals();

        etPannaDigit.setText("");
        etPannaPoints.setText("");

        Toast.makeText(this, "Added " + pannaList.size() + " Pannas", Toast.LENGTH_SHORT).show();
    }

    /**
     * Pairs each digit with its cut digit (d + 5) % 10, tries all 2×2×2 picks, normalises each to
     * sorted panna form and drops duplicates. For 123 the pairs are {1,6},{2,7},{3,8}, giving 123,
     * 128, 137, 178, 236, 268, 367, 678. For 115 the pairs {1,6},{1,6},{5,0} collapse to 110, 115,
     * 156, 160, 566, 660, so fewer than eight can result.
     */
    private List<String> calculatePanelGroup(String p) {

        int d1 = Character.getNumericValue(p.charAt(0));
        int d2 = Character.getNumericValue(p.charAt(1));
        int d3 = Character.getNumericValue(p.charAt(2));

        int[] patti1 = {d1, (d1 + 5) % 10};
        int[] patti2 = {d2, (d2 + 5) % 10};
        int[] patti3 = {d3, (d3 + 5) % 10};

        Set<String> uniqueResult = new HashSet<>();

        for (int a : patti1) {
            for (int b : patti2) {
                for (int c : patti3) {
                    String sorted = sortPannaDigits(a, b, c);
                    uniqueResult.add(sorted);
                }
            }
        }

        List<String> finalList = new ArrayList<>(uniqueResult);
        // Sorting the strings makes the returned order independent of HashSet iteration order.
        Collections.sort(finalList);

        return finalList;
    }

    // Zero is treated as 10 so that it sorts after the other digits
    private String sortPannaDigits(int d1, int d2, int d3) {
        Integer[] arr = new Integer[3];
        arr[0] = (d1 == 0) ? 10 : d1;
        arr[1] = (d2 == 0) ? 10 : d2;
        arr[2] = (d3 == 0) ? 10 : d3;
        // For (0, 5, 3) the array is [10, 5, 3], which sorts to [3, 5, 10]; the 10 is written back
        // as 0, giving 350.
        Arrays.sort(arr);
        StringBuilder sb = new StringBuilder();
        for (int i : arr) sb.append(i == 10 ? "0" : i);
        return sb.toString();
    }

    private void updateTotals() {
        int bids = betList.size();
        int pts = 0;
        // Each points string already went through parseInt in addPanelGroup, so parsing it again
        // here relies on that earlier check.
        for (BetModel b : betList) pts += Integer.parseInt(b.getPoints());
        tvTotalBids.setText(String.valueOf(bids));
        tvTotalPoints.setText(String.valueOf(pts));
    }

    /* ================= VALIDATION ================= */

    private void validateAndSubmit() {

        if (betList.isEmpty()) {
            Toast.makeText(this, "Add at least one bid", Toast.LENGTH_SHORT).show();
            return;
        }

        // Reads the total back from the label that updateTotals last wrote, so it depends on that
        // method having run after every list change.
        int totalAmount = Integer.parseInt(tvTotalPoints.getText().toString());
        int wallet = walletManager.getWalletBalance();

        // Checked against the stored balance before the dialog opens; the dialog repeats the check
        // against its own snapshot.
        if (totalAmount > wallet) {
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
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        RecyclerView rv = dialog.findViewById(R.id.rvConfirmList);
        TextView tvBids = dialog.findViewById(R.id.tvDialogTotalBids);
        TextView tvAmt = dialog.findViewById(R.id.tvDialogTotalAmount);
        TextView tvBefore = dialog.findViewById(R.id.tvDialogBalanceBefore);
        TextView tvAfter = dialog.findViewById(R.id.tvDialogBalanceAfter);
        TextView tvName = dialog.findViewById(R.id.tvDialogGameName);

        tvName.setText(gameName != null ? gameName : "PANEL GROUP");

        rv.setLayoutManager(new LinearLayoutManager(this));
        rv.setAdapter(new ConfirmBidAdapter(betList));

        // Recomputed from the bets rather than read from the label. Together with the wallet read
        // below it fills the before and after figures: a balance of 1000 and a total of 80 show
        // 920 after.
        int total = 0;
        for (BetModel b : betList) total += Integer.parseInt(b.getPoints());

        int wallet = walletManager.getWalletBalance();

        tvBids.setText(String.valueOf(betList.size()));
        tvAmt.setText(String.valueOf(total));
        tvBefore.setText(String.valueOf(wallet));
        tvAfter.setText(String.valueOf(wallet - total));

        // Copied into an effectively final local so the click lambda can capture it.
        int finalTotal = total;

        dialog.findViewById(R.id.btnConfirmSubmit).setOnClickListener(v -> {
            // Compares against the balance captured when the dialog was built, not a fresh read.
            if (wallet < finalTotal) {
                Toast.makeText(this, "Insufficient Balance", Toast.LENGTH_SHORT).show();
            } else {
                submitBidsToServer(finalTotal, dialog);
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

        // Read once here and captured by every request's getParams.
        String mobile = sessionManager.getMobile();

        // Replies come back in any order: the batch is settled by whichever reply comes last.
        final int[] replies = {0};
        // Filled by success callbacks with the bets the server accepted; keepUnplacedBids charges
        // and removes exactly these.
        final List<BetModel> placed = new ArrayList<>();
        for (int i = 0; i < betList.size(); i++) {

            BetModel bet = betList.get(i);

            StringRequest request = new StringRequest(Request.Method.POST,
                    "https://bets.example/api/place_bid.php",
                    response -> {
                        // The counter is incremented before parsing, so a reply that fails to
                        // parse still counts toward the batch.
                        boolean isLast = ++replies[0] == betList.size();
                        try {
                            org.json.JSONObject obj = new org.json.JSONObject(response);
                            // A reply counts as placed when either success or status is true;
                            // otherwise the server's message, or Bid Failed, is shown.
                            if (obj.optBoolean("success") || obj.optBoolean("status")) placed.add(bet);
                            else Toast.makeText(this, obj.optString("message", "Bid Failed"), Toast.LENGTH_SHORT).show();
                        } catch (org.json.JSONException e) {
                            Toast.makeText(this, "Response Error", Toast.LENGTH_SHORT).show();
                        }
                        if (isLast && placed.size() == betList.size()) {
                            pd.dismiss();
                            dialog.dismiss();
                            // The full total is charged locally only when every bet was accepted,
                            // and then the screen closes.
                            walletManager.setBalance(walletManager.getWalletBalance() - totalAmount);
                            Toast.makeText(this, "Bids Placed Successfully!", Toast.LENGTH_LONG).show();
                            finish();
                        }
                        // On a partial batch, the progress dialog goes away and only the accepted
                        // bets are charged and removed.
                        if (isLast && placed.size() < betList.size()) keepUnplacedBids(pd, dialog, placed);
                    },
                    error -> {
                        Toast.makeText(this, "Error placing some bids", Toast.LENGTH_SHORT).show();
                        // Errors count as replies too, so a batch whose last reply is a network
                        // error still ends in keepUnplacedBids.
                        if (++replies[0] == betList.size()) keepUnplacedBids(pd, dialog, placed);
                    }) {

                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> p = new HashMap<>();
                    p.put("mobile", mobile);
                    p.put("game_id", String.valueOf(gameId));
                    p.put("game_name", gameName);
                    // Falls back to PANEL GROUP when no option name was passed.
                    p.put("bet_type", optionName != null ? optionName : "PANEL GROUP");
                    p.put("bet_number", bet.getDigit());
                    p.put("bet_amount", bet.getPoints());
                    // session send karo (OPEN / CLOSE)
                    p.put("session", bet.getType().toLowerCase());
                    // Starline is checked before gali, so main is sent only when neither flag is
                    // set.
                    if (isStarline) {
                        p.put("game_type", "starline");
                    } else if (isGali) {
                        p.put("game_type", "gali");
                    } else {
                        p.put("game_type", "main");
                    }
                    return p;
                }
            };

            // Requests are queued without waiting, so the loop ends before any reply arrives, and
            // the progress dialog stays up until the last one.
            App.requestQueue(this).add(request);
        }
    }

    /** Some bids of the batch were not placed: those placed are charged and leave the list, the rest stay for another try. */
    private void keepUnplacedBids(ProgressDialog pd, Dialog dialog, List<BetModel> placed) {
        pd.dismiss();
        // If nothing was placed, the confirm dialog stays open and the list is untouched, so the
        // user can confirm again.
        if (placed.isEmpty()) return;
        dialog.dismiss();
        // Each placed bet is deducted on its own. For example, 5 of 8 bets at 10 points lowers the
        // balance by 50 and leaves 3 bets totalling 30.
        for (BetModel b : placed) walletManager.setBalance(walletManager.getWalletBalance() - Integer.parseInt(b.getPoints()));
        betList.removeAll(placed);
        adapter.notifyDataSetChanged();
        updateTotals();
    }
    /**
     * Parses a time in hh:mm a form such as 03:30 PM, moves it onto today's date and tells whether
     * now is later; at 4:00 PM that example counts as passed.
     */
    private boolean isTimePassed(String timeText) {
        if (timeText == null) return false;

        try {
            SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
            Date t = sdf.parse(timeText);

            Calendar nowCal = Calendar.getInstance();
            Calendar tCal = Calendar.getInstance();
            tCal.setTime(t);
            // Only the hour and minute of the parsed time are kept; the date parts come from now,
            // because parsing alone leaves the epoch date.
            tCal.set(nowCal.get(Calendar.YEAR),
                    nowCal.get(Calendar.MONTH),
                    nowCal.get(Calendar.DAY_OF_MONTH),
                    tCal.get(Calendar.HOUR_OF_DAY),
                    tCal.get(Calendar.MINUTE),
                    0);

            return nowCal.after(tCal);

        } catch (Exception e) {
            // Any parse failure counts as not passed, so OPEN remains available.
            return false;
        }
    }

}
