/*
 * Keeps ledger entries in an append-only text file under the data folder's wal directory, one
 * tab-separated line per entry. append adds lines; replay reads the whole file, inserts the parsed
 * entries into a LedgerStorage in one batch and then deletes the file. walFiles and walBytes
 * report whether the file exists and how large it is. append and replay synchronize on the
 * instance, so on one log object a replay cannot read a batch that is half written. Every text
 * field is Base64-encoded, so tabs and line breaks inside the data cannot split columns or lines.
 */
package dev.thunder.minecraftplugins.blockledger;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class LedgerWriteAheadLog {

    private static final String FILE_NAME = "blockledger-wal.tsv";
    private final File file;
    private final Logger logger;

    public LedgerWriteAheadLog(File dataFolder, Logger logger) {
        this.file = new File(new File(dataFolder, "wal"), FILE_NAME);
        this.logger = logger;
    }

    /**
     * An empty collection returns before touching the disk, so no directory or file is created for
     * it. An I/O failure is logged at SEVERE and not rethrown.
     */
    public synchronized void append(Collection<LedgerEntry> entries) {
        if (entries.isEmpty()) {
            return;
        }
        try {
            // The wal directory may not exist yet. CREATE with APPEND then makes the file on first
            // use and adds to its end afterwards.
            Files.createDirectories(file.toPath().getParent());
            try (BufferedWriter writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND)) {
                for (LedgerEntry entry : entries) {
                    writer.write(serialize(entry));
                    writer.newLine();
                }
            }
        } catch (IOException exception) {
            logger.log(Level.SEVERE, "Unable to write BlockLedger continuity log.", exception);
        }
    }

    /**
     * Returns the number of lines that parsed into entries, not the number of lines read, since
     * malformed lines are skipped. The file is deleted only after insertBatch returns, so if the
     * insert throws, the log stays on disk for a later replay. A failed delete is only logged and
     * leaves the file in place.
     */
    public synchronized int replay(LedgerStorage storage) throws SQLException {
        if (!file.isFile()) {
            return 0;
        }

        List<LedgerEntry> entries = new ArrayList<>();
        try (BufferedReader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            String line;
            while ((line = reader.readLine()) != null) {
                deserialize(line).ifPresent(entries::add);
            }
        } catch (IOException exception) {
            // Read errors are rethrown as SQLException, the same exception type insertBatch
            // throws.
            throw new SQLException("Unable to read BlockLedger continuity log.", exception);
        }

        if (!entries.isEmpty()) {
            storage.insertBatch(entries);
        }
        try {
            Files.deleteIfExists(file.toPath());
        } catch (IOException exception) {
            logger.warning("Replayed BlockLedger continuity log but could not delete it: " + exception.getMessage());
        }
        return entries.size();
    }

    /**
     * Reports 0 or 1 because this log uses a single file.
     */
    public int walFiles() {
        return file.isFile() ? 1 : 0;
    }

    public long walBytes() {
        return file.isFile() ? file.length() : 0L;
    }

    /**
     * Writes 35 columns without the id, and their order must match the indexes read in
     * deserialize. enc turns a null into '', and a value such as 'a<tab>b' becomes tab-free Base64
     * that decodes back exactly.
     */
    private String serialize(LedgerEntry entry) {
        return String.join("\t",
                Long.toString(entry.timestampMillis()),
                entry.action().name(),
                entry.userId() == null ? "" : entry.userId().toString(),
                enc(entry.userName()),
                enc(entry.worldName()),
                Integer.toString(entry.x()),
                Integer.toString(entry.y()),
                Integer.toString(entry.z()),
                enc(entry.targetType()),
                enc(entry.targetData()),
                enc(entry.beforeData()),
                enc(entry.afterData()),
                enc(entry.metadata()),
                Boolean.toString(entry.rolledBack()),
                enc(entry.actorType()),
                enc(entry.causeType()),
                enc(entry.sourcePlugin()),
                enc(entry.worldUuid()),
                Integer.toString(entry.chunkX()),
                Integer.toString(entry.chunkZ()),
                enc(entry.materialKey()),
                enc(entry.entityKey()),
                enc(entry.itemKey()),
                enc(entry.sessionId()),
                enc(entry.caseId()),
                enc(entry.rollbackBatchId()),
                Boolean.toString(entry.reversible()),
                Boolean.toString(entry.redacted()),
                enc(entry.structuredMetadata()),
                Integer.toString(entry.reconstructionVersion()),
                Boolean.toString(entry.reconstructionExact()),
                enc(entry.reconstructionBeforeData()),
                enc(entry.reconstructionAfterData()),
                enc(entry.reconstructionActorData()),
                enc(entry.reconstructionPlaybackHints()));
    }

    /**
     * Lines with fewer than 29 columns are dropped. Every parse failure here (bad number, unknown
     * action name, malformed UUID, invalid Base64) is an IllegalArgumentException, so such a line
     * is also dropped instead of aborting the replay. Booleans read as true only for 'true' in any
     * case. Entries get id 0 because no id is stored.
     */
    private Optional<LedgerEntry> deserialize(String line) {
        String[] parts = line.split("\t", -1);
        if (parts.length < 29) {
            return Optional.empty();
        }
        try {
            String userId = parts[2];
            // The reconstruction fields (index 29 and up) may be absent and then fall back to defaults.
            return Optional.of(new LedgerEntry(
                    0L,
                    Long.parseLong(parts[0]),
                    ActionType.valueOf(parts[1]),
                    userId.isBlank() ? null : UUID.fromString(userId),
                    dec(parts[3]),
                    dec(parts[4]),
                    Integer.parseInt(parts[5]),
                    Integer.parseInt(parts[6]),
                    Integer.parseInt(parts[7]),
                    dec(parts[8]),
                    dec(parts[9]),
                    dec(parts[10]),
                    dec(parts[11]),
                    dec(parts[12]),
                    Boolean.parseBoolean(parts[13]),
                    dec(parts[14]),
                    dec(parts[15]),
                    dec(parts[16]),
                    dec(parts[17]),
                    Integer.parseInt(parts[18]),
                    Integer.parseInt(parts[19]),
                    dec(parts[20]),
                    dec(parts[21]),
                    dec(parts[22]),
                    dec(parts[23]),
                    dec(parts[24]),
                    dec(parts[25]),
                    Boolean.parseBoolean(parts[26]),
                    Boolean.parseBoolean(parts[27]),
                    dec(parts[28]),
                    parts.length > 29 ? Integer.parseInt(parts[29]) : 0,
                    parts.length > 30 && Boolean.parseBoolean(parts[30]),
                    parts.length > 31 ? dec(parts[31]) : "",
                    parts.length > 32 ? dec(parts[32]) : "",
                    parts.length > 33 ? dec(parts[33]) : "",
                    parts.length > 34 ? dec(parts[34]) : ""));
        } catch (IllegalArgumentException exception) {
            return Optional.empty();
        }
    }

    /**
     * Encodes the UTF-8 bytes with the standard Base64 alphabet, whose output contains no tab or
     * newline characters.
     */
    private String enc(String value) {
        return Base64.getEncoder().encodeToString((value == null ? "" : value).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Throws IllegalArgumentException on invalid Base64, which deserialize catches.
     */
    private String dec(String value) {
        return new String(Base64.getDecoder().decode(value), StandardCharsets.UTF_8);
    }
}
