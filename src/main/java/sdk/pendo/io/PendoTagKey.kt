package sdk.pendo.io

import androidx.compose.ui.semantics.SemanticsPropertyKey

/** Semantics key a host sets on a composable to tag it for analytics; its value is the tag text. */
val pendoTagKey = SemanticsPropertyKey<String>("pendoTagKey")
