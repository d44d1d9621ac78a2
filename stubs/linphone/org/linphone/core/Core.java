/* Stand-in for the Linphone SDK's Core: one endpoint on the in-memory SIP network (see Network.java). */
package org.linphone.core;

import java.util.ArrayList;
import java.util.List;

public class Core {
    final List<CoreListenerStub> listeners = new ArrayList<>();
    final List<Account> accounts = new ArrayList<>();
    final List<AuthInfo> authInfos = new ArrayList<>();
    final List<Call> calls = new ArrayList<>();
    final List<ChatRoom> chatRooms = new ArrayList<>();
    private final Config config = new Config();
    private final VideoActivationPolicy videoActivationPolicy = new VideoActivationPolicy();
    private final AudioDevice[] audioDevices = {
        new AudioDevice("earpiece", "Earpiece", AudioDevice.Type.Earpiece, AudioDevice.Capabilities.CapabilityPlay),
        new AudioDevice("speaker", "Speaker", AudioDevice.Type.Speaker, AudioDevice.Capabilities.CapabilityPlay),
        new AudioDevice("microphone", "Microphone", AudioDevice.Type.Microphone, AudioDevice.Capabilities.CapabilityRecord),
    };
    private AudioDevice defaultOutputAudioDevice = audioDevices[0];
    private AudioDevice defaultInputAudioDevice = audioDevices[2];
    private Account defaultAccount;
    private boolean autoIterateEnabled;
    private boolean pushNotificationEnabled;
    private boolean videoCaptureEnabled;
    private boolean videoDisplayEnabled;
    private boolean micEnabled = true;
    private boolean useRfc2833ForDtmf = true;
    private boolean useInfoForDtmf;
    private int maxCalls = 5;
    private String userAgent = "";

    Core() {}

    /**
     * Does nothing in this stub, while the SDK's start brings the core up before it can register
     * or place calls.
     */
    public void start() {}
    public void addListener(CoreListenerStub listener) { listeners.add(listener); }
    public Config getConfig() { return config; }
    public VideoActivationPolicy getVideoActivationPolicy() { return videoActivationPolicy; }
    public void setUserAgent(String name, String version) { userAgent = name + "/" + version; }
    public boolean isAutoIterateEnabled() { return autoIterateEnabled; }
    public void setAutoIterateEnabled(boolean value) { autoIterateEnabled = value; }
    public boolean isPushNotificationEnabled() { return pushNotificationEnabled; }
    public void setPushNotificationEnabled(boolean value) { pushNotificationEnabled = value; }
    public boolean isVideoCaptureEnabled() { return videoCaptureEnabled; }
    public void setVideoCaptureEnabled(boolean value) { videoCaptureEnabled = value; }
    public boolean isVideoDisplayEnabled() { return videoDisplayEnabled; }
    public void setVideoDisplayEnabled(boolean value) { videoDisplayEnabled = value; }
    public boolean isMicEnabled() { return micEnabled; }
    public void setMicEnabled(boolean value) { micEnabled = value; }
    public boolean getUseRfc2833ForDtmf() { return useRfc2833ForDtmf; }
    public void setUseRfc2833ForDtmf(boolean value) { useRfc2833ForDtmf = value; }
    public boolean getUseInfoForDtmf() { return useInfoForDtmf; }
    public void setUseInfoForDtmf(boolean value) { useInfoForDtmf = value; }
    public int getMaxCalls() { return maxCalls; }
    public void setMaxCalls(int value) { maxCalls = value; }
    /**
     * Always true in this stub, unlike the SDK, where it follows the device's actual network
     * reachability.
     */
    public boolean isNetworkReachable() { return true; }

    // Accounts and credentials

    public AccountParams createAccountParams() { return new AccountParams(); }
    public Account createAccount(AccountParams params) { return new Account(this, params); }
    public Account[] getAccountList() { return accounts.toArray(new Account[0]); }
    public AuthInfo[] getAuthInfoList() { return authInfos.toArray(new AuthInfo[0]); }
    public Account getDefaultAccount() { return defaultAccount; }
    public void setDefaultAccount(Account value) { defaultAccount = value; }

    /** The identity of the default account, or null without one. */
    Address identity() {
        return defaultAccount == null ? null : defaultAccount.getParams().getIdentityAddress();
    }

    public int addAccount(Account account) {
        if (account.core != this || accounts.contains(account) || account.getParams().getIdentityAddress() == null) return -1;
        accounts.add(account);
        account.update();
        return 0;
    }

