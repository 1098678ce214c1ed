/*
 * Parcelable record of one taxi, made of a set of strings, position as text, a Float rating, extra
 * options and an ItemPulsado flag. hasInfo reports whether any of eight core strings is non-empty,
 * and getLatitud and getLongitud parse the stored text, returning 0 when parsing fails. Only ten
 * string fields cross a Parcel, and the rest come back null or false.
 */
package com.fenroLix.items;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 
 * Taxi Class. Holds the information about a taxi.
 *
 */
public class Taxi implements Parcelable
{
	//key:codigo;licencia;telefonotaxi;modelo;distancia;tiempo;avatar;nombretaxista
	public String codigo;
	public String licencia;
	public String telefonotaxi;
	public String modelo;
	public String distancia;
	public String tiempo;
	public String avatar;
	public String nombretaxista;
	public String latitude;
	public String longitude;
	public Float rating;
	public String extra_options; 
	public String time;
	public String distance;
	public String use_ivr_to_call_taxi;
	/**
	 * Starts false and is not parcelled, so an unparcelled copy always reads false.
	 */
	private boolean ItemPulsado=false;

	public Taxi(){
		codigo="";
		licencia="";
		telefonotaxi="";
		modelo="";
		distancia="";
		tiempo="";
		avatar="";
		nombretaxista="";
		this.latitude = "";
		this.longitude = "";
		this.rating = 0f;
		this.extra_options = "";
		this.time = "";
		this.distance = "";
		this.use_ivr_to_call_taxi = "";
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
		
	/**
	 * Reads the ten strings that writeToParcel writes, in the same order. latitude, longitude,
	 * rating, time and distance have no initializer and therefore stay null.
	 */
	public Taxi(Parcel in){
		codigo=in.readString();
		licencia=in.readString();
		telefonotaxi=in.readString();
		modelo=in.readString();
		distancia=in.readString();
		tiempo=in.readString();
		avatar=in.readString();
		nombretaxista=in.readString();
		this.extra_options = in.readString();
		this.use_ivr_to_call_taxi = in.readString();
	}

	/**
	 * Return true if contains information about taxi.
	 * @return True when data is correctly setted.
	 */
	public boolean hasInfo(){
		// All eight checked fields must be non-null, or equals throws. The check ignores
		// coordinates, rating, extra options and the remaining strings.
		return (codigo.equals("")==false || licencia.equals("")==false || telefonotaxi.equals("")==false
				|| modelo.equals("")==false || distancia.equals("")==false || tiempo.equals("")==false
				|| avatar.equals("")==false || nombretaxista.equals("")==false);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(codigo);
		dest.writeString(licencia);
		dest.writeString(telefonotaxi);
		dest.writeString(modelo);
		dest.writeString(distancia);
		dest.writeString(tiempo);
		dest.writeString(avatar);
		dest.writeString(nombretaxista);
		dest.writeString(this.extra_options);
		dest.writeString(this.use_ivr_to_call_taxi);
	}
	
	public static final Parcelable.Creator<Taxi> CREATOR = new Parcelable.Creator<Taxi>() {
        public Taxi createFromParcel(Parcel in) {
        	return new Taxi(in); 
        }

        public Taxi[] newArray(int size) {
        	return new Taxi[size];
        }
    };
	
    public boolean getItemPulsado()
    {
    	return ItemPulsado;
    }
    
    public void setItemPulsado(boolean pulsado)
    {
    	this.ItemPulsado=pulsado;
    }
    
    /**
     * Parses latitude as a float, so "40.5" gives 40.5, while "" or null throws, is swallowed and
     * yields 0.0. A result of 0 can therefore mean either a missing value or a real zero.
     */
    public float getLatitud()
    {
    	float ret = 0.0f;
    	try
    	{
    	ret = Float.parseFloat(this.latitude);
    	}
    	catch(Exception e){}
    	
    	return ret;
    }
    
    /**
     * Parses the same way as getLatitud, so an unparcelled Taxi, whose longitude is null, returns
     * 0.0.
     */
    public float getLongitud()
    {
    	float ret = 0.0f;
    	try
    	{
    	ret = Float.parseFloat(this.longitude);
    	}
    	catch(Exception e){}
    	
    	return ret;
    }
}
