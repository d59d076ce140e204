/*
 * Computes trial limits from license terms by comparing the days elapsed since activation and the
 * customer count against their caps. The result holds the remaining allowance, the block flags and
 * a message, and bannerText turns that state into banner text. A permanent license is never a
 * trial, and a cap of zero or less means that axis has no limit. Callers turn timestamps into day
 * numbers with epochDay before calling state.
 */
package com.example

/** حدود النسخة التجريبية: المدة وعدد العملاء. */
object TrialPolicy {

    const val MILLIS_PER_DAY = 24L * 60 * 60 * 1000

    /** رقم اليوم منذ بداية الحقبة، بعد إضافة فرق المنطقة الزمنية. */
    fun epochDay(millis: Long, zoneOffsetMillis: Int): Long =
        Math.floorDiv(millis + zoneOffsetMillis, MILLIS_PER_DAY)

    data class State(
        val isTrial: Boolean,
        val blocked: Boolean,
        /** انتهت المدة الزمنية. */
        val blockedByTime: Boolean,
        val blockedByCustomers: Boolean,
        val daysLeft: Int?,
        val customersLeft: Int?,
        val message: String?
    )

    fun state(
        terms: LicenseTerms,
        activatedEpochDay: Long,
        todayEpochDay: Long,
        customerCount: Int
    ): State {
        if (terms.permanent) {
            return State(false, false, false, false, null, null, null)
        }
        // Clamped at zero, so a today earlier than the activation day counts as zero elapsed days.
        val elapsedDays = (todayEpochDay - activatedEpochDay).coerceAtLeast(0)
        val daysLeft = if (terms.days > 0) {
            (terms.days - elapsedDays).coerceAtLeast(0).toInt()
        } else {
            null
        }
        val customersLeft = if (terms.maxCustomers > 0) {
            (terms.maxCustomers - customerCount).coerceAtLeast(0)
        } else {
            null
        }
        // With days = 7 and activation on day 100, day 107 gives elapsedDays 7, so the trial is
        // expired and daysLeft is 0.
        val expired = terms.days > 0 && elapsedDays >= terms.days
        val fullCustomers = terms.maxCustomers > 0 && customerCount >= terms.maxCustomers
        val both = expired && fullCustomers
        val message = when {
            both ->
                "خلصت مدة النسخة التجريبية ووصلت لحد العملاء. كل البيانات موجودة، " +
                    "والبرنامج شغال للعرض والتقارير بس. للتفعيل الدائم كلم صاحب البرنامج."
            expired ->
                "خلصت مدة النسخة التجريبية. كل البيانات موجودة، والبرنامج شغال " +
                    "للعرض والتقارير بس. للتفعيل الدائم كلم صاحب البرنامج."
            fullCustomers ->
                "النسخة التجريبية وصلت لحد العملاء المسموح. كل البيانات موجودة، " +
                    "والبرنامج شغال للعرض والتقارير بس. للتفعيل الدائم كلم صاحب البرنامج."
            else -> null
        }
        return State(
            isTrial = true,
            blocked = expired || fullCustomers,
            blockedByTime = expired,
            blockedByCustomers = fullCustomers,
            daysLeft = daysLeft,
            customersLeft = customersLeft,
            message = message
        )
    }

    /** نص الشريط أثناء التجربة. */
    fun bannerText(state: State): String? {
        if (!state.isTrial) return null
        // A blocked trial shows only its block message instead of the counters.
        if (state.blocked) return state.message
        val parts = buildList {
            add("نسخة تجريبية")
            state.daysLeft?.let { add("فاضل $it يوم") }
            state.customersLeft?.let { add("فاضل $it عميل") }
        }
        // For example, daysLeft 3 with no customer cap gives the trial label and the days part
        // joined by a dash.
        return parts.joinToString(" — ")
    }
}
