/*
 * Builds the shared sound libraries and billing once at startup and resumes billing; other code
 * reads them through the companion, which throws if read before onCreate.
 */
package ru.quanotro.guitarcompanion

import android.app.Application
import ru.quanotro.guitarcompanion.player.VorbisSoundLibraries

class GuitarCompanionApplication : Application() {

    companion object {
        lateinit var vorbisSoundLibraries: VorbisSoundLibraries
            private set
        lateinit var billing: Billing
            private set
    }

    override fun onCreate() {
        super.onCreate()
        vorbisSoundLibraries = VorbisSoundLibraries(this)
        billing = Billing(this)
        billing.resume()
    }
}
