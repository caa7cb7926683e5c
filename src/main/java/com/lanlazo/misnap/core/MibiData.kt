package com.lanlazo.misnap.core

import android.content.Context
import android.os.Build
import android.os.SystemClock
import kotlinx.serialization.json.Json
import org.json.JSONArray
import org.json.JSONObject

/**
 * Session store of UXP (user experience) events: the analyzers record event codes in the session
 * that is current when they bind, and the host reads the whole session as JSON.
 */
object MibiData {

    /**
     * One capture session's events, in the order they were added.
     */
    class Session internal constructor(internal val name: String?, private val settings: MiSnapSettings?) {
        /**
         * Elapsed realtime is not moved by wall-clock changes, so event times never jump.
         */
        private val startTime = SystemClock.elapsedRealtime()
        private val events = JSONArray()

        /**
         * Records [code] with an optional [value] and the milliseconds since the session started.
         */
        @JvmOverloads
        fun addUxpEvent(code: String, value: String? = null) {
            val event = JSONObject().put("code", code).put("time", SystemClock.elapsedRealtime() - startTime)
            value?.let { event.put("value", it) }
            // JSONArray is not synchronized. The same lock guards the copy taken in toJson.
            synchronized(events) { events.put(event) }
        }

        /**
         * Identity check: once another session starts, holders of this one see false but can still
         * add events.
         */
        fun isCurrentSession(): Boolean = this === current

        /**
         * The unnamed session reports an empty name, and null settings report an empty object.
         */
        internal fun toJson(context: Context): JSONObject = JSONObject()
            .put("Session", name ?: "")
            .put("Application", context.packageName)
            .put("Device", "${Build.MANUFACTURER} ${Build.MODEL}")
            .put("OS", Build.VERSION.RELEASE)
            // The licence key stays out of the metadata
            .put("Settings", JSONObject(settings?.let { Json.encodeToString(MiSnapSettings.serializer(), it) } ?: "{}").apply { remove("license") })
            .put("UXP", synchronized(events) { JSONArray(events.toString()) })
    }

    /**
     * Volatile, so a session started on one thread is what bindSession returns on another.
     */
    @Volatile
    private var current = Session(null, null)

    /**
     * The current session, which keeps collecting a holder's events until another starts.
     */
    @JvmStatic
    fun bindSession(): Session = current

    /**
     * Starts a new session named [name] for [settings]; it becomes the current session.
     */
    @JvmStatic
    fun startSession(name: String, settings: MiSnapSettings) {
        // Replaces the current session unconditionally. Events added to the previous one are no
        // longer reported.
        current = Session(name, settings)
    }

    /**
     * Ends the session named [name], if it is the current one; an unnamed session replaces it.
     */
    @JvmStatic
    fun releaseSession(name: String) {
        synchronized(this) {
            // A release whose name is no longer current does nothing, so a late release cannot end
            // a newer session.
            if (current.name == name) {
                current = Session(null, null)
            }
        }
    }

    /**
     * The current session with its device, application and settings, as JSON text.
     */
    @JvmStatic
    fun toJsonString(context: Context): String = current.toJson(context).toString()
}
