/*
 * Checks the SMS-code verification screen. A user is registered directly on StubServer and a
 * config with Estado "0" is written for it. A wrong code is refused by the server, while the code
 * returned by registration opens Ayuda and rewrites config.txt with Estado "1" and the same Id. A
 * second test covers codes that are refused without any server set up.
 */
package com.alsarix.androidappusuariosono;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import java.util.Scanner;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class IngresarCodigoTest {
	private IngresarCodigo a;

	/**
	 * Types a code and presses confirm on the activity held in the field a, so a must be built
	 * first.
	 */
	private void enter(String code) {
		((TextView) a.findViewById(R.id.TextCodigo)).setText(code);
		a.findViewById(R.id.BtnConfirmar).performClick();
	}

	@Test
	public void wrongCodeIsRefusedRightCodeOpensHelp() throws Exception {
		Harness.server();
		JSONObject reg = new JSONObject(StubServer.request("/ws/usuario/registro/registro.php",
				new JSONObject().put("Nombre", "Ana").put("Apellido", "Codigo").put("Telefono", "3424333333")
						.put("Email", "a-codigo%40example.com").put("Pass", "secreto1").toString()));
		Harness.writeConfig(new JSONObject().put("Id", reg.getInt("id")).put("Estado", "0").put("Localidad", "Santa Fe"));
		a = Robolectric.buildActivity(IngresarCodigo.class).setup().get();
		enter("000000");
		// The server answers asynchronously, so the refusal toast is polled for.
		Harness.until("refused", () -> a.getString(R.string.error_enter_code).equals(ShadowToast.getTextOfLatestToast()));
		enter(reg.getString("codigo"));
		Harness.until("help", () -> shadowOf(a).peekNextStartedActivity() != null);
		assertEquals(Ayuda.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		// config.txt holds its JSON on the first line.
		JSONObject config = new JSONObject(new Scanner(a.openFileInput("config.txt")).nextLine());
		assertEquals("1", config.getString("Estado"));
		assertEquals(reg.getInt("id"), config.getInt("Id"));
	}

	@Test
	public void emptyMalformedOrUnregisteredAreRefusedLocally() {
		a = Robolectric.buildActivity(IngresarCodigo.class).setup().get();
		// Each toast is read right after the click without waiting, so these refusals must be
		// shown synchronously: empty, then a six-character code with a dash, then a well-formed
		// code with no config written for this run.
		enter("");
		assertEquals(a.getString(R.string.enter_code_sms), ShadowToast.getTextOfLatestToast());
		enter("AB-123");
		assertEquals(a.getString(R.string.enter_code_6), ShadowToast.getTextOfLatestToast());
		enter("ABC123");
		assertEquals(a.getString(R.string.message_enter_code), ShadowToast.getTextOfLatestToast());
	}
}
