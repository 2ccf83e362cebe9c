/*
 * Rebuilds a sample from two PCM bytes: 0x34, 0x12 gives 4660, and a high byte of 0xFF gives a
 * negative sample.
 */
package ru.quanotro.guitarcompanion

object ShortBinaryOperations {
    /**
     * Reads a little-endian 16-bit sample from its first two bytes.
     */
    fun toShort(bytes: ByteArray): Short =
        ((bytes[0].toInt() and 0xff) or (bytes[1].toInt() shl 8)).toShort()
}
