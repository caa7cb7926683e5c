package com.lanlazo.misnap.workflow.util

/**
 * Keeps, for the workflow's lifetime, why captures fell back to the failover screen. No screen of
 * this part reads or records a reason yet, so it holds none.
 */
class FailoverReasonsHandler
