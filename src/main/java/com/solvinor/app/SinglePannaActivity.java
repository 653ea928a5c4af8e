/*
 * Lets a user build a list of three-digit panna bids for one game, then posts each bid to a server
 * and updates the stored wallet balance. onCreate reads the game from the intent extras. The Add
 * button checks the input, puts the panna in digit order and places it at the top of betList,
 * which the list adapter, the totals and the confirmation dialog all read. Submit checks the total
 * against the wallet and shows a confirmation dialog; confirming sends one POST request per bid.
 * Replies are counted in a shared array. When the count reaches the list size, a full success sets
 * the wallet and closes the screen, and a partial result goes to keepUnplacedBids.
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

public class SinglePannaActivity extends AppCompatActivity {

    private EditText etDigit, etPoints;
    private TextView tvTitle, tvWalletBalance, tvTotalBids, tvTotalPoints;
    private Spinner spinnerGameType;
    private RecyclerView rvPannaList;

    private PannaBetAdapter adapter;
    /**
     * Shared by the adapter, the totals, the dialog and the per-bid reply callbacks; index 0 holds
     * the most recently added bid.
     */
    private List<BetModel> betList = new ArrayList<>();

    private WalletManager walletManager;
    private SessionManager sessionManager;

    private String gameName, openTime, betType;
    private int gameId;
    /**
     * When either flag is set, every bid gets session OPEN and the spinner is not read; isStarline
     * is checked before isGali when the endpoint and game_type are chosen.
     */
    private boolean isGali = false;
    private boolean isStarline = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_panna);

        walletManager = new WalletManager(this);
        sessionManager = new SessionManager(this);

        gameName = getIntent().getStringExtra("game_name");
        gameId = getIntent().getIntExtra("game_id", 0);
        openTime = getIntent().getStringExtra("open_time");
        betType = getIntent().getStringExtra("option_name");
        // Sent as bet_type in every request, so an intent without option_name still yields a
        // value.
        if (betType == null) betType = "SINGLE PANNA";
        isGali = getIntent().getBooleanExtra("is_gali", false);
        isStarline = getIntent().getBooleanExtra("is_starline", false);

        initViews();
        // Must run after the extras are read, because the spinner's choices depend on openTime.
        setupSpinner();
        setupRecyclerView();

        if (isGali || isStarline) {
            findViewById(R.id.typeSelector).setVisibility(View.GONE); // session is always OPEN for Gali and Starline
        }

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        findViewById(R.id.btnAddMore).setOnClickListener(v -> addBetToList());
        findViewById(R.id.btnSubmit).setOnClickListener(v -> validateAndSubmit());
    }

    private void initViews() {
        tvTitle = findViewById(R.id.tvTitle);
        tvWalletBalance = findViewById(R.id.tvWalletBalance);
        tvTotalBids = findViewById(R.id.tvTotalBids);
        tvTotalPoints = findViewById(R.id.tvTotalPoints);
        etDigit = findViewById(R.id.etPannaDigit);
        etPoints = findViewById(R.id.etPannaPoints);
        spinnerGameType = findViewById(R.id.spinnerGameType);
        rvPannaList = findViewById(R.id.rvPannaList);

        if (gameName != null) {
            tvTitle.setText(gameName + ", SINGLE PANNA");
        }
        updateWalletUI();
    }

    private void updateWalletUI() {
        tvWalletBalance.setText("₹ " + walletManager.getWalletBalance());
    }

    private void setupSpinner() {
        List<String> types = new ArrayList<>();
        // OPEN is offered only before the open time; with "11:00 AM" and a clock of 11:30 AM only
        // CLOSE remains. The list always has at least CLOSE, so the spinner has a selection.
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
        // Removal by position from the shared list, then a full refresh and a recount of the
        // totals.
        adapter = new PannaBetAdapter(betList, position -> {
            betList.remove(position);
            adapter.notifyDataSetChanged();
            updateTotals();
        });
        rvPannaList.setAdapter(adapter);
    }

    private void addBetToList() {
        String panna = etDigit.getText().toString().trim();
        String points = etPoints.getText().toString().trim();
        String type = (isGali || isStarline) ? "OPEN" : spinnerGameType.getSelectedItem().toString();

        if (panna.length() != 3) {
            etDigit.setError("Enter 3 digits");
            return;
        }

        // The empty and length checks run before parseInt, so it gets at most nine characters,
        // which fit in an int. "5" fails the minimum and "10" passes.
        if (points.isEmpty() || points.length() > 9 || Integer.parseInt(points) < 10) {
            etPoints.setError("Minimum 10 points");
            return;
        }

        // Single Panna Logic: All digits must be different
        String sorted = sortPanna(panna);
        // Compares all three pairs of the sorted digits; "121" sorts to "112" and is rejected.
        if (sorted.charAt(0) == sorted.charAt(1) || sorted.charAt(1) == sorted.charAt(2) || sorted.charAt(0) == sorted.charAt(2)) {
            etDigit.setError("Invalid Single Panna (digits must be unique)");
            return;
        }

        // Stores the sorted form, so "321" and "123" are both kept as "123".
        betList.add(0, new BetModel(sorted, points, type));
        adapter.notifyDataSetChanged();
        updateTotals();
        etDigit.setText("");
        etPoints.setText("");
        etDigit.requestFocus();
    }

    // Sorts the digits ascending, with 0 placed after 9
    private String sortPanna(String panna) {
        int[] digits = new int[3];
        for (int i = 0; i < 3; i++) {
            digits[i] = Character.getNumericValue(panna.charAt(i));
            // Mapping 0 to 10 makes it sort last: "093" becomes [10, 9, 3], sorts to [3, 9, 10]
            // and is written back as "390".
            if (digits[i] == 0) digits[i] = 10;
        }
        Arrays.sort(digits);
        StringBuilder sb = new StringBuilder();
        for (int d : digits) sb.append(d == 10 ? "0" : d);
        return sb.toString();
    }

    private void updateTotals() {
        int totalPts = 0;
        // Recomputed from the whole list on each call, so adds and removals can't leave the totals
        // out of step.
        for (BetModel b : betList) totalPts += Integer.parseInt(b.getPoints());
        tvTotalBids.setText(String.valueOf(betList.size()));
        tvTotalPoints.setText(String.valueOf(totalPts));
    }

    private void validateAndSubmit() {
        if (betList.isEmpty()) {
            Toast.makeText(this, "Add at least one bid", Toast.LENGTH_SHORT).show();
            return;
        }

        // Reads the total from the label that updateTotals keeps in step with betList.
        int totalPoints = Integer.parseInt(tvTotalPoints.getText().toString());
        if (totalPoints > walletManager.getWalletBalance()) {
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
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        RecyclerView rvConfirmList = dialog.findViewById(R.id.rvConfirmList);
        TextView tvBalanceBefore = dialog.findViewById(R.id.tvDialogBalanceBefore);
        TextView tvBalanceAfter = dialog.findViewById(R.id.tvDialogBalanceAfter);

        ((TextView)dialog.findViewById(R.id.tvDialogGameName)).setText(gameName);
        ((TextView)dialog.findViewById(R.id.tvDialogTotalBids)).setText(String.valueOf(betList.size()));

        int totalAmount = 0;
        for (BetModel b : betList) {
            totalAmount += Integer.parseInt(b.getPoints());
        }
        ((TextView)dialog.findViewById(R.id.tvDialogTotalAmount)).setText(String.valueOf(totalAmount));

        int balanceBefore = walletManager.getWalletBalance();
        tvBalanceBefore.setText(String.valueOf(balanceBefore));
        // Only displayed; the stored wallet is not changed until server replies arrive.
        tvBalanceAfter.setText(String.valueOf(balanceBefore - totalAmount));

        rvConfirmList.setLayoutManager(new LinearLayoutManager(this));
        rvConfirmList.setAdapter(new ConfirmBidAdapter(betList));

        // A final copy, so the click lambda can capture the total.
        final int finalTotalAmount = totalAmount;
        dialog.findViewById(R.id.btnConfirmSubmit).setOnClickListener(v -> submitBidsToServer(finalTotalAmount, dialog));
        dialog.findViewById(R.id.btnCancel).setOnClickListener(v -> dialog.dismiss());

        dialog.show();
    }

    private void submitBidsToServer(int totalAmount, Dialog dialog) {
        ProgressDialog pd = new ProgressDialog(this);
        pd.setMessage("Placing Bids...");
        pd.setCancelable(false);
        pd.show();

        // Starline is checked first, so a game flagged as both uses the starline endpoint.
        String urlStr = isStarline ? "https://bets.example/api/place_starline_bid.php"
                : isGali ? "https://bets.example/api/place_gali_disawar_bid.php"
                : "https://bets.example/api/place_bid.php";
        String mobile = sessionManager.getMobile();

        // Replies come back in any order: the batch is settled by whichever reply comes last.
        final int[] replies = {0};
        // Starts at the largest int, so the first successful reply's balance always replaces it.
        final int[] lowestBalance = {Integer.MAX_VALUE};
        final List<BetModel> placed = new ArrayList<>();
        for (int i = 0; i < betList.size(); i++) {
            final BetModel bet = betList.get(i);

            StringRequest request = new StringRequest(Request.Method.POST, urlStr,
                    response -> {
                        // Counted before parsing, so a reply that fails to parse or reports
                        // failure still moves the batch toward settling.
                        boolean isLast = ++replies[0] == betList.size();
                        try {
                            JSONObject json = new JSONObject(response);
                            if (json.optBoolean("success") || json.optBoolean("status")) {
                                placed.add(bet);
                                // Keeps the lowest remaining_balance among successful replies;
                                // replies of 900 then 800 leave 800. A reply without the field
                                // gives the current wallet minus the whole batch total.
                                lowestBalance[0] = Math.min(lowestBalance[0], json.optInt("remaining_balance", walletManager.getWalletBalance() - totalAmount));
                                // The screen closes only when the last reply arrives and every bid
                                // in the batch succeeded.
                                if (isLast && placed.size() == betList.size()) {
                                    pd.dismiss();
                                    dialog.dismiss();

                                    walletManager.setBalance(lowestBalance[0]);

                                    Toast.makeText(this, "Bids Placed Successfully!", Toast.LENGTH_LONG).show();
                                    finish();
                                }
                            } else {
                                Toast.makeText(this, json.optString("message", "Bid Failed"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            Toast.makeText(this, "Response Error", Toast.LENGTH_SHORT).show();
                        }
                        // Runs after the try and catch, so it also settles the batch when the last
                        // reply was a failure or could not be parsed.
                        if (isLast && placed.size() < betList.size()) keepUnplacedBids(pd, dialog, placed);
                    },
                    error -> {
                        Toast.makeText(this, "Network Error", Toast.LENGTH_SHORT).show();
                        // Network errors count as replies too, so a batch whose last reply is an
                        // error still settles.
                        if (++replies[0] == betList.size()) keepUnplacedBids(pd, dialog, placed);
                    }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<>();
                    params.put("mobile", mobile);
                    params.put("game_id", String.valueOf(gameId));
                    params.put("game_name", gameName);
                    
                    if (isStarline) {
                        // Starline sends the bid type under three keys and the amount under two,
                        // with the digits as panna; other games send bet_number.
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
                    
                    // Turns the stored OPEN or CLOSE into "open" or "close".
                    params.put("session", bet.getType().toLowerCase());
                    params.put("game_type", isStarline ? "starline" : (isGali ? "gali" : "main")); 
                    return params;
                }
            };

            // Requests go out inside the loop, one per bid, so the server may get them and answer
            // in any order.
            App.requestQueue(SinglePannaActivity.this).add(request);
        }
    }

    /** Some bids of the batch were not placed: those placed are charged and leave the list, the rest stay for another try. */
    private void keepUnplacedBids(ProgressDialog pd, Dialog dialog, List<BetModel> placed) {
        pd.dismiss();
        // With nothing placed, the dialog stays open, the wallet stays unchanged and every bid
        // stays in the list.
        if (placed.isEmpty()) return;
        dialog.dismiss();
        // Takes each placed bid's points off the stored balance one by one; a balance of 1000 with
        // placed bids of 50 and 20 ends at 930.
        for (BetModel b : placed) walletManager.setBalance(walletManager.getWalletBalance() - Integer.parseInt(b.getPoints()));
        // Only the unplaced bids remain, and the totals are recounted for them.
        betList.removeAll(placed);
        adapter.notifyDataSetChanged();
        updateTotals();
    }

    private boolean isTimePassed(String openTime) {
        // A null or empty time counts as not passed, and so does an unparsable one through the
        // catch, so OPEN stays available.
        if (openTime == null || openTime.isEmpty()) return false;
        try {
            // A 12-hour clock with an AM/PM marker; the English locale lets "AM" and "PM" parse
            // whatever the device language is.
            SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
            Date openDate = sdf.parse(openTime);
            Calendar current = Calendar.getInstance();
            Calendar open = Calendar.getInstance();
            open.setTime(openDate);
            // Moves the parsed hour and minute onto today's date with seconds set to zero, so
            // "02:15 PM" becomes 14:15:00 today before it is compared with now.
            open.set(current.get(Calendar.YEAR), current.get(Calendar.MONTH), current.get(Calendar.DAY_OF_MONTH), open.get(Calendar.HOUR_OF_DAY), open.get(Calendar.MINUTE), 0);
            return current.after(open);
        } catch (Exception e) { return false; }
    }
}
