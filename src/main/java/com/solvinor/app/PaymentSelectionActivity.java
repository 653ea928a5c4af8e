/*
 * Shows the amount to pay, taken from the intent's amount extra, and forwards that same amount to
 * the manual or the automatic payment screen, depending on which card is tapped; back closes the
 * screen.
 */
package com.solvinor.app;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class PaymentSelectionActivity extends AppCompatActivity {

    private int amount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment_selection);

        // Defaults to 0 when the caller passes no amount, and that 0 is then shown and forwarded.
        amount = getIntent().getIntExtra("amount", 0);

        TextView tvAmount = findViewById(R.id.tvAmount);
        tvAmount.setText("Amount to Pay: ₹" + amount);

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());

        findViewById(R.id.cardManualPayment).setOnClickListener(v -> {
            Intent i = new Intent(this, ManualPaymentActivity.class);
            i.putExtra("amount", amount);
            startActivity(i);
        });

        findViewById(R.id.cardAutoPayment).setOnClickListener(v -> {
            Intent i = new Intent(this, AutoPaymentActivity.class);
            i.putExtra("amount", amount);
            startActivity(i);
        });
    }
}
