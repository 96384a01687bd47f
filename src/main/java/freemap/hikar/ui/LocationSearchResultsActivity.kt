/*
 * Lists the JSON array of search results passed in the "json" extra and returns the tapped entry's
 * "lat" and "lon" as the activity result. Each entry's display_name is split on commas to form a
 * title and a detail line, and the adapter's callback maps a position back into the same array.
 */
package freemap.hikar.ui

import android.content.Intent
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import freemap.hikar.R

import org.json.JSONArray

class LocationSearchResultsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_search_poi)
        findViewById<RecyclerView>(R.id.poiListView).layoutManager = LinearLayoutManager(this)

        val arr = JSONArray(intent.getStringExtra("json"))
        val titles = ArrayList<String>()
        val details = ArrayList<String>()

        for (i in 0 until arr.length()) {
            val dispName = arr.getJSONObject(i).getString("display_name")
            val parts = dispName.split(",")

            titles.add(parts[0])
            details.add(
                arr.getJSONObject(i).getString("type") + " (" + parts.subList(1, maxOf(1, parts.size - 1))
                    .joinToString(",") { it.trim() } + ")")
        }

        // List positions follow array order, so pos indexes arr directly.
        findViewById<RecyclerView>(R.id.poiListView).adapter = PoiListAdapter(titles, details) { pos: Int ->
            val intent = Intent()
            intent.putExtra("lat", arr.getJSONObject(pos).getDouble("lat"))
            intent.putExtra("lon", arr.getJSONObject(pos).getDouble("lon"))
            setResult(RESULT_OK, intent)
            finish()
        }
    }
}
