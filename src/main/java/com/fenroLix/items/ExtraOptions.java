/*
 * Names one option and carries a show flag string that defaults to "1".
 */
package com.fenroLix.items;

public class ExtraOptions {
	public String name = "";
	public String show = "1";
		
}
