/*
 * Takes a phone number of exactly 10 characters, posts it as JSON and routes by the reply: a known
 * number goes to the OTP screen and an unknown one to sign-up, both carrying the number as the
 * "mobile" extra. Any other reply shows the server's message, and a network failure shows a toast.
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

public class Login extends AppCompatActivity {

    EditText etPhone;
    Button btnGetOtp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        etPhone = findViewById(R.id.etPhone);
        btnGetOtp = findViewById(R.id.btnGetOtp);

        btnGetOtp.setOnClickListener(v -> {
            String phone = etPhone.getText().toString().trim();

            // Only the length is checked, so any 10 characters are sent as typed.
            if (phone.length() == 10) {
                // API Hit karega mobile number check karne ke liye
                sendOtpRequest(phone);
            } else {
                Toast.makeText(this, "Please enter 10 digit number", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void sendOtpRequest(String phone) {
        String url = "https://bets.example/api/check_user_and_send_otp.php";
        JSONObject postData = new JSONObject();
        try {
            postData.put("mobile", phone);
        } catch (JSONException e) { e.printStackTrace(); }

        // JsonObjectRequest sends postData as the JSON body, not as form fields.
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, postData,
                response -> {
                    try {
                        // getBoolean throws JSONException when a key is missing or not boolean;
                        // the catch below only prints it, so the user sees nothing then.
                        if (response.getBoolean("success")) {
                            boolean userExists = response.getBoolean("exists");

                            if (userExists) {
                                // USER EXISTS: Send to OTP Screen for Login
                                Toast.makeText(this, "OTP Sent!", Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(Login.this, OTP_Verifay.class);
                                intent.putExtra("mobile", phone);
                                // This screen is not finished, so going back returns to phone
                                // entry.
                                startActivity(intent);
                            } else {
                                // USER NOT FOUND: Send to SignUp Screen
                                Toast.makeText(this, "User not found. Please Register.", Toast.LENGTH_SHORT).show();
                                Intent intent = new Intent(Login.this, SignUp.class);
                                intent.putExtra("mobile", phone);
                                startActivity(intent);
                            }
                        } else {
                            Toast.makeText(this, response.getString("message"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) { e.printStackTrace(); }
                },
                error -> Toast.makeText(this, "Network Error! Check Internet.", Toast.LENGTH_SHORT).show());

        App.requestQueue(this).add(jsonObjectRequest);
    }
}
