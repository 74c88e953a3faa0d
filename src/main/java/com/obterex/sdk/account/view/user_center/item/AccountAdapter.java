/*
 * Feeds a RecyclerView with account rows. updateList swaps in the backing list, onCreateViewHolder
 * builds one AccountItemView per holder, and onBindViewHolder fills that view and routes taps to
 * the AccountClickListener given at construction. Each row is bound with its arrow shown.
 */
package com.obterex.sdk.account.view.user_center.item;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class AccountAdapter extends RecyclerView.Adapter<AccountAdapter.AccountHolder>  {
    private final Activity activity;
    private List<AccountData> accountDataList;
    private AccountClickListener accountClickListener;
    private AccountData selectAccount;

    public AccountAdapter(Activity activity, AccountClickListener accountClickListener) {
        this.activity = activity;
        accountDataList = new ArrayList<>();
        selectAccount = null;
        setHasStableIds(true);
        this.accountClickListener = accountClickListener;
    }

    /**
     * Keeps the caller's list object itself rather than a copy. It must not be null, because
     * getItemCount calls size on it, and later edits to it appear after the next notify.
     */
    public void updateList(List<AccountData> roleDataList) {
        this.accountDataList = roleDataList;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public AccountHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        AccountItemView roleItemView = new AccountItemView(activity);
        return new AccountHolder(roleItemView);
    }

    @Override
    public void onBindViewHolder(@NonNull AccountHolder holder, int position) {
        holder.view.setData(accountDataList.get(position), true);
        // The tap handler looks up the account by the position captured at bind time. It does
        // nothing when no listener was given.
        holder.view.setOnClickListener(view -> {
            if (accountClickListener != null) {
                accountClickListener.onAccountClick(accountDataList.get(position));
            }
        });
    }

    @Override
    public int getItemCount() {
        return accountDataList.size();
    }
    public static class AccountHolder extends RecyclerView.ViewHolder {
        private final AccountItemView view;

        public AccountHolder(View itemView) {
            super(itemView);
            this.view = (AccountItemView) itemView;
        }
    }

    public interface AccountClickListener{
        void onAccountClick(AccountData accountData);
    }
}
