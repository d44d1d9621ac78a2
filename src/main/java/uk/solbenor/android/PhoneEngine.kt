/*
 * Owns the Linphone Core and all phone state the UI reads: profile, registration status, notices,
 * directories, team presence, consultation and conference state. Methods that change this state
 * end with changed(), which runs every observer. Provisioning downloads and directory fetches run
 * on a single worker thread and post their results back to the main handler. A generation counter,
 * bumped whenever the account is replaced or removed, lets those posted results notice an account
 * change and drop themselves. applyProfile builds and activates a new SIP account with rollback on
 * failure, and EngineCoreListener feeds core callbacks back into these fields.
 */
package uk.solbenor.android

import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.os.Handler
import android.os.Looper
import java.util.concurrent.Executors
import org.linphone.core.Account
import org.linphone.core.AccountListenerStub
import org.linphone.core.AudioDevice
import org.linphone.core.Call
import org.linphone.core.ChatMessage
import org.linphone.core.ChatMessageListenerStub
import org.linphone.core.ChatRoom
import org.linphone.core.Conference
import org.linphone.core.Core
import org.linphone.core.Event
import org.linphone.core.Factory
import org.linphone.core.MessageWaitingIndication
import org.linphone.core.Reason
import org.linphone.core.RegistrationState

class PhoneEngine(internal val context: Context, private val vault: ProfileStore = SecureStore(context)) {
    val core: Core
    private val listener = EngineCoreListener(this)
    /**
     * Calls in any of these states count as finished. liveCalls, call, acceptPush's busy check and
     * the listener's cleanup all rely on this list.
     */
    internal val endStates = listOf(Call.State.End, Call.State.Error, Call.State.Released)
    /**
     * applyProfile and disconnect increment this. provision and refreshDirectories capture it
     * before handing work to the worker and discard their result if it has moved.
     */
    private var generation = 0
    internal val main = Handler(Looper.getMainLooper())
    /**
     * There is only one worker thread. Together with busy, this means at most one provisioning
     * download or directory refresh is in flight.
     */
    private val worker = Executors.newSingleThreadExecutor()
    val voicemail = Voicemail(context) { changed() }
    val portal = PortalInventory(context) { changed() }
    var profile = emptyMap<String, String>()
        private set
    var status = "No account configured"
        internal set
    var notice = ""
        internal set
    var contacts = emptyList<DirectoryPerson>()
        private set
    var team = emptyList<TeamPerson>()
        private set
    var directoryStatus = ""
        private set
    /**
     * True while provision or refreshDirectories has work queued on the worker. Both refuse to
     * start while it is set, and refreshIfDue passes it to the hourly claim.
     */
    var busy = false
        private set
    private val refreshPreferences = context.getSharedPreferences("hourly-refresh", Context.MODE_PRIVATE)
    /**
     * The last attempt time lives in shared preferences, so the hourly schedule survives restarts.
     * A persisted applyProfile also stamps it.
     */
    private val hourlyRefresh = HourlyRefresh(
        { refreshPreferences.getLong("last_attempt", 0) },
        { refreshPreferences.edit().putLong("last_attempt", it).apply() },
    )
    /**
     * Re-posts itself every 60 seconds on the main handler after the first post from init. Each
     * tick asks refreshIfDue, which only acts when hourlyRefresh grants a claim, and re-reports
     * the installation.
     */
    private val refreshTimer = object : Runnable {
        override fun run() {
            refreshIfDue()
            reportInstallation()
            main.postDelayed(this, 60_000)
        }
    }
    /**
     * Holds the dialog subscriptions for team members. stopSubscriptions terminates and forgets
     * them before new ones are made and whenever the account changes.
     */
    private val events = mutableListOf<Event>()
    /**
     * A linked set keeps registration order and ignores a second registration of the same
     * function.
     */
    val observers = linkedSetOf<() -> Unit>()
    /**
     * The first call, held while a second leg is dialled. It is set before pausing and cleared by
     * cancel, merge, or the listener when either leg ends.
     */
    var consultationSource: Call? = null
        internal set
    var consultationCall: Call? = null
        internal set
    /**
     * The destination waiting for the source call to reach Paused. The listener consumes it and
     * starts the second leg.
     */
    internal var pendingConsultation: String? = null
    var localConference: Conference? = null
        internal set
    var conferenceHeld = false
        internal set
    /**
     * Set by cancelConsultation when the source is still Pausing, so the listener can resume it
     * once Paused arrives.
     */
    internal var resumeAfterPause: Call? = null
    /**
     * Null means no request since the identity was set. Only requestDnd assigns a value, and it
     * resets to null on an identity change or disconnect.
     */
    var dndRequested: Boolean? = null
        private set

