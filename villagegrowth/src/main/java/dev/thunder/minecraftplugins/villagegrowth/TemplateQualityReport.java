/*
 * Immutable outcome of checking one template: valid reports carry the fixed reason "valid",
 * invalid ones carry the caller's explanation.
 */
package dev.thunder.minecraftplugins.villagegrowth;

public record TemplateQualityReport(String templateId, boolean valid, String reason) {
    public static TemplateQualityReport valid(String templateId) {
        return new TemplateQualityReport(templateId, true, "valid");
    }

    public static TemplateQualityReport invalid(String templateId, String reason) {
        return new TemplateQualityReport(templateId, false, reason);
    }
}
