/*
 * Plain data holder with a location_id, a nombre, a logo, two flag strings that default to "1",
 * and lists of ExtraOptions and Zone.
 */
package com.fenroLix.items;

import java.util.ArrayList;

public class Agrupaciones{
	public String location_id="";
	public String nombre="";
	public String logo;
	public String show_extra_passengers = "1";
	public String show_special_languages = "1";
	public ArrayList<ExtraOptions> listaExtras = new ArrayList<ExtraOptions>();
	public ArrayList<Zone> zones = new ArrayList<Zone>(); 
	
	public Agrupaciones(){
		this.logo = "";
	}

	/**
	 * Leaves logo null, unlike the no-argument constructor, which sets logo to an empty string.
	 */
	public Agrupaciones(String id, String nom)
	{
		this.location_id  = id;
		this.nombre = nom;
		this.show_extra_passengers = "1";
		this.show_special_languages = "1";
		this.listaExtras = new ArrayList<ExtraOptions>();
		this.zones = new ArrayList<Zone>();
	}
	
}
