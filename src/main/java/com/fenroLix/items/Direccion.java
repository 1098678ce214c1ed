/*
 * Holds a codigo, a search_policy string and a list of Direcciones.
 */
package com.fenroLix.items;

import java.util.ArrayList;

public class Direccion{
	public String codigo="";
	public String search_policy="";
	public ArrayList<Direcciones> lista = new ArrayList<Direcciones>();
}
