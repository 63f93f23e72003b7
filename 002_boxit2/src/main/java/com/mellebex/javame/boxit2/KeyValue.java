/*
 * Holds one key string and its value string as a plain public pair.
 */
package com.mellebex.javame.boxit2;

public final class KeyValue
{
	public KeyValue(String key, String value)
	{
		this.key = key;
		this.value = value;
	}
	
	public String key;
	public String value;
}
