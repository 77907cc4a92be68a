package com.android.travelorange.business.message.chat

import android.net.Uri
import io.rong.message.ImageMessage

/**
 * Sent images prefer the local file for thumbnails but the remote copy for display.
 */
fun ImageMessage.sentThumUri(): Uri =
    localUri ?: mediaUrl ?: remoteUri ?: thumUri

fun ImageMessage.sentDisplayUri(): Uri =
    remoteUri ?: mediaUrl ?: localUri ?: thumUri

fun ImageMessage.receivedThumUri(): Uri =
    thumUri ?: mediaUrl

fun ImageMessage.receivedDisplayUri(): Uri =
    mediaUrl ?: thumUri
