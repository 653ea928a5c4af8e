/*
 * Lets the user ask the server to pay out money from their wallet. On create and on every resume
 * it shows the locally stored balance and reloads the withdrawal settings into the fields below,
 * which the submit checks read. Submit validates the amount in a fixed order, then looks up the
 * user's bank and UPI details. Only when one of them is complete does it post the withdrawal. A
 * successful reply updates the local balance and closes the screen.
 */
package com.solvinor.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class WithdrawFundActivity extends AppCompatActivity {

    private TextView tvAvailableBalance, tvUserName, tvUserPhone, tvMinWithdrawNote;
    private EditText etAmount;
    private WalletManager walletManager;
    private SessionManager sessionManager;

    // ── Settings dynamic — server se aaingi ──
    private int     minWithdraw        = 500;
    /**
     * These defaults apply until a settings reply succeeds and stay after a failed fetch. The
     * fetch sets the minimum, the open flag and the timings but never maxWithdraw, so the upper
     * limit is always 50000.
     */
    private int     maxWithdraw        = 50000;
    /**
     * When false, submit stops at its first check, before the amount is even read.
     */
    private boolean withdrawalOpen     = true;
    private String  openTimeDisplay    = "10:00 AM";
    private String  closeTimeDisplay   = "10:00 PM";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_withdraw_fund);

        walletManager  = new WalletManager(this);
        sessionManager = new SessionManager(this);

        etAmount           = findViewById(R.id.etAmount);
        tvAvailableBalance = findViewById(R.id.tvAvailableBalance);
        tvUserName         = findViewById(R.id.tvUserName);
        tvUserPhone        = findViewById(R.id.tvUserPhone);
        tvMinWithdrawNote  = findViewById(R.id.tvMinWithdrawNote);

        // The null checks let the screen work with layouts that leave these views out.
        if (tvUserName != null)  tvUserName.setText(sessionManager.getName());
        if (tvUserPhone != null) tvUserPhone.setText(sessionManager.getMobile());

        updateBalanceUI();
        fetchWithdrawLimits();   // ← API se dynamic limits fetch karo

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        findViewById(R.id.btnSubmit).setOnClickListener(this::onSubmitClick);
    }

    // ── Server se withdrawal limits fetch karo ────────────────────────────────
    private void fetchWithdrawLimits() {
        StringRequest req = new StringRequest(
                Request.Method.GET,
            "https://lucky-games.example/api/get_payment_info.php",
                response -> {
                    try {
                        org.json.JSONObject obj = new org.json.JSONObject(response);
                        // The reply is used only when either flag is true; otherwise the fields
                        // and the note keep their current values.
                        if (obj.optBoolean("status", false) || obj.optBoolean("success", false)) {
                            // getJSONObject throws when data is missing, which goes to the catch
                            // before any field changes.
                            org.json.JSONObject data = obj.getJSONObject("data");

                            // Each optX falls back to the same default as the field's initial
                            // value. A reply missing a key therefore resets that setting to its
                            // default rather than keeping a value fetched earlier.
                            minWithdraw      = data.optInt("min_withdrawal", 500);
                            withdrawalOpen   = data.optBoolean("withdrawal_is_open", true);
                            openTimeDisplay  = data.optString("withdrawal_open_time_display", "10:00 AM");
                            closeTimeDisplay = data.optString("withdrawal_close_time_display", "10:00 PM");

                            if (tvMinWithdrawNote != null) {
                                if (withdrawalOpen) {
                                    tvMinWithdrawNote.setText("✅ Open | Min: ₹" + minWithdraw
                                            + " | Timing: " + openTimeDisplay
                                            + " - " + closeTimeDisplay);
                                    tvMinWithdrawNote.setTextColor(0xFF4CAF50);
                                } else {
                                    tvMinWithdrawNote.setText("🔴 Band hai | Opens: " + openTimeDisplay
                                            + " | Closes: " + closeTimeDisplay);
                                    tvMinWithdrawNote.setTextColor(0xFFF44336);
                                }
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                },
                error -> {
                    // Error pe defaults chalenge
                }
        );
        App.requestQueue(this).add(req);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Both are reloaded on resume because the stored balance can change on other screens, and
        // the open flag and timings come fresh from the server each time.
        updateBalanceUI();
        fetchWithdrawLimits();  // ← har baar fresh limits lao
    }

    private void updateBalanceUI() {
        if (tvAvailableBalance != null && walletManager != null) {
            int balance = walletManager.getWalletBalance();
            // The balance is an int, so the decimals always print as .00; 250 shows as ₹250.00.
            tvAvailableBalance.setText(String.format(Locale.getDefault(), "₹%d.00", balance));
        }
    }

    private void onSubmitClick(View v) {
        // ── Time check ──
        if (!withdrawalOpen) {
            Toast.makeText(this,
                "Withdrawal abhi band hai.\nTiming: " + openTimeDisplay + " - " + closeTimeDisplay,
                Toast.LENGTH_LONG).show();
            return;
        }

        String amountStr = etAmount.getText().toString().trim();
        if (amountStr.isEmpty()) {
            Toast.makeText(this, "Amount enter karein", Toast.LENGTH_SHORT).show();
            etAmount.requestFocus();
            return;
        }

        int amount;
        // parseInt rejects non-numeric or out-of-range text, such as 12.5 or 3000000000, which
        // shows Invalid amount.
        try { amount = Integer.parseInt(amountStr); }
        catch (NumberFormatException e) {
            Toast.makeText(this, "Invalid amount", Toast.LENGTH_SHORT).show();
            return;
        }

        // Both bounds are inclusive: with min 500 and max 50000, the amounts 500 and 50000 pass,
        // while 499 and 50001 do not.
        if (amount < minWithdraw) {
            Toast.makeText(this, "Minimum withdrawal ₹" + minWithdraw, Toast.LENGTH_SHORT).show();
            return;
        }
        if (amount > maxWithdraw) {
            Toast.makeText(this, "Maximum withdrawal ₹" + maxWithdraw, Toast.LENGTH_SHORT).show();
            return;
        }
        // Checked against the locally stored balance only.
        if (walletManager.getWalletBalance() < amount) {
            Toast.makeText(this, "Insufficient balance", Toast.LENGTH_SHORT).show();
            return;
        }

        // Passing every check still sends nothing yet; the withdrawal POST only follows a
        // successful details lookup.
        checkBankDetailsAndSubmit(amount);
    }

    private void checkBankDetailsAndSubmit(int amount) {
        String url = "https://lucky-games.example/api/get_user_details.php?mobile=" + sessionManager.getMobile();
        StringRequest request = new StringRequest(Request.Method.GET, url,
                response -> {
                    try {
                        org.json.JSONObject json = new org.json.JSONObject(response);
                        if (json.optBoolean("status", false) || json.optBoolean("success", false)) {
                            org.json.JSONObject data = json.getJSONObject("data");
                            String upiId     = data.optString("upi_id", "").trim();
                            String upiNumber = data.optString("upi_number", "").trim();
                            String accNum    = data.optString("account_number", "").trim();
                            String ifscCode  = data.optString("ifsc_code", "").trim();
                            // A bank account counts only when both the account number and the IFSC
                            // are filled; UPI counts when either the id or the number is filled.
                            boolean hasBank  = !accNum.isEmpty() && !ifscCode.isEmpty();
                            boolean hasUpi   = !upiId.isEmpty() || !upiNumber.isEmpty();

                            if (!hasBank && !hasUpi) {
                                Toast.makeText(this, "Pehle Bank/UPI details add karein!", Toast.LENGTH_LONG).show();
                                Intent i = new Intent(WithdrawFundActivity.this, BankDetailsActivity.class);
                                startActivity(i);
                            } else {
                                // UPI is chosen when both exist, and the UPI id is chosen over the
                                // number. Example: an empty upi_id with a filled upi_number sends
                                // the number.
                                String method = hasUpi ? "upi" : "bank";
                                String detail = hasUpi ? (upiId.isEmpty() ? upiNumber : upiId) : accNum;
                                // ifscCode is passed for UPI too, but only the bank branch of
                                // getParams sends it.
                                submitWithdrawalToServer(amount, method, detail, ifscCode);
                            }
                        } else {
                            // A lookup the server marks as failed is treated like missing details
                            // and opens BankDetailsActivity.
                            Toast.makeText(this, "Please add bank details first", Toast.LENGTH_SHORT).show();
                            startActivity(new Intent(this, BankDetailsActivity.class));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(this, "Error checking bank details", Toast.LENGTH_SHORT).show();
                    }
                },
                error -> Toast.makeText(this, "Network error checking bank details", Toast.LENGTH_SHORT).show()
        );
        App.requestQueue(this).add(request);
    }

    private void submitWithdrawalToServer(int amount, String paymentMethod, String detail, String ifsc) {
        String url = "https://lucky-games.example/api/withdraw_fund.php";
        String mobile = sessionManager.getMobile();

        StringRequest request = new StringRequest(Request.Method.POST, url,
                response -> {
                    try {
                        org.json.JSONObject json = new org.json.JSONObject(response);
                        if (json.optBoolean("status", false) || json.optBoolean("success", false)) {
                            org.json.JSONObject data = json.optJSONObject("data");
                            if (data != null) {
                                // wallet_balance is read as a double and cast, which drops any
                                // fraction (1249.75 becomes 1249). Without that key, the local
                                // balance minus the amount is used.
                                int newBalance = (int) data.optDouble("wallet_balance",
                                        walletManager.getWalletBalance() - amount);
                                walletManager.setBalance(newBalance);
                            } else {
                                // Without a data object the local balance is reduced directly, and
                                // withdrawFunds leaves it unchanged when it is below the amount.
                                walletManager.withdrawFunds(amount);
                            }
                            updateBalanceUI();
                            Toast.makeText(this,
                                "Withdrawal request submitted! 24 hours mein process hoga.",
                                Toast.LENGTH_LONG).show();
                            finish();
                        } else {
                            // On a refused request the local balance is left untouched and the
                            // screen stays open.
                            Toast.makeText(this, json.optString("message", "Request failed"), Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(this, "Error: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                },
                error -> Toast.makeText(this, "Network error! Check internet.", Toast.LENGTH_SHORT).show()
        ) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("mobile",         mobile);
                params.put("amount",         String.valueOf(amount));
                params.put("payment_method", paymentMethod);
                if (paymentMethod.equals("upi")) {
                    // When the UPI number was chosen, it is sent under upi_id as well.
                    params.put("upi_id", detail);
                } else {
                    params.put("account_number", detail);
                    params.put("ifsc_code",      ifsc);
                }
                return params;
            }
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                // The same bearer token from the session is sent as on the bid requests.
                headers.put("Authorization", "Bearer " + sessionManager.getApiToken());
                return headers;
            }
        };
        App.requestQueue(this).add(request);
    }
}
