package ru.alrivia.m

/**
 * Asks for exactly limit rows, without the extra probe row haveCount adds.
 */
fun ChatActivity.reloadMessages(c: String): List<Msg> =
                Hub.store.page(listOf(c), limit = limit)
