/*
 * Fills a spinner with localities. The closed spinner and its drop-down use separate built-in
 * layouts, and each row shows Localidad.toString, which is the name.
 */
package com.alsarix.androidappusuariosono;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * Localities of the registration spinner, shown by name.
 */
public class ListadoLocalidades extends ArrayAdapter<Localidad>
{
	public ListadoLocalidades(Context context, Localidad[] datos)
	{
		super(context, android.R.layout.simple_spinner_item, datos);
		setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	}
}