    /**
     * Both codes must be 1 to 32 characters of digits, * or #. For example "*78" qualifies and
     * "78a" does not. The enable flag must be exactly "1" or "true".
     */
    val dndAvailable get() = value("solbenor_dnd.enabled") in listOf("1", "true") &&
        listOf("enable_code", "disable_code").all { value("solbenor_dnd.$it").matches(Regex("[0-9*#]{1,32}")) }

    /**
     * DND is toggled by dialling the PBX feature code as an ordinary call, so dial's checks apply
     * (registered, no current call). dndRequested records only the request, not the PBX's answer.
     */
    fun requestDnd(enabled: Boolean) {
        check(dndAvailable) { "Provision the PBX DND enable and disable codes first." }
        dial(value("solbenor_dnd.${if (enabled) "enable_code" else "disable_code"}"))
        dndRequested = enabled
        notice = "DND ${if (enabled) "on" else "off"} requested · listen for the PBX confirmation"
        changed()
    }

    /**
     * Runs on each successful registration and on every timer tick, so portal.report receives
     * repeated calls with the same identity.
     */
    fun reportInstallation() {
        if (!registered) return
        val identity = core.defaultAccount?.params?.identityAddress ?: return
        portal.report(
            profile,
            identity.username.orEmpty(),
            identity.domain.orEmpty(),
            identity.displayName.orEmpty(),
        )
    }

    /**
     * The portal photo by extension wins. Otherwise the team member whose extension matches
     * (ignoring case) is used, but only if exactly one matches. Its SIP username is then the photo
     * key. For example, extension "205" with tenant "t1" maps to address sip:205-t1@domain, so the
     * lookup key is "205-t1".
     */
    fun photoFor(extension: String): Bitmap? {
        portal.photo(extension)?.let { return it }
        val matches = team.filter { it.extension.equals(extension, true) }
        return matches.singleOrNull()?.let { core.interpretUrl(it.address)?.username }?.let(portal::photo)
    }

    val ownPhoto: Bitmap? get() = core.defaultAccount?.params?.identityAddress?.username?.let(portal::photo)

    val chats: List<ChatRoom>
        get() {
            // With no default account there are no chats. Rooms of other local identities stay
            // hidden.
            val local = core.defaultAccount?.params?.identityAddress ?: return emptyList()
            return core.chatRooms.filter { it.localAddress.weakEqual(local) }
        }

    fun chatWith(target: String): ChatRoom {
        // Each failure throws IllegalStateException with a message meant to be shown to the user.
        check(registered) { "Connect your account before starting a chat" }
        val remote = core.interpretUrl(target.trim()) ?: throw IllegalStateException("Enter an extension or SIP address")
        val local = core.defaultAccount?.params?.identityAddress ?: throw IllegalStateException("No account")
        return core.getChatRoom(remote, local) ?: throw IllegalStateException("Unable to create conversation")
    }

    fun sendChat(room: ChatRoom, text: String) {
        val local = core.defaultAccount?.params?.identityAddress
        // The room must belong to the current default identity, so a room kept from another
        // account cannot send.
        check(registered && local != null && room.localAddress.weakEqual(local)) {
            "Connect the correct account before sending"
        }
        // The limit counts UTF-8 bytes, not characters. 4096 ASCII characters pass, but only 1365
        // three-byte characters fit.
        require(text.isNotBlank() && text.toByteArray().size <= 4096) { "Enter a message of up to 4 KB" }
        room.createMessageFromUtf8(text).apply {
            // Each message's state change triggers changed(), so delivery progress redraws.
            addListener(object : ChatMessageListenerStub() {
                override fun onMsgStateChanged(message: ChatMessage, state: ChatMessage.State?) = changed()
            })
            send()
        }
        changed()
    }

    val liveCalls get() = core.calls.filter { it.state !in endStates }
    val consulting get() = consultationSource != null
    val canCompleteConsultation get() =
        consultationSource in liveCalls && consultationCall?.state in listOf(Call.State.StreamsRunning, Call.State.Paused, Call.State.PausedByRemote)
    /**
     * Falls back to any non-ended call, so a held call still counts. This blocks dial,
     * provisioning and account changes until every call ends.
     */
    val call get() = core.currentCall ?: core.calls.firstOrNull { it.state !in endStates }
    val registered get() = core.defaultAccount?.state == RegistrationState.Ok
    val accountLabel get() = core.defaultAccount?.params?.identityAddress?.asStringUriOnly() ?: "Add your account in Settings"

    private var lastPushId = ""

