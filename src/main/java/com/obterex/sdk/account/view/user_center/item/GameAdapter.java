/*
 * Lists games in a RecyclerView and acts as the click listener for every GameItemView it creates.
 * A tap rebinds all rows so each row rechecks its selection marker. It then hands the tapped game
 * to the GameClickListener to show its roles.
 */
package com.obterex.sdk.account.view.user_center.item;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.obterex.sdk.account.bean.FPGame;

import java.util.ArrayList;
import java.util.List;

public class GameAdapter extends RecyclerView.Adapter<GameAdapter.RoleHolder> implements GameItemView.OnGameClickListener {
    private final Activity activity;
    private List<FPGame> gameDataList;
    private final GameClickListener gameClickListener;

    public GameAdapter(Activity activity, GameClickListener gameClickListener) {
        this.activity = activity;
        gameDataList = new ArrayList<>();
        this.gameClickListener = gameClickListener;
        setHasStableIds(true);
    }

    /**
     * Copies the given games into the adapter's own list, so later changes to the caller's list
     * are not seen. A null list is treated as empty and clears all rows.
     */
    public void updateList(List<FPGame> gameDataList) {
        List<FPGame> roleDataListTmp = gameDataList;
        if (roleDataListTmp == null) {
            roleDataListTmp = new ArrayList<>();
        }
        this.gameDataList.clear();
        this.gameDataList.addAll(roleDataListTmp);
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RoleHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        GameItemView roleItemView = new GameItemView(activity, this);
        return new RoleHolder(roleItemView);
    }

    @Override
    public void onBindViewHolder(@NonNull RoleHolder holder, int position) {
        holder.view.setData(gameDataList.get(position));
    }

    @Override
    public int getItemCount() {
        return gameDataList.size();
    }

    @Override
    public void onGameClick(FPGame fpGame) {
        // Rebinding reruns setData and updateBack in every visible row. Those compare each game's
        // appId with the SDK's current AppId to place the marker.
        notifyDataSetChanged();
        if (gameClickListener != null) {
            gameClickListener.showRoleList(fpGame);
        }
    }

    public static class RoleHolder extends RecyclerView.ViewHolder {
        private final GameItemView view;

        public RoleHolder(View itemView) {
            super(itemView);
            this.view = (GameItemView) itemView;
        }
    }

    public interface GameClickListener {
        void showRoleList(FPGame fpGame);
    }

}
