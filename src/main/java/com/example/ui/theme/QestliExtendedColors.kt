package com.example.ui.theme

import androidx.compose.ui.graphics.Color

// ─── Extended Color Data Class ───────────────────────────────────────────────

data class QestliExtendedColors(
    val isDark: Boolean,

    // Status color pairs — (container, content)
    val paidContainer: Color,
    val paidContent: Color,
    val dueTodayContainer: Color,
    val dueTodayContent: Color,
    val overdueContainer: Color,
    val overdueContent: Color,
    val partialContainer: Color,
    val partialContent: Color,
    val upcomingContainer: Color,
    val upcomingContent: Color,

    // WhatsApp action
    val whatsappContainer: Color,
    val whatsappContent: Color,

    // Gradients
    val heroGradientStart: Color,
    val heroGradientMid: Color,
    val heroGradientEnd: Color,

    // Card border
    val cardBorder: Color
)