    /**
     * Does nothing until push is set up. The token is stored even without an account, so a later
     * applyProfile can build the contact from it. Account params change only when the contact
     * differs, via a clone that is assigned back.
     */
    fun updatePushToken(token: String) {
        if (!PushSetup.configured(context)) return
        val account = core.defaultAccount
        val key = account?.params?.identityAddress?.let {
            PushEnvelope.accountKey(it.username.orEmpty(), it.domain.orEmpty())
        } ?: "0".repeat(64)
        val contact = runCatching {
            PushEnvelope.contact(token, context.getString(R.string.push_sender_id), key)
        }.getOrNull() ?: return
        context.getSharedPreferences("push", Context.MODE_PRIVATE).edit().putString("token", token).apply()
        account ?: return
        if (account.params.contactUriParameters == contact) return
        val updated = account.params.clone()
        PushRegistration.configure(updated, contact, updated.expires)
        account.params = updated
    }

    /**
     * Rejects wake-ups with no account, during any non-ended call, with an invalid envelope at the
     * current Unix second, or repeating the previous wake_id. Only the last id is kept, so the
     * sequence A, B, A accepts the second A.
     */
    fun acceptPush(data: Map<String, String>): Boolean {
        val account = core.defaultAccount?.params?.identityAddress ?: return false
        if (call != null) return false
        val key = PushEnvelope.accountKey(account.username.orEmpty(), account.domain.orEmpty())
        if (!PushEnvelope.valid(data, key, System.currentTimeMillis() / 1_000)) return false
        val id = data.getValue("wake_id")
        if (id == lastPushId) return false
        lastPushId = id
        return true
    }

    init {
        val factory = Factory.instance()
        factory.setDebugMode(false, "Soft-Switch")
        // The core is configured before start, and the listener is added before start as well.
        core = factory.createCore(null, null, context)
        core.isAutoIterateEnabled = true
        core.isPushNotificationEnabled = false
        core.setUserAgent("Soft-Switch Android", "0.1.25")
        // The core does not store credentials itself. applyProfile re-adds them from the vault
        // profile at each start.
        core.config.setInt("sip", "store_auth_info", 0)
        core.config.setString("storage", "uri", context.filesDir.toString() + "/communications.db")
        core.isVideoCaptureEnabled = false
        core.isVideoDisplayEnabled = false
        core.videoActivationPolicy.setAutomaticallyInitiate(false)
        core.videoActivationPolicy.setAutomaticallyAccept(false)
        // Two calls allow exactly one call plus a consultation leg. The listener declines further
        // incoming calls as busy.
        core.maxCalls = 2
        core.addListener(listener)
        core.start()
        try {
            val saved = vault.load()
            // persist = false means the vault copy is not rewritten, identity-bound data is not
            // wiped, and the refresh time is not re-stamped. A load or apply failure leaves the
            // engine without an account and shows a notice.
            if (saved.isNotEmpty()) applyProfile(saved, persist = false)
        } catch (_: Exception) {
            notice = "Saved account could not be opened. Re-enter it in Settings."
        }
        main.postDelayed(refreshTimer, 60_000)
        lastPushId = ""
    }

    fun refreshIfDue() {
        // Returns without doing anything unless the claim succeeds. The claim takes the current
        // time, whether a profile exists, and whether a download or a call is in progress.
        if (!hourlyRefresh.claim(System.currentTimeMillis(), profile.isNotEmpty(), busy || call != null)) return
        val url = value("android.provisioning_url")
        if (url.isBlank()) {
            // Without a provisioning source only the directories are refreshed.
            refreshDirectories()
            return
        }
        runCatching {
            provision(
                url,
                value("android.provisioning_user"),
                value("android.provisioning_password"),
                true,
            ) {
                // If a call started while downloading, the next hourly attempt is deferred. The
                // result callback still runs and the directories are refreshed.
                if (call != null) hourlyRefresh.defer()
                if (it != null) notice = "Hourly provisioning refresh: $it"
                refreshDirectories()
                changed()
            }
        }.onFailure {
            notice = "Hourly provisioning refresh could not start. Check the saved provisioning settings."
            refreshDirectories()
            changed()
        }
    }

    /**
     * Iterates over a copy, so an observer may add or remove observers while being notified.
     */
    fun changed() = observers.toList().forEach { it() }

    fun clearNotice() {
        notice = ""
    }

    fun value(key: String) = profile[key] ?: ""

