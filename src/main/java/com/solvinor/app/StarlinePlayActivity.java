/*
 * Shows one starline slot and sends bids for it to the server. onCreate reads the slot's id, name
 * and open time from the launching Intent. If the slot time has already passed today, it hides the
 * bet-type grid and shows a closed notice. Otherwise it offers a two-column grid of four bet
 * types. placeBid posts a bid as JSON; on success it stores the returned balance through
 * WalletManager, refreshes the balance label and closes the screen. The balance label is also
 * refreshed on every resume.
 */
package com.solvinor.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class StarlinePlayActivity extends AppCompatActivity {

    private static final String BID_URL = "https://game-server.example/api/place_starline_bid.php";
    private SessionManager sessionManager;
    private WalletManager walletManager;
    private TextView tvWalletBalance;
    /**
     * -1 means the Intent carried no game_id; placeBid refuses to send while it holds this value.
     */
    private int gameId = -1;
    private String gameName = "STARLINE";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_starline_play);

        walletManager = new WalletManager(this);
        sessionManager = new SessionManager(this);
        tvWalletBalance = findViewById(R.id.tvWalletBalance);
        // Called before the Intent is read, so the balance shows even when the slot extras are
        // missing.
        updateBalanceUI();

        gameName = getIntent().getStringExtra("game_name");
        String openTime  = getIntent().getStringExtra("open_time");
        gameId   = getIntent().getIntExtra("game_id", -1);

        // getStringExtra returns null when the extra is absent, so the title falls back to
        // "STARLINE".
        if (gameName == null) gameName = "STARLINE";
        TextView tvGameTitle = findViewById(R.id.tvGameTitle);
        if (tvGameTitle != null) tvGameTitle.setText(gameName);

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());

        // Slot expired check
        if (isTimePassed(openTime)) {
            // The grid is hidden and a red notice is added to its parent. The grid still gets its
            // adapter further down, but stays invisible.
            findViewById(R.id.rvOptions).setVisibility(View.GONE);
            TextView tv = new TextView(this);
            tv.setText("THIS GAME IS CLOSED FOR TODAY");
            tv.setTextColor(android.graphics.Color.RED);
            tv.setGravity(android.view.Gravity.CENTER);
            tv.setTextSize(18);
            ((ViewGroup) findViewById(R.id.rvOptions).getParent()).addView(tv);
        }

        View btnHis = findViewById(R.id.btnHistory);
        if (btnHis != null) {
            btnHis.setOnClickListener(v -> {
                Intent it = new Intent(this, StarlineBidHistoryActivity.class);
                startActivity(it);
            });
        }
        TextView tvStatusInfo = findViewById(R.id.tvStatusInfo);
        // A missing open_time shows "--" here, and isTimePassed treats it as still open.
        if (tvStatusInfo != null) tvStatusInfo.setText("Slot Time: " + (openTime != null ? openTime : "--"));

        RecyclerView rvOptions = findViewById(R.id.rvOptions);
        // Two columns, so the four options below form a 2×2 grid.
        rvOptions.setLayoutManager(new GridLayoutManager(this, 2));
        List<GameOptionModel> options = new ArrayList<>();
        options.add(new GameOptionModel("SINGLE DIGIT",  R.drawable.game_play, false));
        options.add(new GameOptionModel("SINGLE PANNA", R.drawable.game_play, false));
        options.add(new GameOptionModel("DOUBLE PANNA", R.drawable.game_play, false));
        options.add(new GameOptionModel("TRIPLE PANNA", R.drawable.game_play, false));
        // openTime is passed twice, filling both time arguments of GameOptionAdapter, along with
        // the slot's gameId.
        rvOptions.setAdapter(new GameOptionAdapter(this, options, gameName, openTime, openTime, false, true, gameId));
    }

    /**
     * Both guards return before any request is made. digit and panna are sent only when non-empty,
     * so a single-digit bid can omit panna and a panna bid can omit digit.
     */
    public void placeBid(String bidType, String digit, String panna, int points) {
        if (gameId == -1) {
            Toast.makeText(this, "Game ID not found!", Toast.LENGTH_SHORT).show();
            return;
        }
        String mobile = sessionManager.getMobile();
        if (mobile == null || mobile.isEmpty()) {
            Toast.makeText(this, "Session expired. Please login again.", Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            JSONObject p = new JSONObject();
            p.put("mobile",   mobile);
            p.put("game_id",  gameId);
            p.put("bid_type", bidType);
            p.put("points",   points);
            if (digit != null && !digit.isEmpty()) p.put("digit",  digit);
            if (panna != null && !panna.isEmpty()) p.put("panna", panna);

            JsonObjectRequest req = new JsonObjectRequest(
                    Request.Method.POST, BID_URL, p,
                    res -> {
                        try {
                            if (res.optBoolean("status", false) || res.optBoolean("success", false)) {
                                JSONObject d = res.getJSONObject("data");
                                // remaining_balance is preferred, then wallet_balance, then 0.0;
                                // the int cast truncates, so 150.75 is stored as 150.
                                double remaining = d.optDouble("remaining_balance",
                                        d.optDouble("wallet_balance", 0.0));
                                walletManager.setWalletBalance((int) remaining);
                                updateBalanceUI();
                                Toast.makeText(this,
                                        "Bid placed! ₹" + points + " deducted.", Toast.LENGTH_SHORT).show();
                                // Closing right after a successful bid returns the user to the
                                // previous screen; that screen does not refresh its own balance
                                // here.
                                finish();
                            } else {
                                // Shown as a long toast because a rejection message from the
                                // server may need more reading time than the success notice.
                                Toast.makeText(this,
                                        res.optString("message","Bid failed"),
                                        Toast.LENGTH_LONG).show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(this, "Response error: " + e.getMessage(),
                                    Toast.LENGTH_SHORT).show();
                        }
                    },
                    err -> Toast.makeText(this, "Network error. Try again.",
                            Toast.LENGTH_SHORT).show()
            ) {
                @Override
                public Map<String,String> getHeaders() {
                    Map<String,String> h = new HashMap<>();
                    h.put("Authorization", "Bearer " + sessionManager.getApiToken());
                    // Declares the JSON body type alongside the token for every attempt of this
                    // POST.
                    h.put("Content-Type",  "application/json");
                    return h;
                }
            };
            App.requestQueue(this).add(req);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "Error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-reads the stored balance when the screen returns to the foreground, so changes made
        // elsewhere appear.
        updateBalanceUI();
    }

    private void updateBalanceUI() {
        if (tvWalletBalance != null && walletManager != null) {
            tvWalletBalance.setText("₹ " + walletManager.getWalletBalance());
        }
    }

    /**
     * Parses a 12-hour time such as "03:30 PM" into 15:30, moves it onto today's date with seconds
     * at 0, and reports whether now is later. At 15:31 it returns true; at 15:29 it returns false.
     * Null, empty or unparseable input returns false, which keeps the slot open.
     */
    private boolean isTimePassed(String slotTimeStr) {
        if (slotTimeStr == null || slotTimeStr.isEmpty()) return false;
        try {
            SimpleDateFormat format = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
            Date time = format.parse(slotTimeStr);
            Calendar now = Calendar.getInstance();
            Calendar slot = Calendar.getInstance();
            slot.setTime(time);
            slot.set(now.get(Calendar.YEAR),
                    now.get(Calendar.MONTH),
                    now.get(Calendar.DAY_OF_MONTH),
                    slot.get(Calendar.HOUR_OF_DAY),
                    slot.get(Calendar.MINUTE), 0);
            return now.after(slot);
        } catch (Exception e) { return false; }
    }
}
