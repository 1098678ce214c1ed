/*
 * Parcelable form of a service request. It keeps private string fields such as tlf, pin, pickup
 * address parts, origin and destination coordinates, traveller data, a date, a passenger count, a
 * favourite alias and six language flags, each reached through plain getters and setters, plus a
 * few public fields. writeToParcel writes thirty strings, and the Parcel constructor reads the
 * same thirty in the same order. The three app-identity values are written but replaced on
 * reading, while Destination and extras are not parcelled at all.
 */
package com.fenroLix.items;

import android.os.Parcel;
import android.os.Parcelable;

import com.fenroLix.activities.MapsActivity;

import java.util.ArrayList;

public class Servicio_e implements Parcelable
{
	private	String tlf="";
	private	String pin="";
	private	String nombre="";
	private	String num="";
	private	String piso="";
	private	String latitud="";
	private	String longitud="";
	private	String dest_latitude="";
	private	String dest_longitude="";
	private String datosExtra="";
	private String viajero_nombre="";
	private String viajero_telefono="";
	private String fechaServicio = "";
	/**
	 * Defaults to the text "4", and the setter stores any string without checking that it is a
	 * number.
	 */
	private String passengers = "4";
	private String favoriteAlias = "";
	/**
	 * Each language flag defaults to "0" and is stored exactly as given, with nothing limiting it
	 * to "0" or "1".
	 */
	private String ingles = "0";
	private String frances = "0";
	private String aleman = "0";
	private String italiano = "0";
	private String ruso = "0";
	private String portugues = "0";
	/**
	 * These three are taken from MapsActivity's static values when the object is built, and again
	 * whenever it is unparcelled.
	 */
	private String aplicacionId = ""+MapsActivity.TIPO_APLICACION;
	private String versionPlataforma = MapsActivity.VERSION_PLATAFORMA;
	private String modeloDispositivo = MapsActivity.MODELO_DISPOSITIVO;
	/**
	 * Starts null and is never written to the parcel, so an unparcelled copy always has
	 * Destination null.
	 */
	private String Destination;
	private String agrupacion="";
	/**
	 * Starts null, unlike most fields, and since Parcel strings may be null, a null zone comes
	 * back as null after a round trip.
	 */
	private String zone = null;
	/**
	 * Starts null and is not parcelled, so callers must assign it before use, and it is lost
	 * across a Parcel round trip.
	 */
	public ArrayList<Extras> extras;
	/**
	 * Set through setPreferredTaxi, which has no matching getter, so the field is read directly.
	 */
	public String preferred_taxi_permalink = "";
	public String hours_count = "";
	public String cancellation_reason_customer = "";
	public String cancellation_reason_taxi_driver = "";

	public Servicio_e(){}
	
	/**
	 * Reads thirty strings in the order writeToParcel writes them, so adding, removing or moving a
	 * field on only one side shifts every later value into the wrong field.
	 */
	public Servicio_e(Parcel in)
	{
		tlf=in.readString();
		pin=in.readString();
		nombre=in.readString();
		num=in.readString();
		piso=in.readString();
		latitud=in.readString();
		longitud=in.readString();
		dest_latitude=in.readString();
		dest_longitude=in.readString();
		datosExtra=in.readString();
		viajero_nombre=in.readString();
		viajero_telefono=in.readString();
		fechaServicio = in.readString();
		passengers = in.readString();
		favoriteAlias = in.readString();
		ingles = in.readString();
		frances = in.readString();
		aleman = in.readString();
		italiano = in.readString();
		ruso = in.readString();
		portugues = in.readString();
		// Written values are skipped; these always come from the running app
		in.readString();
		in.readString();
		in.readString();
		aplicacionId = ""+MapsActivity.TIPO_APLICACION;
		versionPlataforma = MapsActivity.VERSION_PLATAFORMA;
		modeloDispositivo = MapsActivity.MODELO_DISPOSITIVO;
		// Reading resumes with agrupacion only after the three skipped strings, which keeps the
		// positions aligned with the writer.
		agrupacion = in.readString();
		zone = in.readString();
		preferred_taxi_permalink = in.readString();
		hours_count = in.readString();
		cancellation_reason_customer = in.readString();
		cancellation_reason_taxi_driver = in.readString();
	}
	
	public String getAgrupacion() {
		return agrupacion;
	}

	public void setAgrupacion(String agrupacion) {
		this.agrupacion = agrupacion;
	}

	public String getTlf() {
		return tlf;
	}

	public void setTlf(String tlf) {
		this.tlf = tlf;
	}

	public String getPin() {
		return pin;
	}

	public void setPin(String pin) {
		this.pin = pin;
	}

	public String getNombre() {
		return nombre;
	}

	public void setNombre(String nombre) {
		this.nombre = nombre;
	}

	public String getNum() {
		return num;
	}

	public void setNum(String num) {
		this.num = num;
	}

	public String getLatitud() {
		return latitud;
	}

	public void setLatitud(String latitud) {
		this.latitud = latitud;
	}

	public String getLongitud() {
		return longitud;
	}

	public void setLongitud(String longitud) {
		this.longitud = longitud;
	}
	
