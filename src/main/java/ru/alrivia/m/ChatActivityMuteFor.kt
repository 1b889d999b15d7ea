/*
 * Mutes this chat for the given minutes, wrapping any thrown exception in Result.
 */
package ru.alrivia.m

fun ChatActivity.muteFor(minutes: Int): Result<Unit> =
        runCatching { Muted.set(this, chat, minutes) }
