/*
 * Lists only the winning Gali/Disawar bets of the signed-in user. It reuses the Gali bid-history
 * layout and BidHistoryAdapter and calls the same history endpoint with the SessionManager mobile
 * number and token. The response callback keeps only the rows whose status contains "WIN". As in
 * the bid screen, winList is the list instance the adapter was built with, so it is cleared and
 * refilled in place before notifyDataSetChanged.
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

public class GaliWinHistoryActivity extends AppCompatActivity {
    private RecyclerView rvHistory;
    private List<BidHistoryModel> winList;
    private BidHistoryAdapter adapter;
    private SessionManager sessionManager;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The bid-history layout is shared, which is why the view ids below carry the bid-history
        // names.
        setContentView(R.layout.activity_gali_disawar_bid_history);

        sessionManager = new SessionManager(this);

        rvHistory = findViewById(R.id.rvBidHistory);
        progressBar = findViewById(R.id.progressBar);
        ImageView ivBack = findViewById(R.id.ivBack);
        ivBack.setOnClickListener(v -> finish());

        rvHistory.setLayoutManager(new LinearLayoutManager(this));
        // The adapter keeps this exact list, so later updates must change its contents rather than
        // assign a new list.
        winList = new ArrayList<>();
        adapter = new BidHistoryAdapter(this, winList);
        rvHistory.setAdapter(adapter);

        fetchWinHistory();
    }

    private void fetchWinHistory() {
        if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
        // This is the same endpoint the bid-history screen uses; narrowing to wins happens
        // entirely on the client.
        String url = "https://backend.example/api/get_gali_disawar_history.php?mobile=" + sessionManager.getMobile() + "&api_token=" + sessionManager.getApiToken();
        
        com.android.volley.toolbox.JsonObjectRequest request = new com.android.volley.toolbox.JsonObjectRequest(
                com.android.volley.Request.Method.GET, url, null,
                response -> {
                    if (progressBar != null) progressBar.setVisibility(View.GONE);
                    try {
                        if (response.optBoolean("success") || response.optBoolean("status")) {
                            org.json.JSONArray dataArray;
                            // Accepts "data" either as an array or as an object wrapping a "data"
                            // array. A missing key gives an empty array, which ends in the "no
                            // gali win history" toast.
                            if (response.has("data")) {
                                Object dataObj = response.get("data");
                                if (dataObj instanceof org.json.JSONObject) {
                                    dataArray = ((org.json.JSONObject) dataObj).getJSONArray("data");
                                } else {
                                    // A "data" value of any other type throws here and is reported
                                    // by the catch as a parse error.
                                    dataArray = (org.json.JSONArray) dataObj;
                                }
                            } else {
                                dataArray = new org.json.JSONArray();
                            }
                            
                            winList.clear();
                            for (int i = 0; i < dataArray.length(); i++) {
                                org.json.JSONObject item = dataArray.getJSONObject(i);
                                // The status is worked out before the other fields so that rows
                                // which are not wins are skipped without further parsing.
                                String status = item.optString("display_status", item.optString("status", "PENDING")).toUpperCase();
                                // This is a substring test on the upper-cased text. "win" and
                                // "WINNER" pass; "LOSS" and "PENDING" are skipped.
                                if (status.contains("WIN")) {
                                    String gameName = item.optString("game_name", "GALI/DISAWAR");
                                    String betNumber = item.optString("bet_number", item.optString("digit", "N/A"));
                                    String betAmount = item.optString("bet_amount", item.optString("points", "0"));
                                    String session = item.optString("session", "N/A").toUpperCase();
                                    String type = item.optString("bet_type", "N/A");
                                    String date = item.optString("date", "") + " " + item.optString("time", "");
                                    String winAmount = item.optString("win_amount", "0");
                                    
                                    // The status is stored as the literal "WIN" whatever the
                                    // server's wording, so every row shows the same label.
                                    winList.add(new BidHistoryModel(
                                            gameName, betNumber, betAmount, session, type, date, "WIN", winAmount
                                    ));
                                }
                            }
                            adapter.notifyDataSetChanged();
                            // This toast appears only when the request succeeded but no win rows
                            // survived the filter. A rejected response gets the server's message
                            // instead.
                            if (winList.isEmpty()) {
                                Toast.makeText(this, "No gali win history found", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(this, response.optString("message", "No history found"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        // The stack trace goes to logcat; the user only sees a generic toast.
                        e.printStackTrace();
                        Toast.makeText(this, "Error parsing history", Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    if (progressBar != null) progressBar.setVisibility(View.GONE);
                    Toast.makeText(this, "Error fetching history", Toast.LENGTH_SHORT).show();
                }
        );
        App.requestQueue(this).add(request);
    }
}
