// STAND-IN: the watch's microphone. Robolectric's MediaRecorder records nothing and writes no file,
// so this shadow writes the bytes that a run hands it (ShadowMicrophone.recording) into the output
// file that VoiceRecorder set, when the recorder stops; failStart makes start() throw, as a busy
// microphone does. VoiceRecorder's own code path stays the project's. Use it with
// @Config(shadows = [ShadowMicrophone::class]).
package com.elderex.wear.stubs

import android.media.MediaRecorder
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaRecorder

@Implements(MediaRecorder::class)
class ShadowMicrophone : ShadowMediaRecorder() {
    @Implementation
    override fun start() {
        check(!failStart) { "microphone busy" }
        super.start()
    }

    @Implementation
    override fun stop() {
        super.stop()
        outputPath?.let { File(it).writeBytes(recording) }
    }

    companion object {
        @JvmStatic var recording = ByteArray(0)
        @JvmStatic var failStart = false
    }
}
