/*
 * Lists favourites as two-line rows. The superclass inflates or reuses the built-in two-line row,
 * and getView then replaces both lines with the favourite's address and locality.
 */
package com.alsarix.androidappusuariosono;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 * Rows of the favourites: address and locality.
 */
public class ListadoFavoritosAdapter extends ArrayAdapter<FragmentFavoritos.Favorito>
{
	public ListadoFavoritosAdapter(Context context, FragmentFavoritos.Favorito[] datos)
	{
		super(context, android.R.layout.simple_list_item_2, android.R.id.text1, datos);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// super.getView first fills text1 with the item's toString, and that text is overwritten
		// at once. Setting both lines here also clears the old text from a reused convertView.
		View item = super.getView(position, convertView, parent);
		((TextView) item.findViewById(android.R.id.text1)).setText(getItem(position).getDireccion());
		((TextView) item.findViewById(android.R.id.text2)).setText(getItem(position).getLocalidad());
		return item;
	}
}
