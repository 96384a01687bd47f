/*
 * Drives LocationPickerActivity under Robolectric against a local geo-search server that reads the
 * stub gazetteer. It covers choosing a place by tapping the map, the three outcomes of a place
 * search (one match, several or none) and a search whose server is down. JUnit builds a new
 * instance for each test, so each test gets a new activity opened at lat 51.05, lon -0.72 and its
 * own server, which is stopped afterwards. Tests that search first store that server's port in the
 * app's preferences.
 */
package freemap.hikar.ui

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView

import freemap.hikar.R

import geosearch.startGeoSearchServer

import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.ItemizedIconOverlay
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

import java.io.File

@RunWith(RobolectricTestRunner::class)
class LocationPickerActivityTest {
    /**
     * Port 0 lets the system pick a free port; the tests read the chosen one from server.address.
     */
    private val server = startGeoSearchServer(0, File("stubs/geosearch/gazetteer.tsv"))
    private val activity = Robolectric.buildActivity(
        LocationPickerActivity::class.java, Intent().putExtra("lat", 51.05).putExtra("lon", -0.72)
    ).setup().get()
    private val map = activity.findViewById<MapView>(R.id.mapView)
    private val selected = activity.findViewById<TextView>(R.id.tvSelectedLocation)

    /**
     * Builds the label text the test expects for a coordinate pair, with four decimals in a
     * nine-wide field, so expected and shown values compare as strings.
     */
    private fun selectedText(lat: Double, lon: Double) = String.format("Selected location: lat %9.4f, lon %9.4f", lat, lon)
    /**
     * The cast fails unless the map's first overlay is an ItemizedIconOverlay.
     */
    private fun markers() = (map.overlays[0] as ItemizedIconOverlay<*>).size()
    private fun latestDialogMessage() = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()

    @After
    fun stopServer() = server.stop(0)

    @Test
    fun tapThenSelectGivesTheTappedLocation() {
        assertEquals(activity.getString(R.string.selectLocationInstructions), selected.text)
        // before a tap or a search, Select asks for a location
        activity.findViewById<Button>(R.id.btnSelectLocation).performClick()
        assertEquals("Please select a location by clicking on the map or searching", latestDialogMessage())
        assertFalse(activity.isFinishing)

        // The expected position is read from the same pixel the tap hits, so the check does not
        // depend on how the map converts pixels.
        val tapped = map.projection.fromPixels(map.width / 4, map.height / 4)
        // tap waits past the double-tap timeout, so the map handles this as a single tap.
        tap(map, map.width / 4f, map.height / 4f)
        assertEquals(selectedText(tapped.latitude, tapped.longitude), selected.text)
        assertEquals(1, markers())

        activity.findViewById<Button>(R.id.btnSelectLocation).performClick()
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // The returned coordinates must match the tapped ones to within 1e-9 degrees.
        assertEquals(tapped.latitude, shadowOf(activity).resultIntent.getDoubleExtra("lat", 0.0), 1e-9)
        assertEquals(tapped.longitude, shadowOf(activity).resultIntent.getDoubleExtra("lon", 0.0), 1e-9)
    }

    @Test
    fun searchOutcomes() {
        pointGeoSearchAt(server.address.port)

        // one match is selected
        activity.search("haslemere")
        // The server matches names ignoring case, so this lower-case query still finds a single
        // place; the map centres on it and no dialog opens.
        assertEquals(51.0886, map.mapCenter.latitude, 1e-4)
        assertEquals(-0.7130, map.mapCenter.longitude, 1e-4)
        assertEquals(selectedText(51.0886, -0.7130), selected.text)
        assertNull(ShadowAlertDialog.getLatestAlertDialog())

        // several open the list, whose choice comes back as the selected location
        activity.search("HURST")
        // Several matches start LocationSearchResultsActivity for a result, passing the server's
        // JSON array as the json extra.
        val started = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(LocationSearchResultsActivity::class.java.name, started.component?.className)
        val results = JSONArray(started.getStringExtra("json"))
        assertEquals(listOf("Fernhurst", "Midhurst"), (0 until results.length()).map { results.getJSONObject(it).getString("display_name").substringBefore(",") })
        // Delivers a choice as the list would return it; its lat and lon become the selection, and
        // the map still holds one marker.
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK, Intent().putExtra("lat", 50.9856).putExtra("lon", -0.7397))
        assertEquals(selectedText(50.9856, -0.7397), selected.text)
        assertEquals(1, markers())

        // An empty JSON array from the server gives the no-results dialog.
        activity.search("nowhere")
        assertEquals("No matching search results", latestDialogMessage())
    }

    @Test
    fun searchWithTheServerDown() {
        pointGeoSearchAt(server.address.port)
        // With the server stopped after its URL is stored, the request fails. The failure must
        // raise an error dialog and hide the progress bar again.
        server.stop(0)
        activity.search("haslemere")
        assertTrue(latestDialogMessage().startsWith("An error occurred"))
        assertEquals(View.GONE, activity.findViewById<ProgressBar>(R.id.progressBarLocationPicker).visibility)
    }
}
