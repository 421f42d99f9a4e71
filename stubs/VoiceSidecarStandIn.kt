// Stand-in, not the real thing: it plays the Friday Voice sidecar (the server on the user's Windows
// PC) and the Realtime voice service that its sessions point at, both on 127.0.0.1, for the app's
// tests and tries. It does no speech recognition or synthesis: each reply is computed from the
// audio that the client sent. Start it with the command in README.md.
package stubs

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import kotlin.math.abs
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

class VoiceSidecarStandIn : Dispatcher() {
  private val random = SecureRandom()
  val pairingCode = "%06d".format(random.nextInt(1_000_000))
  val issuedTokens: MutableSet<String> = ConcurrentHashMap.newKeySet()
  // Realtime client secrets and when they expire, in epoch seconds.
  private val secrets = ConcurrentHashMap<String, Long>()
  /** The type of each event that a Realtime socket received, in order, and "closed" when the client closed one. */
  val received = CopyOnWriteArrayList<String>()
  private val server = MockWebServer().also { it.dispatcher = this }

  /** Starts on [port] (0 picks a free one) and returns the sidecar's URL. */
  fun start(port: Int = 0): String {
    server.start(InetAddress.getByName("127.0.0.1"), port)
    return "http://127.0.0.1:${server.port}/"
  }

  fun stop() = server.shutdown()

  override fun dispatch(request: RecordedRequest): MockResponse {
    val bearer = request.getHeader("Authorization")?.removePrefix("Bearer ")
    return when (request.requestUrl?.encodedPath) {
      "/api/voice/pair" -> {
        val code = JsonParser.parseString(request.body.readUtf8()).asJsonObject.get("code")?.asString
        if (code != pairingCode) return json(401, obj("message" to "Wrong pairing code."))
        json(200, obj("accessToken" to newSecret().also { issuedTokens += it }))
      }
      "/api/voice/realtime/session" -> {
        if (bearer != null && bearer !in issuedTokens) return json(401, obj("message" to "Unknown access token."))
        val secret = newSecret()
        val expiresAt = System.currentTimeMillis() / 1000 + 60
        secrets[secret] = expiresAt
        json(200, obj(
          "model" to MODEL,
          "realtimeUrl" to "ws://127.0.0.1:${server.port}/v1/realtime?model=$MODEL",
          "session" to obj("client_secret" to obj("value" to secret, "expires_at" to expiresAt)),
        ))
      }
      "/v1/realtime" -> {
        val expiresAt = secrets[bearer] ?: 0
        if (expiresAt < System.currentTimeMillis() / 1000) return MockResponse().setResponseCode(401)
        MockResponse().withWebSocketUpgrade(RealtimePeer())
      }
      else -> MockResponse().setResponseCode(404)
    }
  }

  private fun newSecret() = ByteArray(18).also(random::nextBytes).let { Base64.getUrlEncoder().encodeToString(it) }

  private inner class RealtimePeer : WebSocketListener() {
    // Audio appended since the last commit, and the audio of the last committed turn.
    private val buffer = ByteArrayOutputStream()
    private var turn = ByteArray(0)
    // The cancel flag of the response in progress, if any.
    @Volatile private var inProgress: AtomicBoolean? = null

    override fun onOpen(webSocket: WebSocket, response: Response) {
      webSocket.send(event("session.created"))
    }

    override fun onMessage(webSocket: WebSocket, text: String) {
      val event = JsonParser.parseString(text).asJsonObject
      val type = event.get("type")?.asString.orEmpty()
      received += type
      when (type) {
        "input_audio_buffer.append" -> buffer.write(Base64.getDecoder().decode(event.get("audio").asString))
        "input_audio_buffer.commit" -> if (buffer.size() == 0) {
          webSocket.send(error("Error committing input audio buffer: the buffer is empty."))
        } else {
          turn = buffer.toByteArray()
          buffer.reset()
          webSocket.send(event("input_audio_buffer.committed"))
          webSocket.send(event("conversation.item.input_audio_transcription.completed", "transcript" to "(${describe(turn)})"))
        }
        "response.create" -> reply(webSocket)
        "response.cancel" -> inProgress?.set(true)
          ?: webSocket.send(error("Cancellation failed: no active response found."))
        else -> webSocket.send(error("Unknown event type: $type"))
      }
    }

    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
      received += "closed"
      webSocket.close(1000, null)
    }

    // Streams the turn's audio back in real time, 100 ms a chunk, so that it can be cancelled.
    private fun reply(webSocket: WebSocket) {
      val audio = turn
      val reply = if (audio.isEmpty()) "I have heard nothing yet." else "I heard ${describe(audio)}. Here it is back."
      val cancelled = AtomicBoolean().also { inProgress = it }
      webSocket.send(event("response.created"))
      thread {
        webSocket.send(event("response.output_audio_transcript.delta", "delta" to reply))
        for (start in audio.indices step CHUNK_BYTES) {
          if (cancelled.get()) break
          val chunk = audio.copyOfRange(start, minOf(start + CHUNK_BYTES, audio.size))
          webSocket.send(event("response.output_audio.delta", "delta" to Base64.getEncoder().encodeToString(chunk)))
          Thread.sleep(100)
        }
        inProgress = null
        if (!cancelled.get()) webSocket.send(event("response.output_audio_transcript.done", "transcript" to reply))
        webSocket.send(event("response.done", "response" to obj("status" to if (cancelled.get()) "cancelled" else "completed")))
      }
    }
  }

  companion object {
    private const val MODEL = "realtime-stand-in"
    private const val CHUNK_BYTES = 4800

    // Length and peak level of 24 kHz mono PCM16 audio.
    private fun describe(pcm: ByteArray): String {
      var peak = 0
      for (i in 0 until pcm.size - 1 step 2) peak = maxOf(peak, abs((pcm[i].toInt() and 0xFF) or (pcm[i + 1].toInt() shl 8)))
      return "%.1f seconds of audio, peak level %d%%".format(pcm.size / 48_000.0, peak * 100 / 32_768)
    }

    private fun obj(vararg fields: Pair<String, Any>) = JsonObject().apply {
      fields.forEach { (key, value) ->
        when (value) {
          is JsonObject -> add(key, value)
          is Number -> addProperty(key, value)
          else -> addProperty(key, value.toString())
        }
      }
    }

    private fun event(type: String, vararg fields: Pair<String, Any>) = obj("type" to type, *fields).toString()

    private fun error(message: String) = event("error", "error" to obj("message" to message))

    private fun json(code: Int, body: JsonObject) =
      MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body.toString())
  }
}

fun main(args: Array<String>) {
  val standIn = VoiceSidecarStandIn()
  val url = standIn.start(args.firstOrNull()?.toInt() ?: 18891)
  println("Voice sidecar stand-in at $url, pairing code ${standIn.pairingCode}")
  Thread.currentThread().join()
}
