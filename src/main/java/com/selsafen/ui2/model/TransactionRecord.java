/*
 * Plain text fields of one transfer: receiver, sender, time, amount.
 */
package com.selsafen.ui2.model;

public final class TransactionRecord {
    public String receiver, sender, dateTime, amount;
}
