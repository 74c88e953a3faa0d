/*
 * Gives RecyclerView adapters a shared click-listener slot and item counting based on a list,
 * while subclasses supply the list through getData().
 */
package com.lorlabex.tools.widget.recyclerview;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * An adapter over the list getData() returns; its holders (KGHolder) report clicks to the
 * OnItemClickListener set here.
 */
public abstract class KGAdapter<H extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<H> {

    /**
     * Package-private so that KGHolder can read it directly on each click; while it is null,
     * clicks are ignored.
     */
    OnItemClickListener mOnItemClickListener;

    /**
     * The adapter's own list, which it binds from.
     */
    public abstract List getData();

    /**
     * Replaces the contents of getData() with data. Call notifyDataSetChanged() afterwards.
     */
    @SuppressWarnings("unchecked")
    public void updateAllData(List data) {
        // Passing the adapter's own list as data leaves it empty, because the list is cleared
        // before the copy is made.
        getData().clear();
        getData().addAll(data);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    @Override
    public int getItemCount() {
        return getData().size();
    }
}
