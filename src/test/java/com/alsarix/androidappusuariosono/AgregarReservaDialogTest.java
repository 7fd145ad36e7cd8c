package com.alsarix.androidappusuariosono;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** The scheduled-booking dialog's own checks and its date format. */
@RunWith(RobolectricTestRunner.class)
public class AgregarReservaDialogTest {
	/** Started as FragmentLater's add button starts it (Create, the map's pickup or nothing). */
	private static AgregarReservaDialog create(Object lat, Object lng, String direccion, String localidad) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), AgregarReservaDialog.class).putExtra("Direccion", direccion)
				.putExtra("Localidad", localidad).putExtra("Accion", "Create");
		if (lat instanceof Double) i.putExtra("Latitud", (Double) lat).putExtra("Longitud", (Double) lng);
		else i.putExtra("Latitud", (Integer) lat).putExtra("Longitud", (Integer) lng);
		return Robolectric.buildActivity(AgregarReservaDialog.class, i).setup().get();
	}

	private static void confirmShows(AgregarReservaDialog d, int message) {
		ShadowToast.reset();
		d.findViewById(R.id.BtnConfirmar).performClick();
		Harness.until(d.getString(message), () -> d.getString(message).equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void missingOriginCompanyDateOrValidDestinationIsRefused() throws Exception {
		int user = Harness.session("agregar@example.com", "secreto1");
		// No pickup from the map: no locality, so no company can be offered.
		AgregarReservaDialog d = create(0, 0, "", "");
		Harness.until("no companies", () -> d.getString(R.string.there_isnot_company).equals(ShadowToast.getTextOfLatestToast()));
		TextView origen = d.findViewById(R.id.TextDireccionOrigen);
		origen.setText("");
		confirmShows(d, R.string.check_pickup_location);
		origen.setText("Urquiza 2000");
		FragmentLaterTest.validateOrigin(d);
		assertEquals("Urquiza 2000", origen.getText().toString());
		confirmShows(d, R.string.select_company);

		AgregarReservaDialog e = create(-31.6440, -60.7020, "Urquiza 2000", "Santa Fe");
		Harness.until("companies", () -> ((Spinner) e.findViewById(R.id.CmbOpcionesEmpresas)).getSelectedItem() != null);
		FragmentLaterTest.validateOrigin(e);
		confirmShows(e, R.string.select_date);
		e.onDateSet(null, 2030, 6, 1);
		e.onTimeSet(null, 9, 0, 0);
		((TextView) e.findViewById(R.id.TextPosDestino)).setText("Bv. Gálvez 1500");
		confirmShows(e, R.string.invalid_address);
		assertEquals("[]", StubServer.request("/ws/usuario/historial/listado_reservas.php?Id=" + user, null));
	}

	@Test
	public void dateIsYearMonthDayWithTheTimeZeroPadded() throws Exception {
		Harness.session("agregar2@example.com", "secreto1");
		AgregarReservaDialog d = create(-31.6440, -60.7020, "Urquiza 2000", "Santa Fe");
		TextView date = d.findViewById(R.id.date);
		d.onDateSet(null, 2030, 0, 5);
		d.onTimeSet(null, 7, 3, 9);
		assertEquals("2030-1-5;07:03:09", date.getText().toString());
		d.onTimeSet(null, 23, 45, 30);
		assertEquals("2030-1-5;23:45:30", date.getText().toString());
		d.onDateSet(null, 2031, 11, 31);
		d.onTimeSet(null, 0, 10, 0);
		assertEquals("2031-12-31;00:10:00", date.getText().toString());
	}
}
