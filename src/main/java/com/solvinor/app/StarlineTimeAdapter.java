/*
 * Binds each starline time slot to a row showing its time, result and running state. Tapping a
 * running slot opens StarlinePlayActivity with the slot's id, a title built from its time and the
 * time itself as the open time. Tapping a closed slot shows only a toast. The adapter reads the
 * list it was given and keeps no other state.
 */
package com.solvinor.app;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class StarlineTimeAdapter extends RecyclerView.Adapter<StarlineTimeAdapter.ViewHolder> {

    private final Context context;
    private final List<StarlineTimeModel> list;

    public StarlineTimeAdapter(Context context, List<StarlineTimeModel> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_starline_time, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        StarlineTimeModel m = list.get(position);
        holder.tvTime.setText(m.time);
        holder.tvResult.setText(m.result);
        // Both the label and its colour come from isRunning; the colours are opaque ARGB values.
        holder.tvStatus.setText(m.isRunning ? "RUNNING NOW" : "CLOSED");
        holder.tvStatus.setTextColor(m.isRunning ? 0xFF11C95D : 0xFFE44B4B);

        // The listener captures this row's model, so a recycled holder always gets a fresh
        // listener with its new slot. Example: time "10:00 AM" opens the play screen titled
        // "STARLINE 10:00 AM" with open_time "10:00 AM".
        holder.btnPlay.setOnClickListener(v -> {
            if (!m.isRunning) {
                Toast.makeText(context, "Game is Closed", Toast.LENGTH_SHORT).show();
                return;
            }
            Intent i = new Intent(context, StarlinePlayActivity.class);
            i.putExtra("game_id",   m.id);
            i.putExtra("game_name", "STARLINE " + m.time);
            i.putExtra("open_time", m.time);
            i.putExtra("is_starline", true);
            i.putExtra("is_gali", false);
            context.startActivity(i);
        });
    }

    @Override
    public int getItemCount() { return list.size(); }

    /**
     * Looks up the row views once when the holder is created, so binding only sets text, colours
     * and the click handler.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvTime, tvResult, tvStatus;
        LinearLayout btnPlay;

        ViewHolder(View v) {
            super(v);
            tvTime   = v.findViewById(R.id.tvTime);
            tvStatus = v.findViewById(R.id.tvStatus);
            tvResult = v.findViewById(R.id.tvResult);
            btnPlay  = v.findViewById(R.id.btnPlayGame);
        }
    }
}
