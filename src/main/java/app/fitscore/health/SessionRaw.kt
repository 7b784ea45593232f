/*
 * Immutable record of one exercise session; distanceM and kcal may be null.
 */
package app.fitscore.health

import java.time.Instant

data class SessionRaw(
    val id: String,
    val exerciseType: String,
    val start: Instant,
    val end: Instant,
    val distanceM: Double?,
    val kcal: Double?
)
