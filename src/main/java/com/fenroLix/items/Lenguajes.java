/*
 * Pairs a lang_key with a lang_description, both starting as empty strings.
 */
package com.fenroLix.items;

public class Lenguajes{
	public String lang_key="";
	public String lang_description="";
}
