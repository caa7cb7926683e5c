package com.lanlazo.misnap.workflow

import kotlinx.serialization.Serializable

/**
 * The base class for MiSnap workflow errors.
 */
@Serializable
sealed class MiSnapWorkflowError {
    /**
     * Occurs when an error with the camera has occurred.
     */
    @Serializable
    object Camera : MiSnapWorkflowError()

    /**
     * Occurs when an error with licensing has occurred.
     */
    @Serializable
    data class License(val reason: String) : MiSnapWorkflowError()

    /**
     * Occurs when an error during analysis has occurred.
     */
    @Serializable
    object Analysis : MiSnapWorkflowError()

    /**
     * Occurs when there has been an error with permissions.
     */
    @Serializable
    object Permission : MiSnapWorkflowError()

    /**
     * Occurs when there was a problem with the setting state.
     */
    @Serializable
    object SettingState: MiSnapWorkflowError()

    /**
     * Occurs when an error during the NFC portion of MiSnap occurs.
     */
    @Serializable
    sealed class Nfc : MiSnapWorkflowError() {
        /**
         * Occurs when the document does not have NFC available.
         */
        @Serializable
        object DocumentNotNfcEnabled : Nfc()

        /**
         * Occurs when the device does not support NFC.
         */
        @Serializable
        object DeviceDoesNotSupportNfc : Nfc()

        /**
         * Occurs when invalid credentials for reading the document were entered.
         */
        @Serializable
        object InvalidCredentials : Nfc()

        /**
         * Occurs when NFC was skipped.
         */
        @Serializable
        object Skipped : Nfc()
    }

    /**
     * Occurs when the workflow has been cancelled.
     */
    @Serializable
    object Cancelled : MiSnapWorkflowError()

    /**
     * Occurs when a combined workflow has failed.
     */
    @Serializable
    object CombinedWorkflow : MiSnapWorkflowError()

    /**
     * Occurs when a step of a combined workflow has been skipped.
     */
    @Serializable
    object CombinedWorkflowSkippedStep : MiSnapWorkflowError()
}
