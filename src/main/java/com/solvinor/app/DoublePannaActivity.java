/*
 * Collects bets on three-digit numbers with exactly two equal digits, each with points and an OPEN
 * or CLOSE session, into one shared list shown in a RecyclerView with running totals. Two intent
 * flags switch the mode: in gali or starline mode the session selector is hidden, every bet is
 * OPEN, and submission uses a mode-specific endpoint and parameters. OPEN is offered unless
 * today's open time has already passed when the screen opens. Submitting checks the wallet, shows
 * a confirmation dialog, then sends one POST per bet and settles the batch on the last reply,
 * closing the screen on full success or keeping only the bets that were not accepted.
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

import org.json.JSONObject;

public class DoublePannaActivity extends AppCompatActivity {

    private EditText etPannaDigit, etPannaPoints;
    private Spinner spinnerGameType;
    private TextView tvTotalBids, tvTotalPoints, tvTitle, tvWalletBalance;
    private RecyclerView rvPannaList;
    private WalletManager walletManager;
    private SessionManager sessionManager;
    private String gameName, betType, openTime;
    private int gameId;
    private PannaBetAdapter adapter;
    /**
     * Read by the adapter, the totals, the dialog and the submit loop; the reply counting compares
     * against its size, so it must stay unchanged until the last reply of a batch.
     */
    private List<BetModel> betList = new ArrayList<>();
    /**
     * Both flags come from the intent; when both are set, starline decides the endpoint and
     * game_type, and either flag forces every bet to OPEN.
     */
    private boolean isGali = false;
    private boolean isStarline = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_double_panna);

        walletManager = new WalletManager(this);
        sessionManager = new SessionManager(this);

        gameName = getIntent().getStringExtra("game_name");
        gameId = getIntent().getIntExtra("game_id", 0);
        // May be null; isTimePassed then reports false, which keeps OPEN available.
        openTime = getIntent().getStringExtra("open_time");
        betType = getIntent().getStringExtra("option_name");
        if (betType == null) betType = "DOUBLE PANNA";
        isGali = getIntent().getBooleanExtra("is_gali", false);
        isStarline = getIntent().getBooleanExtra("is_starline", false);

        initViews();
        setupSpinner();
        setupRecyclerView();

        // The spinner is still filled above, but addPannaToList ignores it in these modes.
        if (isGali || isStarline) {
            findViewById(R.id.typeSelector).setVisibility(View.GONE);
        }

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        findViewById(R.id.btnAddMore).setOnClickListener(v -> addPannaToList());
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

        if (gameName != null) tvTitle.setText(gameName + " - DOUBLE PANNA");
        tvWalletBalance.setText("₹ " + walletManager.getWalletBalance());
    }

    private void setupSpinner() {
        List<String> types = new ArrayList<>();
        // Evaluated once, at creation: once today's open time has passed, CLOSE becomes the only
        // and default choice.
        if (!isTimePassed(openTime)) types.add("OPEN");
        types.add("CLOSE");
        
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, types);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerGameType.setAdapter(adapter);
    }

    private void setupRecyclerView() {
        rvPannaList.setLayoutManager(new LinearLayoutManager(this));
        adapter = new PannaBetAdapter(betList, position -> {
            betList.remove(position);
            adapter.notifyDataSetChanged();
            updateTotals();
        });
        rvPannaList.setAdapter(adapter);
    }

    /**
     * Checks length, points and the two-equal-digits rule in that order, stopping at the first
     * failure with its own toast; only a passing entry is added and both fields cleared.
     */
    private void addPannaToList() {
        String panna = etPannaDigit.getText().toString().trim();
        String pointsStr = etPannaPoints.getText().toString().trim();
        String type = (isGali || isStarline) ? "OPEN" : spinnerGameType.getSelectedItem().toString();

        // Only the length is checked here; the comparison below assumes the three characters are
        // digits.
        if (panna.length() != 3) {
            Toast.makeText(this, "Enter 3-digit Panna", Toast.LENGTH_SHORT).show();
            return;
        }

        // At most 9 characters keeps parseInt within int range, and short-circuiting keeps it away
        // from empty input; at least 10 points are required.
        if (pointsStr.isEmpty() || pointsStr.length() > 9 || Integer.parseInt(pointsStr) < 10) {
            Toast.makeText(this, "Min 10 points", Toast.LENGTH_SHORT).show();
            return;
        }

        // Validate Double Panna (e.g. 112)
        panna = sortPanna(panna);
        // Sorting puts equal digits next to each other, so comparing neighbours is enough: 121
        // sorts to 112 and passes the first test, 010 sorts to 100 and passes the second, while
        // 111 and 123 fail both.
        boolean isDouble = (panna.charAt(0) == panna.charAt(1) && panna.charAt(1) != panna.charAt(2)) ||
                           (panna.charAt(1) == panna.charAt(2) && panna.charAt(0) != panna.charAt(1));

        if (!isDouble) {
            Toast.makeText(this, "Invalid Double Panna (exactly 2 digits must be same)", Toast.LENGTH_SHORT).show();
            return;
        }

        // The sorted form is stored, so 211 and 121 both appear as 112; points stay as the typed
        // string.
        betList.add(0, new BetModel(panna, pointsStr, type));
        adapter.notifyDataSetChanged();
        updateTotals();
        etPannaDigit.setText("");
        etPannaPoints.setText("");
    }

    /**
     * Example: 205 gives {2,10,5}, sorts to {2,5,10} and returns 250.
     */
    private String sortPanna(String panna) {
        int[] digits = new int[3];
        // Zero sorts as 10 so it ends up last
        for (int i = 0; i < 3; i++) {
            digits[i] = Character.getNumericValue(panna.charAt(i));
            if (digits[i] == 0) digits[i] = 10;
        }
        Arrays.sort(digits);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 3; i++) {
            sb.append(digits[i] == 10 ? "0" : digits[i]);
        }
        return sb.toString();
    }

    private void updateTotals() {
        int total = 0;
        for (BetModel b : betList) total += Integer.parseInt(b.getPoints());
        tvTotalBids.setText(String.valueOf(betList.size()));
        tvTotalPoints.setText(String.valueOf(total));
    }

    private void validateAndSubmit() {
        if (betList.isEmpty()) {
            Toast.makeText(this, "Add bids", Toast.LENGTH_SHORT).show();
            return;
        }
        // Reads the total back from the footer text, which updateTotals keeps equal to the list
        // sum.
        int total = Integer.parseInt(tvTotalPoints.getText().toString());
        // Rejects before the dialog opens; a total equal to the balance is allowed.
        if (total > walletManager.getWalletBalance()) {
            Toast.makeText(this, "Insufficient balance", Toast.LENGTH_SHORT).show();
            return;
        }
        showConfirmDialog();
    }

    private void showConfirmDialog() {
        Dialog d = new Dialog(this);
        d.requestWindowFeature(Window.FEATURE_NO_TITLE);
        d.setContentView(R.layout.dialog_bid_confirm);
        d.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        d.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        RecyclerView rv = d.findViewById(R.id.rvConfirmList);
        TextView tvBalBefore = d.findViewById(R.id.tvDialogBalanceBefore);
        TextView tvBalAfter = d.findViewById(R.id.tvDialogBalanceAfter);

        ((TextView) d.findViewById(R.id.tvDialogGameName)).setText(gameName);
        ((TextView) d.findViewById(R.id.tvDialogTotalBids)).setText(String.valueOf(betList.size()));
        
        int total = 0;
        for (BetModel b : betList) total += Integer.parseInt(b.getPoints());
        ((TextView) d.findViewById(R.id.tvDialogTotalAmount)).setText(String.valueOf(total));

        // The before and after figures use the local balance at the moment the dialog opens.
        int bal = walletManager.getWalletBalance();
        tvBalBefore.setText(String.valueOf(bal));
        tvBalAfter.setText(String.valueOf(bal - total));

        rv.setLayoutManager(new LinearLayoutManager(this));
        rv.setAdapter(new ConfirmBidAdapter(betList));

        // Confirming submits without a second balance check; validateAndSubmit has already made
        // one.
        d.findViewById(R.id.btnConfirmSubmit).setOnClickListener(v -> submitBidsToServer(d));
        d.findViewById(R.id.btnCancel).setOnClickListener(v -> d.dismiss());
        d.show();
    }

    private void submitBidsToServer(Dialog d) {
        ProgressDialog pd = new ProgressDialog(this);
        pd.setMessage("Placing Bids...");
        pd.setCancelable(false);
        pd.show();

        String url;
        if (isStarline) url = "https://betting.example/api/place_starline_bid.php";
        else if (isGali) url = "https://betting.example/api/place_gali_disawar_bid.php";
        else url = "https://betting.example/api/place_bid.php";

        String mobile = sessionManager.getMobile();

        // Capture values for the async response
        int totalPointsForThisBatch = 0;
        // Summed once before any request is sent; it feeds the fallback balance in each reply.
        for (BetModel b : betList) {
            totalPointsForThisBatch += Integer.parseInt(b.getPoints());
        }

        // Replies come back in any order: the batch is settled by whichever reply comes last.
        final int[] replies = {0};
        // Starts at Integer.MAX_VALUE so the first accepted reply always replaces it; each later
        // reply can only lower it.
        final int[] lowestBalance = {Integer.MAX_VALUE};
        final List<BetModel> placed = new ArrayList<>();
        for (int i = 0; i < betList.size(); i++) {
            BetModel b = betList.get(i);
            // The same value on every pass; declared inside the loop to give the lambda an
            // effectively final copy.
            final int finalTotalPoints = totalPointsForThisBatch; // Capture for closure

            StringRequest req = new StringRequest(Request.Method.POST, url, response -> {
                boolean isLast = ++replies[0] == betList.size();
                try {
                    JSONObject respObj = new JSONObject(response);
                    if (respObj.optBoolean("success") || respObj.optBoolean("status")) {
                        placed.add(b);
                        // Without remaining_balance in the reply, the fallback is the local
                        // balance minus the whole batch, e.g. 1000 and a 150-point batch give 850;
                        // with server values 950 and 850 for two bets, 850 is kept.
                        lowestBalance[0] = Math.min(lowestBalance[0], respObj.optInt("remaining_balance", walletManager.getWalletBalance() - finalTotalPoints));
                        if (isLast && placed.size() == betList.size()) {
                            pd.dismiss();
                            d.dismiss();
                            
                            // Prefer the balance reported by the server: the lowest one, that of the bid charged last
                            walletManager.setBalance(lowestBalance[0]);
                            
                            Toast.makeText(this, "Bids Placed Successfully!", Toast.LENGTH_LONG).show();
                            finish();
                        }
                    } else {
                        Toast.makeText(this, respObj.optString("message", "Bid Failed"), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(this, "Response Error", Toast.LENGTH_SHORT).show();
                }
                // Covers a last reply that was rejected or unparsable, or one arriving after
                // earlier rejections; it only runs when at least one bet was not accepted.
                if (isLast && placed.size() < betList.size()) keepUnplacedBids(pd, d, placed);
            }, error -> {
                Toast.makeText(this, "Network Error", Toast.LENGTH_SHORT).show();
                // Network failures count as replies so the batch can still complete; the bet stays
                // out of placed.
                if (++replies[0] == betList.size()) keepUnplacedBids(pd, d, placed);
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> p = new HashMap<>();
                    p.put("mobile", mobile);
                    p.put("game_id", String.valueOf(gameId));
                    p.put("game_name", gameName);

                    // Starline sends the type under bet_type, bid_type and type, the amount under
                    // bet_amount and points, and the number under panna; the other modes send
                    // bet_number instead.
                    if (isStarline) {
                        p.put("bet_type", betType);
                        p.put("bid_type", betType);
                        p.put("type", betType);
                        p.put("bet_amount", b.getPoints());
                        p.put("points", b.getPoints());
                        p.put("panna", b.getDigit());
                    } else {
                        p.put("bet_type", betType);
                        p.put("bet_number", b.getDigit());
                        p.put("bet_amount", b.getPoints());
                    }
                    
                    p.put("session", b.getType().toLowerCase());
                    p.put("game_type", isStarline ? "starline" : (isGali ? "gali" : "main"));
                    return p;
                }
            };
            App.requestQueue(this).add(req);
        }
    }

    /** Some bids of the batch were not placed: those placed are charged and leave the list, the rest stay for another try. */
    private void keepUnplacedBids(ProgressDialog pd, Dialog d, List<BetModel> placed) {
        // Dismissed in every case; with no accepted bets, the confirmation dialog, list and wallet
        // stay as they were.
        pd.dismiss();
        if (placed.isEmpty()) return;
        d.dismiss();
        // This partial path charges each accepted bet's points locally and does not use
        // lowestBalance, e.g. accepted bets of 50 and 100 against 1000 leave 850.
        for (BetModel b : placed) walletManager.setBalance(walletManager.getWalletBalance() - Integer.parseInt(b.getPoints()));
        betList.removeAll(placed);
        adapter.notifyDataSetChanged();
        updateTotals();
    }

    /**
     * Parses a 12-hour time such as 10:30 PM, copies its hour and minute onto today's date with
     * seconds at 0, and reports whether now is later; null, empty or unparsable input gives false.
     */
    private boolean isTimePassed(String timeStr) {
        if (timeStr == null || timeStr.isEmpty()) return false;
        try {
            SimpleDateFormat f = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
            Date gameTime = f.parse(timeStr);
            Calendar now = Calendar.getInstance();
            Calendar gameCal = Calendar.getInstance();
            gameCal.setTime(gameTime);
            // The parsed Date has no meaningful day, so year, month and day are replaced with
            // today's while hour and minute are kept.
            gameCal.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DATE),
                    gameCal.get(Calendar.HOUR_OF_DAY), gameCal.get(Calendar.MINUTE), 0);
            return now.after(gameCal);
        } catch (Exception e) { return false; }
    }
}
