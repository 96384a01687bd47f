package freemap.hikar.ui

import android.os.Looper
import android.os.SystemClock
import android.preference.PreferenceManager
import android.view.MotionEvent
import android.view.View
import android.widget.SearchView

import freemap.hikar.R

import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

import java.time.Duration

/** Points the place search at a geo-search server on this machine. */
fun pointGeoSearchAt(port: Int) {
    // commit() writes synchronously, so the next search already sees the URL.
    PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
        .putString("geoSearchUrl", "http://127.0.0.1:$port/search").commit()
}

/** A single tap, confirmed once the double-tap timeout has passed. */
fun tap(view: View, x: Float, y: Float) {
    val time = SystemClock.uptimeMillis()
    view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0))
    // Lifting 50 ms after pressing keeps the touch well short of a long press.
    view.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0))
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
}

/** Submits q in the action bar's SearchView and waits for the search to finish. */
fun LocationPickerActivity.search(q: String) {
    // true submits the query as well as setting it.
    window.decorView.findViewById<SearchView>(R.id.locationPickerSearch).setQuery(q, true)
    repeat(500) {
        shadowOf(Looper.getMainLooper()).idle()
        // The search counts as finished once job has no live children. This is checked up to 500
        // times, 10 ms apart, about 5 s in all.
        if (job.children.none()) return
        Thread.sleep(10)
    }
    error("the search did not finish")
}
