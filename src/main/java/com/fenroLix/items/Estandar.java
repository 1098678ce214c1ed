/*
 * Holds a descripcion string and a codigo string, both starting empty.
 */
package com.fenroLix.items;

public class Estandar{
	public String descripcion="";
	public String codigo="";
	
}
