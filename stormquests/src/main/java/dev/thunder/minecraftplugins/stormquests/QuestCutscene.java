/*
 * Settings for a title, subtitle and sound tied to a quest moment, with a delay. Setters trim
 * text, turn null into empty and clamp the delay at zero.
 */
package dev.thunder.minecraftplugins.stormquests;

public final class QuestCutscene {
    private boolean enabled;
    private String title = "";
    private String subtitle = "";
    private String sound = "";
    private int delayTicks;

    public boolean enabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String title() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title == null ? "" : title.trim();
    }

    public String subtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle == null ? "" : subtitle.trim();
    }

    public String sound() {
        return sound;
    }

    public void setSound(String sound) {
        this.sound = sound == null ? "" : sound.trim();
    }

    public int delayTicks() {
        return delayTicks;
    }

    public void setDelayTicks(int delayTicks) {
        this.delayTicks = Math.max(0, delayTicks);
    }

    /**
     * Enabled alone is not enough: at least one of title, subtitle or sound must be non-blank, so
     * an enabled cutscene with all three empty reports false.
     */
    public boolean playable() {
        return enabled && (!title.isBlank() || !subtitle.isBlank() || !sound.isBlank());
    }

    /**
     * Copies through the setters, so trimming and clamping apply again; other must not be null.
     */
    public void copyFrom(QuestCutscene other) {
        setEnabled(other.enabled());
        setTitle(other.title());
        setSubtitle(other.subtitle());
        setSound(other.sound());
        setDelayTicks(other.delayTicks());
    }
}
