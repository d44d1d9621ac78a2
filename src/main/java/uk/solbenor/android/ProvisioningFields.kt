/*
 * Defines the fixed set of provisioning keys, each written as a dotted section.name pair.
 */
package uk.solbenor.android

object ProvisioningFields {
    /**
     * Membership is an exact, case-sensitive Set lookup. The keys cover licensing, do-not-disturb,
     * pickup, the SIP proxy and auth entries with index 0, DTMF modes, the phonebook, BLF,
     * voicemail and MWI, and the CTI settings. They also include the provisioning URL with its own
     * user and password.
     */
    val supportedKeys = setOf(
        "solbenor_licensing.portal_base_url", "solbenor_licensing.application_code", "solbenor_licensing.tenant_code", "solbenor_licensing.tenant_name", "solbenor_dnd.enabled", "solbenor_dnd.enable_code", "solbenor_dnd.disable_code", "solbenor_dnd.active", "solbenor_pickup.code",
        "proxy_0.reg_identity", "proxy_0.reg_proxy", "proxy_0.reg_route", "proxy_0.reg_expires",
        "auth_info_0.username", "auth_info_0.userid", "auth_info_0.passwd", "auth_info_0.realm", "auth_info_0.domain",
        "sip.use_rfc2833", "sip.use_info", "app.remote_phonebook_url", "ui.remote_phonebook_url",
        "solbenor_blf.enabled", "solbenor_blf.directory_url", "solbenor_blf.tenant_code", "solbenor_blf.sip_domain",
        "solbenor_voicemail.enabled", "solbenor_voicemail.access_code", "solbenor_voicemail.subscribe_mwi", "solbenor_voicemail.mwi_mailbox", "solbenor_voicemail.mwi_ext", "solbenor_voicemail.mwi_extension",
        "solbenor_cti.api_url", "solbenor_cti.api_key", "solbenor_cti.tenant",
        "android.provisioning_url", "android.provisioning_user", "android.provisioning_password",
    )
}
