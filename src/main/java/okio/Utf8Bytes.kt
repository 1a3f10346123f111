/*
 * Extension helpers that convert a String to UTF-8 bytes and back.
 */
@file:JvmName("x0_2")

package okio

internal fun String.a() = toByteArray(charset = Charsets.UTF_8)

internal fun ByteArray.b() = String(bytes = this, charset = Charsets.UTF_8)
