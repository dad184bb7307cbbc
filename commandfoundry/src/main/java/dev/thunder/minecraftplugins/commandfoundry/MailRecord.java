/*
 * Holds one stored mail: sender, recipient, text and creation time in epoch milliseconds. Every
 * field except the read flag is final, and markRead can only set that flag to true, so a mail
 * cannot go back to unread once marked. A null senderId stands for console mail, so senderName is
 * the field to show for the sender.
 */
package dev.thunder.minecraftplugins.commandfoundry;

import java.util.UUID;

/**
 * One offline mail. The sender id is null for the console; only the read flag changes.
 */
public final class MailRecord {
    private final UUID id;
    private final UUID senderId;
    private final String senderName;
    private final UUID recipientId;
    private final String message;
    private final long createdMillis;
    private boolean read;

    public MailRecord(UUID id, UUID senderId, String senderName, UUID recipientId, String message, long createdMillis, boolean read) {
        this.id = id;
        this.senderId = senderId;
        this.senderName = senderName;
        this.recipientId = recipientId;
        this.message = message;
        this.createdMillis = createdMillis;
        this.read = read;
    }

    public UUID id() {
        return id;
    }

    public UUID senderId() {
        return senderId;
    }

    public String senderName() {
        return senderName;
    }

    public UUID recipientId() {
        return recipientId;
    }

    public String message() {
        return message;
    }

    public long createdMillis() {
        return createdMillis;
    }

    public boolean read() {
        return read;
    }

    public void markRead() {
        read = true;
    }
}
