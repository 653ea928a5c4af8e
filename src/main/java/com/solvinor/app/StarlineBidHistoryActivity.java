/*
 * Fetches the signed-in user's starline bids from the server and shows them as a vertical list.
 * onCreate builds the list and its adapter over one shared, initially empty list, then calls
 * fetchBidHistory. That method sends a GET request with the user's mobile number in the query and
 * the token in a header. On success it clears the list, maps each JSON record to a BidHistoryModel
 * and tells the adapter to redraw. Every outcome hides the progress bar and ends in either a
 * refreshed list or a toast.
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

public class StarlineBidHistoryActivity extends AppCompatActivity {

    private RecyclerView rvBidHistory;
    private ProgressBar progressBar;
    /**
     * Built in onCreate around bidList, so it always reads the same list object that
     * fetchBidHistory refills.
     */
    private BidHistoryAdapter adapter;
    /**
     * Cleared and refilled in place, never reassigned, so the adapter keeps pointing at the
     * current rows.
     */
    private List<BidHistoryModel> bidList;
    private SessionManager sessionManager;

    private static final String API_URL = "https://game-server.example/api/get_starline_history.php";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_starline_bid_history);

        sessionManager = new SessionManager(this);
        rvBidHistory = findViewById(R.id.rvBidHistory);
        progressBar = findViewById(R.id.progressBar);
        ImageView ivBack = findViewById(R.id.ivBack);

        // The back arrow is optional in the layout, so a missing view just leaves no back handler
        // instead of crashing.
        if (ivBack != null) {
            ivBack.setOnClickListener(v -> finish());
        }

        rvBidHistory.setLayoutManager(new LinearLayoutManager(this));
        bidList = new ArrayList<>();
        adapter = new BidHistoryAdapter(this, bidList);
        rvBidHistory.setAdapter(adapter);

        fetchBidHistory();
    }

    private void fetchBidHistory() {
        // Shown before the request is queued; the success and error callbacks below each hide it
        // again.
        if (progressBar != null) progressBar.setVisibility(View.VISIBLE);

        // Mobile goes in the query; api_token only in the Authorization header, out of logged URLs
        String url = API_URL + "?mobile=" + sessionManager.getMobile();

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                response -> {
                    if (progressBar != null) progressBar.setVisibility(View.GONE);
                    try {
                        // The server may flag success under either key; if neither is true, the
                        // server's message (or a default) is shown and the list is left as it was.
                        if (response.optBoolean("status", false) || response.optBoolean("success", false)) {
                            // A successful reply without a "data" array throws here and lands in
                            // the catch, which shows a parse error.
                            JSONArray data = response.getJSONArray("data");
                            bidList.clear();
                            for (int i = 0; i < data.length(); i++) {
                                JSONObject obj = data.getJSONObject(i);

                                // Extract parameters
                                String gameName = obj.optString("game_name", "STARLINE");
                                String betNumber = obj.optString("bet_number", "");

                                // optString turns a JSON null into the text "null", so that text
                                // counts as missing. Example: bet_number "" and digit "5" gives
                                // "5"; both missing and panna "123" gives "123".
                                if (betNumber.isEmpty() || betNumber.equals("null")) betNumber = obj.optString("digit", "");
                                if (betNumber.isEmpty() || betNumber.equals("null")) betNumber = obj.optString("panna", "-");
                                if (betNumber.isEmpty()) betNumber = "-";

                                String betType = obj.optString("bet_type", "");
                                // bid_type replaces bet_type when bet_type is missing, empty or
                                // the literal "N/A"; if both are missing the row shows "N/A".
                                if (betType.isEmpty() || betType.equals("N/A")) {
                                    betType = obj.optString("bid_type", "N/A");
                                }

                                // The fallback is read eagerly: bet_amount wins when present,
                                // otherwise points, otherwise "0".
                                String betAmount = obj.optString("bet_amount", obj.optString("points", "0"));
                                String session = obj.optString("session", "---"); // open/close and blank sessions are shown as ---
                                // Example: "Open" or "close" becomes "---", an empty value becomes
                                // "---", and any other value such as "morning" is kept as sent.
                                if (session.equalsIgnoreCase("open") || session.equalsIgnoreCase("close")) {
                                    session = "---";
                                } else if (session.isEmpty()) {
                                    session = "---";
                                }

                                // Formatted full date
                                String fullDate = obj.optString("full_date", "");
                                // Without full_date the date and time fields are joined with a
                                // space; if both are missing the result is a single space.
                                if (fullDate.isEmpty()) {
                                    String date = obj.optString("date", "");
                                    String time = obj.optString("time", "");
                                    fullDate = date + " " + time;
                                }

                                // Uppercased so "win" and "Win" both display as "WIN";
                                // display_status takes priority over status, and PENDING is the
                                // default.
                                String status = obj.optString("display_status", obj.optString("status", "PENDING")).toUpperCase();
                                String winAmount = obj.optString("win_amount", "0");

                                bidList.add(new BidHistoryModel(
                                        gameName, betNumber, betAmount, session, betType, fullDate, status, winAmount
                                ));
                            }
                            // Needed because the list was changed directly; without it the
                            // RecyclerView would keep showing the old rows.
                            adapter.notifyDataSetChanged();

                            // An empty list after a successful reply still redraws (clearing any
                            // old rows) and then explains the blank screen.
                            if (bidList.isEmpty()) {
                                Toast.makeText(this, "No starline bid history found", Toast.LENGTH_SHORT).show();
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
                // Added to every attempt of this request; the header carries the token so it never
                // appears in the URL.
                headers.put("Authorization", "Bearer " + sessionManager.getApiToken());
                return headers;
            }
        };

        App.requestQueue(this).add(request);
    }
}
