/*
 * Builds motor bids: the user types a group of digits and a point value, and every three-digit
 * panna from those digits becomes a bid with the same points, shown newest first with running
 * totals. Intent extras give the game, option, times and whether the game is gali or starline;
 * those two hide the session selector, force OPEN and choose the endpoint and parameter names.
 * Submitting shows a confirmation dialog with the balance before and after, then sends one POST
 * per bid. A shared reply counter decides when the batch is settled, charging the local wallet for
 * placed bids and either closing the screen or keeping the unplaced ones.
 */
package com.solvinor.app;

import android.app.Dialog;
import android.app.ProgressDialog;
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
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class MotorActivity extends AppCompatActivity {

    private EditText etDigits, etPoints;
    private Spinner spinnerGameType;
    private TextView tvWalletBalance, tvTotalBids, tvTotalPoints, tvTitle;
    private RecyclerView rvBetList;
    /**
     * Shared by the list adapter, the totals, the confirmation dialog and submission; new bids are
     * inserted at index 0.
     */
    private List<BetModel> betList = new ArrayList<>();
    private PannaBetAdapter adapter;
    private WalletManager walletManager;
    private SessionManager sessionManager;

    private String gameName, optionName, openTime, closeTime;
    /**
     * -1 when the extra is missing, and posted as "-1" in that case.
     */
    private int gameId;
    private boolean isGali = false; 
    private boolean isStarline = false; 

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_motor);

        walletManager = new WalletManager(this);
        sessionManager = new SessionManager(this);

        gameName = getIntent().getStringExtra("game_name");
        optionName = getIntent().getStringExtra("option_name");
        gameId = getIntent().getIntExtra("game_id", -1);
        openTime = getIntent().getStringExtra("open_time");
        closeTime = getIntent().getStringExtra("close_time");
        isGali = getIntent().getBooleanExtra("is_gali", false);
        isStarline = getIntent().getBooleanExtra("is_starline", false);

        initViews();
        setupSpinner();
        setupRecyclerView();
        
        // With the selector hidden, addMotorBids ignores the spinner and uses OPEN.
        if (isGali || isStarline) {
            findViewById(R.id.typeSelector).setVisibility(View.GONE);
        }

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        findViewById(R.id.btnAddMore).setOnClickListener(v -> addMotorBids());
        findViewById(R.id.btnSubmit).setOnClickListener(v -> validateAndSubmit());
    }

    private void initViews() {
        tvTitle = findViewById(R.id.tvTitle);
        tvWalletBalance = findViewById(R.id.tvWalletBalance);
        tvTotalBids = findViewById(R.id.tvTotalBids);
        tvTotalPoints = findViewById(R.id.tvTotalPoints);
        etDigits = findViewById(R.id.etDigits);
        etPoints = findViewById(R.id.etPoints);
        spinnerGameType = findViewById(R.id.spinnerGameType);
        rvBetList = findViewById(R.id.rvBetList);

        if (gameName != null) tvTitle.setText(gameName + ", " + optionName);
        updateWalletUI();
    }

    private void updateWalletUI() {
        tvWalletBalance.setText("₹ " + walletManager.getWalletBalance());
    }

    /**
     * OPEN is offered only while the open time has not passed and CLOSE always, so after the open
     * time CLOSE is the only choice. A null or unparseable time counts as not passed, leaving OPEN
     * available.
     */
    private void setupSpinner() {
        List<String> types = new ArrayList<>();
        if (!isTimePassed(openTime)) types.add("OPEN");
        types.add("CLOSE");
        
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, types);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerGameType.setAdapter(adapter);
    }

    private void setupRecyclerView() {
        rvBetList.setLayoutManager(new LinearLayoutManager(this));
        // The delete callback removes the bid at the given position, redraws the whole list and
        // recalculates the totals.
        adapter = new PannaBetAdapter(betList, position -> {
            betList.remove(position);
            adapter.notifyDataSetChanged();
            updateTotals();
        });
        rvBetList.setAdapter(adapter);
    }

    private void addMotorBids() {
        String digitInput = etDigits.getText().toString().trim();
        String points = etPoints.getText().toString().trim();
        // Gali and starline bids are always tagged OPEN; other games take the spinner's current
        // choice.
        String selectedType = (isGali || isStarline) ? "OPEN" : spinnerGameType.getSelectedItem().toString();

        if (digitInput.length() < 3) {
            Toast.makeText(this, "Enter at least 3 digits", Toast.LENGTH_SHORT).show();
            return;
        }
        // Capping the length at 9 digits keeps parseInt within int range; e.g. "9" is rejected as
        // under 10 and "10" is accepted.
        if (points.isEmpty() || points.length() > 9 || Integer.parseInt(points) < 10) {
            Toast.makeText(this, "Minimum 10 points required", Toast.LENGTH_SHORT).show();
            return;
        }

        // The double panna rule applies whenever the option name contains "DP".
        boolean isDoublePanna = optionName.contains("DP");
        List<String> pannas = generateMotorPannas(digitInput, isDoublePanna);

        // Adding each sorted panna at index 0 reverses them on screen: "123","124","134","234" end
        // up with "234" at the top.
        for (String p : pannas) {
            betList.add(0, new BetModel(p, points, selectedType)); 
        }

        adapter.notifyDataSetChanged();
        updateTotals();
        etDigits.setText("");
        etPoints.setText("");
    }

    /**
     * For single panna every choice of three positions i<j<k gives one panna, so "1234" yields
     * 123, 124, 134 and 234. For double panna every ordered pair i≠j doubles the first digit, so
     * "123" yields 112, 113, 122, 223, 133 and 233. The set removes repeats that come from
     * repeated input digits, and the result is sorted as strings.
     */
    private List<String> generateMotorPannas(String digits, boolean isDoublePanna) {
        Set<String> resultSet = new HashSet<>();
        int n = digits.length();
        int[] nums = new int[n];
        for (int i = 0; i < digits.length(); i++) {
            nums[i] = Character.getNumericValue(digits.charAt(i));
        }
        if (isDoublePanna) {
            for (int i = 0; i < n; i++) {
                for (int j = 0; j < n; j++) {
                    if (i != j) {
                        resultSet.add(formatPanna(nums[i], nums[i], nums[j]));
                    }
                }
            }
        } else {
            for (int i = 0; i < n; i++) {
                for (int j = i + 1; j < n; j++) {
                    for (int k = j + 1; k < n; k++) {
                        resultSet.add(formatPanna(nums[i], nums[j], nums[k]));
                    }
                }
            }
        }
        List<String> list = new ArrayList<>(resultSet);
        Collections.sort(list);
        return list;
    }

    /**
     * Mapping 0 to 10 before sorting puts zero last in the panna, e.g. (0,5,2) becomes [10,5,2],
     * sorts to [2,5,10] and returns "250".
     */
    private String formatPanna(int d1, int d2, int d3) {
        // 0 is sorted as 10 so it comes last in a panna
        Integer[] temp = new Integer[]{
                d1 == 0 ? 10 : d1,
                d2 == 0 ? 10 : d2,
                d3 == 0 ? 10 : d3
        };
        Arrays.sort(temp);
        // The empty strings force string concatenation of the three parts, each either "0" or the
        // digit.
        return (temp[0] == 10 ? "0" : temp[0]) + "" +
               (temp[1] == 10 ? "0" : temp[1]) + "" +
               (temp[2] == 10 ? "0" : temp[2]);
    }

    /**
     * Recomputes both totals from the whole list each time, so additions and deletions need no
     * bookkeeping.
     */
    private void updateTotals() {
        tvTotalBids.setText(String.valueOf(betList.size()));
        int total = 0;
        for (BetModel b : betList) total += Integer.parseInt(b.getPoints());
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
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        RecyclerView rvConfirm = dialog.findViewById(R.id.rvConfirmList);
        TextView tvBids = dialog.findViewById(R.id.tvDialogTotalBids);
        TextView tvPnts = dialog.findViewById(R.id.tvDialogTotalAmount);
        TextView tvBefore = dialog.findViewById(R.id.tvDialogBalanceBefore);
        TextView tvAfter = dialog.findViewById(R.id.tvDialogBalanceAfter);
        TextView tvGame = dialog.findViewById(R.id.tvDialogGameName);

        tvGame.setText(gameName);
        rvConfirm.setLayoutManager(new LinearLayoutManager(this));
        rvConfirm.setAdapter(new ConfirmBidAdapter(betList));

        int totalAmount = 0;
        for (BetModel b : betList) totalAmount += Integer.parseInt(b.getPoints());
        
        // The balance is read once when the dialog is built; e.g. a balance of 500 with three bids
        // of 100 shows 500 before and 200 after, and the confirm check uses this same figure.
        int currentBalance = walletManager.getWalletBalance();
        tvBids.setText(String.valueOf(betList.size()));
        tvPnts.setText(String.valueOf(totalAmount));
        tvBefore.setText(String.valueOf(currentBalance));
        tvAfter.setText(String.valueOf(currentBalance - totalAmount));

        final int finalAmount = totalAmount;
        dialog.findViewById(R.id.btnConfirmSubmit).setOnClickListener(v -> {
            // With too little balance the dialog stays open and nothing is sent.
            if (currentBalance < finalAmount) {
                Toast.makeText(this, "Insufficient Balance", Toast.LENGTH_SHORT).show();
                return;
            }
            submitBidsToServer(finalAmount, dialog);
        });
        dialog.findViewById(R.id.btnCancel).setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    private void submitBidsToServer(int totalPoints, Dialog dialog) {
        ProgressDialog pDialog = new ProgressDialog(this);
        pDialog.setMessage("Placing Bids...");
        pDialog.setCancelable(false);
        pDialog.show();

        // Starline takes precedence when both flags are set; otherwise gali, else the main
        // endpoint.
        String url = isStarline ? "https://server.example/api/place_starline_bid.php" : 
                     (isGali ? "https://server.example/api/place_gali_disawar_bid.php" : 
                     "https://server.example/api/place_bid.php");
        
        String mobile = sessionManager.getMobile();

        // Replies come back in any order: the batch is settled by whichever reply comes last.
        final int[] replies = {0};
        // Collects bids whose reply reported success; Volley delivers replies on the main thread,
        // so this list and the counter are only touched from there.
        final List<BetModel> placed = new ArrayList<>();
        // Queues one request per bid at once, so replies may come back in any order.
        for (int i = 0; i < betList.size(); i++) {
            BetModel bet = betList.get(i);

            StringRequest stringRequest = new StringRequest(Request.Method.POST, url,
                    response -> {
                        // The reply whose count reaches betList.size() is the last one; the list
                        // is not changed until the batch is settled, so this size stays the batch
                        // size.
                        boolean isLast = ++replies[0] == betList.size();
                        try {
                            JSONObject res = new JSONObject(response);
                            boolean success = res.optBoolean("success", false) || 
                                             "success".equalsIgnoreCase(res.optString("status"));
                            
                            if (success) {
                                placed.add(bet);
                                // Full success needs the last reply to arrive with every bid
                                // placed, e.g. three bids with three success replies.
                                if (isLast && placed.size() == betList.size()) {
                                    pDialog.dismiss();
                                    dialog.dismiss();
                                    // The local balance drops by the whole batch total in one step
                                    // before the screen closes.
                                    walletManager.setBalance(walletManager.getWalletBalance() - totalPoints);
                                    Toast.makeText(this, "Bids Placed Successfully!", Toast.LENGTH_LONG).show();
                                    finish();
                                }
                            } else {
                                // A failed bid is counted as a reply but not added to placed.
                                Toast.makeText(this, res.optString("message", "Failed to place bid"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            Toast.makeText(this, "Response Error", Toast.LENGTH_SHORT).show();
                        }
                        // When the last reply leaves some bids unplaced, settlement passes to
                        // keepUnplacedBids.
                        if (isLast && placed.size() < betList.size()) keepUnplacedBids(pDialog, dialog, placed);
                    },
                    error -> {
                        Toast.makeText(this, "Error placing bids", Toast.LENGTH_SHORT).show();
                        // Network errors also count as replies, e.g. two successes and a final
                        // error settle the batch here with two placed.
                        if (++replies[0] == betList.size()) keepUnplacedBids(pDialog, dialog, placed);
                    }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("mobile", mobile);
                    params.put("game_id", String.valueOf(gameId));
                    params.put("game_name", gameName);
                    
                    if (isStarline) {
                        params.put("bid_type", optionName);
                        params.put("bet_type", optionName);
                        params.put("type", optionName);
                        params.put("bet_amount", bet.getPoints());
                        params.put("points", bet.getPoints());
                        params.put("panna", bet.getDigit());
                        params.put("game_type", "starline");
                    } else if (isGali) {
                        params.put("bet_type", optionName);
                        params.put("bet_number", bet.getDigit());
                        params.put("bet_amount", bet.getPoints());
                        params.put("game_type", "gali");
                    } else {
                        params.put("bet_type", optionName);
                        params.put("bet_number", bet.getDigit());
                        params.put("bet_amount", bet.getPoints());
                        params.put("game_type", "main");
                    }
                    
                    // The session tag is sent in lower case, "open" or "close".
                    params.put("session", bet.getType().toLowerCase()); 
                    return params;
                }
            };
            App.requestQueue(this).add(stringRequest);
        }
    }

    /** Some bids of the batch were not placed: those placed are charged and leave the list, the rest stay for another try. */
    private void keepUnplacedBids(ProgressDialog pDialog, Dialog dialog, List<BetModel> placed) {
        // The progress dialog always closes at settlement.
        pDialog.dismiss();
        // With nothing placed, the confirmation dialog and the list stay as they were, ready for
        // another try.
        if (placed.isEmpty()) return;
        dialog.dismiss();
        // Each placed bid is charged separately against the stored balance.
        for (BetModel b : placed) walletManager.setBalance(walletManager.getWalletBalance() - Integer.parseInt(b.getPoints()));
        // Placed bids leave the list and the totals are recomputed for the bids that remain.
        betList.removeAll(placed);
        adapter.notifyDataSetChanged();
        updateTotals();
    }

    /**
     * Parses a time such as "09:30 PM", moves it to today's date with zero seconds and returns
     * whether now is later; e.g. at 21:31 that slot has passed. A null or unparseable time returns
     * false.
     */
    private boolean isTimePassed(String timeSlot) {
        if (timeSlot == null) return false;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
            Date slotTime = sdf.parse(timeSlot);
            Calendar now = Calendar.getInstance();
            Calendar sTime = Calendar.getInstance();
            sTime.setTime(slotTime);
            sTime.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH),
                    sTime.get(Calendar.HOUR_OF_DAY), sTime.get(Calendar.MINUTE), 0);
            return now.after(sTime);
        } catch (Exception e) { return false; }
    }
}
