/*
 * Builds the games' Compose theme from private palette constants: a dark and a light Material
 * color scheme, one shared typography, and a set of board colors delivered through the static
 * CompositionLocal LocalExtra. TemaJuegos picks the scheme and the matching board colors from
 * `oscuro`, which defaults to the system dark-mode setting. After each composition it paints the
 * status and navigation bars with the scheme background. It then wraps the content in LocalExtra
 * and MaterialTheme. Coordenada and Regla are standalone styles outside the Typography, so callers
 * reference them directly.
 */
package com.dorvoto.juegos.diseno

import android.app.Activity
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat

// Base de colores: negro azulado con acento latón.
private val NocheHonda = Color(0xFF0A141F)
private val NocheAlta = Color(0xFF122234)
private val NocheMasAlta = Color(0xFF1B3149)
private val Espuma = Color(0xFFEAF2F8)
private val EspumaSuave = Color(0xFF93A9BE)
private val Laton = Color(0xFFE8A33D)
private val LatonHondo = Color(0xFF5C3F12)
private val Turquesa = Color(0xFF3FBFA8)
private val TurquesaHondo = Color(0xFF0C3F38)
private val Coral = Color(0xFFF2685F)
private val CoralHondo = Color(0xFF4E1512)
private val BordeNoche = Color(0xFF25405C)

// Base clara: papel, tinta azul profundo.
private val Papel = Color(0xFFF2F6FA)
private val PapelHondo = Color(0xFFE3EBF3)
private val TintaMar = Color(0xFF0C1F30)
private val TintaMarSuave = Color(0xFF56728C)
private val LatonDia = Color(0xFFB0741A)
private val LatonDiaSuave = Color(0xFFFBEBD2)
private val TurquesaDia = Color(0xFF0B7A69)
private val TurquesaDiaSuave = Color(0xFFD3F0EA)
private val CoralDia = Color(0xFFC0392F)
private val CoralDiaSuave = Color(0xFFFBE0DD)
private val BordeDia = Color(0xFFCBD9E6)

/**
 * Roles not named here keep darkColorScheme defaults. Background and surface share NocheHonda, and
 * container surfaces step up through NocheAlta and NocheMasAlta.
 */
private val esquemaOscuro = darkColorScheme(
    primary = Laton,
    onPrimary = Color(0xFF2A1B02),
    primaryContainer = LatonHondo,
    onPrimaryContainer = Color(0xFFFBE3BC),

    secondary = Turquesa,
    onSecondary = Color(0xFF00201B),
    secondaryContainer = TurquesaHondo,
    onSecondaryContainer = Color(0xFFB8EDE3),

    tertiary = Color(0xFF7FB2E8),

    error = Coral,
    onError = Color(0xFF3D0B08),
    errorContainer = CoralHondo,
    onErrorContainer = Color(0xFFFFD9D5),

    background = NocheHonda,
    onBackground = Espuma,
    surface = NocheHonda,
    onSurface = Espuma,
    surfaceVariant = NocheAlta,
    onSurfaceVariant = EspumaSuave,
    surfaceContainer = NocheAlta,
    surfaceContainerHigh = NocheMasAlta,
    outline = Color(0xFF3B5A7A),
    outlineVariant = BordeNoche,
)

/**
 * Mirrors the dark scheme role by role with day tones. Roles left out take lightColorScheme
 * defaults.
 */
private val esquemaClaro = lightColorScheme(
    primary = LatonDia,
    onPrimary = Color(0xFFFFFDFA),
    primaryContainer = LatonDiaSuave,
    onPrimaryContainer = Color(0xFF432A00),

    secondary = TurquesaDia,
    onSecondary = Color(0xFFFFFFFF),
    secondaryContainer = TurquesaDiaSuave,
    onSecondaryContainer = Color(0xFF00251F),

    tertiary = Color(0xFF1D5E9E),

    error = CoralDia,
    onError = Color(0xFFFFFFFF),
    errorContainer = CoralDiaSuave,
    onErrorContainer = Color(0xFF48100B),

    background = Papel,
    onBackground = TintaMar,
    surface = Papel,
    onSurface = TintaMar,
    surfaceVariant = PapelHondo,
    onSurfaceVariant = TintaMarSuave,
    surfaceContainer = Color(0xFFFAFCFE),
    surfaceContainerHigh = PapelHondo,
    outline = Color(0xFF9DB2C6),
    outlineVariant = BordeDia,
)

/**
 * Being static, a change in the provided value recomposes the whole subtree instead of tracking
 * individual reads. The factory runs only when no provider sits above the reader, such as a
 * composable rendered outside TemaJuegos.
 */
val LocalExtra = staticCompositionLocalOf {
    // This fallback matches the dark set built in TemaJuegos except for agua and casco, so content
    // outside the provider sees slightly different tones for those two.
    ColoresExtra(
        mar = Color(0xFF16304A),
        agua = Color(0xFF0E1B28),
        tocado = Coral,
        hundido = Color(0xFF8E2A24),
        casco = Color(0xFF54707F),
        tenue = EspumaSuave,
        bien = Turquesa,
    )
}

