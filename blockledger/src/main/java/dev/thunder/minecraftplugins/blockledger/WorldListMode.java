package dev.thunder.minecraftplugins.blockledger;

/** Whether the configured world list acts as a blacklist or a whitelist. */
public enum WorldListMode {
  BLACKLIST,
  WHITELIST
}
