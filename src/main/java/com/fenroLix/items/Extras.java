/*
 * Holds a key, a description, a visible flag defaulting to "1" and a selected Boolean defaulting
 * to false.
 */
package com.fenroLix.items;

public class Extras{
	public String spec_key="";
	public String spec_description="";
	public String visible="1";
	public Boolean selected = false;
	
}
