/*
 * Groups codigo, descripcion and empresa strings with lists of Extras and Lenguajes and a
 * CancellationReasons wrapper, all created when the object is built.
 */
package com.fenroLix.items;

import java.util.ArrayList;

public class ConfiguracionCliente{
	public String codigo="";
	public String descripcion="";
	public String empresa="";
	public ArrayList<Extras> listaExtras = new ArrayList<Extras>();
	public ArrayList<Lenguajes> listaLenguajes = new ArrayList<Lenguajes>();
	public CancellationReasons cancellationReasonsList = new CancellationReasons();
}
