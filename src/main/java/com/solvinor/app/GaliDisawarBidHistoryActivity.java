/*
 * Shows the signed-in user's Gali/Disawar bids as a scrolling list. onCreate sets up the back
 * button, a vertical RecyclerView and a BidHistoryAdapter over the bidList field, then calls
 * fetchBidHistory once. That method sends a Volley GET through App.requestQueue, naming the user
 * by the mobile number and API token held in SessionManager. On success the callback rebuilds
 * bidList in place and notifies the adapter; a failure hides the spinner and shows a toast.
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

public class GaliDisawarBidHistoryActivity extends AppCompatActivity {
    private RecyclerView rvBidHistory;
    /**
     * This one list instance is handed to the adapter in onCreate. The fetch callback clears and
     * refills it instead of replacing it, which is why notifyDataSetChanged is enough to show the
     * new rows.
     */
    private List<BidHistoryModel> bidList;
    private BidHistoryAdapter adapter;
    private SessionManager sessionManager;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gali_disawar_bid_history);

        sessionManager = new SessionManager(this);

        rvBidHistory = findViewById(R.id.rvBidHistory);
        progressBar = findViewById(R.id.progressBar);
        ImageView ivBack = findViewById(R.id.ivBack);
        ivBack.setOnClickListener(v -> finish());

        rvBidHistory.setLayoutManager(new LinearLayoutManager(this));
        // The list must exist before the adapter is built so that both hold the same object.
        bidList = new ArrayList<>();
        adapter = new BidHistoryAdapter(this, bidList);
        rvBidHistory.setAdapter(adapter);

        fetchBidHistory();
    }

    private void fetchBidHistory() {
        // findViewById returns null when the id is absent from the inflated layout, hence the null
        // checks around every use of the spinner.
        if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
        String url = "https://backend.example/api/get_gali_disawar_history.php?mobile=" + sessionManager.getMobile() + "&api_token=" + sessionManager.getApiToken();
        
        com.android.volley.toolbox.JsonObjectRequest request = new com.android.volley.toolbox.JsonObjectRequest(
                com.android.volley.Request.Method.GET, url, null,
                response -> {
                    // The spinner is hidden before parsing, so it goes away on every path,
                    // including the parse-error toast.
                    if (progressBar != null) progressBar.setVisibility(View.GONE);
                    try {
                        // Either flag is enough, and optBoolean treats a missing key as false. For
                        // example, {"status": true, "data": [...]} is accepted, while {"message":
                        // "expired"} falls through to the toast below.
                        if (response.optBoolean("success") || response.optBoolean("status")) {
                            // "data" may be the list itself or an object wrapping it
                            org.json.JSONArray dataArray;
                            // A missing "data" key becomes an empty array, so the list is cleared
                            // and shown empty without any toast.
                            if (response.has("data")) {
                                Object dataObj = response.get("data");
                                if (dataObj instanceof org.json.JSONObject) {
                                    dataArray = ((org.json.JSONObject) dataObj).getJSONArray("data");
                                } else {
                                    // Any value that is neither an object nor an array makes this
                                    // cast throw. The catch below then reports "Error parsing
                                    // history".
                                    dataArray = (org.json.JSONArray) dataObj;
                                }
                            } else {
                                dataArray = new org.json.JSONArray();
                            }
                            
                            // Old rows are dropped first, so a second fetch would replace the rows
                            // rather than add to them.
                            bidList.clear();
                            for (int i = 0; i < dataArray.length(); i++) {
                                org.json.JSONObject item = dataArray.getJSONObject(i);
                                
                                String gameName = item.optString("game_name", "GALI/DISAWAR");
                                // Each field tries a primary key, then an alternate key, then a
                                // literal default. A row with only "digit": "5" and "points": "10"
                                // gives bet number "5" and amount "10".
                                String betNumber = item.optString("bet_number", item.optString("digit", "N/A"));
                                String betAmount = item.optString("bet_amount", item.optString("points", "0"));
                                String session = item.optString("session", "N/A").toUpperCase();
                                String type = item.optString("bet_type", "N/A");
                                // Date and time are joined with a space, so a row with neither key
                                // yields a single space.
                                String date = item.optString("date", "") + " " + item.optString("time", "");
                                // The status prefers display_status, then status, then PENDING,
                                // and is upper-cased so "win" shows as "WIN".
                                String status = item.optString("display_status", item.optString("status", "PENDING")).toUpperCase();
                                String winAmount = item.optString("win_amount", "0");
                                
                                bidList.add(new BidHistoryModel(
                                        gameName, betNumber, betAmount, session, type, date, status, winAmount
                                ));
                            }
                            // A full refresh is used because the whole list was rebuilt.
                            adapter.notifyDataSetChanged();
                        } else {
                            // The server's message is shown when it has one, otherwise a generic
                            // text.
                            Toast.makeText(this, response.optString("message", "No history found"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        // This catches JSONException from getJSONArray or getJSONObject and the
                        // ClassCastException from the cast above.
                        e.printStackTrace();
                        Toast.makeText(this, "Error parsing history", Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    if (progressBar != null) progressBar.setVisibility(View.GONE);
                    // The error listener receives Volley failures such as timeouts and non-2xx
                    // responses.
                    Toast.makeText(this, "Error fetching history", Toast.LENGTH_SHORT).show();
                }
        );
        App.requestQueue(this).add(request);
    }
}
