/*
 * Builds a single voice screen in code and sends orb taps to a RealtimeVoiceClient. Which call a
 * tap makes depends on the last state that render saw. The client's callback sends each
 * VoiceSnapshot to the UI thread, where render updates the labels and latestState; the orb's click
 * handler then reads latestState. The server URL and token live in the "friday_voice"
 * SharedPreferences and are saved again on every orb tap and on Pair. Pairing runs
 * SidecarApi().pair on a worker thread and writes the returned token back into the token field and
 * the preferences.
 */
package nz.dorroto.fridayvoice

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import kotlin.concurrent.thread

class MainActivity : Activity() {
    /**
     * Created in onCreate before buildUi runs, so every click handler built there can use it.
     */
    private lateinit var client: RealtimeVoiceClient
    private lateinit var sidecarUrl: EditText
    private lateinit var token: EditText
    private lateinit var pairingCode: EditText
    private lateinit var status: TextView
    private lateinit var transcript: TextView
    private lateinit var orbView: TextView
    /**
     * Starts as Idle, so the first orb tap calls connect. Only render and a pairing failure change
     * it.
     */
    private var latestState: VoiceConnectionState = VoiceConnectionState.Idle

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The snapshot callback is not assumed to run on the main thread. runOnUiThread makes
        // every render touch the views from the UI thread.
        client = RealtimeVoiceClient(this) { snapshot ->
            runOnUiThread { render(snapshot) }
        }
        buildUi()
    }

    override fun onDestroy() {
        // Disconnects before the activity is torn down, so the voice session does not outlive the
        // screen.
        client.disconnect()
        super.onDestroy()
    }

    private fun buildUi() {
        val prefs = getSharedPreferences("friday_voice", Context.MODE_PRIVATE)
        val root = FrameLayout(this)

        // Dimmed portrait background under a dark gradient scrim.
        val backgroundImage = ImageView(this).apply {
            // Finds the drawable by name at runtime with getIdentifier instead of through a
            // compiled resource reference.
            setImageResource(resources.getIdentifier("friday_portrait_bg", "drawable", packageName))
            scaleType = ImageView.ScaleType.CENTER_CROP
            alpha = 0.42f
        }
        root.addView(backgroundImage, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
        ))
        val scrim = View(this).apply {
            background = GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                intArrayOf(0xCC070A12.toInt(), 0xEE0A1020.toInt(), 0xFF070A12.toInt()),
            )
        }
        root.addView(scrim, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
        ))

        val content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
            setPadding(34, 38, 34, 34)
        }

        val title = TextView(this).apply {
            text = "Friday Voice"
            textSize = 30f
            gravity = Gravity.CENTER
            setTextColor(0xFFFFFFFF.toInt())
        }
        val helper = TextView(this).apply {
            text = "Talk naturally. Interrupt anytime."
            gravity = Gravity.CENTER
            setTextColor(0xFF9DB0C8.toInt())
        }
        // The URL and token fields are filled from preferences and start hidden. Only the Settings
        // toggle shows them.
        sidecarUrl = EditText(this).apply {
            setText(prefs.getString("sidecar_url", "http://voice-host.example:18891/"))
            hint = "Voice sidecar URL"
            setTextColor(0xFFFFFFFF.toInt())
            setHintTextColor(0xFF75839A.toInt())
            visibility = View.GONE
        }
        token = EditText(this).apply {
            setText(prefs.getString("token", ""))
            hint = "Optional bearer token"
            setTextColor(0xFFFFFFFF.toInt())
            setHintTextColor(0xFF75839A.toInt())
            visibility = View.GONE
        }
        // The pairing code is never filled from preferences, and saveSettings never stores it. It
        // lasts only while it sits in this field.
        pairingCode = EditText(this).apply {
            hint = "6-digit pairing code"
            setTextColor(0xFFFFFFFF.toInt())
            setHintTextColor(0xFF75839A.toInt())
            visibility = View.GONE
        }
        status = TextView(this).apply {
            text = "Idle"
            textSize = 22f
            gravity = Gravity.CENTER
            setTextColor(0xFF4FD1FF.toInt())
        }
        transcript = TextView(this).apply {
            text = "Tap Start Voice, then just talk to Friday."
            setTextColor(0xFFE8EEF8.toInt())
            textSize = 16f
        }
        orbView = TextView(this).apply {
            text = "Tap to talk"
            textSize = 26f
            gravity = Gravity.CENTER
            setTextColor(0xFFFFFFFF.toInt())
            background = rounded(360, 0xAA0E1B2E.toInt(), 0xFF4FD1FF.toInt(), 3)
            setOnClickListener {
                // Saves the typed URL and token before acting, so a connect uses and keeps the
                // current field values.
                saveSettings(prefs)
                ensureMicPermission()
                // The tap's meaning follows the last rendered state. Idle or Error connects, any
                // active reply interrupts, Listening stops listening (the orb reads "Tap to
                // send"), and Connecting does nothing.
                when (latestState) {
                    VoiceConnectionState.Idle, VoiceConnectionState.Error -> {
                        client.connect(sidecarUrl.text.toString(), token.text.toString())
                    }
                    VoiceConnectionState.Speaking, VoiceConnectionState.Thinking, VoiceConnectionState.UsingTool -> {
                        client.interrupt()
                    }
                    VoiceConnectionState.Listening -> {
                        client.stopListening()
                    }
                    VoiceConnectionState.Connecting -> Unit
                }
            }
        }
        val controls = LinearLayout(this).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
        }
        val settingsButton = button("Settings") {
            val next = if (sidecarUrl.visibility == View.VISIBLE) View.GONE else View.VISIBLE
            sidecarUrl.visibility = next
            token.visibility = next
            pairingCode.visibility = next
        }
        // Starts hidden. It only appears through the Settings toggle below.
        val pairButton = button("Pair") {
            saveSettings(prefs)
            pairWithSidecar(prefs)
        }.apply { visibility = View.GONE }
        // Replaces the click listener that button() set on settingsButton. This toggle, which also
        // shows and hides pairButton, is the one that runs.
        settingsButton.setOnClickListener {
            // Takes the new visibility from the URL field alone, so all four views switch together
            // even if one was out of step.
            val next = if (sidecarUrl.visibility == View.VISIBLE) View.GONE else View.VISIBLE
            sidecarUrl.visibility = next
            token.visibility = next
            pairingCode.visibility = next
            pairButton.visibility = next
        }
        controls.addView(button("Cancel") { client.cancelResponse() })
        controls.addView(button("End") { client.disconnect() })

        content.addView(title)
        content.addView(helper)
        content.addView(settingsButton)
        content.addView(sidecarUrl)
        content.addView(pairingCode)
        content.addView(pairButton)
        content.addView(token)
        // Layout sizes and margins here are raw pixel values, so the 380-by-380 orb size changes
        // with screen density.
        content.addView(orbView, LinearLayout.LayoutParams(380, 380).apply {
            topMargin = 44
            bottomMargin = 28
        })
        content.addView(status)
        val scroll = ScrollView(this).apply {
            background = rounded(34, 0x880A1020.toInt(), 0x44537C95, 1)
            setPadding(24, 20, 24, 20)
            addView(transcript)
        }
        // A height of 0 with weight 1 makes the transcript scroller fill whatever vertical space
        // the title, orb and controls leave over.
        content.addView(scroll, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            0,
            1f,
        ).apply {
            topMargin = 26
            bottomMargin = 18
        })
        content.addView(controls, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
        ).apply { bottomMargin = 34 })
        root.addView(content, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
        ))
        setContentView(root)
    }

    /**
     * Wraps the lambda in a click listener. A later setOnClickListener on the returned Button
     * replaces it.
     */
    private fun button(label: String, action: () -> Unit): Button {
        return Button(this).apply {
            text = label
            setOnClickListener { action() }
        }
    }

    /**
     * The radius and stroke width are pixels, and the colours are packed ARGB ints, as
     * GradientDrawable expects.
     */
    private fun rounded(radius: Int, fill: Int, stroke: Int, strokeWidth: Int): GradientDrawable {
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            cornerRadius = radius.toFloat()
            setColor(fill)
            setStroke(strokeWidth, stroke)
        }
    }

    private fun render(snapshot: VoiceSnapshot) {
        // Stored first, so the next orb tap acts on this snapshot's state even though the text
        // updates follow.
        latestState = snapshot.state
        // Both when expressions cover every VoiceConnectionState. For example, Listening shows
        // "Listening" here and "Listening\nTap to send" on the orb, and the next tap calls
        // stopListening.
        status.text = when (snapshot.state) {
            VoiceConnectionState.Idle -> "Idle"
            VoiceConnectionState.Connecting -> "Connecting"
            VoiceConnectionState.Listening -> "Listening"
            VoiceConnectionState.Speaking -> "Speaking"
            VoiceConnectionState.Thinking -> "Thinking"
            VoiceConnectionState.UsingTool -> "Using a tool / confirmation needed"
            VoiceConnectionState.Error -> "Error"
        }
        orbView.text = when (snapshot.state) {
            VoiceConnectionState.Idle -> "Tap to talk"
            VoiceConnectionState.Connecting -> "Connecting..."
            VoiceConnectionState.Listening -> "Listening\nTap to send"
            VoiceConnectionState.Speaking -> "Speaking\nTap to interrupt"
            VoiceConnectionState.Thinking -> "Thinking\nTap to interrupt"
            VoiceConnectionState.UsingTool -> "Tool action\nTap to interrupt"
            VoiceConnectionState.Error -> "Tap to retry"
        }
        // Rebuilds the whole transcript text on every snapshot instead of appending, so it always
        // shows the current snapshot.
        transcript.text = buildString {
            // A blank transcript shows "(waiting)", and a blank event log shows "No events yet."
            append("You: ").append(snapshot.bossTranscript.ifBlank { "(waiting)" }).append('\n')
            append('\n')
            append("Friday: ").append(snapshot.fridayTranscript.ifBlank { "(waiting)" }).append('\n')
            append('\n')
            append("Status log:").append('\n')
            append(snapshot.eventLog.ifBlank { "No events yet." }).append('\n')
            // The error section appears only when snapshot.error is non-null, and friendlyError
            // may rewrite its text.
            snapshot.error?.let {
                append('\n').append("Error: ").append(friendlyError(it)).append('\n')
            }
        }
    }

    /**
     * Matches on substrings in order, and the auth check runs first. "HTTP 401 Unauthorized" gets
     * the auth hint, and "failed to connect to host" gets the reachability hint. Any other text is
     * returned unchanged.
     */
    private fun friendlyError(message: String): String {
        return when {
            message.contains("401") || message.contains("unauthorized", ignoreCase = true) ->
                "Friday Voice rejected auth. If you are on Tailscale, install the latest APK and leave the token blank. Otherwise tap Settings and Pair."
            message.contains("failed to connect", ignoreCase = true) ->
                "Could not reach the Friday Voice sidecar. Check Tailscale is connected on this phone and Friday Voice is running on Windows."
            else -> message
        }
    }

    private fun saveSettings(prefs: SharedPreferences) {
        // apply() writes the values to the preferences in the background and does not report
        // whether the write succeeded.
        prefs.edit()
            .putString("sidecar_url", sidecarUrl.text.toString())
            .putString("token", token.text.toString())
            .apply()
    }

    private fun pairWithSidecar(prefs: SharedPreferences) {
        status.text = "Pairing"
        transcript.text = "Pairing with Friday Voice sidecar. This is optional on Tailscale."
        // Runs the pairing request off the UI thread. Both outcomes return to the UI thread before
        // any view is touched.
        thread {
            runCatching {
                // The code is trimmed, so spaces typed around it do not reach the server.
                SidecarApi().pair(sidecarUrl.text.toString(), pairingCode.text.toString().trim())
            }.onSuccess { accessToken ->
                runOnUiThread {
                    // Puts the returned token in the field and saves it, so the next connect sends
                    // it. The pairing code is cleared after use.
                    token.setText(accessToken)
                    pairingCode.setText("")
                    saveSettings(prefs)
                    status.text = "Paired"
                    transcript.text = "Friday Voice paired. Tap the orb to talk."
                }
            }.onFailure { err ->
                runOnUiThread {
                    // Sets latestState to Error, so the next orb tap calls connect, which matches
                    // the "Tap to retry" label set here.
                    latestState = VoiceConnectionState.Error
                    status.text = "Pairing failed"
                    orbView.text = "Tap to retry"
                    transcript.text = "Pairing failed: ${err.message}"
                }
            }
        }
    }

    private fun ensureMicPermission() {
        // Asks only when RECORD_AUDIO is not yet granted. The request returns at once, and the
        // user's answer comes later, apart from this tap's handling.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.RECORD_AUDIO), 42)
        }
    }
}