    public void removeAccount(Account account) {
        if (!accounts.remove(account)) return;
        if (defaultAccount == account) defaultAccount = null;
        Network.post(account::clear);
    }

    public void clearAccounts() {
        for (Account account : new ArrayList<>(accounts)) removeAccount(account);
    }

    public void addAuthInfo(AuthInfo info) {
        authInfos.removeIf(it -> it.username.equals(info.username) && String.valueOf(it.domain).equals(String.valueOf(info.domain)));
        authInfos.add(info);
    }

    public void clearAllAuthInfo() { authInfos.clear(); }

    AuthInfo authFor(Address identity) {
        for (AuthInfo info : authInfos) if (info.serves(identity)) return info;
        return null;
    }

    public void refreshRegisters() {
        for (Account account : accounts) if (account.getParams().isRegisterEnabled()) account.update();
    }

    /** The stand-in has no push gateway: the wake-up is the refreshRegisters that follows. */
    public void processPushNotification(String callId) {}

    /** A number or extension is taken as a user at the default account's domain. */
    public Address interpretUrl(String value) {
        if (value == null || value.isBlank()) return null;
        if (value.contains(":")) return Address.parse(value);
        if (value.contains("@")) return Address.parse("sip:" + value);
        Address identity = identity();
        return identity == null ? null : Address.parse("sip:" + value + "@" + identity.getDomain());
    }

    // Calls

    public Call[] getCalls() { return calls.toArray(new Call[0]); }

    public Call getCurrentCall() {
        for (int index = calls.size() - 1; index >= 0; index--) {
            if (calls.get(index).isCurrent()) return calls.get(index);
        }
        return null;
    }

    /**
     * Ignores the call and gives fresh params, while the SDK fills them from the core and the
     * call's current state.
     */
    public CallParams createCallParams(Call call) { return new CallParams(); }

    public Call inviteAddressWithParams(Address address, CallParams params) {
        Address from = identity();
        if (address == null || from == null) return null;
        // The params are dropped in this stub, while the SDK applies them to the new call.
        return Call.invite(this, from, address);
    }

    /**
     * Does nothing in this stub, while the SDK empties its call history.
     */
    public void clearCallLogs() {}

    int liveCallCount() {
        int count = 0;
        for (Call call : calls) if (!call.ending) count++;
        return count;
    }

    void fireCallState(Call call, Call.State state, String message) {
        for (CoreListenerStub listener : new ArrayList<>(listeners)) listener.onCallStateChanged(this, call, state, message);
        Network.callsChanged(this);
    }

    // Conference

    public ConferenceParams createConferenceParams(Conference conference) { return new ConferenceParams(); }
    /**
     * Ignores the params, which the SDK uses to set up the conference.
     */
    public Conference createConferenceWithParams(ConferenceParams params) { return new Conference(this); }

    // Audio devices

    public AudioDevice[] getAudioDevices() { return audioDevices.clone(); }
    /**
     * Gives the same three fixed devices as getAudioDevices, whereas the SDK lists every device
     * here and only one per type there.
     */
    public AudioDevice[] getExtendedAudioDevices() { return audioDevices.clone(); }
    /**
     * Does nothing, since the device list here is fixed, while the SDK rescans the sound hardware.
     */
    public void reloadSoundDevices() {}
    public AudioDevice getDefaultOutputAudioDevice() { return defaultOutputAudioDevice; }
    public void setDefaultOutputAudioDevice(AudioDevice value) { defaultOutputAudioDevice = value; }
    public AudioDevice getDefaultInputAudioDevice() { return defaultInputAudioDevice; }
    public void setDefaultInputAudioDevice(AudioDevice value) { defaultInputAudioDevice = value; }

    // Chat and presence

    public ChatRoom[] getChatRooms() { return chatRooms.toArray(new ChatRoom[0]); }

    public ChatRoom getChatRoom(Address peer, Address local) {
        if (peer == null || local == null) return null;
        for (ChatRoom room : chatRooms) {
            if (room.getPeerAddress().weakEqual(peer) && room.getLocalAddress().weakEqual(local)) return room;
        }
        ChatRoom room = new ChatRoom(this, local, peer);
        chatRooms.add(room);
        return room;
    }

    public void deleteChatRoom(ChatRoom room) { chatRooms.remove(room); }

    /**
     * The expires value is ignored in this stub, while the SDK sends it with the SUBSCRIBE.
     */
    public Event createSubscribe(Address target, String event, int expires) {
        return target == null ? null : new Event(target, event);
    }
}
