/*
 * Reads members_count from the fetched group; missing field or failed request yields 0.
 */
package ru.alrivia.m

fun ChatActivity.memberCount(info: RoomInfo): Int = runCatching {
                Net.get("/groups/${info.groupId}").getJSONObject("group").optInt("members_count")
            }.getOrDefault(0)
