package com.alsarix.androidappusuariosono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Scanner;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AyudaTest {
	@Test
	public void continueOpensMainScreenAndHelpIsNotShownAgain() throws Exception {
		// A logged-in user with the help still pending, written where Config reads it.
		Harness.writeConfig(new JSONObject().put("Id", 7).put("Estado", "1").put("Localidad", "Santa Fe").put("Ayuda", true));
		// As LoginActivity and IngresarCodigo do, the caller asks Config whether to show the help.
		assertTrue(((Config) RuntimeEnvironment.getApplication()).getDialogAyuda());
		Ayuda a = Robolectric.buildActivity(Ayuda.class).setup().get();
		a.findViewById(R.id.BtnContinuar).performClick();
		// Continuing must open the main screen.
		assertEquals(Reservar.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		// The choice is written back to the first line of config.txt.
		assertFalse(new JSONObject(new Scanner(a.openFileInput("config.txt")).nextLine()).getBoolean("Ayuda"));
	}

	@Test
	public void choiceIsKeptWithoutASessionAndSettingsAreReadBack() throws Exception {
		// A fresh install: no config.txt yet, no user id.
		Ayuda a = Robolectric.buildActivity(Ayuda.class).setup().get();
		a.findViewById(R.id.BtnContinuar).performClick();
		assertFalse(new JSONObject(new Scanner(a.openFileInput("config.txt")).nextLine()).getBoolean("Ayuda"));
		// A file without a user id: the setter works on what the file holds, and the key is read.
		Harness.writeConfig(new JSONObject().put("Ayuda", true).put("Key", "key=k1&"));
		a = Robolectric.buildActivity(Ayuda.class).setup().get();
		a.findViewById(R.id.BtnContinuar).performClick();
		assertFalse(new JSONObject(new Scanner(a.openFileInput("config.txt")).nextLine()).getBoolean("Ayuda"));
		// Saving the choice keeps the file's other keys, here the key.
		assertEquals("key=k1&", ((Config) RuntimeEnvironment.getApplication()).getKey());
	}
}
