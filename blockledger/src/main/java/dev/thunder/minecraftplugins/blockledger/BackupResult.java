/*
 * Holds a backup file together with its row and byte counts.
 */
package dev.thunder.minecraftplugins.blockledger;

import java.io.File;

public record BackupResult(File file, long rows, long bytes) {
}
