package com.alsarix.androidappusuariosono;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * Companies of the spinner: name, score and, once a destination is known, the fare. The rows are
 * filled from the Empresa objects each time, so notifyDataSetChanged shows the new fares.
 */
public class ListadoEmpresas extends ArrayAdapter<ReservaAvanzada2.Empresa>
{
	public ListadoEmpresas(Context context, ReservaAvanzada2.Empresa[] datos)
	{
		// text1 is the field ArrayAdapter fills from toString; mostrar then overwrites both lines
		// of the row.
		super(context, android.R.layout.simple_list_item_2, android.R.id.text1, datos);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		return mostrar(position, super.getView(position, convertView, parent));
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent)
	{
		return mostrar(position, super.getDropDownView(position, convertView, parent));
	}

	/**
	 * The same filling serves the closed spinner and its dropdown, so both show name, score and
	 * fare alike.
	 */
	private View mostrar(int position, View item)
	{
		ReservaAvanzada2.Empresa e = getItem(position);
		String texto = getContext().getString(R.string.empresa_puntaje, e.getPuntaje(), e.getVotos());
		// A fare of -1 is unknown, as before a destination exists, so only the score is shown.
		if (e.getTarifa() != -1)
			texto += getContext().getString(R.string.empresa_tarifa, e.getTarifa());
		((TextView) item.findViewById(android.R.id.text1)).setText(e.getNombre());
		((TextView) item.findViewById(android.R.id.text2)).setText(texto);
		return item;
	}
}
