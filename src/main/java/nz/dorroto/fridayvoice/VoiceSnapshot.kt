/*
 * Immutable voice status: connection state, both transcripts, event log, optional error.
 */
package nz.dorroto.fridayvoice

data class VoiceSnapshot(
  val state: VoiceConnectionState = VoiceConnectionState.Idle,
  val bossTranscript: String = "",
  val fridayTranscript: String = "",
  val eventLog: String = "",
  val error: String? = null,
)
