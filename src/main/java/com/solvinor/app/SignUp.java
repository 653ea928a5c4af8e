/*
 * Collects a username, mobile and PIN, asks the server to send a signup OTP to that mobile, and on
 * success opens OTP_Verifay with all three values plus an isNewUser flag set to true. Only the
 * mobile goes into the request body; the username and PIN travel onward in the intent, so the next
 * screen receives them unchanged. The mobile field starts with the "mobile" extra of the intent
 * that opened this screen.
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

public class SignUp extends AppCompatActivity {

    EditText etUsername, etMobile, etPin;
    Button btnSignup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_up);

        etUsername = findViewById(R.id.etUsername);
        etMobile = findViewById(R.id.etMobile);
        etPin = findViewById(R.id.etPin);
        etMobile.setText(getIntent().getStringExtra("mobile"));
        btnSignup = findViewById(R.id.btnSignup);

        btnSignup.setOnClickListener(v -> {
            String username = etUsername.getText().toString().trim();
            String mobile = etMobile.getText().toString().trim();
            String pin = etPin.getText().toString().trim();

            // Only lengths are checked, after trimming: "98765 43210" is 11 characters and is
            // rejected, while any 10 characters or 4 characters of any kind pass.
            if (username.isEmpty() || mobile.length() != 10 || pin.length() != 4) {
                Toast.makeText(this, "Please enter all details correctly", Toast.LENGTH_SHORT).show();
                return;
            }

            sendOtpRequest(username, mobile, pin);
        });
    }

    private void sendOtpRequest(String username, String mobile, String pin) {
        JSONObject json = new JSONObject();
        try {
            // If put ever threw here, the request below would still be sent, with an empty object
            // as its body.
            json.put("mobile", mobile);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JsonObjectRequest request = new JsonObjectRequest(
                Request.Method.POST,
                "https://api.betting.example/api/send_signup_otp.php",
                json,
                response -> {
                    try {
                        // getBoolean throws when "success" is missing or not a boolean; the catch
                        // below only prints the trace, so the user then sees no message.
                        if(response.getBoolean("success")) {
                            Toast.makeText(this, "OTP Sent to " + mobile, Toast.LENGTH_SHORT).show();
                            Intent i = new Intent(this, OTP_Verifay.class);
                            i.putExtra("username", username);
                            i.putExtra("mobile", mobile);
                            i.putExtra("pin", pin);
                            i.putExtra("isNewUser", true);
                            startActivity(i);
                        } else {
                            Toast.makeText(this, response.getString("message"), Toast.LENGTH_SHORT).show();
                        }
                    } catch (JSONException e) { e.printStackTrace(); }
                },
                error -> Toast.makeText(this, "Server Error!", Toast.LENGTH_SHORT).show()
        );
        // The request joins the app-wide queue; Volley runs both listeners on the main thread,
        // which lets them show toasts and start the activity directly.
        App.requestQueue(this).add(request);
    }
}
