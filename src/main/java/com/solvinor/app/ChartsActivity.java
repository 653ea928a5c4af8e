/*
 * Fetches the results once, when the screen is created. With no "market_name" extra it requests
 * every market and titles the screen "CHARTS". Each result becomes one preformatted text row in a
 * list that backs a simple ArrayAdapter.
 */
package com.solvinor.app;

import android.net.Uri;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Declared results (date, market, result) of one market (extra "market_name") or of all markets.
 */
public class ChartsActivity extends AppCompatActivity {

    private ListView lvChart;
    /**
     * This exact list instance backs the adapter. It is changed in place and followed by
     * notifyDataSetChanged, so it must never be replaced.
     */
    private final List<String> rows = new ArrayList<>();
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_charts);

        String marketName = getIntent().getStringExtra("market_name");

        TextView tvTitle = findViewById(R.id.tvTitle);
        tvTitle.setText(marketName != null ? marketName : "CHARTS");
        lvChart = findViewById(R.id.lvChart);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rows);
        lvChart.setAdapter(adapter);

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());

        fetchChart(marketName);
    }

    private void fetchChart(String marketName) {
        String url = "https://app-portal.example/api/get_chart.php";
        // Encoding keeps spaces in a name from breaking the URL. For example, "NIGHT MARKET"
        // becomes "NIGHT%20MARKET".
        if (marketName != null) url += "?market=" + Uri.encode(marketName);

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                response -> {
                    // A missing "success" key reads as false, so the server's message, or the
                    // default text, is shown and the list stays as it was.
                    if (!response.optBoolean("success")) {
                        Toast.makeText(this, response.optString("message", "No results found"), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    JSONArray data = response.optJSONArray("data");
                    // Cleared before filling so that a repeated response replaces the rows instead
                    // of adding to them.
                    rows.clear();
                    for (int i = 0; data != null && i < data.length(); i++) {
                        JSONObject obj = data.optJSONObject(i);
                        // Joins the three values with three spaces each. A missing key becomes an
                        // empty string.
                        rows.add(obj.optString("date") + "   " + obj.optString("market") + "   " + obj.optString("result"));
                    }
                    adapter.notifyDataSetChanged();
                    // Covers both an empty "data" array and no array at all.
                    if (rows.isEmpty()) {
                        Toast.makeText(this, "No results found", Toast.LENGTH_SHORT).show();
                    }
                },
                error -> Toast.makeText(this, "Network error", Toast.LENGTH_SHORT).show());

        App.requestQueue(this).add(request);
    }
}
