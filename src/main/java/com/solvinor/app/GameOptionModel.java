/*
 * Holds one option's name, its icon resource, and whether it is hidden after open time.
 */
package com.solvinor.app;

public class GameOptionModel {
    public String name;
    public int iconRes;
    public boolean requiresOpen;

    public GameOptionModel(String name, int iconRes, boolean requiresOpen) {
        this.name = name;
        this.iconRes = iconRes;
        this.requiresOpen = requiresOpen;
    }
}
