package ru.alrivia.m

import org.json.JSONObject

/** Строка главного списка: чат (диалог или группа) либо найденный человек. */
sealed class Entry {
    data class Chat(
        val chat: String, val title: String, val groupId: Int, val icon: String?,
        val lastTs: Long, val preview: String, val unread: Int,
    ) : Entry()

    class Person(val user: JSONObject) : Entry()
}
