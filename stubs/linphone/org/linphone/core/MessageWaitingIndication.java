/* Stand-in for the Linphone SDK's MessageWaitingIndication (see Network.java). */
package org.linphone.core;

import java.util.ArrayList;

public class MessageWaitingIndication {
    private final Address accountAddress;
    private final boolean waiting;

    MessageWaitingIndication(Address accountAddress, boolean waiting) {
        this.accountAddress = accountAddress;
        this.waiting = waiting;
    }

    public Address getAccountAddress() { return accountAddress; }
    public boolean hasMessageWaiting() { return waiting; }

    /**
     * The stand-in's own call, not the SDK's: the network's voicemail side tells the account
     * registered as identity whether the mailbox has messages.
     */
    public static void send(Address identity, Address mailbox, boolean waiting) {
        Network.post(() -> {
            Account account = Network.find(identity);
            if (account == null) return;
            MessageWaitingIndication indication = new MessageWaitingIndication(mailbox, waiting);
            for (AccountListenerStub listener : new ArrayList<>(account.listeners)) {
                listener.onMessageWaitingIndicationChanged(account, indication);
            }
        });
    }
}
