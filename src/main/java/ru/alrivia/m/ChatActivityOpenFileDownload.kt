/*
 * Passes url to download and returns its file, or null.
 */
package ru.alrivia.m

import java.io.File

fun ChatActivity.openFileDownload(url: String): File? =
                                download(url)
