/*
 * Brand colours for the app; incoming chat bubbles reuse the orange and outgoing ones use a pale
 * grey.
 */
package com.ellevik.mangochat.ui.theme

import androidx.compose.ui.graphics.Color

val MangoOrange = Color(0xFFFF6A00)
val MangoOrangeDark = Color(0xFFE05C00)
val MangoYellow = Color(0xFFFFB020)
val MangoGreen = Color(0xFF2EAA3F)
val MangoDark = Color(0xFF212121)
val ChatBubbleIn = MangoOrange
val ChatBubbleOut = Color(0xFFF0F0F2)
