package com.lanlazo.misnap.document

import com.lanlazo.misnap.core.ModuleInfo

/**
 * Reports this module's name and version through ModuleInfo.
 */
class DocumentAnalysisModuleInfo : ModuleInfo {
    override val name: String = "document-analysis"
    override val version: String = "5.0.0"
}
