/*
 * Shows one read-only row per bet in the confirm dialog, with its digit, points and session, taken
 * straight from the list it was given.
 */
package com.solvinor.app;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class ConfirmBidAdapter extends RecyclerView.Adapter<ConfirmBidAdapter.ViewHolder> {

    /**
     * This holds the caller's list reference, so rows follow that list's current contents whenever
     * the view rebinds.
     */
    private final List<BetModel> betList;

    public ConfirmBidAdapter(List<BetModel> betList) {
        this.betList = betList;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The row is inflated with attachToRoot false because the RecyclerView attaches rows
        // itself. Each ViewHolder looks up its three text views once.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_bid_confirm_row, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        BetModel bet = betList.get(position);
        holder.tvDigit.setText(bet.getDigit());
        holder.tvPoints.setText(bet.getPoints());
        holder.tvType.setText(bet.getType());
    }

    @Override
    public int getItemCount() {
        return betList.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvDigit, tvPoints, tvType;
        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvDigit = itemView.findViewById(R.id.tvConfirmDigit);
            tvPoints = itemView.findViewById(R.id.tvConfirmPoints);
            tvType = itemView.findViewById(R.id.tvConfirmType);
        }
    }
}
