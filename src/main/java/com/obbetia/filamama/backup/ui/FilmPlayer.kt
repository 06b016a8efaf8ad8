package com.obbetia.filamama.backup.ui

import android.content.Context
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.view.Surface
import android.view.TextureView

/** Plays the film onto a TextureView; [seconds] is the film clock the choreography reads. */
internal class FilmPlayer(
    private val context: Context,
    private val film: Int,
    start: Int,
    private val onEnd: () -> Unit,
    private val onStill: () -> Unit,
) : TextureView.SurfaceTextureListener {
    private var player: MediaPlayer? = null
    private var surface: Surface? = null
    private var prepared = false
    private var wanted = false
    private var playing = false
    private var done = false
    var position = start
        private set

    /**
     * The clock is extrapolated between decoder samples, so it advances every frame rather than in
     * 100 ms steps.
     */
    fun seconds(now: Long): Float {
        if (done) return FilmScore.DURATION
        val p = player
        if (p == null || !playing) {
            sampledNanos = Long.MIN_VALUE
            return (position / 1000f).also { last = it }   // not playing: the held position
        }
        if (sampledNanos == Long.MIN_VALUE || now - sampledNanos >= SAMPLE_NANOS) {
            val ms = p.currentPosition.toLong()
            // Stalled when the decoder reports the same position as the previous sample.
            stalled = ms == sampledMs
            sampledMs = ms; sampledNanos = now
            anchorMs = ms; anchorNanos = now      // extrapolate from this sample until the next one
        }
        // While stalled the clock holds at the sample instead of running ahead of a frozen
        // decoder.
        val shown = if (stalled) anchorMs else anchorMs + (now - anchorNanos) / 1_000_000
        // A new sample behind the extrapolation never pulls the clock back: anchor 1000 ms shown
        // as 1150 ms, next sample 1100 ms, still 1.15 s.
        last = maxOf(last, shown / 1000f)
        return last
    }

    private var anchorMs = 0L; private var anchorNanos = 0L
    /** The last second served; while playing it never runs backwards. */
    private var last = 0f
    /** When the decoder position was last sampled. */
    private var sampledNanos = Long.MIN_VALUE
    /** Whether the film has played to its end. */
    val finished get() = done
    private var stalled = false
    private var sampledMs = -1L


    override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) {
        if (done) return onStill()   // the film is over: show the still
        val out = Surface(texture)
        surface = out
        val p = MediaPlayer()
        player = p
        try {
            // The descriptor is closed as soon as setDataSource returns.
            context.resources.openRawResourceFd(film).use { fd ->
                p.setDataSource(fd.fileDescriptor, fd.startOffset, fd.length)
            }
            p.setSurface(out)
            p.setOnPreparedListener { mp ->
                prepared = true
                if (position > 0) mp.seekTo(position.toLong(), MediaPlayer.SEEK_CLOSEST)   // resume where it left off
                // play() may have been called before preparing finished; it is honoured here.
                if (wanted) start(mp)
            }
            p.setOnCompletionListener {
                // From now on seconds() returns DURATION and a new surface only shows the still.
                done = true; playing = false
                position = it.duration
                onEnd()
            }
            // Returning true marks the error handled, so the completion listener does not also
            // fire.
            p.setOnErrorListener { _, _, _ ->
                release()
                onStill()
                true
            }
            p.prepareAsync()   // async, so the caller never waits on the decode
        } catch (e: Exception) {
            release()
            onStill()   // no asset or no decoder: fall back to the still
        }
    }

    private fun start(media: MediaPlayer) {
        media.start()
        playing = true
    }

    override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) = Unit

    /**
     * Returning true lets the framework release the texture after the player stops drawing to it.
     */
    override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean { release(); return true }

    override fun onSurfaceTextureUpdated(texture: SurfaceTexture) = Unit

    /**
     * Before preparing, this only records the wish; the prepared listener starts playback.
     */
    fun play() { wanted = true; player?.takeIf { prepared && !done && !playing }?.let { start(it) } }

    fun pause() {
        wanted = false
        player?.takeIf { playing }?.also { it.pause(); playing = false; position = it.currentPosition }
    }

    fun release() {
        player?.also {
            // Before preparing the position is not meaningful, and once done it already holds the
            // duration.
            if (prepared && !done) position = it.currentPosition
            it.release()
        }
        // Position is kept so the next surface resumes from it.
        player = null; prepared = false; playing = false
        surface?.release(); surface = null
    }

    private companion object {
        const val SAMPLE_NANOS = 100_000_000L   // ten decoder samples a second
    }
}
