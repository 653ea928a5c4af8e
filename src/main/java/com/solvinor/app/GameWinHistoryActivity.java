/*
 * Lists only the winning bids of the user held in SessionManager. It requests the bid history with
 * the session's mobile number and API token and keeps the entries whose upper-cased
 * "display_status" contains "WIN". Those rows are shown through BidHistoryAdapter in the
 * activity_game_bid_history layout. The list is filled only when the response reports success;
 * otherwise the server's message, a parse error or a network error appears as a toast.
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
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GameWinHistoryActivity extends AppCompatActivity {

   private RecyclerView rvHistory;
   private ProgressBar progressBar;
   private SessionManager sessionManager;
   /**
    * The adapter shares this list. It is cleared and refilled in place, so the adapter sees the
    * new rows after notifyDataSetChanged.
    */
   private List<BidHistoryModel> winList;
   private BidHistoryAdapter adapter;

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_game_bid_history);

      sessionManager = new SessionManager(this);
      rvHistory = findViewById(R.id.rvBidHistory);
      progressBar = findViewById(R.id.progressBar);
      ImageView btnBack = findViewById(R.id.ivBack);

      btnBack.setOnClickListener(v -> finish());

      rvHistory.setLayoutManager(new LinearLayoutManager(this));
      winList = new ArrayList<>();
      adapter = new BidHistoryAdapter(this, winList);
      rvHistory.setAdapter(adapter);
      fetchWinHistory();
   }

   private void fetchWinHistory() {
      if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
      String url = "https://betting-api.example/api/get_bid_history.php?mobile=" + sessionManager.getMobile() + "&api_token=" + sessionManager.getApiToken();

      JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
              response -> {
                 if (progressBar != null) progressBar.setVisibility(View.GONE);
                 try {
                    // Either flag name counts as success.
                    if (response.optBoolean("success", false) || response.optBoolean("status", false)) {
                       JSONArray dataArray = response.getJSONArray("data");
                       // The list is cleared only on a successful response, so a failed request
                       // leaves the rows already shown.
                       winList.clear();

                       for (int i = 0; i < dataArray.length(); i++) {
                          JSONObject obj = dataArray.getJSONObject(i);
                          String status = obj.optString("display_status", "PENDING").toUpperCase();
                          // This is a substring test, so any status text containing "WIN" passes.
                          // An entry with no status defaults to "PENDING" and is left out.
                          if (status.contains("WIN")) {
                             // The amount gets a ₹ prefix and the status is always the literal
                             // "WIN". The date uses "full_date", or else "date" and "time" joined
                             // by a space.
                             winList.add(new BidHistoryModel(
                                     obj.optString("game_name", "N/A"),
                                     obj.optString("bet_number", "N/A"),
                                     "₹" + obj.optString("bet_amount", "0"),
                                     obj.optString("session", "N/A").toUpperCase(),
                                     obj.optString("bet_type", "N/A"),
                                     obj.optString("full_date", obj.optString("date", "") + " " + obj.optString("time", "")),
                                     "WIN",
                                     obj.optString("win_amount", "0")
                             ));
                          }
                       }
                       // Refreshes the whole list at once. The toast below tells an empty result
                       // apart from a failed request.
                       adapter.notifyDataSetChanged();
                       if (winList.isEmpty()) {
                          Toast.makeText(this, "No win history found", Toast.LENGTH_SHORT).show();
                       }
                    } else {
                       // Shows the server's "message" when present, otherwise "No history found".
                       Toast.makeText(this, response.optString("message", "No history found"), Toast.LENGTH_SHORT).show();
                    }
                 } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(this, "Parse error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                 }
              },
              error -> {
                 if (progressBar != null) progressBar.setVisibility(View.GONE);
                 Toast.makeText(this, "Network error", Toast.LENGTH_SHORT).show();
              });

      App.requestQueue(this).add(request);
   }
}
