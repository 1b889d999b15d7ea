/*
 * Gives Hub's last-seen value for this activity's chat, or null.
 */
package ru.alrivia.m

fun ChatActivity.lastSeenAt(): Long? =
                                    Hub.lastSeen(chat)
