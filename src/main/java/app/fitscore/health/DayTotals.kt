package app.fitscore.health

/** Activity totals for one date. */
data class DayTotals(
    val date: String,
    val steps: Long,
    val distanceM: Double?,
    val activeKcal: Double?,
    val activeMinutes: Long?,
)
