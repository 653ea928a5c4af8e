/*
 * Builds triple panna bids in bulk. Each of ten digit buttons adds the triple panna whose digit
 * sum ends in that digit, using the points typed once in a shared field. The bids gather in
 * betList, which the list adapter, the totals, the confirmation dialog and the submit step share.
 * Submitting sends one POST per bid to a single endpoint, and a shared reply counter lets the last
 * reply settle the batch. On full success it charges the whole total and closes the screen;
 * otherwise it passes the partial result to keepUnplacedBids.
 */
package com.solvinor.app;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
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

public class TriplePannaBulkActivity extends AppCompatActivity {

    private TextView tvTitle, tvWalletBalance, tvTotalBids, tvTotalPoints;
    private EditText etBulkPoints;
    private Spinner spinnerGameType;
    private RecyclerView rvPannaList;
    private PannaBetAdapter adapter;
    private List<BetModel> betList = new ArrayList<>();
    private WalletManager walletManager;
    private SessionManager sessionManager;
    private String gameName, betType, openTime, closeTime;
    private int gameId;
    /**
     * These flags only change the game_type parameter here. The session still comes from the
     * spinner, and the endpoint is the same for all games.
     */
    private boolean isGali = false, isStarline = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_panna_bulk);

        walletManager = new WalletManager(this);
        sessionManager = new SessionManager(this);
        gameName = getIntent().getStringExtra("game_name");
        gameId = getIntent().getIntExtra("game_id", 0);
        openTime = getIntent().getStringExtra("open_time");
        closeTime = getIntent().getStringExtra("close_time");
        betType = getIntent().getStringExtra("option_name");
        // Default used when the caller passes no option name. It is sent as bet_type with every
        // bid.
        if (betType == null) betType = "TP BULK";
        isGali = getIntent().getBooleanExtra("is_gali", false);
        isStarline = getIntent().getBooleanExtra("is_starline", false);

        initViews();
        setupSpinner();
        setupRecyclerView();
        setupDigitButtons();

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

        if (gameName != null) tvTitle.setText(gameName + ", TP BULK");
        updateWalletUI();
    }

    private void updateWalletUI() {
        tvWalletBalance.setText("₹ " + walletManager.getWalletBalance());
    }

    private void setupSpinner() {
        List<String> types = new ArrayList<>();
        // OPEN is offered only before today's open time. A missing or unparsable time keeps it.
        if (!isTimePassed(openTime)) types.add("OPEN");
        types.add("CLOSE");

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, types);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerGameType.setAdapter(adapter);
    }

    private void setupRecyclerView() {
        rvPannaList.setLayoutManager(new LinearLayoutManager(this));
        // Row delete callback: removing by position and recomputing totals keeps tvTotalPoints in
        // step with the list.
        adapter = new PannaBetAdapter(betList, pos -> {
            betList.remove(pos);
            adapter.notifyDataSetChanged();
            updateTotals();
        });
        rvPannaList.setAdapter(adapter);
    }

    private void setupDigitButtons() {
        int[] ids = {R.id.btnBulk_0, R.id.btnBulk_1, R.id.btnBulk_2, R.id.btnBulk_3, R.id.btnBulk_4,
                R.id.btnBulk_5, R.id.btnBulk_6, R.id.btnBulk_7, R.id.btnBulk_8, R.id.btnBulk_9};
        // Button i adds the triple panna for digit i, so the ids must stay in 0-to-9 order.
        for (int i = 0; i < ids.length; i++) {
            final int digit = i;
            findViewById(ids[i]).setOnClickListener(v -> addTriplePannasForDigit(digit));
        }
    }

    private void addTriplePannasForDigit(int lastDigit) {
        String pts = etBulkPoints.getText().toString().trim();
        if (pts.isEmpty()) { Toast.makeText(this, "Please enter points first", Toast.LENGTH_SHORT).show(); return; }
        // The nine-digit cap keeps parseInt within int range. It only runs after the empty check
        // above.
        if (pts.length() > 9 || Integer.parseInt(pts) < 10) { Toast.makeText(this, "Minimum 10 points required", Toast.LENGTH_SHORT).show(); return; }
        
        // Read at add time, so one batch can mix OPEN and CLOSE bids.
        String session = spinnerGameType.getSelectedItem().toString();
        List<String> triplePannas = getTriplePannasForDigit(lastDigit);

        // Each result is inserted at index 0, newest first. Pressing the same digit twice adds the
        // same panna twice.
        for (String t : triplePannas) {
            betList.add(0, new BetModel(t, pts, session));
        }

        adapter.notifyDataSetChanged();
        updateTotals();
        if (!triplePannas.isEmpty()) {
            // Names only the first panna, which is enough: getTriplePannasForDigit returns exactly
            // one panna for every digit 0 to 9.
            Toast.makeText(this, "Added Triple Panna " + triplePannas.get(0), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Treating 0 as 10 gives 000 a sum of 30, which ends in 0. Because 3 and 10 share no factor,
     * each last digit matches exactly one i. For example, 3 gives 111, 2 gives 444 (sum 12), 5
     * gives 555 (15) and 7 gives 999 (27).
     */
    private List<String> getTriplePannasForDigit(int lastDigit) {
        List<String> triplePannas = new ArrayList<>();
        // Sum of (i*3) should mod 10 equal lastDigit
        for (int i = 0; i <= 9; i++) {
            int val = (i == 0) ? 10 : i; // 0 is treated as 10
            if ((val * 3) % 10 == lastDigit) {
                String panna = "" + i + i + i;
                triplePannas.add(panna);
            }
        }
        return triplePannas;
    }

    /**
     * Recomputed from the whole list after every change. validateAndSubmit reads the resulting
     * text back.
     */
    private void updateTotals() {
        int count = betList.size();
        int sum = 0;
        for (BetModel b : betList) sum += Integer.parseInt(b.getPoints());
        tvTotalBids.setText(String.valueOf(count));
        tvTotalPoints.setText(String.valueOf(sum));
    }

    private void validateAndSubmit() {
        if (betList.isEmpty()) { Toast.makeText(this, "Add at least one bid", Toast.LENGTH_SHORT).show(); return; }
        // Relies on updateTotals having run after the last change. The check uses the locally
        // stored balance only.
        int total = Integer.parseInt(tvTotalPoints.getText().toString());
        if (total > walletManager.getWalletBalance()) { Toast.makeText(this, "Insufficient balance", Toast.LENGTH_SHORT).show(); return; }
        showConfirmDialog();
    }

    private void showConfirmDialog() {
        Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_bid_confirm);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        
        RecyclerView rvConfirmList = dialog.findViewById(R.id.rvConfirmList);
        TextView txtBalBefore = dialog.findViewById(R.id.tvDialogBalanceBefore);
        TextView txtBalAfter = dialog.findViewById(R.id.tvDialogBalanceAfter);
        TextView txtCount = dialog.findViewById(R.id.tvDialogTotalBids);
        TextView txtTotal = dialog.findViewById(R.id.tvDialogTotalAmount);
        TextView txtGameName = dialog.findViewById(R.id.tvDialogGameName);

        // Falls back to GAME when no name came with the intent.
        txtGameName.setText(gameName != null ? gameName : "GAME");
        
        rvConfirmList.setLayoutManager(new LinearLayoutManager(this));
        rvConfirmList.setAdapter(new ConfirmBidAdapter(betList));

        txtCount.setText(String.valueOf(betList.size()));
        int amt = 0;
        for (BetModel b : betList) amt += Integer.parseInt(b.getPoints());
        txtTotal.setText(String.valueOf(amt));

        int balBefore = walletManager.getWalletBalance();
        txtBalBefore.setText(String.valueOf(balBefore));
        // Local subtraction only: 300 minus two bids of 50 shows 200.
        txtBalAfter.setText(String.valueOf(balBefore - amt));

        dialog.findViewById(R.id.btnConfirmSubmit).setOnClickListener(v -> submitBidsToServer(dialog));
        dialog.findViewById(R.id.btnCancel).setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    private void submitBidsToServer(Dialog dialog) {
        ProgressDialog pd = new ProgressDialog(this);
        pd.setMessage("Placing Bids...");
        pd.setCancelable(false);
        pd.show();

        // One endpoint for every game; game_type in getParams tells the games apart.
        final String url = "https://bids.example/api/place_bid.php";
        final String mobile = sessionManager.getMobile();
        
        int totalPointsTemp = 0;
        for (BetModel b : betList) totalPointsTemp += Integer.parseInt(b.getPoints());
        final int finalTotalAmount = totalPointsTemp;

        // Replies come back in any order: the batch is settled by whichever reply comes last.
        final int[] replies = {0};
        final List<BetModel> placed = new ArrayList<>();
        for (int i = 0; i < betList.size(); i++) {
            final BetModel bet = betList.get(i);

            StringRequest request = new StringRequest(Request.Method.POST, url, response -> {
                // Counted on every reply, success or not, so exactly one callback, the last to
                // arrive, sees isLast. The error listener increments the same counter.
                boolean isLast = ++replies[0] == betList.size();
                try {
                    JSONObject obj = new JSONObject(response);
                    if (obj.optBoolean("success") || obj.optBoolean("status")) {
                        placed.add(bet);
                        // Full success only when this is the last reply and every bid was placed.
                        if (isLast && placed.size() == betList.size()) {
                            pd.dismiss();
                            dialog.dismiss();
                            
                            // Charges the full batch total at once, since every bid was placed.
                            // For example, 500 minus four bids of 20 leaves 480.
                            walletManager.setBalance(walletManager.getWalletBalance() - finalTotalAmount);
                            Toast.makeText(this, "Bids Placed Successfully!", Toast.LENGTH_LONG).show();
                            finish();
                        }
                    } else {
                        Toast.makeText(this, obj.optString("message", "Bid Failed"), Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    Toast.makeText(this, "Response Error", Toast.LENGTH_SHORT).show();
                }
                // Placed after the try so a refused or unparsable last reply still settles the
                // batch.
                if (isLast && placed.size() < betList.size()) keepUnplacedBids(pd, dialog, placed);
            }, error -> {
                Toast.makeText(this, "Error: " + error.getMessage(), Toast.LENGTH_SHORT).show();
                // A failure counts as a reply but adds nothing to placed, so any failure in the
                // batch ends in keepUnplacedBids.
                if (++replies[0] == betList.size()) keepUnplacedBids(pd, dialog, placed);
            }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> p = new HashMap<>();
                    p.put("mobile", mobile);
                    p.put("game_id", String.valueOf(gameId));
                    p.put("game_name", gameName);
                    p.put("bet_type", betType);
                    p.put("bet_number", bet.getDigit());
                    p.put("bet_amount", bet.getPoints());
                    // Lowercase open or close, taken from each bid.
                    p.put("session", bet.getType().toLowerCase());
                    if (isStarline) p.put("game_type", "starline");
                    else if (isGali) p.put("game_type", "gali");
                    else p.put("game_type", "main");
                    return p;
                }
            };
            App.requestQueue(this).add(request);
        }
    }

    /** Some bids of the batch were not placed: those placed are charged and leave the list, the rest stay for another try. */
    private void keepUnplacedBids(ProgressDialog pd, Dialog dialog, List<BetModel> placed) {
        // The progress dialog always closes. With nothing placed, the confirmation dialog stays
        // open and the list is unchanged for another submit or a cancel.
        pd.dismiss();
        if (placed.isEmpty()) return;
        dialog.dismiss();
        // Charged one bid at a time against the stored balance. A balance of 100 with placed bids
        // of 10 and 20 ends at 70.
        for (BetModel b : placed) walletManager.setBalance(walletManager.getWalletBalance() - Integer.parseInt(b.getPoints()));
        // Leaves only the unplaced bids, so a resubmit sends just those.
        betList.removeAll(placed);
        adapter.notifyDataSetChanged();
        updateTotals();
    }

    /**
     * A null time gives false. An unparsable string, including an empty one, makes parse throw and
     * also gives false.
     */
    private boolean isTimePassed(String timeString) {
        if (timeString == null) return false;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
            Date time = sdf.parse(timeString);
            
            Calendar cal = Calendar.getInstance();
            
            Calendar openCal = Calendar.getInstance();
            openCal.setTime(time);
            
            // Parsing only "hh:mm a" yields a 1970 date, so today's date is copied onto the parsed
            // hour and minute. For example, 03:30 PM becomes 15:30 today.
            openCal.set(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH),
                       openCal.get(Calendar.HOUR_OF_DAY), openCal.get(Calendar.MINUTE), 0);
            
            return cal.after(openCal);
        } catch (Exception e) {
            return false;
        }
    }
}
