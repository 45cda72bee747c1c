/*
 * Checks the PlatformUtils companion helpers: byte and text file I/O, int and long system-property
 * parsing, Kotlin-to-Java class mapping, nulling an array range, and dispatchResume with its flag
 * both false and true. Each assertion pins down an edge case, such as zero-length /proc files,
 * lone surrogates, reversed ranges and exceptions that escape.
 */
package app.util

import c5.d_2
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import t5.f_2
import t5.n1_2
import w5.g_2
import w5.x_2
import java.io.File
import kotlin.coroutines.EmptyCoroutineContext
import app.util.PlatformUtils.Companion as P

class PlatformUtilsTest {
    /**
     * TemporaryFolder gives each test a fresh directory and removes it afterwards.
     */
    @get:Rule val dir = TemporaryFolder()

    @Test
    fun readsAndWritesFiles() {
        val f = dir.newFile()
        // Byte values run 0 to 127, then -128 upward, repeating across 20,000 bytes.
        val bytes = ByteArray(20_000) { it.toByte() }
        P.writeBytes(f, bytes)
        assertArrayEquals(bytes, P.readBytes(f))
        val proc = File("/proc/self/cmdline")
        // /proc files report length 0 yet have content, so readBytes must read to end of stream
        // rather than trust the length.
        assertEquals(0L, proc.length())
        assertArrayEquals(proc.readBytes(), P.readBytes(proc))
        // The long string puts a surrogate pair right after 8191 chars and ends in a lone high
        // surrogate. The expected bytes come from String.toByteArray, so writeText must encode,
        // and replace the unpaired surrogate, the same way.
        for (text in listOf("a\uD83D\uDE00é", "x".repeat(8191) + "\uD83D\uDE00" + "ü".repeat(12_000) + "\uD800")) {
            f.outputStream().use { P.writeText(it, text, Charsets.UTF_8) }
            assertArrayEquals(text.toByteArray(), f.readBytes())
        }
    }

    @Test
    fun propertiesClassesAndNulls() {
        val k = "platformutils.test"
        // With the property unset, the default passed in is returned.
        assertEquals(0, P.getIntProperty(0, 0, k))
        for ((v, mask) in listOf("abc" to 8, "0" to 8, "2097151" to 0)) {
            System.setProperty(k, v)
            // Each value and mask pair must throw IllegalStateException; the same 2097151 passes
            // with mask 8 on the next line.
            assertThrows(IllegalStateException::class.java) { P.getIntProperty(5, mask, k) }
        }
        assertEquals(2_097_151, P.getIntProperty(5, 8, k))
        System.setProperty(k, "-7")
        // "-7" lies inside the bounds -9 and 9, so it is returned instead of the default 1.
        assertEquals(-7L, P.getLongProperty(k, 1L, -9L, 9L))
        System.clearProperty(k)
        // Int maps to the boxed Integer class, not to the primitive int.
        assertSame(Integer::class.java, P.toJavaClass(Int::class))
        assertSame(String::class.java, P.toJavaClass(String::class))
        val a = arrayOf<Any?>(1, 2, 3, 4)
        P.fillNulls(a, 1, 3)
        // The reversed range leaves the array untouched, as the final assertion shows.
        P.fillNulls(a, 3, 1)
        assertArrayEquals(arrayOf<Any?>(1, null, null, 4), a)
    }

    private class Cont(val undispatched: Boolean = false) {
        val seen = mutableListOf<Any?>()
        val d: d_2 = if (undispatched) object : n1_2() { override fun e(result: Any?) { seen += result; seen += x_2.current() } }
            else object : d_2() { override fun e(result: Any?) { seen += result; seen += x_2.current() } }
        init { d.t = EmptyCoroutineContext }
    }

    @Test
    fun dispatchResumeInBothModes() {
        val plain = Cont()
        P.dispatchResume(f_2("ok"), plain.d, false)
        val boom = IllegalStateException("boom")
        P.dispatchResume(f_2(boom), plain.d, false)
        // With the flag false, each call records the result and a null current value, and a
        // failure shows as its Failure(...) text.
        assertEquals(listOf("ok", null, "Failure($boom)", null), plain.seen.map { it?.toString() })
        for ((c, el) in listOf(Cont() to "el", Cont(true) to "el", Cont() to 0)) {
            P.dispatchResume(f_2("v"), g_2(c.d, el), true)
            // With the flag true, the value read during the call is the context unless the element
            // is 0, and it is null again afterwards.
            assertEquals(listOf("v", if (el == 0) null else EmptyCoroutineContext), c.seen)
            assertNull(x_2.current())
        }
        val bad = object : d_2() { override fun e(result: Any?) = throw boom }.apply { t = EmptyCoroutineContext }
        // The thrown exception escapes dispatchResume unchanged, and the current value is still
        // restored to null.
        assertSame(boom, assertThrows(IllegalStateException::class.java) { P.dispatchResume(f_2(1), g_2(bad, "el"), true) })
        assertNull(x_2.current())
    }
}
