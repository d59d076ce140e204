/*
 * The app's theme: MaterialTheme with the light or dark color scheme built from Color.kt, and the
 * matching QestliExtendedColors provided through LocalQestliColors (read by QestliTheme.colors).
 * Dark is chosen by the caller, from ShopSettings.isDarkMode. The lower-case names are the ones
 * the screens import for Color.kt's colors.
 */
package com.example.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/**
 * These lower-case aliases hold the light-theme constants whatever darkTheme is. A screen that
 * uses statusPaid, statusDue, statusOverdue or statusHighRisk gets the same color in both themes.
 * The theme-aware status colors come only through LocalQestliColors.
 */
val emeraldPrimary = EmeraldPrimary
val goldAccent = GoldAccent
val statusPaid = StatusPaid
val statusDue = StatusDueToday
val statusOverdue = StatusOverdue
/**
 * High risk has no color of its own. It is StatusOverdue, so a high-risk mark and an overdue mark
 * look the same.
 */
val statusHighRisk = StatusOverdue

/**
 * Only the roles listed here are set, and every other role keeps lightColorScheme's default. The
 * error role reuses the overdue status pair, so Material error styling matches the overdue marks.
 */
private val LightColors = lightColorScheme(
    primary = EmeraldPrimary,
    onPrimary = Color.White,
    primaryContainer = EmeraldContainer,
    onPrimaryContainer = OnEmeraldContainer,
    secondary = GoldAccent,
    onSecondary = Color.White,
    secondaryContainer = GoldContainer,
    onSecondaryContainer = OnGoldContainer,
    background = BackgroundLight,
    onBackground = TextPrimaryLight,
    surface = SurfaceLight,
    onSurface = TextPrimaryLight,
    surfaceVariant = SurfaceVariantLight,
    onSurfaceVariant = TextSecondaryLight,
    outline = OutlineLight,
    error = StatusOverdue,
    errorContainer = StatusOverdueContainer
)

/**
 * The dark scheme draws text on primary and secondary fills in BackgroundDark. Its error pair is
 * the dark overdue pair, matching DarkExtendedColors' overdue colors.
 */
private val DarkColors = darkColorScheme(
    primary = EmeraldPrimaryDark,
    onPrimary = BackgroundDark,
    primaryContainer = EmeraldContainerDark,
    onPrimaryContainer = OnEmeraldContainerDark,
    secondary = GoldLight,
    onSecondary = BackgroundDark,
    secondaryContainer = GoldContainerDark,
    onSecondaryContainer = OnGoldContainerDark,
    background = BackgroundDark,
    onBackground = TextPrimaryDark,
    surface = SurfaceDark,
    onSurface = TextPrimaryDark,
    surfaceVariant = SurfaceVariantDark,
    onSurfaceVariant = TextSecondaryDark,
    outline = OutlineDark,
    error = StatusOverdueDark,
    errorContainer = StatusOverdueContainerDark
)

/**
 * These are the colors Material's scheme has no slot for: a container and content pair for each
 * installment status, a messaging pair set from literal values, three hero-gradient stops and a
 * card border. The card border reuses the scheme's outline, so borders and outlines match.
 */
private val LightExtendedColors = QestliExtendedColors(
    isDark = false,
    paidContainer = StatusPaidContainer,
    paidContent = StatusPaid,
    dueTodayContainer = StatusDueTodayContainer,
    dueTodayContent = StatusDueToday,
    overdueContainer = StatusOverdueContainer,
    overdueContent = StatusOverdue,
    partialContainer = StatusPartialContainer,
    partialContent = StatusPartial,
    upcomingContainer = StatusUpcomingContainer,
    upcomingContent = StatusUpcoming,
    whatsappContainer = Color(0xFFDCF8C6),
    whatsappContent = Color(0xFF128C7E),
    heroGradientStart = EmeraldDark,
    heroGradientMid = EmeraldPrimary,
    heroGradientEnd = EmeraldLight,
    cardBorder = OutlineLight
)

/**
 * In the dark set the hero gradient runs EmeraldContainerDark, then EmeraldDark, then
 * EmeraldPrimary. That is the light gradient's emerald names shifted one stop toward the container
 * end.
 */
private val DarkExtendedColors = QestliExtendedColors(
    isDark = true,
    paidContainer = StatusPaidContainerDark,
    paidContent = StatusPaidDark,
    dueTodayContainer = StatusDueTodayContainerDark,
    dueTodayContent = StatusDueTodayDark,
    overdueContainer = StatusOverdueContainerDark,
    overdueContent = StatusOverdueDark,
    partialContainer = StatusPartialContainerDark,
    partialContent = StatusPartialDark,
    upcomingContainer = StatusUpcomingContainerDark,
    upcomingContent = StatusUpcomingDark,
    whatsappContainer = Color(0xFF133A2E),
    whatsappContent = Color(0xFF25D366),
    heroGradientStart = EmeraldContainerDark,
    heroGradientMid = EmeraldDark,
    heroGradientEnd = EmeraldPrimary,
    cardBorder = OutlineDark
)

/**
 * The default is the light set, so content composed outside QestliAppTheme reads light extended
 * colors even in dark mode. As a static local, a new provided value recomposes everything under
 * the provider.
 */
val LocalQestliColors = staticCompositionLocalOf { LightExtendedColors }

/**
 * darkTheme defaults to false. A caller that passes nothing, such as a test wrapping one screen,
 * gets the light theme.
 */
@Composable
fun QestliAppTheme(
    darkTheme: Boolean = false,
    content: @Composable () -> Unit
) {
    // One darkTheme flag picks both the extended set and the Material scheme, so the two always
    // match. The provider wraps MaterialTheme, so content sees both.
    CompositionLocalProvider(
        LocalQestliColors provides if (darkTheme) DarkExtendedColors else LightExtendedColors
    ) {
        // Only colorScheme is given, so typography and shapes are MaterialTheme's defaults.
        MaterialTheme(
            colorScheme = if (darkTheme) DarkColors else LightColors,
            content = content
        )
    }
}
