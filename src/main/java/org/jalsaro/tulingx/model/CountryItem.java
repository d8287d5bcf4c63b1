/*
 * Holds one server row's country code, server id, signal level and display suffix; the signal is
 * kept as a digit string.
 */
package org.jalsaro.tulingx.model;

public class CountryItem {
    private String countryCode;
    private String id;
    private String signal;
    /**
     * Empty by default, so rows built without a suffix show the country name alone.
     */
    private String suffix = "";

    public CountryItem() {}

    public CountryItem(String countryCode, String id, String signal) {
        this.countryCode = countryCode;
        this.id = id;
        this.signal = signal;
    }

    public CountryItem(String countryCode, String id, String signal, String suffix) {
        this.countryCode = countryCode;
        this.id = id;
        this.signal = signal;
        this.suffix = suffix;
    }

    public String getCountryCode() {
        return this.countryCode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getSignal() {
        return this.signal;
    }

    public String getSuffix() {
        return this.suffix;
    }
}
