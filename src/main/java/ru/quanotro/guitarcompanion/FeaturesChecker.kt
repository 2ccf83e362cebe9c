/*
 * Lets chords on natural notes play for free and puts sharp-note chords behind the billing flag;
 * showPurchaseDialog offers that purchase. Both read GuitarCompanionApplication.billing, which is
 * lateinit, so they work only after the Application's onCreate has run.
 */
package ru.quanotro.guitarcompanion

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import ru.quanotro.guitarcompanion.model.Chord
import ru.quanotro.guitarcompanion.model.Note

object FeaturesChecker {

    /**
     * The seven natural notes; the five sharps are missing from this set, so they are locked.
     */
    private val freeNotes = setOf(Note.A, Note.B, Note.C, Note.D, Note.E, Note.F, Note.G)

    /**
     * Chords on natural notes are free; sharp-note chords need the "advanced_chords" purchase or
     * the "chords" subscription.
     */
    fun canPlayChord(chord: Chord): Boolean =
        chord.note in freeNotes || GuitarCompanionApplication.billing.chordsPurchased

    fun showPurchaseDialog(activity: Activity) {
        val billing = GuitarCompanionApplication.billing
        AlertDialog.Builder(activity)
            .setTitle(R.string.purchase_title)
            .setMessage(if (billing.price.isEmpty()) activity.getString(R.string.purchase_message)
                else activity.getString(R.string.purchase_message_price, billing.price))
            .setPositiveButton(R.string.buy) { _, _ -> billing.purchase(activity) }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }
}
