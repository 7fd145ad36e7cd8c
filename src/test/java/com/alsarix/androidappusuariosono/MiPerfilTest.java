/*
 * Tests the profile screen. open builds MiPerfil and waits until the email field shows the
 * server's data. confirmShows clears old toasts, presses confirm and waits for one message. The
 * first test edits the name and password and feeds a 400x300 PNG back through the gallery pick
 * result. It then checks on the server that both changes were stored, and that reopening shows a
 * 320-pixel-wide photo. The second test walks through each validation message in turn, ending with
 * the server's refusal of an email that belongs to another account.
 */
package com.alsarix.androidappusuariosono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class MiPerfilTest {
	/** The profile as the main screen's menu opens it, once its data has loaded. */
	private static MiPerfil open(String email) {
		MiPerfil a = Robolectric.buildActivity(MiPerfil.class).setup().get();
		// The fields fill after the server replies; the email field is used as the signal that all
		// of them are ready.
		Harness.until("profile data", () -> email.equals(text(a, R.id.TextEmail)));
		return a;
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static void set(Activity a, int id, String value) {
		((TextView) a.findViewById(id)).setText(value);
	}

	private static void confirmShows(MiPerfil a, String message) {
		// Resetting first keeps a toast left from an earlier step from satisfying the wait.
		ShadowToast.reset();
		a.findViewById(R.id.BtnConfirmar).performClick();
		Harness.until(message, () -> message.equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void profileIsLoadedAndSavedWithANewPhoto() throws Exception {
		int id = Harness.session("perfil@example.com", "secreto1");
		MiPerfil a = open("perfil@example.com");
		assertEquals("Ana", text(a, R.id.TextNombre));
		assertEquals("Prueba", text(a, R.id.TextApellido));
		assertEquals("San Martin 2300", text(a, R.id.TextDireccion));
		assertEquals("3424000000", text(a, R.id.TextTelefono));

		// The gallery hands back a picture of 400x300.
		a.findViewById(R.id.BtnSeleccionarImagen).performClick();
		// The button starts an ACTION_PICK on internal images for a result, which is fed back
		// below.
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals(MediaStore.Images.Media.INTERNAL_CONTENT_URI, pick.getData());
		Uri foto = Uri.parse("content://media/internal/images/media/7");
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		// Registers the PNG bytes for the picked URI so the activity can open and decode the
		// picture through its content resolver.
		shadowOf(a.getContentResolver()).registerInputStream(foto, new ByteArrayInputStream(png.toByteArray()));
		shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(foto));

		set(a, R.id.TextNombre, "Ana María");
		set(a, R.id.TextPPass, "nueva123");
		set(a, R.id.TextPPass2, "nueva123");
		a.findViewById(R.id.BtnConfirmar).performClick();
		Harness.until("saved", a::isFinishing);
		assertEquals("Datos guardados", ShadowToast.getTextOfLatestToast());
		JSONObject datos = new JSONObject(StubServer.request("/ws/usuario/mi_perfil/obtener_datos.php?Id=" + id, null));
		// The server keeps the name form-encoded in ISO-8859-1, so "Ana María" is stored as
		// "Ana+Mar%EDa".
		assertEquals("Ana+Mar%EDa", datos.getString("nombre"));
		// Logging in with "nueva123" succeeds only if the password change reached the server.
		assertTrue(StubServer.request("/ws/usuario/registro/login.php",
				new JSONObject().put("Email", "perfil@example.com").put("Pass", "nueva123").toString()).contains("OK"));

		// Opened again, the profile shows the uploaded photo (the 320x240 thumbnail).
		MiPerfil b = open("perfil@example.com");
		assertEquals("Ana María", text(b, R.id.TextNombre));
		// The photo loads later; a width of 320 shows the server's thumbnail was loaded, not the
		// 400-wide original.
		Harness.until("photo", () -> ((BitmapDrawable) ((ImageView) b.findViewById(R.id.fotoUsuario)).getDrawable()).getBitmap().getWidth() == 320);
	}

	@Test
	public void invalidFieldsAndAnotherUsersEmailAreRefused() throws Exception {
		Harness.session("perfil-otro@example.com", "secreto1");
		// The first account exists only so its email is already taken in the last step.
		Harness.session("perfil2@example.com", "secreto1");
		MiPerfil a = open("perfil2@example.com");
		set(a, R.id.TextApellido, "");
		// An empty surname gives ingrese_param_pass.
		confirmShows(a, a.getString(R.string.ingrese_param_pass));
		set(a, R.id.TextApellido, "Prueba");
		set(a, R.id.TextEmail, "perfil2@example");
		confirmShows(a, a.getString(R.string.error_email));
		set(a, R.id.TextEmail, "perfil2@example.com");
		set(a, R.id.TextPPass, "corta");
		set(a, R.id.TextPPass2, "corta");
		// "corta" has five characters and gives verifique_password; changing only the first field
		// then gives pass_no_coinciden.
		confirmShows(a, a.getString(R.string.verifique_password));
		set(a, R.id.TextPPass, "nueva123");
		confirmShows(a, a.getString(R.string.pass_no_coinciden));
		set(a, R.id.TextPPass, "");
		set(a, R.id.TextPPass2, "");
		set(a, R.id.TextEmail, "perfil-otro@example.com");
		confirmShows(a, "El email ya pertenece a otro usuario");
		// After the refusal the progress dialog closes and the screen stays open, whereas a
		// successful save finishes it.
		Harness.until("progress closed", () -> !a.procesar.isShowing());
		assertFalse(a.isFinishing());
	}
}
