/*
 * Stand-in for the Linphone SDK's ChatMessage (see Network.java). send() delivers to the core
 * registered as the room's peer: InProgress, then Delivered, or NotDelivered when nobody is
 * registered there.
 */
package org.linphone.core;

import java.util.ArrayList;
import java.util.List;

public class ChatMessage {
    /**
     * Only four states here, so messages never reach the SDK's later states such as
     * DeliveredToUser or Displayed.
     */
    public enum State { Idle, InProgress, Delivered, NotDelivered }

    private final ChatRoom room;
    private final String utf8Text;
    private final boolean outgoing;
    private State state = State.Idle;
    private final List<ChatMessageListenerStub> listeners = new ArrayList<>();

    ChatMessage(ChatRoom room, String utf8Text, boolean outgoing) {
        this.room = room;
        this.utf8Text = utf8Text;
        this.outgoing = outgoing;
    }

    public String getUtf8Text() { return utf8Text; }
    public boolean isOutgoing() { return outgoing; }
    public State getState() { return state; }
    public void addListener(ChatMessageListenerStub listener) { listeners.add(listener); }

    public void send() {
        room.messages.add(this);
        change(State.InProgress);
        Network.post(() -> {
            Account peer = Network.find(room.getPeerAddress());
            if (peer == null) {
                change(State.NotDelivered);
                return;
            }
            ChatRoom theirs = peer.core.getChatRoom(room.getLocalAddress(), peer.getParams().getIdentityAddress());
            ChatMessage received = new ChatMessage(theirs, utf8Text, false);
            received.state = State.Delivered;
            theirs.messages.add(received);
            for (CoreListenerStub listener : new ArrayList<>(peer.core.listeners)) {
                listener.onMessageReceived(peer.core, theirs, received);
            }
            change(State.Delivered);
        });
    }

    private void change(State value) {
        Network.post(() -> {
            state = value;
            for (ChatMessageListenerStub listener : new ArrayList<>(listeners)) listener.onMsgStateChanged(this, value);
        });
    }
}
