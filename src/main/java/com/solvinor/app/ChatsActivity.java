/*
 * Fetches a chat number and a phone number once, when the screen opens. It keeps only their last
 * ten digits. Both buttons show a "please wait" toast until the matching number has loaded. The
 * chat button opens a wa.me link with the "91" country code added, and the call button opens the
 * dialer with "+91" added.
 */
package com.solvinor.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;

/**
 * Support chat: WhatsApp and call to the numbers get_main_games.php gives, as Home's buttons do.
 */
public class ChatsActivity extends AppCompatActivity {

    /**
     * Both stay empty if the fetch fails or the keys are missing, and the buttons treat empty as
     * not loaded yet.
     */
    private String whatsappNumber = "";
    private String phoneNumber = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chats);

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());

        findViewById(R.id.btnWhatsapp).setOnClickListener(v -> {
            if (whatsappNumber.isEmpty()) {
                Toast.makeText(this, "Please wait, loading contact info...", Toast.LENGTH_SHORT).show();
                return;
            }
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // With a loaded number 9876543210, this opens wa.me/919876543210 with "Hello" as
                // the prefilled text.
                intent.setData(Uri.parse("https://wa.me/91" + whatsappNumber + "?text=Hello"));
                // setPackage limits the intent to that one app. If it is not installed,
                // startActivity throws ActivityNotFoundException, which the catch below handles.
                intent.setPackage("com.whatsapp");
                startActivity(intent);
            } catch (Exception e) {
                // The fallback drops the package and the prefilled text, so any app that handles
                // https links can open it.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://wa.me/91" + whatsappNumber));
                startActivity(intent);
            }
        });

        findViewById(R.id.btnCall).setOnClickListener(v -> {
            if (phoneNumber.isEmpty()) {
                Toast.makeText(this, "Please wait, loading contact info...", Toast.LENGTH_SHORT).show();
                return;
            }
            // ACTION_DIAL only fills in the number in the dialer. The user still places the call,
            // so no call permission is needed.
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:+91" + phoneNumber));
            startActivity(intent);
        });

        fetchContactNumbers();
    }

    private void fetchContactNumbers() {
        String url = "https://app-portal.example/api/get_main_games.php";
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null,
                response -> {
                    // isNull is true for both a missing key and a JSON null, so either case leaves
                    // the field empty.
                    if (!response.isNull("whatsapp_number")) {
                        whatsappNumber = sanitizeNumber(response.optString("whatsapp_number"));
                    }
                    if (!response.isNull("phone_number")) {
                        phoneNumber = sanitizeNumber(response.optString("phone_number"));
                    }
                },
                error -> Toast.makeText(this, "Network error", Toast.LENGTH_SHORT).show());

        App.requestQueue(this).add(request);
    }

    // Keeps only digits and, if longer, the last 10 of them
    private String sanitizeNumber(String number) {
        // For example, "+91 98765-43210" becomes "919876543210", and because that is 12 digits,
        // only "9876543210" is kept.
        String clean = number.replaceAll("[^0-9]", "");
        if (clean.length() > 10) {
            return clean.substring(clean.length() - 10);
        }
        return clean;
    }
}
