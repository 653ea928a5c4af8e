/*
 * Shows the game-type picker for a Gali/Disawar market, together with the user's wallet balance.
 * It reads game_name, close_time and game_id from the launching intent, titles the screen, and
 * lists three fixed options in a two-column grid through GameOptionAdapter. The balance comes from
 * WalletManager and is redrawn in onResume, so it catches changes made while another screen was on
 * top.
 */
package com.solvinor.app;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class GaliDisawarPlayActivity extends AppCompatActivity {

    private WalletManager walletManager;
    private TextView tvWalletBalance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gali_disawar_play);

        walletManager = new WalletManager(this);
        tvWalletBalance = findViewById(R.id.tvWalletBalance);
        updateBalanceUI();

        String gameName = getIntent().getStringExtra("game_name");
        String closeTime = getIntent().getStringExtra("close_time");

        // A missing name extra falls back to a fixed title, which is also what gets passed to the
        // adapter.
        if (gameName == null)
            gameName = "GALI DISAWAR";
        // Without a game_id extra, -1 is passed on to the adapter unchanged.
        int gameId = getIntent().getIntExtra("game_id", -1);

        ((TextView) findViewById(R.id.tvGameTitle)).setText(gameName);

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());

        ((TextView) findViewById(R.id.tvStatusInfo))
                .setText("Betting Closes at: " + (closeTime != null ? closeTime : "--"));

        RecyclerView rvOptions = findViewById(R.id.rvOptions);
        rvOptions.setLayoutManager(new GridLayoutManager(this, 2));

        // The three options differ only in their label; each uses the same icon and a false flag.
        List<GameOptionModel> options = new ArrayList<>();
        options.add(new GameOptionModel("LEFT DIGIT", R.drawable.game_play, false));
        options.add(new GameOptionModel("RIGHT DIGIT", R.drawable.game_play, false));
        options.add(new GameOptionModel("JODI DIGITS", R.drawable.game_play, false));

        rvOptions
                .setAdapter(new GameOptionAdapter(this, options, gameName, "", closeTime, true, false, gameId));
    }

    private void updateBalanceUI() {
        // Shows whatever getWalletBalance returns, prefixed with the rupee sign.
        tvWalletBalance.setText("₹ " + walletManager.getWalletBalance());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs after onCreate's call too, so on first launch the balance is set twice, which does
        // no harm.
        updateBalanceUI();
    }
}
