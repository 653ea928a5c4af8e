/*
 * Binds a list of game options into RecyclerView cells that show each option's name and icon.
 * Tapping a cell opens a betting screen chosen by exact, case-sensitive match on the option's
 * name. The adapter keeps the game context it was built with: the game name, the open and close
 * times, the gali and starline flags and the game id. It copies all of that into the launched
 * Intent as extras, along with the tapped option's name. The three constructors chain, so the
 * flags default to false and the id to -1 unless a longer form is used. A name with no matching
 * screen shows a short toast instead.
 */
package com.solvinor.app;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class GameOptionAdapter extends RecyclerView.Adapter<GameOptionAdapter.VH> {

    /**
     * Used to build each Intent, to call startActivity and to show the fallback toast.
     */
    private final Context context;
    /**
     * Holds the caller's list by reference, and both getItemCount and onBindViewHolder read it
     * directly. Any later change to that list needs a RecyclerView notify call before it shows.
     */
    private final List<GameOptionModel> list;
    private final String gameName, openTime, closeTime;
    /**
     * These keep their defaults when the five-argument constructor is used: both flags false and
     * gameId -1. Launched screens then receive -1 as "game_id".
     */
    private boolean isGali = false;
    private boolean isStarline = false;
    private int gameId = -1;

    // Basic constructor
    public GameOptionAdapter(Context context,
                             List<GameOptionModel> list,
                             String gameName,
                             String openTime,
                             String closeTime) {

        this.context = context;
        this.list = list;
        this.gameName = gameName;
        this.openTime = openTime;
        this.closeTime = closeTime;
    }

    // Extended constructor (without gameId)
    public GameOptionAdapter(Context context,
                             List<GameOptionModel> list,
                             String gameName,
                             String openTime,
                             String closeTime,
                             boolean isGali,
                             boolean isStarline) {
        // Delegates to the basic constructor so the final fields are set in one place; only the
        // two flags are added here.
        this(context, list, gameName, openTime, closeTime);
        this.isGali = isGali;
        this.isStarline = isStarline;
    }

    // Constructor with gameId
    public GameOptionAdapter(Context context,
                             List<GameOptionModel> list,
                             String gameName,
                             String openTime,
                             String closeTime,
                             boolean isGali,
                             boolean isStarline,
                             int gameId) {
        // Chains through the seven-argument form, so only gameId differs from it.
        this(context, list, gameName, openTime, closeTime, isGali, isStarline);
        this.gameId = gameId;
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflates with attachToRoot false because RecyclerView attaches item views to the parent
        // itself.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_game_option, parent, false);
        return new VH(v);
    }

    @Override
    public void onBindViewHolder(@NonNull VH h, int pos) {

        // The item is captured by the click lambda below, so each rebind of a recycled holder
        // replaces the listener with one for the current position.
        GameOptionModel item = list.get(pos);
        h.tvName.setText(item.name);
        h.ivIcon.setImageResource(item.iconRes);

        h.itemView.setOnClickListener(v -> {

            // Stays null when no branch matches, which selects the toast path at the end.
            Intent intent = null;

            // Single Digit screens
            if (item.name.equals("SINGLE") ||
                    item.name.equals("SINGLE DIGIT") ||
                    item.name.equals("LEFT DIGIT") ||
                    item.name.equals("RIGHT DIGIT")) {
                intent = new Intent(context, SingleDigitActivity.class);
            }

            // Single Bulk
            else if (item.name.equals("SINGLE BULK DIGITS")) {
                intent = new Intent(context, SingleBulkActivity.class);
            }

            // Jodi
            else if (item.name.equals("JODI DIGITS")) {
                intent = new Intent(context, JodiDigitsActivity.class);
            }
            else if (item.name.equals("JODI BULK")) {
                intent = new Intent(context, JodiBulkActivity.class);
            }

            // Single Panna
            else if (item.name.equals("SINGLE PANNA")) {
                intent = new Intent(context, SinglePannaActivity.class);
            }
            else if (item.name.equals("SINGLE PANNA BULK")) {
                intent = new Intent(context, SinglePannaBulkActivity.class);

            }

            // Double Panna
            else if (item.name.equals("DOUBLE PANNA")) {
                intent = new Intent(context, DoublePannaActivity.class);
            }
            else if (item.name.equals("DOUBLE PANNA BULK")) {
                intent = new Intent(context, DoublePannaBulkActivity.class);
            }

            // Triple Panna
            else if (item.name.equals("TRIPLE PANNA")) {
                intent = new Intent(context, TriplePannaActivity.class);
            }
            else if (item.name.equals("TRIPLE PANNA BULK")) {
                intent = new Intent(context, TriplePannaBulkActivity.class);
            }

            // Panel Group
            else if (item.name.equals("PANEL GROUP")) {
                intent = new Intent(context, PanelGroupActivity.class);
            }

            // Red Bracket
            else if (item.name.equals("RED BRACKET")) {
                intent = new Intent(context, RedBracketActivity.class);
            }

            // SP DP TP
            else if (item.name.equals("SP DP TP")) {
                intent = new Intent(context, SpDpTpActivity.class);
            }

            // Choice Panna
            else if (item.name.equals("CHOICE PANNA")) {
                intent = new Intent(context, ChoicePannaActivity.class);
            }
            // Motor

            else if (item.name.equals("SP MOTOR") || item.name.equals("DP MOTOR")) {
                intent = new Intent(context, MotorActivity.class);
            }
            else if (item.name.equals("GROUP JODI")) {
                intent = new Intent(context, GroupJodiActivity.class);
            }
            else if (item.name.equals("DIGIT PANEL")) {
                intent = new Intent(context, DigitPanelActivity.class);
            }
            else if (item.name.equals("ODD EVEN")) {
                intent = new Intent(context, OddEvenActivity.class);
            }
            // Sangam
            else if (item.name.equals("HALF SANGAM A") ||
                    item.name.equals("HALF SANGAM B") ||
                    item.name.equals("FULL SANGAM")) {
                intent = new Intent(context, SangamActivity.class);
            }


            else if (item.name.equals("TWO DIGIT PANEL")) {
                intent = new Intent(context, TwoDigitPanelActivity.class);
            }
            // Options without a screen show a "Coming Soon" toast
            if (intent != null) {
                // Common extras
                intent.putExtra("game_id", gameId);
                intent.putExtra("game_name", gameName);
                intent.putExtra("option_name", item.name);
                intent.putExtra("open_time", openTime);
                intent.putExtra("close_time", closeTime);
                intent.putExtra("is_gali", isGali);
                intent.putExtra("is_starline", isStarline);
                // Every launched screen gets the same seven extras: game_id, game_name,
                // option_name, open_time, close_time, is_gali and is_starline.
                context.startActivity(intent);
            } else {
                // Each name built by GamePlayActivity.buildAllOptions has a branch above, so this
                // path is reached only for names from other lists. Example: game "X" with an
                // unmapped option "Y" shows "X → Y (Coming Soon)".
                Toast.makeText(context, gameName + " → " + item.name + " (Coming Soon)", Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public int getItemCount() { return list.size(); }

    /**
     * Looks up the icon and name views once per created holder, so binding only sets their
     * content.
     */
    static class VH extends RecyclerView.ViewHolder {
        ImageView ivIcon;
        TextView tvName;

        VH(@NonNull View v) {
            super(v);
            ivIcon = v.findViewById(R.id.ivIcon);
            tvName = v.findViewById(R.id.tvName);
        }
    }
}
