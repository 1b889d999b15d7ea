/*
 * Posts section_id to the group's invites endpoint and returns the "invite" object; runCatching
 * turns any request or JSON failure into Result.failure.
 */
package ru.alrivia.m

import org.json.JSONObject

fun ChatActivity.createInvite(info: RoomInfo): Result<JSONObject> = runCatching {
        Net.post("/groups/${info.groupId}/invites", JSONObject().put("section_id", info.sectionId))
            .getJSONObject("invite")
    }
