/*
 * Holds one key string and one value string, such as a parsed server record.
 */
package com.mellebex.javame.boxit2;

public final class KeyValuePair
{
	public String key;
	public String value;

	public KeyValuePair(String key, String value)
	{
		this.key = key;
		this.value = value;
	}
}
