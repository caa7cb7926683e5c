/*
 * Reports this module's fixed name and version through the ModuleInfo properties.
 */
package com.lanlazo.misnap.detector

import com.lanlazo.misnap.core.ModuleInfo

class FeatureDetectorModuleInfo : ModuleInfo {
    private val moduleName = "feature-detector"
    private val moduleVersion = "5.0.0"

    override val name: String
        get() = moduleName

    override val version: String
        get() = moduleVersion
}
