/*
 * Plain holder of a country and its rate, both kept as text.
 */
package com.selsafen.ui2.model;

public final class RateEntry {
    public String country, rate;
}
