/*
 * Pins the Egyptian-pound formatting in ArabicFormatters and the amountToText helper. Figures are
 * grouped with at most two decimals and trailing zeros dropped, and amounts are spelled out in
 * Arabic words with pounds and piasters.
 */
package com.example.ui.components

import org.junit.Assert.assertEquals
import org.junit.Test

class ArabicFormattersTest {

    @Test
    fun moneyIsGroupedWithAtMostTwoDecimals() {
        assertEquals("1,250 ج.م", ArabicFormatters.formatEgp(1250.0))
        // 1250.505 comes out as .51, rounded up at the second decimal.
        assertEquals("1,250.51 ج.م", ArabicFormatters.formatEgp(1250.505))
        assertEquals("-3.5 ج.م", ArabicFormatters.formatEgp(-3.5))
        assertEquals("0 ج.م", ArabicFormatters.formatEgp(0.0))
        // amountToText prints the bare number with no grouping or currency and drops a trailing
        // .0.
        assertEquals("1500.25", amountToText(1500.25))
        assertEquals("300", amountToText(300.0))
    }

    @Test
    fun amountsInWordsFollowArabicCountingRules() {
        assertEquals("صفر جنيه مصري لا غير", ArabicFormatters.numberToArabicWords(0.0))
        assertEquals("ألف وخمسمائة جنيه مصري وخمسة وعشرون قرشاً لا غير", ArabicFormatters.numberToArabicWords(1500.25))
        assertEquals("ألفان وواحد جنيه مصري لا غير", ArabicFormatters.numberToArabicWords(2001.0))
        assertEquals("ثلاثة آلاف ومائتان واثنا عشر جنيه مصري لا غير", ArabicFormatters.numberToArabicWords(3212.0))
        assertEquals("أحد عشر ألف جنيه مصري لا غير", ArabicFormatters.numberToArabicWords(11000.0))
        assertEquals("مليون ومائة ألف جنيه مصري لا غير", ArabicFormatters.numberToArabicWords(1_100_000.0))
        // 99.994 rounds down to 99 piasters. 99.996 rounds to 100.00 and carries into a whole
        // hundred pounds with no piaster part.
        assertEquals("تسعة وتسعون جنيه مصري وتسعة وتسعون قرشاً لا غير", ArabicFormatters.numberToArabicWords(99.994))
        assertEquals("مائة جنيه مصري لا غير", ArabicFormatters.numberToArabicWords(99.996))
    }
}
