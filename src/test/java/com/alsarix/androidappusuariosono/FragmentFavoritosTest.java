/*
 * Tests the favourites tab of Reservar. Favourites are made by booking with the favourite flag and
 * then cancelling. The tab lists them, and each row's options dialog either starts
 * ReservaAvanzada2 with the place and car categories or deletes the favourite. A list request that
 * fails after the activity is destroyed must still show the error toast.
 */
package com.alsarix.androidappusuariosono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Favourites: FragmentFavoritos on the main screen. */
@RunWith(RobolectricTestRunner.class)
public class FragmentFavoritosTest {
	@Rule
	public final ExternalResource tasks = Harness.ownTasks(true);

	/** A trip requested with the favourite box ticked, then cancelled (the car is free again). */
	private static void favourite(int user, String dir, double lat, double lng, String categoria) throws Exception {
		// The address and locality go in form-encoded, with '+' for a space. The rows and intents
		// below expect the readable text.
		JSONObject b = new JSONObject().put("IdUsuario", user).put("IdEmpresa", 1).put("DirOrigen", dir).put("LatitudOrigen", lat)
				.put("LongitudOrigen", lng).put("Localidad", "Santa+Fe").put("Favorito", true);
		// A category flag records that car type on the favourite. With null no category is sent,
		// and the booking later asks for all three.
		if (categoria != null) b.put(categoria, true);
		int trip = new JSONObject(StubServer.request("/ws/usuario/reserva_avanzada/ingresa_reserva.php", b.toString())).getInt("idViaje");
		// The trip is cancelled at once without penalty, and the favourite stays stored.
		StubServer.request("/ws/usuario/chofer_asignado/cancelar_viaje.php", new JSONObject().put("IdViaje", trip).put("Penaliza", false).toString());
	}

	/** Taps a favourite and waits for its options dialog. */
	private static AlertDialog tap(ListView list, int i) {
		// Earlier dialogs are dropped so the wait sees only this tap's dialog. ProgressDialogs are
		// ignored, so the options dialog is returned rather than a loading one.
		ShadowAlertDialog.reset();
		shadowOf(list).performItemClick(i);
		Harness.until("options", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void favouritesAreListedBookedFromAndDeleted() throws Exception {
		int user = Harness.session("favoritos@example.com", "secreto1");
		favourite(user, "Rivadavia+3100", -31.6330, -60.7010, "Categoria2");
		favourite(user, "Bv.+G%E1lvez+1500", -31.6270, -60.6965, null);
		// ACTION_MAIN makes Reservar check the session. The session Harness.session opened lets it
		// lay out instead of redirecting to login.
		Reservar r = Robolectric.buildActivity(Reservar.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		ListView list = Harness.tab(r, R.id.BtnFavoritos, R.id.listViewFavoritos);
		// The favourites are listed in creation order, so row 1 is the second one.
		assertEquals(2, list.getAdapter().getCount());
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("Bv. Gálvez 1500", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
		assertEquals("Santa Fe", ((TextView) row.findViewById(android.R.id.text2)).getText().toString());

		// Tipo 2 (a Max car) asks for that category only; tipo 4 (any car) for all three.
		boolean[][] categorias = { { false, true, false }, { true, true, true } };
		// The neutral button books from favourite i. The booking screen starts later, so the test
		// waits for it before reading its extras.
		for (int i = 0; i < 2; i++) {
			tap(list, i).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
			Harness.until("booking screen", () -> shadowOf(r).peekNextStartedActivity() != null);
			Intent booking = shadowOf(r).getNextStartedActivity();
			assertEquals(ReservaAvanzada2.class.getName(), booking.getComponent().getClassName());
			assertEquals(i == 0 ? "Rivadavia 3100" : "Bv. Gálvez 1500", booking.getStringExtra("Direccion"));
			assertEquals("Santa Fe", booking.getStringExtra("Localidad"));
			assertEquals(i == 0 ? -31.6330 : -31.6270, booking.getDoubleExtra("Latitud", 0), 1e-9);
			assertEquals(i == 0 ? -60.7010 : -60.6965, booking.getDoubleExtra("Longitud", 0), 1e-9);
			// The default given is the opposite of the expected value, so a missing extra fails
			// the check.
			for (int c = 0; c < 3; c++) assertEquals(categorias[i][c], booking.getBooleanExtra("Categoria" + (c + 1), !categorias[i][c]));
			assertTrue(booking.getBooleanExtra("Favorito", false));
		}

		// The positive button deletes favourite 0. After the toast, the list reloads to one item,
		// and the server's own list agrees.
		tap(list, 0).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Harness.until("deleted", () -> r.getString(R.string.favorite_deleted).equals(ShadowToast.getTextOfLatestToast()));
		Harness.until("list refreshed", () -> list.getAdapter().getCount() == 1);
		assertEquals("Bv. Gálvez 1500", ((FragmentFavoritos.Favorito) list.getAdapter().getItem(0)).getDireccion());
		assertEquals(1, new JSONArray(StubServer.request("/ws/usuario/favoritos/abm_favoritos.php",
				new JSONObject().put("IdUsuario", user).put("Accion", "Listado").toString())).length());
	}

	@Test
	public void aListFailingAfterTheScreenIsLeftShowsTheError() throws Exception {
		Harness.server();
		// A session is written straight to config.txt, with an id for which no favourites were
		// created.
		Harness.writeConfig(new JSONObject().put("Id", 99999).put("Estado", "1").put("Localidad", "Santa Fe").put("Ayuda", false));
		org.robolectric.android.controller.ActivityController<Reservar> c = Robolectric.buildActivity(Reservar.class, new Intent(Intent.ACTION_MAIN)).setup();
		c.get().findViewById(R.id.BtnFavoritos).performClick();
		c.get().getSupportFragmentManager().executePendingTransactions();
		// The activity is destroyed before the list request finishes, and the error toast must
		// still appear.
		c.pause().stop().destroy();
		Harness.toast(c.get(), R.string.mapatermico_error);
	}
}
