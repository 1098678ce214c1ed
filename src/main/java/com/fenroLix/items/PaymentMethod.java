package com.fenroLix.items;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A payment method offered for a service (/payments/methods_available). Every field starts empty.
 */
public class PaymentMethod implements Parcelable
{
	public String id="";
	public String name="";
	public String url="";
	public String class_name="";

	public PaymentMethod(){}

	/**
	 * Reads the fields in the order writeToParcel writes them.
	 */
	public PaymentMethod(Parcel in){
		id=in.readString();
		name=in.readString();
		url=in.readString();
		class_name=in.readString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(name);
		dest.writeString(url);
		dest.writeString(class_name);
	}

	public static final Parcelable.Creator<PaymentMethod> CREATOR = new Parcelable.Creator<PaymentMethod>() {
		public PaymentMethod createFromParcel(Parcel in) {
			return new PaymentMethod(in);
		}

		public PaymentMethod[] newArray(int size) {
			return new PaymentMethod[size];
		}
	};
}
