/*
 * Turns a list of CountryItem into server rows. Each row shows the country name and suffix, a flag
 * drawable found by the country code, and a signal icon chosen from the item's signal level. Rows
 * reuse their inflated views through CountryViewHolder. The row whose id matches the main
 * activity's current server gets the highlight background, and its id is written back as the
 * activity's selected country.
 */
package org.jalsaro.tulingx.model;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.jalsaro.tulingx.R;
import org.jalsaro.tulingx.activity.TulingxMainActivity;

/**
 * Row adapter for CountryItem. The context is cast to TulingxMainActivity in getView, so it must be one.
 */
public class CountryAdapter extends BaseAdapter {
    private static final String TAG = CountryAdapter.class.getSimpleName();

    private LayoutInflater inflater;
    private List<CountryItem> countries;
    private HashMap<String, CountryFlag> flagMap;
    private final Context mContext;

    /**
     * Signal icons are drawables named with this prefix plus a level, looked up by name through
     * AccountService.getDrawableId.
     */
    private String signalIconPrefix = "server_signal_";
    /**
     * When hideWeakSignal is set, levels below this one are raised to it.
     */
    private String thresholdSignal = "3";
    private int signalLevelLow = 3;
    private int minSignalLevel = 1;
    private int maxSignalLevel = 4;
    private boolean selectable;
    private boolean hideWeakSignal = false;

    public CountryAdapter(Context context, List<CountryItem> items, boolean selectable, boolean isHideWeakSignal) {
        mContext = context;
        countries = items;
        this.selectable = selectable;
        inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        flagMap = AccountService.loadCountryFlags(false);
        hideWeakSignal = isHideWeakSignal;
    }

    @Override
    public int getCount() {
        return countries.size();
    }

    @Override
    public Object getItem(int position) {
        return countries.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        CountryViewHolder viewHolder;
        CountryItem item = countries.get(position);
        // A null convertView means a new row: the layout is inflated and its child views are
        // cached in a holder stored as the tag. A recycled row reads that holder back instead.
        if (convertView == null) {
            viewHolder = new CountryViewHolder();
            convertView = inflater.inflate(R.layout.item_country, parent, false);

            viewHolder.setFlagView((ImageView) convertView.findViewById(R.id.country_icon));
            viewHolder.setNameView((TextView) convertView.findViewById(R.id.country_name));
            viewHolder.setSignalView((ImageView) convertView.findViewById(R.id.signal_icon));

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (CountryViewHolder) convertView.getTag();
        }

        Locale loc = new Locale(mContext.getResources().getConfiguration().locale.getLanguage(), item.getCountryCode());
        viewHolder.getNameView().setText(loc.getDisplayCountry() + item.getSuffix());
        // Lowercasing with Locale.ENGLISH keeps the resource name the same whatever the device
        // locale; the code "US" gives "us_flag".
        String flagName = item.getCountryCode().toLowerCase(Locale.ENGLISH) + "_flag";
        viewHolder.getFlagView().setImageResource(AccountService.getDrawableId(mContext, flagName));

        String signalIcon;
        // With hideWeakSignal set, weak levels are shown as level 3: signal "1" gives
        // "server_signal_3", while "4" gives "server_signal_4". In that case the signal must parse
        // as an int, or parseInt throws.
        if (hideWeakSignal && Integer.parseInt(item.getSignal()) < Integer.parseInt(thresholdSignal)) {
            signalIcon = signalIconPrefix + thresholdSignal;
        } else {
            signalIcon = signalIconPrefix + item.getSignal();
        }

        // Signal "0" hides the icon whatever name was computed above. Because the raw string is
        // checked rather than the adjusted name, this also holds when hideWeakSignal is set.
        if (item.getSignal().equals("0")) {
            viewHolder.getSignalView().setVisibility(View.GONE);

        } else {
            viewHolder.getSignalView().setVisibility(View.VISIBLE);
            viewHolder.getSignalView().setImageResource(AccountService.getDrawableId(mContext, signalIcon));
        }

        // Highlights the current server's row and copies its id into TulingxMainActivity's selected
        // country if the two differ.
        if (mContext!= null && ((TulingxMainActivity)mContext).getCurrentServer().getId() != null && ((TulingxMainActivity)mContext).getCurrentServer().getId().equals(item.getId())) {
            convertView.setBackgroundResource(R.drawable.country_item_bg);
            if (!((TulingxMainActivity)mContext).getSelectedCountry().equals(item.getId())) {
                ((TulingxMainActivity)mContext).setSelectedCountry(item.getId());
            }
        } else {
            // A recycled row may still carry the highlight from another position, so the
            // background is reset here.
            convertView.setBackgroundResource(android.R.color.transparent);
        }

        return convertView;
    }

    /**
     * Holds the three child views of a row, so findViewById runs only when the row is inflated.
     */
    public static class CountryViewHolder {
        private ImageView flagView;
        private ImageView signalView;
        private TextView nameView;

        public ImageView getFlagView() {
            return flagView;
        }

        public void setFlagView(ImageView flagView) {
            this.flagView = flagView;
        }

        public TextView getNameView() {
            return nameView;
        }

        public void setNameView(TextView nameView) {
            this.nameView = nameView;
        }

        public ImageView getSignalView() {
            return signalView;
        }

        public void setSignalView(ImageView signalView) {
            this.signalView = signalView;
        }
    }
}
