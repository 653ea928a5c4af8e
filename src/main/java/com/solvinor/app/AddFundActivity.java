/*
 * Reads a whole-number amount and passes it as the int extra "amount" to PaymentSelectionActivity.
 * Blank, non-numeric, zero and negative entries all stop with the same toast.
 */
package com.solvinor.app;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

public class AddFundActivity extends AppCompatActivity {

    private EditText etAmount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_fund);

        etAmount = findViewById(R.id.etAmount);

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());

        findViewById(R.id.btnProceed).setOnClickListener(v -> {
            int amount;
            // A parse failure (blank text, letters, or a value past int range) becomes 0, so the
            // check below rejects it the same way as a zero or negative amount. For example, "abc"
            // gives 0 and shows the toast.
            try { amount = Integer.parseInt(etAmount.getText().toString().trim()); }
            catch (NumberFormatException e) { amount = 0; }
            if (amount <= 0) {
                Toast.makeText(this, "Please enter a valid amount", Toast.LENGTH_SHORT).show();
                return;
            }
            Intent i = new Intent(this, PaymentSelectionActivity.class);
            i.putExtra("amount", amount);
            startActivity(i);
        });
    }
}
