/*
 * The rules of the automatic backup: when the next daily run is due, what a new backup file is
 * called and which older automatic backups in the folder are deleted after a run. Only names this
 * policy makes (PREFIX ... SUFFIX) are ever picked for deletion, so other files in the folder stay.
 * Names hold the date and time in sortable form, so the newest sort last.
 */
package com.example

import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

object AutoBackupPolicy {
    const val PREFIX = "Qestli-auto-"
    const val SUFFIX = ".json"

    // عدد النسخ التلقائية اللي بتفضل في الفولدر.
    const val KEEP = 7

    private val NAME_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss")

    /** The first moment after [now] at hour:minute local time, in epoch milliseconds. */
    fun nextRunTime(now: Long, hour: Int, minute: Int): Long {
        val zone = ZoneId.systemDefault()
        val current = Instant.ofEpochMilli(now).atZone(zone)
        var next = current.toLocalDate().atTime(hour, minute).atZone(zone)
        if (!next.isAfter(current)) next = current.toLocalDate().plusDays(1).atTime(hour, minute).atZone(zone)
        return next.toInstant().toEpochMilli()
    }

    /** e.g. Qestli-auto-2026-01-31_00-15-02.json */
    fun fileName(): String = PREFIX + LocalDateTime.now().format(NAME_TIME) + SUFFIX

    /** The automatic backups among [names] beyond the newest KEEP. */
    fun namesToDelete(names: List<String>): List<String> =
        names.filter { it.startsWith(PREFIX) && it.endsWith(SUFFIX) }.sortedDescending().drop(KEEP)
}
