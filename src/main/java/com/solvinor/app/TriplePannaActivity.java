/*
 * Lets the user build a list of triple panna bids (three equal digits, at least 10 points each),
 * review them in a confirmation dialog and send them to the server. Bids typed into the two fields
 * pass through addPannaToList into betList. The list adapter, the totals, the dialog and the
 * submit step all share betList. Submitting fires one POST per bid, and a shared reply counter
 * picks which reply settles the batch. That reply either updates the stored wallet and closes the
 * screen, or hands the partial result to keepUnplacedBids.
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

import org.json.JSONObject;

public class TriplePannaActivity extends AppCompatActivity {

    private TextView tvTitle, tvWalletBalance, tvTotalBids, tvTotalPoints;
    private EditText etPannaDigit, etPannaPoints;
    private Spinner spinnerGameType;
    private RecyclerView rvPannaList;
    private PannaBetAdapter adapter;
    /**
     * Newest bids sit at index 0. Every change must be followed by notifyDataSetChanged and
     * updateTotals, because validateAndSubmit reads the total from tvTotalPoints, not from this
     * list.
     */
    private List<BetModel> betList = new ArrayList<>();
    private WalletManager walletManager;
    private SessionManager sessionManager;
    private String gameName, betType, openTime;
    private int gameId;
    /**
     * Set from the intent. Either flag forces every bid's session to OPEN and hides the type
     * selector. On submit, the flags pick the endpoint and the parameter names.
     */
    private boolean isGali = false, isStarline = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_triple_panna);

        walletManager = new WalletManager(this);
        sessionManager = new SessionManager(this);
        gameName = getIntent().getStringExtra("game_name");
        gameId = getIntent().getIntExtra("game_id", 0);
        openTime = getIntent().getStringExtra("open_time");
        betType = getIntent().getStringExtra("option_name");
        // Default used when the caller passes no option name. It is sent as bet_type, and for
        // starline under two more keys as well.
        if (betType == null) betType = "TRIPLE PANNA";
        isGali = getIntent().getBooleanExtra("is_gali", false);
        isStarline = getIntent().getBooleanExtra("is_starline", false);

        initViews();
        setupSpinner();
        setupRecyclerView();

        // Gali and starline bids carry no session choice, so addPannaToList uses OPEN for them
        // instead of reading the hidden spinner.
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

        if (gameName != null) tvTitle.setText(gameName + " - TRIPLE PANNA");
        tvWalletBalance.setText("₹ " + walletManager.getWalletBalance());
    }

    private void setupSpinner() {
        List<String> types = new ArrayList<>();
        // OPEN is offered only before today's open time. With an open time of 03:30 PM, a visit at
        // 4 PM lists just CLOSE. A missing or unparsable time keeps OPEN.
        if (!isTimePassed(openTime)) {
            types.add("OPEN");
        }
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

    private void addPannaToList() {
        String digit = etPannaDigit.getText().toString().trim();
        String pts = etPannaPoints.getText().toString().trim();
        // The session is fixed when the bid is added, not at submit time, so one list can hold
        // both OPEN and CLOSE bids.
        String type = (isGali || isStarline) ? "OPEN" : spinnerGameType.getSelectedItem().toString();

        if (digit.length() != 3) { Toast.makeText(this, "Enter 3-digit Panna", Toast.LENGTH_SHORT).show(); return; }
        // The nine-digit cap keeps parseInt within int range (at most 999,999,999). The
        // short-circuit order means parseInt runs only on a non-empty string of allowed length.
        if (pts.isEmpty() || pts.length() > 9 || Integer.parseInt(pts) < 10) { Toast.makeText(this, "Min 10 points", Toast.LENGTH_SHORT).show(); return; }

        // Check if Triple Panna (e.g. 000, 111...)
        if (digit.charAt(0) != digit.charAt(1) || digit.charAt(1) != digit.charAt(2)) {
            Toast.makeText(this, "Invalid Triple Panna (all digits must be same)", Toast.LENGTH_SHORT).show();
            return;
        }

        // Inserted at the front so the latest bid shows first. Points are stored as strings and
        // parsed again wherever a total is needed.
        betList.add(0, new BetModel(digit, pts, type));
        adapter.notifyDataSetChanged();
        updateTotals();
        etPannaDigit.setText("");
        etPannaPoints.setText("");
    }

    private void updateTotals() {
        int total = 0;
        for (BetModel b : betList) {
            total += Integer.parseInt(b.getPoints());
        }
        tvTotalBids.setText(String.valueOf(betList.size()));
        tvTotalPoints.setText(String.valueOf(total));
    }

    private void validateAndSubmit() {
        if (betList.isEmpty()) { Toast.makeText(this, "Add bids", Toast.LENGTH_SHORT).show(); return; }
        // Relies on updateTotals having run after the last list change. The check uses the locally
        // stored balance, so a bid can still be refused by the server reply.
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

        RecyclerView rvConfirm = dialog.findViewById(R.id.rvConfirmList);
        TextView tvDialogBalanceBefore = dialog.findViewById(R.id.tvDialogBalanceBefore);
        TextView tvDialogBalanceAfter = dialog.findViewById(R.id.tvDialogBalanceAfter);
        TextView tvDialogGameName = dialog.findViewById(R.id.tvDialogGameName);
        TextView tvDialogTotalBids = dialog.findViewById(R.id.tvDialogTotalBids);
        TextView tvDialogTotalAmount = dialog.findViewById(R.id.tvDialogTotalAmount);

        tvDialogGameName.setText(gameName);
        tvDialogTotalBids.setText(String.valueOf(betList.size()));
        
        // Summed again from the list. The balance shown after is only a local subtraction: 500
        // minus three bids of 50 shows 350.
        int total = 0;
        for (BetModel b : betList) total += Integer.parseInt(b.getPoints());
        tvDialogTotalAmount.setText(String.valueOf(total));

        int balBefore = walletManager.getWalletBalance();
        tvDialogBalanceBefore.setText(String.valueOf(balBefore));
        tvDialogBalanceAfter.setText(String.valueOf(balBefore - total));

        rvConfirm.setLayoutManager(new LinearLayoutManager(this));
        rvConfirm.setAdapter(new ConfirmBidAdapter(betList));

        // The dialog stays open while the batch runs. It is dismissed on full success, or in
        // keepUnplacedBids when at least one bid was placed.
        dialog.findViewById(R.id.btnConfirmSubmit).setOnClickListener(v -> submitBidsToServer(dialog));
        dialog.findViewById(R.id.btnCancel).setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    private void submitBidsToServer(Dialog dialog) {
        ProgressDialog pd = new ProgressDialog(this);
        pd.setMessage("Placing Bids..."); pd.setCancelable(false); pd.show();

        // Starline takes priority over gali when both flags are set. The same flags also choose
        // the parameter names in getParams.
        String url = isStarline ? "https://bids.example/api/place_starline_bid.php" : 
                     (isGali ? "https://bids.example/api/place_gali_disawar_bid.php" : "https://bids.example/api/place_bid.php");
        final String mobile = sessionManager.getMobile();
        int totalPointsTemp = 0;
        for (BetModel b : betList) totalPointsTemp += Integer.parseInt(b.getPoints());
        final int finalTotalAmount = totalPointsTemp;

        // Replies come back in any order: the batch is settled by whichever reply comes last.
        final int[] replies = {0};
        // Holds the lowest remaining_balance from any successful reply. With two bids of 10 from a
        // balance of 100, replies of 90 and 80 leave 80, which becomes the stored balance.
        final int[] lowestBalance = {Integer.MAX_VALUE};
        final List<BetModel> placed = new ArrayList<>();
        for (int i = 0; i < betList.size(); i++) {
            final BetModel bet = betList.get(i);

            StringRequest request = new StringRequest(Request.Method.POST, url, response -> {
                // Counted on every reply, success or not, so isLast is true on exactly one
                // callback: whichever arrives last. The error listener increments the same
                // counter.
                boolean isLast = ++replies[0] == betList.size();
                try {
                    JSONObject obj = new JSONObject(response);
                    if (obj.optBoolean("success") || obj.optBoolean("status")) {
                        placed.add(bet);
                        // When the server omits remaining_balance, this falls back to the stored
                        // balance minus the whole batch, e.g. 100 − 20 = 80. The stored balance is
                        // untouched until settlement, so every fallback gives the same value.
                        lowestBalance[0] = Math.min(lowestBalance[0], obj.optInt("remaining_balance", walletManager.getWalletBalance() - finalTotalAmount));
                        // Full success only when this is the last reply and every bid was placed.
                        // The stored balance is then set once and the screen closes.
                        if (isLast && placed.size() == betList.size()) {
                            pd.dismiss(); dialog.dismiss();
                            walletManager.setBalance(lowestBalance[0]);
                            Toast.makeText(TriplePannaActivity.this, "Bids Placed Successfully!", Toast.LENGTH_LONG).show();
                            finish();
                        }
                    } else {
                        Toast.makeText(TriplePannaActivity.this, obj.optString("message", "Bid Failed"), Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) { Toast.makeText(TriplePannaActivity.this, "Response Error", Toast.LENGTH_SHORT).show(); }
                // Placed after the try so a refused or unparsable last reply still settles the
                // batch.
                if (isLast && placed.size() < betList.size()) keepUnplacedBids(pd, dialog, placed);
            }, error -> { Toast.makeText(TriplePannaActivity.this, "Network Error", Toast.LENGTH_SHORT).show(); if (++replies[0] == betList.size()) keepUnplacedBids(pd, dialog, placed); }) {
                @Override protected Map<String, String> getParams() {
                    Map<String, String> p = new HashMap<>();
                    p.put("mobile", mobile);
                    p.put("game_id", String.valueOf(gameId));
                    p.put("game_name", gameName);
                    
                    // Starline bids repeat the bet type and the points under several keys and send
                    // the number as panna. Other games send it as bet_number.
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
                    
                    // The session comes from each bid as lowercase open or close, so bids in one
                    // batch may differ.
                    p.put("session", bet.getType().toLowerCase());
                    p.put("game_type", isStarline ? "starline" : (isGali ? "gali" : "main"));
                    return p;
                }
            };
            App.requestQueue(TriplePannaActivity.this).add(request);
        }
    }

    /** Some bids of the batch were not placed: those placed are charged and leave the list, the rest stay for another try. */
    private void keepUnplacedBids(ProgressDialog pd, Dialog dialog, List<BetModel> placed) {
        // The progress dialog always closes. If nothing was placed, the confirmation dialog stays
        // open and the list is unchanged, so the user can submit again or cancel.
        pd.dismiss();
        if (placed.isEmpty()) return;
        dialog.dismiss();
        // Charged one bid at a time against the stored balance. A balance of 100 with placed bids
        // of 10 and 20 ends at 70.
        for (BetModel b : placed) walletManager.setBalance(walletManager.getWalletBalance() - Integer.parseInt(b.getPoints()));
        // Leaves only the unplaced bids in the list, so a resubmit sends just those.
        betList.removeAll(placed);
        adapter.notifyDataSetChanged();
        updateTotals();
    }

    /**
     * Returns true when the current time is past the given time of day, taken as today. A null,
     * empty or unparsable string gives false.
     */
    private boolean isTimePassed(String timeString) {
        if (timeString == null || timeString.isEmpty()) return false;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
            Date openDate = sdf.parse(timeString);
            Calendar now = Calendar.getInstance();
            Calendar openCal = Calendar.getInstance();
            openCal.setTime(openDate);
            // Parsing only "hh:mm a" yields a date in 1970, so today's date is copied onto the
            // parsed hour and minute. For example, 09:15 PM becomes 21:15 today.
            openCal.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH),
                    openCal.get(Calendar.HOUR_OF_DAY), openCal.get(Calendar.MINUTE), 0);
            return now.after(openCal);
        } catch (Exception e) {
            return false;
        }
    }
}
