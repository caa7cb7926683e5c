package com.lanlazo.misnap.workflow

import com.lanlazo.misnap.core.MiSnapSettings
import kotlinx.serialization.Serializable

/**
 * Part of a larger workflow. A step is run using MiSnap.
 *
 * @param settings Settings for the MiSnap
 * @param navGraphId Navigation graph to navigate to [MiSnap] UI
 * @param behavior Any behavior expected of a step
 */
@Serializable
data class MiSnapWorkflowStep @JvmOverloads constructor(
	val settings: MiSnapSettings,
	val navGraphId: Int? = null,
	val behavior: Behavior = getDefaultBehavior(settings)
) {
	/**
	 * Captures a workflow step's behavior or expected output
	 */
	@Serializable
	sealed class Behavior {
		/**
		 * Nothing specified
		 */
		@Serializable
		object None : Behavior()

		/**
		 * Behavior around the MRZ extraction needed for NFC
		 */
		@Serializable
		sealed class OnNfcMrzExtraction : Behavior() {
			/**
			 * If MRZ extraction fails, skip this step
			 */
			@Serializable
			object SkipStepIfMrzMissing : OnNfcMrzExtraction()

			/**
			 * Return the MRZ back to the calling app
			 */
			@Serializable
			object UseMrzIfAvailable : OnNfcMrzExtraction()
		}

		/**
		 * If NLD BSN extraction fails, then perform this behavior.
		 */
		@Serializable
		object OnMissingNldBSN : Behavior()
	}

	/**
	 * Generic result capturing a workflow step result or error
	 */
	@Serializable
	sealed class Result {

		/**
		 * Result of a successful step
		 *
		 * @param result Final result of the step
		 */
		@Serializable
		data class Success(val result: MiSnapFinalResult) : Result()

		/**
		 * Error for a failed step
		 *
		 * @param errorResult Error occurred for the step
		 */
		@Serializable
		data class Error(val errorResult: MiSnapErrorResult) : Result()
	}

	/**
	 * The default behavior is computed from the settings passed in, so a step built without an
	 * explicit behavior gets it fixed at construction; changing the settings' use case later on a
	 * copy does not update it.
	 */
	companion object {
		// Get the default behavior for a workflow step based on its UseCase
		fun getDefaultBehavior(settings: MiSnapSettings): Behavior = when (settings.useCase) {
			// Only the NFC use case gets a non-None default, so an NFC step is skipped when no MRZ
			// was extracted unless the caller asks for UseMrzIfAvailable. Every other use case
			// defaults to None.
			MiSnapSettings.UseCase.NFC -> Behavior.OnNfcMrzExtraction.SkipStepIfMrzMissing
			else -> Behavior.None
		}
	}
}
