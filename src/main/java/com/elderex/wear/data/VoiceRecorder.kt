/*
 * Records one clip at a time from the microphone into a timestamped cache file. The call order is
 * start, then either stopAndReadBytes or cancel. Both of those clear recorder and file before
 * tearing down, so a failed stop still leaves the object ready for a new start. The recorder and
 * file fields are set together only after recording begins, and isRecording depends on them.
 */
package com.elderex.wear.data

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import java.io.File

/**
 * 轻量麦克风录制：录成 m4a（AAC，16 kHz 单声道）并返回字节。
 */
class VoiceRecorder(private val context: Context) {
    private var recorder: MediaRecorder? = null
    private var file: File? = null

    val isRecording: Boolean get() = recorder != null

    // 单次录音上限 60 秒，到时 MediaRecorder 自动停止录制
    private val maxDurationMs = 60_000

    fun start(): Boolean {
        // A repeated start while recording reports success and keeps the existing file.
        if (recorder != null) return true
        val out = File(context.cacheDir, "voice_${System.currentTimeMillis()}.m4a")
        val mr = newRecorder()
        return try {
            // MediaRecorder needs this order: source, then output format, then encoder settings
            // and output file, then prepare, then start.
            mr.setAudioSource(MediaRecorder.AudioSource.MIC)
            mr.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            mr.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            mr.setAudioSamplingRate(16000)
            mr.setAudioEncodingBitRate(24000)
            mr.setAudioChannels(1)
            // Reaching the limit stops capture but leaves the fields set, so stopAndReadBytes or
            // cancel is still needed to collect or discard the file.
            mr.setMaxDuration(maxDurationMs)
            mr.setOutputFile(out.absolutePath)
            mr.prepare()
            mr.start()
            // These are assigned only after start succeeds, so a failure leaves isRecording false.
            recorder = mr
            file = out
            true
        } catch (_: Throwable) {
            // On failure, the half-configured recorder is released and any partial file is
            // deleted.
            runCatching { mr.reset() }
            runCatching { mr.release() }
            out.delete()
            false
        }
    }

    /** 停止并返回 m4a 字节；会删除临时文件。 */
    fun stopAndReadBytes(): ByteArray? {
        val mr = recorder ?: return null
        val out = file
        recorder = null
        file = null
        try {
            mr.stop()
        } catch (_: Throwable) {
            // 录制时间过短 stop 会抛；吞掉即可
            runCatching { mr.reset() }
        }
        runCatching { mr.release() }
        val bytes = try {
            // The result is null when there is no file, the file is empty, or the read throws.
            if (out != null && out.exists() && out.length() > 0L) out.readBytes() else null
        } catch (_: Throwable) {
            null
        }
        // The temp file is deleted whether or not the read succeeded.
        out?.delete()
        return bytes?.takeIf { it.isNotEmpty() }
    }

    fun cancel() {
        val mr = recorder
        val out = file
        recorder = null
        file = null
        // Calling this when nothing is recording does nothing.
        if (mr != null) {
            try {
                mr.stop()
            } catch (_: Throwable) {
                runCatching { mr.reset() }
            }
            runCatching { mr.release() }
            out?.delete()
        }
    }

    // API 31+ 使用带 Context 的构造器，旧版本用无参构造器
    private fun newRecorder(): MediaRecorder =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(context) else @Suppress("DEPRECATION") MediaRecorder()
}
