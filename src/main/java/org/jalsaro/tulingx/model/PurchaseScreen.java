/*
 * Two callbacks that each take a string resource id: one for load errors and one for plan errors.
 */
package org.jalsaro.tulingx.model;

/**
 * A plan screen that BillingManager reports purchase results to. A msgId of 0 stands for "no
 * specific string".
 */
public interface PurchaseScreen {
    public void showLoadError(int msgId);

    public void showPlanError(int msgId);
}
