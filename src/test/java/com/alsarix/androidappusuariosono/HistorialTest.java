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
	/** A trip booked on the stand-in (company 1, from San Martín 2300), with or without a destination. */
	private static JSONObject book(int user, boolean destino) throws Exception {
		JSONObject b = new JSONObject().put("IdUsuario", user).put("IdEmpresa", 1).put("DirOrigen", "San+Mart%EDn+2300")
				.put("LatitudOrigen", -31.6445).put("LongitudOrigen", -60.7062).put("Localidad", "Santa+Fe");
		if (destino) b.put("DirDestino", "Bv.+G%E1lvez+1500").put("LatitudDestino", -31.6270).put("LongitudDestino", -60.6965);
		return new JSONObject(StubServer.request("/ws/usuario/reserva_avanzada/ingresa_reserva.php", b.toString()));
	}

	private static ListView history(final Historial a) {
		final ListView list = a.findViewById(R.id.listViewHistorial);
		Harness.until("history list", () -> list.getAdapter() != null && list.getVisibility() == View.VISIBLE);
		return list;
	}

	private static String tapRow(Historial a, ListView list, int row) {
		ShadowAlertDialog.reset();
		shadowOf(list).performItemClick(row);
		Harness.until("trip dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.booking_information), shadowOf(d).getTitle().toString());
		return shadowOf(d).getMessage().toString();
	}

	@Test
	public void finishedTripIsListedAndTappingItShowsItsDetails() throws Exception {
		int user = Harness.session("historial@example.com", "secreto1");
		JSONObject trip = book(user, true);
		// The driver's phone ends the ride (its "Forzar" push through the push sender).
		StubServer.request("/gcm/send", new JSONObject().put("to", "gcm-vehiculo-" + trip.getInt("idVehiculo"))
				.put("data", new JSONObject().put("titulo", "Forzar").put("mensaje", new JSONObject().put("IdViaje", trip.getInt("idViaje")))).toString());
		JSONObject server = new JSONObject(StubServer.request("/ws/usuario/historial/ver_viaje.php?Id=" + trip.getInt("idViaje"), null));
		String[] ymd = server.getString("fecha").split("-");
		String fecha = ymd[2] + "/" + ymd[1] + "/" + ymd[0] + " " + server.getString("hora");

		Historial a = Robolectric.buildActivity(Historial.class).setup().get();
		ListView list = history(a);
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("San Martín 2300", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
		assertEquals(fecha, ((TextView) row.findViewById(android.R.id.text2)).getText().toString());

		String msg = tapRow(a, list, 0);
		assertTrue(msg, msg.startsWith(a.getString(R.string.texto_fecha) + fecha + "\n\n" + a.getString(R.string.pickup_location) + "San Martín 2300"));
		assertTrue(msg, msg.contains(a.getString(R.string.destination_address) + "Bv. Gálvez 1500"));
		assertTrue(msg, msg.contains(a.getString(R.string.texto_empresa) + "Radio Taxi Santa Fe"));
		assertTrue(msg, msg.contains(a.getString(R.string.driver) + URLDecoder.decode(server.getString("apellido"), "ISO-8859-1") + ", "
				+ URLDecoder.decode(server.getString("nombre"), "ISO-8859-1")));
		assertTrue(msg, msg.contains(a.getString(R.string.cost) + server.getString("tarifa") + "\n\n"));
		assertTrue(msg, msg.contains(a.getString(R.string.distance) + server.getInt("distancia") + " mts."));
		assertTrue(server.getInt("distancia") > 1000);
	}

	@Test
	public void tripWithoutDestinationShowsUndefinedAndItsRatings() throws Exception {
		int user = Harness.session("historial2@example.com", "secreto1");
		JSONObject trip = book(user, false);
		// Rating the trip ends it (Calificar's request).
		StubServer.request("/ws/usuario/calificar/enviar.php", new JSONObject().put("IdViaje", trip.getInt("idViaje")).put("IdUsuario", user)
				.put("CalifConductor", 4.5).put("CalifVehiculo", 3.5).put("ObsConductor", "Muy+amable").put("ObsVehiculo", "Limpio").toString());
		Historial a = Robolectric.buildActivity(Historial.class).setup().get();
		String msg = tapRow(a, history(a), 0);
		assertTrue(msg, msg.contains(a.getString(R.string.destination_address) + "No definido\n\n"));
		assertTrue(msg, msg.contains(a.getString(R.string.rating_driver) + "4.5 estrellas \n" + a.getString(R.string.obs_driver) + "Muy amable"));
		assertTrue(msg, msg.contains(a.getString(R.string.rating_car) + "3.5 estrellas \n\n" + a.getString(R.string.obs_car) + "Limpio"));
	}

	@Test
	public void unknownPassengerGetsTheErrorAndTheScreenCloses() throws Exception {
		Harness.server();
		Harness.writeConfig(new JSONObject().put("Id", 99999).put("Estado", "1"));
		final Historial a = Robolectric.buildActivity(Historial.class).setup().get();
		Harness.until("screen closed", a::isFinishing);
		assertEquals(a.getString(R.string.mapatermico_error), ShadowToast.getTextOfLatestToast());
	}
}
