/*
 * Plain string fields for one call-log row, filled by ListCallLogs.
 */
package com.selsafen.ui2.model;

public final class CallLogRecord {
    public String name, number, callCount, callTime, date, callDate;
}
