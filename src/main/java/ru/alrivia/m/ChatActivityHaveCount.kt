/*
 * Counts the rows of chat c in one page requested with limit plus one.
 */
package ru.alrivia.m

fun ChatActivity.haveCount(c: String): Int =
                    Hub.store.page(listOf(c), limit = limit + 1).size
