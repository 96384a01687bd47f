/*
 * Lets the user choose a latitude and longitude on an OpenTopoMap tile map and returns it to the
 * caller as the result extras "lat" and "lon". onCreate builds the map and centres it on the
 * caller's start point without choosing that point. A map tap, a search with exactly one hit, or a
 * pick returned from LocationSearchResultsActivity each go through setSelectedLocation, which is
 * the only code that writes selectedLat, selectedLon and the marker. The select button finishes
 * only once those fields hold in-range values, and searches read the server reply off the main
 * thread inside a coroutine.
 */
package freemap.hikar.ui

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.Menu
import android.widget.Button
import android.widget.SearchView
import android.widget.TextView

import androidx.core.content.ContextCompat

import freemap.hikar.R

import java.net.URL
import java.net.URLEncoder

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.json.JSONArray
import org.osmdroid.config.Configuration
import org.osmdroid.events.MapEventsReceiver
import org.osmdroid.tileprovider.tilesource.XYTileSource
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.CopyrightOverlay
import org.osmdroid.views.overlay.ItemizedIconOverlay
import org.osmdroid.views.overlay.MapEventsOverlay
import org.osmdroid.views.overlay.OverlayItem
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay

class LocationPickerActivity : ProgressBarActivity() {
    // Out-of-range coordinates mean no location has been chosen yet
    private var selectedLat = 91.0
    private var selectedLon = 181.0
    /**
     * Holds at most one item, because setSelectedLocation empties it before adding the new marker.
     */
    private lateinit var markerOverlay: ItemizedIconOverlay<OverlayItem>
    /**
     * The item currently shown in markerOverlay, replaced on each selection.
     */
    private var curLocationMarker: OverlayItem? = null
    override val progressBarId = R.id.progressBarLocationPicker
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Loaded before setContentView so that the MapView inflated from the layout starts with
        // the stored osmdroid settings.
        Configuration.getInstance().load(applicationContext, PreferenceManager.getDefaultSharedPreferences(this))
        setContentView(R.layout.activity_location_picker)

        // Zoom levels run from 1 to 20, tiles are 256-pixel PNGs, and requests are spread over the
        // three base URLs.
        val tileSrc = XYTileSource(
            "OpenTopoMap",
            1,
            20,
            256,
            ".png",
            arrayOf(
                "https://a.tile.opentopomap.org/",
                "https://b.tile.opentopomap.org/",
                "https://c.tile.opentopomap.org/"
            ),
            "Map data © OpenStreetMap contributors, ODBL; contours SRTM | Map display © OpenTopoMap (CC-by-SA)"
        )

        findViewById<MapView>(R.id.mapView).setTileSource(tileSrc)
        findViewById<MapView>(R.id.mapView).setMultiTouchControls(true)
        findViewById<MapView>(R.id.mapView).controller.setZoom(16.0)

        // The fallback covers both a missing extra and a null intent, so the map always has a
        // start point.
        val lat = intent?.getDoubleExtra("lat", 51.0503) ?: 51.0503
        val lon = intent?.getDoubleExtra("lon", -0.7263) ?: -0.7263

        // The overlay starts with an empty item list and no gesture listener, and it draws each
        // item with the marker drawable.
        markerOverlay = ItemizedIconOverlay(
            ArrayList(),
            ContextCompat.getDrawable(this, R.drawable.marker), null, this
        )
        // Passing false centres the map on the start point without placing a marker or choosing
        // it, so the sentinel stays and the button asks for a tap or a search.
        setSelectedLocation(lat, lon, false)

        findViewById<MapView>(R.id.mapView).overlays.add(markerOverlay)
        findViewById<MapView>(R.id.mapView).overlays.add(CopyrightOverlay(this))

        // Shows the device's GPS position on the map, and it never changes the chosen location.
        val myLocOverlay =
            MyLocationNewOverlay(GpsMyLocationProvider(applicationContext), findViewById<MapView>(R.id.mapView))
        myLocOverlay.enableMyLocation()
        findViewById<MapView>(R.id.mapView).overlays.add(myLocOverlay)

        val eventsOverlay = MapEventsOverlay(object : MapEventsReceiver {
            // A confirmed single tap chooses the tapped point, and returning true marks the tap as
            // handled.
            override fun singleTapConfirmedHelper(p: GeoPoint): Boolean {
                setSelectedLocation(p.latitude, p.longitude)
                return true
            }

            // Returning false leaves long presses unhandled, so they select nothing.
            override fun longPressHelper(p: GeoPoint): Boolean {
                return false
            }
        })
        findViewById<MapView>(R.id.mapView).overlays.add(eventsOverlay)

