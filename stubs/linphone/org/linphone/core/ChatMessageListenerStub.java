/* Stand-in for the Linphone SDK's ChatMessageListenerStub (see Network.java). */
package org.linphone.core;

public abstract class ChatMessageListenerStub {
    public void onMsgStateChanged(ChatMessage message, ChatMessage.State state) {}
}
