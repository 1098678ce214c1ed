/*
 * Holds three strings, codigo, codigo_estado and estado, each starting empty.
 */
package com.fenroLix.items;

public class Estado{
	public String codigo="";
	public String codigo_estado="";
	public String estado="";
}