        findViewById<Button>(R.id.btnSelectLocation).setOnClickListener {
            // This tests for the sentinel: on a fresh start 91.0 >= 90, so the dialog appears, and
            // a point lying exactly on 90 or 180 is also refused.
            if (selectedLat >= 90 || selectedLon >= 180)
                AlertDialog.Builder(this)
                    .setMessage("Please select a location by clicking on the map or searching").setPositiveButton("OK", null)
                    .show()
            else {
            // The result uses the same "lat" and "lon" keys that the caller's start point arrived
            // under.
            val intent = Intent()
            intent.putExtra("lat", selectedLat)
            intent.putExtra("lon", selectedLon)
            setResult(RESULT_OK, intent)
            finish()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The MapView has to be told about resume and pause itself, so each lifecycle call is
        // passed on to it.
        findViewById<MapView>(R.id.mapView).onResume()
    }

    override fun onPause() {
        super.onPause()
        findViewById<MapView>(R.id.mapView).onPause()
    }

    fun onSearch(q: String) {
        launch {
            try {
                showProgressBar(true)

                // The server is a setting, so that a stand-in can answer in its place.
                val server = PreferenceManager.getDefaultSharedPreferences(this@LocationPickerActivity)
                    .getString("geoSearchUrl", "https://geo-search.example/nomproxy.php")
                // The query is form-encoded, so "Box Hill" is sent as "Box+Hill".
                val url = URL(server + "?q=" + URLEncoder.encode(q, "UTF-8"))
                // The blocking network read runs on Dispatchers.Default, and the coroutine resumes
                // here with the whole body as a UTF-8 string.
                val resp = withContext(Dispatchers.Default) {
                    url.readBytes().toString(Charsets.UTF_8)
                }
                // A body that is not a JSON array throws here and lands in the catch block below.
                val arr = JSONArray(resp)
                showProgressBar(false)

                // No results shows a dialog, and exactly one result is selected. Two or more
                // results open a list, and its choice returns through onActivityResult with
                // request code 0.
                when (arr.length()) {
                    0 -> AlertDialog.Builder(this@LocationPickerActivity).setMessage("No matching search results")
                        .setPositiveButton("OK", null).show()
                    1 -> {
                        // org.json's getDouble also accepts numbers sent as strings, so either
                        // form works for lat and lon.
                        val obj = arr.getJSONObject(0)
                        setSelectedLocation(
                            obj.getDouble("lat"),
                            obj.getDouble("lon")
                        )
                    }
                    else -> {
                        val intent = Intent(this@LocationPickerActivity, LocationSearchResultsActivity::class.java)
                        // The raw reply is passed on unchanged, and the list activity parses it
                        // again.
                        intent.putExtra("json", resp)
                        startActivityForResult(intent, 0)
                    }
                }
            } catch (e: Exception) {
                // When the coroutine's job has been cancelled, the exception is dropped without a
                // dialog or any change to the progress bar.
                if (!job.isCancelled) {
                    showProgressBar(false)
                    AlertDialog.Builder(this@LocationPickerActivity).setMessage(
                        "An error occurred; this is probably due to no network connection. " +
                                "Details: $e."
                    ).setPositiveButton("OK", null).show()
                }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.menu_location_picker, menu)
        val searchViewMap = menu?.findItem(R.id.locationPickerSearch)?.actionView as SearchView
        searchViewMap.queryHint = resources.getString(R.string.clickMap)
        // Removing the width cap lets the expanded search field fill the toolbar.
        searchViewMap.maxWidth = Int.MAX_VALUE
        searchViewMap.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(q: String?): Boolean {
                // A null query is submitted as an empty string rather than ignored.
                onSearch(q ?: "")
                // Clearing focus takes the cursor out of the field once the search has started.
                searchViewMap.clearFocus()
                return true
            }

            override fun onQueryTextChange(q: String?): Boolean {
                // Returning false leaves text changes to the SearchView's default handling, so
                // nothing searches while typing.
                return false
            }
        })
        return true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Request code 0 matches the launch in onSearch, and a cancelled list changes nothing.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            // Missing extras fall back to the out-of-range sentinel, which the check below then
            // rejects.
            val lat = data?.getDoubleExtra("lat", 91.0) ?: 91.0
            val lon = data?.getDoubleExtra("lon", 181.0) ?: 181.0

            if (lat < 90 && lon < 180) setSelectedLocation(lat, lon)
        }
    }

    /**
     * This always recentres the map. Only when placeMarker is true does it choose the location,
     * replace the single marker and show the coordinates, e.g. 51.05031 prints as "51.0503".
     */
    private fun setSelectedLocation(lat: Double, lon: Double, placeMarker: Boolean = true) {
        findViewById<MapView>(R.id.mapView).controller.setCenter(GeoPoint(lat, lon))

        if (placeMarker) {
            selectedLat = lat
            selectedLon = lon
            // The width of 9 pads shorter numbers, so -0.7263 becomes "  -0.7263".
            findViewById<TextView>(R.id.tvSelectedLocation).text =
                String.format("Selected location: lat %9.4f, lon %9.4f", lat, lon)

            // Emptying the overlay first keeps only one marker on the map.
            markerOverlay.removeAllItems()

            curLocationMarker =
                OverlayItem("Current location", "Current selected location", GeoPoint(selectedLat, selectedLon))
            markerOverlay.addItem(curLocationMarker)
        } else findViewById<TextView>(R.id.tvSelectedLocation).text =
            resources.getString(R.string.selectLocationInstructions)
    }
}
