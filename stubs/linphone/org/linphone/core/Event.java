/*
 * Stand-in for the Linphone SDK's Event, for "dialog" subscriptions (see Network.java): Active,
 * then a full dialog-info NOTIFY describing the target's calls, sent again whenever they change;
 * an unknown target gives Error, and terminate gives Terminated.
 */
package org.linphone.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Event {
    final Address target;
    private final String name;
    private final Map<String, String> headers = new LinkedHashMap<>();
    private final List<EventListenerStub> listeners = new ArrayList<>();
    private int version;
    private boolean terminated;

    Event(Address target, String name) {
        this.target = target;
        this.name = name;
    }

    /**
     * Headers are kept but never sent in this stub, while the SDK adds them to the SUBSCRIBE.
     */
    public void addCustomHeader(String header, String value) { headers.put(header, value); }
    public void addListener(EventListenerStub listener) { listeners.add(listener); }

    /**
     * The body is ignored in this stub, unlike the SDK, which sends it with the SUBSCRIBE.
     */
    public int sendSubscribe(Content body) {
        Network.post(() -> {
            if (terminated) return;
            Account watched = Network.find(target);
            if (watched == null || !name.equals("dialog")) {
                changeState(SubscriptionState.Error);
                return;
            }
            changeState(SubscriptionState.Active);
            Network.subscriptions.add(this);
            notifyDialogs(watched.core);
        });
        return 0;
    }

    public void terminate() {
        if (terminated) return;
        terminated = true;
        Network.subscriptions.remove(this);
        Network.post(() -> changeState(SubscriptionState.Terminated));
    }

    void notifyDialogs(Core watched) {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\"?>\n<dialog-info xmlns=\"urn:ietf:params:xml:ns:dialog-info\" version=\"")
            .append(version++).append("\" state=\"full\" entity=\"").append(target.asStringUriOnly()).append("\">\n");
        for (Call call : watched.calls) {
            String state = dialogState(call);
            if (state == null) continue;
            xml.append("<dialog id=\"").append(call.id).append("\" direction=\"").append(call.outgoing ? "initiator" : "recipient")
                .append("\"><state>").append(state).append("</state></dialog>\n");
        }
        Content body = new Content(xml.append("</dialog-info>\n").toString());
        Network.post(() -> {
            if (terminated) return;
            for (EventListenerStub listener : new ArrayList<>(listeners)) listener.onNotifyReceived(this, body);
        });
    }

    private static String dialogState(Call call) {
        switch (call.getState()) {
            case OutgoingInit: case OutgoingProgress: return "trying";
            case OutgoingRinging: case IncomingReceived: return "early";
            case Idle: case Error: case End: case Released: return null;
            default: return "confirmed";
        }
    }

    private void changeState(SubscriptionState state) {
        for (EventListenerStub listener : new ArrayList<>(listeners)) listener.onSubscribeStateChanged(this, state);
    }
}
