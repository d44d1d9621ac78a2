/* Stand-in for the Linphone SDK's ChatRoom: one-to-one, per local and peer address (see Network.java). */
package org.linphone.core;

import java.util.ArrayList;
import java.util.List;

public class ChatRoom {
    final Core core;
    private final Address localAddress;
    private final Address peerAddress;
    final List<ChatMessage> messages = new ArrayList<>();

    ChatRoom(Core core, Address localAddress, Address peerAddress) {
        this.core = core;
        this.localAddress = localAddress;
        this.peerAddress = peerAddress;
    }

    public Address getLocalAddress() { return localAddress; }
    public Address getPeerAddress() { return peerAddress; }

    public ChatMessage createMessageFromUtf8(String text) {
        return new ChatMessage(this, text, true);
    }

    /** The last count messages, oldest first; 0 gives them all. */
    public ChatMessage[] getHistory(int count) {
        int from = count <= 0 ? 0 : Math.max(0, messages.size() - count);
        return messages.subList(from, messages.size()).toArray(new ChatMessage[0]);
    }
}
