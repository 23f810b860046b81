package com.ellevik.mangochat.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.ellevik.mangochat.ui.theme.MangoDark
import com.ellevik.mangochat.ui.theme.MangoGreen
import com.ellevik.mangochat.ui.theme.MangoOrange
import com.ellevik.mangochat.ui.theme.MangoOrangeDark

/** Theme colours dark enough for a white initial. */
private val avatarColors = listOf(MangoOrange, MangoOrangeDark, MangoGreen, MangoDark)

/**
 * Round avatar: the picture at [avatarUrl], or when it is blank the name's first letter on a
 * colour picked by the name, so one name always gets the same colour.
 */
@Composable
fun UserAvatar(name: String, avatarUrl: String, size: Dp) {
    if (avatarUrl.isNotBlank()) {
        AsyncImage(
            model = avatarUrl,
            contentDescription = name,
            contentScale = ContentScale.Crop,
            modifier = Modifier.size(size).clip(CircleShape),
        )
    } else {
        Box(
            modifier = Modifier
                .size(size)
                .background(avatarColors[Math.floorMod(name.hashCode(), avatarColors.size)], CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                name.trim().firstOrNull()?.uppercase() ?: "?",
                color = Color.White,
                fontSize = (size.value * 0.42f).sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}
