/*
 * Null-aware helpers for String? receivers that compare strings or run a block depending on
 * whether the string is null or blank.
 */
package sdk.pendo.io.compose

// Null-aware string comparison utility
fun String?.equalsNullSafe(other: String?): Boolean {
    // Two nulls count as equal; one null against a non-null value does not.
    if (this == null && other == null) return true
    if (this == null || other == null) return false
    return this == other
}

fun String?.isNullOrBlank(): Boolean {
    return this == null || this.isBlank()
}


fun String?.whenNotBlank(block: (String?) -> Unit) {
    if (this == null || isNotBlank()) {
        block(this)
    }
}

fun String?.whenNotNullOrBlank(block: (String?) -> Unit) {
    // The block runs only for non-null text containing a non-whitespace character.
    if (this != null && isNotBlank()) {
        block(this)
    }
}
