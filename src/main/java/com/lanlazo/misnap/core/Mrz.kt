package com.lanlazo.misnap.core

import kotlinx.serialization.Serializable

/**
 * Machine readable zone read from a document: either its fields ([MrzData]) or one whole line
 * ([Mrz1Line]).
 */
@Serializable
sealed class Mrz
