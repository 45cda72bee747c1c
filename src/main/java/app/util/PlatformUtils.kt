/*
 * Provides standalone static helpers: boxing primitive classes, reading and writing whole files,
 * reading bounded numeric system properties, clearing array ranges and resuming a continuation
 * with a task's outcome. Apart from the nullable instance field, the helpers share no state and
 * need no call order. getIntProperty hands its parsing and range check to getLongProperty, and
 * writeText switches to chunked encoding for long strings.
 */
package app.util

import java.io.File
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.Charset
import java.nio.charset.CodingErrorAction
import java.util.Arrays
import kotlin.jvm.internal.ClassBasedDeclarationContainer
import kotlin.math.ceil
import kotlin.reflect.KClass

import t5.n1_2
import t5.s

import w5.x_2

/**
 * Open so subclasses can replace the instance methods; four of the five base versions throw
 * NullPointerException.
 */
open class PlatformUtils {

    companion object {
        /**
         * Visible to Java as a plain static field; it starts null and nothing here assigns it.
         */
        @JvmField
        var instance: PlatformUtils? = null

        @JvmStatic
        fun toJavaClass(kClass: KClass<*>): Class<*> = when (val clazz = (kClass as ClassBasedDeclarationContainer).jClass) {
            java.lang.Void.TYPE -> Void::class.java
            java.lang.Boolean.TYPE -> Boolean::class.javaObjectType
            java.lang.Character.TYPE -> Char::class.javaObjectType
            java.lang.Byte.TYPE -> Byte::class.javaObjectType
            java.lang.Short.TYPE -> Short::class.javaObjectType
            java.lang.Integer.TYPE -> Int::class.javaObjectType
            java.lang.Float.TYPE -> Float::class.javaObjectType
            java.lang.Long.TYPE -> Long::class.javaObjectType
            java.lang.Double.TYPE -> Double::class.javaObjectType
            else -> clazz
        }

        @JvmStatic
        fun readBytes(file: File): ByteArray {
            return file.inputStream().use { input ->
                val fileLength = file.length()
                if (fileLength > Int.MAX_VALUE) {
                    throw OutOfMemoryError("File $file is too big ($fileLength bytes) to fit in memory.")
                }
                var remaining = fileLength.toInt()
                var result = ByteArray(remaining)
                var offset = 0
                // A single read may return fewer bytes than asked, so reading repeats until the
                // array is full or the stream reports -1.
                while (remaining > 0) {
                    val read = input.read(result, offset, remaining)
                    if (read < 0) break
                    remaining -= read
                    offset += read
                }
                if (remaining > 0) {
                    // The file is shorter than its reported length: keep only what was read.
                    result = Arrays.copyOf(result, offset)
                } else {
                    // The array filled exactly, so one more byte is probed to learn whether the
                    // file grew after its length was taken.
                    val extraByte = input.read()
                    if (extraByte != -1) {
                        val output = i5.a_2(DEFAULT_BUFFER_SIZE + 1)
                        output.write(extraByte)
                        input.copyTo(output)
                        val resultSize = result.size + output.size()
                        // A negative Int sum means the combined size overflowed, e.g.
                        // Int.MAX_VALUE plus 1 wraps negative.
                        if (resultSize < 0) {
                            throw OutOfMemoryError("File $file is too big to fit in memory.")
                        }
                        val outputBuffer = output.a()
                        result = Arrays.copyOf(result, resultSize)
                        // The extra bytes go right after the offset bytes already read, which here
                        // equals the original length.
                        System.arraycopy(outputBuffer, 0, result, offset, output.size())
                    }
                }
                result
            }
        }

        @JvmStatic
        fun fillNulls(array: Array<Any?>, from: Int, to: Int) {
            (from until to).forEach { idx -> array[idx] = null }
        }

        /** Resumes [delegate] with the result held by [task], undispatched in the delegate's thread context if [useMode]. */
        @JvmStatic
        fun dispatchResume(task: t5.f_2, delegate: c5.d_2, useMode: Boolean) {
            val state = t5.f_2.y.get(task)
            val exception = task.d(state)
            // A non-null value from task.d(state) takes precedence; only when it is null is
            // task.f(state) used as the result.
            val result: Any? = if (exception != null) z4.f_2.a(exception) else task.f(state)
            if (useMode) {
                val dispatched = delegate as w5.g_2
                val continuation = dispatched.w
                val countOrElement = dispatched.y
                val context = continuation.t!!
                val oldValue = x_2.b(context, countOrElement)
                val completion: n1_2? = if (oldValue !== x_2.a_5) s.a(continuation, context) else null
                // The x_2.a restore runs on both the throwing and the returning path, under the
                // same completion condition, so the context value is put back either way.
                try {
                    continuation.e(result)
                } catch (e: Throwable) {
                    if (completion == null || completion.P()) x_2.a(context, oldValue)
                    throw e
                }
                if (completion == null || completion.P()) x_2.a(context, oldValue)
                return
            }
            // Without useMode the result goes straight to delegate.e with no context handling.
            delegate.e(result)
        }

        @JvmStatic
        fun getLongProperty(
            propertyName: String,
            defaultValue: Long,
            min: Long,
            max: Long
        ): Long {
            // The elvis applies to the whole try, so an unset property and a denied read both
            // return defaultValue; a set value must parse as Long and lie in min..max, else
            // IllegalStateException, e.g. "5" in 1..10 returns 5 while "abc" or "0" throws.
            val propString = try {
                System.getProperty(propertyName)
            } catch (e: SecurityException) {
                null
            } ?: return defaultValue
            val value = propString.toLongOrNull()
            checkNotNull(value) { "System property '$propertyName' has unrecognized value '$propString'" }
            check(value in min..max) {
                "System property '$propertyName' should be in range $min..$max, but is '$value'"
            }
            return value
        }

        @JvmStatic
        fun getIntProperty(defaultValue: Int, mask: Int, propertyName: String): Int {
            // The cap is Int.MAX_VALUE when mask has the 8 bit set, otherwise 2,097,150, e.g.
            // 3,000,000 passes with mask 8 and throws with mask 0; defaultValue itself is never
            // range-checked.
            return getLongProperty(propertyName = propertyName, defaultValue = defaultValue.toLong(), min = 1L,
                max = if ((mask and 8) != 0) Int.MAX_VALUE.toLong() else 2_097_150L).toInt()
        }

        @JvmStatic
        fun writeBytes(file: File, bytes: ByteArray): Unit = file.outputStream().use { output ->
            output.write(bytes)
        }

        @JvmStatic
        fun writeText(outputStream: FileOutputStream, text: String, charset: Charset) {
            if (text.length < 16384) {
                return outputStream.write(text.toByteArray(charset))
            }
            // for large strings
            val charsetEncoder = charset.newEncoder()
            // REPLACE makes the chunked path substitute bad input instead of failing, like
            // String.toByteArray on the short path.
            charsetEncoder.onMalformedInput(CodingErrorAction.REPLACE)
            charsetEncoder.onUnmappableCharacter(CodingErrorAction.REPLACE)
            val charBuffer = CharBuffer.allocate(DEFAULT_BUFFER_SIZE)
            // Worst-case sizing, e.g. 8192 chars times a maxBytesPerChar of 3 gives 24576 bytes,
            // so one chunk always fits.
            val byteBuffer = ByteBuffer.allocate(DEFAULT_BUFFER_SIZE * ceil(charsetEncoder.maxBytesPerChar()).toInt())
            var charOffset = 0
            // Chars carried over from the previous chunk (a pending high surrogate).
            var leftover = 0
            while (charOffset < text.length) {
                // Leaves room for a carried char at index 0 so the chunk never exceeds the buffer.
                val charLength = minOf(DEFAULT_BUFFER_SIZE - leftover, text.length - charOffset)
                val endIndex = charOffset + charLength
                val charArray = charBuffer.array()
                text.toCharArray(charArray, leftover, charOffset, endIndex)
                charBuffer.limit(charLength + leftover)
                // Assumes one char will be carried; the else branch below clears it when
                // everything was consumed.
                leftover = 1
                // endOfInput is true only for the last chunk, so a trailing high surrogate
                // elsewhere stays unconsumed until its low half arrives.
                check(charsetEncoder.encode(charBuffer, byteBuffer, /* endOfInput = */ endIndex == text.length).isUnderflow)
                outputStream.write(byteBuffer.array(), 0, byteBuffer.position())
                // An unconsumed char moves to index 0 and is encoded with the next chunk.
                if (charBuffer.position() != charBuffer.limit()) {
                    val lastChar = charBuffer.get()
                    charBuffer.put(0, lastChar)
                } else leftover = 0
                charBuffer.clear()
                byteBuffer.clear()
                charOffset = endIndex
            }
        }
    }

    open fun fail(code: Int) {
        throw NullPointerException()
    }


    open fun setLimit(limit: Int) {
        throw NullPointerException()
    }

    /**
     * Unlike the other instance methods, the base version does nothing.
     */
    open fun setEnabled(enabled: Boolean) {}

    open fun reset() {
        throw NullPointerException()
    }

    open fun setVisible(visible: Boolean) {
        throw NullPointerException()
    }

}
