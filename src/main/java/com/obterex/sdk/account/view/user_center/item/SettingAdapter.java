package com.obterex.sdk.account.view.user_center.item;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Binds SettingData entries to SettingItemView rows and forwards row clicks to the listener. The
 * arrow is always shown.
 */
public class SettingAdapter extends RecyclerView.Adapter<SettingAdapter.SettingHolder> {

    private final Activity activity;
    private final SettingClickListener settingClickListener;
    private List<SettingData> settingDataList;

    public SettingAdapter(Activity activity, SettingClickListener settingClickListener) {
        this.activity = activity;
        settingDataList = new ArrayList<>();
        setHasStableIds(true);
        this.settingClickListener = settingClickListener;
    }

    /**
     * The list passed in earlier is cleared in place unless the same list is passed again, so a
     * caller that still holds a replaced list sees it emptied. The new list is kept by reference,
     * and a null list fails on the next getItemCount.
     */
    public void updateList(List<SettingData> roleDataList) {
        if (settingDataList != roleDataList) {
            settingDataList.clear();
        }
        this.settingDataList = roleDataList;
        notifyDataSetChanged();
    }

    @Override
    public SettingAdapter.SettingHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        SettingItemView roleItemView = new SettingItemView(activity);
        return new SettingAdapter.SettingHolder(roleItemView);
    }

    @Override
    public void onBindViewHolder(SettingHolder holder, int position) {
        // Passing true always makes the arrow visible for every row.
        holder.view.setData(settingDataList.get(position), true);
        holder.view.setOnClickListener((v) -> {
            // A null listener turns row clicks into no-ops.
            if (settingClickListener != null) {
                settingClickListener.onSettingClick(settingDataList.get(position));
            }
        });
    }

    @Override
    public int getItemCount() {
        return settingDataList.size();
    }

    public static class SettingHolder extends RecyclerView.ViewHolder {
        private final SettingItemView view;

        public SettingHolder(View itemView) {
            super(itemView);
            // The cast requires every item view to be a SettingItemView, which onCreateViewHolder
            // guarantees.
            view = (SettingItemView) itemView;
        }
    }

    public interface SettingClickListener {
        void onSettingClick(SettingData settingData);
    }
}
