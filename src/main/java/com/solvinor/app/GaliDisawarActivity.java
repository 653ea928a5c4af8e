/*
 * Lists gali disawar markets and their payout rates. onCreate sets up the views and starts two GET
 * requests: one fills the jodi and haruf rate labels, and the other rebuilds gameList, which the
 * GameAdapter shows. onResume re-reads the stored wallet balance and fetches the market list
 * again, so it stays current when the user returns. Network or parse failures leave the earlier
 * text and list in place and show a toast only for the market list.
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

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GaliDisawarActivity extends AppCompatActivity {

    private WalletManager walletManager;
    private TextView tvWalletBalance, tvJodiRate, tvHarufRate;
    private ProgressBar progressBar;
    private RecyclerView rvMarkets;
    private GameAdapter adapter;
    private List<GameModel> gameList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gali_disawar);

        walletManager = new WalletManager(this);
        tvWalletBalance = findViewById(R.id.tvWalletBalance);
        progressBar = findViewById(R.id.progressBar);
        rvMarkets = findViewById(R.id.rvGaliMarkets);
        tvJodiRate = findViewById(R.id.tvJodiRate);
        tvHarufRate = findViewById(R.id.tvHarufRate);

        updateBalanceUI();
        // Rates are fetched once per creation, while markets are also refetched on each resume.
        fetchRates();

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());

        findViewById(R.id.btnHistory).setOnClickListener(v 
                -> startActivity(new Intent(this, GaliDisawarBidHistoryActivity.class)));

        SwitchCompat switchNotifications = findViewById(R.id.switchNotifications);
        if (switchNotifications != null) {
            switchNotifications.setOnCheckedChangeListener((buttonView, isChecked) -> {
                Toast.makeText(this, "Notifications " + (isChecked ? "ON" : "OFF"), Toast.LENGTH_SHORT).show();
            });
        }

        rvMarkets.setLayoutManager(new LinearLayoutManager(this));
        gameList = new ArrayList<>();
        // The adapter holds gameList by reference; fetchGaliGames clears and refills this same
        // list, then notifies.
        adapter = new GameAdapter(gameList, this);
        rvMarkets.setAdapter(adapter);

        fetchGaliGames();
    }


    private void fetchRates() {
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET,
                "https://app-backend.example/api/get_game_rates.php", null,
                response -> {
                    try {
                        // A missing success key throws and is caught, leaving the labels
                        // unchanged. Labels already set before a later parse error keep their new
                        // text.
                        if (response.getBoolean("success")) {
                            JSONObject rates = response.getJSONObject("rates");
                            JSONArray galiArray = rates.getJSONArray("gali");
                            for (int i = 0; i < galiArray.length(); i++) {
                                JSONObject rate = galiArray.getJSONObject(i);
                                String name = rate.getString("name").toLowerCase();
                                String dispRate = rate.getString("display");

                                // Names are lowercased and "single" is checked first, so a name
                                // containing both words sets the haruf rate. Other names are
                                // ignored.
                                if (name.contains("single")) {
                                    if (tvHarufRate != null) tvHarufRate.setText(dispRate);
                                } else if (name.contains("jodi")) {
                                    if (tvJodiRate != null) tvJodiRate.setText(dispRate);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                },
                error -> { /* Keep existing text if fails */ });
        App.requestQueue(this).add(request);
    }

    private void fetchGaliGames() {
        if (progressBar != null) progressBar.setVisibility(View.VISIBLE);

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET,
                "https://app-backend.example/api/get_gali_disawar.php", null,
                response -> {
                    if (progressBar != null) progressBar.setVisibility(View.GONE);
                    try {
                        // Either flag is accepted as success.
                        if (response.optBoolean("status", false) || response.optBoolean("success", false)) {
                            // The array is read before clearing, so a reply without data keeps the
                            // previous list on screen.
                            JSONArray array = response.getJSONArray("data");
                            gameList.clear();
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject obj = array.getJSONObject(i);
                                int id = obj.optInt("id", 0);
                                String name = obj.optString("name", "N/A");
                                String openTime = obj.optString("open_time", "00:00");
                                String closeTime = obj.optString("close_time", "00:00");
                                boolean isActive = obj.optBoolean("is_bid_active", false);

                                // A "--" or empty result is shown as "**".
                                String todayResult = obj.optString("result_digit", "--");
                                if (todayResult.equals("--") || todayResult.isEmpty()) {
                                    todayResult = "**";
                                }

                                // The status text depends only on is_bid_active, not on the open
                                // or close times.
                                String gameStatus = isActive ? "RUNNING FOR TODAY" : "CLOSED FOR TODAY";

                                gameList.add(new GameModel(id, name, todayResult, gameStatus, openTime, closeTime, isActive));
                            }
                            adapter.notifyDataSetChanged();
                            
                            // An empty successful reply still clears the list and then tells the
                            // user.
                            if (gameList.isEmpty()) {
                                Toast.makeText(this, "No games available", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(this, response.optString("message", "Error loading games"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(this, "Data parse error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    if (progressBar != null) progressBar.setVisibility(View.GONE);
                    Toast.makeText(this, "Network Error", Toast.LENGTH_SHORT).show();
                });

        App.requestQueue(this).add(jsonObjectRequest);
    }

    @Override
    protected void onResume() {
        // The balance and market list are refreshed each time the screen returns to the
        // foreground.
        super.onResume();
        updateBalanceUI();
        fetchGaliGames();
    }

    private void updateBalanceUI() {
        if (tvWalletBalance != null && walletManager != null) {
            tvWalletBalance.setText(getString(R.string.wallet_balance_format, walletManager.getWalletBalance()));
        }
    }
}
