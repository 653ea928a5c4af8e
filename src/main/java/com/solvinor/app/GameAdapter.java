/*
 * Binds market rows from GameModel into item_game views and sends taps to the right screen. For a
 * running market, the play button opens GaliDisawarPlayActivity when the constructor's context is
 * a GaliDisawarActivity, and GamePlayActivity otherwise. It passes id, name, open and close times
 * and an is_gali flag; a closed market only shows a toast. The chart button opens ChartsActivity
 * by market name, and tapping anywhere on the row acts like the play button.
 */
package com.solvinor.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class GameAdapter extends RecyclerView.Adapter<GameAdapter.ViewHolder> {

    /**
     * The adapter holds the caller's list by reference, so the caller must notify the adapter
     * after changing it.
     */
    private final List<GameModel> gameList;
    /**
     * This context starts the activities and also decides, by its type, which play screen is
     * opened.
     */
    private final Context context;

    public GameAdapter(List<GameModel> gameList, Context context) {
        this.gameList = gameList;
        this.context = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflate the game item layout
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_game, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Listeners are set again on every bind because holders are recycled across positions.
        // Each lambda captures the game for the current position.
        GameModel game = gameList.get(position);

        holder.tvName.setText(game.gameName);
        holder.tvResult.setText(game.resultNumber);
        holder.tvStatus.setText(game.statusText);
        
        // Set fetched times
        holder.tvOpen.setText("OPEN BIDS: " + game.openTime);
        holder.tvClose.setText("CLOSE BIDS: " + game.closeTime);

        // Based on isRunning, change status icon and colour
        if (game.isRunning) {
            holder.ivPlay.setImageResource(R.drawable.game_play);
            // Colours are ARGB ints with full alpha (0xFF), so the text is opaque.
            holder.tvStatus.setTextColor(0xFF4CAF50); // Green
        } else {
            holder.ivPlay.setImageResource(R.drawable.play_off);
            holder.tvStatus.setTextColor(0xFFE44B4B); // Red
        }

        // Handle play button click
        holder.ivPlay.setOnClickListener(v -> {
            if (game.isRunning) {
                android.content.Intent intent;
                // The host screen, not the game data, chooses between the Gali and regular play
                // flows.
                if (context instanceof GaliDisawarActivity) {
                    intent = new android.content.Intent(context, GaliDisawarPlayActivity.class);
                    intent.putExtra("is_gali", true);
                } else {
                    intent = new android.content.Intent(context, GamePlayActivity.class);
                    intent.putExtra("is_gali", false);
                }
                // The extra keys are the ones GaliDisawarPlayActivity reads: game_id, game_name
                // and close_time.
                intent.putExtra("game_id", game.id);
                intent.putExtra("game_name", game.gameName);
                intent.putExtra("open_time", game.openTime);
                intent.putExtra("close_time", game.closeTime);
                context.startActivity(intent);
            } else {
                // Closed markets stay tappable but only explain why play is blocked.
                android.widget.Toast.makeText(context, game.gameName + " is closed for today", android.widget.Toast.LENGTH_SHORT).show();
            }
        });

        // Handle chart click
        holder.btnChart.setOnClickListener(v -> {
            android.content.Intent intent = new android.content.Intent(context, ChartsActivity.class);
            intent.putExtra("market_name", game.gameName);
            context.startActivity(intent);
        });

        // Also make the entire row clickable
        holder.itemView.setOnClickListener(v -> holder.ivPlay.performClick());
    }

    @Override
    public int getItemCount() {
        return gameList.size();
    }

    /**
     * Looks up the row's child views once per inflated view, so binding doesn't repeat
     * findViewById.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvName, tvResult, tvStatus, tvOpen, tvClose, btnChart;
        ImageView ivPlay;

        public ViewHolder(View itemView) {
            super(itemView);
            tvName = itemView.findViewById(R.id.tvGameName);
            tvResult = itemView.findViewById(R.id.tvGameResult);
            tvStatus = itemView.findViewById(R.id.tvGameStatus);
            tvOpen = itemView.findViewById(R.id.tvOpenTime);
            tvClose = itemView.findViewById(R.id.tvCloseTime);
            ivPlay = itemView.findViewById(R.id.ivPlayBtn);
            btnChart = itemView.findViewById(R.id.btnChart);
        }
    }
}
