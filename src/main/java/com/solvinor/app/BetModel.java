package com.solvinor.app;

/**
 * One bid row of a bet screen: the number played, its points and the session or label.
 * SingleDigitActivity reads the same values as getNumber()/getAmount().
 */
public class BetModel {
    private final String number;
    private final String points;
    private final String type;

    public BetModel(String number, String points, String type) {
        this.number = number;
        this.points = points;
        this.type = type;
    }

    /**
     * getDigit and getNumber return the same field, as do getPoints and getAmount. Points stay as
     * text for callers to parse.
     */
    public String getDigit() { return number; }
    public String getNumber() { return number; }
    public String getPoints() { return points; }
    public String getAmount() { return points; }
    public String getType() { return type; }
}
