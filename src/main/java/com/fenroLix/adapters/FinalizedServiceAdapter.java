/*
 * Binds a list of Servicio records to rows of the finalized_service_item layout for a list view,
 * one row per element. getView reuses recycled row views through a ViewHolder stored in the view's
 * tag. It then fills in the address, start time, amount, status initial and a coloured circle from
 * the Servicio at that position. The constructor keeps the list by reference, so changes to it
 * appear once the list view refreshes.
 */
package com.fenroLix.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenroLix.R;
import com.fenroLix.Utils.Tags;
import com.fenroLix.items.Servicio;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public class FinalizedServiceAdapter extends BaseAdapter {
	
	 private LayoutInflater mInflater;
	 private ArrayList<Servicio> mLista;
	 
	 public FinalizedServiceAdapter(Context c, ArrayList<Servicio> lista) {
		 mInflater = LayoutInflater.from(c);
		 mLista = lista;
	 }

	@Override
	public void finalize() throws Throwable {
		super.finalize();
	}

	@Override
	public int getCount() {	
		return mLista.size();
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
	  * Caches a row's child views so findViewById runs only when the row is first inflated, not on
	  * every bind.
	  */
	 static class ViewHolder {
		 	ImageView icono;
	        public TextView textoAgrupacion;
	        TextView textoDireccion;
	        TextView textoFecha;
	        TextView textoImporte;
	        TextView textoEstado;
	        
	 }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {	
		ViewHolder holder;
		
		// Primera vista, Crea la View desde el layout
		if (convertView == null) {
			//Conversion de XML a view
			convertView = mInflater.inflate(R.layout.finalized_service_item, null);
			
			// Encuentra las vistas que necesitamos
			holder = new ViewHolder();
			holder.textoDireccion = (TextView) convertView.findViewById(R.id.textDireccion);
			holder.textoFecha = (TextView) convertView.findViewById(R.id.textFecha);
			holder.textoImporte = (TextView) convertView.findViewById(R.id.textImporte);
			holder.textoEstado = (TextView) convertView.findViewById(R.id.textEstado);
			holder.icono = (ImageView) convertView.findViewById(R.id.circle);
			
			// The holder is stored as the tag so the else branch can recover it when the list
			// passes the same view back for another position.
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		Servicio s = mLista.get(position);
		
		holder.textoDireccion.setText(s.address);
			
		// Visibility depends only on the pre-tip amount, but the shown figure adds the tip. A 12.5
		// amount with a 2.0 tip shows 14.5 in the service's own locale and currency. An amount of
		// 0 hides the field even when a tip exists.
		if (s.total_amount_without_tip == 0){			
			holder.textoImporte.setText("");		
			holder.textoImporte.setVisibility(View.GONE);
		} else {
			NumberFormat cf = NumberFormat.getCurrencyInstance(s.locale());
			
			cf.setCurrency(s.currency());
			holder.textoImporte.setText(cf.format((s.total_amount_without_tip)+s.tip));
			
			holder.textoImporte.setVisibility(View.VISIBLE);
		}
		
		// The start time uses medium date and time styles in the device's default locale, not the
		// service's locale.
		DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, Locale.getDefault());
		
		String formattedTime = df.format(s.started_at);
		
		holder.textoFecha.setText(formattedTime);
				
		// Only the first character of the status text is shown.
		holder.textoEstado.setText(s.estado.substring(0, 1));
		
		// Codes are trimmed and compared case-sensitively: finalized is green, cancelled is red,
		// Tags.SINTAXIS is yellow and any other code is grey.
		if (s.codigo_estado.trim().equals(Tags.FINALIZADO)){
			holder.icono.setImageResource(R.drawable.circle_verde);
		} else if (s.codigo_estado.trim().equals(Tags.CANCELADO)){
			holder.icono.setImageResource(R.drawable.circle_rojo);
		} else if (s.codigo_estado.trim().equals(Tags.SINTAXIS)){
			holder.icono.setImageResource(R.drawable.circle_yellow);
		} else {
			holder.icono.setImageResource(R.drawable.circle_gris);
		}		
	
		return convertView;
	}

}
