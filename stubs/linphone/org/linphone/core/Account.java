/*
 * Stand-in for the Linphone SDK's Account (see Network.java). It registers on the in-memory
 * network when register is enabled and its core holds an auth info for its username and domain:
 * Progress then Ok, else Progress then Failed (401). Removal or disabling gives Cleared.
 */
package org.linphone.core;

import java.util.ArrayList;
import java.util.List;

public class Account {
    final Core core;
    private AccountParams params;
    private RegistrationState state = RegistrationState.None;
    private final ErrorInfo errorInfo = new ErrorInfo();
    final List<AccountListenerStub> listeners = new ArrayList<>();
    private boolean updatePending;

    Account(Core core, AccountParams params) {
        this.core = core;
        this.params = params.clone();
    }

    public AccountParams getParams() { return params; }

    public void setParams(AccountParams value) {
        params = value.clone();
        if (core.accounts.contains(this)) update();
    }

    public RegistrationState getState() { return state; }
    public ErrorInfo getErrorInfo() { return errorInfo; }
    public Reason getError() { return errorInfo.protocolCode == 401 ? Reason.Unauthorized : Reason.None; }
    public void addListener(AccountListenerStub listener) { listeners.add(listener); }

    /** Registers again with the current params; updates asked for before it runs are one. */
    void update() {
        if (updatePending) return;
        updatePending = true;
        Network.post(() -> {
            updatePending = false;
            if (!core.accounts.contains(this)) return;
            if (!params.isRegisterEnabled()) {
                clear();
                return;
            }
            changeState(RegistrationState.Progress, "Registration in progress");
            Network.post(() -> {
                if (!core.accounts.contains(this) || !params.isRegisterEnabled()) return;
                if (core.authFor(params.getIdentityAddress()) == null) {
                    Network.unregister(this);
                    errorInfo.protocolCode = 401;
                    changeState(RegistrationState.Failed, "Unauthorized");
                } else {
                    errorInfo.protocolCode = 200;
                    changeState(RegistrationState.Ok, "Registration successful");
                    Network.register(this);
                }
            });
        });
    }

    /** Unregisters; called from a posted task. */
    void clear() {
        Network.unregister(this);
        if (state == RegistrationState.Ok || state == RegistrationState.Progress) {
            changeState(RegistrationState.Cleared, "Registration cleared");
        }
    }

    private void changeState(RegistrationState value, String message) {
        state = value;
        for (CoreListenerStub listener : new ArrayList<>(core.listeners)) {
            listener.onAccountRegistrationStateChanged(core, this, value, message);
        }
    }
}
