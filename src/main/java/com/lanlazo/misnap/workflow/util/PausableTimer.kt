package com.lanlazo.misnap.workflow.util

import android.os.Handler
import android.os.Looper
import androidx.core.os.HandlerCompat

/**
 * A timer extension that adds pause and resume capabilities.
 *
 * This class provides a safe way to create, pause, resume, and cancel several tasks at the same
 * time.
 */
@Suppress("MemberVisibilityCanBePrivate", "unused")
class PausableTimer(
    looper: Looper,
    private val currentTime: () -> Long,
) {
    /**
     * Constructs a PausableTimer on the Main thread.
     */
    constructor() : this(Looper.getMainLooper(), System::currentTimeMillis)

    /**
     * Constructs a PausableTimer
     *
     * @param looper The Looper this timer should be constructed on. All tasks will be posted to this Looper.
     */
    constructor(looper: Looper) : this(looper, System::currentTimeMillis)

    private val handler = Handler(looper)
    /**
     * Tasks are keyed by the runnable's hashCode, so two runnables with equal hash codes share one
     * entry and override each other.
     */
    private val pendingTasks = hashMapOf<Int, TimerState>()

    /**
     * The wrapper drops the map entry before running, so a finished task no longer counts as
     * running and resume cannot re-post it, while a task that starts itself again keeps its new
     * entry.
     */
    private fun wrapTask(runnable: Runnable) = Runnable { pendingTasks.remove(runnable.hashCode()); runnable.run() }

    /**
     * Cancels an existing task with the given parameters.
     *
     * If a task with the same parameters isn't currently running, then this has no effect.
     *
     * @param runnable The runnable of the timer to be canceled.
     */
    fun cancel(runnable: Runnable) {
        pendingTasks[runnable.hashCode()]?.let {
            handler.removeCallbacksAndMessages(it)
            pendingTasks.remove(runnable.hashCode())
        }
    }

    /**
     * Cancels all existing tasks.
     *
     * Calling #cancel after this has no effect.
     */
    fun cancelAll() {
        pendingTasks.clear()
        // A null token removes every callback and message on this handler, not only those posted
        // by this timer.
        handler.removeCallbacksAndMessages(null)
    }

    /**
     * Returns true if an existing task with the given parameters is currently running.
     *
     * @param runnable The runnable of the timer.
     */
    fun isRunning(runnable: Runnable): Boolean {
        return pendingTasks[runnable.hashCode()]?.isRunning ?: false
    }

    /**
     * Pauses and saves the remaining time of an existing task.
     *
     * This method has no effect if the task is not currently running.
     *
     * @param runnable The runnable of the timer to pause.
     */
    fun pause(runnable: Runnable) {
        if (isRunning(runnable)) {
            pendingTasks[runnable.hashCode()]?.let {
                // Remaining time is the stored duration minus elapsed time, e.g. a 5000 ms task
                // paused 2000 ms after start keeps 3000 ms.
                val duration = it.duration - (currentTime.invoke() - it.startTime)

                // Each posting uses its TimerState as the message token, so removing by that token
                // cancels only this task's callback.
                handler.removeCallbacksAndMessages(it)
                // The paused state is stored with isRunning false, so remainingTime reports the
                // saved duration and resume can re-post it.
                pendingTasks[runnable.hashCode()] = TimerState(currentTime.invoke(), duration, false)
            }
        }
    }

    /**
     * Returns the remaining time of the task prior to running. This method will return 0 if no such task exists.
     * @param runnable The task to get the time of
     */
    fun remainingTime(runnable: Runnable): Long {
        return if (isRunning(runnable)) {
            pendingTasks[runnable.hashCode()]?.let {
                it.duration - (currentTime.invoke() - it.startTime)
            } ?: 0
        }
        else {
            pendingTasks[runnable.hashCode()]?.duration ?: 0
        }
    }

    /**
     * Resumes a task that was created by this timer and is currently paused.
     *
     * This method will not have any effect if the task is currently running, if the task has not
     * already been paused before, or if the task has already been resumed before.
     *
     * @param runnable The runnable of the timer to resume.
     */
    fun resume(runnable: Runnable) {
        if (!isRunning(runnable)) {
            pendingTasks[runnable.hashCode()]?.let {
                val running =
                    TimerState(currentTime.invoke(), it.duration, true)

                // The new running state is both the token and the stored entry, so a later pause
                // or cancel removes exactly this posting.
                HandlerCompat.postDelayed(
                    handler,
                    wrapTask(runnable),
                    running,
                    it.duration,
                )

                pendingTasks[runnable.hashCode()] = running
            }
        }
    }

    /**
     * Creates a task to be run after a delay period.
     *
     * If the same parameters have already been used to create a currently running task, it will be
     * canceled and the new parameters provided here will override it.
     *
     * @param runnable The timer's runnable.
     * @param delay The delay to wait before running the task, in milliseconds.
     */
    fun start(runnable: Runnable, delay: Long) {
        val running =
            TimerState(currentTime.invoke(), delay, true)

        // Any earlier posting for the same runnable is removed before the entry is replaced;
        // otherwise its token would be lost and it would still fire.
        pendingTasks[runnable.hashCode()]?.let {
            handler.removeCallbacksAndMessages(it)
        }

        pendingTasks[runnable.hashCode()] = running

        HandlerCompat.postDelayed(
            handler,
            wrapTask(runnable),
            running,
            delay,
        )
    }
}
