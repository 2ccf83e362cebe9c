package ru.quanotro.guitarcompanion.model

/**
 * A strum pattern: its fractions, a quarter of a beat each, played in order.
 */
open class Pattern(val id: String, val fractions: List<Fraction>)
