/*
 * Pairs a key string with a description string, both starting empty.
 */
package com.fenroLix.items;

public class CancellationReason {
	public String key = "";
	public String description = "";
	
}
