/*
 * Carries one realtime session's model, socket URL, client secret and optional expiry.
 */
package nz.dorroto.fridayvoice

data class RealtimeSession(
  val model: String,
  val websocketUrl: String,
  val clientSecret: String,
  val expiresAtEpochSeconds: Long?,
)
