package sdk.pendo.io.compose

import java.security.SecureRandom

/**
 * Generates random strings of alphanumeric characters of a given size.
 */
class RandomStringGenerator {
    companion object {
        // Pay attention, an order of things inside this block is important
        private val random = SecureRandom()

        private val alphabet = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ"

        init {
            // setSeed on SecureRandom adds to its seed rather than replacing it, so this only
            // mixes in more entropy.
            random.setSeed(random.generateSeed(20))
        }

        fun generateRandomString(sizeOfRandomString: Int): String {
            // Zero or negative sizes give an empty string instead of failing in StringBuilder.
            if (sizeOfRandomString < 1) return ""

            val idBuilder = StringBuilder(sizeOfRandomString)
            for (i in 0 until sizeOfRandomString) {
                // Each character is drawn uniformly from 62 symbols, so 10 characters give 62^10
                // possibilities.
                val alphabetIndex = random.nextInt(alphabet.length)
                idBuilder.append(alphabet[alphabetIndex])
            }
            return idBuilder.toString()
        }
    }
}
