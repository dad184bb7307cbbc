/*
 * Names the roles a villager can hold in village growth work.
 */
package dev.thunder.minecraftplugins.villagegrowth;

public enum WorkerRole {
  RESERVED_HOME,
  SCOUT,
  BUILDER,
  LOCAL_BUILDER
}
