/* Stand-in for the Linphone SDK's EventListenerStub (see Network.java). */
package org.linphone.core;

public abstract class EventListenerStub {
    public void onNotifyReceived(Event event, Content body) {}
    public void onSubscribeStateChanged(Event event, SubscriptionState state) {}
}
