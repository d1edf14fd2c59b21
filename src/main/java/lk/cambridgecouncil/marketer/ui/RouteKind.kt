package lk.cambridgecouncil.marketer.ui

import androidx.compose.ui.graphics.Color

// Disc background, disc foreground and bar colours for a route.
internal data class RouteKind(val discBg: Color, val discFg: Color, val bar: Color)
