/*
 * Holds one withdrawal row as display-ready strings that are set once in the constructor and never
 * changed, since it has no setters. The history screen builds each one already formatted, with the
 * amount prefixed and the status upper-cased, and the adapter only reads them.
 */
package com.solvinor.app;

public class WithdrawalModel {
    private String dateTime;
    private String status;
    private String amount;
    private String orderId;
    private String bankDetails;
    private String confirmTime;

    public WithdrawalModel(String dateTime, String status, String amount, String orderId, String bankDetails, String confirmTime) {
        this.dateTime = dateTime;
        this.status = status;
        this.amount = amount;
        this.orderId = orderId;
        this.bankDetails = bankDetails;
        this.confirmTime = confirmTime;
    }

    public String getDateTime() { return dateTime; }
    public String getStatus() { return status; }
    public String getAmount() { return amount; }
    public String getOrderId() { return orderId; }
    public String getBankDetails() { return bankDetails; }
    public String getConfirmTime() { return confirmTime; }
}
