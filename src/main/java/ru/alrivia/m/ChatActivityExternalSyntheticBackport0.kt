/*
 * Declares an empty class with no members, constructor or behavior.
 */
package ru.alrivia.m

class ChatActivityExternalSyntheticBackport0
