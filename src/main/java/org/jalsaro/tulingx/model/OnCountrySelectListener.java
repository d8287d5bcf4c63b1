package org.jalsaro.tulingx.model;

/**
 * Called when a country is picked. index is the item's position in the list.
 */
public interface OnCountrySelectListener {
    public void onCountrySelected(CountryItem item, int index);
}
