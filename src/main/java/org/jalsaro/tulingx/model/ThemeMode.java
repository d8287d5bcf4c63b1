/*
 * Lists looks for the sign-in screens; LIGHT is the only value.
 */
package org.jalsaro.tulingx.model;

/**
 * The look of the sign-in screens.
 */
public enum ThemeMode {
    LIGHT
}
