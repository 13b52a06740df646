/*
 * Enumerates three values, SYNCED, PENDING and FAILED, with no other members.
 */
package app.dravato.domain.model

enum class SyncState {
  SYNCED,
  PENDING,
  FAILED,
}
