/* Stand-in for the Linphone SDK's AccountListenerStub (see Network.java). */
package org.linphone.core;

public abstract class AccountListenerStub {
    public void onMessageWaitingIndicationChanged(Account account, MessageWaitingIndication mwi) {}
}
