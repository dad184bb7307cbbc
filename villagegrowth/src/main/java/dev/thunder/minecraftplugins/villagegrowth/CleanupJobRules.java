/*
 * Budget and skip checks for incremental cleanup jobs, with limits clamped so each run gets at
 * least one operation and one nanosecond.
 */
package dev.thunder.minecraftplugins.villagegrowth;

final class CleanupJobRules {
    private CleanupJobRules() {
    }

    static int operationLimit(int configuredLimit) {
        return Math.max(1, configuredLimit);
    }

    static boolean withinBudget(int operations, int operationLimit, long elapsedNanos, long maxNanos) {
        return operations < operationLimit && elapsedNanos < Math.max(1L, maxNanos);
    }

    /**
     * A chunk is skipped only when it is unloaded and loading unloaded chunks is disabled.
     */
    static boolean skipUnloadedChunk(boolean chunkLoaded, boolean loadUnloadedChunks) {
        return !chunkLoaded && !loadUnloadedChunks;
    }
}
