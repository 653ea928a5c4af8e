/*
 * Loads the signed-in user's deposit history with one GET request and shows it in a list. The
 * mobile number from SessionManager goes in the query string. The response's data array is turned
 * into DepositModel rows with fallbacks for missing fields. The rows go into the list shared with
 * DepositAdapter, and the progress bar is hidden on both success and error.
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

public class DepositHistoryActivity extends AppCompatActivity {

    private RecyclerView rvDepositHistory;
    private ProgressBar progressBar;
    private DepositAdapter adapter;
    /**
     * This same list object is given to DepositAdapter, so it is cleared and refilled in place
     * rather than replaced.
     */
    private List<DepositModel> depositList;
    private SessionManager sessionManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_deposit_history);

        sessionManager = new SessionManager(this);

        rvDepositHistory = findViewById(R.id.rvDepositHistory);
        progressBar = findViewById(R.id.progressBar);

        ImageView ivBack = findViewById(R.id.ivBack);
        // The back view is null-checked, so a layout without it still works. The progress bar gets
        // the same treatment.
        if (ivBack != null) {
            ivBack.setOnClickListener(v -> finish());
        }

        rvDepositHistory.setLayoutManager(new LinearLayoutManager(this));
        depositList = new ArrayList<>();
        adapter = new DepositAdapter(this, depositList);
        rvDepositHistory.setAdapter(adapter);

        fetchDepositHistory();
    }

    private void fetchDepositHistory() {
        if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
        // The mobile number is appended to the query string exactly as SessionManager returns it.
        String url = "https://betting-service.example/api/get_deposit_history.php?mobile=" + sessionManager.getMobile();

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                response -> {
                    if (progressBar != null) progressBar.setVisibility(View.GONE);
                    try {
                        // Either a true "status" or a true "success" flag is accepted as a good
                        // response.
                        if (response.optBoolean("status", false) || response.optBoolean("success", false)) {
                            // getJSONArray throws when "data" is missing or not an array. The
                            // catch below then shows a parse error.
                            JSONArray array = response.getJSONArray("data");
                            // Clearing before the refill keeps a repeated fetch from duplicating
                            // rows.
                            depositList.clear();
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject obj = array.getJSONObject(i);
                                
                                // The order ID falls back from transaction_id to the numeric id,
                                // and then to "0" when neither exists.
                                String orderId = obj.optString("transaction_id", String.valueOf(obj.optInt("id", 0)));
                                String dateTime = obj.optString("full_date", obj.optString("created_at", "N/A"));
                                // The status is uppercased here, and DepositAdapter matches
                                // keywords in uppercase.
                                String status = obj.optString("display_status", obj.optString("status", "PENDING")).toUpperCase();
                                // The amount is stored ready for display with the rupee sign in
                                // front, for example "₹500".
                                String amount = "₹" + obj.optString("amount", "0");
                                String type = obj.optString("method", "MANUAL");
                                // The confirm time falls back to created_at, and to "---" when
                                // neither timestamp is present.
                                String confirmTime = obj.optString("updated_at", obj.optString("created_at", "---"));

                                depositList.add(new DepositModel(
                                        dateTime,
                                        status,
                                        amount,
                                        orderId,
                                        type,
                                        confirmTime
                                ));
                            }
                            adapter.notifyDataSetChanged();
                            // An empty array still refreshes the list and then tells the user
                            // there is no history.
                            if (depositList.isEmpty()) {
                                Toast.makeText(this, "No deposit history found", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(this, response.optString("message", "Failed to load"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(this, "Parse error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    if (progressBar != null) progressBar.setVisibility(View.GONE);
                    Toast.makeText(this, "Network Error", Toast.LENGTH_SHORT).show();
                });
        App.requestQueue(this).add(request);
    }
}
