/*
 * Holds state shared across the workflow's fragments as LiveData: settings, final results,
 * workflow errors and navigation errors, each exposed read-only. Every writer checks whether it
 * runs on the main looper and sets the value directly there, or posts it otherwise, so callers may
 * use any thread. applySettings starts the MibiData session and postResults releases it.
 * Document-session results are also cached outside LiveData.
 */
package com.lanlazo.misnap.workflow.fragment

import android.content.Context
import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.lanlazo.misnap.core.MiSnapSettings
import com.lanlazo.misnap.core.MibiData
import com.lanlazo.misnap.workflow.MiSnapErrorResult
import com.lanlazo.misnap.workflow.MiSnapFinalResult
import com.lanlazo.misnap.workflow.MiSnapWorkflowError
import com.lanlazo.misnap.workflow.util.FailoverReasonsHandler

// ViewModel to retain state and settings across the workflow.
class MiSnapWorkflowViewModel : ViewModel() {
    val failoverReasonsHandler = FailoverReasonsHandler()

    private val errors = MutableLiveData<MiSnapErrorResult>()
    private val navigationErrorsLiveData = MutableLiveData<NavigationError>()
    private val settingsLiveData = MutableLiveData<MiSnapSettings>()
    private val resultsLiveData = MutableLiveData<MiSnapFinalResult>()
    val error: LiveData<MiSnapErrorResult>
        get() = errors
    val navigationErrors: LiveData<NavigationError>
        get() = navigationErrorsLiveData
    val settings: LiveData<MiSnapSettings>
        get() = settingsLiveData
    val results: LiveData<MiSnapFinalResult>
        get() = resultsLiveData

    /**
     * Only DocumentSession results are stored here (see postResults). clearLiveData leaves it set
     * and clearResults resets it.
     */
    internal var cachedFinalResult: MiSnapFinalResult? = null

    /**
     * Unlike clearLiveData, this also drops both cached results.
     */
    fun clearResults() {
        clearLiveData()
        cachedFinalResult = null
        reviewFinalResult = null
    }

    var reviewFinalResult: MiSnapFinalResult? = null

    private val isOnMainThread: Boolean
        get() = Looper.getMainLooper().isCurrentThread

    fun applySettings(settings: MiSnapSettings) {
        MibiData.startSession(MiSnapWorkflowViewModel::class.java.name, settings)
        updateState(settings)
        // Nulling the error means an observer that attaches after new settings is not handed the
        // previous run's error.
        if (isOnMainThread) {
            errors.value = null
        } else {
            errors.postValue(null)
        }
    }

    internal fun clearLiveData() {
        if (isOnMainThread) {
            resultsLiveData.value = null
            errors.value = null
            navigationErrorsLiveData.value = null
        } else {
            resultsLiveData.postValue(null)
            errors.postValue(null)
            navigationErrorsLiveData.postValue(null)
        }
    }

    internal fun postError(context: Context, error: MiSnapWorkflowError) {
        // The metadata is serialized when the error is posted, so it reflects the session data at
        // that moment.
        val metadata = MibiData.toJsonString(context)
        if (isOnMainThread) {
            errors.value = MiSnapErrorResult(error, metadata)
        } else {
            errors.postValue(MiSnapErrorResult(error, metadata))
        }
    }

    internal fun postNavigationError(navigationError: NavigationError) {
        if (isOnMainThread) {
            navigationErrorsLiveData.value = navigationError
        } else {
            navigationErrorsLiveData.postValue(navigationError)
        }
    }

    internal fun postResults(result: MiSnapFinalResult) {
        // The session is released for every result type, before the result is published.
        MibiData.releaseSession(MiSnapWorkflowViewModel::class.java.name)
        if (result is MiSnapFinalResult.DocumentSession) cachedFinalResult = result

        if (isOnMainThread) {
            resultsLiveData.value = result
        } else {
            resultsLiveData.postValue(result)
        }
    }

    internal fun updateState(settings: MiSnapSettings) {
        if (isOnMainThread) {
            settingsLiveData.value = settings
        } else {
            settingsLiveData.postValue(settings)
        }
    }
}
