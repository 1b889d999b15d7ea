/*
 * Fetches the group's JSON object, turning any network or parsing failure into null.
 */
package ru.alrivia.m

import org.json.JSONObject

fun ChatActivity.loadGroupInfo(info: RoomInfo): JSONObject? = runCatching {
        Net.get("/groups/${info.groupId}").getJSONObject("group")
    }.getOrNull()
