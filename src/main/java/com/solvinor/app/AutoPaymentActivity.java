package com.solvinor.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class AutoPaymentActivity extends AppCompatActivity {

    /**
     * Request code that onActivityResult uses to tell the UPI app's result apart from any other
     * result.
     */
    private static final int UPI_PAYMENT = 1;

    private TextView tvAmount;
    private SessionManager sessionManager;
    private int amount;
    /**
     * Stays empty until fetchPaymentInfo parses a reply, and payWithUpi refuses to start while it
     * is empty.
     */
    private String upiId = "";
    private String upiName = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_auto_payment);

        sessionManager = new SessionManager(this);
        // Defaults to 0 when the extra is missing. Nothing here checks it again before it goes
        // into the link and the deposit request.
        amount = getIntent().getIntExtra("amount", 0);

        tvAmount = findViewById(R.id.tvAmount);
        tvAmount.setText("₹" + amount);

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        findViewById(R.id.btnPay).setOnClickListener(v -> payWithUpi());

        fetchPaymentInfo();
    }

    private void fetchPaymentInfo() {
        StringRequest req = new StringRequest(Request.Method.GET, "https://server.example/api/get_payment_info.php",
                response -> {
                    try {
                        // Expects a "data" object. If it is missing or the body is not JSON, the
                        // exception is only printed, the UPI fields stay empty and Pay keeps
                        // showing "not loaded".
                        JSONObject data = new JSONObject(response).getJSONObject("data");
                        upiId = data.optString("upi_id", "");
                        upiName = data.optString("upi_name", "");
                        // Replaces the plain amount label once the payee is known, for example
                        // "₹500 to Name (id)".
                        tvAmount.setText("₹" + amount + " to " + upiName + " (" + upiId + ")");
                    } catch (JSONException e) { e.printStackTrace(); }
                },
                error -> Toast.makeText(this, "Failed to load payment info", Toast.LENGTH_SHORT).show());
        App.requestQueue(this).add(req);
    }

    private void payWithUpi() {
        if (upiId.isEmpty()) {
            Toast.makeText(this, "Payment info not loaded yet", Toast.LENGTH_SHORT).show();
            return;
        }
        // Uri.encode escapes characters such as spaces or '&' in the id and name so they cannot
        // split the query. The amount goes in as a whole number, for example am=500, and the
        // currency is fixed to INR.
        Uri uri = Uri.parse("upi://pay?pa=" + Uri.encode(upiId) + "&pn=" + Uri.encode(upiName)
                + "&am=" + amount + "&cu=INR");
        try {
            // Thrown as ActivityNotFoundException when no installed app handles the upi scheme.
            startActivityForResult(new Intent(Intent.ACTION_VIEW, uri), UPI_PAYMENT);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "No UPI app found", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != UPI_PAYMENT) return;
        // The UPI app answers e.g. "txnId=ABC&responseCode=00&Status=SUCCESS&txnRef=..."
        String response = data == null ? null : data.getStringExtra("response");
        String txnId = "", status = "";
        if (response != null) {
            for (String part : response.split("&")) {
                // The limit of 2 keeps any '=' inside a value. Parts without '=' are skipped, and
                // key names match regardless of case.
                String[] kv = part.split("=", 2);
                if (kv.length < 2) continue;
                if (kv[0].equalsIgnoreCase("txnId")) txnId = kv[1];
                if (kv[0].equalsIgnoreCase("Status")) status = kv[1];
            }
        }
        // Both are needed. For example, "Status=SUCCESS" with no txnId still counts as failed and
        // nothing is submitted.
        if (status.equalsIgnoreCase("SUCCESS") && !txnId.isEmpty()) {
            submitDepositRequest(txnId);
        } else {
            Toast.makeText(this, "Payment failed or cancelled", Toast.LENGTH_SHORT).show();
        }
    }

    private void submitDepositRequest(String txnId) {
        StringRequest request = new StringRequest(Request.Method.POST, "https://server.example/api/add_fund.php",
                response -> {
                    try {
                        JSONObject obj = new JSONObject(response);
                        // A true value in either "status" or "success" counts as accepted.
                        if (obj.optBoolean("status", false) || obj.optBoolean("success", false)) {
                            Toast.makeText(this, "Deposit request submitted! 30 minutes mein approve hoga.", Toast.LENGTH_LONG).show();
                            finish();
                        } else {
                            Toast.makeText(this, obj.optString("message", "Submission Failed"), Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        Toast.makeText(this, "Response error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                },
                error -> Toast.makeText(this, "Network Error. Internet check karein.", Toast.LENGTH_SHORT).show()) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> p = new HashMap<>();
                p.put("mobile", sessionManager.getMobile());
                p.put("amount", String.valueOf(amount));
                // The same transaction id is sent under both "utr" and "txn_id".
                p.put("utr", txnId);
                p.put("txn_id", txnId);
                p.put("type", "auto");
                return p;
            }
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> h = new HashMap<>();
                // The token comes from the stored login session and is added to the deposit
                // request only.
                h.put("Authorization", "Bearer " + sessionManager.getApiToken());
                return h;
            }
        };
        App.requestQueue(this).add(request);
    }
}
