/*
 * Builds a batch of bids on digits 0-9, where each tap on a digit tile adds the points typed in
 * the points field to that digit's running total. The batch is checked against the stored wallet
 * balance and shown in a confirmation dialog, and then one POST per digit goes to one of three
 * endpoints picked by the starline and gali flags. betMap is shared by the tap handlers, the
 * totals, the dialog and the partial-failure path. Replies are counted as they arrive, and only
 * the last one settles the batch: it either finishes the screen or hands off to keepUnplacedBids,
 * which charges the placed bids and leaves the rest on screen for another try.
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
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SingleBulkActivity extends AppCompatActivity {

    private TextView tvTitle, tvWalletBalance, tvTotalBids, tvTotalPoints;
    private EditText etBulkPoints;
    private Spinner spinnerGameType;
    private WalletManager walletManager;
    private SessionManager sessionManager;

    /**
     * All three come from intent extras; betType is sent as the bet_type of every request.
     */
    private String gameName, openTime, betType;
    private int gameId;
    /**
     * When either flag is set, the OPEN/CLOSE selector is hidden and every bid uses the "OPEN"
     * session.
     */
    private boolean isGali = false;
    private boolean isStarline = false;

    // Digit selection data: Key=Digit(0-9), Value=Points
    private Map<Integer, Integer> betMap = new HashMap<>();
    /**
     * Indexed by digit, so digitLayouts[d] is the tile for digit d; keepUnplacedBids uses this to
     * reset tiles.
     */
    private View[] digitLayouts = new View[10];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_single_bulk);

        walletManager = new WalletManager(this);
        sessionManager = new SessionManager(this);

        gameName = getIntent().getStringExtra("game_name");
        gameId = getIntent().getIntExtra("game_id", 0);
        openTime = getIntent().getStringExtra("open_time");
        betType = getIntent().getStringExtra("option_name");

        // Default betType handle karein agar intent mein na mile
        if (betType == null) betType = "SINGLE DIGIT";

        isGali = getIntent().getBooleanExtra("is_gali", false);
        isStarline = getIntent().getBooleanExtra("is_starline", false);

        // Must run before setupSpinner and setupDigitButtons, which use spinnerGameType and
        // etBulkPoints, and after walletManager is created, because it shows the balance.
        initViews();
        setupSpinner();
        setupDigitButtons();

        // Galidesawar ya Starline mein type (Open/Close) ka selection nahi chahiye
        if (isGali || isStarline) {
            findViewById(R.id.typeSelector).setVisibility(View.GONE);
        }

        // With no game_name extra, the title keeps the text set in the layout.
        if (gameName != null) tvTitle.setText(gameName + " - SINGLE BULK");

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        findViewById(R.id.btnSubmit).setOnClickListener(v -> validateAndSubmit());
    }

    private void setupDigitButtons() {
        int[] layoutIds = {R.id.layout_0, R.id.layout_1, R.id.layout_2, R.id.layout_3, R.id.layout_4,
                R.id.layout_5, R.id.layout_6, R.id.layout_7, R.id.layout_8, R.id.layout_9};

        for (int i = 0; i < 10; i++) {
            // A per-iteration copy, so each tile's listeners refer to their own digit.
            final int digit = i;
            digitLayouts[i] = findViewById(layoutIds[i]);
            TextView tvDigit = digitLayouts[i].findViewById(R.id.tvDigit);
            TextView tvPoints = digitLayouts[i].findViewById(R.id.tvPoints);

            tvDigit.setText(String.valueOf(digit));
            tvPoints.setText("");

            digitLayouts[i].setOnClickListener(v -> {
                String pointsStr = etBulkPoints.getText().toString();
                if (pointsStr.isEmpty()) {
                    Toast.makeText(this, "Enter points first", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Taps add up rather than replace: with 10 entered, tapping digit 3 twice leaves
                // betMap {3=20} and shows 20 on that tile.
                int points = Integer.parseInt(pointsStr);
                int currentPoints = betMap.getOrDefault(digit, 0);
                betMap.put(digit, currentPoints + points);

                tvPoints.setText(String.valueOf(betMap.get(digit)));
                digitLayouts[digit].setBackgroundResource(R.drawable.digit_btn_selected_bg);
                updateTotals();
            });

            // A long press drops the digit from the batch entirely; returning true consumes the
            // event, so it does not also count as a tap.
            digitLayouts[i].setOnLongClickListener(v -> {
                betMap.remove(digit);
                tvPoints.setText("");
                digitLayouts[digit].setBackgroundResource(R.drawable.digit_btn_bg);
                updateTotals();
                return true;
            });
        }
    }

    private void updateTotals() {
        int totalPoints = 0;
        for (int p : betMap.values()) totalPoints += p;
        // Bids count distinct digits, not taps: {3=20, 7=10} shows 2 bids and 30 points.
        tvTotalBids.setText(String.valueOf(betMap.size()));
        tvTotalPoints.setText(String.valueOf(totalPoints));
    }

    private void validateAndSubmit() {
        if (betMap.isEmpty()) {
            Toast.makeText(this, "Add some bids", Toast.LENGTH_SHORT).show();
            return;
        }

        int total = 0;
        for (int p : betMap.values()) total += p;

        // Compared against the locally stored wallet balance, not a fresh value from the server.
        if (total > walletManager.getWalletBalance()) {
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

        RecyclerView rv = dialog.findViewById(R.id.rvConfirmList);
        TextView tvDialogTotalBids = dialog.findViewById(R.id.tvDialogTotalBids);
        TextView tvTotalPts = dialog.findViewById(R.id.tvDialogTotalAmount);
        TextView tvBefore = dialog.findViewById(R.id.tvDialogBalanceBefore);
        TextView tvAfter = dialog.findViewById(R.id.tvDialogBalanceAfter);
        TextView title = dialog.findViewById(R.id.tvDialogGameName);

        title.setText(gameName);
        rv.setLayoutManager(new LinearLayoutManager(this));

        List<BetModel> betList = new ArrayList<>();
        // Either the spinner text "OPEN" or "CLOSE"; getParams sends it in lowercase.
        String session = (isGali || isStarline) ? "OPEN" : spinnerGameType.getSelectedItem().toString();

        for (Map.Entry<Integer, Integer> entry : betMap.entrySet()) {
            betList.add(new BetModel(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()), session));
        }

        rv.setAdapter(new ConfirmBidAdapter(betList));

        int totalPoints = 0;
        // Sums the point strings back to an int, giving the same total as betMap's values.
        for (BetModel b : betList) totalPoints += Integer.parseInt(b.getPoints());

        // Captured when the dialog opens; both the before/after figures and the confirm check use
        // this value.
        int currentBalance = walletManager.getWalletBalance();
        tvDialogTotalBids.setText(String.valueOf(betList.size()));
        tvTotalPts.setText(String.valueOf(totalPoints));
        tvBefore.setText(String.valueOf(currentBalance));
        tvAfter.setText(String.valueOf(currentBalance - totalPoints));

        int finalTotal = totalPoints;
        dialog.findViewById(R.id.btnConfirmSubmit).setOnClickListener(v -> {
            if (currentBalance < finalTotal) {
                Toast.makeText(this, "Insufficient Balance", Toast.LENGTH_SHORT).show();
            } else {
                submitBidsToServer(betList, finalTotal, dialog);
            }
        });

        dialog.findViewById(R.id.btnCancel).setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    private void submitBidsToServer(List<BetModel> bets, int totalAmount, Dialog dialog) {
        ProgressDialog pd = new ProgressDialog(this);
        pd.setMessage("Placing Bids...");
        pd.setCancelable(false);
        pd.show();

        String apiUrl;
        // Starline is tested first, so it wins if both flags are set.
        if (isStarline) {
            apiUrl = "https://api.betting.example/api/place_starline_bid.php";
        } else if (isGali) {
            apiUrl = "https://api.betting.example/api/place_gali_disawar_bid.php";
        } else {
            apiUrl = "https://api.betting.example/api/place_bid.php";
        }

        // Read once here and sent with every request of the batch.
        String mobile = sessionManager.getMobile();

        // Replies come back in any order: the batch is settled by whichever reply comes last.
        final int[] replies = {0};
        // Starts at MAX_VALUE so the first successful reply sets it; after that the smallest value
        // is kept, e.g. replies reporting 900 and 850 leave 850. When a reply has no
        // remaining_balance, the value used is the local balance minus the whole batch total.
        final int[] lowestBalance = {Integer.MAX_VALUE};
        final List<BetModel> placed = new ArrayList<>();
        // One request per digit. All of them share replies, lowestBalance and placed, which are
        // final arrays or lists so the listeners can change them.
        for (int j = 0; j < bets.size(); j++) {
            final BetModel b = bets.get(j);

            StringRequest request = new StringRequest(Request.Method.POST, apiUrl,
                    response -> {
                        // Counted before parsing, so a malformed reply still counts toward the
                        // batch; for a batch of 3, only the third reply to arrive sees isLast
                        // true.
                        boolean isLast = ++replies[0] == bets.size();
                        try {
                            JSONObject obj = new JSONObject(response);
                            // Either key set to true counts as success.
                            boolean success = obj.optBoolean("success") || obj.optBoolean("status");

                            if (success) {
                                placed.add(b);
                                lowestBalance[0] = Math.min(lowestBalance[0], obj.optInt("remaining_balance", walletManager.getWalletBalance() - totalAmount));
                                if (isLast && placed.size() == bets.size()) {
                                    pd.dismiss();
                                    dialog.dismiss();
                                    // Balance refresh logic
                                    walletManager.setBalance(lowestBalance[0]);
                                    Toast.makeText(this, "Bids Placed Successfully!", Toast.LENGTH_SHORT).show();
                                    finish();
                                }
                            } else {
                                Toast.makeText(this, obj.optString("message", "Bid Failed"), Toast.LENGTH_SHORT).show();
                            }
                        } catch (JSONException e) {
                            Toast.makeText(this, "Response Error", Toast.LENGTH_SHORT).show();
                        }
                        // Placed after the try/catch, so it also applies when the last reply
                        // failed to parse.
                        if (isLast && placed.size() < bets.size()) keepUnplacedBids(pd, dialog, placed);
                    },
                    error -> {
                        Toast.makeText(this, "Network Error", Toast.LENGTH_SHORT).show();
                        // A network error counts as a reply too, so a batch whose last answer is
                        // an error is still settled.
                        if (++replies[0] == bets.size()) keepUnplacedBids(pd, dialog, placed);
                    }) {
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> p = new HashMap<>();
                    p.put("mobile", mobile);
                    p.put("game_id", String.valueOf(gameId));
                    p.put("game_name", gameName);

                    // Starline sends the type, amount and digit under several key names; other
                    // games send only bet_number and bet_amount.
                    if (isStarline) {
                        // STARLINE parameters
                        p.put("bet_type", betType);
                        p.put("bid_type", betType);
                        p.put("type", betType);
                        p.put("bet_amount", b.getPoints());
                        p.put("points", b.getPoints());
                        p.put("digit", b.getDigit());
                    } else {
                        // GALI / NORMAL GAME parameters
                        p.put("bet_type", betType);
                        p.put("bet_number", b.getDigit());
                        p.put("bet_amount", b.getPoints());
                    }

                    // For example, "OPEN" becomes "open".
                    p.put("session", b.getType().toLowerCase());
                    p.put("game_type", isStarline ? "starline" : (isGali ? "gali" : "main"));
                    return p;
                }
            };
            App.requestQueue(this).add(request);
        }
    }

    /** Some bids of the batch were not placed: those placed are charged and leave the list, the rest stay for another try. */
    private void keepUnplacedBids(ProgressDialog pd, Dialog dialog, List<BetModel> placed) {
        pd.dismiss();
        // When nothing was placed, only the progress dialog closes: the confirmation dialog stays
        // open and betMap is unchanged, so the same batch can be submitted again or cancelled.
        if (placed.isEmpty()) return;
        dialog.dismiss();
        for (BetModel b : placed) {
            // Charged bid by bid from the local balance: a balance of 1000 with 3=20 and 7=10
            // placed leaves 970.
            walletManager.setBalance(walletManager.getWalletBalance() - Integer.parseInt(b.getPoints()));
            // The digit string becomes the betMap key and the tile index again.
            int digit = Integer.parseInt(b.getDigit());
            betMap.remove(digit);
            ((TextView) digitLayouts[digit].findViewById(R.id.tvPoints)).setText("");
            digitLayouts[digit].setBackgroundResource(R.drawable.digit_btn_bg);
        }
        updateTotals();
    }

    private void initViews() {
        tvTitle = findViewById(R.id.tvTitle);
        tvWalletBalance = findViewById(R.id.tvWalletBalance);
        tvTotalBids = findViewById(R.id.tvTotalBids);
        tvTotalPoints = findViewById(R.id.tvTotalPoints);
        etBulkPoints = findViewById(R.id.etBulkPoints);
        spinnerGameType = findViewById(R.id.spinnerGameType);
        tvWalletBalance.setText("₹ " + walletManager.getWalletBalance());
    }

    private void setupSpinner() {
        List<String> list = new ArrayList<>();
        // OPEN is offered only before the open time, and CLOSE always: with openTime "11:30 AM" at
        // noon, only CLOSE remains.
        if (!isTimePassed(openTime)) list.add("OPEN");
        list.add("CLOSE");
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, list);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerGameType.setAdapter(adapter);
    }

    private boolean isTimePassed(String targetTime) {
        // A missing time counts as not passed, so OPEN stays available.
        if (targetTime == null || targetTime.isEmpty()) return false;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
            Date openingTime = sdf.parse(targetTime);
            Calendar currentCal = Calendar.getInstance();
            Calendar openCal = Calendar.getInstance();
            openCal.setTime(openingTime);
            // Only the parsed hour and minute are moved onto today's date, with seconds zeroed:
            // "02:15 PM" becomes today at 14:15:00, which 14:15:30 is after.
            openCal.set(currentCal.get(Calendar.YEAR), currentCal.get(Calendar.MONTH), currentCal.get(Calendar.DAY_OF_MONTH),
                    openCal.get(Calendar.HOUR_OF_DAY), openCal.get(Calendar.MINUTE), 0);
            return currentCal.after(openCal);
        } catch (Exception e) {
            // Text that does not parse as "hh:mm a" also counts as not passed.
            return false;
        }
    }
}
