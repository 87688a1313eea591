/*
 * OkHttp callback that streams a successful response body into the given file, then reports the
 * outcome on the main thread through the two abstract hooks. Network and copy errors arrive there
 * with code -1.
 */
package com.dratabex

import android.os.Handler
import android.os.Looper

import java.io.File
import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

abstract class FileDownLoadHandler(val file: File) : Callback {
    private val mainHandler = Handler(Looper.getMainLooper())

    abstract fun onSuccess(file: File)

    abstract fun onFailure(msg: String, errorCode: Int)

    override fun onResponse(call: Call, response: Response) {
        try {
            response.use {
                if (it.isSuccessful) file.outputStream().use { out -> it.body()!!.byteStream().copyTo(out) }
                // This runs after the copy, so onSuccess sees the complete file; an unsuccessful
                // status passes the HTTP message and code instead.
                mainHandler.post { if (it.isSuccessful) onSuccess(file) else onFailure(it.message(), it.code()) }
            }
        } catch (e: IOException) {
            onFailure(call, e)
        }
    }

    override fun onFailure(call: Call, e: IOException) {
        mainHandler.post { onFailure(e.toString(), -1) }
    }
}
