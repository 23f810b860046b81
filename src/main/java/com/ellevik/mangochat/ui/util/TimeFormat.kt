/*
 * Formats ISO-8601 instants as an HH:mm time or a dd.MM.yyyy date in the device's zone, and
 * returns an empty string when the input can't be parsed.
 */
package com.ellevik.mangochat.ui.util

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * The zone is fixed when this formatter is initialised.
 */
private val timeFormatter = DateTimeFormatter.ofPattern("HH:mm")
    .withZone(ZoneId.systemDefault())

private val dateFormatter = DateTimeFormatter.ofPattern("dd.MM.yyyy")
    .withZone(ZoneId.systemDefault())

fun formatTime(iso: String): String = try {
    timeFormatter.format(Instant.parse(iso))
} catch (e: Exception) {
    ""
}

fun formatDate(iso: String): String = try {
    dateFormatter.format(Instant.parse(iso))
} catch (e: Exception) {
    ""
}
