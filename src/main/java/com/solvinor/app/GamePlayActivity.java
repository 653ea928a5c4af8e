/*
 * Shows the option grid for one game, reading the game name, open and close times and id from the
 * launching Intent. Defaults fill in a missing name or time. It compares the current device time
 * with today's open and close times to pick one of three states. Before open, every option is
 * listed; between open and close, options flagged requiresOpen are hidden and a warning is shown;
 * after close, the grid is replaced by the closed container. The wallet balance is refreshed in
 * onCreate and again on every onResume, so it reflects changes made on screens opened from here.
 */
package com.solvinor.app;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class GamePlayActivity extends AppCompatActivity {

   /**
    * These are the values returned by getGameState. STATE_OPEN_PASSED means now is at or after
    * open time but still before close time.
    */
   private static final int STATE_BEFORE_OPEN = 1;
   private static final int STATE_OPEN_PASSED = 2;
   private static final int STATE_CLOSE_PASSED = 3;

   private WalletManager walletManager;
   private TextView tvWalletBalance;

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_game_play);

      // Both fields are set before updateBalanceUI runs, because it skips the update while either
      // is null.
      walletManager = new WalletManager(this);
      tvWalletBalance = findViewById(R.id.tvWalletBalance);
      updateBalanceUI();

      String gameName = getIntent().getStringExtra("game_name");
      String openTime = getIntent().getStringExtra("open_time");
      String closeTime = getIntent().getStringExtra("close_time");
      int gameId = getIntent().getIntExtra("game_id", -1);

      // The defaults keep the screen usable when it is started without extras. Any supplied time
      // must fit the "hh:mm a" pattern used in getGameState, or the state falls back to
      // before-open.
      if (gameName == null) gameName = "GAME";
      if (openTime == null) openTime = "10:00 AM";
      if (closeTime == null) closeTime = "11:00 PM";

      TextView tvTitle = findViewById(R.id.tvGameTitle);
      tvTitle.setText(gameName);

      findViewById(R.id.btnBack).setOnClickListener(v -> finish());

      // The state is computed once here, so the screen does not change if the clock passes open or
      // close time while it stays visible.
      int gameState = getGameState(openTime, closeTime);

      TextView statusInfo = findViewById(R.id.tvStatusInfo);
      LinearLayout closedContainer = findViewById(R.id.closedContainer);
      RecyclerView rvOptions = findViewById(R.id.rvOptions);

      if (gameState == STATE_CLOSE_PASSED) {
         rvOptions.setVisibility(View.GONE);
         statusInfo.setVisibility(View.GONE);
         closedContainer.setVisibility(View.VISIBLE);
         // The early return leaves rvOptions with no layout manager or adapter; it is hidden, so
         // nothing is drawn.
         return;
      }

      if (gameState == STATE_OPEN_PASSED) {
         statusInfo.setVisibility(View.VISIBLE);
         statusInfo.setText("⚠ OPEN time closed. Only CLOSE bids are allowed now.");
         // The colors are ARGB ints: opaque red for the warning here and opaque green for the
         // times line below.
         statusInfo.setTextColor(0xFFE44B4B);
      } else {
         statusInfo.setVisibility(View.VISIBLE);
         statusInfo.setText("OPEN: " + openTime + "   |   CLOSE: " + closeTime);
         statusInfo.setTextColor(0xFF11C95D);
      }

      // Build option list, dropping OPEN-only options once open time has passed
      List<GameOptionModel> allOptions = buildAllOptions();
      List<GameOptionModel> availableOptions = new ArrayList<>();

      for (GameOptionModel item : allOptions) {
         // Example: after open time, "JODI DIGITS" (requiresOpen true) is skipped while "SINGLE"
         // (false) stays. Before open, nothing is skipped.
         if (gameState == STATE_OPEN_PASSED && item.requiresOpen) continue;
         availableOptions.add(item);
      }

      rvOptions.setLayoutManager(new GridLayoutManager(this, 2));
      // A two-column grid. Both flags are passed as false, so every screen started from here
      // receives is_gali and is_starline as false.
      rvOptions.setAdapter(new GameOptionAdapter(this, availableOptions, gameName, openTime, closeTime, false, false, gameId));
   }

   @Override
   protected void onResume() {
      super.onResume();
      updateBalanceUI();
   }

   private void updateBalanceUI() {
      if (tvWalletBalance != null && walletManager != null) {
         // Fills the wallet_balance_format string resource with the balance from WalletManager.
         tvWalletBalance.setText(getString(R.string.wallet_balance_format, walletManager.getWalletBalance()));
      }
   }

   /**
    * Parses both times with the 12-hour English pattern "hh:mm a". It then copies only their hour
    * and minute onto today's date, with seconds zeroed, so they can be compared with the full
    * current time. Example: open "10:00 AM", close "11:00 PM" and now 14:30 gives not before 10:00
    * but before 23:00, so STATE_OPEN_PASSED. A close time earlier than the open time is also
    * placed on today, so any moment after open returns STATE_CLOSE_PASSED. A parse failure returns
    * STATE_BEFORE_OPEN, which lists every option.
    */
   private int getGameState(String openTime, String closeTime) {
      try {
         SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
         Date open = sdf.parse(openTime);
         Date close = sdf.parse(closeTime);

         java.util.Calendar calNow = java.util.Calendar.getInstance();
         java.util.Calendar calOpen = java.util.Calendar.getInstance();
         java.util.Calendar calClose = java.util.Calendar.getInstance();

         calOpen.setTime(open);
         calOpen.set(calNow.get(java.util.Calendar.YEAR), calNow.get(java.util.Calendar.MONTH), calNow.get(java.util.Calendar.DAY_OF_MONTH),
                 calOpen.get(java.util.Calendar.HOUR_OF_DAY), calOpen.get(java.util.Calendar.MINUTE), 0);

         calClose.setTime(close);
         calClose.set(calNow.get(java.util.Calendar.YEAR), calNow.get(java.util.Calendar.MONTH), calNow.get(java.util.Calendar.DAY_OF_MONTH),
                 calClose.get(java.util.Calendar.HOUR_OF_DAY), calClose.get(java.util.Calendar.MINUTE), 0);

         Date nowOnly = calNow.getTime();
         Date openOnly = calOpen.getTime();
         Date closeOnly = calClose.getTime();

         // At exactly the open time, before() is false, so the open state applies from that minute
         // on; the same holds at close.
         if (nowOnly.before(openOnly)) {
            return STATE_BEFORE_OPEN;
         } else if (nowOnly.before(closeOnly)) {
            return STATE_OPEN_PASSED;
         } else {
            return STATE_CLOSE_PASSED;
         }
      } catch (Exception e) {
         e.printStackTrace();
         return STATE_BEFORE_OPEN;
      }
   }

   /**
    * A fixed catalogue of 23 options in grid order, all with the same icon. Each name must match a
    * branch in GameOptionAdapter's click handler exactly. The third argument marks options removed
    * once open time has passed.
    */
   private List<GameOptionModel> buildAllOptions() {
      List<GameOptionModel> options = new ArrayList<>();
      options.add(new GameOptionModel("SINGLE", R.drawable.game_play, false));
      options.add(new GameOptionModel("SINGLE BULK DIGITS", R.drawable.game_play, false));
      options.add(new GameOptionModel("JODI DIGITS", R.drawable.game_play, true));
      options.add(new GameOptionModel("JODI BULK", R.drawable.game_play, true));
      options.add(new GameOptionModel("SINGLE PANNA", R.drawable.game_play, false));
      options.add(new GameOptionModel("SINGLE PANNA BULK", R.drawable.game_play, false));
      options.add(new GameOptionModel("DOUBLE PANNA", R.drawable.game_play, false));
      options.add(new GameOptionModel("DOUBLE PANNA BULK", R.drawable.game_play, false));
      options.add(new GameOptionModel("TRIPLE PANNA", R.drawable.game_play, false));
      options.add(new GameOptionModel("TRIPLE PANNA BULK", R.drawable.game_play, false));
      options.add(new GameOptionModel("PANEL GROUP", R.drawable.game_play, false));
      options.add(new GameOptionModel("RED BRACKET", R.drawable.game_play, true));
      options.add(new GameOptionModel("SP DP TP", R.drawable.game_play, false));
      options.add(new GameOptionModel("CHOICE PANNA", R.drawable.game_play, false));
      options.add(new GameOptionModel("SP MOTOR", R.drawable.game_play, false));
      options.add(new GameOptionModel("DP MOTOR", R.drawable.game_play, false));
      options.add(new GameOptionModel("GROUP JODI", R.drawable.game_play, true));
      options.add(new GameOptionModel("DIGIT PANEL", R.drawable.game_play, true));
      options.add(new GameOptionModel("ODD EVEN", R.drawable.game_play, true));
      options.add(new GameOptionModel("TWO DIGIT PANEL", R.drawable.game_play, true));
      options.add(new GameOptionModel("HALF SANGAM A", R.drawable.game_play, true));
      options.add(new GameOptionModel("HALF SANGAM B", R.drawable.game_play, true));
      options.add(new GameOptionModel("FULL SANGAM", R.drawable.game_play, true));
      return options;
   }
}
