package ir.ellaro.car

// "session" shows every session, "daily" once per day, any other frequency only until first seen.
fun messageVisible(active: Boolean, starts: Long, ends: Long, epoch: Long, frequency: String, seen: String, today: String, shownThisSession: Boolean) =
    active && starts <= epoch && (ends == 0L || ends > epoch) && !shownThisSession && seen != "never" &&
        (frequency == "session" || if (frequency == "daily") seen != today else seen.isEmpty())
