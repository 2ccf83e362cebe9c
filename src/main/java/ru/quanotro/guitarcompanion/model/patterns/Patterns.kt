/*
 * Builds the built-in strum patterns from short strings, one subclass for each, fixing its id and
 * its strokes. Four characters make one beat, so D-DU-UDU lasts two beats.
 */
package ru.quanotro.guitarcompanion.model.patterns

import ru.quanotro.guitarcompanion.model.Fraction
import ru.quanotro.guitarcompanion.model.FractionType
import ru.quanotro.guitarcompanion.model.Pattern

/**
 * Reads a pattern written one character a fraction (a quarter of a beat): D down, U up,
 * d muted down, u muted up, - empty.
 */
private fun fractions(strokes: String): List<Fraction> = strokes.map {
    // Any character other than D, U, d or u becomes Empty, not just -, so a typo gives silence
    // rather than an error; the accent stays at 1.
    Fraction(when (it) {
        'D' -> FractionType.Down
        'U' -> FractionType.Up
        'd' -> FractionType.MutedDown
        'u' -> FractionType.MutedUp
        else -> FractionType.Empty
    })
}

/**
 * Eight fractions; at 60 bpm a fraction is 11025 frames, so one repeat spans 88200 frames.
 */
class StandardPattern : Pattern("standard", fractions("D-DU-UDU"))

class StandardMutedPattern : Pattern("standard_muted", fractions("D-dU-udU"))

class LongStandardPattern : Pattern("long_standard", fractions("D-D-DU-UD-DU-UDU"))

class ShortStandardPattern : Pattern("short_standard", fractions("D-DU"))

class SpacedPattern : Pattern("spaced", fractions("D---U---"))

class SpacedMutedPattern : Pattern("spaced_muted", fractions("d---u---"))

class ReggaePattern : Pattern("reggae", fractions("--D---D-"))

/**
 * Twelve fractions, so three beats.
 */
class Standard3Pattern : Pattern("standard3", fractions("D-DU-UD-DU-U"))

class SingleBeatPattern : Pattern("single_beat", fractions("D---"))

/**
 * All slots are empty, so nothing sounds and a track of it lasts 0 frames.
 */
class EmptyPattern : Pattern("empty", fractions("--------"))

class EmptyShortPattern : Pattern("empty_short", fractions("----"))
