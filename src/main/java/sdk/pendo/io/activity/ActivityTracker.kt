/*
 * Tracks which of the host's activities is resumed, for lookup through getCurrentActivity. A
 * resume replaces the tracked activity, and a pause clears it only when it comes from that same
 * activity. All other lifecycle callbacks are ignored.
 */
package sdk.pendo.io.activity

import android.app.Activity
import android.app.Application
import android.os.Bundle
import java.lang.ref.WeakReference

/**
 * Follows the host's activities; the host registers it with
 * Application.registerActivityLifecycleCallbacks(ActivityTracker.getInstance()).
 */
class ActivityTracker private constructor() : Application.ActivityLifecycleCallbacks {

    /**
     * The reference is weak, so the process-wide instance never keeps a finished activity from
     * garbage collection.
     */
    private var currentActivity = WeakReference<Activity>(null)

    /** The resumed activity, null while none is resumed. */
    fun getCurrentActivity(): Activity? = currentActivity.get()

    override fun onActivityResumed(activity: Activity) {
        currentActivity = WeakReference(activity)
    }

    override fun onActivityPaused(activity: Activity) {
        // With the identity check, a late pause from some other activity cannot clear the one that
        // was resumed more recently.
        if (currentActivity.get() === activity) currentActivity = WeakReference(null)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}

    companion object {
        private val instance = ActivityTracker()

        @JvmStatic
        fun getInstance(): ActivityTracker = instance
    }
}
