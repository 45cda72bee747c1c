/*
 * Checks ConfigCrypto's authenticated config encryption: the output size, the round trip, that
 * each encryption differs, and how decryption fails on short, truncated, altered or unreadable
 * input.
 */
package com.lorradex.platformer

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Test
import java.io.IOException
import java.io.InputStream
import javax.crypto.AEADBadTagException
import kotlin.experimental.xor

class ConfigCryptoTest {
    private val c = ConfigCrypto.INSTANCE

    @Test
    fun roundTripsAndRejectsShortTruncatedOrAlteredInput() {
        val plain = """{"mode":"local","url":""}""".toByteArray()
        val enc = c.encryptConfig(plain)
        // The 25-byte plaintext gives 53 bytes: 12 extra ahead of the ciphertext and 16 after it.
        assertEquals(12 + plain.size + 16, enc.size)
        assertArrayEquals(plain, c.decryptConfig(enc.inputStream()))
        // Encrypting the same bytes twice gives different output.
        assertFalse(enc.contentEquals(c.encryptConfig(plain)))
        // Input of 12 bytes or fewer is refused before any decryption, with this exact message.
        assertEquals("Encrypted config is too short",
            assertThrows(IllegalArgumentException::class.java) { c.decryptConfig(enc.copyOf(12).inputStream()) }.message)
        // 13 bytes pass the length check and fail in doFinal (JDK 17.0.15: ProviderException)
        assertFalse(assertThrows(Exception::class.java) { c.decryptConfig(enc.copyOf(13).inputStream()) } is IllegalArgumentException)
        // Dropping the last byte, or flipping one bit at index 20, fails authentication.
        for (bad in listOf(enc.copyOf(enc.size - 1), enc.copyOf().also { it[20] = it[20] xor 1 })) {
            assertThrows(AEADBadTagException::class.java) { c.decryptConfig(bad.inputStream()) }
        }
        // The stream throws on every read and counts its closes.
        var closed = 0
        val failing = object : InputStream() {
            override fun read(): Int = throw IOException("gone")
            override fun close() { closed++ }
        }
        // The read error propagates unchanged, and the stream is closed exactly once.
        assertThrows(IOException::class.java) { c.decryptConfig(failing) }
        assertEquals(1, closed)
    }
}
