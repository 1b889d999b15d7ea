/*
 * Requests a one-row page of this chat; true when that page is empty.
 */
package ru.alrivia.m

fun ChatActivity.openIsEmpty(): Boolean =
                    Hub.store.page(listOf(chat), limit = 1).isEmpty()
