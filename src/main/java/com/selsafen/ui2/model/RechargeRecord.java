/*
 * Plain text fields of one recharge: balance, time, amount, payment type.
 */
package com.selsafen.ui2.model;

public final class RechargeRecord {
    public String balanceBefore, dateTime, amount, paymentType;
}
