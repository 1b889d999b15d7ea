/*
 * Returns Hub.loadOlder's integer result for chat c unchanged.
 */
package ru.alrivia.m

fun ChatActivity.archiveCount(c: String): Int =
                        Hub.loadOlder(c)
