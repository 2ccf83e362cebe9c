/*
 * Registers the raw audio resources of a default sample library, keyed by note, modifier and
 * fraction type, together with the patterns it offers. All registration happens in the
 * constructor: chord samples for Down and Up fractions of the listed notes in Major and Minor,
 * then shared muted and drumstick samples for every note and modifier. ChordsTrack reads this
 * table through getVorbisSound and leaves a slot silent, while still advancing time, when that
 * call returns null.
 */
package ru.quanotro.guitarcompanion.player

import android.content.Context
import ru.quanotro.guitarcompanion.R
import ru.quanotro.guitarcompanion.model.FractionType
import ru.quanotro.guitarcompanion.model.Modifier
import ru.quanotro.guitarcompanion.model.Note
import ru.quanotro.guitarcompanion.model.Pattern
import ru.quanotro.guitarcompanion.model.patterns.EmptyPattern
import ru.quanotro.guitarcompanion.model.patterns.EmptyShortPattern
import ru.quanotro.guitarcompanion.model.patterns.LongStandardPattern
import ru.quanotro.guitarcompanion.model.patterns.ReggaePattern
import ru.quanotro.guitarcompanion.model.patterns.ShortStandardPattern
import ru.quanotro.guitarcompanion.model.patterns.SingleBeatPattern
import ru.quanotro.guitarcompanion.model.patterns.SpacedMutedPattern
import ru.quanotro.guitarcompanion.model.patterns.SpacedPattern
import ru.quanotro.guitarcompanion.model.patterns.Standard3Pattern
import ru.quanotro.guitarcompanion.model.patterns.StandardMutedPattern
import ru.quanotro.guitarcompanion.model.patterns.StandardPattern

/**
 * Passes a string resource id to the base class; the base constructor runs before the property
 * initializer and init block below, so it cannot see modifiers or patterns set here.
 */
class DefaultVorbisSoundLibrary(context: Context) : VorbisSoundLibrary(context, R.string.library_default) {
    /**
     * Only Major and Minor are listed, matching the two modifiers that get Down and Up chord
     * samples below.
     */
    override val modifiers: Set<Modifier> = setOf(Modifier.Major, Modifier.Minor)

