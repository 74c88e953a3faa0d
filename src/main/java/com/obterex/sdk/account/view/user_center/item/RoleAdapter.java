/*
 * Lists a game's roles in a RecyclerView, padding the list with blank roles so there is one row
 * per slot the game counts. The roleID given at construction marks which role each RoleItemView
 * shows as selected. setGameInfo must be called before updateList, because the padding reads the
 * game's role_count.
 */
package com.obterex.sdk.account.view.user_center.item;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.obterex.sdk.account.bean.FPGame;
import com.obterex.sdk.account.bean.FPGameRole;

import java.util.ArrayList;
import java.util.List;

public class RoleAdapter extends RecyclerView.Adapter<RoleAdapter.RoleHolder> implements RoleItemView.OnRoleClickListener {
    private final Activity activity;
    private FPGame game;
    private List<FPGameRole> roleDataList;
    /**
     * Fixed for the adapter's lifetime; no method here changes it.
     */
    private long roleID;

    public RoleAdapter(Activity activity, long roleID) {
        this.activity = activity;
        roleDataList = new ArrayList<>();
        this.roleID = roleID;
        setHasStableIds(true);
    }

    /**
     * Copies the list and treats null as empty. For example, role_count 3 with one real role gives
     * num 2, so two blank roles follow and three rows show. If there are already more roles than
     * role_count, num is negative and nothing is added.
     */
    public void updateList(List<FPGameRole> roleDataList) {
        List<FPGameRole> roleDataListTmp = roleDataList;
        if (roleDataListTmp == null) {
            roleDataListTmp = new ArrayList<>();
        }
        this.roleDataList.clear();
        this.roleDataList.addAll(roleDataListTmp);
        // pad with empty placeholder roles up to the game's role count
        int num = game.role_count - this.roleDataList.size();
        for (int i = 0; i < num; i++) {
            this.roleDataList.add(new FPGameRole());
        }
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public RoleHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        RoleItemView roleItemView = new RoleItemView(activity, this);
        return new RoleHolder(roleItemView);
    }

    @Override
    public void onBindViewHolder(@NonNull RoleHolder holder, int position) {
        holder.view.setData(roleDataList.get(position), roleID);
    }

    @Override
    public int getItemCount() {
        return roleDataList.size();
    }

    @Override
    public void onRoleClick(FPGameRole role) {
    }

    public void setGameInfo(FPGame gameInfo) {
        game = gameInfo;
    }

    public static class RoleHolder extends RecyclerView.ViewHolder {
        private final RoleItemView view;

        public RoleHolder(View itemView) {
            super(itemView);
            this.view = (RoleItemView) itemView;
        }
    }
}
