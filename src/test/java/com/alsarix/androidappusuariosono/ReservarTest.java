/*
 * Tests the Reservar launcher. The stored session decides the next screen: with none it opens
 * LoginActivity, and with Estado "0" it opens IngresarCodigo. A verified user gets the map, the
 * registration service and the menu. The first two tests only create the activity, which is enough
 * to see where it redirects. The third grants location and sets a last known fix before a full
 * launch.
 */
package com.alsarix.androidappusuariosono;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExternalResource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ReservarTest {
	@Rule
	public final ExternalResource tasks = Harness.ownTasks(false);

	private static Reservar launch() {
		// setup() runs the lifecycle through resume, so the map fragment and the menu exist.
		return Robolectric.buildActivity(Reservar.class, new Intent(Intent.ACTION_MAIN)).setup().get();
	}

	private static GoogleMap map(Reservar r) {
		// The booking fragment is found by tag "0", and the map is the SupportMapFragment in that
		// fragment's child manager.
		FragmentNuevaReserva f = (FragmentNuevaReserva) r.getSupportFragmentManager().findFragmentByTag("0");
		return ((SupportMapFragment) f.getChildFragmentManager().findFragmentById(R.id.map_container)).getMap();
	}

	@Test
	public void launcherWithoutSessionOpensLogin() {
		// No session is stored, so creation alone must start the login screen.
		Reservar r = Robolectric.buildActivity(Reservar.class, new Intent(Intent.ACTION_MAIN)).create().get();
		Intent next = shadowOf(r).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void launcherWithUnverifiedAccountOpensCodeEntry() throws Exception {
		// Estado "0" is an account whose code is not yet entered.
		Harness.writeConfig(new JSONObject().put("Id", 9).put("Estado", "0").put("Localidad", "Santa Fe"));
		Reservar r = Robolectric.buildActivity(Reservar.class, new Intent(Intent.ACTION_MAIN)).create().get();
		assertEquals(IngresarCodigo.class.getName(), shadowOf(r).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void verifiedUserSeesMapAndItsMenu() throws Exception {
		Harness.session("a-principal@example.com", "secreto1");
		// Permission and a fresh last known GPS fix are set before launch, so the screen can place
		// the pickup at once.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(-31.6445);
		here.setLongitude(-60.7062);
		here.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		final Reservar r = launch();
		// Launching with a session starts the push registration service first.
		assertEquals(RegistrationIntentService.class.getName(), shadowOf(r).getNextStartedService().getComponent().getClassName());
		Harness.until("address on the map screen", () -> "Santa Fe".equals(((TextView) r.findViewById(R.id.TxtCity)).getText().toString()));
		// getNextStartedActivity removes each intent it returns, so each menu click is checked
		// against its own started screen.
		shadowOf(r).clickMenuItem(R.id.action_historial);
		assertEquals(Historial.class.getName(), shadowOf(r).getNextStartedActivity().getComponent().getClassName());
		shadowOf(r).clickMenuItem(R.id.action_perfil);
		assertEquals(MiPerfil.class.getName(), shadowOf(r).getNextStartedActivity().getComponent().getClassName());
		// Heat map on: the locality's events are drawn as circles.
		shadowOf(r).clickMenuItem(R.id.action_mapa_termico);
		// The heat map draws one circle per event of the locality, three in the server's data.
		Harness.until("event circles", () -> map(r).getCircles().size() == 3);
		assertTrue(((Toolbar) r.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_mapa_termico).isChecked());
	}
}
