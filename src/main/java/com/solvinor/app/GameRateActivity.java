/*
 * Loads game payout rates from the server once, when the screen is created, and writes them into
 * fixed rows of the layout. The response must carry a true "status" or "success" flag and a
 * "rates" object holding the arrays "main", "starline" and "gali". Each array fills its category's
 * row views in order, through updateCategoryRates and then setupRate. If neither flag is true, the
 * rows keep their layout text. A network or parse error ends in a short toast, and the progress
 * bar is hidden on both callbacks.
 */
package com.solvinor.app;

import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class GameRateActivity extends AppCompatActivity {

    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_rate);

        progressBar = findViewById(R.id.progressBar);
        View btnBack = findViewById(R.id.btnBack);
        btnBack.setOnClickListener(v -> finish());

        fetchRatesFromServer();
    }

    private void fetchRatesFromServer() {
        if (progressBar != null) progressBar.setVisibility(View.VISIBLE);

        String url = "https://betting-api.example/api/get_game_rates.php";

        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                response -> {
                    if (progressBar != null) progressBar.setVisibility(View.GONE);
                    try {
                        // Either flag name counts as success, so servers that send only one of
                        // them are both accepted.
                        if (response.optBoolean("status", false) || response.optBoolean("success", false)) {
                            JSONObject ratesObj = response.getJSONObject("rates");

                            // ---------- Main Games ----------
                            int[] mainIds = {
                                    R.id.rateSingleDigit,
                                    R.id.rateJodiDigit,
                                    R.id.rateSinglePanna,
                                    R.id.rateDoublePanna,
                                    R.id.rateTriplePanna,
                                    R.id.rateHalfSangam,
                                    R.id.rateFullSangam
                            };
                            // Position i in "main" fills mainIds[i], so the server's order must
                            // match this row order. A missing key throws, and the catch skips
                            // every category not yet filled.
                            JSONArray mainArray = ratesObj.getJSONArray("main");
                            updateCategoryRates(mainArray, mainIds);

                            // ---------- Starline ----------
                            int[] starIds = {
                                    R.id.rateStarlineSingle,
                                    R.id.rateStarlineSinglePanna,
                                    R.id.rateStarlineDoublePanna,
                                    R.id.rateStarlineTriplePanna
                            };
                            JSONArray starArray = ratesObj.getJSONArray("starline");
                            updateCategoryRates(starArray, starIds);

                            // ---------- Gali ----------
                            int[] galiIds = {R.id.rateGaliSingle, R.id.rateGaliJodi};
                            JSONArray galiArray = ratesObj.getJSONArray("gali");
                            updateCategoryRates(galiArray, galiIds);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(GameRateActivity.this, "Error loading rates: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    if (progressBar != null) progressBar.setVisibility(View.GONE);
                    Toast.makeText(GameRateActivity.this, "Failed to load rates", Toast.LENGTH_SHORT).show();
                });

        // Volley delivers both callbacks on the main thread, which is why they touch views
        // directly.
        App.requestQueue(this).add(request);
    }

    /**
     * Stops at the shorter of the array and the id list: extra server entries are ignored, and
     * extra rows keep their layout text. Example: three gali entries against two ids fill two
     * rows. The name is upper-cased, and the value is taken from "display", then "display_text",
     * then "N/A".
     */
    private void updateCategoryRates(JSONArray rateArray, int[] viewIds) throws Exception {
        for (int i = 0; i < rateArray.length(); i++) {
            if (i >= viewIds.length) break;
            JSONObject rateObj = rateArray.getJSONObject(i);
            String name = rateObj.optString("name", "N/A").toUpperCase();
            String display = rateObj.optString("display", rateObj.optString("display_text", "N/A"));
            setupRate(viewIds[i], name, display);
        }
    }

    /**
     * Each id names a row holding its own tvRateType and tvRateValue, so the lookups are scoped to
     * that row. A missing row or child view is skipped without error.
     */
    private void setupRate(int viewId, String type, String value) {
        View view = findViewById(viewId);
        if (view == null) return;

        TextView tvType = view.findViewById(R.id.tvRateType);
        TextView tvValue = view.findViewById(R.id.tvRateValue);

        if (tvType != null) tvType.setText(type);
        if (tvValue != null) tvValue.setText(value);
    }
}
