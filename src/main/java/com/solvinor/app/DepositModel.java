/*
 * Holds one deposit row's six display strings, already formatted by DepositHistoryActivity. The
 * status is uppercased and the amount carries the rupee sign. Fields are set only in the
 * constructor, and DepositAdapter reads them through the getters.
 */
package com.solvinor.app;

public class DepositModel {
    private String dateTime;
    private String status;
    private String amount;
    private String orderId;
    private String type;
    private String confirmTime;

    public DepositModel(String dateTime, String status, String amount, String orderId, String type, String confirmTime) {
        this.dateTime = dateTime;
        this.status = status;
        this.amount = amount;
        this.orderId = orderId;
        this.type = type;
        this.confirmTime = confirmTime;
    }

    public String getDateTime() { return dateTime; }
    public String getStatus() { return status; }
    public String getAmount() { return amount; }
    public String getOrderId() { return orderId; }
    public String getType() { return type; }
    public String getConfirmTime() { return confirmTime; }
}
