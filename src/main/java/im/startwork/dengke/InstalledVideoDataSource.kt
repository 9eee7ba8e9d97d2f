/*
 * Serves a media player's byte-range reads from a local file descriptor, tracking the offset and
 * the bytes left between open, read and close.
 */
package im.startwork.dengke

import android.net.Uri
import android.os.ParcelFileDescriptor

import androidx.media3.common.C
import androidx.media3.datasource.BaseDataSource
import androidx.media3.datasource.DataSpec

import java.nio.ByteBuffer

internal class InstalledVideoDataSource(private val source: ParcelFileDescriptor) : BaseDataSource(false) {
    private var input: ParcelFileDescriptor.AutoCloseInputStream? = null
    private var position = 0L
    private var remaining = 0L
    private var opened = false

    override fun open(dataSpec: DataSpec): Long {
        transferInitializing(dataSpec)
        val size = source.statSize
        require(dataSpec.position in 0..size)
        // A duplicate descriptor is opened so that closing the stream leaves the shared source
        // descriptor open.
        input = ParcelFileDescriptor.AutoCloseInputStream(ParcelFileDescriptor.dup(source.fileDescriptor))
        position = dataSpec.position
        // With size 1000 and position 200, an unset length gives 800 and a length of 500 gives
        // 500.
        remaining = if (dataSpec.length == C.LENGTH_UNSET.toLong()) size - position else minOf(size - position, dataSpec.length)
        opened = true
        transferStarted(dataSpec)
        return remaining
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        if (length == 0) return 0
        if (remaining == 0L) return C.RESULT_END_OF_INPUT
        val channel = checkNotNull(input).channel
        // Positional channel reads ignore the stream's own offset, so position is advanced by hand
        // below.
        val count = channel.read(ByteBuffer.wrap(buffer, offset, minOf(length.toLong(), remaining).toInt()), position)
        if (count < 0) return C.RESULT_END_OF_INPUT
        position += count
        remaining -= count
        bytesTransferred(count)
        return count
    }

    override fun getUri(): Uri = Uri.parse("dengke-installed-video:local")

    override fun close() {
        input?.close()
        input = null
        // Ends the transfer only once, and only after a successful open.
        if (opened) {
            opened = false
            transferEnded()
        }
    }
}