	public String getDestLatitude() {
		return this.dest_latitude;
	}

	public void setDestLatitude(String lat) {
		this.dest_latitude = lat;
	}
	
	public String getDestLongitude() {
		return this.dest_longitude;
	}

	public void setDestLongitude(String lon) {
		this.dest_longitude = lon;
	}
	
	
	public String getFechaServicio() {
		return fechaServicio;
	}

	public void setFechaServicio(String fechaServicio) {
		this.fechaServicio = fechaServicio;
	}

	public String getPassengers() {
		return this.passengers;
	}

	public void setPassengers(String passengers) {
		this.passengers = passengers;
	}

	public String getIngles() {
		return ingles;
	}

	public void setIngles(String ingles) {
		this.ingles = ingles;
	}

	public String getFrances() {
		return frances;
	}

	public void setFrances(String frances) {
		this.frances = frances;
	}

	public String getAleman() {
		return aleman;
	}

	public void setAleman(String aleman) {
		this.aleman = aleman;
	}

	public String getItaliano() {
		return italiano;
	}

	public void setItaliano(String italiano) {
		this.italiano = italiano;
	}

	public String getRuso() {
		return ruso;
	}

	public void setRuso(String ruso) {
		this.ruso = ruso;
	}

	public String getPortugues() {
		return portugues;
	}

	public void setPortugues(String portugues) {
		this.portugues = portugues;
	}
	
	public void setPiso(String piso) {
		this.piso = piso;
	}
	
	public String getPiso() {
		return this.piso;
	}

	public String getAplicacionId() {
		return aplicacionId;
	}

	public String getVersionPlataforma() {
		return versionPlataforma;
	}
	
	public String getModeloDispositivo() {
		return modeloDispositivo;
	}
	
	public String getViajeroNombre() {
		return viajero_nombre;
	}
	
	public void setViajeroNombre(String viajero_nombre) {
		this.viajero_nombre = viajero_nombre;
	}
	
	public String getViajeroTelefono() {
		return viajero_telefono;
	}
	
	public void setViajeroTelefono(String viajero_telefono) {
		this.viajero_telefono = viajero_telefono;
	}
	
	public String getDatosExtra() {
		return this.datosExtra;
	}
	
	public void setDatosExtra(String datosExtra) {
		this.datosExtra = datosExtra;
	}
	
	/**
	 * Accepts null, and writeToParcel then passes the zone through as a null string.
	 */
	public void setZone(String selectedZone) {
		this.zone = selectedZone;
	}
	
	public String getZone() {
		return this.zone;
	}
	
	public void setPreferredTaxi(String permalink)
	{
		this.preferred_taxi_permalink = permalink;
	}
	
	/**
	 * hours_count is also public, so this setter is one of two ways to change it.
	 */
	public void setHoursCount(String hoursCount) {
		this.hours_count = hoursCount;
	}
	
	public String getHoursCount() {
		return hours_count;
	}

	public String getFavoriteAlias() {
		return favoriteAlias;
	}

	public void setFavoriteAlias(String favoriteAlias) {
		this.favoriteAlias = favoriteAlias;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Writes thirty strings in sequence, and each field's position depends on all earlier writes,
	 * so any change here must be mirrored in the Parcel constructor.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(tlf);
		dest.writeString(pin);
		dest.writeString(nombre);
		dest.writeString(num);
		dest.writeString(piso);
		dest.writeString(latitud);
		dest.writeString(longitud);
		dest.writeString(dest_latitude);
		dest.writeString(dest_longitude);
		dest.writeString(datosExtra);
		dest.writeString(viajero_nombre);
		dest.writeString(viajero_telefono);
		dest.writeString(fechaServicio);
		dest.writeString(passengers);
		dest.writeString(favoriteAlias);
		dest.writeString(ingles);
		dest.writeString(frances);
		dest.writeString(aleman);
		dest.writeString(italiano);
		dest.writeString(ruso);
		dest.writeString(portugues);
		// These three are still written so that the reader, which discards them, finds agrupacion
		// at the expected position.
		dest.writeString(aplicacionId);
		dest.writeString(versionPlataforma);
		dest.writeString(modeloDispositivo);
		dest.writeString(agrupacion);
		dest.writeString(zone);
		dest.writeString(this.preferred_taxi_permalink);
		dest.writeString(this.hours_count);
		dest.writeString(cancellation_reason_customer);
		dest.writeString(cancellation_reason_taxi_driver);
	}
	
	/**
	 * Android looks up this static CREATOR by name to rebuild Servicio_e objects and arrays from a
	 * Parcel.
	 */
	public static final Parcelable.Creator<Servicio_e> CREATOR = new Parcelable.Creator<Servicio_e>() {
        public Servicio_e createFromParcel(Parcel in) {
        	return new Servicio_e(in); 
        }

        public Servicio_e[] newArray(int size) {
        	return new Servicio_e[size];
        }
    };

	/**
	 * Returns null unless setDestination was called on this same object, because parcelling drops
	 * the value.
	 */
	public String getDestination() {
		return Destination;
	}

	public void setDestination(String destination) {
		Destination = destination;
	}

}
