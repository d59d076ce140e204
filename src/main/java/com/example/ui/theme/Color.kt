/*
 * Defines fixed, fully opaque Compose colors as top-level constants, grouped into emerald brand,
 * gold accent, five payment-status pairs and neutral surface and text tones, each with a dark-mode
 * value. Nothing here picks between light and dark.
 */
package com.example.ui.theme

import androidx.compose.ui.graphics.Color

// ─── Palette ─────────────────────────────────────────────────────────────────

val EmeraldPrimary = Color(0xFF0E6B52)
/**
 * Each value is written as 0xAARRGGBB, so the leading FF keeps every color fully opaque.
 */
val EmeraldLight = Color(0xFF188869)
val EmeraldDark = Color(0xFF0A4F3C)
val EmeraldContainer = Color(0xFFD9F2E8)
val OnEmeraldContainer = Color(0xFF073B2D)

/**
 * Dark-mode counterparts reuse the name plus a Dark suffix, so a theme switch must swap each
 * constant for its twin.
 */
val EmeraldPrimaryDark = Color(0xFF34B88E)
val EmeraldContainerDark = Color(0xFF133A2E)
val OnEmeraldContainerDark = Color(0xFFB8F0DB)

val GoldAccent = Color(0xFFC27816)
val GoldLight = Color(0xFFE5A94E)
val GoldContainer = Color(0xFFFEF1D6)
val OnGoldContainer = Color(0xFF6B3E07)

val GoldContainerDark = Color(0xFF3A2A12)
val OnGoldContainerDark = Color(0xFFF9D99B)

/**
 * Every status comes as a content color plus a Container background, so both halves should change
 * together.
 */
val StatusPaid = Color(0xFF0D8A5F)
val StatusPaidContainer = Color(0xFFDCF5EA)
val StatusDueToday = Color(0xFFC47A12)
val StatusDueTodayContainer = Color(0xFFFEF3DC)
val StatusOverdue = Color(0xFFC93B3B)
val StatusOverdueContainer = Color(0xFFFDE8E8)
val StatusPartial = Color(0xFF126E9C)
val StatusPartialContainer = Color(0xFFE2F1FC)
/**
 * Shares its value with TextSecondaryLight, but editing one does not move the other.
 */
val StatusUpcoming = Color(0xFF53645C)
val StatusUpcomingContainer = Color(0xFFECF1EE)

val StatusPaidDark = Color(0xFF6EE7B7)
val StatusPaidContainerDark = Color(0xFF143629)
val StatusDueTodayDark = Color(0xFFFCD37D)
val StatusDueTodayContainerDark = Color(0xFF362814)
val StatusOverdueDark = Color(0xFFFCA5A5)
val StatusOverdueContainerDark = Color(0xFF3A191C)
val StatusPartialDark = Color(0xFF7DD3FC)
val StatusPartialContainerDark = Color(0xFF152D3F)
val StatusUpcomingDark = Color(0xFFA7B7AF)
val StatusUpcomingContainerDark = Color(0xFF232D28)

val BackgroundLight = Color(0xFFF3F6F4)
val SurfaceLight = Color(0xFFFCFDFC)
val SurfaceVariantLight = Color(0xFFE8EFEA)
val OutlineLight = Color(0xFFD6E0DA)
val TextPrimaryLight = Color(0xFF17221D)
val TextSecondaryLight = Color(0xFF53645C)

// ─── Dark Mode Palette ───────────────────────────────────────────────────────

val BackgroundDark = Color(0xFF111614)
val SurfaceDark = Color(0xFF19211E)
val SurfaceVariantDark = Color(0xFF232E29)
val OutlineDark = Color(0xFF314039)
val TextPrimaryDark = Color(0xFFE6ECE9)
val TextSecondaryDark = Color(0xFF9DB0A7)
