/*
 * Returns the pairs produced by chatTargets() without changing them.
 */
package ru.alrivia.m

fun ChatActivity.forwardTargets(): List<Pair<String, String>> =
            chatTargets()
