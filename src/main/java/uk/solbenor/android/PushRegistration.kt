/*
 * Applies push-friendly registration settings to a SIP account and wakes the SIP core when a push
 * arrives.
 */
package uk.solbenor.android

import org.linphone.core.AccountParams
import org.linphone.core.Core
import org.linphone.core.tools.AndroidPlatformHelper

object PushRegistration {
    fun configure(params: AccountParams, contact: String, requestedExpiry: Int) {
        params.setContactUriParameters(contact)
        params.setUnregisterAtStopEnabled(false)
        // Sets a floor on the expiry: 600 becomes 3600, while 7200 stays 7200.
        params.setExpires(maxOf(requestedExpiry, 3600))
    }

    fun recover(core: Core) {
        val helper = if (AndroidPlatformHelper.isReady()) {
            AndroidPlatformHelper.instance()
        } else {
            null
        }
        // The platform helper is used only when it is ready and owns this same core. Otherwise the
        // core handles the push directly. Either way, registrations are refreshed afterwards.
        if (helper != null && helper.core == core) {
            helper.processPushNotification("", "", false)
        } else {
            core.processPushNotification("")
        }
        core.refreshRegisters()
    }
}
