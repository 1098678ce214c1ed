/*
 * Holds a codigo string and a list of Agrupaciones entries.
 */
package com.fenroLix.items;

import java.util.ArrayList;

public class Agrupacion{
	public String codigo="";
	public ArrayList<Agrupaciones> lista = new ArrayList<Agrupaciones>();
	
}
