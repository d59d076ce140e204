/*
 * Formats money, dates and amounts in words for the Arabic interface and the PDFs, and opens the
 * dialer, WhatsApp or the share sheet for a phone number or a text. Money is shown with grouped
 * Western digits, at most two decimals and the pound sign "ج.م"; dates as day/month/year.
 */
package com.example.ui.components

import android.content.Context
import android.content.Intent
import android.net.Uri
import java.math.RoundingMode
import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToLong

object ArabicFormatters {

    /**
     * 1250.5 gives "1,250.5 ج.م" and 1250.0 gives "1,250 ج.م"; halves of a piaster round up.
     */
    fun formatEgp(amount: Double): String {
        val format = DecimalFormat("#,##0.##", DecimalFormatSymbols(Locale.ENGLISH))
        format.roundingMode = RoundingMode.HALF_UP
        return "${format.format(amount)} ج.م"
    }

    fun formatDate(millis: Long): String =
        SimpleDateFormat("dd/MM/yyyy", Locale.ENGLISH).format(Date(millis))

    fun formatDateTime(millis: Long): String =
        SimpleDateFormat("dd/MM/yyyy hh:mm a", Locale.ENGLISH).format(Date(millis))
            .replace("AM", "ص").replace("PM", "م")

    private val ones = listOf(
        "", "واحد", "اثنان", "ثلاثة", "أربعة", "خمسة", "ستة", "سبعة", "ثمانية", "تسعة", "عشرة",
        "أحد عشر", "اثنا عشر", "ثلاثة عشر", "أربعة عشر", "خمسة عشر", "ستة عشر", "سبعة عشر",
        "ثمانية عشر", "تسعة عشر"
    )
    private val tens = listOf(
        "", "", "عشرون", "ثلاثون", "أربعون", "خمسون", "ستون", "سبعون", "ثمانون", "تسعون"
    )
    private val hundreds = listOf(
        "", "مائة", "مائتان", "ثلاثمائة", "أربعمائة", "خمسمائة", "ستمائة", "سبعمائة", "ثمانمائة", "تسعمائة"
    )

    /** 1..999 in words. */
    private fun belowThousand(n: Int): String {
        val parts = mutableListOf<String>()
        if (n >= 100) parts.add(hundreds[n / 100])
        val rest = n % 100
        when {
            rest == 0 -> {}
            rest < 20 -> parts.add(ones[rest])
            rest % 10 == 0 -> parts.add(tens[rest / 10])
            else -> parts.add("${ones[rest % 10]} و${tens[rest / 10]}")
        }
        return parts.joinToString(" و")
    }

    /** A count of a scale word: one, two, three to ten (plural) or more. */
    private fun scaled(n: Int, one: String, two: String, plural: String): String = when (n) {
        1 -> one
        2 -> two
        in 3..10 -> "${belowThousand(n)} $plural"
        else -> "${belowThousand(n)} $one"
    }

    private fun wholeToWords(value: Long): String {
        if (value == 0L) return "صفر"
        val parts = mutableListOf<String>()
        val billions = (value / 1_000_000_000L).toInt()
        val millions = ((value / 1_000_000L) % 1000).toInt()
        val thousands = ((value / 1000L) % 1000).toInt()
        val rest = (value % 1000).toInt()
        if (billions > 0) parts.add(scaled(billions, "مليار", "ملياران", "مليارات"))
        if (millions > 0) parts.add(scaled(millions, "مليون", "مليونان", "ملايين"))
        if (thousands > 0) parts.add(scaled(thousands, "ألف", "ألفان", "آلاف"))
        if (rest > 0) parts.add(belowThousand(rest))
        return parts.joinToString(" و")
    }

    /**
     * The amount in Egyptian pounds and piasters, for receipts:
     * 1500.25 gives "ألف وخمسمائة جنيه مصري وخمسة وعشرون قرشاً لا غير".
     */
    fun numberToArabicWords(amount: Double): String {
        val totalPiasters = (abs(amount) * 100).roundToLong()
        val pounds = totalPiasters / 100
        val piasters = (totalPiasters % 100).toInt()
        val sb = StringBuilder()
        if (amount < 0 && totalPiasters > 0) sb.append("سالب ")
        sb.append(wholeToWords(pounds)).append(" جنيه مصري")
        if (piasters > 0) sb.append(" و").append(belowThousand(piasters)).append(" قرشاً")
        sb.append(" لا غير")
        return sb.toString()
    }

    fun launchDialer(context: Context, phone: String) {
        val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$phone"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(intent)
        } catch (_: Exception) { }
    }

    /**
     * Opens a WhatsApp chat with the number and the message typed in. A local Egyptian number
     * (leading 0) gets the country code 20.
     */
    fun launchWhatsApp(context: Context, phone: String, message: String) {
        val digits = phone.filter { it.isDigit() }
        val number = if (digits.startsWith("0")) "2$digits" else digits
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/$number?text=${Uri.encode(message)}"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(intent)
        } catch (_: Exception) { }
    }

    fun shareText(context: Context, title: String, text: String) {
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_SUBJECT, title)
            putExtra(Intent.EXTRA_TEXT, text)
        }
        try {
            context.startActivity(Intent.createChooser(intent, title).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (_: Exception) { }
    }
}
