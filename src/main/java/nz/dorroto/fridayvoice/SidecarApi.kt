/*
 * Talks to a sidecar HTTP service through one shared OkHttpClient. pair trades a pairing code for
 * an access token, and createRealtimeSession sends that token as a bearer header to get a Realtime
 * client secret, model and WebSocket URL. Both calls use execute, so they block the calling
 * thread. Error statuses and missing required fields surface as IOException.
 */
package nz.dorroto.fridayvoice

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

class SidecarApi(
  private val client: OkHttpClient = defaultClient(),
) {
  fun pair(baseUrl: String, pairingCode: String): String {
    val url = baseUrl.trimEnd('/') + "/api/voice/pair"
    val body = JsonObject().apply {
      addProperty("code", pairingCode)
      addProperty("deviceName", "Friday Voice Android")
    }.toString().toRequestBody("application/json".toMediaType())
    // use closes the response even when a later step throws.
    client.newCall(Request.Builder().url(url).post(body).build()).execute().use { response ->
      val text = response.body?.string().orEmpty()
      // The body is read before the status check so the server's error text ends up in the
      // exception message.
      if (!response.isSuccessful) throw IOException("Pairing failed: HTTP ${response.code} $text")
      // A missing, null or blank accessToken all lead to the same IOException, while a body that
      // is not a JSON object makes the parser throw instead.
      return JsonParser.parseString(text).asJsonObject.get("accessToken")?.asString
        ?.takeIf { it.isNotBlank() }
        ?: throw IOException("Pairing did not return an access token.")
    }
  }

  fun createRealtimeSession(baseUrl: String, bearerToken: String): RealtimeSession {
    val url = baseUrl.trimEnd('/') + "/api/voice/realtime/session"
    val request = Request.Builder()
      .url(url)
      .post("{}".toRequestBody("application/json".toMediaType()))
      .apply {
        // With a blank token the header is left off and the request is sent without authorization.
        if (bearerToken.isNotBlank()) header("Authorization", "Bearer $bearerToken")
      }
      .build()
    client.newCall(request).execute().use { response ->
      val text = response.body?.string().orEmpty()
      if (!response.isSuccessful) throw IOException("Voice sidecar rejected session request: HTTP ${response.code} $text")
      val root = JsonParser.parseString(text).asJsonObject
      val session = root.getAsJsonObject("session")
      // The secret and its expiry may sit directly on the session or inside a nested client_secret object.
      val clientSecret = session?.get("value")?.takeUnless { it.isJsonNull }?.asString
        ?: session?.getAsJsonObject("client_secret")?.get("value")?.asString
        ?: throw IOException("Voice sidecar did not return a Realtime client secret.")
      // The expiry is optional and stays null when neither place carries it.
      val expiresAt = session?.get("expires_at")?.takeUnless { it.isJsonNull }?.asLong
        ?: session?.getAsJsonObject("client_secret")?.get("expires_at")?.takeUnless { it.isJsonNull }?.asLong
      // The model and realtimeUrl fall back to built-in defaults when the response omits them.
      return RealtimeSession(
        model = root.get("model")?.asString ?: "gpt-realtime-2.1",
        websocketUrl = root.get("realtimeUrl")?.asString ?: "wss://api.openai.com/v1/realtime?model=gpt-realtime-2.1",
        clientSecret = clientSecret,
        expiresAtEpochSeconds = expiresAt,
      )
    }
  }

  companion object {
    /**
     * A read timeout of 0 disables it in OkHttp, so reads can wait indefinitely; connect and write
     * stay bounded at 20 seconds.
     */
    fun defaultClient(): OkHttpClient = OkHttpClient.Builder()
      .connectTimeout(20, TimeUnit.SECONDS)
      .readTimeout(0, TimeUnit.SECONDS)
      .writeTimeout(20, TimeUnit.SECONDS)
      .build()
  }
}
