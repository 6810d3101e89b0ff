/*
 * Fetches a JSON file listing from baseUrl and streams a chosen remote file to local disk,
 * reporting through callbacks. listFiles requests LIST_PATH, turns the "files" array into
 * RemoteFile entries, drops blank or repeated names, and sorts the result newest first. download
 * copies the response body into dest in 16 KiB chunks and reports progress only when the whole
 * percentage changes. It deletes dest when the request fails, the status is not successful, the
 * body ends short, or writing throws. Both methods use enqueue, so their callbacks run on OkHttp
 * worker threads, not on the caller's thread.
 */
package com.elderex.wear.data

import java.io.File
import java.io.IOException

import okhttp3.Call
import okhttp3.Callback
import okhttp3.Request
import okhttp3.Response

import org.json.JSONObject

/** 列出/下载目录文件。 */
class FilesApi(private val baseUrl: String) {
    /**
     * onResult receives either a list, possibly empty, with a null error, or a null list with an
     * error message.
     */
    fun listFiles(onResult: (List<RemoteFile>?, String?) -> Unit) {
        val req = Request.Builder().url("$baseUrl$LIST_PATH").get().build()
        sharedHttp.newCall(req).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                onResult(null, e.message ?: "网络错误")
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    if (!it.isSuccessful) {
                        onResult(null, "HTTP ${it.code}")
                        return
                    }
                    try {
                        // A missing "files" key or malformed JSON throws here and is reported by
                        // the catch below as a parse failure.
                        val arr = JSONObject(it.body!!.string()).getJSONArray("files")
                        // 按 name 去重（先到为准）+ 按 mtime 降序。
                        val out = ArrayList<RemoteFile>(arr.length())
                        val seen = HashSet<String>(arr.length() * 2)
                        for (i in 0 until arr.length()) {
                            val o = arr.getJSONObject(i)
                            val name = o.optString("name")
                            val url = o.optString("url")
                            // seen.add returns false for a name already kept, so when names
                            // repeat, the earliest entry in the array wins.
                            if (name.isBlank() || url.isBlank() || !seen.add(name)) continue
                            // A missing size becomes -1 and a missing mtime becomes 0, so undated
                            // files sort after files with a positive mtime.
                            out.add(
                                RemoteFile(
                                    name = name,
                                    size = o.optLong("size", -1L),
                                    mtime = o.optLong("mtime", 0L),
                                    url = url
                                )
                            )
                        }
                        // sortByDescending is stable, so files with the same mtime keep their
                        // first-seen order.
                        if (out.size > 1) out.sortByDescending { f -> f.mtime }
                        onResult(out, null)
                    } catch (e: Exception) {
                        onResult(null, "解析失败: ${e.message}")
                    }
                }
            }
        })
    }

    /** 流式下载：边拉边写盘、按进度回调。返回 Call 以便取消。 */
    fun download(
        url: String,
        dest: File,
        onProgress: (done: Long, total: Long) -> Unit,
        onResult: (ok: Boolean, error: String?) -> Unit,
    ): Call {
        // The returned Call lets the caller cancel, and cancellation is reported to onResult as
        // 已取消.
        val call = sharedDownload.newCall(Request.Builder().url(url).get().build())
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // Removes any partial file so that this failure path leaves no truncated dest
                // behind.
                dest.delete()
                // OkHttp 的取消也走这里（call.isCanceled()）
                val msg = if (call.isCanceled()) "已取消" else (e.message ?: "网络错误")
                onResult(false, msg)
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    if (!it.isSuccessful) {
                        dest.delete()
                        onResult(false, "HTTP ${it.code}")
                        return
                    }
                    val body = it.body!!
                    // When the length is unknown (-1), no progress is reported and the
                    // completeness check after the loop is skipped.
                    val total = body.contentLength() // -1 = 未知
                    try {
                        val buf = ByteArray(16 * 1024)
                        var done = 0L
                        body.byteStream().use { ins ->
                            dest.outputStream().use { out ->
                                var lastPct = -1
                                while (true) {
                                    val n = ins.read(buf)
                                    if (n < 0) break
                                    out.write(buf, 0, n)
                                    done += n
                                    if (total > 0) {
                                        // Example: done 5000 of total 20000 gives pct 25, and
                                        // later chunks that still give 25 trigger no callback; the
                                        // multiplication is done in Long before dividing.
                                        val pct = (done * 100 / total).toInt()
                                        if (pct != lastPct) { // 降频：百分比变化才回调
                                            lastPct = pct
                                            onProgress(done, total)
                                        }
                                    }
                                }
                                out.flush()
                            }
                        }
                        // A body that ends early against a known length, for example 900/1000,
                        // counts as a failure and the partial file is deleted.
                        if (total > 0 && done != total) {
                            dest.delete()
                            onResult(false, "下载不完整（$done/$total）")
                        } else {
                            onResult(true, null)
                        }
                    } catch (e: Exception) {
                        dest.delete()
                        // Cancelling mid-stream makes the read throw, so the cancel flag is
                        // checked here as well to report cancellation rather than an I/O error.
                        val msg = if (call.isCanceled()) "已取消" else (e.message ?: "写入失败")
                        onResult(false, msg)
                    }
                }
            }
        })
        // Returns right away while the transfer continues on a worker thread.
        return call
    }

    companion object {
        /**
         * Joined to baseUrl by plain string concatenation, with no separator handling.
         */
        const val LIST_PATH = "/apks/x7k2m9/list.json"
    }
}
