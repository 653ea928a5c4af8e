/*
 * Holds one passbook entry as received: every field is set once by the constructor and only read
 * through getters, with amount and balance kept as text and isCredit giving the sign.
 */
package com.solvinor.app;

public class PassbookModel {

    private String title;
    private String dateTime;
    private String amount;
    private String balance;
    private String description;
    private boolean isCredit;      // true = + , false = -
    private String transactionType;
    /**
     * Stores the values as given, without parsing or checks, so null or non-numeric amounts pass
     * through unchanged.
     */
    public PassbookModel(String title, String dateTime, String amount,
                         String balance, String description,
                         boolean isCredit, String transactionType) {
        this.title = title;
        this.dateTime = dateTime;
        this.amount = amount;
        this.balance = balance;
        this.description = description;
        this.isCredit = isCredit;
        this.transactionType = transactionType;
    }

    public String getTitle() { return title; }
    public String getDateTime() { return dateTime; }
    public String getAmount() { return amount; }
    public String getBalance() { return balance; }
    public String getDescription() { return description; }
    public boolean isCredit() { return isCredit; }
    public String getTransactionType() { return transactionType; }
}
