/*
 * Encodes and decodes base64 between byte arrays and strings. Decoding takes both the standard and
 * the URL-safe alphabet in the same input and returns null instead of throwing. Encoding uses the
 * standard table unless the URL-safe table b is passed, and always pads with '='. The JvmName
 * annotation sets the JVM class name that holds these top-level members.
 */
@file:JvmName("w0_2")

package okio

import okio.ByteString.Companion.encodeUtf8

// Standard base64 alphabet
private val a: ByteArray =
    "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".encodeUtf8().toByteArray()

// URL-safe base64 alphabet
@get:JvmName("d")
internal val b: ByteArray =
    "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_".encodeUtf8().toByteArray()

// Decodes standard or URL-safe base64, skipping whitespace; returns null on invalid input.
internal fun a(value: String): ByteArray? {
    // Trailing padding and whitespace are removed first, so len ends at the last data character.
    var len = value.length
    while (len > 0) {
        val ch = value[len - 1]
        if (ch == '=' || ch == '\n' || ch == '\r' || ch == ' ' || ch == '\t') {
            len--
        } else {
            break
        }
    }
    var count = 0
    // Long math keeps len * 6 from overflowing, and whitespace inside the data makes this only an
    // upper bound, which is trimmed at the end; "TWE=" gives len 3 and room for 2 bytes.
    val out = ByteArray(((len * 6L) / 8L).toInt())
    var buffer = 0
    var i = 0
    while (i < len) {
        val c = value[i].code
        val index: Int = when (c) {
            in 65..90 -> c - 65      // 'A'..'Z' -> 0..25
            in 97..122 -> c - 71     // 'a'..'z' -> 26..51
            in 48..57 -> c + 4       // '0'..'9' -> 52..61
            '+'.code, '-'.code -> 62
            '/'.code, '_'.code -> 63
            ' '.code, '\n'.code, '\r'.code, '\t'.code -> {
                i++
                continue
            }
            else -> return null
        }
        // Each character adds 6 bits, and every fourth character completes 24 bits, written as
        // three bytes; higher bits pushed past 24 are dropped by the shifts and toByte.
        buffer = (buffer shl 6) or index
        count++
        if (count % 4 == 0) {
            out[count / 4 * 3 - 3] = (buffer shr 16).toByte()
            out[count / 4 * 3 - 2] = (buffer shr 8).toByte()
            out[count / 4 * 3 - 1] = (buffer).toByte()
        }
        i++
    }

    var actualSize = count / 4 * 3
    // Leftover characters: 3 give 18 bits, shifted by 6 into 2 bytes, and 2 give 1 byte; for
    // "TWE", buffer 79236 becomes 77 and 97, which is "Ma". A single leftover character holds too
    // few bits for a byte, so the input is rejected.
    when (count % 4) {
        3 -> {
            out[actualSize++] = (buffer shl 6 shr 16).toByte()
            out[actualSize++] = (buffer shl 6 shr 8).toByte()
        }
        2 -> out[actualSize++] = (buffer shl 12 shr 16).toByte()
        1 -> return null
    }

    if (actualSize != out.size) {
        return out.copyOf(actualSize)
    }

    return out
}

// Encodes to base64 with the given alphabet, padding with '='.
internal fun b(`in`: ByteArray, map: ByteArray = a): String {
    // Every started group of three input bytes becomes four characters, so 5 bytes give 8
    // characters.
    val out = ByteArray((`in`.size + 2) / 3 * 4)

    var index = 0
    // end is where the last full three-byte group stops; the one or two bytes after it are handled
    // below.
    val end = `in`.size - `in`.size % 3
    run {
        var i = 0
        while (i < end) {
            // Each byte is masked with 255 before shifting, so sign extension from toInt never
            // reaches the table index.
            val byte0 = `in`[i++].toInt()
            val byte1 = `in`[i++].toInt()
            val byte2 = `in`[i++].toInt()
            out[index++] = map[(byte0 and 255) shr 2]
            out[index++] = map[(byte0 and 3 shl 4) or (byte1 and 255 shr 4)]
            out[index++] = map[(byte1 and 15 shl 2) or (byte2 and 255 shr 6)]
            out[index++] = map[(byte2 and 63)]
        }
    }

    // One leftover byte gives two characters and "==", and two leftover bytes give three
    // characters and "=".
    when (`in`.size % 3) {
        1 -> {
            val byte0 = `in`[end].toInt()
            out[index++] = map[(byte0 and 255) shr 2]
            out[index++] = map[(byte0 and 3 shl 4)]
            out[index++] = '='.code.toByte()
            out[index++] = '='.code.toByte()
        }
        2 -> {
            val byte0 = `in`[end].toInt()
            val byte1 = `in`[end + 1].toInt()
            out[index++] = map[(byte0 and 255) shr 2]
            out[index++] = map[(byte0 and 3 shl 4) or (byte1 and 255 shr 4)]
            out[index++] = map[(byte1 and 15 shl 2)]
            out[index++] = '='.code.toByte()
        }
    }

    // The ASCII output bytes are turned into a String with the UTF-8 extension from Utf8Bytes.
    return out.b()
}
