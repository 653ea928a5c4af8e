/*
 * A plain holder of eight display strings, set once by the constructor in the order the adapter
 * shows them. Nothing here checks, parses or converts the values.
 */
package com.solvinor.app;

/**
 * One bid of a history screen. BidHistoryAdapter reads the package-private fields directly.
 */
public class BidHistoryModel {
    String gameName;
    String betNumber;
    String amount;
    String session;
    String betType;
    String date;
    String status;
    String winAmount;

    public BidHistoryModel(String gameName, String betNumber, String amount, String session, String betType, String date, String status, String winAmount) {
        this.gameName = gameName;
        this.betNumber = betNumber;
        this.amount = amount;
        this.session = session;
        this.betType = betType;
        this.date = date;
        this.status = status;
        this.winAmount = winAmount;
    }
}
