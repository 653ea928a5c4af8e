/*
 * Loads the withdrawal records for the mobile number held by the session and shows them as a
 * vertical list. onCreate sets up the views and an adapter around a list that the activity owns,
 * then calls fetchWithdrawalHistory. That method sends a Volley GET request. Its success callback
 * refills the same list in place and notifies the adapter, so the activity and the adapter always
 * share one list instance. The progress bar is shown before the request and hidden in both
 * callbacks, and every failure is reported with a toast.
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

public class WithdrawHistoryActivity extends AppCompatActivity {

    private RecyclerView rvWithdrawalHistory;
    private WithdrawalAdapter adapter;
    private List<WithdrawalModel> withdrawalList;
    private ProgressBar progressBar;
    private SessionManager sessionManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_withdraw_history);

        sessionManager = new SessionManager(this);

        rvWithdrawalHistory = findViewById(R.id.rvWithdrawalHistory);
        progressBar = findViewById(R.id.progressBar);
        ImageView backButton = findViewById(R.id.ivBack);

        // The back arrow is null-checked because the layout may not contain ivBack; tapping it
        // closes this screen.
        if (backButton != null) backButton.setOnClickListener(v -> finish());

        rvWithdrawalHistory.setLayoutManager(new LinearLayoutManager(this));
        // This exact instance is handed to the adapter, so later updates must clear and add to it
        // rather than assign a new list, or the adapter would keep showing the old one.
        withdrawalList = new ArrayList<>();
        adapter = new WithdrawalAdapter(this, withdrawalList);
        rvWithdrawalHistory.setAdapter(adapter);

        fetchWithdrawalHistory();
    }

    private void fetchWithdrawalHistory() {
        if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
        // The query is keyed only on the mobile number stored in the session.
        String url = "https://backend.example/api/get_withdrawal_history.php?mobile=" + sessionManager.getMobile();

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                response -> {
                    if (progressBar != null) progressBar.setVisibility(View.GONE);
                    try {
                        // Either a true "status" or a true "success" counts as success; a missing
                        // flag counts as false, so a reply with neither shows its "message" or
                        // "Failed to load".
                        if (response.optBoolean("status", false) || response.optBoolean("success", false)) {
                            JSONArray dataArray = response.getJSONArray("data");
                            // The list is cleared only after "data" has been read as an array, so
                            // a reply without one throws into the catch and leaves the old rows on
                            // screen.
                            withdrawalList.clear();

                            for (int i = 0; i < dataArray.length(); i++) {
                                JSONObject obj = dataArray.getJSONObject(i);
                                
                                // Mapping server fields to UI fields
                                String orderId = String.valueOf(obj.optInt("id", 0));
                                // Falls back from full_date to date to "N/A", for example
                                // {"date":"12:30"} shows "12:30".
                                String dateTime = obj.optString("full_date", obj.optString("date", "N/A"));
                                // The status is upper-cased here, so "approved" becomes "APPROVED"
                                // and matches the adapter's colour cases; a missing id likewise
                                // becomes "0" above.
                                String status = obj.optString("display_status", obj.optString("status", "PENDING")).toUpperCase();
                                String amount = "₹" + obj.optString("amount", "0");
                                
                                // Mapping for Payment Method/UPI
                                String bankDetails = obj.optString("payment_method", "UPI");
                                
                                // Confirmation time column shows the remark
                                String confirmTime = obj.optString("remark", "---");
                                
                                // All six arguments are Strings, so a swapped order still compiles
                                // but puts text in the wrong columns.
                                withdrawalList.add(new WithdrawalModel(
                                        dateTime,
                                        status,
                                        amount,
                                        orderId,
                                        bankDetails,
                                        confirmTime
                                ));
                            }
                            // A single full refresh runs after the loop, once every row has been
                            // added.
                            adapter.notifyDataSetChanged();
                            
                            if (withdrawalList.isEmpty()) {
                                Toast.makeText(this, "No withdrawal history found", Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(this, response.optString("message", "Failed to load"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        // The catch handles JSON errors, such as a non-object element in "data",
                        // and shows the exception text.
                        e.printStackTrace();
                        Toast.makeText(this, "Parse error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }, error -> {
                    if (progressBar != null) progressBar.setVisibility(View.GONE);
                    Toast.makeText(this, "Network Error", Toast.LENGTH_SHORT).show();
                });

        // The call returns at once, and the UI updates only when Volley delivers one of the two
        // callbacks on the main thread.
        App.requestQueue(this).add(jsonObjectRequest);
    }
}
