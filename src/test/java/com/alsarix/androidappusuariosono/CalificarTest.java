/*
 * Tests the end of a ride against StubServer through Harness. A paid ride's details screen shows
 * the reported charge and leads to Calificar with the trip id. A failed payment shows the error
 * text, and Back also leads there. A sent rating is stored on the trip and marks it finished,
 * while skipping or a refused rating return to Reservar with their own toasts.
 */
package com.alsarix.androidappusuariosono;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.RatingBar;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

/** The end of a ride: the payment details (DetallePago) and the rating screen (Calificar). */
@RunWith(RobolectricTestRunner.class)
public class CalificarTest {
	/** Opened by VehiculoLlego, Seguimiento, DetallePago or the payment receiver with the trip's id. */
	private static Calificar rate(int trip) {
		// setup() runs the activity through create, start and resume, so the views exist before
		// the test clicks them.
		return Robolectric.buildActivity(Calificar.class, new Intent().putExtra("IdViaje", trip)).setup().get();
	}

	@Test
	public void paidRideShowsItsDetailsThenRating() throws Exception {
		int user = Harness.session("c-detalle@example.com", "secreto1");
		JSONObject aceptado = Harness.acceptedTrip(user);
		int trip = aceptado.getInt("IdViaje");
		// the passenger's charge reaches the driver, whose phone charges the ride and reports the details
		StubServer.request("/gcm/send", new JSONObject().put("to", aceptado.getString("idGcmVehiculo")).put("data", new JSONObject()
				.put("titulo", "Forzar").put("mensaje", new JSONObject().put("IdViaje", trip).put("Forzar", "").put("Nonce", "ok"))).toString());
		// Every expected value below comes from the details in the passenger's last push. Their
		// Error field becomes the Detalles extra, and here it yields pago_info_ok.
		JSONObject det = new JSONObject(Harness.lastPush("passenger-" + user).getString("mensaje")).getJSONObject("Detalles");
		// the extras ChoferAsignado.iniciarDetallePago sends
		Intent i = new Intent().putExtra("Detalles", det.getString("Error")).putExtra("IdViaje", trip);
		for (String k : new String[] {"Fecha_ini", "Fecha_fin", "Costo", "Descuento", "Total", "Transaccion"}) i.putExtra(k, det.getString(k));
		DetallePago d = Robolectric.buildActivity(DetallePago.class, i).setup().get();
		assertEquals(d.getString(R.string.pago_info_ok), Harness.text(d, R.id.info));
		assertEquals("$" + det.getString("Total"), Harness.text(d, R.id.total));
		assertEquals(det.getString("Transaccion"), Harness.text(d, R.id.transaccion));
		// Fecha_ini in year-month-day time form splits on '-' and ' ' into four parts, and the
		// screen shows day/month/year time. For example, 2024-03-05 09:07:30 is shown as
		// 05/03/2024 09:07:30.
		String[] ini = det.getString("Fecha_ini").split("[- ]");
		assertEquals(ini[2] + "/" + ini[1] + "/" + ini[0] + " " + ini[3], Harness.text(d, R.id.fechaini));
		d.findViewById(R.id.BtnConfirmar).performClick();
		assertEquals(trip, Harness.next(d, Calificar.class).getIntExtra("IdViaje", 0));
	}

	@Test
	public void failedPaymentSaysSoAndBackAlsoGoesToRating() {
		// No Costo or Descuento extras are sent. The Detalles text "Tarjeta rechazada" makes the
		// info line pago_info_error.
		Intent i = new Intent().putExtra("Fecha_ini", "2024-03-05 09:07:30").putExtra("Fecha_fin", "2024-03-05 09:30:00")
				.putExtra("Total", "95.00").putExtra("Transaccion", "").putExtra("Detalles", "Tarjeta rechazada").putExtra("IdViaje", 7);
		DetallePago d = Robolectric.buildActivity(DetallePago.class, i).setup().get();
		assertEquals(d.getString(R.string.pago_info_error), Harness.text(d, R.id.info));
		assertEquals("05/03/2024 09:07:30", Harness.text(d, R.id.fechaini));
		// Back, sent through onKeyUp, must still open the rating with trip id 7.
		d.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals(7, Harness.next(d, Calificar.class).getIntExtra("IdViaje", 0));
	}

	@Test
	public void ratingIsKeptWithTheTrip() throws Exception {
		// acceptedTrip gives a trip with an assigned car, so the rating has a stored trip to be
		// saved on.
		int trip = Harness.acceptedTrip(Harness.session("c-calificar1@example.com", "secreto1")).getInt("IdViaje");
		Calificar c = rate(trip);
		((RatingBar) c.findViewById(R.id.ratingBarChofer)).setRating(4);
		((RatingBar) c.findViewById(R.id.ratingBarVehiculo)).setRating(3);
		((EditText) c.findViewById(R.id.ObsChofer)).setText("Muy amable");
		((EditText) c.findViewById(R.id.ObsVehiculo)).setText("Auto limpio");
		c.findViewById(R.id.BtnEnviar).performClick();
		Harness.next(c, Reservar.class);
		Harness.toast(c, R.string.rating_sent_ok);
		// Harness.viaje reads the trip as the server keeps it. The observations are compared only
		// after Harness.dec, and sending the rating leaves the state finished.
		JSONObject viaje = Harness.viaje(trip);
		assertEquals(4, viaje.getDouble("puntaje_conductor"), 0);
		assertEquals(3, viaje.getDouble("puntaje_vehiculo"), 0);
		assertEquals("Muy amable", Harness.dec(viaje.getString("obs_conductor")));
		assertEquals("Auto limpio", Harness.dec(viaje.getString("obs_vehiculo")));
		assertEquals("finished", viaje.getString("estado"));
	}

	@Test
	public void notSendingOrARefusedRatingAlsoGoBack() throws Exception {
		Harness.session("c-calificar2@example.com", "secreto1");
		// Id 0 is no booked trip, so sending is refused and shows error_send_calif, yet the screen
		// still returns to Reservar.
		Calificar c = rate(0);
		// Skipping the rating returns to Reservar and shows no_send_calif.
		c.findViewById(R.id.BtnNoEnviar).performClick();
		Harness.next(c, Reservar.class);
		Harness.toast(c, R.string.no_send_calif);
		c = rate(0);
		c.findViewById(R.id.BtnEnviar).performClick();
		Harness.next(c, Reservar.class);
		Harness.toast(c, R.string.error_send_calif);
	}
}
