package com.alsarix.androidappusuariosono;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.RatingBar;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class CalificarTest {
	/** Opened by VehiculoLlego, Seguimiento, DetallePago or the payment receiver with the trip's id. */
	private static Calificar start(int trip) {
		return Robolectric.buildActivity(Calificar.class, new Intent().putExtra("IdViaje", trip)).setup().get();
	}

	/** Waits for the screen to go back to Reservar and returns the toast it left. */
	private static String backToMain(final Calificar c) {
		Harness.until("main screen", () -> shadowOf(c).peekNextStartedActivity() != null);
		assertEquals(Reservar.class.getName(), shadowOf(c).getNextStartedActivity().getComponent().getClassName());
		return ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void ratingIsKeptWithTheTrip() throws Exception {
		int trip = Harness.acceptedTrip(Harness.session("c-calificar1@example.com", "secreto1")).getInt("IdViaje");
		Calificar c = start(trip);
		((RatingBar) c.findViewById(R.id.ratingBarChofer)).setRating(4);
		((RatingBar) c.findViewById(R.id.ratingBarVehiculo)).setRating(3);
		((EditText) c.findViewById(R.id.ObsChofer)).setText("Muy amable");
		((EditText) c.findViewById(R.id.ObsVehiculo)).setText("Auto limpio");
		c.findViewById(R.id.BtnEnviar).performClick();
		assertEquals(c.getString(R.string.rating_sent_ok), backToMain(c));
		JSONObject viaje = new JSONObject(StubServer.request("/ws/usuario/historial/ver_viaje.php?Id=" + trip, null));
		assertEquals(4, viaje.getDouble("puntaje_conductor"), 0);
		assertEquals(3, viaje.getDouble("puntaje_vehiculo"), 0);
		assertEquals("Muy amable", ChoferAsignadoTest.dec(viaje.getString("obs_conductor")));
		assertEquals("Auto limpio", ChoferAsignadoTest.dec(viaje.getString("obs_vehiculo")));
		assertEquals("finished", viaje.getString("estado"));
	}

	@Test
	public void notSendingOrARefusedRatingAlsoGoBack() throws Exception {
		Harness.session("c-calificar2@example.com", "secreto1");
		Calificar c = start(0);
		c.findViewById(R.id.BtnNoEnviar).performClick();
		assertEquals(c.getString(R.string.no_send_calif), backToMain(c));
		c = start(0);
		c.findViewById(R.id.BtnEnviar).performClick();
		assertEquals(c.getString(R.string.error_send_calif), backToMain(c));
	}
}
