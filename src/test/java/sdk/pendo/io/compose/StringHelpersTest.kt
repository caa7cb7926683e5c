/*
 * Checks RandomStringGenerator's length and alphanumeric alphabet, including the empty string for
 * length 0, and checks the null-aware String helpers.
 */
package sdk.pendo.io.compose

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class StringHelpersTest {

    @Test
    fun randomStringHasTheSizeAndAlphabet() {
        val value = RandomStringGenerator.generateRandomString(40)
        assertTrue(value.matches(Regex("[0-9a-zA-Z]{40}")))
        assertEquals("", RandomStringGenerator.generateRandomString(0))
    }

    @Test
    fun nullSafeHelpers() {
        assertTrue(null.equalsNullSafe(null))
        assertFalse("a".equalsNullSafe(null))
        assertTrue("a".equalsNullSafe("a"))
        assertTrue(" ".isNullOrBlank())

        val seen = mutableListOf<String?>()
        // whenNotBlank runs its block for null but skips the blank string, while
        // whenNotNullOrBlank skips both, which gives seen its three entries.
        listOf(null, " ", "x").forEach { it.whenNotBlank { text -> seen += text } }
        listOf(null, " ", "y").forEach { it.whenNotNullOrBlank { text -> seen += text } }
        assertEquals(listOf(null, "x", "y"), seen)
    }
}
