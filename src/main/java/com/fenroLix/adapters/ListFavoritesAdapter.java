package com.fenroLix.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.fenroLix.items.Direcciones;

import java.util.ArrayList;

/**
 * One two-line row per address, in list order: favourites (alias set) and search results
 * (formatedAddress set).
 */
public class ListFavoritesAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	private ArrayList<Direcciones> lista;

	public ListFavoritesAdapter(Context c, ArrayList<Direcciones> lista) {
		mInflater = LayoutInflater.from(c);
		this.lista = lista;
	}

	@Override
	public int getCount() {
		return lista.size();
	}

	@Override
	public Object getItem(int position) {
		return lista.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(android.R.layout.simple_list_item_2, parent, false);
		}
		Direcciones d = lista.get(position);

		// Title: the alias of a favourite, else the street name.
		String titulo = TextUtils.isEmpty(d.alias) ? d.nombre : d.alias;

		// Subtitle: the formatted address of a search result, else street, number and floor.
		String subtitulo = d.formatedAddress;
		if (TextUtils.isEmpty(subtitulo)) {
			subtitulo = d.nombre;
			if (!TextUtils.isEmpty(d.numero))
				subtitulo += " " + d.numero;
			if (!TextUtils.isEmpty(d.piso))
				subtitulo += ", " + d.piso;
		}

		((TextView) convertView.findViewById(android.R.id.text1)).setText(titulo);
		((TextView) convertView.findViewById(android.R.id.text2)).setText(subtitulo);
		return convertView;
	}
}
