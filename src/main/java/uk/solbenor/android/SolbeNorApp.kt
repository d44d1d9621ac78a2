package uk.solbenor.android

import android.app.Application

/** The application: holds the one PhoneEngine and starts push. */
class SolbeNorApp : Application() {
    lateinit var phone: PhoneEngine
        private set

    override fun onCreate() {
        super.onCreate()
        phone = PhoneEngine(this)
        PushSetup.start(this)
    }
}