    fun applyProfile(input: Map<String, String>, persist: Boolean = true) {
        // Keys outside supportedKeys are dropped before validation and storage, so profile never
        // holds them.
        val values = input.filterKeys { it in ProvisioningFields.supportedKeys }
        // Checked before anything is built, so a refused profile leaves the current account
        // untouched.
        if (call != null) throw ProvisioningFailure("Account setup paused: finish the current call before changing accounts.")
        val accountFactory = Factory.instance()
        // The identity needs a SIP username and domain. The registrar below needs only a SIP
        // domain.
        val identity = (accountFactory.createAddress(values["proxy_0.reg_identity"] ?: "")
            ?: throw ProvisioningFailure("Profile failed: invalid SIP identity in proxy_0.reg_identity."))
            .takeIf { it.isSip && !it.username.isNullOrBlank() && !it.domain.isNullOrBlank() }
            ?: throw ProvisioningFailure("Profile failed: proxy_0.reg_identity needs a SIP username and domain.")
        val registrar = (accountFactory.createAddress(values["proxy_0.reg_proxy"] ?: "")
            ?: throw ProvisioningFailure("Profile failed: invalid SIP registrar in proxy_0.reg_proxy."))
            .takeIf { it.isSip && !it.domain.isNullOrBlank() }
            ?: throw ProvisioningFailure("Profile failed: proxy_0.reg_proxy needs a SIP server address.")
        val password = (values["auth_info_0.passwd"] ?: "").ifEmpty {
            throw ProvisioningFailure("Profile failed: missing required field auth_info_0.passwd.")
        }
        val params = core.createAccountParams()
        params.identityAddress = identity
        params.serverAddress = registrar
        params.isRegisterEnabled = true
        params.isPublishEnabled = false
        params.isPushNotificationAllowed = false
        params.isRemotePushNotificationAllowed = false
        // The expiry is clamped to the range 60 to 86400 seconds. "30" becomes 60, "100000"
        // becomes 86400, and a missing or non-numeric value becomes 600.
        params.expires = values["proxy_0.reg_expires"]?.toIntOrNull()?.coerceIn(60, 86_400) ?: 600
        val deviceToken = context.getSharedPreferences("push", Context.MODE_PRIVATE).getString("token", "") ?: ""
        // A push contact is added only when push is set up and updatePushToken has already stored
        // a token.
        if (PushSetup.configured(context) && deviceToken.isNotBlank()) {
            PushRegistration.configure(
                params,
                PushEnvelope.contact(
                    deviceToken,
                    context.getString(R.string.push_sender_id),
                    PushEnvelope.accountKey(identity.username!!, identity.domain!!),
                ),
                params.expires,
            )
        }
        // When enabled, MWI is subscribed at the account's own identity.
        if (values["solbenor_voicemail.subscribe_mwi"] in listOf("1", "true")) params.mwiServerAddress = identity
        values["proxy_0.reg_route"]?.takeIf(String::isNotBlank)?.let {
            val route = Factory.instance().createAddress(it)
                ?: throw ProvisioningFailure("Profile failed: invalid outbound proxy in proxy_0.reg_route.")
            // A non-zero return from setRoutesAddresses counts as rejection, as does a non-SIP
            // route or one without a domain.
            if (!route.isSip || route.domain.isNullOrBlank() || params.setRoutesAddresses(arrayOf(route)) != 0) {
                throw ProvisioningFailure("Profile failed: invalid outbound proxy in proxy_0.reg_route.")
            }
        }
        // The auth username falls back to the identity's username and the auth domain to its
        // domain. A blank userid or realm becomes null.
        val authentication = accountFactory.createAuthInfo(
            values["auth_info_0.username"].orEmpty().ifBlank { identity.username!! },
            values["auth_info_0.userid"]?.takeIf(String::isNotBlank),
            password,
            null,
            values["auth_info_0.realm"]?.takeIf(String::isNotBlank),
            values["auth_info_0.domain"].orEmpty().ifBlank { identity.domain!! },
            null,
        )
        // The account is created with registration off, so it cannot register before it is added
        // and its credentials are in place. The clone at the activation step switches registration
        // back on.
        params.isRegisterEnabled = false
        val candidate = core.createAccount(params)
        candidate.addListener(object : AccountListenerStub() {
            override fun onMessageWaitingIndicationChanged(account: Account, mwi: MessageWaitingIndication) {
                // MWI is forwarded to voicemail only while this account is the default one.
                if (core.defaultAccount == account) voicemail.mwi(mwi.accountAddress?.username, mwi.hasMessageWaiting())
            }
        })
        // Snapshots for rollback. They are taken before the candidate is added, so they hold only
        // the previous configuration.
        val previousAccounts = core.accountList.toList()
        val previousDefault = core.defaultAccount
        val previousAuth = core.authInfoList.toList()
        if (core.addAccount(candidate) != 0) {
            // At this point no auth info has changed, so restoring the default account is enough.
            core.removeAccount(candidate)
            core.defaultAccount = previousDefault
            throw ProvisioningFailure("Account setup failed: the SIP SDK rejected the account configuration.")
        }
        // Restore the previous account if activation or storage fails.
        try {
            core.addAuthInfo(authentication)
            candidate.params = candidate.params.clone().apply { isRegisterEnabled = true }
            core.defaultAccount = candidate
        } catch (_: Exception) {
            // Rollback swaps the auth list back to the snapshot, so the old account keeps its
            // credentials.
            core.removeAccount(candidate)
            core.clearAllAuthInfo()
            previousAuth.forEach(core::addAuthInfo)
            core.defaultAccount = previousDefault
            throw ProvisioningFailure("Account setup failed: the SIP SDK could not activate the configuration. Previous account retained.")
        }
        if (persist) try {
            // Only new profiles are saved. A save failure undoes activation the same way as above.
            vault.save(values)
        } catch (_: Exception) {
            core.removeAccount(candidate)
            core.clearAllAuthInfo()
            previousAuth.forEach(core::addAuthInfo)
            core.defaultAccount = previousDefault
            throw ProvisioningFailure("Account storage failed: the encrypted profile could not be saved. Previous account retained.")
        }
        // Past this point the new account is committed. The generation bump makes in-flight
        // downloads and directory results discard themselves. The old subscriptions and accounts
        // go, and only the new credentials remain.
        generation++
        stopSubscriptions()
        previousAccounts.forEach(core::removeAccount)
        core.clearAllAuthInfo()
        core.addAuthInfo(authentication)
        // Call logs, chats, the DND state and portal data belong to one identity, so they are
        // wiped when it changes. A profile read back from the vault at start is the identity they
        // already belong to.
        if (persist && profile["proxy_0.reg_identity"] != values["proxy_0.reg_identity"]) {
            core.clearCallLogs()
            core.chatRooms.forEach(core::deleteChatRoom)
            dndRequested = null
            portal.clear()
        }
        // Portal data is also cleared when any licensing or CTI key differs, even for the same
        // identity. The comparison uses the old profile, which is replaced only below.
        if (listOf(
                "solbenor_licensing.portal_base_url",
                "solbenor_licensing.application_code",
                "solbenor_licensing.tenant_code",
                "solbenor_cti.tenant",
            ).any { profile[it] != values[it] }
        ) portal.clear()
        voicemail.configure(values, identity.username.orEmpty())
        // RFC 2833 DTMF stays on unless the value is "0" or "false". SIP INFO DTMF is on only for
        // "1" or "true".
        core.useRfc2833ForDtmf = values["sip.use_rfc2833"] !in listOf("0", "false")
        core.useInfoForDtmf = values["sip.use_info"] in listOf("1", "true")
        profile = values.toMap()
        // Restarts the hourly interval from this apply.
        if (persist) refreshPreferences.edit().putLong("last_attempt", System.currentTimeMillis()).apply()
        // Directories start empty and are fetched again when the listener sees registration reach
        // Ok.
        contacts = emptyList()
        team = emptyList()
        directoryStatus = ""
        status = "Connecting…"
        notice = ""
        changed()
    }

