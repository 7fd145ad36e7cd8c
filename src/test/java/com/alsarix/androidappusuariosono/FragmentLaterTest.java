package com.alsarix.androidappusuariosono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.RadialPickerLayout;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;
import com.wdullaer.materialdatetimepicker.time.Timepoint;

import stubserver.StubServer;

/** Scheduled bookings: FragmentLater on the main screen and the booking dialog it opens. */
@RunWith(RobolectricTestRunner.class)
public class FragmentLaterTest {
	/**
	 * The main screen's map polls nearby cars with an AsyncTask that sleeps 3 s and starts the next
	 * one when done; on AsyncTask's serial executor every other task would queue behind it.
	 */
	@Before
	public void tasksInParallel() {
		ShadowPausedAsyncTask.overrideExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "test-asynctask");
			t.setDaemon(true);
			return t;
		}));
	}

	private static int seed(int user, String date) throws Exception {
		return new JSONObject(StubServer.request("/ws/usuario/historial/abm_reserva.php", new JSONObject().put("Accion", "Create")
				.put("IdUsuario", user).put("IdEmpresa", 1).put("Date", date).put("DirOrigen", "Urquiza+2000")
				.put("LatitudOrigen", -31.6440).put("LongitudOrigen", -60.7020).put("Localidad", "Santa+Fe")
				.put("Observaciones", "Con+valija").toString())).getInt("IdViaje");
	}

	private static JSONArray bookings(int user) throws Exception {
		return new JSONArray(StubServer.request("/ws/usuario/historial/listado_reservas.php?Id=" + user, null));
	}

	/** The main screen as the launcher opens it, on its "later" tab once the list has loaded. */
	private static Reservar laterTab() {
		Reservar r = Robolectric.buildActivity(Reservar.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		r.findViewById(R.id.BtnLater).performClick();
		loaded(r);
		return r;
	}

	private static ListView loaded(Reservar r) {
		Harness.until("later tab", () -> r.getSupportFragmentManager().findFragmentByTag("1") != null
				&& r.getSupportFragmentManager().findFragmentByTag("1").getView() != null);
		View v = r.getSupportFragmentManager().findFragmentByTag("1").getView();
		ListView list = v.findViewById(R.id.listViewLater);
		Harness.until("booking list", () -> list.getAdapter() != null && v.findViewById(R.id.progressBar).getVisibility() == View.GONE);
		return list;
	}

	private static String row(ListView list, int i) {
		View row = list.getAdapter().getView(i, null, list);
		return ((TextView) row.findViewById(android.R.id.text1)).getText() + " | " + ((TextView) row.findViewById(android.R.id.text2)).getText();
	}

	private static AlertDialog latestDialog() {
		Harness.until("dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog) && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Taps a booking and waits for its detail dialog (ver_viaje.php). */
	private static AlertDialog tap(ListView list, int i) {
		ShadowAlertDialog.reset();
		shadowOf(list).performItemClick(i);
		return latestDialog();
	}

	/** Picks the date and time with the booking dialog's own pickers (materialdatetimepicker). */
	static void pickDate(AgregarReservaDialog d, int year, int month, int day, int hour, int minute, int second) {
		d.findViewById(R.id.date).performClick();
		Harness.until("date picker", () -> d.getFragmentManager().findFragmentByTag("Datepickerdialog") != null);
		DatePickerDialog dp = (DatePickerDialog) d.getFragmentManager().findFragmentByTag("Datepickerdialog");
		dp.onDayOfMonthSelected(year, month, day);
		dp.getDialog().findViewById(R.id.ok).performClick();
		Harness.until("time picker", () -> d.getFragmentManager().findFragmentByTag("Timepickerdialog") != null);
		TimePickerDialog tp = (TimePickerDialog) d.getFragmentManager().findFragmentByTag("Timepickerdialog");
		((RadialPickerLayout) tp.getDialog().findViewById(R.id.time_picker)).setTime(new Timepoint(hour, minute, second));
		tp.getDialog().findViewById(R.id.ok).performClick();
		Harness.later(10);
	}

	/** Confirm with the origin not yet validated geocodes it; the chooser's first match validates it. */
	static void validateOrigin(AgregarReservaDialog d) {
		ShadowAlertDialog.reset();
		d.findViewById(R.id.BtnConfirmar).performClick();
		AlertDialog chooser = latestDialog();
		shadowOf(chooser).clickOnItem(0);
	}

	@Test
	public void bookingIsListedAndItsEditMovesItToTheNewDate() throws Exception {
		int user = Harness.session("later@example.com", "secreto1");
		int id = seed(user, "2030-3-9;10:30:00");
		Reservar r = laterTab();
		ListView list = loaded(r);
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Urquiza 2000 | 09/03/2030 10:30:00", row(list, 0));

		AlertDialog detail = tap(list, 0);
		String msg = shadowOf(detail).getMessage().toString();
		assertTrue(msg, msg.startsWith(r.getString(R.string.texto_fecha) + "09/03/2030 10:30:00\n\n" + r.getString(R.string.pickup_location) + "Urquiza 2000"));
		assertTrue(msg, msg.contains(r.getString(R.string.destination_address) + r.getString(R.string.not_defined)));
		detail.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Harness.until("edit dialog", () -> shadowOf(r).peekNextStartedActivity() != null);
		Intent edit = shadowOf(r).getNextStartedActivity();
		assertEquals(AgregarReservaDialog.class.getName(), edit.getComponent().getClassName());
		assertEquals("Update", edit.getStringExtra("Accion"));
		assertEquals(id, edit.getIntExtra("IdViaje", 0));

		AgregarReservaDialog d = Robolectric.buildActivity(AgregarReservaDialog.class, edit).setup().get();
		assertEquals("2030-03-09;10:30:00", ((TextView) d.findViewById(R.id.date)).getText().toString());
		assertEquals("Con valija", ((TextView) d.findViewById(R.id.TextObservaciones)).getText().toString());
		Harness.until("companies", () -> ((Spinner) d.findViewById(R.id.CmbOpcionesEmpresas)).getSelectedItem() != null);
		pickDate(d, 2031, 0, 20, 8, 15, 0);
		validateOrigin(d);
		d.findViewById(R.id.BtnConfirmar).performClick();
		Harness.until("booking saved", d::isFinishing);
		assertEquals(r.getString(R.string.booking_ok), ShadowToast.getTextOfLatestToast());
		JSONObject b = bookings(user).getJSONObject(0);
		assertEquals(id, b.getInt("id"));
		assertEquals("2031-01-20 08:15:00", b.getString("fecha") + " " + b.getString("hora"));
		Harness.until("list refreshed", () -> list.getAdapter().getCount() == 1 && row(list, 0).endsWith("20/01/2031 08:15:00"));
	}

	@Test
	public void bookingIsDeletedFromItsDialog() throws Exception {
		int user = Harness.session("later2@example.com", "secreto1");
		seed(user, "2030-12-1;9:5:0");
		Reservar r = laterTab();
		ListView list = loaded(r);
		assertEquals("Urquiza 2000 | 01/12/2030 09:05:00", row(list, 0));
		tap(list, 0).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AlertDialog confirm = latestDialog();
		assertEquals(r.getString(R.string.delete_booking), shadowOf(confirm).getTitle().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Harness.until("deleted", () -> r.getString(R.string.trip_canceled).equals(ShadowToast.getTextOfLatestToast()));
		loaded(r);
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(View.VISIBLE, r.getSupportFragmentManager().findFragmentByTag("1").getView().findViewById(R.id.txtStatus).getVisibility());
		assertEquals(0, bookings(user).length());
	}

	@Test
	public void newBookingFromTheAddButtonIsSentAndListed() throws Exception {
		int user = Harness.session("later3@example.com", "secreto1");
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(-31.6347);
		here.setLongitude(-60.7050);
		here.setAccuracy(5);
		here.setTime(System.currentTimeMillis());
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		Reservar r = Robolectric.buildActivity(Reservar.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		Harness.until("pickup address", () -> r.getData().has("direccion"));
		r.findViewById(R.id.BtnLater).performClick();
		ListView list = loaded(r);
		assertEquals(0, list.getAdapter().getCount());

		r.getSupportFragmentManager().findFragmentByTag("1").getView().findViewById(R.id.btnAgregar).performClick();
		Intent add = shadowOf(r).getNextStartedActivity();
		assertEquals("Create", add.getStringExtra("Accion"));
		assertEquals(-31.6347, add.getDoubleExtra("Latitud", 0), 1e-9);
		AgregarReservaDialog d = Robolectric.buildActivity(AgregarReservaDialog.class, add).setup().get();
		assertEquals("Bv. Pellegrini 2500, Santa Fe", ((TextView) d.findViewById(R.id.TextDireccionOrigen)).getText().toString());
		Harness.until("companies", () -> ((Spinner) d.findViewById(R.id.CmbOpcionesEmpresas)).getSelectedItem() != null);
		validateOrigin(d);
		pickDate(d, 2030, 5, 4, 21, 40, 0);
		// The destination from the autocomplete's suggestion: validated, the company's fare shows.
		AutoCompleteTextView destino = d.findViewById(R.id.TextPosDestino);
		destino.requestFocus();
		destino.setText("Bv. Gálvez");
		Harness.until("suggestions", () -> destino.getAdapter().getCount() > 0);
		destino.showDropDown();
		ListView sugerencias = ShadowListPopupWindow.getLatestListPopupWindow().getListView();
		shadowOf(sugerencias).populateItems();
		shadowOf(sugerencias).performItemClick(0);
		assertEquals("Bv. Gálvez 1500, Santa Fe, Argentina", destino.getText().toString());
		Spinner empresas = d.findViewById(R.id.CmbOpcionesEmpresas);
		Harness.until("fare", () -> ((ReservaAvanzada2.Empresa) empresas.getSelectedItem()).getTarifa() != -1);
		d.findViewById(R.id.BtnConfirmar).performClick();
		Harness.until("booking saved", d::isFinishing);
		Harness.until("list refreshed", () -> list.getAdapter().getCount() == 1);
		assertEquals("Bv. Pellegrini 2500 | 04/06/2030 21:40:00", row(list, 0));
		JSONObject b = new JSONObject(StubServer.request("/ws/usuario/historial/ver_viaje.php?Id=" + bookings(user).getJSONObject(0).getInt("id"), null));
		assertEquals("Bv.+G%E1lvez+1500", b.getString("dir_destino"));
		assertEquals((int) ((ReservaAvanzada2.Empresa) empresas.getSelectedItem()).getTarifa(), b.getDouble("tarifa"), 0);
		assertTrue(b.getInt("distancia") > 500);
	}
}
