package com.lanlazo.misnap.workflow.util

/**
 * One task of a [PausableTimer]: when it was (re)started, how long it waits from then in
 * milliseconds, and whether it is posted or paused.
 */
data class TimerState(val startTime: Long, val duration: Long, val isRunning: Boolean)
