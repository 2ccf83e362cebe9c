/*
 * Checks the accept button of ChordActivity: a chord on a natural note comes back as the OK result
 * with its index and closes the screen, while a sharp chord keeps the screen open and shows the
 * purchase dialog. Pressing buy there leaves the purchase flag false.
 */
package ru.quanotro.guitarcompanion.ui

import android.app.Activity
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AlertDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import ru.quanotro.guitarcompanion.GuitarCompanionApplication
import ru.quanotro.guitarcompanion.Library
import ru.quanotro.guitarcompanion.R
import ru.quanotro.guitarcompanion.model.Chord
import ru.quanotro.guitarcompanion.model.Modifier
import ru.quanotro.guitarcompanion.model.Note

@RunWith(RobolectricTestRunner::class)
class PurchaseTest {

    private val patterns = GuitarCompanionApplication.vorbisSoundLibraries.library[Library.Default]!!.patterns

    private fun accept(chord: Chord): Activity {
        val activity = Robolectric.buildActivity(ChordActivity::class.java,
            ChordActivity.createIntent(RuntimeEnvironment.getApplication(), chord, 5)).setup().get()
        activity.findViewById<View>(R.id.acceptButton).performClick()
        // Lets work posted by the click run before the checks, such as showing the dialog.
        shadowOf(Looper.getMainLooper()).idle()
        return activity
    }

    @Test
    fun acceptReturnsAFreeChord() {
        // D is a natural note, so accept returns it without billing.
        val chord = Chord(Note.D, patterns[1], 2, Modifier.Major, Library.Default)
        val activity = accept(chord)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val result = shadowOf(activity).resultIntent
        assertEquals(chord, ChordActivity.getChordFromIntent(result))
        assertEquals(5, ChordActivity.getIndexFromIntent(result))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun acceptOfferTheLockedChordForPurchase() {
        // F# is a sharp and nothing is bought, so accept must not return the chord.
        val activity = accept(Chord(Note.Fdi, patterns[0], 1, Modifier.Minor, Library.Default))
        assertNull(shadowOf(activity).resultIntent)
        assertFalse(activity.isFinishing)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)

        // No Play Store here: the billing client answers unavailable and the app stays unpaid.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(GuitarCompanionApplication.billing.chordsPurchased)
    }
}
