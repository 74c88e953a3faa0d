/*
 * Links each row holder to its adapter, so clicks on the views a subclass registers reach
 * whichever listener the adapter holds at the moment of the click.
 */
package com.lorlabex.tools.widget.recyclerview;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A holder that forwards clicks to its adapter's OnItemClickListener. Subclasses register the
 * views that should report, with view.setOnClickListener(this).
 *
 * @param <T> the subclass itself, returned by setAdapter
 */
public class KGHolder<T> extends RecyclerView.ViewHolder implements View.OnClickListener {

    /**
     * Null until setAdapter is called, and until then onClick does nothing.
     */
    private KGAdapter mAdapter;

    public KGHolder(View itemView) {
        super(itemView);
    }

    @SuppressWarnings("unchecked")
    public T setAdapter(KGAdapter adapter) {
        mAdapter = adapter;
        // The unchecked cast lets a subclass keep its own type in a chain, e.g. new
        // MyHolder(v).setAdapter(a) is typed MyHolder when T is MyHolder.
        return (T) this;
    }

    @Override
    public void onClick(View v) {
        if (mAdapter != null && mAdapter.mOnItemClickListener != null) {
            // getBindingAdapterPosition() can be RecyclerView.NO_POSITION (-1) while a row is
            // being removed, and the listener receives that value unchanged.
            mAdapter.mOnItemClickListener.onItemClick(this, v, getBindingAdapterPosition());
        }
    }
}
