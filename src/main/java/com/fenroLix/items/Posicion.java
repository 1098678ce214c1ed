/*
 * Holds a codigo plus distancia and tiempo strings, all starting empty.
 */
package com.fenroLix.items;

public class Posicion{
	public String codigo="";
	public String distancia="";
	public String tiempo="";
}
