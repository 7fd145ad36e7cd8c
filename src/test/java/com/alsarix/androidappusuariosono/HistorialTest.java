/*
 * Drives the trip-history screen under Robolectric against StubServer. Each server-backed test
 * creates a passenger through Harness, then books and ends a trip with direct server requests. It
 * then builds Historial and reads both the list and the detail dialog, comparing them with the
 * server's own record of the trip. The helper details waits for the list to fill, taps the first
 * row and returns the dialog text. The last test writes a config with an Id that has no account
 * and checks that the screen closes with an error toast.
 */
package com.alsarix.androidappusuariosono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.net.URLDecoder;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class HistorialTest {
	/** A trip requested on the stand-in (company 1, from San Martín 2300), with or without a destination. */
	private static JSONObject book(int user, boolean destino) throws Exception {
		// Text values are sent form-encoded in ISO-8859-1 as the server stores them; the screen is
		// expected to show them decoded, e.g. "San Martín 2300".
		JSONObject b = new JSONObject().put("IdUsuario", user).put("IdEmpresa", 1).put("DirOrigen", "San+Mart%EDn+2300")
				.put("LatitudOrigen", -31.6445).put("LongitudOrigen", -60.7062).put("Localidad", "Santa+Fe");
		// Without destino no DirDestino is sent, which is what makes the second test's dialog say
		// "No definido".
		if (destino) b.put("DirDestino", "Bv.+G%E1lvez+1500").put("LatitudDestino", -31.6270).put("LongitudDestino", -60.6965);
		// Returns the server's JSON reply, from which the tests read idViaje and idVehiculo.
		return new JSONObject(StubServer.request("/ws/usuario/reserva_avanzada/ingresa_reserva.php", b.toString()));
	}

	/** Opens the history, taps its first row and returns the text of the trip's dialog. */
	private static String details(Historial a) {
		ListView list = a.findViewById(R.id.listViewHistorial);
		// The list fills asynchronously, so the click waits until an adapter is set and the list
		// is visible.
		Harness.until("history list", () -> list.getAdapter() != null && list.getVisibility() == View.VISIBLE);
		shadowOf(list).performItemClick(0);
		// A ProgressDialog is also an AlertDialog, so it is excluded; otherwise a loading dialog
		// could be taken for the trip dialog.
		Harness.until("trip dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.booking_information), shadowOf(d).getTitle().toString());
		return shadowOf(d).getMessage().toString();
	}

	private static String dec(JSONObject o, String key) throws Exception {
		// '+' becomes a space and each %XX escape becomes one Latin-1 character, matching how the
		// server encodes names.
		return URLDecoder.decode(o.getString(key), "ISO-8859-1");
	}

	@Test
	public void finishedTripIsListedAndTappingItShowsItsDetails() throws Exception {
		int user = Harness.session("historial@example.com", "secreto1");
		JSONObject booked = book(user, true);
		int trip = booked.getInt("idViaje");
		// The driver's phone ends the ride (its "Forzar" push through the push sender).
		StubServer.request("/gcm/send", new JSONObject().put("to", "gcm-vehiculo-" + booked.getInt("idVehiculo")).put("data", new JSONObject()
				.put("titulo", "Forzar").put("mensaje", new JSONObject().put("IdViaje", trip))).toString());
		// Date, driver, fare and distance are set by the server, so the expected texts are built
		// from its record of the trip.
		JSONObject t = new JSONObject(StubServer.request("/ws/usuario/historial/ver_viaje.php?Id=" + trip, null));
		String[] ymd = t.getString("fecha").split("-");
		// Reorders the server's year-month-day into day/month/year, followed by a space and the
		// hora field, which is the form the row and dialog show.
		String fecha = ymd[2] + "/" + ymd[1] + "/" + ymd[0] + " " + t.getString("hora");

		Historial a = Robolectric.buildActivity(Historial.class).setup().get();
		String msg = details(a);
		ListView list = a.findViewById(R.id.listViewHistorial);
		// Only one trip exists for this passenger, so the list must have exactly one row.
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("San Martín 2300", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
		assertEquals(fecha, ((TextView) row.findViewById(android.R.id.text2)).getText().toString());
		assertEquals(a.getString(R.string.texto_fecha) + fecha + "\n\n" + a.getString(R.string.pickup_location) + "San Martín 2300\n\n"
				+ a.getString(R.string.destination_address) + "Bv. Gálvez 1500\n\n" + a.getString(R.string.texto_empresa) + "Radio Taxi Santa Fe\n\n"
				+ a.getString(R.string.driver) + dec(t, "apellido") + ", " + dec(t, "nombre") + "\n\n"
				+ a.getString(R.string.cost) + t.getString("tarifa") + "\n\n" + a.getString(R.string.distance) + t.getInt("distancia") + " mts.\n\n", msg);
		// Checks that the ride was really measured and charged: more than 1000 m and a fare above
		// 45.
		assertTrue(t.getInt("distancia") > 1000 && t.getDouble("tarifa") > 45);
	}

	@Test
	public void tripWithoutDestinationShowsUndefinedAndItsRatings() throws Exception {
		int user = Harness.session("historial2@example.com", "secreto1");
		int trip = book(user, false).getInt("idViaje");
		// Rating the trip ends it (Calificar's request).
		StubServer.request("/ws/usuario/calificar/enviar.php", new JSONObject().put("IdViaje", trip).put("IdUsuario", user)
				.put("CalifConductor", 4.5).put("CalifVehiculo", 3.5).put("ObsConductor", "Muy+amable").put("ObsVehiculo", "Limpio").toString());
		Historial a = Robolectric.buildActivity(Historial.class).setup().get();
		String msg = details(a);
		// The assertion message is the dialog text, so a failure shows what was actually
		// displayed.
		assertTrue(msg, msg.contains(a.getString(R.string.destination_address) + "No definido\n\n"));
		// The ratings sent to enviar.php appear at the end of the dialog, with their observations
		// decoded from '+' to spaces.
		assertTrue(msg, msg.endsWith(a.getString(R.string.rating_driver) + "4.5 estrellas \n" + a.getString(R.string.obs_driver) + "Muy amable\n\n"
				+ a.getString(R.string.rating_car) + "3.5 estrellas \n\n" + a.getString(R.string.obs_car) + "Limpio\n\n"));
	}

	@Test
	public void unknownPassengerGetsTheErrorAndTheScreenCloses() throws Exception {
		Harness.server();
		// Id 99999 has no account on the server, so the history request fails.
		Harness.writeConfig(new JSONObject().put("Id", 99999).put("Estado", "1"));
		Historial a = Robolectric.buildActivity(Historial.class).setup().get();
		// The activity finishes on its own after the failed request; the wait must come before the
		// toast is read.
		Harness.until("screen closed", a::isFinishing);
		assertEquals(a.getString(R.string.mapatermico_error), ShadowToast.getTextOfLatestToast());
	}
}
