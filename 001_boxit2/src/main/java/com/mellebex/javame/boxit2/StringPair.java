/*
 * Holds one key string and its matching value string.
 */
package com.mellebex.javame.boxit2;

public final class StringPair {
    public String key;
    public String value;

    public StringPair(String key, String value)
    {
        this.key = key;
        this.value = value;
    }
}
