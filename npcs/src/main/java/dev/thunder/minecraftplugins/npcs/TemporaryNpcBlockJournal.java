/*
 * Keeps temporary NPC blocks known across restarts so they can be restored later. Each change is
 * appended as one line; load replays every line in file order into a map keyed by record id, and
 * compact rewrites the file from the live records alone. After replay a record is its last ADD,
 * flagged by any later REQUEST and gone after a REMOVE, so the order in which lines were written
 * matters. No method here synchronizes.
 */
package dev.thunder.minecraftplugins.npcs;

import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Append-only journal of temporary NPC blocks, one tab-separated line per change: ADD with every
 * field of the record, REQUEST when cleanup is flagged, REMOVE once restored. Text fields are
 * URL-encoded, so block data such as {@code minecraft:oak_stairs[facing=north,half=top]} keeps its
 * brackets, commas and equals signs.
 */
final class TemporaryNpcBlockJournal {
    private final Path file;
    private final Logger logger;

    TemporaryNpcBlockJournal(Path file, Logger logger) {
        this.file = file;
        this.logger = logger;
    }

    /**
     * Replays the journal in order. A missing file gives no records; a bad line is logged and
     * skipped.
     */
    Map<UUID, TemporaryNpcBlockRecord> load() {
        // LinkedHashMap keeps ids in the order of their first ADD; a repeated ADD for the same id
        // replaces the record but keeps its place.
        Map<UUID, TemporaryNpcBlockRecord> records = new LinkedHashMap<>();
        if (!Files.exists(file)) {
            return records;
        }
        List<String> lines;
        try {
            lines = Files.readAllLines(file, StandardCharsets.UTF_8);
        } catch (IOException exception) {
            logger.log(Level.WARNING, "Could not read NPC temporary block journal " + file + ".", exception);
            return records;
        }
        for (String line : lines) {
            // Blank lines are skipped silently rather than reported as bad lines.
            if (line.isBlank()) {
                continue;
            }
            // The -1 limit keeps trailing empty fields instead of dropping them, so the field
            // count is never silently shortened.
            String[] fields = line.split("\t", -1);
            try {
                // A short line throws ArrayIndexOutOfBoundsException, and a bad UUID, number or
                // purpose throws IllegalArgumentException; both are RuntimeExceptions caught
                // below, so one bad line never stops the replay.
                switch (fields[0]) {
                    case "ADD" -> {
                        TemporaryNpcBlockRecord record = parseAdd(fields);
                        records.put(record.id(), record);
                    }
                    case "REQUEST" -> {
                        // A REQUEST whose ADD has not been replayed yet, or was already removed,
                        // is ignored.
                        TemporaryNpcBlockRecord record = records.get(UUID.fromString(fields[1]));
                        if (record != null) {
                            record.requestCleanup();
                        }
                    }
                    // Removing an unknown id does nothing.
                    case "REMOVE" -> records.remove(UUID.fromString(fields[1]));
                    default -> throw new IllegalArgumentException("unknown entry " + fields[0]);
                }
            } catch (RuntimeException exception) {
                logger.warning("Skipping bad NPC temporary block journal line: " + line + " (" + exception.getMessage() + ")");
            }
        }
        return records;
    }

    void appendAdd(TemporaryNpcBlockRecord record) throws IOException {
        append(addLine(record));
    }

    void appendRequest(UUID id) throws IOException {
        append("REQUEST\t" + id);
    }

    void appendRemove(UUID id) throws IOException {
        append("REMOVE\t" + id);
    }

    /**
     * Rewrites the journal with just these records, through a temporary file.
     */
    void compact(Collection<TemporaryNpcBlockRecord> records) throws IOException {
        createParent();
        StringBuilder content = new StringBuilder();
        for (TemporaryNpcBlockRecord record : records) {
            content.append(addLine(record)).append('\n');
            // The ADD line already carries the cleanup flag in its last field; this REQUEST line
            // sets the same flag again on load.
            if (record.cleanupRequested()) {
                content.append("REQUEST\t").append(record.id()).append('\n');
            }
        }
        // The full content goes to a sibling file first, e.g. blocks.journal.tmp, so the journal
        // is replaced only once the new content is complete and a failed write leaves the old one
        // in place.
        Path temporary = file.resolveSibling(file.getFileName() + ".tmp");
        Files.writeString(temporary, content, StandardCharsets.UTF_8);
        Files.move(temporary, file, StandardCopyOption.REPLACE_EXISTING);
    }

    private void append(String line) throws IOException {
        createParent();
        // CREATE with APPEND lets the first append create the file, and each later call adds one
        // newline-terminated line.
        Files.writeString(file, line + "\n", StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    private void createParent() throws IOException {
        // A bare file name has no parent, so there is nothing to create.
        if (file.getParent() != null) {
            Files.createDirectories(file.getParent());
        }
    }

    /**
     * Field order must match the indexes parseAdd reads: 0 ADD, 1 id, 2 namespace, 3 key, 4 world,
     * 5 to 7 x y z, 8 original data, 9 placed data, 10 purpose, 11 expiry millis, 12 cleanup flag.
     * UUIDs, numbers, the enum name and the boolean contain no tabs and are written as is.
     */
    private static String addLine(TemporaryNpcBlockRecord record) {
        NpcBlockPos position = record.position();
        return String.join("\t", "ADD", record.id().toString(), encode(record.namespace()),
                record.key().toString(), encode(position.worldName()), Integer.toString(position.x()),
                Integer.toString(position.y()), Integer.toString(position.z()),
                encode(record.originalBlockData()), encode(record.placedBlockData()), record.purpose().name(),
                Long.toString(record.expiresAtMillis()), Boolean.toString(record.cleanupRequested()));
    }

    /**
     * Boolean.parseBoolean reads any text other than true, in any case, as false.
     */
    private static TemporaryNpcBlockRecord parseAdd(String[] fields) {
        return new TemporaryNpcBlockRecord(
                UUID.fromString(fields[1]), decode(fields[2]), UUID.fromString(fields[3]),
                new NpcBlockPos(decode(fields[4]), Integer.parseInt(fields[5]), Integer.parseInt(fields[6]),
                        Integer.parseInt(fields[7])),
                decode(fields[8]), decode(fields[9]), TemporaryNpcBlockPurpose.valueOf(fields[10]),
                Long.parseLong(fields[11]), Boolean.parseBoolean(fields[12]));
    }

    /**
     * Encoding turns tabs and newlines into %09 and %0A, so text cannot break the line or field
     * layout; '[' becomes %5B, ',' %2C and '=' %3D. A null value is stored as empty and reads back
     * as an empty string, not null.
     */
    private static String encode(String value) {
        return URLEncoder.encode(value == null ? "" : value, StandardCharsets.UTF_8);
    }

    private static String decode(String value) {
        return URLDecoder.decode(value, StandardCharsets.UTF_8);
    }
}
