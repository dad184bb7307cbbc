/*
 * Turns a Bukkit FileConfiguration into one immutable tree of records that holds every prank
 * setting, logging a warning and using a default for each value that is missing, out of range or
 * unparseable. fromConfig reads the scene-world section first, because each per-prank builder
 * takes that result to cap its room radius and to derive the defaults and limits for its mob
 * radii. Each builder then combines the shared helpers: range checks for ints, doubles and ticks,
 * conversions from seconds to ticks or milliseconds, a material whitelist and a mob-type filter.
 * Nothing is shared between calls, so a reload can simply call fromConfig again and swap in the
 * new object.
 */
package dev.thunder.minecraftplugins.justaprankbro;

import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.logging.Logger;

import org.bukkit.Material;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.EntityType;

/**
 * Immutable snapshot of the plugin configuration: a global switch, a set of disabled world names
 * kept in lower case, shared cooldown, safety and scene-world groups, one nested settings record
 * per prank and the chat message texts.
 */
public record PrankSettings(
    boolean enabled,
    Set<String> disabledWorlds,
    CooldownSettings cooldowns,
    SafetySettings safety,
    SceneWorldSettings sceneWorld,
    KidnapSettings kidnap,
    TrialSettings trial,
    FuneralSettings funeral,
    AbductionSettings abduction,
    GameShowSettings gameshow,
    MeteorSettings meteor,
    HauntedSettings haunted,
    ShrinkRaySettings shrinkray,
    CookoffSettings cookoff,
    ExecutionSettings execution,
    HeistSettings heist,
    PirateSettings pirate,
    MuseumSettings museum,
    CircusSettings circus,
    DetentionSettings detention,
    FactorySettings factory,
    CarWashSettings carwash,
    ClawMachineSettings clawmachine,
    BowlingSettings bowling,
    DentistSettings dentist,
    PhotoshootSettings photoshoot,
    WrestlingSettings wrestling,
    MessageSettings messages) {

  /**
   * Whitelist of blocks that material() accepts for the scene-world floor, walls, ceiling and
   * light; any configured block outside this set is replaced by that key's default.
   */
  private static final Set<Material> SAFE_SCENE_MATERIALS = Set.of(
      Material.BLACK_CONCRETE,
      Material.GRAY_CONCRETE,
      Material.LIGHT_GRAY_CONCRETE,
      Material.WHITE_CONCRETE,
      Material.PURPLE_CONCRETE,
      Material.MAGENTA_CONCRETE,
      Material.RED_CONCRETE,
      Material.BLACKSTONE,
      Material.POLISHED_BLACKSTONE,
      Material.DEEPSLATE,
      Material.POLISHED_DEEPSLATE,
      Material.CRYING_OBSIDIAN,
      Material.OBSIDIAN,
      Material.PURPLE_STAINED_GLASS,
      Material.BLACK_STAINED_GLASS,
      Material.RED_STAINED_GLASS,
      Material.MAGENTA_STAINED_GLASS,
      Material.SEA_LANTERN,
      Material.SHROOMLIGHT,
      Material.GLOWSTONE,
      Material.JACK_O_LANTERN);

  /**
   * Builds the whole settings tree from one configuration; the logger only receives warnings for
   * rejected values, and parsing never stops on a bad key.
   */
  public static PrankSettings fromConfig(FileConfiguration config, Logger logger) {
    // Read once and held in a local because it goes into the record and also into every prank
    // builder below; with the default room spacing of 48, each prank room radius may be at most
    // 22.
    SceneWorldSettings sceneWorld = sceneWorld(config, logger);
    // Each cooldown in this block defaults to 900 seconds and accepts 0 to 86400; secondsToMillis
    // stores it as milliseconds, so the default becomes 900000.
    return new PrankSettings(
        config.getBoolean("enabled", true),
        lowerSet(config.getStringList("worlds.disabled")),
        new CooldownSettings(
            secondsToMillis(config, logger, "cooldowns.kidnap-seconds", 900L, 0L, 86400L),
            secondsToMillis(config, logger, "cooldowns.trial-seconds", 900L, 0L, 86400L),
            secondsToMillis(config, logger, "cooldowns.funeral-seconds", 900L, 0L, 86400L),
            secondsToMillis(config, logger, "cooldowns.abduction-seconds", 900L, 0L, 86400L),
            secondsToMillis(config, logger, "cooldowns.gameshow-seconds", 900L, 0L, 86400L),
            secondsToMillis(config, logger, "cooldowns.meteor-seconds", 900L, 0L, 86400L),
            secondsToMillis(config, logger, "cooldowns.haunted-seconds", 900L, 0L, 86400L),
            secondsToMillis(config, logger, "cooldowns.shrinkray-seconds", 900L, 0L, 86400L),
            secondsToMillis(config, logger, "cooldowns.cookoff-seconds", 900L, 0L, 86400L),
            secondsToMillis(config, logger, "cooldowns.execution-seconds", 900L, 0L, 86400L),
            secondsToMillis(config, logger, "cooldowns.heist-seconds", 900L, 0L, 86400L),
            secondsToMillis(config, logger, "cooldowns.pirate-seconds", 900L, 0L, 86400L),
            secondsToMillis(config, logger, "cooldowns.museum-seconds", 900L, 0L, 86400L),
            secondsToMillis(config, logger, "cooldowns.circus-seconds", 900L, 0L, 86400L),
            secondsToMillis(config, logger, "cooldowns.detention-seconds", 900L, 0L, 86400L),
            secondsToMillis(config, logger, "cooldowns.factory-seconds", 900L, 0L, 86400L),
            secondsToMillis(config, logger, "cooldowns.carwash-seconds", 900L, 0L, 86400L),
            secondsToMillis(config, logger, "cooldowns.clawmachine-seconds", 900L, 0L, 86400L),
            secondsToMillis(config, logger, "cooldowns.bowling-seconds", 900L, 0L, 86400L),
            secondsToMillis(config, logger, "cooldowns.dentist-seconds", 900L, 0L, 86400L),
            secondsToMillis(config, logger, "cooldowns.photoshoot-seconds", 900L, 0L, 86400L),
            secondsToMillis(config, logger, "cooldowns.wrestling-seconds", 900L, 0L, 86400L)),
        safety(config, logger),
        sceneWorld,
        kidnap(config, logger, sceneWorld),
        trial(config, logger, sceneWorld),
        funeral(config, logger, sceneWorld),
        abduction(config, logger, sceneWorld),
        gameshow(config, logger, sceneWorld),
        meteor(config, logger, sceneWorld),
        haunted(config, logger, sceneWorld),
        shrinkray(config, logger, sceneWorld),
        cookoff(config, logger, sceneWorld),
        execution(config, logger, sceneWorld),
        heist(config, logger, sceneWorld),
        pirate(config, logger, sceneWorld),
        museum(config, logger, sceneWorld),
        circus(config, logger, sceneWorld),
        detention(config, logger, sceneWorld),
        factory(config, logger, sceneWorld),
        carwash(config, logger, sceneWorld),
        clawmachine(config, logger, sceneWorld),
        bowling(config, logger, sceneWorld),
        dentist(config, logger, sceneWorld),
        photoshoot(config, logger, sceneWorld),
        wrestling(config, logger, sceneWorld),
        messages(config));
  }

  /**
   * True unless the world name, lowered with Locale.ROOT, is in disabledWorlds; lowerSet stores
   * names trimmed and lower-cased, so "World_Nether" matches a configured "world_nether ".
   */
  boolean worldAllowed(String worldName) {
    // The incoming name is lowered but not trimmed, so only the configured names have surrounding
    // spaces removed.
    return !disabledWorlds.contains(worldName.toLowerCase(Locale.ROOT));
  }

  /**
   * Reads the safety group; each integer falls back to its default on a value outside its range,
   * so for example a max-active-scenes of 0 becomes 4.
   */
  private static SafetySettings safety(FileConfiguration config, Logger logger) {
    // Ranges: 1 to 50 active scenes, a return search radius of 0 to 32 and 1 to 10000 generated
    // blocks per session, with defaults 4, 8 and 2500; the boolean flags are read as given.
    return new SafetySettings(
        intInRange(config, logger, "safety.max-active-scenes", 4, 1, 50),
        config.getBoolean("safety.skip-creative", false),
        config.getBoolean("safety.skip-spectator", true),
        config.getBoolean("safety.skip-dead", true),
        config.getBoolean("safety.cleanup-on-disable", true),
        intInRange(config, logger, "safety.return-search-radius", 8, 0, 32),
        intInRange(config, logger, "safety.max-generated-blocks-per-session", 2500, 1, 10000));
  }

  /**
   * Reads the shared scene-world layout; it must run before any per-prank builder, since room()
   * and the mob-radius bounds read roomSpacing and roomRadius from it.
   */
  private static SceneWorldSettings sceneWorld(FileConfiguration config, Logger logger) {
    // A missing or blank world name gives the default; the four block materials pass through the
    // SAFE_SCENE_MATERIALS whitelist, and room spacing is at least 24, which keeps the room radius
    // cap in room() at 10 or more.
    return new SceneWorldSettings(
        nonBlank(config.getString("scene-world.name"), "justaprankbro_scenes"),
        intInRange(config, logger, "scene-world.room-y", 90, -32, 300),
        intInRange(config, logger, "scene-world.room-radius", 6, 3, 16),
        intInRange(config, logger, "scene-world.room-height", 5, 3, 12),
        intInRange(config, logger, "scene-world.room-spacing", 48, 24, 512),
        material(config, logger, "scene-world.floor-material", Material.BLACK_CONCRETE),
        material(config, logger, "scene-world.wall-material", Material.PURPLE_STAINED_GLASS),
        material(config, logger, "scene-world.ceiling-material", Material.BLACK_CONCRETE),
        material(config, logger, "scene-world.light-material", Material.SEA_LANTERN));
  }

  /**
   * Builds the kidnap settings; the mob-radius bounds come from the scene-world room radius, not
   * from this prank's own room radius.
   */
  private static KidnapSettings kidnap(
      FileConfiguration config, Logger logger, SceneWorldSettings sceneWorld) {
    // Read into a local before the constructor call; the accepted range is 1 to 12 with default 4.
    int maxMobs = intInRange(config, logger, "kidnap.max-mobs", 4, 1, 12);
    // room-mob-radius has a default of min(2.35, max(1.3, r - 1.5)) and an upper limit of max(1.3,
    // r - 1.5), where r is the scene-world radius; with r = 6 that gives default 2.35 and limit
    // 4.5, with r = 3 both are 1.5, and the default always lies inside the 1.2 lower limit.
    return new KidnapSettings(
        room(config, logger, "kidnap", sceneWorld, 8, 6),
        maxMobs,
        ticksInRange(config, logger, "kidnap.ambush-duration-ticks", 70L, 20L, 600L),
        ticksInRange(config, logger, "kidnap.knockout-duration-ticks", 35L, 5L, 200L),
        ticksInRange(config, logger, "kidnap.stare-duration-ticks", 100L, 20L, 600L),
        ticksInRange(config, logger, "kidnap.return-delay-ticks", 35L, 5L, 200L),
        doubleInRange(config, logger, "kidnap.ambush-radius", 4.5D, 1.5D, 12D),
        doubleInRange(
            config,
            logger,
            "kidnap.room-mob-radius",
            Math.min(2.35D, Math.max(1.3D, sceneWorld.roomRadius() - 1.5D)),
            1.2D,
            Math.max(1.3D, sceneWorld.roomRadius() - 1.5D)),
        allowedMobs(config.getStringList("kidnap.allowed-mobs"), logger));
  }

  /**
   * Builds the trial settings; the jail duration comes from jailDurationTicks, which can read
   * either a seconds key or a ticks key.
   */
  private static TrialSettings trial(
      FileConfiguration config, Logger logger, SceneWorldSettings sceneWorld) {
    // Court mob radius: default min(3, max(1.6, r - 1.5)), limit max(1.6, r - 1.5); with r = 6 the
    // default is 3 and the limit 4.5; the guard count needs at least 2, while a jury count of 0 is
    // accepted.
    return new TrialSettings(
        room(config, logger, "trial", sceneWorld, 11, 7),
        ticksInRange(config, logger, "trial.arrest-duration-ticks", 70L, 20L, 600L),
        ticksInRange(config, logger, "trial.knockout-duration-ticks", 35L, 5L, 200L),
        ticksInRange(config, logger, "trial.hearing-duration-ticks", 120L, 20L, 1200L),
        ticksInRange(config, logger, "trial.verdict-duration-ticks", 50L, 10L, 400L),
        jailDurationTicks(config, logger),
        ticksInRange(config, logger, "trial.return-delay-ticks", 35L, 5L, 200L),
        intInRange(config, logger, "trial.guard-count", 4, 2, 12),
        intInRange(config, logger, "trial.jury-count", 6, 0, 16),
        doubleInRange(config, logger, "trial.arrest-radius", 2D, 1.2D, 8D),
        doubleInRange(
            config,
            logger,
            "trial.court-mob-radius",
            Math.min(3D, Math.max(1.6D, sceneWorld.roomRadius() - 1.5D)),
            1.5D,
            Math.max(1.6D, sceneWorld.roomRadius() - 1.5D)),
        allowedMobs(
            config.getStringList("trial.allowed-mobs"),
            logger,
            "Trial",
            List.of(
                EntityType.VILLAGER,
                EntityType.PILLAGER,
                EntityType.VINDICATOR,
                EntityType.WITCH,
                EntityType.ZOMBIE,
                EntityType.SKELETON)));
  }

  /**
   * Builds the funeral settings; the allowed mob set is computed first because the default priest
   * must be chosen from that same set.
   */
  private static FuneralSettings funeral(
      FileConfiguration config, Logger logger, SceneWorldSettings sceneWorld) {
    // If no listed funeral mob is valid, the eight-type fallback list is used, so allowed is never
    // empty when passed to funeralDefaultPriest.
    Set<EntityType> allowed =
        allowedMobs(
            config.getStringList("funeral.allowed-mobs"),
            logger,
            "Funeral",
            List.of(
                EntityType.VILLAGER,
                EntityType.ZOMBIE,
                EntityType.SKELETON,
                EntityType.HUSK,
                EntityType.DROWNED,
                EntityType.PILLAGER,
                EntityType.VINDICATOR,
                EntityType.WITCH));
    // The coffin duration is read in seconds and stored in ticks (15 s is 300 ticks); mourner
    // radius defaults to min(3.5, max(1.6, r - 1)) with limit max(1.6, r - 1), so r = 6 gives 3.5
    // and 5.
    return new FuneralSettings(
        room(config, logger, "funeral", sceneWorld, 11, 7),
        ticksInRange(config, logger, "funeral.ambush-duration-ticks", 70L, 20L, 600L),
        ticksInRange(config, logger, "funeral.knockout-duration-ticks", 35L, 5L, 200L),
        secondsToTicks(config, logger, "funeral.coffin-duration-seconds", 15L, 1L, 120L),
        ticksInRange(config, logger, "funeral.procession-step-ticks", 18L, 5L, 200L),
        ticksInRange(config, logger, "funeral.burial-duration-ticks", 60L, 20L, 600L),
        ticksInRange(config, logger, "funeral.resurrection-duration-ticks", 50L, 10L, 400L),
        ticksInRange(config, logger, "funeral.return-delay-ticks", 35L, 5L, 200L),
        intInRange(config, logger, "funeral.ambush-count", 3, 1, 12),
        intInRange(config, logger, "funeral.mourner-count", 8, 1, 20),
        doubleInRange(config, logger, "funeral.ambush-radius", 2D, 1.2D, 8D),
        doubleInRange(
            config,
            logger,
            "funeral.mourner-radius",
            Math.min(3.5D, Math.max(1.6D, sceneWorld.roomRadius() - 1D)),
            1.5D,
            Math.max(1.6D, sceneWorld.roomRadius() - 1D)),
        allowed,
        funeralDefaultPriest(config, logger, allowed));
  }

  /**
   * Builds the alien abduction settings; the scan duration is configured in seconds and stored as
   * ticks.
   */
  private static AbductionSettings abduction(
      FileConfiguration config, Logger logger, SceneWorldSettings sceneWorld) {
    // Lab mob radius: default min(3.25, max(1.6, r - 1)), limit max(1.6, r - 1), so r = 6 gives
    // default 3.25 and limit 5; beam radius is 1.2 to 8 with default 2.25.
    return new AbductionSettings(
        room(config, logger, "abduction", sceneWorld, 9, 7),
        ticksInRange(config, logger, "abduction.beam-duration-ticks", 80L, 20L, 600L),
        ticksInRange(config, logger, "abduction.knockout-duration-ticks", 35L, 5L, 200L),
        secondsToTicks(config, logger, "abduction.scan-duration-seconds", 15L, 1L, 120L),
        ticksInRange(config, logger, "abduction.return-delay-ticks", 35L, 5L, 200L),
        intInRange(config, logger, "abduction.scan-pulses", 5, 1, 20),
        intInRange(config, logger, "abduction.alien-count", 5, 1, 16),
        doubleInRange(config, logger, "abduction.beam-radius", 2.25D, 1.2D, 8D),
        doubleInRange(
            config,
            logger,
            "abduction.lab-mob-radius",
            Math.min(3.25D, Math.max(1.6D, sceneWorld.roomRadius() - 1D)),
            1.5D,
            Math.max(1.6D, sceneWorld.roomRadius() - 1D)),
        allowedMobs(
            config.getStringList("abduction.allowed-mobs"),
            logger,
            "Abduction",
            List.of(
                EntityType.ENDERMAN,
                EntityType.BLAZE,
                EntityType.SLIME,
                EntityType.WITCH,
                EntityType.VILLAGER,
                EntityType.PILLAGER)));
  }

  /**
   * Builds the game show settings: a 10 by 7 default room, a 15 second duration stored as 300
   * ticks, an audience of 0 to 20 and 1 to 20 stage-light pulses.
   */
  private static GameShowSettings gameshow(
      FileConfiguration config, Logger logger, SceneWorldSettings sceneWorld) {
    // An audience count of 0 is within range, unlike the pulse count, whose minimum is 1.
    return new GameShowSettings(
        room(config, logger, "gameshow", sceneWorld, 10, 7),
        secondsToTicks(config, logger, "gameshow.duration-seconds", 15L, 1L, 120L),
        intInRange(config, logger, "gameshow.audience-count", 8, 0, 20),
        intInRange(config, logger, "gameshow.stage-light-pulses", 5, 1, 20),
        allowedMobs(
            config.getStringList("gameshow.allowed-mobs"),
            logger,
            "Game Show",
            List.of(
                EntityType.VILLAGER,
                EntityType.PILLAGER,
                EntityType.WITCH,
                EntityType.ZOMBIE)));
  }

  /**
   * Builds the meteor settings with two separate mob filters, one for reporters and one for
   * released mobs, each with its own fallback list and warning label.
   */
  private static MeteorSettings meteor(
      FileConfiguration config, Logger logger, SceneWorldSettings sceneWorld) {
    // The warning lead time is read directly in ticks (70 by default, 20 to 600), while the crater
    // duration is read in seconds and multiplied by 20.
    return new MeteorSettings(
        room(config, logger, "meteor", sceneWorld, 10, 6),
        ticksInRange(config, logger, "meteor.warning-ticks", 70L, 20L, 600L),
        secondsToTicks(config, logger, "meteor.crater-duration-seconds", 15L, 1L, 120L),
        intInRange(config, logger, "meteor.reporter-count", 5, 1, 16),
        allowedMobs(
            config.getStringList("meteor.allowed-reporter-mobs"),
            logger,
            "Meteor reporter",
            List.of(
                EntityType.VILLAGER,
                EntityType.PILLAGER,
                EntityType.WITCH,
                EntityType.ZOMBIE,
                EntityType.SKELETON)),
        allowedMobs(
            config.getStringList("meteor.release-mobs"),
            logger,
            "Meteor release",
            List.of(EntityType.SLIME, EntityType.CHICKEN, EntityType.BAT)));
  }

  /**
   * Builds the haunted house settings; its duration default is 20 seconds, which becomes 400
   * ticks, longer than the 15 second default of the other timed scenes.
   */
  private static HauntedSettings haunted(
      FileConfiguration config, Logger logger, SceneWorldSettings sceneWorld) {
    // Argument order follows the record, which puts walkWindowTicks after the ghost mob set; the
    // walk window is in ticks, 5 to 200, default 55.
    return new HauntedSettings(
        room(config, logger, "haunted", sceneWorld, 10, 6),
        secondsToTicks(config, logger, "haunted.duration-seconds", 20L, 1L, 120L),
        intInRange(config, logger, "haunted.jump-scare-count", 4, 1, 8),
        allowedMobs(
            config.getStringList("haunted.allowed-ghost-mobs"),
            logger,
            "Haunted ghost",
            List.of(
                EntityType.VEX,
                EntityType.BAT,
                EntityType.ENDERMAN,
                EntityType.ZOMBIE,
                EntityType.SKELETON,
                EntityType.WITCH)),
        ticksInRange(config, logger, "haunted.walk-window-ticks", 55L, 5L, 200L));
  }

  /**
   * Builds the shrink ray settings: 11 by 8 default room, 15 second observation stored as 300
   * ticks, 1 to 16 scientists and a giant slime size of 1 to 16 with default 6.
   */
  private static ShrinkRaySettings shrinkray(
      FileConfiguration config, Logger logger, SceneWorldSettings sceneWorld) {
    // The scientist count has a minimum of 1, so this scene always has at least one scientist
    // configured.
    return new ShrinkRaySettings(
        room(config, logger, "shrinkray", sceneWorld, 11, 8),
        secondsToTicks(config, logger, "shrinkray.observation-seconds", 15L, 1L, 120L),
        intInRange(config, logger, "shrinkray.scientist-count", 5, 1, 16),
        intInRange(config, logger, "shrinkray.giant-slime-size", 6, 1, 16),
        allowedMobs(
            config.getStringList("shrinkray.allowed-scientist-mobs"),
            logger,
            "Shrink Ray scientist",
            List.of(
                EntityType.VILLAGER,
                EntityType.WITCH,
                EntityType.PILLAGER,
                EntityType.VINDICATOR,
                EntityType.ZOMBIE)));
  }

  /**
   * Builds the cookoff settings: 10 by 7 default room, 15 second duration, 1 to 16 chefs and a
   * leave-half-heart flag that defaults to true when the key is absent.
   */
  private static CookoffSettings cookoff(
      FileConfiguration config, Logger logger, SceneWorldSettings sceneWorld) {
    // Unlike most scene builders, this one has no pulse count; the boolean is the record's last
    // component.
    return new CookoffSettings(
        room(config, logger, "cookoff", sceneWorld, 10, 7),
        secondsToTicks(config, logger, "cookoff.duration-seconds", 15L, 1L, 120L),
        intInRange(config, logger, "cookoff.chef-count", 5, 1, 16),
        allowedMobs(
            config.getStringList("cookoff.allowed-chef-mobs"),
            logger,
            "Cookoff chef",
            List.of(
                EntityType.VILLAGER,
                EntityType.WITCH,
                EntityType.PILLAGER,
                EntityType.VINDICATOR,
                EntityType.ZOMBIE,
                EntityType.SKELETON)),
        config.getBoolean("cookoff.leave-half-heart", true));
  }

  /**
   * Builds the execution settings: 11 by 8 default room, 15 second duration, a crowd of 0 to 24
   * (default 10) and 1 to 8 countdown pulses (default 3).
   */
  private static ExecutionSettings execution(
      FileConfiguration config, Logger logger, SceneWorldSettings sceneWorld) {
    // Executioner mobs fall back to the six listed types when the configured list yields no valid
    // entry.
    return new ExecutionSettings(
        room(config, logger, "execution", sceneWorld, 11, 8),
        secondsToTicks(config, logger, "execution.duration-seconds", 15L, 1L, 120L),
        intInRange(config, logger, "execution.crowd-count", 10, 0, 24),
        intInRange(config, logger, "execution.countdown-pulses", 3, 1, 8),
        allowedMobs(
            config.getStringList("execution.allowed-executioner-mobs"),
            logger,
            "Execution executioner",
            List.of(
                EntityType.VILLAGER,
                EntityType.PILLAGER,
                EntityType.VINDICATOR,
                EntityType.WITCH,
                EntityType.ZOMBIE,
                EntityType.SKELETON)));
  }

  /**
   * Builds the heist settings: 11 by 8 default room, 15 second duration, 1 to 16 robbers (default
   * 6) and 1 to 12 alarm pulses (default 4).
   */
  private static HeistSettings heist(
      FileConfiguration config, Logger logger, SceneWorldSettings sceneWorld) {
    // A robber count of 0 is rejected and replaced by 6, since the minimum here is 1.
    return new HeistSettings(
        room(config, logger, "heist", sceneWorld, 11, 8),
        secondsToTicks(config, logger, "heist.duration-seconds", 15L, 1L, 120L),
        intInRange(config, logger, "heist.robber-count", 6, 1, 16),
        intInRange(config, logger, "heist.alarm-pulses", 4, 1, 12),
        allowedMobs(
            config.getStringList("heist.allowed-robber-mobs"),
            logger,
            "Heist robber",
            List.of(
                EntityType.VILLAGER,
                EntityType.PILLAGER,
                EntityType.VINDICATOR,
                EntityType.WITCH,
                EntityType.ZOMBIE,
                EntityType.SKELETON)));
  }

  /**
   * Builds the pirate settings: 12 by 8 default room, 15 second duration, a crew of 1 to 20
   * (default 7) and 1 to 8 countdown pulses.
   */
  private static PirateSettings pirate(
      FileConfiguration config, Logger logger, SceneWorldSettings sceneWorld) {
    // With room spacing at its minimum of 24, room() caps the radius at 10, so the default radius
    // of 12 becomes 10.
    return new PirateSettings(
        room(config, logger, "pirate", sceneWorld, 12, 8),
        secondsToTicks(config, logger, "pirate.duration-seconds", 15L, 1L, 120L),
        intInRange(config, logger, "pirate.crew-count", 7, 1, 20),
        intInRange(config, logger, "pirate.countdown-pulses", 3, 1, 8),
        allowedMobs(
            config.getStringList("pirate.allowed-captain-mobs"),
            logger,
            "Pirate captain",
            List.of(
                EntityType.VILLAGER,
                EntityType.PILLAGER,
                EntityType.VINDICATOR,
                EntityType.WITCH,
                EntityType.ZOMBIE,
                EntityType.SKELETON)));
  }

  /**
   * Builds the museum settings: 10 by 8 default room, 15 second duration, 0 to 20 visitors
   * (default 8) and 1 to 12 alarm pulses.
   */
  private static MuseumSettings museum(
      FileConfiguration config, Logger logger, SceneWorldSettings sceneWorld) {
    // Curator mobs use a five-type fallback list that leaves out SKELETON.
    return new MuseumSettings(
        room(config, logger, "museum", sceneWorld, 10, 8),
        secondsToTicks(config, logger, "museum.duration-seconds", 15L, 1L, 120L),
        intInRange(config, logger, "museum.visitor-count", 8, 0, 20),
        intInRange(config, logger, "museum.alarm-pulses", 4, 1, 12),
        allowedMobs(
            config.getStringList("museum.allowed-curator-mobs"),
            logger,
            "Museum curator",
            List.of(
                EntityType.VILLAGER,
                EntityType.WITCH,
                EntityType.PILLAGER,
                EntityType.VINDICATOR,
                EntityType.ZOMBIE)));
  }

  /**
   * Builds the circus settings: 12 by 8 default room, 15 second duration, a crowd of 0 to 24
   * (default 10) and 1 to 12 cannon pulses.
   */
  private static CircusSettings circus(
      FileConfiguration config, Logger logger, SceneWorldSettings sceneWorld) {
    // As with pirate, the default radius of 12 is lowered to the room() cap whenever the room
    // spacing is below 28.
    return new CircusSettings(
        room(config, logger, "circus", sceneWorld, 12, 8),
        secondsToTicks(config, logger, "circus.duration-seconds", 15L, 1L, 120L),
        intInRange(config, logger, "circus.crowd-count", 10, 0, 24),
        intInRange(config, logger, "circus.cannon-pulses", 4, 1, 12),
        allowedMobs(
            config.getStringList("circus.allowed-ringmaster-mobs"),
            logger,
            "Circus ringmaster",
            List.of(
                EntityType.VILLAGER,
                EntityType.WITCH,
                EntityType.PILLAGER,
                EntityType.VINDICATOR,
                EntityType.ZOMBIE,
                EntityType.SKELETON)));
  }

  /**
   * Builds the detention settings: 10 by 7 default room, 15 second duration, 0 to 20 students
   * (default 8) and 1 to 12 bell pulses.
   */
  private static DetentionSettings detention(
      FileConfiguration config, Logger logger, SceneWorldSettings sceneWorld) {
    // Teacher mobs fall back to the six listed types if none of the configured entries is a
    // spawnable living type.
    return new DetentionSettings(
        room(config, logger, "detention", sceneWorld, 10, 7),
        secondsToTicks(config, logger, "detention.duration-seconds", 15L, 1L, 120L),
        intInRange(config, logger, "detention.student-count", 8, 0, 20),
        intInRange(config, logger, "detention.bell-pulses", 4, 1, 12),
        allowedMobs(
            config.getStringList("detention.allowed-teacher-mobs"),
            logger,
            "Detention teacher",
            List.of(
                EntityType.VILLAGER,
                EntityType.WITCH,
                EntityType.PILLAGER,
                EntityType.VINDICATOR,
                EntityType.ZOMBIE,
                EntityType.SKELETON)));
  }

  /**
   * Builds the factory settings: 11 by 8 default room, 15 second duration, 0 to 20 workers
   * (default 6) and 1 to 12 press pulses.
   */
  private static FactorySettings factory(
      FileConfiguration config, Logger logger, SceneWorldSettings sceneWorld) {
    // A worker count of 0 is within range, while the press pulse count must be at least 1.
    return new FactorySettings(
        room(config, logger, "factory", sceneWorld, 11, 8),
        secondsToTicks(config, logger, "factory.duration-seconds", 15L, 1L, 120L),
        intInRange(config, logger, "factory.worker-count", 6, 0, 20),
        intInRange(config, logger, "factory.press-pulses", 4, 1, 12),
        allowedMobs(
            config.getStringList("factory.allowed-foreman-mobs"),
            logger,
            "Factory foreman",
            List.of(
                EntityType.VILLAGER,
                EntityType.WITCH,
                EntityType.PILLAGER,
                EntityType.VINDICATOR,
                EntityType.ZOMBIE,
                EntityType.SKELETON)));
  }

  /**
   * Builds the car wash settings: 11 by 8 default room, 15 second duration, 0 to 20 attendants
   * (default 6) and 1 to 12 suds pulses.
   */
  private static CarWashSettings carwash(
      FileConfiguration config, Logger logger, SceneWorldSettings sceneWorld) {
    // The attendant count and the allowed attendant mob set are separate keys; the set is only
    // filtered and never sized from the count.
    return new CarWashSettings(
        room(config, logger, "carwash", sceneWorld, 11, 8),
        secondsToTicks(config, logger, "carwash.duration-seconds", 15L, 1L, 120L),
        intInRange(config, logger, "carwash.attendant-count", 6, 0, 20),
        intInRange(config, logger, "carwash.suds-pulses", 4, 1, 12),
        allowedMobs(
            config.getStringList("carwash.allowed-attendant-mobs"),
            logger,
            "CarWash attendant",
            List.of(
                EntityType.VILLAGER,
                EntityType.WITCH,
                EntityType.PILLAGER,
                EntityType.VINDICATOR,
                EntityType.ZOMBIE,
                EntityType.SKELETON)));
  }

  /**
   * Builds the claw machine settings: 11 by 8 default room, 15 second duration, 0 to 20 operators
   * (default 6) and 1 to 12 light pulses.
   */
  private static ClawMachineSettings clawmachine(
      FileConfiguration config, Logger logger, SceneWorldSettings sceneWorld) {
    // The label passed to allowedMobs only shapes the warning text for rejected operator mob
    // entries.
    return new ClawMachineSettings(
        room(config, logger, "clawmachine", sceneWorld, 11, 8),
        secondsToTicks(config, logger, "clawmachine.duration-seconds", 15L, 1L, 120L),
        intInRange(config, logger, "clawmachine.operator-count", 6, 0, 20),
        intInRange(config, logger, "clawmachine.light-pulses", 4, 1, 12),
        allowedMobs(
            config.getStringList("clawmachine.allowed-operator-mobs"),
            logger,
            "ClawMachine operator",
            List.of(
                EntityType.VILLAGER,
                EntityType.WITCH,
                EntityType.PILLAGER,
                EntityType.VINDICATOR,
                EntityType.ZOMBIE,
                EntityType.SKELETON)));
  }

  /**
   * Builds the bowling settings: 11 by 8 default room, 15 second duration, 0 to 20 bowlers
   * (default 6) and 1 to 12 score pulses.
   */
  private static BowlingSettings bowling(
      FileConfiguration config, Logger logger, SceneWorldSettings sceneWorld) {
    // Configured bowler mobs replace the fallback list entirely when at least one entry is valid;
    // they are not merged with it.
    return new BowlingSettings(
        room(config, logger, "bowling", sceneWorld, 11, 8),
        secondsToTicks(config, logger, "bowling.duration-seconds", 15L, 1L, 120L),
        intInRange(config, logger, "bowling.bowler-count", 6, 0, 20),
        intInRange(config, logger, "bowling.score-pulses", 4, 1, 12),
        allowedMobs(
            config.getStringList("bowling.allowed-bowler-mobs"),
            logger,
            "Bowling bowler",
            List.of(
                EntityType.VILLAGER,
                EntityType.WITCH,
                EntityType.PILLAGER,
                EntityType.VINDICATOR,
                EntityType.ZOMBIE,
                EntityType.SKELETON)));
  }

  /**
   * Builds the dentist settings: 11 by 8 default room, 15 second duration, 0 to 16 staff (default
   * 5) and 1 to 12 lamp pulses.
   */
  private static DentistSettings dentist(
      FileConfiguration config, Logger logger, SceneWorldSettings sceneWorld) {
    // The staff range tops out at 16 here, lower than the 20 used by several other scenes.
    return new DentistSettings(
        room(config, logger, "dentist", sceneWorld, 11, 8),
        secondsToTicks(config, logger, "dentist.duration-seconds", 15L, 1L, 120L),
        intInRange(config, logger, "dentist.staff-count", 5, 0, 16),
        intInRange(config, logger, "dentist.lamp-pulses", 4, 1, 12),
        allowedMobs(
            config.getStringList("dentist.allowed-dentist-mobs"),
            logger,
            "Dentist",
            List.of(
                EntityType.VILLAGER,
                EntityType.WITCH,
                EntityType.PILLAGER,
                EntityType.VINDICATOR,
                EntityType.ZOMBIE,
                EntityType.SKELETON)));
  }

  /**
   * Builds the photoshoot settings: 11 by 8 default room, 15 second duration, a crew of 0 to 16
   * (default 6) and 1 to 12 flash pulses with default 5.
   */
  private static PhotoshootSettings photoshoot(
      FileConfiguration config, Logger logger, SceneWorldSettings sceneWorld) {
    // Photographer mobs fall back to the six listed types when no configured entry is valid.
    return new PhotoshootSettings(
        room(config, logger, "photoshoot", sceneWorld, 11, 8),
        secondsToTicks(config, logger, "photoshoot.duration-seconds", 15L, 1L, 120L),
        intInRange(config, logger, "photoshoot.crew-count", 6, 0, 16),
        intInRange(config, logger, "photoshoot.flash-pulses", 5, 1, 12),
        allowedMobs(
            config.getStringList("photoshoot.allowed-photographer-mobs"),
            logger,
            "Photoshoot photographer",
            List.of(
                EntityType.VILLAGER,
                EntityType.WITCH,
                EntityType.PILLAGER,
                EntityType.VINDICATOR,
                EntityType.ZOMBIE,
                EntityType.SKELETON)));
  }

  /**
   * Builds the wrestling settings: 11 by 8 default room, 15 second duration, a crowd of 0 to 16
   * (default 8) and 1 to 12 bell pulses.
   */
  private static WrestlingSettings wrestling(
      FileConfiguration config, Logger logger, SceneWorldSettings sceneWorld) {
    // Wrestler mobs go through the same spawnable-and-alive filter as every other allowedMobs
    // call.
    return new WrestlingSettings(
        room(config, logger, "wrestling", sceneWorld, 11, 8),
        secondsToTicks(config, logger, "wrestling.duration-seconds", 15L, 1L, 120L),
        intInRange(config, logger, "wrestling.crowd-count", 8, 0, 16),
        intInRange(config, logger, "wrestling.bell-pulses", 4, 1, 12),
        allowedMobs(
            config.getStringList("wrestling.allowed-wrestler-mobs"),
            logger,
            "Wrestling wrestler",
            List.of(
                EntityType.VILLAGER,
                EntityType.WITCH,
                EntityType.PILLAGER,
                EntityType.VINDICATOR,
                EntityType.ZOMBIE,
                EntityType.SKELETON)));
  }

  /**
   * Reads every chat text; a missing or blank entry takes its built-in default, which uses
   * ampersand colour codes and brace tokens such as {target}, and these are kept exactly as
   * written here.
   */
  private static MessageSettings messages(FileConfiguration config) {
    // Unlike the numeric keys, text values are never validated or logged; any non-blank string is
    // accepted as is.
    return new MessageSettings(
        nonBlank(config.getString("messages.prefix"), "&8[&dIt's Just a Prank Bro&8]&r "),
        nonBlank(config.getString("messages.no-permission"), "&cYou do not have permission."),
        nonBlank(config.getString("messages.player-only"), "&cOnly players can use that prank command."),
        nonBlank(config.getString("messages.reloaded"), "&aJustAPrankBro config reloaded."),
        nonBlank(config.getString("messages.panic"), "&aPrank panic complete. Ended {count} active scene(s)."),
        nonBlank(config.getString("messages.opted-in"), "&aYou can now be selected for pranks."),
        nonBlank(config.getString("messages.opted-out"), "&eYou opted out of being selected for pranks."),
        nonBlank(config.getString("messages.kidnap-started"), "&dKidnap prank started on {target} with {mobs}."),
        nonBlank(config.getString("messages.trial-started"), "&dTrial prank started on {target} with judge={judge}, guards={guard}."),
        nonBlank(config.getString("messages.funeral-started"), "&dFuneral prank started on {target} with mourners={mourners}, priest={priest}."),
        nonBlank(config.getString("messages.abduction-started"), "&dAlien Abduction prank started on {target} with {alien}."),
        nonBlank(config.getString("messages.gameshow-started"), "&dGame Show prank started on {target} with host={host}."),
        nonBlank(config.getString("messages.meteor-started"), "&dMeteor prank started on {target} with reporter={reporter}."),
        nonBlank(config.getString("messages.haunted-started"), "&dHaunted House prank started on {target} with ghost={ghost}."),
        nonBlank(config.getString("messages.shrinkray-started"), "&dShrink Ray prank started on {target} with scientist={scientist}."),
        nonBlank(config.getString("messages.cookoff-started"), "&dCookoff prank started on {target} with chef={chef}."),
        nonBlank(config.getString("messages.execution-started"), "&dExecution prank started on {target} with executioner={executioner}."),
        nonBlank(config.getString("messages.heist-started"), "&dHeist prank started on {target} with robber={robber}."),
        nonBlank(config.getString("messages.pirate-started"), "&dPirate prank started on {target} with captain={captain}."),
        nonBlank(config.getString("messages.museum-started"), "&dMuseum prank started on {target} with curator={curator}."),
        nonBlank(config.getString("messages.circus-started"), "&dCircus prank started on {target} with ringmaster={ringmaster}."),
        nonBlank(config.getString("messages.detention-started"), "&dDetention prank started on {target} with teacher={teacher}."),
        nonBlank(config.getString("messages.factory-started"), "&dFactory prank started on {target} with foreman={foreman}."),
        nonBlank(config.getString("messages.carwash-started"), "&dCar Wash prank started on {target} with attendant={attendant}."),
        nonBlank(config.getString("messages.clawmachine-started"), "&dClaw Machine prank started on {target} with operator={operator}."),
        nonBlank(config.getString("messages.bowling-started"), "&dBowling prank started on {target} with bowler={bowler}."),
        nonBlank(config.getString("messages.dentist-started"), "&dDentist prank started on {target} with dentist={dentist}."),
        nonBlank(config.getString("messages.photoshoot-started"), "&dPhotoshoot prank started on {target} with photographer={photographer}."),
        nonBlank(config.getString("messages.wrestling-started"), "&dWrestling prank started on {target} with wrestler={wrestler}."),
        nonBlank(config.getString("messages.prank-denied"), "&cPrank denied: {reason}"),
        nonBlank(config.getString("messages.cooldown"), "&cPrank is on cooldown for {seconds}s."));
  }

    /**
     * Two-argument form used only by kidnap; it supplies the "Kidnap" label and a fallback of
     * zombie, skeleton and creeper.
     */
    private static Set<EntityType> allowedMobs(List<String> values, Logger logger) {
    // Delegates to the general filter so kidnap gets the same validation and empty-result fallback
    // as the other scenes.
    return allowedMobs(
        values,
        logger,
        "Kidnap",
        List.of(EntityType.ZOMBIE, EntityType.SKELETON, EntityType.CREEPER));
    }

    /**
     * Filters configured mob names to spawnable, living entity types; if nothing survives,
     * including when the list is empty or absent, the whole fallback list is used instead.
     */
    private static Set<EntityType> allowedMobs(
      List<String> values, Logger logger, String label, List<EntityType> fallback) {
    // A HashSet collapses duplicate entries, so listing "zombie" twice yields one ZOMBIE.
    Set<EntityType> mobs = new HashSet<>();
    // Entries are processed one by one so that each rejected name produces its own warning.
    for (String value : values) {
      // An entry MobTypeParser cannot resolve becomes null and takes the rejection branch below.
      EntityType type = MobTypeParser.parse(value).orElse(null);
      // A type that resolves but cannot be spawned or is not a living entity is rejected the same
      // way as an unknown name.
      if (type != null && type.isSpawnable() && type.isAlive()) {
        mobs.add(type);
      } else {
        // The label, such as "Trial", tells the admin which list held the bad entry.
        logger.warning("Ignoring invalid " + label + " mob type: " + value + ".");
      }
    }
    // An empty list gives no warning here; the fallback is used silently.
    if (mobs.isEmpty()) {
      // When the fallback is used, no configured entry is mixed in, since none was valid.
      mobs.addAll(fallback);
    }
    // Set.copyOf gives an unmodifiable set, so the settings record cannot be changed through it
    // later.
    return Set.copyOf(mobs);
    }

  /**
   * Resolves a block name to a Material, accepting only members of SAFE_SCENE_MATERIALS; both an
   * unknown name and a known but unlisted block give the fallback with the same warning.
   */
  private static Material material(
      FileConfiguration config, Logger logger, String path, Material fallback) {
    // When the key is absent, the fallback's own name is read, so the default path always parses.
    String raw = config.getString(path, fallback.name());
    // Normalizes the name so "sea lantern", "sea-lantern" and "Sea_Lantern" all become
    // SEA_LANTERN; a null value skips normalization.
    String key = raw == null ? "" : raw.trim().toUpperCase(Locale.ROOT).replace(' ', '_').replace('-', '_');
    // Declared outside the try so the whitelist check below can use it after parsing succeeds.
    Material parsed;
    // Material.valueOf throws IllegalArgumentException for any name that is not an enum constant.
    try {
      // Matching is exact against the normalized key, with no legacy-name lookup.
      parsed = Material.valueOf(key);
    } catch (IllegalArgumentException exception) {
      // The raw text, not the normalized key, goes into the warning so the admin sees what they
      // wrote.
      logger.warning("Invalid block material for " + path + ": " + raw + ". Using " + fallback.name() + ".");
      // Returning here keeps an unknown name from reaching the whitelist check with no value.
      return fallback;
    }
    // A real block such as STONE passes valueOf but is not in the whitelist and lands here.
    if (!SAFE_SCENE_MATERIALS.contains(parsed)) {
      // This warning is worded the same as for an unknown name, so the log does not tell the two
      // cases apart.
      logger.warning("Invalid block material for " + path + ": " + raw + ". Using " + fallback.name() + ".");
      // The fallbacks passed in by sceneWorld are all whitelist members.
      return fallback;
    }
    // Only a whitelisted material reaches this return.
    return parsed;
  }

  /**
   * Reads a prank's room radius and height under the given key prefix, with the radius limited by
   * the scene-world room spacing.
   */
  private static RoomSettings room(
      FileConfiguration config,
      Logger logger,
      String prefix,
      SceneWorldSettings sceneWorld,
      int defaultRadius,
      int defaultHeight) {
    // Radius is capped so a room fits within half of the room spacing.
    int maxRadius = Math.max(3, sceneWorld.roomSpacing() / 2 - 2);
    // A default larger than the cap is lowered to it: spacing 24 gives a cap of 24 / 2 - 2 = 10,
    // so a default radius of 12 becomes 10, while spacing 48 gives 22 and leaves every default as
    // it is.
    int fallbackRadius = Math.min(defaultRadius, maxRadius);
    // An out-of-range radius, such as 30 with a cap of 22, logs a warning and uses the lowered
    // default; height is 3 to 12 for every prank.
    return new RoomSettings(
        intInRange(config, logger, prefix + ".room-radius", fallbackRadius, 3, maxRadius),
        intInRange(config, logger, prefix + ".room-height", defaultHeight, 3, 12));
  }

  /**
   * Normalizes world names for worldAllowed: blank entries are dropped, the rest trimmed and
   * lower-cased with Locale.ROOT, and the result is unmodifiable.
   */
  private static Set<String> lowerSet(List<String> values) {
    // Using a set means "World" and "world" collapse into one entry after lower-casing.
    Set<String> parsed = new HashSet<>();
    for (String value : values) {
      // Whitespace-only entries are skipped so they cannot become an empty name in the set.
      if (!value.isBlank()) {
        // Locale.ROOT keeps the lowering the same whatever the server locale, matching
        // worldAllowed.
        parsed.add(value.trim().toLowerCase(Locale.ROOT));
      }
    }
    // Immutable copy, so disabledWorlds cannot be changed after loading.
    return Set.copyOf(parsed);
  }

  /**
   * Reads a whole-seconds value, checks it against the inclusive bounds, and returns milliseconds.
   */
  private static long secondsToMillis(
      FileConfiguration config,
      Logger logger,
      String path,
      long fallback,
      long minimum,
      long maximum) {
    // An absent key yields the fallback, which lies in range for every caller.
    long value = config.getLong(path, fallback);
    // The bounds are inclusive, so 0 and 86400 are both accepted by the cooldown callers.
    if (value < minimum || value > maximum) {
      // The warning names the fallback in seconds even though the return value is in milliseconds.
      logger.warning("Invalid seconds value for " + path + ": " + value + ". Using " + fallback + ".");
      // For example, 90000 is above 86400, so the result is 900 * 1000 = 900000.
      return fallback * 1000L;
    }
    // A valid 60 becomes 60000 milliseconds.
    return value * 1000L;
  }

  /**
   * Reads a value that is already in server ticks and returns it unchanged when it lies inside the
   * inclusive bounds.
   */
  private static long ticksInRange(
      FileConfiguration config,
      Logger logger,
      String path,
      long fallback,
      long minimum,
      long maximum) {
    // No unit conversion happens here, unlike secondsToTicks and secondsToMillis.
    long value = config.getLong(path, fallback);
    // Inclusive bounds: for the kidnap ambush, 20 and 600 are both allowed and 601 is rejected.
    if (value < minimum || value > maximum) {
      // Only out-of-range values are logged; an absent key takes the fallback silently.
      logger.warning("Invalid tick value for " + path + ": " + value + ". Using " + fallback + ".");
      // The fallback is returned unchanged, already in ticks.
      return fallback;
    }
    // A valid value is returned exactly as read.
    return value;
  }

  /**
   * Reads whole seconds and returns ticks at 20 per second; range checks apply to the seconds
   * value before conversion.
   */
  private static long secondsToTicks(
      FileConfiguration config,
      Logger logger,
      String path,
      long fallback,
      long minimum,
      long maximum) {
    // An absent key yields the fallback in seconds.
    long value = config.getLong(path, fallback);
    // Bounds are in seconds: with 1 to 120, the largest result is 2400 ticks.
    if (value < minimum || value > maximum) {
      // The warning reports the fallback in seconds, while the return value is that fallback times
      // 20.
      logger.warning("Invalid seconds value for " + path + ": " + value + ". Using " + fallback + ".");
      // For example, 500 seconds is out of range, so 15 * 20 = 300 ticks is returned.
      return fallback * 20L;
    }
    // A valid 10 seconds becomes 200 ticks.
    return value * 20L;
  }

  // A seconds-based jail duration takes precedence over the tick-based key.
  private static long jailDurationTicks(FileConfiguration config, Logger logger) {
    // contains checks whether the key is present, so even an invalid seconds value blocks the
    // ticks key from being read.
    if (config.contains("trial.jail-duration-seconds")) {
      // The 15 passed here matters little, because the key has just been found present.
      long seconds = config.getLong("trial.jail-duration-seconds", 15L);
      // Seconds must be 1 to 120, which keeps the result within the 2400-tick limit of the ticks
      // branch.
      if (seconds < 1L || seconds > 120L) {
        // The message says 15 seconds; the value returned is the same duration expressed as ticks.
        logger.warning("Invalid seconds value for trial.jail-duration-seconds: " + seconds + ". Using 15.");
        // 300 ticks is 15 seconds at 20 ticks per second.
        return 300L;
      }
      // A valid 30 seconds becomes 600 ticks.
      return seconds * 20L;
    }
    // The ticks key is used only when the seconds key is absent; it defaults to 300 and accepts 20
    // to 2400.
    return ticksInRange(config, logger, "trial.jail-duration-ticks", 300L, 20L, 2400L);
  }

  /**
   * Reads an int and keeps it only if it lies within the inclusive bounds; otherwise it logs a
   * warning and returns the fallback.
   */
  private static int intInRange(
      FileConfiguration config, Logger logger, String path, int fallback, int minimum, int maximum) {
    // An absent key yields the fallback, so only present values can trigger the warning.
    int value = config.getInt(path, fallback);
    // Bounds are inclusive: with 1 to 50, both 1 and 50 pass.
    if (value < minimum || value > maximum) {
      // The logged value shows what was read, so the admin can find the bad key.
      logger.warning("Invalid integer value for " + path + ": " + value + ". Using " + fallback + ".");
      // The fallback is never checked against the bounds here; callers such as room() pass one
      // that already fits.
      return fallback;
    }
    // A valid value is returned as read.
    return value;
  }

  /**
   * Reads a double and keeps it only if it is finite and within the inclusive bounds.
   */
  private static double doubleInRange(
      FileConfiguration config,
      Logger logger,
      String path,
      double fallback,
      double minimum,
      double maximum) {
    // An absent key yields the fallback, which the derived radius callers place inside their
    // bounds.
    double value = config.getDouble(path, fallback);
    // The isFinite check is needed because NaN fails both comparisons and would otherwise be
    // accepted; it also rejects infinities.
    if (!Double.isFinite(value) || value < minimum || value > maximum) {
      // The warning prints NaN or Infinity as such when that was the value read.
      logger.warning("Invalid numeric value for " + path + ": " + value + ". Using " + fallback + ".");
      // The fallback is returned without its own range check.
      return fallback;
    }
    // A valid finite value is returned as read.
    return value;
  }

  /**
   * Returns the fallback for a null, empty or whitespace-only string; any other value is kept with
   * its spacing unchanged.
   */
  private static String nonBlank(String value, String fallback) {
    // Only blankness is tested; a value is never trimmed.
    return value == null || value.isBlank() ? fallback : value;
    }

  /**
   * Picks the priest mob for funerals: the configured type if it is in the allowed set and is
   * spawnable and alive, otherwise VILLAGER if allowed, otherwise the allowed type whose enum name
   * sorts first.
   */
  private static EntityType funeralDefaultPriest(
      FileConfiguration config, Logger logger, Set<EntityType> allowed) {
    // When the key is absent, VILLAGER's name is read, so the default path returns VILLAGER
    // whenever VILLAGER is allowed.
    String raw = config.getString("funeral.default-priest-mob", EntityType.VILLAGER.name());
    // A null value is passed as an empty string so the parser gets a non-null argument; an
    // unresolved name becomes null.
    EntityType parsed = MobTypeParser.parse(raw == null ? "" : raw).orElse(null);
    // Membership in allowed is required, so a valid type such as WITCH is still rejected when the
    // funeral list leaves it out.
    if (parsed != null && allowed.contains(parsed) && parsed.isSpawnable() && parsed.isAlive()) {
      return parsed;
    }
    // This warning is logged for every rejected or unresolved value, before the fallback is
    // chosen.
    logger.warning(
        "Invalid Funeral default priest mob: " + raw + ". Using " + EntityType.VILLAGER.name() + ".");
    // VILLAGER is preferred whenever the allowed set contains it.
    if (allowed.contains(EntityType.VILLAGER)) {
      return EntityType.VILLAGER;
    }
    // Sorting by enum name makes the choice repeatable despite the set's own order: allowed =
    // {ZOMBIE, HUSK} gives HUSK; orElse covers an empty set.
    return allowed.stream().sorted(Comparator.comparing(Enum::name)).findFirst().orElse(EntityType.VILLAGER);
  }

  /**
   * Per-prank cooldowns in milliseconds, each from secondsToMillis and so between 0 and
   * 86,400,000.
   */
  public record CooldownSettings(
      long kidnapMillis,
      long trialMillis,
      long funeralMillis,
      long abductionMillis,
      long gameshowMillis,
      long meteorMillis,
      long hauntedMillis,
      long shrinkrayMillis,
      long cookoffMillis,
      long executionMillis,
      long heistMillis,
      long pirateMillis,
      long museumMillis,
      long circusMillis,
      long detentionMillis,
      long factoryMillis,
      long carwashMillis,
      long clawmachineMillis,
      long bowlingMillis,
      long dentistMillis,
      long photoshootMillis,
      long wrestlingMillis) {}

  /**
   * Safety limits from safety(), with integers already range-checked: 1 to 50 scenes, a search
   * radius of 0 to 32 and 1 to 10000 blocks per session.
   */
  public record SafetySettings(
      int maxActiveScenes,
      boolean skipCreative,
      boolean skipSpectator,
      boolean skipDead,
      boolean cleanupOnDisable,
      int returnSearchRadius,
      int maxGeneratedBlocksPerSession) {}

  /**
   * Shared scene-world layout; its four materials are all whitelist members, and roomSpacing,
   * being at least 24, sets the cap used by room().
   */
  public record SceneWorldSettings(
      String name,
      int roomY,
      int roomRadius,
      int roomHeight,
      int roomSpacing,
      Material floorMaterial,
      Material wallMaterial,
      Material ceilingMaterial,
      Material lightMaterial) {}

  /**
   * Kidnap timings in ticks and radii in blocks; roomMobRadius never exceeds max(1.3, scene-world
   * radius - 1.5), and allowedMobs is never empty.
   */
  public record KidnapSettings(
      RoomSettings room,
      int maxMobs,
      long ambushDurationTicks,
      long knockoutDurationTicks,
      long stareDurationTicks,
      long returnDelayTicks,
      double ambushRadius,
      double roomMobRadius,
      Set<EntityType> allowedMobs) {}

  /**
   * Trial timings in ticks, with jailDurationTicks from either the seconds or the ticks key;
   * guardCount is at least 2 and juryCount may be 0.
   */
  public record TrialSettings(
      RoomSettings room,
      long arrestDurationTicks,
      long knockoutDurationTicks,
      long hearingDurationTicks,
      long verdictDurationTicks,
      long jailDurationTicks,
      long returnDelayTicks,
      int guardCount,
      int juryCount,
      double arrestRadius,
      double courtMobRadius,
      Set<EntityType> allowedMobs) {}

  /**
   * Funeral timings in ticks; defaultPriestMob is a member of allowedMobs unless that set is
   * empty, in which case it is VILLAGER.
   */
  public record FuneralSettings(
      RoomSettings room,
      long ambushDurationTicks,
      long knockoutDurationTicks,
      long coffinDurationTicks,
      long processionStepTicks,
      long burialDurationTicks,
      long resurrectionDurationTicks,
      long returnDelayTicks,
      int ambushCount,
      int mournerCount,
      double ambushRadius,
      double mournerRadius,
      Set<EntityType> allowedMobs,
      EntityType defaultPriestMob) {}

  /**
   * Abduction settings; scanDurationTicks was read in seconds and converted, while the other
   * durations were read in ticks.
   */
  public record AbductionSettings(
      RoomSettings room,
      long beamDurationTicks,
      long knockoutDurationTicks,
      long scanDurationTicks,
      long returnDelayTicks,
      int scanPulses,
      int alienCount,
      double beamRadius,
      double labMobRadius,
      Set<EntityType> allowedMobs) {}

  /**
   * Game show settings; durationTicks was read in seconds and multiplied by 20.
   */
  public record GameShowSettings(
      RoomSettings room,
      long durationTicks,
      int audienceCount,
      int stageLightPulses,
      Set<EntityType> allowedMobs) {}

  /**
   * Meteor settings with two independently filtered mob sets, each non-empty because of its own
   * fallback list.
   */
  public record MeteorSettings(
      RoomSettings room,
      long warningTicks,
      long craterDurationTicks,
      int reporterCount,
      Set<EntityType> allowedReporterMobs,
      Set<EntityType> releaseMobs) {}

  /**
   * Haunted house settings; durationTicks was read in seconds, while walkWindowTicks was read
   * directly in ticks.
   */
  public record HauntedSettings(
      RoomSettings room,
      long durationTicks,
      int jumpScareCount,
      Set<EntityType> allowedGhostMobs,
      long walkWindowTicks) {}

  /**
   * Shrink ray settings; observationTicks was converted from seconds and giantSlimeSize is 1 to
   * 16.
   */
  public record ShrinkRaySettings(
      RoomSettings room,
      long observationTicks,
      int scientistCount,
      int giantSlimeSize,
      Set<EntityType> allowedScientistMobs) {}

  /**
   * Cookoff settings; leaveHalfHeart is read without validation and defaults to true.
   */
  public record CookoffSettings(
      RoomSettings room,
      long durationTicks,
      int chefCount,
      Set<EntityType> allowedChefMobs,
      boolean leaveHalfHeart) {}

  /**
   * Execution settings; crowdCount may be 0, while countdownPulses is 1 to 8.
   */
  public record ExecutionSettings(
      RoomSettings room,
      long durationTicks,
      int crowdCount,
      int countdownPulses,
      Set<EntityType> allowedExecutionerMobs) {}

  /**
   * Heist settings; robberCount is 1 to 16 and alarmPulses 1 to 12.
   */
  public record HeistSettings(
      RoomSettings room,
      long durationTicks,
      int robberCount,
      int alarmPulses,
      Set<EntityType> allowedRobberMobs) {}

  /**
   * Pirate settings; room.radius may be below the configured default when room spacing is small.
   */
  public record PirateSettings(
      RoomSettings room,
      long durationTicks,
      int crewCount,
      int countdownPulses,
      Set<EntityType> allowedCaptainMobs) {}

  /**
   * Museum settings; visitorCount may be 0 and curator mobs are never empty.
   */
  public record MuseumSettings(
      RoomSettings room,
      long durationTicks,
      int visitorCount,
      int alarmPulses,
      Set<EntityType> allowedCuratorMobs) {}

  /**
   * Circus settings; crowdCount is 0 to 24 and cannonPulses 1 to 12.
   */
  public record CircusSettings(
      RoomSettings room,
      long durationTicks,
      int crowdCount,
      int cannonPulses,
      Set<EntityType> allowedRingmasterMobs) {}

  /**
   * Detention settings; studentCount may be 0 and bellPulses is 1 to 12.
   */
  public record DetentionSettings(
      RoomSettings room,
      long durationTicks,
      int studentCount,
      int bellPulses,
      Set<EntityType> allowedTeacherMobs) {}

  /**
   * Factory settings; workerCount may be 0 and pressPulses is 1 to 12.
   */
  public record FactorySettings(
      RoomSettings room,
      long durationTicks,
      int workerCount,
      int pressPulses,
      Set<EntityType> allowedForemanMobs) {}

  /**
   * Car wash settings; attendantCount may be 0 and sudsPulses is 1 to 12.
   */
  public record CarWashSettings(
      RoomSettings room,
      long durationTicks,
      int attendantCount,
      int sudsPulses,
      Set<EntityType> allowedAttendantMobs) {}

  /**
   * Claw machine settings; operatorCount may be 0 and lightPulses is 1 to 12.
   */
  public record ClawMachineSettings(
      RoomSettings room,
      long durationTicks,
      int operatorCount,
      int lightPulses,
      Set<EntityType> allowedOperatorMobs) {}

  /**
   * Bowling settings; bowlerCount may be 0 and scorePulses is 1 to 12.
   */
  public record BowlingSettings(
      RoomSettings room,
      long durationTicks,
      int bowlerCount,
      int scorePulses,
      Set<EntityType> allowedBowlerMobs) {}

  /**
   * Dentist settings; staffCount is 0 to 16 and lampPulses 1 to 12.
   */
  public record DentistSettings(
      RoomSettings room,
      long durationTicks,
      int staffCount,
      int lampPulses,
      Set<EntityType> allowedDentistMobs) {}

  /**
   * Photoshoot settings; crewCount is 0 to 16 and flashPulses 1 to 12.
   */
  public record PhotoshootSettings(
      RoomSettings room,
      long durationTicks,
      int crewCount,
      int flashPulses,
      Set<EntityType> allowedPhotographerMobs) {}

  /**
   * Wrestling settings; crowdCount is 0 to 16 and bellPulses 1 to 12.
   */
  public record WrestlingSettings(
      RoomSettings room,
      long durationTicks,
      int crowdCount,
      int bellPulses,
      Set<EntityType> allowedWrestlerMobs) {}

  /**
   * A prank room's size in blocks from room(): radius from 3 to the spacing-derived cap, height
   * from 3 to 12.
   */
  public record RoomSettings(int radius, int height) {}

  /**
   * Chat texts from messages(), none of them blank; colour codes and brace tokens are stored as
   * raw text.
   */
  public record MessageSettings(
      String prefix,
      String noPermission,
      String playerOnly,
      String reloaded,
      String panic,
      String optedIn,
      String optedOut,
      String kidnapStarted,
      String trialStarted,
      String funeralStarted,
      String abductionStarted,
      String gameshowStarted,
      String meteorStarted,
      String hauntedStarted,
      String shrinkrayStarted,
      String cookoffStarted,
      String executionStarted,
      String heistStarted,
      String pirateStarted,
      String museumStarted,
      String circusStarted,
      String detentionStarted,
      String factoryStarted,
      String carwashStarted,
      String clawmachineStarted,
      String bowlingStarted,
      String dentistStarted,
      String photoshootStarted,
      String wrestlingStarted,
      String prankDenied,
      String cooldown) {}
}
