/*
 * Holds voicemail state for the UI (mailbox, message list, status text and playback) and calls
 * `changed` after each visible change. Message loads and audio downloads run on one background
 * thread, and their results are posted back to the main looper. A revision counter there drops any
 * result started before the latest reset. Playback writes the downloaded bytes to one cache file,
 * takes transient audio focus and hands the file to a MediaPlayer. `stop` undoes all of that.
 * `configure` must supply the three API keys before `refresh` does anything.
 */
package uk.solbenor.android

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import android.os.Handler
import android.os.Looper
import java.io.File
import java.util.concurrent.Executors

class Voicemail(private val context: Context, private val changed: () -> Unit) {
  private val worker = Executors.newSingleThreadExecutor()
  private val main = Handler(Looper.getMainLooper())
  private var player: MediaPlayer? = null
  private var focus: AudioFocusRequest? = null
  private val audio = context.getSystemService(AudioManager::class.java)
  /**
   * Focus codes at or below AUDIOFOCUS_LOSS include the transient loss codes, which are more
   * negative, so any loss of focus stops playback.
   */
  private val focusListener = AudioManager.OnAudioFocusChangeListener { if (it <= AudioManager.AUDIOFOCUS_LOSS) stop() }
  /**
   * Deleted at construction so no stale playback file stays in the cache.
   */
  private val audioFile = File(context.cacheDir, "voicemail-playback.wav").also { it.delete() }
  // Bumped on every reset so that results of older background requests are ignored.
  private var revision = 0
  var loading = false; private set
  private var profile = mapOf<String, String>()
  private var username = ""
  var mailbox = ""; private set
  var waiting = false; private set
  var messages = listOf<VoiceMessage>(); private set
  var status = ""; private set
  var playingId = ""; private set

  /**
   * True only when all three keys are present and not blank.
   */
  val configured get() = listOf("solbenor_cti.api_url","solbenor_cti.api_key","solbenor_cti.tenant").all { !profile[it].isNullOrBlank() }

  fun configure(values: Map<String,String>, sipUsername: String) {
    revision += 1; stop(); loading = false; messages = emptyList(); status = ""; waiting = false
    profile = values.toMap(); username = sipUsername
    // Takes the first non-blank of the three keys and drops anything from '@' on, e.g. "201@host"
    // gives "201". If none is set, the mailbox is empty.
    mailbox = listOf("mwi_mailbox","mwi_ext","mwi_extension").firstNotNullOfOrNull { values["solbenor_voicemail.$it"]?.takeIf(String::isNotBlank) }.orEmpty().substringBefore('@')
  }

  /**
   * A null or blank account only updates `waiting`. A different account switches mailbox and
   * discards the list and any pending request.
   */
  fun mwi(account: String?, hasMessages: Boolean) {
    waiting = hasMessages
    val target = account.orEmpty()
    if (target.isNotBlank() && target != mailbox) {
      revision += 1; loading = false; stop(); messages = emptyList(); mailbox = target
    }
    changed()
  }

  fun refresh() {
    if (loading || !configured) return
    loading = true; status = "Loading messages…"; changed()
    // Copies are taken on the main thread so the worker never reads fields that `configure` may
    // replace meanwhile.
    val edition = revision; val snapshot = profile.toMap(); val user = username; val box = mailbox
    worker.execute {
      val client = VoicemailClient(snapshot, user, box)
      val outcome = runCatching { client.load() }
      main.post {
        // A `configure`, `mwi` switch or `stop` since the request began changes `revision`, so
        // this stale result is ignored and leaves `loading` as that reset set it.
        if (edition != revision) return@post
        loading = false
        // The mailbox returned by the load replaces the local one.
        outcome.onSuccess { messages = it.second; mailbox = it.first; status = "${messages.size} messages" }
        outcome.onFailure { status = "Voicemail — ${client.stage}: ${PbxServiceDiagnostics.failure(it, snapshot["solbenor_cti.api_url"].orEmpty(), Build.VERSION.SDK_INT, "0.1.25")}" }
        changed()
      }
    }
  }

  fun play(message: VoiceMessage) {
    if (loading) return
    stop(); loading = true; status = "Preparing message…"; changed()
    val edition = revision
    // The URL is built on the main thread from the current profile, before the worker runs.
    val url = VoicemailClient(profile.toMap(), username, mailbox).action("message", message.id)
    worker.execute {
      val audio = runCatching { HttpsXml.bytes(url, 20_000_000, mapOf("Accept" to "audio/*, application/octet-stream")) }
      main.post {
        if (edition != revision) return@post
        loading = false
        audio.onSuccess {
          runCatching {
            // A refused focus request throws here and lands in `onFailure` below, whose generic
            // status replaces this message.
            check(requestFocus()) { "Audio is in use" }
            audioFile.writeBytes(it)
            // `player` is stored before setup, so a failing `setDataSource` still gets released by
            // `stop` in `onFailure`.
            MediaPlayer().also { created -> player = created }.apply {
              setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build())
              setDataSource(audioFile.path)
              // `playingId` is set only once preparation succeeds.
              setOnPreparedListener { start(); playingId = message.id; status = "Playing message"; changed() }
              setOnCompletionListener { this@Voicemail.stop(); status = "Playback finished"; changed() }
              // Returning true marks the error as handled, so the completion listener does not
              // also fire.
              setOnErrorListener { _, _, _ -> this@Voicemail.stop(); status = "This audio format could not be played."; changed(); true }
              prepareAsync()
            }
          }.onFailure { stop(); status = "Unable to play this voicemail." }
        }
        audio.onFailure { status = "Voicemail audio: ${PbxServiceDiagnostics.failure(it, url, Build.VERSION.SDK_INT, "0.1.25")}" }
        changed()
      }
    }
  }

  /**
   * On API 26 and above the request object is kept in `focus` so `stop` can abandon that same
   * request. Older versions use the stream-based call.
   */
  private fun requestFocus(): Boolean {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val request = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
        .setOnAudioFocusChangeListener(focusListener)
        .setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
          .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build()).build()
      focus = request
      return audio.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
    }
    return audio.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC,
      AudioManager.AUDIOFOCUS_GAIN_TRANSIENT) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
  }

  fun stop() {
    // The revision bump makes `stop` also cancel any pending load or download result.
    // `focusListener` calls it too.
    revision += 1; loading = false
    player?.release(); player = null; playingId = ""; audioFile.delete()
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) focus?.let(audio::abandonAudioFocusRequest) else @Suppress("DEPRECATION") audio.abandonAudioFocus(focusListener)
    focus = null
  }
}
