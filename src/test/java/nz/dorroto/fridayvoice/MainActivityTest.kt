/*
 * Robolectric tests that drive MainActivity through its views against a local VoiceSidecarStandIn
 * server, covering settings, pairing, a full voice turn, interruption and error reporting. setUp
 * grants the microphone permission, installs a fake microphone that produces real-time tone audio
 * and counts the bytes written to any AudioTrack. Private views are reached by reflection on
 * MainActivity's field names. Network work happens off the main thread, so assertions on its
 * results go through waitFor, which runs the main looper while polling with a 15-second limit.
 */
package nz.dorroto.fridayvoice

import android.Manifest
import android.content.Context
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowAudioTrack
import stubs.VoiceSidecarStandIn

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  /**
   * JUnit makes a new instance for each test, so each test gets a fresh server, pairing code and
   * event log.
   */
  private val standIn = VoiceSidecarStandIn()
  private lateinit var sidecarUrl: String
  private lateinit var controller: ActivityController<MainActivity>
  /**
   * Thread-safe because the client writes reply audio from the WebSocket thread, not the test
   * thread.
   */
  private val played = CopyOnWriteArrayList<Int>()

  @Before
  fun setUp() {
    sidecarUrl = standIn.start()
    // Without this grant startMicrophone only logs, and no audio would reach the server.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
    // A microphone that hears a steady tone at a quarter of full scale, as fast as a device records.
    ShadowAudioRecord.setSourceProvider {
      object : ShadowAudioRecord.AudioRecordSource {
        override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
          // 24 kHz mono PCM16 is 48 bytes per millisecond, so a 4 800-byte read sleeps 100 ms, the
          // pace of a real device.
          Thread.sleep(sizeInBytes / 48L)
          // Only the high byte of each little-endian sample is written. The low byte stays zero,
          // so each sample is 0x2000 = 8 192, which is 25% of 32 768, the level asserted in the
          // transcript later.
          for (i in offsetInBytes until offsetInBytes + sizeInBytes step 2) audioData[i + 1] = 0x20
          return sizeInBytes
        }
      }
    }
    // Sums the bytes written to every AudioTrack, so the test can check that reply audio was
    // played.
    ShadowAudioTrack.addAudioDataListener { _, audioData, _ -> played += audioData.size }
    controller = Robolectric.buildActivity(MainActivity::class.java).setup()
  }

  @After
  fun tearDown() {
    controller.destroy()
    standIn.stop()
  }

  @Test
  fun startsIdleTogglesSettingsAndKeepsTheSavedUrl() {
    assertEquals("Idle", field<TextView>("status").text.toString())
    assertEquals("Tap to talk", field<TextView>("orbView").text.toString())
    val activity = controller.get()
    assertNotEquals(0, activity.resources.getIdentifier("friday_portrait_bg", "drawable", activity.packageName))
    // single fails unless the layout has exactly one ImageView.
    assertTrue(views().filterIsInstance<ImageView>().single().drawable != null)

    val settings = listOf(field<EditText>("sidecarUrl"), field<EditText>("token"), field<EditText>("pairingCode"), button("Pair"))
    button("Settings").performClick()
    settings.forEach { assertEquals(View.VISIBLE, it.visibility) }
    button("Settings").performClick()
    settings.forEach { assertEquals(View.GONE, it.visibility) }

    // Pressing Pair with no code is expected to save the URL anyway, and a freshly built activity
    // must read it back.
    field<EditText>("sidecarUrl").setText(sidecarUrl)
    button("Pair").performClick()
    controller.destroy()
    controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    assertEquals(sidecarUrl, field<EditText>("sidecarUrl").text.toString())
  }

  @Test
  fun pairsWithTheRightCodeAndReportsAWrongOne() {
    button("Settings").performClick()
    field<EditText>("sidecarUrl").setText(sidecarUrl)
    field<EditText>("pairingCode").setText(standIn.pairingCode)
    button("Pair").performClick()
    waitFor("Paired") { status() == "Paired" }
    val token = field<EditText>("token").text.toString()
    // The token shown must be one that the server actually issued and must also be saved in the
    // activity's preferences.
    assertTrue(token in standIn.issuedTokens)
    val prefs = controller.get().getSharedPreferences("friday_voice", Context.MODE_PRIVATE)
    assertEquals(token, prefs.getString("token", null))

    // A wrong code makes the server answer 401, which the UI must report as a failed pairing.
    field<EditText>("pairingCode").setText("not the code")
    button("Pair").performClick()
    waitFor("Pairing failed") { status() == "Pairing failed" }
    assertEquals("Tap to retry", field<TextView>("orbView").text.toString())
  }

  @Test
  fun talksSendsInterruptsAndEnds() {
    field<EditText>("sidecarUrl").setText(sidecarUrl)
    val orb = field<TextView>("orbView")
    orb.performClick()
    assertEquals("Connecting", status())
    waitFor("Listening") { status() == "Listening" }
    // Five append events mean at least half a second of microphone audio, at 100 ms per chunk.
    waitFor("microphone audio at the server") { standIn.received.count { it == "input_audio_buffer.append" } >= 5 }

    // A tap while listening commits the turn; Thinking is set synchronously, so no wait is needed.
    orb.performClick()
    assertEquals("Thinking", status())
    waitFor("Speaking") { status() == "Speaking" }
    // The server streams the turn back at 100 ms a chunk, and response.done returns the state to
    // Listening.
    waitFor("the reply played through") { status() == "Listening" }
    // The server builds this transcript from the decoded audio, so 25% confirms that the fake
    // microphone's samples arrived intact.
    assertTrue(transcript(), transcript().contains(Regex("You: \\(\\d\\.\\d seconds of audio, peak level 25%\\)")))
    assertTrue(transcript(), transcript().contains(Regex("Friday: I heard \\d\\.\\d seconds of audio")))
    assertTrue(played.sum() > 0)

    orb.performClick()
    waitFor("Speaking again") { status() == "Speaking" }
    // A tap while speaking interrupts: Listening is set at once, and response.cancel reaches the
    // server asynchronously.
    orb.performClick()
    assertEquals("Listening", status())
    waitFor("response.cancel at the server") { "response.cancel" in standIn.received }

    button("End").performClick()
    assertEquals("Idle", status())
    // The server logs "closed" when the client's close frame arrives.
    waitFor("the socket closed") { "closed" in standIn.received }
  }

  @Test
  fun explainsARejectedTokenAndAnUnreachableSidecar() {
    field<EditText>("sidecarUrl").setText(sidecarUrl)
    // The server answers 401 to a token it never issued, so the session request fails before any
    // socket opens.
    field<EditText>("token").setText("never-issued")
    field<TextView>("orbView").performClick()
    waitFor("Error") { status() == "Error" }
    assertTrue(transcript(), transcript().contains("rejected auth"))

    // With the server stopped, the next connect cannot reach the sidecar at all.
    standIn.stop()
    field<TextView>("orbView").performClick()
    waitFor("the can't-reach advice") { transcript().contains("Could not reach the Friday Voice sidecar") }
  }

  @Test
  fun showsAToolCallAndAServerError() {
    // A separate scripted server that serves both the session endpoint and a socket which pushes
    // two events as soon as it opens.
    val peer = MockWebServer()
    peer.dispatcher = object : Dispatcher() {
      override fun dispatch(request: RecordedRequest): MockResponse =
        if (request.path == "/api/voice/realtime/session") {
          MockResponse().setBody("""{"realtimeUrl": "${peer.url("/v1/realtime")}", "session": {"value": "secret"}}""")
        } else {
          MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
              // The function_call item sets the UsingTool state; the error that follows sets only
              // the error text, so the tool status must still be showing afterwards.
              webSocket.send("""{"type": "response.output_item.added", "item": {"type": "function_call", "name": "open_garage"}}""")
              webSocket.send("""{"type": "error", "error": {"message": "Tool needs confirmation"}}""")
            }
          })
        }
    }
    peer.start()
    try {
      field<EditText>("sidecarUrl").setText(peer.url("/").toString())
      field<TextView>("orbView").performClick()
      waitFor("the error line") { transcript().contains("Error: Tool needs confirmation") }
      assertEquals("Using a tool / confirmation needed", status())
      assertTrue(transcript(), transcript().contains("Using tool: open_garage"))
    } finally {
      // Shut down even when an assertion fails, so the server's threads don't outlive the test.
      peer.shutdown()
    }
  }

  private fun status() = field<TextView>("status").text.toString()

  private fun transcript() = field<TextView>("transcript").text.toString()

  /**
   * Fails with a reflection exception if MainActivity renames the field.
   */
  @Suppress("UNCHECKED_CAST")
  private fun <T> field(name: String): T =
    MainActivity::class.java.getDeclaredField(name).apply { isAccessible = true }.get(controller.get()) as T

  /**
   * Depth-first walk over the whole window, including the decor views.
   */
  private fun views(): List<View> {
    val found = mutableListOf<View>()
    fun walk(view: View) {
      found += view
      if (view is ViewGroup) (0 until view.childCount).forEach { walk(view.getChildAt(it)) }
    }
    walk(controller.get().window.decorView)
    return found
  }

  /**
   * single fails if no button, or more than one, has the label.
   */
  private fun button(label: String) = views().filterIsInstance<Button>().single { it.text == label }

  /**
   * Each pass runs pending main-looper tasks, so UI updates posted from background threads take
   * effect before the condition is checked. On timeout the assertion message includes the status
   * and transcript.
   */
  private fun waitFor(what: String, condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 15_000
    while (true) {
      shadowOf(Looper.getMainLooper()).idle()
      if (condition()) return
      assertTrue("timed out waiting for $what; status ${status()}, ${transcript()}", System.currentTimeMillis() < deadline)
      Thread.sleep(20)
    }
  }
}
