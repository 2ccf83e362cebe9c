/*
 * Decodes an Ogg Vorbis raw resource in full in its constructor with JOrbis and keeps one 16-bit
 * sample per frame. The accessors then read that array by frame or by milliseconds, and give
 * silence or an empty result outside it. Decoding is synchronous and its time grows with the
 * sound's length, so constructing one blocks the calling thread.
 */
package ru.quanotro.guitarcompanion.player

import android.content.Context
import androidx.annotation.RawRes
import com.jcraft.jogg.Packet
import com.jcraft.jogg.Page
import com.jcraft.jogg.StreamState
import com.jcraft.jogg.SyncState
import com.jcraft.jorbis.Block
import com.jcraft.jorbis.Comment
import com.jcraft.jorbis.DspState
import com.jcraft.jorbis.Info
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * A raw Ogg Vorbis resource decoded to 16-bit little-endian PCM at 44100 frames per second (the
 * first channel when there are more).
 */
class VorbisSound(context: Context, @RawRes resId: Int) {

    /**
     * SyncState splits the bytes into pages and the stream splits them into packets; the first
     * three packets are the Vorbis headers, which set up Info and the DSP state, and each later
     * packet is audio decoded into float PCM and drained.
     */
    private val pcm: ShortArray = context.resources.openRawResource(resId).use { input ->
        val out = ByteArrayOutputStream()
        val sync = SyncState()
        val stream = StreamState()
        val page = Page()
        val packet = Packet()
        val info = Info()
        val comment = Comment()
        val dsp = DspState()
        val block = Block(dsp)
        var headers = 0
        val samples = arrayOfNulls<Array<FloatArray>>(1)
        val index = IntArray(1)
        sync.init()
        info.init()
        comment.init()
        while (true) {
            // Reads up to 4096 bytes straight into SyncState's buffer at the offset it gives, then
            // reports how many arrived.
            val offset = sync.buffer(BUFFER_SIZE)
            val read = input.read(sync.data, offset, BUFFER_SIZE)
            if (read <= 0) break
            sync.wrote(read)
            while (sync.pageout(page) == 1) {
                // The stream takes the serial number of the first page.
                if (headers == 0) stream.init(page.serialno())
                stream.pagein(page)
                while (stream.packetout(packet) == 1) {
                    if (headers < 3) {
                        info.synthesis_headerin(comment, packet)
                        if (++headers == 3) {
                            dsp.synthesis_init(info)
                            block.init(dsp)
                        }
                        continue
                    }
                    // A packet that fails to decode is skipped, but PCM still pending is drained
                    // below.
                    if (block.synthesis(packet) == 0) dsp.synthesis_blockin(block)
                    while (true) {
                        val count = dsp.synthesis_pcmout(samples, index)
                        if (count <= 0) break
                        // Only channel 0 is kept, so frames and samples stay one to one.
                        val channel = samples[0]!![0]
                        for (i in 0 until count) {
                            // Floats in −1..1 scale to 16 bits, e.g. 0.5 gives 16383; values
                            // beyond that range are clamped.
                            val value = (channel[index[0] + i] * 32767).toInt().coerceIn(-32768, 32767)
                            out.write(value and 0xff)
                            out.write(value shr 8 and 0xff)
                        }
                        // Marks these frames as consumed so the next pcmout returns only new ones.
                        dsp.synthesis_read(count)
                    }
                }
            }
        }
        val buffer = ByteBuffer.wrap(out.toByteArray()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
        ShortArray(buffer.remaining()).also { buffer.get(it) }
    }

    fun framesCount(): Int = pcm.size

    /**
     * The two little-endian bytes of the frame at this time, or none past the end.
     */
    fun getPcmFrameAtMillis(ms: Int): ByteArray {
        // Computed in Long so large values do not overflow: 500 ms gives frame 22050; a negative
        // or past-end frame gives an empty array.
        val sample = pcm.getOrNull((ms.toLong() * SAMPLE_RATE / 1000).toInt())?.toInt() ?: return ByteArray(0)
        return byteArrayOf(sample.toByte(), (sample shr 8).toByte())
    }

    /**
     * The sample at this frame, or silence outside the sound.
     */
    fun getSample(frame: Int): Short = pcm.getOrNull(frame) ?: 0

    companion object {
        const val SAMPLE_RATE = 44100
        private const val BUFFER_SIZE = 4096
    }
}
