/*
 * Binds each WithdrawalModel in a list to a row inflated from item_withdrawal. It copies the
 * model's six strings into text views and picks a background for the status. The adapter keeps the
 * caller's list reference rather than a copy, so its rows and count follow whatever the caller
 * puts in that list, once the caller notifies it.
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

public class WithdrawalAdapter extends RecyclerView.Adapter<WithdrawalAdapter.WithdrawalViewHolder> {

    private Context context;
    private List<WithdrawalModel> withdrawalList;

    public WithdrawalAdapter(Context context, List<WithdrawalModel> withdrawalList) {
        this.context = context;
        this.withdrawalList = withdrawalList;
    }

    @NonNull
    @Override
    public WithdrawalViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The parent is passed with attachToRoot false, so the row gets RecyclerView layout params
        // and the RecyclerView attaches it itself.
        View view = LayoutInflater.from(context).inflate(R.layout.item_withdrawal, parent, false);
        return new WithdrawalViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull WithdrawalViewHolder holder, int position) {
        WithdrawalModel model = withdrawalList.get(position);

        holder.tvDateTime.setText(model.getDateTime());
        holder.tvStatus.setText(model.getStatus());
        holder.tvAmount.setText(model.getAmount());
        holder.tvOrderId.setText(model.getOrderId());
        holder.tvBankDetails.setText(model.getBankDetails());
        holder.tvConfirmTime.setText(model.getConfirmTime());

        // Pick the status background by state
        String status = model.getStatus().toUpperCase();
        // For example, "APPROVED" gets the success background and "REJECTED" the failed one, while
        // "PROCESSING" or any other unlisted value falls to pending. A background is set on every
        // bind, so a recycled row never keeps its earlier colour.
        switch (status) {
            case "SUCCESS":
            case "APPROVED":
                holder.tvStatus.setBackgroundResource(R.drawable.status_success_bg);
                break;
            case "FAILED":
            case "REJECTED":
                holder.tvStatus.setBackgroundResource(R.drawable.status_failed_bg);
                break;
            case "PENDING":
            default:
                holder.tvStatus.setBackgroundResource(R.drawable.status_pending_bg);
                break;
        }
    }

    @Override
    public int getItemCount() {
        // The count is read live from the shared list, so it matches the last notified state.
        return withdrawalList.size();
    }

    /**
     * Looks up the six text views once for each inflated row, so later binds reuse them.
     */
    static class WithdrawalViewHolder extends RecyclerView.ViewHolder {
        TextView tvDateTime, tvStatus, tvAmount, tvOrderId, tvBankDetails, tvConfirmTime;

        public WithdrawalViewHolder(@NonNull View itemView) {
            super(itemView);
            tvDateTime = itemView.findViewById(R.id.tvDateTime);
            tvStatus = itemView.findViewById(R.id.tvStatus);
            tvAmount = itemView.findViewById(R.id.tvAmount);
            tvOrderId = itemView.findViewById(R.id.tvOrderId);
            tvBankDetails = itemView.findViewById(R.id.tvBankDetails);
            tvConfirmTime = itemView.findViewById(R.id.tvConfirmTime);
        }
    }
}
