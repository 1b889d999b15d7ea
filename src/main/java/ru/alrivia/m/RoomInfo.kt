package ru.alrivia.m

/** Комната (секция группы) из каталога /rooms. */
data class RoomInfo(
    val jid: String, val groupId: Int, val group: String, val sectionId: Int, val section: String,
    val icon: String, val isDefault: Boolean, val title: String, val position: Int,
)
