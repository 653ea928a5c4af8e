/*
 * Shows the user's bid history across regular games from get_bid_history.php. onCreate sets up the
 * list and adapter and fetches once, using the SessionManager mobile number and token. Unlike the
 * Gali screen, it requires "data" to be an array, builds the rupee-prefixed amount itself, prefers
 * a full_date field, and takes the status only from display_status. An empty successful result
 * produces a toast, and a parse failure shows the exception message.
 */
package com.solvinor.app;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;


import java.util.ArrayList;
import java.util.List;

public class GameBidHistoryActivity extends AppCompatActivity {
    private RecyclerView rvBidHistory;
    /**
     * The same instance is shared with the adapter and refilled in place by the fetch callback.
     */
    private List<BidHistoryModel> bidList;
    private BidHistoryAdapter adapter;
    private SessionManager sessionManager;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_bid_history);

        sessionManager = new SessionManager(this);
        
        rvBidHistory = findViewById(R.id.rvBidHistory);
        progressBar = findViewById(R.id.progressBar);
        ImageView ivBack = findViewById(R.id.ivBack);
        ivBack.setOnClickListener(v -> finish());

        rvBidHistory.setLayoutManager(new LinearLayoutManager(this));
        bidList = new ArrayList<>();
        adapter = new BidHistoryAdapter(this, bidList);
        rvBidHistory.setAdapter(adapter);

        fetchBidHistory();
    }

    private void fetchBidHistory() {
        if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
        String url = "https://backend.example/api/get_bid_history.php?mobile=" + sessionManager.getMobile() + "&api_token=" + sessionManager.getApiToken();
        
        com.android.volley.toolbox.JsonObjectRequest request = new com.android.volley.toolbox.JsonObjectRequest(
                com.android.volley.Request.Method.GET, url, null,
                response -> {
                    if (progressBar != null) progressBar.setVisibility(View.GONE);
                    try {
                        // A response passes if either flag is true; keys that are absent count as
                        // false.
                        if (response.optBoolean("success", false) || response.optBoolean("status", false)) {
                            // This throws JSONException when "data" is missing or is not an array.
                            // The catch then shows it as a parse error.
                            org.json.JSONArray dataArray = response.getJSONArray("data");
                            bidList.clear();
                            for (int i = 0; i < dataArray.length(); i++) {
                                org.json.JSONObject item = dataArray.getJSONObject(i);
                                
                                // Only display_status is read, defaulting to PENDING, and it is
                                // upper-cased for consistent labels.
                                String dbStatus = item.optString("display_status", "PENDING").toUpperCase();
                                String winAmt = item.optString("win_amount", "0");
                                
                                BidHistoryModel model = new BidHistoryModel(
                                    item.optString("game_name", "N/A"),
                                    item.optString("bet_number", "N/A"),
                                    "₹" + item.optString("bet_amount", "0"),
                                    item.optString("session", "N/A").toUpperCase(),
                                    item.optString("bet_type", "N/A"),
                                    item.optString("full_date", item.optString("date", "") + " " + item.optString("time", "")),
                                    dbStatus,
                                    winAmt
                                );
                                bidList.add(model);
                            }
                            adapter.notifyDataSetChanged();
                            // Checked after the refresh so the cleared list is already on screen
                            // when the toast appears.
                            if (bidList.isEmpty()) {
                                Toast.makeText(this, "No bid history found", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(this, response.optString("message", "No history found"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // The exception text is appended, so the user sees exactly which JSON step
                        // failed.
                        Toast.makeText(this, "Parse error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    if (progressBar != null) progressBar.setVisibility(View.GONE);
                    Toast.makeText(this, "Network error", Toast.LENGTH_SHORT).show();
                }
        );
        App.requestQueue(this).add(request);
    }
}
