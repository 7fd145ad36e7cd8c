package com.alsarix.androidappusuariosono;

/**
 * A locality of the registration form; the spinner shows its name.
 */
public class Localidad
{
	private int id;
	private String name;

	public Localidad(int id, String name)
	{
		this.id = id;
		this.name = name;
	}

	/**
	 * ArrayAdapter shows this text, so spinners list localities by name.
	 */
	@Override
	public String toString()
	{
		return name;
	}
}