    fun disconnect() {
        // Refused during any non-ended call. Otherwise the vault, portal data, subscriptions,
        // accounts, credentials, call logs and chats are all erased.
        check(call == null) { "Finish the call before removing the account" }
        vault.clear()
        portal.clear()
        dndRequested = null
        generation++
        stopSubscriptions()
        core.clearAccounts()
        core.clearAllAuthInfo()
        core.clearCallLogs()
        core.chatRooms.forEach(core::deleteChatRoom)
        profile = emptyMap()
        contacts = emptyList()
        team = emptyList()
        voicemail.configure(emptyMap(), "")
        status = "No account configured"
        notice = ""
        changed()
    }

    // An automatic refresh that brings no change is skipped; otherwise the downloaded
    // profile is applied and persisted.
    internal fun applyDownloadedProfile(values: Map<String, String>, automatic: Boolean) {
        // The comparison is on the whole map, including the provisioning source keys added by
        // provision.
        if (automatic && values == profile) return
        applyProfile(values)
    }

    /**
     * finished receives null on success or a user-facing message. It runs on the main looper once
     * the worker result is posted. URL validation, busy and call checks throw before any state
     * changes.
     */
    fun provision(
        inputUrl: String,
        user: String = "",
        password: String = "",
        automatic: Boolean = false,
        finished: (String?) -> Unit,
    ) {
        val url = ProvisioningLink.validate(inputUrl)
        check(!busy) { "Please wait for the current download" }
        require(call == null) { "Finish the current call first" }
        // Captured before busy is set. A profile change during the download makes the result
        // stale.
        val profileGeneration = generation
        busy = true
        changed()
        worker.execute {
            val result = runCatching {
                // Download and parse errors are wrapped as ProvisioningFailure with diagnostic
                // text, so one message path reaches finished.
                val xml = try {
                    HttpsXml.fetch(
                        url,
                        ProvisioningAuth.headers(url, url, user, password),
                    )
                } catch (error: Exception) {
                    throw ProvisioningFailure(
                        ProvisioningDiagnostics.download(
                            error,
                            url,
                            Build.VERSION.SDK_INT,
                            "0.1.25",
                        ),
                    )
                }
                try {
                    XmlWire.provisioning(xml)
                } catch (error: Exception) {
                    throw ProvisioningFailure(ProvisioningDiagnostics.xml(error))
                }
            }.map { downloaded ->
                // Remember the provisioning source so that later refreshes can reuse it.
                downloaded + mapOf(
                    "android.provisioning_url" to url,
                    "android.provisioning_user" to user,
                    "android.provisioning_password" to password,
                )
            }
            main.post {
                busy = false
                // A result for an older account is dropped without applying it. The caller is told
                // to retry.
                if (generation != profileGeneration) { finished("Account changed during download; try again"); changed(); return@post }
                // A download or parse error takes precedence. Otherwise any failure from applying
                // the profile, such as a call having started, is reported through
                // ProvisioningDiagnostics.apply.
                val error = result.exceptionOrNull()
                    ?: runCatching { applyDownloadedProfile(result.getOrThrow(), automatic) }.exceptionOrNull()
                finished(error?.let { ProvisioningDiagnostics.apply(it) })
                changed()
            }
        }
    }

