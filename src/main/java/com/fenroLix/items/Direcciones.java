/*
 * Plain record of twelve string fields, each starting empty, with latitud and longitud kept as
 * text rather than numbers.
 */
package com.fenroLix.items;

public class Direcciones{
	public String alias="";
	public String nombre="";
	public String numero="";
	public String piso="";
	public String latitud="";
	public String longitud="";
	public String datosExtra="";
	public String location_id="";
	public String formatedAddress = "";
	public String pais = "";
	public String calle = "";
	public String localidad = "";
	
	public Direcciones(){}
}
