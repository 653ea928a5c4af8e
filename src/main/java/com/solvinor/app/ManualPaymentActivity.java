/*
 * Shows a manual deposit screen for the amount passed in the launching Intent. On open it fetches
 * the UPI ID, payee name, WhatsApp number, instructions and a QR image URL from the server and
 * fills the views with whatever is present. The fields upiId and whatsappNumber start with
 * defaults and are overwritten by that reply, so the copy and WhatsApp buttons use whichever value
 * is current when tapped. Submitting checks the typed transaction ID, posts it with the mobile,
 * the amount and a bearer token, and closes the screen on success.
 */
package com.solvinor.app;

import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ManualPaymentActivity extends AppCompatActivity {

    private EditText etTransactionId;
    private TextView tvUpiId;
    private TextView tvAmount;
    private TextView tvInstructions;

    private ImageView ivQrCode;

    private SessionManager sessionManager;
    /**
     * Read once from the "amount" extra, 0 when absent; it is shown on screen, embedded in the
     * WhatsApp text and posted as a string.
     */
    private int amount;

    /**
     * Used by the WhatsApp button until fetchPaymentInfo replaces it with the server's "whatsapp"
     * value.
     */
    private String whatsappNumber = "+910000000000";
    /**
     * Stays empty until the server returns a non-empty UPI ID, so copying before that puts an
     * empty string on the clipboard.
     */
    private String upiId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manual_payment);

        sessionManager = new SessionManager(this);
        amount = getIntent().getIntExtra("amount", 0);

        // Bind views
        etTransactionId = findViewById(R.id.etTransactionId);
        tvUpiId         = findViewById(R.id.tvUpiId);
        ivQrCode        = findViewById(R.id.ivQrCode);
        tvInstructions  = findViewById(R.id.tvInstructions);
        tvAmount        = findViewById(R.id.tvAmount);

        // Guarded so a layout without this view does not crash; the other optional views are
        // guarded the same way later.
        if (tvAmount != null) {
            tvAmount.setText("₹" + amount);
        }

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());


        // Fetch payment info from server
        fetchPaymentInfo();

        // Copy UPI ID
        findViewById(R.id.ivCopyUpi).setOnClickListener(v -> {
            ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("UPI ID", upiId);
            cm.setPrimaryClip(clip);
            Toast.makeText(this, "UPI ID Copied!", Toast.LENGTH_SHORT).show();
        });

        // Contact via WhatsApp
        findViewById(R.id.btnUpload).setOnClickListener(v -> {
            try {
                // The message text is in the app's own language and carries the amount and the
                // session mobile so the admin can match the payment.
                String msg = "Hello Admin, Maine Rs." + amount + " ka payment kiya hai. " +
                        "Mera mobile number: " + sessionManager.getMobile();
                // The plus sign is stripped for the link's phone parameter, e.g. "+910000000000"
                // becomes "910000000000", and Uri.encode keeps spaces and punctuation inside the
                // single text parameter.
                String url = "https://api.whatsapp.com/send?phone="
                        + whatsappNumber.replace("+", "") + "&text=" + Uri.encode(msg);
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            } catch (Exception e) {
                // Any exception from building or starting the intent, including no app able to
                // open the link, ends here with the same toast.
                Toast.makeText(this, "WhatsApp not installed", Toast.LENGTH_SHORT).show();
            }
        });

        // Submit
        findViewById(R.id.btnSubmit).setOnClickListener(v -> validateAndSubmit());

        findViewById(R.id.btnDownloadQr).setOnClickListener(v -> {
            downloadQrCode();
        });
    }

    /**
     * Sends an asynchronous GET through the shared queue from App; Volley delivers both callbacks
     * on the main thread, so views are updated directly. Each value is applied only when present
     * and non-empty, so missing keys leave the layout's own text and the field defaults.
     */
    private void fetchPaymentInfo() {
        String url = "https://server.example/api/get_payment_info.php";
        
        Log.d("ManualPayment", "Fetching payment info from: " + url);
        
        StringRequest req = new StringRequest(Request.Method.GET, url,
            response -> {
                try {
                    Log.d("ManualPayment", "Full Response: " + response);
                    JSONObject obj = new JSONObject(response);
                    
                    // Check status
                    boolean isSuccess = obj.optBoolean("status", false) || 
                                       obj.optBoolean("success", false) || 
                                       "true".equalsIgnoreCase(obj.optString("status")) || 
                                       "true".equalsIgnoreCase(obj.optString("success"));

                    // The reply counts as successful when "status" or "success" is a JSON true or
                    // the string "true" in any case, e.g. {"status":"TRUE"} or {"success":true};
                    // without a "data" object nothing changes.
                    if (isSuccess && obj.has("data")) {
                        JSONObject data = obj.getJSONObject("data");

                        // UPI Details
                        String apiUpi = data.optString("upi_id", data.optString("upi_details", ""));
                        String upiName = data.optString("upi_name", "");
                        // upi_id falls back to upi_details, then to empty; when a name is also
                        // sent it is shown on the line above the ID.
                        if (!apiUpi.isEmpty()) {
                            upiId = apiUpi;
                            if (tvUpiId != null) {
                                if (!upiName.isEmpty()) {
                                    tvUpiId.setText(upiName + "\n" + upiId);
                                } else {
                                    tvUpiId.setText(upiId);
                                }
                            }
                        }

                        // WhatsApp
                        whatsappNumber = data.optString("whatsapp", whatsappNumber);

                        // Instructions
                        String deposit_note = data.optString("deposit_note", "");
                        // deposit_note falls back to app_notice; when both are empty the
                        // instructions keep the text from the layout.
                        if (deposit_note.isEmpty()) {
                            deposit_note = data.optString("app_notice", "");
                        }
                        
                        if (tvInstructions != null && !deposit_note.isEmpty()) {
                            tvInstructions.setText(deposit_note);
                        }
                        // QR
                        String qrUrl = data.optString("qr_image", "");
                        Log.d("ManualPayment", "Found QR URL: " + qrUrl);
                        
                        if (!qrUrl.isEmpty() && ivQrCode != null) {
                            // Upgrade the URL to HTTPS
                            if (qrUrl.startsWith("http://")) {
                                qrUrl = qrUrl.replace("http://", "https://");
                            }

                            // Glide ties the load to this activity's lifecycle; skipping the disk
                            // and memory caches means a QR image changed on the server under the
                            // same URL is downloaded again, with the logo shown while loading and
                            // a system error icon on failure.
                            Glide.with(this)
                                 .load(qrUrl) 
                                 .diskCacheStrategy(DiskCacheStrategy.NONE) // Force fresh load
                                 .skipMemoryCache(true)
                                 .placeholder(R.drawable.jodi_logo)
                                 .error(android.R.drawable.stat_notify_error)
                                 .into(ivQrCode);
                            Log.d("ManualPayment", "Glide started loading: " + qrUrl);
                        } else {
                            Log.w("ManualPayment", "QR URL is empty or ivQrCode is null");
                        }
                    } else {
                        Log.e("ManualPayment", "API returned failure status or missing data");
                    }
                } catch (Exception e) {
                    // A reply that is not valid JSON is only logged; the screen keeps its
                    // defaults.
                    Log.e("ManualPayment", "JSON Parsing Error: " + e.getMessage());
                    e.printStackTrace();
                }
            },
            error -> {
                Log.e("ManualPayment", "Volley Error: " + error.toString());
                Toast.makeText(this, "Failed to load payment info", Toast.LENGTH_SHORT).show();
            });
        App.requestQueue(this).add(req);
    }

    /**
     * Trims the input first, so surrounding spaces count for nothing: "12345" is rejected as too
     * short while "123456" goes on to submitDepositRequest.
     */
    private void validateAndSubmit() {
        String txnId = etTransactionId.getText().toString().trim();
        if (txnId.isEmpty()) {
            etTransactionId.setError("UTR / Transaction ID enter karein");
            etTransactionId.requestFocus();
            return;
        }
        if (txnId.length() < 6) {
            etTransactionId.setError("Invalid Transaction ID — kam se kam 6 characters");
            return;
        }
        submitDepositRequest(txnId);
    }

    private void submitDepositRequest(String txnId) {
        // A non-cancelable progress dialog blocks repeat taps; both callbacks dismiss it before
        // anything else.
        ProgressDialog pd = new ProgressDialog(this);
        pd.setMessage("Submitting Request...");
        pd.setCancelable(false);
        pd.show();

        String url = "https://server.example/api/add_fund.php";
        StringRequest request = new StringRequest(Request.Method.POST, url,
            response -> {
                pd.dismiss();
                try {
                    JSONObject obj = new JSONObject(response);
                    // Here only a JSON boolean true under "status" or "success" is accepted;
                    // anything else shows the server's "message" or a default.
                    if (obj.optBoolean("status", false) || obj.optBoolean("success", false)) {
                        Toast.makeText(this, "Deposit request submitted! 30 minutes mein approve hoga.", Toast.LENGTH_LONG).show();
                        // Closing only on success leaves the user on this screen to correct the ID
                        // and retry after a failure.
                        finish();
                    } else {
                        Toast.makeText(this, obj.optString("message", "Submission Failed"), Toast.LENGTH_LONG).show();
                    }
                } catch (Exception e) {
                    Toast.makeText(this, "Response error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            },
            error -> {
                pd.dismiss();
                Toast.makeText(this, "Network Error. Internet check karein.", Toast.LENGTH_SHORT).show();
            }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> p = new HashMap<>();
                p.put("mobile",  sessionManager.getMobile());
                p.put("amount",  String.valueOf(amount));
                p.put("utr",     txnId);           
                p.put("txn_id",  txnId);
                p.put("type",    "manual");        
                return p;
            }
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> h = new HashMap<>();
                h.put("Authorization", "Bearer " + sessionManager.getApiToken());
                return h;
            }
        };
        App.requestQueue(this).add(request);
    }

    private void downloadQrCode() {
        // A missing view or an image view with no drawable stops the save with a toast.
        if (ivQrCode == null || ivQrCode.getDrawable() == null) {
            Toast.makeText(this, "QR Code abhi load nahi hua", Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            // Assumes the displayed drawable is a BitmapDrawable; any failure here or below,
            // including a failed cast, falls to the catch and its "QR save failed" toast.
            Bitmap bitmap = ((android.graphics.drawable.BitmapDrawable) ivQrCode.getDrawable()).getBitmap();
            // The millisecond timestamp gives each save its own name, so earlier saved copies are
            // not overwritten.
            String fileName = "jodi777_QR_" + System.currentTimeMillis() + ".jpg";
            java.io.OutputStream fos;

            // From Android 10 the image is added through MediaStore under Pictures with no file
            // path; older versions write the file straight into the public Pictures directory.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                android.content.ContentValues values = new android.content.ContentValues();
                values.put(android.provider.MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                values.put(android.provider.MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
                values.put(android.provider.MediaStore.MediaColumns.RELATIVE_PATH, android.os.Environment.DIRECTORY_PICTURES);

                Uri imageUri = getContentResolver().insert(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                fos = getContentResolver().openOutputStream(imageUri);
            } else {
                String imagesDir = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES).toString();
                File image = new File(imagesDir, fileName);
                fos = new java.io.FileOutputStream(image);
            }

            // try-with-resources closes the stream even if compress throws; quality 100 gives the
            // least JPEG loss.
            try (java.io.OutputStream out = fos) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            }

            Toast.makeText(this, "QR Code Gallery mein save ho gaya!", Toast.LENGTH_SHORT).show();

        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "QR save failed", Toast.LENGTH_SHORT).show();
        }
    }
}
