/*
 * Posts the entered OTP and the "mobile" extra as a JSON body to the verify endpoint. For a new
 * user it also adds the username and PIN passed in as extras. login handles the reply: on success
 * it stores the session and the wallet balance and opens Home as a fresh task; otherwise it shows
 * the server's message.
 */
package com.solvinor.app;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class OTP_Verifay extends AppCompatActivity {

    EditText etOtp;
    Button btnVerify;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_otp_verifay);

        String mobile = getIntent().getStringExtra("mobile");
        etOtp = findViewById(R.id.etOtp);
        btnVerify = findViewById(R.id.btnVerify);

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());

        btnVerify.setOnClickListener(v -> {
            String otp = etOtp.getText().toString().trim();
            if (otp.isEmpty()) {
                Toast.makeText(this, "Please enter OTP", Toast.LENGTH_SHORT).show();
                return;
            }
            JSONObject postData = new JSONObject();
            try {
                postData.put("mobile", mobile);
                postData.put("otp", otp);
                // The extra defaults to false, so an existing user's request carries only the
                // mobile number and the OTP.
                if (getIntent().getBooleanExtra("isNewUser", false)) {
                    postData.put("username", getIntent().getStringExtra("username"));
                    postData.put("pin", getIntent().getStringExtra("pin"));
                }
            } catch (JSONException e) { e.printStackTrace(); }
            login(this, "https://bets.example/api/verify_otp.php", postData, mobile);
        });
    }

    // Shared with PIN_Verify: posts the check, stores the session and opens Home on success
    static void login(AppCompatActivity activity, String url, JSONObject postData, String mobile) {
        // postData goes as the JSON request body, and the reply is read as one JSON object.
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.POST, url, postData,
                response -> {
                    if (response.optBoolean("success")) {
                        // optInt gives 0 when "wallet_balance" is missing. A login without that
                        // field starts with a zero balance.
                        int balance = response.optInt("wallet_balance");
                        new SessionManager(activity).createLoginSession(response.optString("username"), mobile,
                                response.optString("api_token"), response.optInt("user_id"),
                                response.optString("name"), balance);
                        // The balance is written to WalletManager as well as the session because
                        // the bet screens read and deduct from WalletManager.
                        new WalletManager(activity).setBalance(balance);
                        Intent intent = new Intent(activity, Home.class);
                        // CLEAR_TASK with NEW_TASK empties the back stack, so pressing back in
                        // Home cannot return to the OTP or PIN screens.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        activity.startActivity(intent);
                        activity.finish();
                    } else {
                        Toast.makeText(activity, response.optString("message", "Verification failed"), Toast.LENGTH_SHORT).show();
                    }
                },
                error -> Toast.makeText(activity, "Network Error! Check Internet.", Toast.LENGTH_SHORT).show());
        App.requestQueue(activity).add(request);
    }
}
