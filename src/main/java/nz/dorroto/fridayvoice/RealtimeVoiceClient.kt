/*
 * Runs one live voice conversation at a time over a WebSocket. connect closes any earlier
 * conversation, fetches realtime session details from the sidecar on a background thread and opens
 * a socket authorised by the returned client secret. The inner Session listener then starts a
 * microphone thread that streams PCM16 chunks as input_audio_buffer.append events. Server events
 * are folded into an immutable VoiceSnapshot through update, and reply audio plays through one
 * AudioTrack that is built on first use. The session field marks the live conversation: once it is
 * cleared or replaced, the microphone loop ends and the old socket's callbacks do nothing.
 */
package nz.dorroto.fridayvoice

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.AudioTrack
import android.media.MediaRecorder
import android.util.Base64
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlin.concurrent.thread
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

class RealtimeVoiceClient(
  private val context: Context,
  private val onSnapshot: (VoiceSnapshot) -> Unit,
) {
  /**
   * The same OkHttp client makes the sidecar request and opens the WebSocket.
   */
  private val http = SidecarApi.defaultClient()
  /**
   * Replaced only inside update, under the object's lock.
   */
  private var snapshot = VoiceSnapshot()
  // Events from a session that was closed or replaced are ignored.
  @Volatile private var session: Session? = null
  /**
   * Built on the first audio delta and kept for later replies until close releases it.
   */
  @Volatile private var player: AudioTrack? = null
  // Set when Friday is cut off, so audio still arriving for that response is not played.
  @Volatile private var muted = false

  /**
   * Closing first means that the previous session's late events and microphone loop stop. The new
   * Session is stored before the thread starts, so its own callbacks pass the identity check.
   */
  fun connect(baseUrl: String, bearerToken: String) {
    close()
    val current = Session().also { session = it }
    update { VoiceSnapshot(state = VoiceConnectionState.Connecting, eventLog = "Asking the sidecar for a session") }
    thread {
      try {
        // Any exception here goes to current.fail, which does nothing if another connect or a
        // disconnect has replaced this session in the meantime.
        val realtime = SidecarApi(http).createRealtimeSession(baseUrl, bearerToken)
        val request = Request.Builder()
          .url(realtime.websocketUrl)
          .header("Authorization", "Bearer ${realtime.clientSecret}")
          .build()
        // The socket is stored here and again in onOpen. If close ran before this line, old.socket
        // was still null and could not be closed, so onOpen cancels the socket when it sees that
        // the session is stale.
        current.socket = http.newWebSocket(request, current)
      } catch (e: Exception) {
        current.fail(e)
      }
    }
  }

  /**
   * Commit comes before response.create, so the reply covers the audio just recorded. Thinking is
   * shown at once, before the server confirms. Both sends are dropped silently while no socket is
   * open.
   */
  fun stopListening() {
    send(event("input_audio_buffer.commit"))
    send(event("response.create"))
    update { copy(state = VoiceConnectionState.Thinking) }
  }

  /**
   * Stops the reply and returns to Listening straight away; the microphone thread keeps streaming
   * throughout.
   */
  fun interrupt() {
    cancelResponse()
    update { copy(state = VoiceConnectionState.Listening).logged("Interrupted") }
  }

  /**
   * Mutes locally as well as on the server, so audio deltas that are already in flight are skipped
   * until the next response.created clears muted.
   */
  fun cancelResponse() {
    send(event("response.cancel"))
    stopPlayback()
  }

  fun disconnect() {
    close()
    update { copy(state = VoiceConnectionState.Idle).logged("Session ended") }
  }

  /**
   * Clearing session first ends the microphone loop and makes this session's listener ignore
   * further events. The recorder is only stopped here; the microphone thread releases it after its
   * loop exits.
   */
  @Synchronized
  private fun close() {
    // A second call, or a call before any connect, returns here and does nothing.
    val old = session ?: return
    session = null
    old.socket?.close(1000, "Session ended")
    old.recorder?.stop()
    stopPlayback()
    player?.release()
    player = null
  }

  /**
   * Socket, microphone and caller threads all change the snapshot; the lock keeps their changes
   * from overwriting each other. onSnapshot runs on whichever thread made the change, while the
   * lock is held.
   */
  @Synchronized
  private fun update(change: VoiceSnapshot.() -> VoiceSnapshot) {
    snapshot = snapshot.change()
    onSnapshot(snapshot)
  }

  /**
   * Keeps the newest LOG_LINES non-blank lines: a six-line log plus one new line drops the oldest.
   * An empty log yields a single blank line, which is filtered out.
   */
  private fun VoiceSnapshot.logged(line: String) =
    copy(eventLog = (eventLog.lines().filter { it.isNotBlank() } + line).takeLast(LOG_LINES).joinToString("\n"))

  private fun send(event: JsonObject) {
    session?.socket?.send(event.toString())
  }

  /**
   * Without RECORD_AUDIO the session stays open and can still receive replies, but it sends no
   * audio.
   */
  private fun startMicrophone(current: Session, socket: WebSocket) {
    if (context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
      update { logged("Microphone unavailable: RECORD_AUDIO is not granted") }
      return
    }
    val recorder = try {
      // The buffer holds at least two 4800-byte chunks, or the device minimum if that is larger.
      AudioRecord(
        MediaRecorder.AudioSource.VOICE_COMMUNICATION,
        SAMPLE_RATE,
        AudioFormat.CHANNEL_IN_MONO,
        AudioFormat.ENCODING_PCM_16BIT,
        maxOf(AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), CHUNK_BYTES * 2),
      ).apply { startRecording() }
    } catch (e: Exception) {
      update { logged("Microphone unavailable: ${e.message}") }
      return
    }
    // Stored so that close can stop recording.
    current.recorder = recorder
    thread {
      val buffer = ByteArray(CHUNK_BYTES)
      // The identity check ends the loop once this session is closed or replaced by a new connect.
      while (session === current) {
        val read = recorder.read(buffer, 0, buffer.size)
        // A negative read is an AudioRecord error code, so streaming stops; a zero-length read is
        // simply retried.
        if (read < 0) break
        if (read > 0) socket.send(event("input_audio_buffer.append", "audio" to Base64.encodeToString(buffer, 0, read, Base64.NO_WRAP)).toString())
      }
      recorder.release()
    }
  }

  /**
   * Deltas are base64 PCM16 mono at 24 kHz. The track's buffer of SAMPLE_RATE * 2 = 48 000 bytes
   * holds one second of audio. play is called on every delta to resume after stopPlayback has
   * paused the track.
   */
  private fun play(audio: String) {
    val pcm = Base64.decode(audio, Base64.DEFAULT)
    val track = player ?: AudioTrack.Builder()
      .setAudioFormat(
        AudioFormat.Builder()
          .setSampleRate(SAMPLE_RATE)
          .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
          .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
          .build(),
      )
      .setBufferSizeInBytes(SAMPLE_RATE * 2)
      .build()
      .also { player = it }
    track.play()
    track.write(pcm, 0, pcm.size)
  }

  /**
   * muted is set before the track is flushed, so chunks that arrive during the flush are not
   * queued again. The track is kept for the next reply.
   */
  private fun stopPlayback() {
    muted = true
    player?.run { pause(); flush() }
  }

  /**
   * One instance per connect. It is both the WebSocket listener and the identity token compared
   * against session.
   */
  private inner class Session : WebSocketListener() {
    @Volatile var socket: WebSocket? = null
    @Volatile var recorder: AudioRecord? = null

    override fun onOpen(webSocket: WebSocket, response: Response) {
      // A socket that opens after its session was closed or replaced is cancelled rather than
      // used.
      if (session !== this) return webSocket.cancel()
      socket = webSocket
      update { copy(state = VoiceConnectionState.Listening).logged("Connected") }
      startMicrophone(this, webSocket)
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
      if (session !== this) return
      val event = JsonParser.parseString(text).asJsonObject
      when (event.string("type")) {
        "input_audio_buffer.speech_started" -> {
          // The server heard the user start speaking, so any reply still playing is cut off
          // locally.
          stopPlayback()
          update { copy(state = VoiceConnectionState.Listening) }
        }
        "input_audio_buffer.committed" -> update { copy(state = VoiceConnectionState.Thinking) }
        "response.created" -> {
          // Each new response unmutes playback and starts its transcript empty.
          muted = false
          update { copy(state = VoiceConnectionState.Thinking, fridayTranscript = "") }
        }
        "conversation.item.input_audio_transcription.completed" ->
          update { copy(bossTranscript = event.string("transcript")) }
        "response.output_audio_transcript.delta" ->
          update { copy(fridayTranscript = fridayTranscript + event.string("delta")) }
        "response.output_audio.delta" -> if (!muted) {
          // Skipped while muted, so the rest of a cancelled or interrupted reply stays silent.
          play(event.string("delta"))
          update { copy(state = VoiceConnectionState.Speaking) }
        }
        "response.output_item.added" -> event.getAsJsonObject("item")
          ?.takeIf { it.string("type") == "function_call" }
          ?.let { usingTool(it.string("name")) }
        "response.function_call_arguments.done" -> usingTool(event.string("name"))
        "response.done" -> update { copy(state = VoiceConnectionState.Listening) }
        "error" -> {
          // A missing or blank message falls back to the raw event text, because string returns an
          // empty string for absent keys.
          val message = event.getAsJsonObject("error")?.string("message")?.ifBlank { null } ?: text
          update { copy(error = message).logged(message) }
        }
      }
    }

    /**
     * A close started by the server ends the session locally as if the user had pressed End.
     */
    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
      if (session === this) disconnect()
    }

    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = fail(t)

    /**
     * Shared by socket failures and by connect's setup errors. Stale sessions are ignored, so a
     * failure cannot overwrite a newer connection's state.
     */
    fun fail(e: Throwable) {
      if (session !== this) return
      close()
      update { copy(state = VoiceConnectionState.Error, error = e.message ?: e.toString()).logged("Connection failed") }
    }

    private fun usingTool(name: String) =
      update { copy(state = VoiceConnectionState.UsingTool).logged("Using tool: $name") }
  }

  companion object {
    private const val SAMPLE_RATE = 24_000
    // 100 ms of 16-bit mono audio.
    private const val CHUNK_BYTES = SAMPLE_RATE / 10 * 2
    private const val LOG_LINES = 6

    /**
     * Every extra field is added as a JSON string.
     */
    private fun event(type: String, vararg fields: Pair<String, String>) = JsonObject().apply {
      addProperty("type", type)
      fields.forEach { (key, value) -> addProperty(key, value) }
    }

    /**
     * A missing key or a JSON null gives an empty string.
     */
    private fun JsonObject.string(key: String) = get(key)?.takeUnless { it.isJsonNull }?.asString.orEmpty()
  }
}
