/*
 * Lets the user build a batch of single panna bids for one game and place them with one request
 * per bid. Tapping a digit button adds, at the points typed in the bulk field, every three-digit
 * panna of distinct digits whose digit sum ends in that digit. The shared bet list feeds the
 * on-screen list, the totals, the confirmation dialog and the submission. Submitting checks the
 * total against the wallet, asks for confirmation, then posts every bet and settles the batch once
 * the last reply or error has come back. The intent extras read in onCreate decide the session
 * choices, the endpoint and the request fields.
 */
package com.solvinor.app;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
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
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SinglePannaBulkActivity extends AppCompatActivity {

    private TextView tvTitle, tvWalletBalance, tvTotalBids, tvTotalPoints;
    private EditText etBulkPoints;
    private Spinner spinnerGameType;
    private RecyclerView rvPannaList;

    /**
     * Single source of the batch: the list adapter, the totals, the confirmation dialog and the
     * submission all read this same list, so every change must be followed by a refresh and
     * updateTotals.
     */
    private List<BetModel> betList = new ArrayList<>();
    private PannaBetAdapter adapter;

    /**
     * Falls back to 0 when the intent carries no game_id.
     */
    private int gameId;
    private String gameName;
    private String betType;
    private String openTime;
    private boolean isGali = false;
    private boolean isStarline = false;

    private WalletManager walletManager;
    private SessionManager sessionManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_panna_bulk);

        // These managers must exist before initViews, which reads the wallet balance to fill its
        // label.
        walletManager = new WalletManager(this);
        sessionManager = new SessionManager(this);

        gameName = getIntent().getStringExtra("game_name");
        gameId = getIntent().getIntExtra("game_id", 0);
        openTime = getIntent().getStringExtra("open_time");
        betType = getIntent().getStringExtra("option_name");
        // Used as the bet_type field of every request, so it is never left null.
        if (betType == null) betType = "SINGLE PANNA BULK";
        isGali = getIntent().getBooleanExtra("is_gali", false);
        isStarline = getIntent().getBooleanExtra("is_starline", false);

        // The flags and openTime must be read first, since setupSpinner uses openTime to decide
        // whether OPEN is still offered.
        initViews();
        setupSpinner();
        setupRecyclerView();
        setupDigitButtons();

        // Special games do not show the session selector
        if (isGali || isStarline) {
            // Hiding the selector pairs with addPannasForDigit, which forces the OPEN session for
            // these games instead of reading the spinner.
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

        if (gameName != null) tvTitle.setText(gameName + " - SP BULK");
        tvWalletBalance.setText("₹ " + walletManager.getWalletBalance());
    }

    private void setupSpinner() {
        List<String> gameTypes = new ArrayList<>();
        // OPEN is left out once today's open time has passed, so the spinner then holds only
        // CLOSE; for example open_time "10:00 AM" at 11:15 gives CLOSE alone.
        if (!isTimePassed(openTime)) gameTypes.add("OPEN");
        gameTypes.add("CLOSE");

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, gameTypes);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerGameType.setAdapter(adapter);
    }

    private void setupRecyclerView() {
        rvPannaList.setLayoutManager(new LinearLayoutManager(this));
        // The remove callback deletes the tapped row from the shared list and recomputes the
        // totals so the footer and later submission stay in step.
        adapter = new PannaBetAdapter(betList, position -> {
            betList.remove(position);
            adapter.notifyDataSetChanged();
            updateTotals();
        });
        rvPannaList.setAdapter(adapter);
    }

    private void setupDigitButtons() {
        int[] btnIds = {R.id.btnBulk_0, R.id.btnBulk_1, R.id.btnBulk_2, R.id.btnBulk_3, R.id.btnBulk_4, R.id.btnBulk_5, R.id.btnBulk_6, R.id.btnBulk_7, R.id.btnBulk_8, R.id.btnBulk_9};
        // Button i gets digit i, so the ids must stay in 0 to 9 order.
        for (int i = 0; i < btnIds.length; i++) {
            final int digit = i;
            findViewById(btnIds[i]).setOnClickListener(v -> addPannasForDigit(digit));
        }
    }

    private void addPannasForDigit(int digit) {
        String pts = etBulkPoints.getText().toString().trim();
        if (pts.isEmpty()) {
            Toast.makeText(this, "Enter points first", Toast.LENGTH_SHORT).show();
            return;
        }

        // The spinner is only consulted for main games; its selection is copied into each bet at
        // the moment it is added, so changing it later does not alter bets already in the list.
        String currentSelectedType = (isGali || isStarline) ? "OPEN" : spinnerGameType.getSelectedItem().toString();
        List<String> pannas = getSinglePannasForDigit(digit);

        for (String p : pannas) {
            // Each panna is inserted at index 0, so the newest batch sits at the top in reverse
            // generation order; pressing the same digit twice adds the same pannas again.
            betList.add(0, new BetModel(p, pts, currentSelectedType));
        }
        adapter.notifyDataSetChanged();
        updateTotals();
    }

    /**
     * Walks all 120 choices of three distinct digits with i < j < k, keeping those whose sum mod
     * 10 equals the requested digit. Because 0 is held as 10, it always ends up last: for digit 6,
     * 1+2+3 = 6 gives "123" and 1+5+10 = 16 gives "150".
     */
    private List<String> getSinglePannasForDigit(int sum) {
        List<String> result = new ArrayList<>();
        // 10 stands for digit 0 so that it sorts after 9 within a panna
        int[] uniqueDigits = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10};

        for (int i = 0; i < uniqueDigits.length; i++) {
            for (int j = i + 1; j < uniqueDigits.length; j++) {
                for (int k = j + 1; k < uniqueDigits.length; k++) {
                    int d1 = uniqueDigits[i];
                    int d2 = uniqueDigits[j];
                    int d3 = uniqueDigits[k];

                    int fixedSum = d1 + d2 + d3;
                    if (fixedSum % 10 == sum) {
                        if (d1 == 10) d1 = 0;
                        if (d2 == 10) d2 = 0;
                        if (d3 == 10) d3 = 0;
                        result.add("" + d1 + d2 + d3);
                    }
                }
            }
        }
        return result;
    }

    private void updateTotals() {
        int points = 0;
        // Expects every bet's points to be integer text, as typed in the bulk field.
        for (BetModel b : betList) points += Integer.parseInt(b.getPoints());
        tvTotalBids.setText(String.valueOf(betList.size()));
        tvTotalPoints.setText(String.valueOf(points));
    }

    private void validateAndSubmit() {
        if (betList.isEmpty()) { Toast.makeText(this, "Add bids", Toast.LENGTH_SHORT).show(); return; }
        // Reads the total that updateTotals last wrote to the label rather than summing the list
        // again.
        int total = Integer.parseInt(tvTotalPoints.getText().toString());
        if (total > walletManager.getWalletBalance()) { Toast.makeText(this, "Insufficient balance", Toast.LENGTH_SHORT).show(); return; }
        showConfirmDialog();
    }

    private void showConfirmDialog() {
        Dialog d = new Dialog(this);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setContentView(R.layout.dialog_bid_confirm);
        d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        d.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        RecyclerView rv = d.findViewById(R.id.rvConfirmList);
        TextView tvBal = d.findViewById(R.id.tvDialogBalanceBefore);
        TextView tvAfter = d.findViewById(R.id.tvDialogBalanceAfter);
        ((TextView)d.findViewById(R.id.tvDialogGameName)).setText(gameName);
        ((TextView)d.findViewById(R.id.tvDialogTotalBids)).setText(String.valueOf(betList.size()));

        int total = 0;
        // Recomputed from the list so the dialog shows the batch exactly as it will be sent.
        for(BetModel b : betList) total += Integer.parseInt(b.getPoints());
        ((TextView)d.findViewById(R.id.tvDialogTotalAmount)).setText(String.valueOf(total));

        int bal = walletManager.getWalletBalance();
        tvBal.setText(String.valueOf(bal));
        // Shows the expected balance after placement; for a balance of 500 and a total of 120 it
        // shows 380.
        tvAfter.setText(String.valueOf(bal - total));

        rv.setLayoutManager(new LinearLayoutManager(this));
        rv.setAdapter(new ConfirmBidAdapter(betList));

        d.findViewById(R.id.btnConfirmSubmit).setOnClickListener(v -> submitBidsToServer(d));
        d.findViewById(R.id.btnCancel).setOnClickListener(v -> d.dismiss());
        d.show();
    }

    private void submitBidsToServer(Dialog d) {
        ProgressDialog pd = new ProgressDialog(this);
        pd.setMessage("Placing Bids...");
        pd.setCancelable(false);
        pd.show();

        String url = isStarline ? "https://bets.example/api/place_starline_bid.php" :
                (isGali ? "https://bets.example/api/place_gali_disawar_bid.php" : "https://bets.example/api/place_bid.php");

        String mobile = sessionManager.getMobile();
        int grandTotal = 0;
        for (BetModel b : betList) grandTotal += Integer.parseInt(b.getPoints());
        // Copied into a final local so the reply lambdas can use it as the fallback deduction.
        final int finalTotal = grandTotal;

        // Replies come back in any order: the batch is settled by whichever reply comes last.
        final int[] replies = {0};
        // One-element arrays act as mutable counters shared by every request's callbacks, since
        // lambdas may only capture effectively final locals.
        final int[] lowestBalance = {Integer.MAX_VALUE};
        final List<BetModel> placed = new ArrayList<>();
        for (int i = 0; i < betList.size(); i++) {
            final BetModel bet = betList.get(i);

            StringRequest request = new StringRequest(Request.Method.POST, url, response -> {
                // A reply is last when it brings the count up to the batch size, whatever order
                // the requests finish in; errors count toward the same total.
                boolean isLast = ++replies[0] == betList.size();
                try {
                    JSONObject res = new JSONObject(response);
                    if (res.optBoolean("success") || res.optBoolean("status")) {
                        placed.add(bet);
                        // Keeps the smallest remaining_balance reported, taken as the balance
                        // after the whole batch; replies of 950, 900 and 850 leave 850. Without
                        // that field the local balance minus the batch total is used.
                        lowestBalance[0] = Math.min(lowestBalance[0], res.optInt("remaining_balance", walletManager.getWalletBalance() - finalTotal));
                        // Full success only when this is the last reply and every bet was
                        // accepted; the progress and confirmation dialogs close and the screen
                        // finishes.
                        if (isLast && placed.size() == betList.size()) {
                            pd.dismiss();
                            d.dismiss();
                            walletManager.setBalance(lowestBalance[0]);
                            Toast.makeText(SinglePannaBulkActivity.this, "Bids Placed Successfully!", Toast.LENGTH_LONG).show();
                            finish();
                        }
                    } else {
                        Toast.makeText(SinglePannaBulkActivity.this, res.optString("message", "Bid Failed"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    Toast.makeText(SinglePannaBulkActivity.this, "Response Error", Toast.LENGTH_SHORT).show();
                }
                // Runs after both the accepted, refused and unreadable-reply paths, so a last
                // reply that leaves any bet unplaced hands off to keepUnplacedBids.
                if (isLast && placed.size() < betList.size()) keepUnplacedBids(pd, d, placed);
            }, error -> {
                Toast.makeText(SinglePannaBulkActivity.this, "Network Error", Toast.LENGTH_SHORT).show();
                if (++replies[0] == betList.size()) keepUnplacedBids(pd, d, placed);
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> p = new HashMap<>();
                    // Each request carries the same user, game and session fields; only the bet
                    // number and amount differ per bet.
                    p.put("mobile", mobile);
                    p.put("game_id", String.valueOf(gameId));
                    p.put("game_name", gameName);

                    // Starline requests send the bet type under three keys, the amount under two
                    // and the number as panna; other games send bet_number.
                    if (isStarline) {
                        p.put("bet_type", betType);
                        p.put("bid_type", betType);
                        p.put("type", betType);
                        p.put("bet_amount", bet.getPoints());
                        p.put("points", bet.getPoints());
                        p.put("panna", bet.getDigit());
                    } else {
                        p.put("bet_type", betType);
                        p.put("bet_number", bet.getDigit());
                        p.put("bet_amount", bet.getPoints());
                    }
                    // The stored session is OPEN or CLOSE, sent as "open" or "close".
                    p.put("session", bet.getType().toLowerCase());

                    // Tells the server which game family the bid belongs to: main unless the
                    // starline or gali flag is set.
                    String gType = "main";
                    if (isStarline) gType = "starline";
                    else if (isGali) gType = "gali";
                    p.put("game_type", gType);

                    return p;
                }
            };
            App.requestQueue(this).add(request);
        }
    }

    /** Some bids of the batch were not placed: those placed are charged and leave the list, the rest stay for another try. */
    private void keepUnplacedBids(ProgressDialog pd, Dialog dialog, List<BetModel> placed) {
        pd.dismiss();
        // When nothing was placed the confirmation dialog stays open, so the user can press submit
        // again with the full list.
        if (placed.isEmpty()) return;
        dialog.dismiss();
        // Deducts each placed bet locally; with a balance of 500 and two placed bets of 10 the
        // stored balance becomes 480.
        for (BetModel b : placed) walletManager.setBalance(walletManager.getWalletBalance() - Integer.parseInt(b.getPoints()));
        // Leaves only the bets the server did not accept, so a retry sends just those.
        betList.removeAll(placed);
        adapter.notifyDataSetChanged();
        updateTotals();
    }

    private boolean isTimePassed(String openTime) {
        if (openTime == null || openTime.isEmpty()) return false;
        try {
            // The open time is parsed as a 12-hour clock with AM or PM, for example "03:30 PM".
            SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
            Date startDate = sdf.parse(openTime);
            Calendar now = Calendar.getInstance();
            Calendar startCal = Calendar.getInstance();
            startCal.setTime(startDate);
            // Moves the parsed time onto today's date, since the parse alone yields a date far in
            // the past that now would always be after.
            startCal.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DATE), startCal.get(Calendar.HOUR_OF_DAY), startCal.get(Calendar.MINUTE), 0);
            return now.after(startCal);
        } catch (Exception e) { return false; }
    }
}