    private fun stopSubscriptions() {
        events.forEach { it.terminate() }
        events.clear()
    }

    fun refreshDirectories() {
        // No refresh while another download runs or without a profile, nor when neither directory
        // URL is set.
        if (busy || profile.isEmpty()) return
        // The contacts URL falls back to ui.remote_phonebook_url. The team URL is used only when
        // BLF is enabled ("1" or "true", any case).
        val contactUrl = value("app.remote_phonebook_url").ifBlank { value("ui.remote_phonebook_url") }
        val teamUrl = if (value("solbenor_blf.enabled").lowercase() in listOf("1", "true")) value("solbenor_blf.directory_url") else ""
        if (contactUrl.isBlank() && teamUrl.isBlank()) return
        val expected = generation
        val url = value("android.provisioning_url")
        val user = value("android.provisioning_user")
        // Both fetches reuse the saved provisioning credentials. The provisioning URL is passed
        // alongside each directory URL when the headers are built.
        val password = value("android.provisioning_password")
        busy = true
        directoryStatus = "Refreshing directory…"
        changed()
        worker.execute {
            // Each directory is fetched separately so that each reports its own failure.
            val contacts = runCatching {
                if (contactUrl.isBlank()) emptyList()
                else XmlWire.directory(HttpsXml.fetch(contactUrl, ProvisioningAuth.headers(contactUrl, url, user, password)))
            }
            val team = runCatching {
                if (teamUrl.isBlank()) emptyList()
                else XmlWire.directory(HttpsXml.fetch(teamUrl, ProvisioningAuth.headers(teamUrl, url, user, password)))
            }
            main.post {
                busy = false
                // A stale result only clears busy and redraws.
                if (generation != expected) { changed(); return@post }
                // A failed contacts fetch keeps the previous list.
                contacts.onSuccess { this.contacts = it }
                // A successful team fetch replaces all subscriptions. Without a tenant code or
                // domain the team becomes empty. For example, first number "205", tenant "t1" and
                // domain "d" give sip:205-t1@d.
                team.getOrNull()?.let { entries ->
                    stopSubscriptions()
                    val tenant = value("solbenor_blf.tenant_code")
                    val domain = value("solbenor_blf.sip_domain").ifBlank {
                        core.defaultAccount?.params?.serverAddress?.domain.orEmpty()
                    }
                    this.team = if (tenant.isBlank() || domain.isBlank()) emptyList() else entries.map {
                        TeamPerson(it.name, it.numbers.first(), "sip:${it.numbers.first()}-$tenant@$domain")
                    }
                    // Subscriptions are made only while registered: one dialog SUBSCRIBE per
                    // member, with a 3600-second expiry. Members whose address or subscription
                    // cannot be created are skipped.
                    if (registered) this.team.forEach { person ->
                        val target = Factory.instance().createAddress(person.address) ?: return@forEach
                        val subscription = core.createSubscribe(target, "dialog", 3_600) ?: return@forEach
                        subscription.addCustomHeader("Accept", "application/dialog-info+xml")
                        subscription.addListener(TeamSubscriptionListener(person, this, DialogPresence()))
                        events += subscription
                        subscription.sendSubscribe(null)
                    }
                }
                // On failure the previous team list and its subscriptions are kept, but every
                // member is shown as Unknown.
                team.onFailure { this.team.forEach { person -> person.status = "Unknown" } }
                val teamError = team.exceptionOrNull()?.let {
                    "Team: " + PbxServiceDiagnostics.failure(
                        it,
                        teamUrl,
                        Build.VERSION.SDK_INT,
                        "0.1.25",
                    )
                }
                val contactError = contacts.exceptionOrNull()?.let {
                    "Contacts: " + PbxServiceDiagnostics.failure(
                        it,
                        contactUrl,
                        Build.VERSION.SDK_INT,
                        "0.1.25",
                    )
                }
                // Explains an empty team after a successful fetch with no tenant code.
                val configurationError = "Team configuration: missing tenant code."
                    .takeIf { teamUrl.isNotBlank() && team.isSuccess && value("solbenor_blf.tenant_code").isBlank() }
                // Messages are separated by a blank line. "Directory updated" appears only when
                // there are none.
                directoryStatus = listOfNotNull(teamError, contactError, configurationError)
                    .joinToString("\n\n")
                    .ifBlank { "Directory updated" }
                changed()
            }
        }
    }

