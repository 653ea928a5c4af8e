/*
 * Holds one market row as GameAdapter shows it: id, display name, result and status text, open and
 * close times, and whether play is allowed. GameAdapter reads the package-private fields directly.
 */
package com.solvinor.app;

public class GameModel {
    int id;
    String gameName;
    String resultNumber;
    String statusText;
    String openTime;
    String closeTime;
    /**
     * When true, the play icon, green status and navigation are used; when false, the off icon,
     * red status and a closed toast.
     */
    boolean isRunning;

    public GameModel(int id, String gameName, String resultNumber, String statusText, String openTime, String closeTime, boolean isRunning) {
        this.id = id;
        this.gameName = gameName;
        this.resultNumber = resultNumber;
        this.statusText = statusText;
        this.openTime = openTime;
        this.closeTime = closeTime;
        this.isRunning = isRunning;
    }
}
