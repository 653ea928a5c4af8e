/*
 * Shows the bets from a list it shares with its owner, one row per bet with its digit, points and
 * session type. Remove taps are reported back through OnItemRemoveListener instead of changing the
 * list here; the owner removes the item and calls notifyDataSetChanged.
 */
package com.solvinor.app;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class PannaBetAdapter extends RecyclerView.Adapter<PannaBetAdapter.VH> {
    /**
     * This is the same list object the caller mutates; the adapter only reads from it.
     */
    private final List<BetModel> list;
    private final OnItemRemoveListener listener;
    public interface OnItemRemoveListener { void onRemove(int position); }

    public PannaBetAdapter(List<BetModel> list, OnItemRemoveListener listener) {
        this.list = list; this.listener = listener;
    }

    @NonNull @Override public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new VH(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_panna_bet, parent, false));
    }

    @Override public void onBindViewHolder(@NonNull VH holder, int pos) {
        BetModel item = list.get(pos);
        holder.tvDigit.setText(item.getDigit());
        holder.tvPoints.setText(item.getPoints());

        // Item row par hi Open/Close type dikhaya
        holder.tvType.setText(item.getType());

        // Passes the position captured when this row was bound, not one looked up at tap time.
        holder.btnRemove.setOnClickListener(v -> listener.onRemove(pos));
    }

    @Override public int getItemCount() { return list.size(); }

    static class VH extends RecyclerView.ViewHolder {
        TextView tvDigit, tvPoints, tvType;
        ImageView btnRemove;
        public VH(@NonNull View v) {
            super(v);
            tvDigit = v.findViewById(R.id.tvBetDigit);
            tvPoints = v.findViewById(R.id.tvBetPoints);
            tvType = v.findViewById(R.id.tvBetType);
            btnRemove = v.findViewById(R.id.btnRemove);
        }
    }
}
