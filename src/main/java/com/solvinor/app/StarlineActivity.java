/*
 * Shows the Starline lobby: the wallet balance, the Starline payout rates and a list of time
 * slots, each with its latest result and whether bids are open. Rates and slots come from two
 * separate GET requests whose replies fill the views as they arrive. The slot list is owned here
 * and shared with StarlineTimeAdapter; every slots reply clears it and refills it in place.
 * onResume re-reads the balance and refetches the slots whenever the screen returns.
 */
package com.solvinor.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.JsonObjectRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class StarlineActivity extends AppCompatActivity {

    /**
     * Slots endpoint; the rates endpoint is built inside fetchRates.
     */
    private static final String API_URL = "https://backend.example/api/get_starline.php";
    
    private TextView tvWalletBalance;
    private ProgressBar progressBar;
    private TextView tvSingleDigitRate, tvDoublePannaRate, tvSinglePannaRate, tvTriplePannaRate;
    
    private StarlineTimeAdapter adapter;
    private List<StarlineTimeModel> list;

    private WalletManager walletManager;
    private SessionManager sessionManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_starline);

        walletManager = new WalletManager(this);
        sessionManager = new SessionManager(this);
        
        // Initialize Views
        tvWalletBalance = findViewById(R.id.tvWalletBalance);
        progressBar = findViewById(R.id.progressBar);
        tvSingleDigitRate = findViewById(R.id.tvSingleDigitRate);
        tvDoublePannaRate = findViewById(R.id.tvDoublePannaRate);
        tvSinglePannaRate = findViewById(R.id.tvSinglePannaRate);
        tvTriplePannaRate = findViewById(R.id.tvTriplePannaRate);

        // The balance is taken from local storage right away, while the rates arrive later from
        // the network.
        updateBalanceUI();
        fetchRates();

        // Back Button
        findViewById(R.id.btnBack).setOnClickListener(v -> finish());

        // History Button
        findViewById(R.id.btnHistory).setOnClickListener(v -> {
            startActivity(new Intent(StarlineActivity.this, StarlineBidHistoryActivity.class));
        });

        // Notification Toggle
        SwitchCompat switchNotifications = findViewById(R.id.switchNotifications);
        // The switch only shows a toast with its new state and stores nothing.
        if (switchNotifications != null) {
            switchNotifications.setOnCheckedChangeListener((buttonView, isChecked) -> {
                Toast.makeText(this, "Notifications " + (isChecked ? "ON" : "OFF"), Toast.LENGTH_SHORT).show();
            });
        }

        // Times
        RecyclerView rvTimeSlots = findViewById(R.id.rvTimeSlots);
        rvTimeSlots.setLayoutManager(new LinearLayoutManager(this));
        // This one list instance is handed to the adapter, so fetchStarlineGames must change it in
        // place rather than replace it.
        list = new ArrayList<>();
        adapter = new StarlineTimeAdapter(this, list);
        rvTimeSlots.setAdapter(adapter);

        fetchStarlineGames();
    }

    private void fetchRates() {
        String url = "https://backend.example/api/get_game_rates.php";
        // A failed request or a reply without success leaves the rate labels at their layout text,
        // because errors are ignored here.
        JsonObjectRequest request = new JsonObjectRequest(com.android.volley.Request.Method.GET, url, null,
                response -> {
                    try {
                        if (response.getBoolean("success")) {
                            JSONObject rates = response.getJSONObject("rates");
                            JSONArray starline = rates.getJSONArray("starline");
                            for (int i = 0; i < starline.length(); i++) {
                                JSONObject item = starline.getJSONObject(i);
                                // Names are lowercased so that matching does not depend on case;
                                // an entry that matches none of the four phrases is skipped.
                                String name = item.getString("name").toLowerCase();
                                String display = item.getString("display");
                                if (name.contains("single panna")) {
                                    if (tvSinglePannaRate != null) tvSinglePannaRate.setText(display);
                                } else if (name.contains("double panna")) {
                                    if (tvDoublePannaRate != null) tvDoublePannaRate.setText(display);
                                } else if (name.contains("triple panna")) {
                                    if (tvTriplePannaRate != null) tvTriplePannaRate.setText(display);
                                } else if (name.contains("single digit")) {
                                    if (tvSingleDigitRate != null) tvSingleDigitRate.setText(display);
                                }
                            }
                        }
                    } catch (Exception e) { e.printStackTrace(); }
                },
                error -> { /* ignored */ });
        App.requestQueue(this).add(request);
    }

    private void fetchStarlineGames() {
        if (progressBar != null) progressBar.setVisibility(View.VISIBLE);

        // The slots request sends the bearer token, but the rates request does not.
        JsonObjectRequest request = new JsonObjectRequest(
                com.android.volley.Request.Method.GET, API_URL, null,
                response -> {
                    if (progressBar != null) progressBar.setVisibility(View.GONE);

                    try {
                        // The reply is accepted if either "status" or "success" is true; otherwise
                        // the server's message, or "Error", is shown.
                        if (response.optBoolean("status", false) || response.optBoolean("success", false)) {
                            JSONArray dataArray = response.getJSONArray("data");
                            // Clearing before the loop means each reply replaces the previous
                            // slots rather than adding to them.
                            list.clear();

                            for (int i = 0; i < dataArray.length(); i++) {
                                JSONObject obj = dataArray.getJSONObject(i);

                                String pannaRaw = obj.optString("result_panna", "");
                                String digitRaw = obj.optString("result_digit", "");
                                
                                // "Wait..." means neither result has arrived. When only one has,
                                // the other shows a placeholder: panna "123" with no digit becomes
                                // "123 - -", and digit "6" alone becomes "*** - 6". The text
                                // "null" is treated as empty because a JSON null can come through
                                // optString as that string.
                                String resultText = "Wait...";
                                if ((pannaRaw != null && !pannaRaw.isEmpty() && !pannaRaw.equals("null")) || 
                                    (digitRaw != null && !digitRaw.isEmpty() && !digitRaw.equals("null"))) {
                                    
                                    String displayPanna = (pannaRaw == null || pannaRaw.isEmpty() || pannaRaw.equals("null")) ? "***" : pannaRaw;
                                    String displayDigit = (digitRaw == null || digitRaw.isEmpty() || digitRaw.equals("null")) ? "-" : digitRaw;
                                    resultText = displayPanna + " - " + displayDigit;
                                }

                                // Get status from API
                                boolean isBidActive = obj.optBoolean("is_bid_active", false);

                                // id and open_time are required. A missing one throws and ends the
                                // loop in the catch below with the parse error toast; the slots read
                                // until then are shown.
                                list.add(new StarlineTimeModel(
                                        obj.getInt("id"),
                                        obj.getString("open_time"),
                                        resultText,
                                        isBidActive
                                ));
                            }

                            adapter.notifyDataSetChanged();

                            // The empty notice appears only after a successful reply, not after a
                            // parse failure.
                            if (list.isEmpty()) {
                                Toast.makeText(this, "No starline slots available", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            String msg = response.optString("message", "Error");
                            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // This redraws whatever slots were added before the exception, so the list
                        // matches the cleared and partly refilled data.
                        adapter.notifyDataSetChanged();
                        Toast.makeText(this, "Data parse error", Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    if (progressBar != null) progressBar.setVisibility(View.GONE);
                    Toast.makeText(this, "Network error. Check internet connection.", Toast.LENGTH_SHORT).show();
                }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                String token = sessionManager.getApiToken();
                if (token != null && !token.isEmpty()) {
                    headers.put("Authorization", "Bearer " + token);
                }
                return headers;
            }
        };

        App.requestQueue(this).add(request);
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateBalanceUI();
        fetchStarlineGames(); // refresh slots
    }

    /**
     * Both null checks matter because onResume can run this after onCreate has set the fields; the
     * balance is formatted through the wallet_balance_format string resource.
     */
    private void updateBalanceUI() {
        if (tvWalletBalance != null && walletManager != null) {
            tvWalletBalance.setText(getString(R.string.wallet_balance_format, walletManager.getWalletBalance()));
        }
    }
}
