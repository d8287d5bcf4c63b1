/*
 * Immutable pair built by AccountService.loadCountryFlags. drawableId is 0 when no flag drawable
 * matches the code, so check it before setting an image.
 */
package org.jalsaro.tulingx.model;

/**
 * A country code and the id of its flag drawable.
 */
public class CountryFlag {
    private final String countryCode;
    private final int drawableId;

    public CountryFlag(String countryCode, int drawableId) {
        this.countryCode = countryCode;
        this.drawableId = drawableId;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public int getDrawableId() {
        return drawableId;
    }
}
