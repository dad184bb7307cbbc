/*
 * Builds chat components from message templates: the configured prefix goes first, each {key}
 * placeholder is replaced, and the text is then parsed as legacy & colour codes.
 */
package dev.thunder.minecraftplugins.bodyguard;

import java.util.Map;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

public final class MessageFormatter {
  private static final LegacyComponentSerializer LEGACY =
      LegacyComponentSerializer.legacyAmpersand();

  private MessageFormatter() {
  }

  public static Component message(BodyguardSettings settings, String template) {
    return message(settings, template, Map.of());
  }

  public static Component message(
      BodyguardSettings settings, String template, Map<String, String> placeholders) {
    String formatted = settings.messages().prefix() + template;
    for (Map.Entry<String, String> entry : placeholders.entrySet()) {
      // Substitution runs before parsing, so & codes inside values take effect and placeholders in
      // the prefix are replaced too.
      formatted = formatted.replace('{' + entry.getKey() + '}', entry.getValue());
    }
    return LEGACY.deserialize(formatted);
  }
}
