/*
 * Shows one row for each digit 0 to 9 with a points box and records every non-empty box in betMap,
 * keyed by row position, which equals the digit. After each edit it totals the map and reports the
 * count and sum to the listener. getBetMap hands out this same map, so the owner can read and
 * remove entries and then call notifyDataSetChanged and calculateTotals.
 */
package com.solvinor.app;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class SingleDigitAdapter extends RecyclerView.Adapter<SingleDigitAdapter.ViewHolder> {

    private final String[] digits = { "0", "1", "2", "3", "4", "5", "6", "7", "8", "9" };
    /**
     * An entry exists only while its box is non-empty, so the map size is the number of bids.
     */
    private final java.util.Map<Integer, String> betMap = new java.util.HashMap<>();
    private final OnBetChangeListener listener;

    public interface OnBetChangeListener {
        void onBetChanged(int totalCount, int totalPoints);
    }

    public SingleDigitAdapter(OnBetChangeListener listener) {
        this.listener = listener;
    }

    public java.util.Map<Integer, String> getBetMap() {
        return betMap;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_single_digit_bet, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.tvDigit.setText(digits[position]);

        // The old watcher is removed before setText; otherwise filling a recycled box would fire
        // it and write this row's text into another digit's entry.
        if (holder.textWatcher != null) {
            holder.etPoints.removeTextChangedListener(holder.textWatcher);
        }

        holder.etPoints.setText(betMap.getOrDefault(position, ""));

        holder.textWatcher = new android.text.TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(android.text.Editable s) {
                // The position is read at edit time because the holder may have been rebound since
                // the watcher was made.
                int pos = holder.getAdapterPosition();
                if (pos == RecyclerView.NO_POSITION)
                    return;

                String points = s.toString();
                if (points.isEmpty()) {
                    betMap.remove(pos);
                } else {
                    betMap.put(pos, points);
                }
                calculateTotals();
            }
        };
        holder.etPoints.addTextChangedListener(holder.textWatcher);
    }

    /**
     * Entries that are not numbers still add to the count but add 0 to the sum; for example, "50"
     * and "abc" give count 2 and total 50.
     */
    void calculateTotals() {
        int count = betMap.size();
        int total = 0;
        for (String points : betMap.values()) {
            try {
                total += Integer.parseInt(points);
            } catch (NumberFormatException ignored) {
            }
        }
        listener.onBetChanged(count, total);
    }

    @Override
    public int getItemCount() {
        return digits.length;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        TextView tvDigit;
        EditText etPoints;
        /**
         * Keeps the current watcher so the next bind can detach it.
         */
        android.text.TextWatcher textWatcher;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            tvDigit = itemView.findViewById(R.id.tvDigit);
            etPoints = itemView.findViewById(R.id.etPoints);
        }
    }
}
