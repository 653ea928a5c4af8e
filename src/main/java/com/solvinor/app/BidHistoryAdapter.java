/*
 * Shows a list of BidHistoryModel entries as item_bid_history rows, one row per list element. Each
 * row copies eight text fields into eight TextViews. ViewHolder looks the views up once per
 * inflated row, and onBindViewHolder only sets text.
 */
package com.solvinor.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class BidHistoryAdapter extends RecyclerView.Adapter<BidHistoryAdapter.ViewHolder> {

    private Context context;
    /**
     * The caller's list is kept by reference, not copied. Later changes to it appear only after
     * the adapter is notified.
     */
    private List<BidHistoryModel> bidList;

    public BidHistoryAdapter(Context context, List<BidHistoryModel> bidList) {
        this.context = context;
        this.bidList = bidList;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself. Passing parent still
        // gives the row the right layout params.
        View view = LayoutInflater.from(context).inflate(R.layout.item_bid_history, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        // position is always below getItemCount(), which is the current size of the same list.
        BidHistoryModel model = bidList.get(position);
        holder.tvGameName.setText(model.gameName);
        holder.tvBetNumber.setText(model.betNumber);
        holder.tvAmount.setText(model.amount);
        holder.tvSession.setText(model.session);
        holder.tvBetType.setText(model.betType);
        holder.tvDate.setText(model.date);
        holder.tvStatus.setText(model.status);
        holder.tvWinAmount.setText(model.winAmount);
    }

    @Override
    public int getItemCount() {
        return bidList.size();
    }

    /**
     * Holds the eight looked-up views so that rebinding a recycled row does not search the layout
     * again.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvGameName, tvBetNumber, tvAmount, tvSession, tvBetType, tvDate, tvStatus, tvWinAmount;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvGameName = itemView.findViewById(R.id.tvGameName);
            tvBetNumber = itemView.findViewById(R.id.tvBetNumber);
            tvAmount = itemView.findViewById(R.id.tvAmount);
            tvSession = itemView.findViewById(R.id.tvSession);
            tvBetType = itemView.findViewById(R.id.tvBetType);
            tvDate = itemView.findViewById(R.id.tvDate);
            tvStatus = itemView.findViewById(R.id.tvStatus);
            tvWinAmount = itemView.findViewById(R.id.tvWinAmount);
        }
    }
}
