/*
 * Checked exception whose message gives the reason capturing or detecting a custom template was
 * rejected.
 */
package dev.thunder.minecraftplugins.villagegrowth;

public final class CustomTemplateException extends Exception {
    private static final long serialVersionUID = 1;

    public CustomTemplateException(String message) {
        super(message);
    }
}
