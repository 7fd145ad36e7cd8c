/*
 * Lists past trips as two-line rows. The superclass supplies or recycles the built-in view, and
 * getView replaces both lines with the trip's address and date.
 */
package com.alsarix.androidappusuariosono;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * Rows of the trip history: origin address and date.
 */
public class ListadoViajes extends ArrayAdapter<Historial.Viaje>
{
	public ListadoViajes(Context context, Historial.Viaje[] datos)
	{
		super(context, android.R.layout.simple_list_item_2, android.R.id.text1, datos);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// The row comes from simple_list_item_2, so text1 and text2 always exist for the lookups
		// below.
		View item = super.getView(position, convertView, parent);
		((TextView) item.findViewById(android.R.id.text1)).setText(getItem(position).getDir());
		((TextView) item.findViewById(android.R.id.text2)).setText(getItem(position).getFecha());
		return item;
	}
}
