/*
 * Title and checked flag for one feedback choice. checked starts false, and passing null to
 * setChecked throws when the Boolean is unboxed.
 */
package org.jalsaro.tulingx.model;

public class FeedbackItem {
    private String title;
    private boolean checked = false;

    public FeedbackItem() {}

    public FeedbackItem(String title) {
        this.title = title;
    }

    public String getTitle() {
        return this.title;
    }

    public Boolean getChecked() {
        return this.checked;
    }

    public void setChecked(Boolean checked) {
        this.checked = checked;
    }
}
