/*
 * Funds hub screen. Its cards open the add, withdraw, bank details and deposit/withdraw history
 * screens, and the bottom navigation links to the other main screens. The wallet label is
 * refreshed from WalletManager on every onResume, so returning from another screen shows the
 * current stored balance. A window insets listener keeps the bottom navigation above the system
 * bars.
 */
package com.solvinor.app;

import android.content.Intent;
import android.os.Bundle;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

public class FundsActivity extends AppCompatActivity {

    private WalletManager walletManager;
    private TextView tvWalletBalance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_funds);

        walletManager = new WalletManager(this);
        tvWalletBalance = findViewById(R.id.tvWalletBalance);

        // Keep the bottom navigation above the system bars
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.bottomNavContainer), (v, windowInsets) -> {
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            // Leave a 1dp gap above the system bars
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) v.getLayoutParams();
            // 1dp is converted to pixels by screen density and truncated: density 2.75 gives 2px.
            int navGapPx = (int) (1 * getResources().getDisplayMetrics().density);
            // The margin is the system bar inset plus the gap, recomputed whenever insets are
            // dispatched. The cast requires the container's parent to be a RelativeLayout.
            params.bottomMargin = insets.bottom + navGapPx;
            v.setLayoutParams(params);
            // The insets are returned unconsumed so other views still receive them.
            return windowInsets;
        });

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());

        findViewById(R.id.cardAddFund).setOnClickListener(v -> 
            startActivity(new Intent(FundsActivity.this, AddFundActivity.class)));

        findViewById(R.id.cardWithdrawFund).setOnClickListener(v -> 
            startActivity(new Intent(FundsActivity.this, WithdrawFundActivity.class)));

        findViewById(R.id.cardBankDetails).setOnClickListener(v -> 
            startActivity(new Intent(FundsActivity.this, BankDetailsActivity.class)));

        findViewById(R.id.cardDepositHistory).setOnClickListener(v -> 
            startActivity(new Intent(FundsActivity.this, DepositHistoryActivity.class)));
        findViewById(R.id.cardWithdrawHistory).setOnClickListener(v -> 
            startActivity(new Intent(FundsActivity.this, WithdrawHistoryActivity.class)));

        findViewById(R.id.my_bids).setOnClickListener(v -> 
            startActivity(new Intent(FundsActivity.this, MyBidsActivity.class)));
            
        findViewById(R.id.passbook).setOnClickListener(v -> 
            startActivity(new Intent(FundsActivity.this, GuessNumberActivity.class)));
            
        findViewById(R.id.home).setOnClickListener(v -> {
            Intent i = new Intent(FundsActivity.this, Home.class);
            // CLEAR_TOP brings back an existing Home below this screen, and finish removes Funds
            // from the back stack.
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
            finish();
        });

        // This screen is already Funds, so the tab only shows a toast.
        findViewById(R.id.funds).setOnClickListener(v -> {
            Toast.makeText(FundsActivity.this, "You are on Funds", Toast.LENGTH_SHORT).show();
        });

        findViewById(R.id.chats).setOnClickListener(v -> 
            startActivity(new Intent(FundsActivity.this, ChatsActivity.class)));


    }

    @Override
    protected void onResume() {
        super.onResume();
        updateBalanceUI();
    }

    private void updateBalanceUI() {
        // Guards against the label or manager not being set yet.
        if (tvWalletBalance != null && walletManager != null) {
            tvWalletBalance.setText(getString(R.string.wallet_balance_format, walletManager.getWalletBalance()));
        }
    }
}
