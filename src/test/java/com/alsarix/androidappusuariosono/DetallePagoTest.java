package com.alsarix.androidappusuariosono;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class DetallePagoTest {
	private static Intent nextOf(DetallePago d) {
		Intent next = shadowOf(d).getNextStartedActivity();
		assertEquals(Calificar.class.getName(), next.getComponent().getClassName());
		return next;
	}

	@Test
	public void paidRideShowsItsDetailsThenRating() throws Exception {
		int user = Harness.session("c-detalle@example.com", "secreto1");
		JSONObject aceptado = Harness.acceptedTrip(user);
		int trip = aceptado.getInt("IdViaje");
		// the passenger's charge reaches the driver, whose phone charges the ride and reports the details
		StubServer.request("/gcm/send", new JSONObject().put("to", aceptado.getString("idGcmVehiculo")).put("data", new JSONObject()
				.put("titulo", "Forzar").put("mensaje", new JSONObject().put("IdViaje", trip).put("Forzar", "").put("Nonce", "ok"))).toString());
		JSONObject det = new JSONObject(StubServer.takePushes("passenger-" + user).get(0).get("mensaje")).getJSONObject("Detalles");
		// the extras ChoferAsignado.iniciarDetallePago sends
		Intent i = new Intent().putExtra("Detalles", det.getString("Error")).putExtra("IdViaje", trip);
		for (String k : new String[] {"Fecha_ini", "Fecha_fin", "Costo", "Descuento", "Total", "Transaccion"}) i.putExtra(k, det.getString(k));
		DetallePago d = Robolectric.buildActivity(DetallePago.class, i).setup().get();
		assertEquals(d.getString(R.string.pago_info_ok), Harness.text(d, R.id.info));
		assertEquals("$" + det.getString("Total"), Harness.text(d, R.id.total));
		assertEquals(det.getString("Transaccion"), Harness.text(d, R.id.transaccion));
		String[] ini = det.getString("Fecha_ini").split("[- ]");
		assertEquals(ini[2] + "/" + ini[1] + "/" + ini[0] + " " + ini[3], Harness.text(d, R.id.fechaini));
		d.findViewById(R.id.BtnConfirmar).performClick();
		assertEquals(trip, nextOf(d).getIntExtra("IdViaje", 0));
	}

	@Test
	public void failedPaymentSaysSoAndBackAlsoGoesToRating() {
		Intent i = new Intent().putExtra("Fecha_ini", "2024-03-05 09:07:30").putExtra("Fecha_fin", "2024-03-05 09:30:00")
				.putExtra("Costo", "95.00").putExtra("Descuento", "0.00").putExtra("Total", "95.00").putExtra("Transaccion", "")
				.putExtra("Detalles", "Tarjeta rechazada").putExtra("IdViaje", 7);
		DetallePago d = Robolectric.buildActivity(DetallePago.class, i).setup().get();
		assertEquals(d.getString(R.string.pago_info_error), Harness.text(d, R.id.info));
		assertEquals("05/03/2024 09:07:30", Harness.text(d, R.id.fechaini));
		d.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals(7, nextOf(d).getIntExtra("IdViaje", 0));
	}
}
