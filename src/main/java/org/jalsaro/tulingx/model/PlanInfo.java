/*
 * Mutable holder that AccountService.loadPlanInfo fills from the server. The fields start as "0",
 * "0" and "", so a plan that was never loaded reads as free with expiry 0. All values stay strings
 * as the server sent them, and callers parse expireDate themselves.
 */
package org.jalsaro.tulingx.model;

/**
 * The account's plan: type "1" is premium, with its expiry in epoch milliseconds; other types are
 * free, with the data left.
 */
public class PlanInfo {
    private String planType = "0";
    private String expireDate = "0";
    private String data = "";

    public String getPlanType() {
        return planType;
    }

    public void setPlanType(String planType) {
        this.planType = planType;
    }

    public String getExpireDate() {
        return expireDate;
    }

    public void setExpireDate(String expireDate) {
        this.expireDate = expireDate;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
