/*
 * Plain record of six public string fields, each starting as an empty string.
 */
package com.fenroLix.items;

public class Cliente{
	//key:codigo;descripcion;nombre;empresa;avatar;cobro_tpv
	public String codigo="";
	public String descripcion="";
	public String nombre="";
	public String empresa="";
	public String avatar="";
	public String cobro_tpv="";
}
