/*
 * Shows only the winning entries from the user's starline bid history. It calls the same endpoint
 * as the bid history screen and uses its layout and adapter. Each record whose status contains WIN
 * is kept, and every other record is dropped. The flow is otherwise the same: show the progress
 * bar, send a GET request with the token in a header, clear and refill the shared list, redraw,
 * and show a toast on an empty result or an error.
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

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class StarlineWinHistoryActivity extends AppCompatActivity {

    private RecyclerView rvHistory;
    private ProgressBar progressBar;
    private BidHistoryAdapter adapter;
    private List<BidHistoryModel> winList;
    private SessionManager sessionManager;

    private static final String API_URL = "https://game-server.example/api/get_starline_history.php";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reuses the bid history layout, so the view IDs below are the same as on that screen.
        setContentView(R.layout.activity_starline_bid_history);

        sessionManager = new SessionManager(this);
        rvHistory = findViewById(R.id.rvBidHistory);
        progressBar = findViewById(R.id.progressBar);
        ImageView ivBack = findViewById(R.id.ivBack);

        if (ivBack != null) {
            ivBack.setOnClickListener(v -> finish());
        }

        rvHistory.setLayoutManager(new LinearLayoutManager(this));
        // Handed to the adapter and afterwards only cleared and refilled, never replaced.
        winList = new ArrayList<>();
        adapter = new BidHistoryAdapter(this, winList);
        rvHistory.setAdapter(adapter);

        fetchWinHistory();
    }

    private void fetchWinHistory() {
        if (progressBar != null) progressBar.setVisibility(View.VISIBLE);

        // Mobile goes in the query; api_token only in the Authorization header, out of logged URLs
        String url = API_URL + "?mobile=" + sessionManager.getMobile();

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                response -> {
                    if (progressBar != null) progressBar.setVisibility(View.GONE);
                    try {
                        if (response.optBoolean("status", false) || response.optBoolean("success", false)) {
                            JSONArray data = response.getJSONArray("data");
                            winList.clear();
                            for (int i = 0; i < data.length(); i++) {
                                JSONObject obj = data.getJSONObject(i);

                                // Filter for WIN status only
                                String status = obj.optString("display_status", obj.optString("status", "PENDING")).toUpperCase();
                                // A substring match: "WIN" and "WINNING" pass, while "LOSS" and
                                // "PENDING" are skipped entirely.
                                if (status.contains("WIN")) {
                                    String gameName = obj.optString("game_name", "STARLINE");
                                    String betNumber = obj.optString("bet_number", "");
                                    if (betNumber.isEmpty() || betNumber.equals("null")) betNumber = obj.optString("digit", "");
                                    if (betNumber.isEmpty() || betNumber.equals("null")) betNumber = obj.optString("panna", "-");
                                    if (betNumber.isEmpty()) betNumber = "-";

                                    // Unlike the bid history screen, bid_type is used only when
                                    // the bet_type key is absent, not when it is empty or "N/A".
                                    String betType = obj.optString("bet_type", obj.optString("bid_type", "N/A"));
                                    String betAmount = obj.optString("bet_amount", obj.optString("points", "0"));
                                    // Fixed for every win row; the server's session value is not
                                    // read.
                                    String session = "---";

                                    // The date-plus-time fallback applies only when full_date is
                                    // absent; an empty full_date is kept as empty.
                                    String fullDate = obj.optString("full_date", obj.optString("date", "") + " " + obj.optString("time", ""));
                                    String winAmount = obj.optString("win_amount", "0");

                                    // The status is written as "WIN" whatever variant matched the
                                    // filter, so every row shows the same label.
                                    winList.add(new BidHistoryModel(
                                            gameName, betNumber, betAmount, session, betType, fullDate, "WIN", winAmount
                                    ));
                                }
                            }
                            adapter.notifyDataSetChanged();
                            // Also covers a reply whose records were all filtered out, not only an
                            // empty data array.
                            if (winList.isEmpty()) {
                                Toast.makeText(this, "No starline win history found", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(this, response.optString("message", "Failed to fetch history"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(this, "Parse error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    if (progressBar != null) progressBar.setVisibility(View.GONE);
                    Toast.makeText(this, "Network error", Toast.LENGTH_SHORT).show();
                }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + sessionManager.getApiToken());
                return headers;
            }
        };

        App.requestQueue(this).add(request);
    }
}
