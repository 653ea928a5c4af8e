/*
 * Takes a four-digit PIN for the mobile number passed in the launching intent and sends both, as a
 * JSON body with mobile and pin, to OTP_Verifay.login together with the PIN-check endpoint; the
 * back button only closes the screen.
 */
package com.solvinor.app;

import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class PIN_Verify extends AppCompatActivity {

    EditText etPin;
    Button btnVerify;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pin_verify);

        String mobile = getIntent().getStringExtra("mobile");
        etPin = findViewById(R.id.etPin);
        btnVerify = findViewById(R.id.btnVerify);

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());

        btnVerify.setOnClickListener(v -> {
            String pin = etPin.getText().toString().trim();
            // After trimming, only exactly four ASCII digits pass; input such as 12a4 or 12345
            // stops here with a toast, and nothing is sent.
            if (!pin.matches("\\d{4}")) {
                Toast.makeText(this, "Please enter 4 digit PIN", Toast.LENGTH_SHORT).show();
                return;
            }
            JSONObject postData = new JSONObject();
            try {
                postData.put("mobile", mobile);
                postData.put("pin", pin);
            } catch (JSONException e) { e.printStackTrace(); }
            OTP_Verifay.login(this, "https://bets.example/api/verify_pin.php", postData, mobile);
        });
    }
}
