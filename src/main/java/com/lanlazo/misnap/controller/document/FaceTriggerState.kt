package com.lanlazo.misnap.controller.document

/**
 * Progress of the face hold-still timer that precedes the trigger strategy.
 */
enum class FaceTriggerState {
    /**
     * The timer has not started.
     */
    NONE,
    RUNNING,
    /**
     * The hold-still time has passed.
     */
    COMPLETE
}
