package com.lanlazo.misnap.workflow

import kotlinx.serialization.Serializable

/**
 * Error outcome of a workflow.
 *
 * @param error workflow error
 * @param mibiData diagnostic information
 */
@Serializable
data class MiSnapErrorResult(
    val error: MiSnapWorkflowError,
    val mibiData: String
)
