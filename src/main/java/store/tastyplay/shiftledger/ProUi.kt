/*
 * A process-wide object maps each activity to its own ProController and holds a Compose-observable
 * revision counter. install and release follow the activity lifecycle. show forwards to that
 * activity's controller and does nothing if none is installed. guard runs the action only when
 * ProPurchase reports active; otherwise it shows a toast and opens the controller.
 */
package store.tastyplay.shiftledger

import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.compose.runtime.mutableIntStateOf
import java.util.concurrent.ConcurrentHashMap

object ProUi {
    /**
     * Backed by Compose state, so composables that read revision recompose whenever it is
     * assigned.
     */
    private val revisionState = mutableIntStateOf(0)
    private val controllers = ConcurrentHashMap<ComponentActivity, ProController>()

    var revision: Int
        get() = revisionState.intValue
        set(value) { revisionState.intValue = value }

    fun install(activity: ComponentActivity) {
        // A repeated install keeps the existing controller rather than replacing it.
        if (!controllers.containsKey(activity)) {
            controllers[activity] = ProController(activity)
        }
    }

    fun release(activity: ComponentActivity) {
        controllers.remove(activity)
    }

    fun show(activity: ComponentActivity) {
        controllers[activity]?.show()
    }

    fun guard(activity: ComponentActivity, scope: String, action: () -> Unit) {
        if (ProPurchase(activity).active()) action() else {
            Toast.makeText(activity, "$scope — функция PRO", Toast.LENGTH_LONG).show()
            show(activity)
        }
    }
}
