package freemap.hikar.ui

import android.widget.Button
import android.widget.TextView

import freemap.hikar.R

import geosearch.startGeoSearchServer

import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.views.MapView
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

import java.io.File

/**
 * The app's start in its host here: Robolectric launches the activity that the manifest gives the
 * launcher, with the geo-search stand-in from stubs/ answering the place search. It searches for
 * the property q when given, taps the map, presses Select and prints what the app shows at each step.
 * Run with: mvn test -Dtest=StartApp [-Dq=hurst]
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        val server = startGeoSearchServer(0, File("stubs/geosearch/gazetteer.tsv"))
        pointGeoSearchAt(server.address.port)
        val app = RuntimeEnvironment.getApplication()
        // The launcher intent comes from the manifest, and its component names the activity to
        // build.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(launch.component!!.className) as Class<LocationPickerActivity>
        val activity = Robolectric.buildActivity(activityClass, launch).setup().get()
        val map = activity.findViewById<MapView>(R.id.mapView)
        val shown = activity.findViewById<TextView>(R.id.tvSelectedLocation)
        println("Launched ${activityClass.simpleName}: ${shown.text}")

        System.getProperty("q")?.let { q ->
            activity.search(q)
            // This is null unless the search opened the results list.
            val results = shadowOf(activity).nextStartedActivityForResult?.intent?.getStringExtra("json")
            val dialog = ShadowAlertDialog.getLatestAlertDialog()
            // A results list is reported before a dialog. The map centre is shown only when
            // neither appeared.
            println("Searched for \"$q\": " + when {
                results != null -> "the results list opens with $results"
                dialog != null -> "dialog \"${shadowOf(dialog).message}\""
                else -> "the map centres on ${map.mapCenter}"
            })
        }

        // The tap lands a third of the way in from the top left, inside the map.
        tap(map, map.width / 3f, map.height / 3f)
        println("Tapped the map: ${shown.text}")
        activity.findViewById<Button>(R.id.btnSelectLocation).performClick()
        val result = shadowOf(activity).resultIntent
        println("Pressed Select: result code ${shadowOf(activity).resultCode}, lat ${result.getDoubleExtra("lat", 0.0)}, lon ${result.getDoubleExtra("lon", 0.0)}")
        server.stop(0)
    }
}
