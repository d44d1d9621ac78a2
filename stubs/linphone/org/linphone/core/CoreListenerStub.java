/* Stand-in for the Linphone SDK's CoreListenerStub (see Network.java). */
package org.linphone.core;

/**
 * Six callbacks with empty bodies; a subclass overrides only the ones it needs.
 */
public abstract class CoreListenerStub {
    public void onAccountRegistrationStateChanged(Core core, Account account, RegistrationState state, String message) {}
    public void onCallStateChanged(Core core, Call call, Call.State state, String message) {}
    public void onAudioDeviceChanged(Core core, AudioDevice audioDevice) {}
    public void onAudioDevicesListUpdated(Core core) {}
    public void onMessageReceived(Core core, ChatRoom room, ChatMessage message) {}
    public void onDtmfReceived(Core core, Call call, int dtmf) {}
}
