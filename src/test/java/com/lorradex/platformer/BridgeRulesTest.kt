/*
 * Tests the top-level rules behind the bridge jobs and downloads as plain functions. The rules
 * cover which relative app file names pass, how screen brightness is normalised, how vibrate
 * patterns are parsed, which MIME types map to extensions, and how download names are built. Each
 * test lists accepted and rejected inputs right at their edges.
 */
package com.lorradex.platformer

import com.lorradex.platformer.AndroidAPIKt.isSafeAppFileName
import com.lorradex.platformer.AndroidAPIKt.normalizeScreenBrightness
import com.lorradex.platformer.AndroidAPIKt.parseVibratePattern
import com.lorradex.platformer.WebViewActivityKt.extensionForMime
import com.lorradex.platformer.WebViewActivityKt.resolveDownloadName
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the bridge jobs and downloads rest on, at the boundaries their comments give. */
@RunWith(RobolectricTestRunner::class)
class BridgeRulesTest {
    @Test
    fun appFileNames() {
        // Nested relative paths pass, and dots pass when they are part of a longer segment; 200
        // characters is the longest name accepted.
        for (ok in listOf("a.txt", "notes/2024/a.json", "..a", "a..", "x".repeat(200))) assertTrue(ok, isSafeAppFileName(ok))
        // Rejected: blank names, 201 characters, a leading slash, a backslash, any ".." segment,
        // and empty segments, whether doubled or trailing.
        for (bad in listOf("", "  ", "x".repeat(201), "/a", "a\\b", "..", "a/../b", "a/..", "a//b", "a/")) assertTrue(bad, !isSafeAppFileName(bad))
    }

    @Test
    fun screenBrightness() {
        // Values below 0 map to -1, values from 0 to 1 pass unchanged, and values above 1 clamp to
        // 1.
        assertEquals(listOf(-1f, -1f, 0f, 0.25f, 1f, 1f), listOf(-0.3f, -5f, 0f, 0.25f, 1f, 1.5f).map { normalizeScreenBrightness(it) })
        // NaN is not clamped and comes back as NaN.
        assertTrue(normalizeScreenBrightness(Float.NaN).isNaN())
    }

    @Test
    fun vibratePatterns() {
        // Spaces and newlines around the brackets and numbers are ignored.
        assertEquals(listOf(0L, 200L, 100L), parseVibratePattern("[0, 200, 100]")!!.toList())
        assertEquals(listOf(5L), parseVibratePattern("  [ 5 ]\n")!!.toList())
        // 32 entries is the most accepted.
        assertEquals(32, parseVibratePattern(List(32) { "1" }.joinToString(",", "[", "]"))!!.size)
        // Rejected: empty lists, empty or trailing elements, negatives, non-digits, decimals,
        // missing brackets, 33 entries, and a value one above Long.MAX_VALUE.
        for (bad in listOf("[]", "[ ]", "[1,,2]", "[1,]", "[1,-2]", "[a]", "[1.5]", "1,2", "[1,2", "[", List(33) { "1" }.joinToString(",", "[", "]"), "[9223372036854775808]"))
            assertNull(bad, parseVibratePattern(bad))
    }

    @Test
    fun mimeExtensions() {
        // Matching ignores case, surrounding spaces and parameters after ';', and maps the
        // variants image/pjpeg and audio/x-wav to jpg and wav.
        assertEquals(listOf("jpg", "jpg", "wav", "png", "md"), listOf(" Image/JPEG; q=1", "image/pjpeg", "AUDIO/X-WAV", "image/png;", "text/markdown").map { extensionForMime(it) })
        // Null, blank, octet-stream (with or without parameters) and unknown types give no
        // extension.
        for (none in listOf(null, "", " ; x", "application/octet-stream", "Application/Octet-Stream; a=b", "application/x-unknown")) assertNull(none, extensionForMime(none))
    }

    @Test
    fun downloadNames() {
        // Each of \ / : * ? " < > | becomes an underscore, and outer spaces are trimmed.
        assertEquals("a_b_c_d_e_f_g_h_i_.txt", resolveDownloadName(" a\\b/c:d*e?f\"g<h>i|.txt ", "text/plain"))
        // A name without an extension gets one from the MIME type, while a matching extension
        // keeps its own case.
        assertEquals("notes.txt", resolveDownloadName("notes", "text/plain"))
        assertEquals("photo.JPG", resolveDownloadName("photo.JPG", "image/jpeg"))
        // A differing last extension is replaced, and earlier dots stay part of the name.
        assertEquals("report.v2.pdf", resolveDownloadName("report.v2.txt", "application/pdf"))
        // "abcde" and "ñ" are replaced by the MIME extension, but "abcdef" and "tar-gz" are kept
        // as they are.
        assertEquals("a.zip", resolveDownloadName("a.abcde", "application/zip"))
        assertEquals("a.abcdef", resolveDownloadName("a.abcdef", "application/zip"))
        assertEquals("a.tar-gz", resolveDownloadName("a.tar-gz", "application/pdf"))
        assertEquals("doc.pdf", resolveDownloadName("doc.ñ", "application/pdf"))
        // Octet-stream gives .bin, and an unknown MIME type leaves the name untouched.
        assertEquals("data.bin", resolveDownloadName("data", "application/octet-stream"))
        assertEquals("data.v1", resolveDownloadName("data.v1", "x/unknown"))
        // A blank or null name falls back to export_ followed by digits, with the extension from
        // the MIME type or .bin.
        assertTrue(Regex("export_\\d+\\.png").matches(resolveDownloadName(" ", "image/png")))
        assertTrue(Regex("export_\\d+\\.bin").matches(resolveDownloadName(null, null)))
    }
}
