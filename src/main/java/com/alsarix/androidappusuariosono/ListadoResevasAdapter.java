/*
 * Lists scheduled bookings as two-line rows. The superclass inflates or recycles the built-in
 * layout, and getView then puts the origin address on the first line and the date on the second.
 */
package com.alsarix.androidappusuariosono;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * Rows of the scheduled bookings: origin address and date.
 */
public class ListadoResevasAdapter extends ArrayAdapter<FragmentLater.Reserva>
{
	public ListadoResevasAdapter(Context context, FragmentLater.Reserva[] datos)
	{
		super(context, android.R.layout.simple_list_item_2, android.R.id.text1, datos);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// Both lines are set on every call, so a recycled row never keeps another booking's texts.
		View item = super.getView(position, convertView, parent);
		((TextView) item.findViewById(android.R.id.text1)).setText(getItem(position).getDirOrigen());
		((TextView) item.findViewById(android.R.id.text2)).setText(getItem(position).getFecha());
		return item;
	}
}
