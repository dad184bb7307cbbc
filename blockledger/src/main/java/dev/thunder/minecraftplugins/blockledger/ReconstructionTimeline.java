/*
 * Keeps an unmodifiable copy of the frames and a cursor that starts at -1, before the first frame.
 * advance steps forward and returns the new frame, rewind steps back no further than -1, and
 * framesThroughCurrent returns the prefix played so far.
 */
package dev.thunder.minecraftplugins.blockledger;

import java.util.List;
import java.util.Optional;

/** Tracks the playback position within a list of reconstruction frames. */
final class ReconstructionTimeline
{
    private final List<ReconstructionPlaybackFrame> frames;
    /**
     * -1 means no frame has been played yet.
     */
    private int currentIndex = -1;

    ReconstructionTimeline(List<ReconstructionPlaybackFrame> frames)
    {
        this.frames = frames == null ? List.of() : List.copyOf(frames);
    }

    int totalFrames()
    {
        return frames.size();
    }

    int currentIndex()
    {
        return currentIndex;
    }

    /**
     * Returns a one-based forward position, or zero before the first frame.
     */
    int currentFrameNumber()
    {
        return currentIndex + 1;
    }

    boolean canAdvance()
    {
        return currentIndex + 1 < frames.size();
    }

    boolean canRewind()
    {
        return currentIndex >= 0;
    }

    boolean atEnd()
    {
        // An empty timeline is never at its end, even though it cannot advance either.
        return !frames.isEmpty() && currentIndex >= frames.size() - 1;
    }

    Optional<ReconstructionPlaybackFrame> advance()
    {
        if (!canAdvance())
            return Optional.empty();
        currentIndex++;
        return Optional.of(frames.get(currentIndex));
    }

    int rewind()
    {
        if (canRewind())
            currentIndex--;
        // Rewinding from frame 0 returns -1, and further calls stay at -1.
        return currentIndex;
    }

    void restart()
    {
        currentIndex = -1;
    }

    List<ReconstructionPlaybackFrame> framesThroughCurrent()
    {
        if (currentIndex < 0)
            return List.of();
        // This is a view of the unmodifiable copy, so it is read-only. For example, index 2 gives
        // frames 0 through 2.
        return frames.subList(0, currentIndex + 1);
    }
}
