/*
 * Immutable pair of a title and a drawable id, which NavigationAdapter binds to a row's text and
 * image.
 */
package org.jalsaro.tulingx.model;

/**
 * A row of the drawer menu: its title and icon.
 */
public class NavigationItem {
    private final String title;
    private final int iconId;

    public NavigationItem(String title, int iconId) {
        this.title = title;
        this.iconId = iconId;
    }

    public String getTitle() {
        return title;
    }

    public int getIconId() {
        return iconId;
    }
}
