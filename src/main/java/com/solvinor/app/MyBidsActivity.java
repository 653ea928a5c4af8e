/*
 * Each of six buttons starts one history screen with no extras. This hub stays on the back stack,
 * so pressing back in a history screen returns here, and its own back button finishes it.
 */
package com.solvinor.app;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * My Bids hub: opens the bid and win histories of the main, gali and starline games.
 */
public class MyBidsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_bids);

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());

        findViewById(R.id.btnGameBidHistory).setOnClickListener(v ->
                startActivity(new Intent(MyBidsActivity.this, GameBidHistoryActivity.class)));
        findViewById(R.id.btnGameWinHistory).setOnClickListener(v ->
                startActivity(new Intent(MyBidsActivity.this, GameWinHistoryActivity.class)));
        findViewById(R.id.btnGaliBidHistory).setOnClickListener(v ->
                startActivity(new Intent(MyBidsActivity.this, GaliDisawarBidHistoryActivity.class)));
        findViewById(R.id.btnGaliWinHistory).setOnClickListener(v ->
                startActivity(new Intent(MyBidsActivity.this, GaliWinHistoryActivity.class)));
        findViewById(R.id.btnStarlineBidHistory).setOnClickListener(v ->
                startActivity(new Intent(MyBidsActivity.this, StarlineBidHistoryActivity.class)));
        findViewById(R.id.btnStarlineWinHistory).setOnClickListener(v ->
                startActivity(new Intent(MyBidsActivity.this, StarlineWinHistoryActivity.class)));
    }
}
