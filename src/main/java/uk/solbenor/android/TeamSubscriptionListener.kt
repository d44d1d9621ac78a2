/*
 * Keeps one team member's status in step with their dialog subscription. Each NOTIFY body goes
 * through DialogPresence, giving "Unknown" if that throws. An errored or terminated subscription
 * also resets the status, and every update calls engine.changed().
 */
package uk.solbenor.android

import org.linphone.core.Content
import org.linphone.core.Event
import org.linphone.core.EventListenerStub
import org.linphone.core.SubscriptionState

internal class TeamSubscriptionListener(
    private val person: TeamPerson,
    private val engine: PhoneEngine,
    private val presence: DialogPresence,
) : EventListenerStub() {
    override fun onNotifyReceived(event: Event, body: Content?) {
        person.status = runCatching { presence.update(body?.utf8Text.orEmpty()) }.getOrDefault("Unknown")
        engine.changed()
    }
    override fun onSubscribeStateChanged(event: Event, state: SubscriptionState?) {
        if (state == SubscriptionState.Error || state == SubscriptionState.Terminated) {
            person.status = "Unknown"
            engine.changed()
        }
    }
}
