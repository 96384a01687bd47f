package freemap.hikar.ui

import android.view.View
import android.widget.ProgressBar

import androidx.appcompat.app.AppCompatActivity

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

/**
 * An activity whose coroutines run on the main thread under job, which is cancelled when the
 * activity is destroyed, and which shows or hides its progress bar while they work.
 */
abstract class ProgressBarActivity : AppCompatActivity(), CoroutineScope {
    val job = Job()
    /**
     * With the main dispatcher, coroutines started in this scope may touch views directly.
     */
    override val coroutineContext = Dispatchers.Main + job
    abstract val progressBarId: Int

    fun showProgressBar(show: Boolean) {
        findViewById<ProgressBar>(progressBarId).visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling job cancels every coroutine launched in this scope. A cancelled Job cannot
        // start new ones.
        job.cancel()
    }
}
