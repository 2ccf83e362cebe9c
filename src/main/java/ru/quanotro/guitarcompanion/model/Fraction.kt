package ru.quanotro.guitarcompanion.model

/**
 * One quarter of a beat of a pattern. accentFactor scales the stroke's volume.
 */
data class Fraction(val type: FractionType, val accentFactor: Float = 1f)