    fun dial(destination: String) {
        check(registered) { "Connect your SIP account before calling" }
        check(call == null) { "Finish the current call first" }
        // Stops voicemail playback before dialling. Video stays off and the microphone is
        // re-enabled for the new call.
        voicemail.stop()
        val address = core.interpretUrl(destination.trim()) ?: throw IllegalStateException("Enter a number or SIP address")
        val params = core.createCallParams(null) ?: throw IllegalStateException("Unable to prepare call")
        params.isVideoEnabled = false
        core.isMicEnabled = true
        if (core.inviteAddressWithParams(address, params) == null) throw IllegalStateException("Unable to start call")
    }

    fun answer() {
        // Acts on call, which may be a non-current call when no current call exists.
        val active = call ?: return
        if (active.accept() != 0) throw IllegalStateException("Unable to answer call")
    }

    fun hangup() {
        val active = call ?: return
        // A ringing incoming call is declined, and any other call is terminated.
        if (active.state == Call.State.IncomingReceived) active.decline(Reason.Declined)
        else active.terminate()
    }

    fun hold() {
        val active = call ?: return
        // Toggles: Paused resumes; any other state, including PausedByRemote, requests a pause.
        val action = if (active.state == Call.State.Paused) active.resume() else active.pause()
        if (action != 0) throw IllegalStateException("Unable to change hold state")
    }

    fun transfer(destination: String) {
        val address = core.interpretUrl(destination.trim()) ?: throw IllegalStateException("Invalid transfer destination")
        val active = call
        // With no call, null differs from 0, so the request is reported as failed.
        if (active?.transferTo(address) != 0) throw IllegalStateException("Transfer request failed")
        notice = "Transfer requested · waiting for the PBX"
        changed()
    }

    fun beginConsultation(destination: String) {
        // Requires exactly one live call and no conference, so a second leg never exceeds
        // maxCalls.
        check(!consulting && localConference == null && liveCalls.size == 1) {
            "Finish the current consultation first"
        }
        check(registered) { "Connect your account first" }
        val remote = core.interpretUrl(destination.trim())
            ?: throw IllegalStateException("Enter a number or SIP address")
        val active = call ?: throw IllegalStateException("No active call")
        check(active.state in listOf(
            Call.State.StreamsRunning,
            Call.State.Paused,
            Call.State.PausedByRemote,
        )) { "Wait for the call to connect" }
        consultationSource = active
        // Set before pause(), so the listener finds the destination when Paused arrives. An
        // already paused call starts the second leg at once instead.
        pendingConsultation = remote.asStringUriOnly()
        if (active.state == Call.State.Paused) {
            pendingConsultation = null
            try {
                startConsultationCall(remote.asStringUriOnly())
            } catch (error: Exception) {
                cancelConsultation()
                throw error
            }
        } else if (active.pause() != 0) {
            // If the pause request fails, the consultation is undone before throwing.
            consultationSource = null
            pendingConsultation = null
            throw IllegalStateException("Unable to hold the first call")
        }
        changed()
    }

    internal fun startConsultationCall(destination: String) {
        // Called directly and from the listener. It fails once the source call is no longer live.
        check(consultationSource in liveCalls) { "The first call has ended" }
        val address = core.interpretUrl(destination) ?: throw IllegalStateException("Invalid destination")
        val params = core.createCallParams(null) ?: throw IllegalStateException("Unable to prepare consultation")
        params.isVideoEnabled = false
        consultationCall = core.inviteAddressWithParams(address, params)
            ?: throw IllegalStateException("Unable to call the second person")
        changed()
    }

