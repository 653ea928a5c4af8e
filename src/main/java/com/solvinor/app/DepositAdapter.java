/*
 * Binds DepositModel entries to deposit rows and colours each row's status chip by keywords found
 * in the status text. The list comes from the caller and is read on every bind, so the caller
 * refills it and notifies.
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

public class DepositAdapter extends RecyclerView.Adapter<DepositAdapter.DepositViewHolder> {

    private Context context;
    /**
     * This holds the caller's list, not a copy. DepositHistoryActivity clears and refills this
     * same object.
     */
    private List<DepositModel> depositList;

    public DepositAdapter(Context context, List<DepositModel> depositList) {
        this.context = context;
        this.depositList = depositList;
    }

    @NonNull
    @Override
    public DepositViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.item_deposit, parent, false);
        return new DepositViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull DepositViewHolder holder, int position) {
        DepositModel model = depositList.get(position);
        holder.tvDateTime.setText(model.getDateTime());
        holder.tvStatus.setText(model.getStatus());
        holder.tvAmount.setText(model.getAmount());
        holder.tvOrderId.setText(model.getOrderId());
        holder.tvType.setText(model.getType());
        holder.tvConfirmTime.setText(model.getConfirmTime());

        // Status Chip Background colors logic
        String status = model.getStatus().toUpperCase();
        if (status.contains("FAILED") || status.contains("REJECTED")) {
            holder.tvStatus.setBackgroundResource(R.drawable.status_failed_bg);
        } else if (status.contains("SUCCESS") || status.contains("APPROVED")) {
            holder.tvStatus.setBackgroundResource(R.drawable.status_success_bg);
        } else if (status.contains("PENDING")) {
            // Anything not recognised, including PENDING itself, gets the pending chip. The else
            // branch also resets a recycled row's chip.
            holder.tvStatus.setBackgroundResource(R.drawable.status_pending_bg);
        } else {
            // Default to pending background
            holder.tvStatus.setBackgroundResource(R.drawable.status_pending_bg);
        }

    }

    @Override
    public int getItemCount() {
        return depositList.size();
    }

    static class DepositViewHolder extends RecyclerView.ViewHolder {
        TextView tvDateTime, tvStatus, tvAmount, tvOrderId, tvType, tvConfirmTime;

        /**
         * The six text views are looked up once per row view and reused on every bind.
         */
        public DepositViewHolder(@NonNull View itemView) {
            super(itemView);
            tvDateTime = itemView.findViewById(R.id.tvDateTime);
            tvStatus = itemView.findViewById(R.id.tvStatus);
            tvAmount = itemView.findViewById(R.id.tvAmount);
            tvOrderId = itemView.findViewById(R.id.tvOrderId);
            tvType = itemView.findViewById(R.id.tvType);
            tvConfirmTime = itemView.findViewById(R.id.tvConfirmTime);
        }
    }
}
