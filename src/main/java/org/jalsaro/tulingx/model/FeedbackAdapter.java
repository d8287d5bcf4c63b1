/*
 * Shows FeedbackItem titles as checkbox rows in a RecyclerView and reports clicks and check
 * changes to listeners. The set of checked rows is kept in checkedPositions by adapter position,
 * not in the items, and each bind reads that set so recycled rows show the right state. Both
 * listeners are called without a null check, so each must be set before its event can fire.
 */
package org.jalsaro.tulingx.model;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.jalsaro.tulingx.R;

public class FeedbackAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context mContext;
    private ArrayList<FeedbackItem> items;
    private OnItemClickListener clickListener;
    private OnCheckListener checkListener;
    /**
     * Keyed by position, so it stays correct only while the list's order and size don't change.
     */
    private Set<Integer> checkedPositions = new HashSet<>();

    public interface OnItemClickListener {
        void onItemClick(View view, int position, FeedbackItem item);
    }

    public interface OnCheckListener {
        void onCheckChanged(View view, boolean isChecked, int position, FeedbackItem item);
    }

    public FeedbackAdapter(Context context, ArrayList<FeedbackItem> items) {
        mContext = context;
        this.items = items;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return newViewHolder(parent, viewType);
    }

    public FeedbackViewHolder newViewHolder(ViewGroup parent, int viewType) {
        View itemView =
                LayoutInflater.from(parent.getContext()).inflate(R.layout.item_select_feedback, parent, false);
        return new FeedbackViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // Only FeedbackViewHolder rows are bound; any other holder is left as it is.
        if (holder instanceof FeedbackViewHolder) {
            final FeedbackItem item = getItem(position);
            FeedbackViewHolder viewHolder = (FeedbackViewHolder) holder;
            viewHolder.titleView.setText(item.getTitle());
            // The old listener is removed first, so setting the recycled checkbox's state doesn't
            // fire the previous row's callback and change checkedPositions.
            viewHolder.checkBox.setOnCheckedChangeListener(null);
            viewHolder.checkBox.setChecked(checkedPositions.contains(position));
            viewHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        // position is the value captured at bind time. remove receives it boxed as
                        // an Integer, so it removes that value from the set rather than an index.
                        checkedPositions.add(position);
                    } else {
                        checkedPositions.remove(position);
                    }

                    checkListener.onCheckChanged(buttonView, isChecked, position, items.get(position));
                }
            });
        }
    }

    private FeedbackItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setClickListener(OnItemClickListener listener) {
        clickListener = listener;
    }

    public void setCheckListener(OnCheckListener listener) {
        checkListener = listener;
    }

    public class FeedbackViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView;
        private CheckBox checkBox;

        public FeedbackViewHolder(final View itemView) {
            super(itemView);
            titleView = (TextView)itemView.findViewById(R.id.item_txt_title);
            checkBox = (CheckBox)itemView.findViewById(R.id.check_list);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is read at click time with getAdapterPosition, so it reflects
                    // the holder's current place in the adapter.
                    clickListener.onItemClick(itemView, getAdapterPosition(), items.get(getAdapterPosition()));
                }
            });
        }
    }
}