    fun cancelConsultation() {
        val source = consultationSource
        val second = consultationCall
        // State is cleared before terminating, so the listener's end handling for the second leg
        // does not resume the source a second time.
        consultationSource = null
        consultationCall = null
        pendingConsultation = null
        second?.terminate()
        if (source in liveCalls && source?.state == Call.State.Paused) source?.resume()
        else if (source in liveCalls && source?.state == Call.State.Pausing) resumeAfterPause = source
        changed()
    }

    fun completeAttendedTransfer() {
        // Only the transfer request is sent here. Consultation state clears when the listener sees
        // the legs end.
        check(canCompleteConsultation) { "Wait for the second person to answer" }
        val source = consultationSource!!
        val target = consultationCall!!
        if (source.transferToAnother(target) != 0) {
            throw IllegalStateException("Attended transfer request failed")
        }
        notice = "Attended transfer requested · waiting for the PBX"
        changed()
    }

    fun mergeConference() {
        check(canCompleteConsultation) { "Wait for the second person to answer" }
        val parameters = core.createConferenceParams(null) ?: throw IllegalStateException("Unable to prepare conference")
        parameters.isAudioEnabled = true
        parameters.isVideoEnabled = false
        parameters.isLocalParticipantEnabled = true
        val conference = core.createConferenceWithParams(parameters) ?: throw IllegalStateException("Unable to create conference")
        // If either leg fails to join, the conference is terminated and the error rethrown, and
        // consultation state stays as it was.
        try {
            if (conference.addParticipant(consultationSource!!) != 0) {
                throw IllegalStateException("Unable to merge the first call")
            }
            if (conference.addParticipant(consultationCall!!) != 0) {
                throw IllegalStateException("Unable to merge the second call")
            }
        } catch (error: Exception) {
            conference.terminate(); throw error
        }
        localConference = conference
        consultationSource = null
        consultationCall = null
        pendingConsultation = null
        if (conference.enter() != 0) throw IllegalStateException("Unable to join conference audio")
        conferenceHeld = false
        changed()
    }

    fun holdConference() {
        val conference = localConference ?: return
        // Leaving holds the conference and entering resumes it. The flag flips only after a zero
        // return.
        val action = if (conferenceHeld) conference.enter() else conference.leave()
        if (action != 0) throw IllegalStateException("Unable to change conference hold")
        conferenceHeld = !conferenceHeld
        changed()
    }

    fun endConference() {
        // Also terminates every remaining live call, not just the conference.
        localConference?.terminate()
        liveCalls.forEach(Call::terminate)
        localConference = null
        conferenceHeld = false
        changed()
    }

    fun speaker() {
        val active = call ?: return
        // Toggles: Speaker switches to Earpiece, and any other output switches to Speaker. The
        // first device of that type is used.
        val requested = if (active.outputAudioDevice?.type == AudioDevice.Type.Speaker) AudioDevice.Type.Earpiece else AudioDevice.Type.Speaker
        val device = core.audioDevices.firstOrNull { it.type == requested } ?: throw IllegalStateException("Audio route unavailable")
        active.outputAudioDevice = device
        changed()
    }

    fun selectAudio(output: AudioDevice) {
        val active = call
        // A2DP is rejected because it is playback-only.
        require(output.hasCapability(AudioDevice.Capabilities.CapabilityPlay)) { "Audio output unavailable" }
        require(output.type != AudioDevice.Type.BluetoothA2DP) { "Use a Bluetooth headset with call audio support" }
        // Bluetooth output needs a capture-capable device of the same type.
        val input = core.extendedAudioDevices.firstOrNull {
            it.type == output.type && it.hasCapability(AudioDevice.Capabilities.CapabilityRecord)
            } ?: if (output.type == AudioDevice.Type.Bluetooth) {
                throw IllegalStateException("The Bluetooth headset microphone is unavailable")
            } else {
                // Other outputs fall back to the phone microphone.
                core.extendedAudioDevices.firstOrNull {
                    it.type == AudioDevice.Type.Microphone &&
                        it.hasCapability(AudioDevice.Capabilities.CapabilityRecord)
                }
            }
        // Update the default route as well as the active call and conference.
        core.defaultOutputAudioDevice = output
        active?.outputAudioDevice = output
        localConference?.outputAudioDevice = output
        // If no capture device is found for a non-Bluetooth output, the input route is left
        // unchanged.
        input?.let {
            core.defaultInputAudioDevice = it
            active?.inputAudioDevice = it
            localConference?.inputAudioDevice = it
        }
        changed()
    }
}
