/*
 * Contract for reporting a module's name and version as strings.
 */
package com.lanlazo.misnap.core

@Suppress("unused")
interface ModuleInfo {
    val name: String

    val version: String
}
