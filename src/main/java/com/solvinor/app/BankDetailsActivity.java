/*
 * Loads the logged-in user's payout details (account number, IFSC, UPI id and UPI number) into
 * four fields. It lets the user edit them and posts all four back. Saving needs either a complete
 * bank pair or at least one UPI field, and a successful save closes the screen.
 */
package com.solvinor.app;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public class BankDetailsActivity extends AppCompatActivity {

    private EditText etAccountNumber, etIfsc, etUpiId, etUpiNumber;
    private SessionManager sessionManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bank_details);

        sessionManager = new SessionManager(this);

        etAccountNumber = findViewById(R.id.etAccountNumber);
        etIfsc          = findViewById(R.id.etIfsc);
        etUpiId         = findViewById(R.id.etUpiId);
        etUpiNumber     = findViewById(R.id.etUpiNumber);

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        findViewById(R.id.btnSave).setOnClickListener(v -> saveBankDetails());

        fetchBankDetails();
    }

    private void fetchBankDetails() {
        // The mobile number is appended to the query string as it is, without encoding.
        String url = "https://lucky-games.example/api/get_user_details.php?mobile=" + sessionManager.getMobile();
        StringRequest request = new StringRequest(Request.Method.GET, url,
                response -> {
                    try {
                        JSONObject json = new JSONObject(response);
                        // If neither flag is true, the fields stay empty with no message, and the
                        // user can still type and save.
                        if (json.optBoolean("status", false) || json.optBoolean("success", false)) {
                            // getJSONObject throws when "data" is missing. The exception is only
                            // printed.
                            JSONObject data = json.getJSONObject("data");
                            etAccountNumber.setText(data.optString("account_number", ""));
                            etIfsc.setText(data.optString("ifsc_code", ""));
                            etUpiId.setText(data.optString("upi_id", ""));
                            etUpiNumber.setText(data.optString("upi_number", ""));
                        }
                    } catch (JSONException e) { e.printStackTrace(); }
                },
                error -> Toast.makeText(this, "Failed to load bank details", Toast.LENGTH_SHORT).show());
        App.requestQueue(this).add(request);
    }

    private void saveBankDetails() {
        String accNum    = etAccountNumber.getText().toString().trim();
        String ifscCode  = etIfsc.getText().toString().trim();
        String upiId     = etUpiId.getText().toString().trim();
        String upiNumber = etUpiNumber.getText().toString().trim();
        // A bank entry counts only with both values. An account number without an IFSC code is not
        // enough on its own.
        boolean hasBank  = !accNum.isEmpty() && !ifscCode.isEmpty();
        // Either UPI field is enough. For example, only a UPI number passes, while only an account
        // number with no IFSC and no UPI is rejected.
        boolean hasUpi   = !upiId.isEmpty() || !upiNumber.isEmpty();
        if (!hasBank && !hasUpi) {
            Toast.makeText(this, "Enter account number with IFSC code, or UPI details", Toast.LENGTH_SHORT).show();
            return;
        }

        StringRequest request = new StringRequest(Request.Method.POST, "https://lucky-games.example/api/update_bank_details.php",
                response -> {
                    try {
                        JSONObject json = new JSONObject(response);
                        if (json.optBoolean("status", false) || json.optBoolean("success", false)) {
                            Toast.makeText(this, "Bank details saved", Toast.LENGTH_SHORT).show();
                            finish();
                        } else {
                            Toast.makeText(this, json.optString("message", "Save failed"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) {
                        Toast.makeText(this, "Response error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                },
                error -> Toast.makeText(this, "Network error! Check internet.", Toast.LENGTH_SHORT).show()) {
            @Override
            protected Map<String, String> getParams() {
                // All four values are sent, including empty ones. They are the trimmed texts
                // captured when Save was pressed, not the fields' contents at send time.
                Map<String, String> params = new HashMap<>();
                params.put("mobile",         sessionManager.getMobile());
                params.put("account_number", accNum);
                params.put("ifsc_code",      ifscCode);
                params.put("upi_id",         upiId);
                params.put("upi_number",     upiNumber);
                return params;
            }
        };
        App.requestQueue(this).add(request);
    }
}
