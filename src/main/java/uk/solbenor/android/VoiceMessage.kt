package uk.solbenor.android

/**
 * One voicemail message: duration in seconds, time as the PBX gives it.
 */
data class VoiceMessage(val id: String, val caller: String, val time: String, val duration: Int, val read: Boolean)
