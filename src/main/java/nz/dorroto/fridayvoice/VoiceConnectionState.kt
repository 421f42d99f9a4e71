/*
 * Lists the phases a voice connection moves through, including error.
 */
package nz.dorroto.fridayvoice

enum class VoiceConnectionState {
  Idle,
  Connecting,
  Listening,
  Thinking,
  Speaking,
  UsingTool,
  Error,
}
