/*
 * Enqueues an asynchronous GET of url on one shared OkHttpClient; handler receives the result.
 */
package com.dratabex

import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request

object HttpCall {
    private val client = OkHttpClient()

    fun downLoad(url: String?, handler: FileDownLoadHandler): Call =
        client.newCall(Request.Builder().url(url!!).build()).apply { enqueue(handler) }
}
