/*
 * Stand-in for the Linphone SDK's Call (see Network.java). Each call has a twin on the far end's
 * core; state changes are posted to both sides in order.
 */
package org.linphone.core;

import java.util.UUID;

public class Call {
    public enum State {
        Idle, IncomingReceived, OutgoingInit, OutgoingProgress, OutgoingRinging, Connected, StreamsRunning,
        Pausing, Paused, Resuming, PausedByRemote, Error, End, Released
    }

    final Core core;
    final String id = UUID.randomUUID().toString();
    final boolean outgoing;
    private final Address remoteAddress;
    private Call peer;
    private State state = State.Idle;
    private Reason reason = Reason.None;
    private AudioDevice outputAudioDevice;
    private AudioDevice inputAudioDevice;
    private boolean localHold;
    private boolean remoteHold;
    boolean ending;

    private Call(Core core, Address remoteAddress, boolean outgoing) {
        this.core = core;
        this.remoteAddress = remoteAddress;
        this.outgoing = outgoing;
        outputAudioDevice = core.getDefaultOutputAudioDevice();
        inputAudioDevice = core.getDefaultInputAudioDevice();
        core.calls.add(this);
    }

    /** Calls to from the caller's core; the callee is whoever is registered as to. */
    static Call invite(Core caller, Address from, Address to) {
        Call call = new Call(caller, to, true);
        call.change(State.OutgoingInit);
        Account callee = Network.find(to);
        if (callee == null) {
            call.ending = true;
            call.reason = Reason.NotFound;
            call.change(State.Error);
            call.change(State.Released);
            return call;
        }
        call.change(State.OutgoingProgress);
        Network.post(() -> {
            if (call.ending) return;
            if (callee.core.liveCallCount() >= callee.core.getMaxCalls()) {
                call.finish(Reason.Busy);
                return;
            }
            Call incoming = new Call(callee.core, from, false);
            incoming.peer = call;
            call.peer = incoming;
            incoming.change(State.IncomingReceived);
            call.change(State.OutgoingRinging);
        });
        return call;
    }

    public State getState() { return state; }
    public Reason getReason() { return reason; }
    public Address getRemoteAddress() { return remoteAddress; }
    public AudioDevice getOutputAudioDevice() { return outputAudioDevice; }
    /**
     * Setting a device here only records it on the call and routes no sound, unlike the SDK, which
     * moves the call's audio to that device.
     */
    public void setOutputAudioDevice(AudioDevice value) { outputAudioDevice = value; }
    public AudioDevice getInputAudioDevice() { return inputAudioDevice; }
    public void setInputAudioDevice(AudioDevice value) { inputAudioDevice = value; }

    boolean isCurrent() {
        return !ending && state != State.Paused && state != State.Pausing && state != State.IncomingReceived;
    }

    private boolean established() {
        return !ending && peer != null && (state == State.StreamsRunning || state == State.Paused
            || state == State.PausedByRemote || state == State.Connected);
    }

    public int accept() {
        if (ending || state != State.IncomingReceived) return -1;
        for (Call side : new Call[] {this, peer}) {
            side.change(State.Connected);
            side.change(State.StreamsRunning);
        }
        return 0;
    }

    public int decline(Reason value) {
        if (ending || state != State.IncomingReceived) return -1;
        finish(value);
        return 0;
    }

    public int terminate() {
        if (ending) return -1;
        finish(Reason.None);
        return 0;
    }

    /** Ends both sides with the reason. */
    void finish(Reason value) {
        for (Call side : new Call[] {this, peer}) {
            if (side == null || side.ending) continue;
            side.ending = true;
            side.reason = value;
            side.change(State.End);
            side.change(State.Released);
        }
    }

    public int pause() {
        if (!established() || localHold) return -1;
        localHold = true;
        peer.remoteHold = true;
        change(State.Pausing);
        change(State.Paused);
        peer.change(peer.media());
        return 0;
    }

    public int resume() {
        if (!established() || !localHold) return -1;
        localHold = false;
        peer.remoteHold = false;
        change(State.Resuming);
        change(media());
        peer.change(peer.media());
        return 0;
    }

    private State media() {
        return localHold ? State.Paused : remoteHold ? State.PausedByRemote : State.StreamsRunning;
    }

    public int sendDtmf(char dtmf) {
        if (state != State.StreamsRunning || ending) return -1;
        Call far = peer;
        Network.post(() -> {
            for (CoreListenerStub listener : far.core.listeners) listener.onDtmfReceived(far.core, far, dtmf);
        });
        return 0;
    }

    /** Blind transfer: the far end calls the target, and this call ends. */
    public int transferTo(Address target) {
        if (!established() || target == null) return -1;
        Call far = peer;
        Network.post(() -> {
            Address identity = far.core.identity();
            if (identity != null) invite(far.core, identity, target);
        });
        finish(Reason.None);
        return 0;
    }

    /** Attended transfer: the far ends of this call and of other are joined, and both calls end here. */
    public int transferToAnother(Call other) {
        if (!established() || other == null || !other.established()) return -1;
        Call first = peer;
        Call second = other.peer;
        // The joined calls start at Connected with no outgoing or incoming states, unlike the SDK,
        // where the far end carries out the transfer by placing a new call that passes through the
        // outgoing states first.
        Call joined = new Call(first.core, second.core.identity(), true);
        Call joinedPeer = new Call(second.core, first.core.identity(), false);
        joined.peer = joinedPeer;
        joinedPeer.peer = joined;
        for (Call side : new Call[] {joined, joinedPeer}) {
            side.change(State.Connected);
            side.change(State.StreamsRunning);
        }
        finish(Reason.None);
        other.finish(Reason.None);
        return 0;
    }

    private void change(State value) {
        Network.post(() -> {
            if (state == State.Released) return;
            state = value;
            if (value == State.Released) core.calls.remove(this);
            core.fireCallState(this, value, value.name());
        });
    }
}
