/*
 * Plain string fields for one call record, filled by ListCDR.
 */
package com.selsafen.ui2.model;

public final class CdrRecord {
    public String name, number, duration, stopTime;
}