/**
 * Styles not set here, such as bodySmall or displaySmall, keep the Material 3 defaults.
 */
private val tipografia = Typography(
    displayLarge = TextStyle(
        fontWeight = FontWeight.Bold,
        fontSize = 40.sp,
        lineHeight = 46.sp,
        letterSpacing = (-0.5).sp,
    ),
    displayMedium = TextStyle(
        fontWeight = FontWeight.Bold,
        fontSize = 32.sp,
        lineHeight = 38.sp,
        letterSpacing = (-0.3).sp,
    ),
    headlineMedium = TextStyle(
        fontWeight = FontWeight.Bold,
        fontSize = 25.sp,
        lineHeight = 31.sp,
    ),
    titleLarge = TextStyle(
        fontWeight = FontWeight.SemiBold,
        fontSize = 20.sp,
        lineHeight = 26.sp,
    ),
    titleMedium = TextStyle(
        fontWeight = FontWeight.SemiBold,
        fontSize = 17.sp,
        lineHeight = 23.sp,
    ),
    bodyLarge = TextStyle(
        fontSize = 17.sp,
        lineHeight = 25.sp,
    ),
    bodyMedium = TextStyle(
        fontSize = 15.sp,
        lineHeight = 22.sp,
    ),
    labelLarge = TextStyle(
        fontWeight = FontWeight.SemiBold,
        fontSize = 16.sp,
        lineHeight = 20.sp,
        letterSpacing = 0.2.sp,
    ),
    labelMedium = TextStyle(
        fontWeight = FontWeight.Medium,
        fontSize = 13.sp,
        lineHeight = 17.sp,
        letterSpacing = 0.6.sp,
    ),
)

/** Coordenadas del tablero (A1, B7): aire entre letra y número. */
val Coordenada = TextStyle(
    fontWeight = FontWeight.Bold,
    fontSize = 34.sp,
    lineHeight = 38.sp,
    letterSpacing = 1.sp,
)

/** Letras/números de la regla del tablero. */
val Regla = TextStyle(
    fontWeight = FontWeight.Medium,
    fontSize = 11.sp,
    lineHeight = 12.sp,
    letterSpacing = 0.3.sp,
)

/**
 * Tema de los juegos. Respeta el modo claro/oscuro del sistema y
 * coloriza las barras del sistema con el fondo del esquema.
 */
@Composable
fun TemaJuegos(
    oscuro: Boolean = isSystemInDarkTheme(),
    contenido: @Composable () -> Unit,
) {
    // Passing `oscuro` explicitly overrides the system setting, so a caller can force either mode.
    val esquema = if (oscuro) esquemaOscuro else esquemaClaro

    // The board's state colors reuse the scheme's palette. Tocado equals the scheme's error color
    // and bien equals secondary in both modes, so hits and successes read the same on the board
    // and in Material components.
    val extra = if (oscuro) {
        ColoresExtra(
            mar = Color(0xFF16304A),
            agua = Color(0xFF0C1926),
            tocado = Coral,
            hundido = Color(0xFF8E2A24),
            casco = Color(0xFF5B7B92),
            tenue = EspumaSuave,
            bien = Turquesa,
        )
    } else {
        // The light set uses darker day tints for tocado, tenue and bien so they stay readable on
        // the pale Papel background.
        ColoresExtra(
            mar = Color(0xFFCFE0EE),
            agua = Color(0xFFEDF3F8),
            tocado = CoralDia,
            hundido = Color(0xFF7E1F17),
            casco = Color(0xFF7691A8),
            tenue = TintaMarSuave,
            bien = TurquesaDia,
        )
    }

    // Reading LocalView ties the window work to the view that hosts this composition.
    val vista = LocalView.current
    // In an IDE preview the view is in edit mode and its context is not an Activity, so the window
    // changes are skipped there.
    if (!vista.isInEditMode) {
        // SideEffect runs after every successful composition, so the bar colors follow a switch
        // between light and dark.
        SideEffect {
            // Requires the view's context to be the Activity itself; any other context type makes
            // this cast throw.
            val ventana = (vista.context as Activity).window
            ventana.statusBarColor = esquema.background.toArgb()
            ventana.navigationBarColor = esquema.background.toArgb()
            val controlador = WindowCompat.getInsetsController(ventana, vista)
            // Light-appearance bars draw dark icons, so they are turned on only for the light
            // scheme, where the background is pale.
            controlador.isAppearanceLightStatusBars = !oscuro
            controlador.isAppearanceLightNavigationBars = !oscuro
        }
    }

    // The provider wraps MaterialTheme, so LocalExtra is visible to all content alongside the
    // Material colors.
    CompositionLocalProvider(LocalExtra provides extra) {
        MaterialTheme(
            colorScheme = esquema,
            typography = tipografia,
            content = contenido,
        )
    }
}
