/*
 * Kinds of growth template; the validator checks HOUSE and PROFESSION in depth.
 */
package dev.thunder.minecraftplugins.villagegrowth;

public enum TemplateType {
    HOUSE,
    PROFESSION,
    FARM,
    PATH,
    UTILITY,
    CUSTOM,
    GENERIC
}
