/*
 * Parcelable record of one service holding ids, state strings, a start time, the amount and tip, a
 * currency code, an optional Taxi, a rating, a payment flag, an address, advertisement strings and
 * cancellation reasons. writeToParcel and the Parcel constructor, reached through CREATOR, must
 * write and read the same fields in the same order and with the same types. locale() and
 * currency() build Locale and Currency objects from the stored strings when they are called.
 */
package com.fenroLix.items;

import android.os.Parcel;
import android.os.Parcelable;

import com.fenroLix.Utils.Log;

import java.util.Currency;
import java.util.Date;
import java.util.Locale;

public class Servicio implements Parcelable
{
	public String codigo;
	public String servicio_id;
	public String codigo_cobro;
	public String description;
	public String estado;
	public String codigo_estado;
	public Date started_at;
	public float total_amount_without_tip;
	public float tip;
	public String currency;
	public Taxi taxi;
	public int rate;
	public boolean can_be_paid;	
	public String address;
	public String latitude;
	public String longitude;
	public String locale;
	public String advertisement_title;
	public String advertisement_banner;
	public String advertisement_youtube_id;
	public String agrupation_logo;
	public String hours_count;
	public String hours_price;
	public String cancellation_reason_customer;
	public String cancellation_reason_taxi_driver;
	
	/**
	 * Gives every field except agrupation_logo a non-null default, so agrupation_logo stays null
	 * until it is assigned.
	 */
	public Servicio()
	{
		this.codigo = "";
		this.servicio_id = "";
		this.codigo_cobro = "";
		this.description = "";
		this.estado="";
		this.codigo_estado="";
		this.started_at=new Date();
		this.total_amount_without_tip = 0;
		this.tip = 0;
		this.currency="EUR";
		this.taxi = null;
		this.rate=0;
		this.can_be_paid = false;
		this.address="";
		this.latitude = "";
		this.longitude = "";
		this.locale = "";
		this.advertisement_title = "";
		this.advertisement_banner = "";
		this.advertisement_youtube_id = "";
		this.hours_count = "";
		this.hours_price = "";
		this.cancellation_reason_customer = "";
		this.cancellation_reason_taxi_driver = "";
	}
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	/**
	 * Reads must mirror writeToParcel exactly, because Parcel data carries no field names, and
	 * moving a single read shifts every later value into the wrong field.
	 */
	public Servicio(Parcel in)
	{
		codigo=in.readString();
		servicio_id=in.readString();
	    codigo_cobro=in.readString();
	    description=in.readString();
	    estado=in.readString();
	    codigo_estado=in.readString();
	    // Rebuilds the date from the epoch milliseconds that were written by started_at.getTime().
	    started_at = new Date(in.readLong());
	    total_amount_without_tip = in.readFloat();
	    tip = in.readFloat();
	    currency = in.readString();
	    taxi = in.readParcelable(getClass().getClassLoader());
	    rate = in.readInt();
	    // Any non-zero byte reads back as true, and the writer uses 1 for true and 0 for false.
	    can_be_paid = (in.readByte() != 0);
		address = in.readString();
		latitude = in.readString();
		longitude = in.readString();
		locale = in.readString();
		advertisement_title = in.readString();
		advertisement_banner = in.readString();
		advertisement_youtube_id = in.readString();
		agrupation_logo = in.readString();
		hours_count = in.readString();
		hours_price = in.readString();
		cancellation_reason_customer = in.readString();
		cancellation_reason_taxi_driver = in.readString();
	}

	@Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(codigo);
        dest.writeString(servicio_id);
        dest.writeString(codigo_cobro);
        dest.writeString(description);
        dest.writeString(estado);
        dest.writeString(codigo_estado);
        // started_at must be non-null at this point, or getTime() throws.
        dest.writeLong(started_at.getTime());
        dest.writeFloat(total_amount_without_tip);
        dest.writeFloat(tip);
        dest.writeString(currency);
        // A null taxi comes back as null. A present Taxi carries only the ten fields it writes, so
        // its coordinates, rating, time and distance return as null.
        dest.writeParcelable(taxi, flags);
        dest.writeInt(rate);
        dest.writeByte((byte) (can_be_paid ? 1 : 0));
        dest.writeString(address);
        dest.writeString(latitude);
        dest.writeString(longitude);
        dest.writeString(locale);
        dest.writeString(advertisement_title);
        dest.writeString(advertisement_banner);
        dest.writeString(advertisement_youtube_id);
        dest.writeString(agrupation_logo);
        dest.writeString(hours_count);
        dest.writeString(hours_price);
        dest.writeString(cancellation_reason_customer);
        dest.writeString(cancellation_reason_taxi_driver);
    }

	public static final Parcelable.Creator<Servicio> CREATOR = new Parcelable.Creator<Servicio>() {
        public Servicio createFromParcel(Parcel in) {
        	return new Servicio(in); 
        }

        public Servicio[] newArray(int size) {
        	return new Servicio[size];
        }
    };
    
    /**
     * Uses the stored string as the language, so "es" gives a Locale with language es and no
     * country.
     */
    public Locale locale()
    {
    	return new Locale(this.locale);
    }
    
    /**
     * A valid ISO 4217 code such as "EUR" returns that currency. An unknown code throws
     * IllegalArgumentException, which is logged and replaced by the currency of the default
     * locale.
     */
    public Currency currency()
    {
    	Currency someCurrency = null;
        try {
            someCurrency = Currency.getInstance(this.currency);
        } catch (IllegalArgumentException ex) {
        	Log.e("Error retriving locale: " + this.currency);
        	someCurrency = Currency.getInstance(Locale.getDefault());
        }

    	return someCurrency;
    }
}
