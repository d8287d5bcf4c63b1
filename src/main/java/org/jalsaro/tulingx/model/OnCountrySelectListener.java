package org.jalsaro.tulingx.model;

/**
 * Called when a country is picked. flagId is the id of the country's flag drawable.
 */
public interface OnCountrySelectListener {
    public void onCountrySelected(CountryItem item, int flagId);
}
