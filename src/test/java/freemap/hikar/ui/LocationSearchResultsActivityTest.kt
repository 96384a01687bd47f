/*
 * Opens LocationSearchResultsActivity with a JSON array of two places. It checks each row's title
 * and details, and that tapping a row finishes the activity with that place's lat and lon.
 */
package freemap.hikar.ui

import android.app.Activity
import android.content.Intent
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import freemap.hikar.R

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LocationSearchResultsActivityTest {
    @Test
    fun rowsShowTheResultsAndATapReturnsOne() {
        val json = """[{"display_name": "Fernhurst, Chichester, West Sussex, England, United Kingdom", "type": "village", "lat": 51.0498, "lon": -0.7196},
            {"display_name": "Black Down", "type": "peak", "lat": 51.058, "lon": -0.689}]"""
        val activity = Robolectric.buildActivity(LocationSearchResultsActivity::class.java, Intent().putExtra("json", json)).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.poiListView)
        // findViewHolderForAdapterPosition gives null for rows that are not laid out; setup lays
        // out both rows here.
        val rows = (0..1).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
        // The title is display_name up to its first comma. The details are the type, then in
        // brackets the parts between the first and last commas, rejoined with bare commas. So
        // "Black Down", with no comma, gives "peak ()".
        assertEquals(listOf("Fernhurst", "village (Chichester,West Sussex,England)", "Black Down", "peak ()"),
            rows.flatMap { listOf(it.findViewById<TextView>(R.id.poiTitle).text.toString(), it.findViewById<TextView>(R.id.poiDetails).text.toString()) })

        // Tapping the second row must return the second place's coordinates exactly, hence a
        // tolerance of 0.
        rows[1].performClick()
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(51.058, shadowOf(activity).resultIntent.getDoubleExtra("lat", 0.0), 0.0)
        assertEquals(-0.689, shadowOf(activity).resultIntent.getDoubleExtra("lon", 0.0), 0.0)
    }
}