    init {
        // Eleven pattern instances, kept in this order; each library instance builds its own
        // objects.
        val patterns: List<Pattern> = listOf(StandardPattern(),
            StandardMutedPattern(),
            LongStandardPattern(),
            ShortStandardPattern(),
            SpacedPattern(),
            SpacedMutedPattern(),
            ReggaePattern(),
            Standard3Pattern(),
            SingleBeatPattern(),
            EmptyPattern(),
            EmptyShortPattern())
        // Assigned to the patterns property declared in the base class once the list is built.
        this.patterns = patterns

        // chords down samples
        addResourceVariant(Key(Note.A, Modifier.Major, FractionType.Down), R.raw.chords_a_down)
        // Resource ids mirror the key, with an m for Minor and a diez segment for each di note, so
        // a mismatch here pairs a key with the wrong sample.
        addResourceVariant(Key(Note.Adi, Modifier.Major, FractionType.Down), R.raw.chords_a_diez_down)
        addResourceVariant(Key(Note.B, Modifier.Major, FractionType.Down), R.raw.chords_b_down)
        addResourceVariant(Key(Note.C, Modifier.Major, FractionType.Down), R.raw.chords_c_down)
        addResourceVariant(Key(Note.Cdi, Modifier.Major, FractionType.Down), R.raw.chords_c_diez_down)
        addResourceVariant(Key(Note.D, Modifier.Major, FractionType.Down), R.raw.chords_d_down)
        addResourceVariant(Key(Note.Ddi, Modifier.Major, FractionType.Down), R.raw.chords_d_diez_down)
        addResourceVariant(Key(Note.E, Modifier.Major, FractionType.Down), R.raw.chords_e_down)
        addResourceVariant(Key(Note.F, Modifier.Major, FractionType.Down), R.raw.chords_f_down)
        addResourceVariant(Key(Note.Fdi, Modifier.Major, FractionType.Down), R.raw.chords_f_diez_down)
        addResourceVariant(Key(Note.G, Modifier.Major, FractionType.Down), R.raw.chords_g_down)
        addResourceVariant(Key(Note.Gdi, Modifier.Major, FractionType.Down), R.raw.chords_g_diez_down)
        // Minor Down block: the same twelve notes in the same order, so each Major line has a
        // Minor twin twelve entries later.
        addResourceVariant(Key(Note.A, Modifier.Minor, FractionType.Down), R.raw.chords_am_down)
        addResourceVariant(Key(Note.Adi, Modifier.Minor, FractionType.Down), R.raw.chords_am_diez_down)
        addResourceVariant(Key(Note.B, Modifier.Minor, FractionType.Down), R.raw.chords_bm_down)
        addResourceVariant(Key(Note.C, Modifier.Minor, FractionType.Down), R.raw.chords_cm_down)
        addResourceVariant(Key(Note.Cdi, Modifier.Minor, FractionType.Down), R.raw.chords_cm_diez_down)
        addResourceVariant(Key(Note.D, Modifier.Minor, FractionType.Down), R.raw.chords_dm_down)
        addResourceVariant(Key(Note.Ddi, Modifier.Minor, FractionType.Down), R.raw.chords_dm_diez_down)
        addResourceVariant(Key(Note.E, Modifier.Minor, FractionType.Down), R.raw.chords_em_down)
        addResourceVariant(Key(Note.F, Modifier.Minor, FractionType.Down), R.raw.chords_fm_down)
        addResourceVariant(Key(Note.Fdi, Modifier.Minor, FractionType.Down), R.raw.chords_fm_diez_down)
        addResourceVariant(Key(Note.G, Modifier.Minor, FractionType.Down), R.raw.chords_gm_down)
        addResourceVariant(Key(Note.Gdi, Modifier.Minor, FractionType.Down), R.raw.chords_gm_diez_down)

        // chords up samples
        addResourceVariant(Key(Note.A, Modifier.Major, FractionType.Up), R.raw.chords_a_up)
        // Up entries repeat the Down layout exactly, 24 keys in all, so a note added to one block
        // needs a matching line in the other or that combination lacks one direction.
        addResourceVariant(Key(Note.Adi, Modifier.Major, FractionType.Up), R.raw.chords_a_diez_up)
        addResourceVariant(Key(Note.B, Modifier.Major, FractionType.Up), R.raw.chords_b_up)
        addResourceVariant(Key(Note.C, Modifier.Major, FractionType.Up), R.raw.chords_c_up)
        addResourceVariant(Key(Note.Cdi, Modifier.Major, FractionType.Up), R.raw.chords_c_diez_up)
        addResourceVariant(Key(Note.D, Modifier.Major, FractionType.Up), R.raw.chords_d_up)
        addResourceVariant(Key(Note.Ddi, Modifier.Major, FractionType.Up), R.raw.chords_d_diez_up)
        addResourceVariant(Key(Note.E, Modifier.Major, FractionType.Up), R.raw.chords_e_up)
        addResourceVariant(Key(Note.F, Modifier.Major, FractionType.Up), R.raw.chords_f_up)
        addResourceVariant(Key(Note.Fdi, Modifier.Major, FractionType.Up), R.raw.chords_f_diez_up)
        addResourceVariant(Key(Note.G, Modifier.Major, FractionType.Up), R.raw.chords_g_up)
        addResourceVariant(Key(Note.Gdi, Modifier.Major, FractionType.Up), R.raw.chords_g_diez_up)
        // Minor Up entries; with the blocks above this makes 48 chord registrations, one per
        // listed note, modifier and direction.
        addResourceVariant(Key(Note.A, Modifier.Minor, FractionType.Up), R.raw.chords_am_up)
        addResourceVariant(Key(Note.Adi, Modifier.Minor, FractionType.Up), R.raw.chords_am_diez_up)
        addResourceVariant(Key(Note.B, Modifier.Minor, FractionType.Up), R.raw.chords_bm_up)
        addResourceVariant(Key(Note.C, Modifier.Minor, FractionType.Up), R.raw.chords_cm_up)
        addResourceVariant(Key(Note.Cdi, Modifier.Minor, FractionType.Up), R.raw.chords_cm_diez_up)
        addResourceVariant(Key(Note.D, Modifier.Minor, FractionType.Up), R.raw.chords_dm_up)
        addResourceVariant(Key(Note.Ddi, Modifier.Minor, FractionType.Up), R.raw.chords_dm_diez_up)
        addResourceVariant(Key(Note.E, Modifier.Minor, FractionType.Up), R.raw.chords_em_up)
        addResourceVariant(Key(Note.F, Modifier.Minor, FractionType.Up), R.raw.chords_fm_up)
        addResourceVariant(Key(Note.Fdi, Modifier.Minor, FractionType.Up), R.raw.chords_fm_diez_up)
        addResourceVariant(Key(Note.G, Modifier.Minor, FractionType.Up), R.raw.chords_gm_up)
        addResourceVariant(Key(Note.Gdi, Modifier.Minor, FractionType.Up), R.raw.chords_gm_diez_up)


        // Iterates every Modifier value, not only the two in modifiers, so muted and drumstick
        // keys exist even for modifiers without chord samples.
        for (modifier in Modifier.values())
            for (note in Note.values()) {
                // muted samples
                addResourceVariant(Key(note, modifier, FractionType.MutedDown), R.raw.chords_muted_down)
                // MutedUp gets its own shared resource; the Drumsticks line after it likewise maps
                // every key to one sample.
                addResourceVariant(Key(note, modifier, FractionType.MutedUp), R.raw.chords_muted_up)
                // drumsticks sample
                addResourceVariant(Key(note, modifier, FractionType.Drumsticks), R.raw.drumsticks)
            }


    }


}
