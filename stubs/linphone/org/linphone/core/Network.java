/*
 * Stand-in for the Linphone SDK (org.linphone.core), which no package registry serves. Only the
 * members Soft-Switch calls exist, with no SIP wire protocol and no audio. This class is the one
 * in-memory SIP network of the process: every Core joins it, registered accounts are found here
 * by identity, and every callback is posted to the main looper.
 */
package org.linphone.core;

import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Network {
    private static final Map<String, Account> registered = new HashMap<>();
    static final List<Event> subscriptions = new ArrayList<>();

    private Network() {}

    static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }

    static String key(Address address) {
        if (address == null || address.getUsername() == null || address.getDomain() == null) return "";
        return address.getUsername() + "@" + address.getDomain().toLowerCase(Locale.ROOT);
    }

    static void register(Account account) {
        registered.put(key(account.getParams().getIdentityAddress()), account);
    }

    static void unregister(Account account) {
        registered.values().remove(account);
    }

    /** The registered account for this identity, if its core still holds it. */
    static Account find(Address address) {
        Account account = registered.get(key(address));
        return account != null && account.core.accounts.contains(account) ? account : null;
    }

    /** Sends a fresh dialog NOTIFY to everyone watching the identity of this core. */
    static void callsChanged(Core core) {
        Address address = core.identity();
        if (address == null) return;
        String identity = key(address);
        for (Event event : new ArrayList<>(subscriptions)) {
            if (key(event.target).equals(identity)) event.notifyDialogs(core);
        }
    }
}
