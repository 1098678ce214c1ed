/*
 * Fills rows of list_services_history_item for a paging list of service records, one row per
 * element of services. Each getView call reuses a recycled row through a ViewHolder kept in the
 * view's tag. It writes the address, the formatted start time and the status text, colours the
 * status by its code, and loads a logo with Picasso. It shows the tip-inclusive amount and a pay
 * label only when they apply. The Context kept in c is needed at bind time to look up colour
 * resources.
 */
package com.fenroLix.adapters;

import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenroLix.R;
import com.fenroLix.Utils.Tags;
import com.fenroLix.items.Servicio;
import com.paging.listview.PagingBaseAdapter;
import com.squareup.picasso.Picasso;

import java.text.NumberFormat;
import java.util.ArrayList;

/**
 * Paging list adapter for the service history. Only the two-argument constructor sets services, which
 * getCount and getView read.
 */
public class ServicesHistoryAdapter extends PagingBaseAdapter<Servicio> {

	private LayoutInflater mInflater;
	private Picasso mPicasso;
	private ArrayList<Servicio> services;
	private Context c;

	/**
	 * Leaves services unset.
	 */
	public ServicesHistoryAdapter(Context c) {
		mInflater = LayoutInflater.from(c);
		this.c = c;
		mPicasso = Picasso.with(c);
	}
	
	/**
	 * Stores the given list by reference, so later changes to it appear on the next refresh.
	 */
	public ServicesHistoryAdapter(Context c, ArrayList<Servicio> services) {
		mInflater = LayoutInflater.from(c);
		this.c = c;
		mPicasso = Picasso.with(c);
		this.services = services;
	}

	@Override
	public int getCount() {
		return services.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Holds a row's child views so findViewById runs only when the row is first inflated.
	 */
	static class ViewHolder {		
		TextView tvAddress;
		TextView tvDateTime;
		TextView tvImporte;
		TextView tvImporteTtitle;
		TextView tvStatus;
		TextView tvPay;
		ImageView ivCab;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		// Primera vista, Crea la View desde el layout
		if (convertView == null) {
			// Conversion de XML a view
			convertView = mInflater.inflate(
					R.layout.list_services_history_item, null);

			// Encuentra las vistas que necesitamos
			holder = new ViewHolder();
			holder.tvAddress = (TextView) convertView.findViewById(R.id.tvAddress);
			holder.tvDateTime = (TextView) convertView.findViewById(R.id.tvDateTime);			
			holder.tvStatus = (TextView) convertView.findViewById(R.id.tvStatus);
			holder.tvImporte = (TextView) convertView.findViewById(R.id.tvImporte);
			holder.ivCab = (ImageView) convertView.findViewById(R.id.ivCab);
			holder.tvPay = (TextView) convertView.findViewById(R.id.tvPay);
			holder.tvImporteTtitle = (TextView) convertView.findViewById(R.id.tvImporteTtitle);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		Servicio s = services.get(position);						
		
		holder.tvAddress.setText(s.address);
		// In this android.text.format.DateFormat pattern, hh gives a 12-hour clock and a adds the
		// AM/PM marker.
		holder.tvDateTime.setText(DateFormat.format("dd MMM yyyy / hh:mm a", s.started_at));
		holder.tvStatus.setText(s.estado);	

		// Codes are matched ignoring case but without trimming, and only the three known codes
		// change the text colour.
		if (s.codigo_estado.equalsIgnoreCase(Tags.FINALIZADO)){
			holder.tvStatus.setTextColor(c.getResources().getColor(R.color.green_bg));
		} else if (s.codigo_estado.equalsIgnoreCase(Tags.CANCELADO)) {
			holder.tvStatus.setTextColor(c.getResources().getColor(R.color.Primarycolor));
		} else if (s.codigo_estado.equalsIgnoreCase(Tags.SINTAXIS)) {			
			holder.tvStatus.setTextColor(c.getResources().getColor(R.color.orange_bg));
		}

		// Cancelling first matters because the view may be recycled. A still-pending load for the
		// row that used it before could otherwise finish later and put that row's logo here.
		// Setting the default cab icon next keeps the row from showing an earlier image.
		mPicasso.cancelRequest(holder.ivCab);
		
		mPicasso
				.load(R.drawable.ic_cabn)
				.into(holder.ivCab);
		

		// A null or empty logo URL keeps the default icon. Otherwise the icon stays as a
		// placeholder until the remote image arrives.
		if (s.agrupation_logo != null && s.agrupation_logo.length() > 0) {
			mPicasso.load(s.agrupation_logo )
					.placeholder(R.drawable.ic_cabn)
					.into(holder.ivCab);
		}
		
		// Visibility is decided on the sum. For example, 10.0 plus a 1.5 tip shows 11.5 with its
		// title, while 0 plus 0 hides both views.
		double total_amount = s.total_amount_without_tip + s.tip;
		
		if (total_amount > 0) {
			NumberFormat cf = NumberFormat.getCurrencyInstance(s.locale());
			
			cf.setCurrency(s.currency());
			holder.tvImporte.setText(cf.format(total_amount));
			holder.tvImporte.setVisibility(View.VISIBLE);
			
			holder.tvImporteTtitle.setVisibility(View.VISIBLE);
		} else {
			holder.tvImporte.setVisibility(View.GONE);
			holder.tvImporteTtitle.setVisibility(View.GONE);
		}

		// The pay label shows only for services whose can_be_paid flag is set.
		if (s.can_be_paid) {
			holder.tvPay.setVisibility(View.VISIBLE);
		} else {
			holder.tvPay.setVisibility(View.GONE);
		}
		
		return convertView;
	}

	@Override
	public void finalize() throws Throwable {
		super.finalize();
	}

}
