package dev.thunder.minecraftplugins.stormcourts;
import dev.thunder.minecraftplugins.npcs.NpcsApi;
import dev.thunder.minecraftplugins.stormeconomy.StormEconomyApi;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.enchantments.Enchantment;
import org.bukkit.entity.Player;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.RegisteredServiceProvider;

public final class StormCourtsService implements StormCourtsApi {
    private final StormCourtsPlugin plugin;
    private StormCourtsSettings settings;
    private StormCourtsData data = new StormCourtsData();

    private record VillageContext(
            String id,
            String name,
            String worldName,
            int centerX,
            int centerY,
            int centerZ
    ) {
        /**
         * The id is normalized so lookups and comparisons agree. A blank name falls back to the
         * id, and a missing world becomes an empty string.
         */
        private VillageContext {
            id = CourtCase.normalizeId(id);
            name = name == null || name.isBlank() ? id : name.trim();
            worldName = worldName == null ? "" : worldName.trim();
        }
    }

    private Optional<VillageContext> currentVillage(Player player, Location location) {
        // A VillagePolitics village takes precedence. The location-based village memory is only
        // consulted when there is none.
        Optional<VillageContext> politicsVillage = currentPoliticsVillage(player);
        if (politicsVillage.isPresent()) {
            return politicsVillage;
        }
        return villageMemory()
                .flatMap(api -> api.currentVillage(location))
                .map(village -> new VillageContext(
                        village.id(),
                        village.name(),
                        village.worldName(),
                        village.centerX(),
                        village.centerY(),
                        village.centerZ()
                ));
    }

    /**
     * Returns empty when the integration is disabled, the API class cannot be loaded, or no
     * provider is registered. Callers treat every one of these cases as having no integration.
     */
    private Optional<Object> optionalService(String className, boolean enabled) {
        if (!enabled) {
            return Optional.empty();
        }
        try {
            Class<?> apiClass = Class.forName(className);
            RegisteredServiceProvider<?> provider = Bukkit.getServicesManager().getRegistration(apiClass);
            return provider == null ? Optional.empty() : Optional.of(provider.getProvider());
        } catch (ClassNotFoundException | LinkageError ignored) {
            return Optional.empty();
        }
    }

    private Optional<VillageContext> currentPoliticsVillage(Player player) {
        if (player == null) {
            return Optional.empty();
        }
        Optional<Object> service = optionalService(
                "dev.thunder.minecraftplugins.villagepolitics.VillagePoliticsApi",
                settings.integrations().villagePolitics());
        if (service.isEmpty()) {
            return Optional.empty();
        }
        try {
            // The call goes through reflection because the API class may be absent from the
            // classpath. A method that is missing or throws is logged and treated as no village.
            Object raw = service.orElseThrow().getClass()
                    .getMethod("currentVillage", Player.class)
                    .invoke(service.orElseThrow(), player);
            // A result that is not an Optional is handled like an empty one.
            if (!(raw instanceof Optional<?> optional) || optional.isEmpty()) {
                return Optional.empty();
            }
            return villageContext(optional.orElseThrow());
        } catch (ReflectiveOperationException exception) {
            plugin.getLogger().warning("VillagePolitics current-village lookup failed: " + exception.getMessage());
            return Optional.empty();
        }
    }

    private void recordPoliticsAction(
            Player player,
            String villageId,
            String actionName,
            int amount,
            String detail
    ) {
        Optional<Object> service = optionalService(
                "dev.thunder.minecraftplugins.villagepolitics.VillagePoliticsApi",
                settings.integrations().villagePolitics());
        if (service.isEmpty()) {
            return;
        }
        // Failures, including an action name the enum does not accept, are logged and the credit
        // is dropped. They never reach the caller.
        try {
            Class<? extends Enum<?>> actionClass = enumClass(
                    "dev.thunder.minecraftplugins.villagepolitics.PoliticsAction");
            Object action = enumValue(actionClass, actionName);
            service.orElseThrow().getClass()
                    .getMethod(
                            "recordAction",
                            Player.class,
                            String.class,
                            actionClass,
                            int.class,
                            String.class,
                            boolean.class
                    )
                    .invoke(service.orElseThrow(), player, villageId, action, amount, detail, false);
        } catch (ReflectiveOperationException | IllegalArgumentException exception) {
            plugin.getLogger().warning("VillagePolitics action credit failed: " + exception.getMessage());
        }
    }

    private boolean alliedVillage(String firstVillageId, String secondVillageId) {
        Optional<Object> service = optionalService(
                "dev.thunder.minecraftplugins.villagepolitics.VillagePoliticsApi",
                settings.integrations().villagePolitics());
        if (service.isEmpty()) {
            return false;
        }
        try {
            Object relationship = service.orElseThrow().getClass()
                    .getMethod("relationship", String.class, String.class)
                    .invoke(service.orElseThrow(), firstVillageId, secondVillageId);
            Object tier = relationship.getClass().getMethod("tier").invoke(relationship);
            // The tier is compared by enum constant name because its class is only reached through
            // reflection. Any result other than an ALLY-named enum counts as not allied.
            return tier instanceof Enum<?> enumValue && enumValue.name().equals("ALLY");
        } catch (ReflectiveOperationException exception) {
            plugin.getLogger().warning("VillagePolitics relationship lookup failed: " + exception.getMessage());
            return false;
        }
    }

    private Optional<VillageContext> villageContext(Object view) throws ReflectiveOperationException {
        return Optional.of(new VillageContext(
                view.getClass().getMethod("id").invoke(view).toString(),
                view.getClass().getMethod("name").invoke(view).toString(),
                view.getClass().getMethod("worldName").invoke(view).toString(),
                ((Number) view.getClass().getMethod("centerX").invoke(view)).intValue(),
                ((Number) view.getClass().getMethod("centerY").invoke(view)).intValue(),
                ((Number) view.getClass().getMethod("centerZ").invoke(view)).intValue()
        ));
    }

    private void recordAlignmentAction(
            Player player,
            String actionName,
            VillageContext context,
            Location location,
            String detail
    ) {
        Optional<Object> service = optionalService(
                "com.thunder.alignments.AlignmentsApi",
                settings.integrations().alignments());
        if (service.isEmpty()) {
            return;
        }
        try {
            Class<? extends Enum<?>> actionClass = enumClass("com.thunder.alignments.AlignmentAction");
            Object action = enumValue(actionClass, actionName);
            service.orElseThrow().getClass()
                    .getMethod(
                            "recordAction",
                            UUID.class,
                            String.class,
                            actionClass,
                            UUID.class,
                            String.class,
                            String.class,
                            String.class,
                            boolean.class
                    )
                    .invoke(
                            service.orElseThrow(),
                            player.getUniqueId(),
                            player.getName(),
                            action,
                            villageActorId(context.id()),
                            context.name(),
                            location.getWorld() == null ? "" : location.getWorld().getName(),
                            detail,
                            false
                    );
        } catch (ReflectiveOperationException | IllegalArgumentException exception) {
            plugin.getLogger().warning("Alignments village action credit failed: " + exception.getMessage());
        }
    }

    private long bountyMinor(VillageOffenseRecord offense) {
        return bountyMinorForScore(offense.score(), settings);
    }

    static long bountyMinorForScore(int score, StormCourtsSettings settings) {
        // A negative score or rate yields no bounty. The score is widened to long before the
        // multiplication.
        long safeScore = Math.max(0L, (long) score);
        long perPoint = Math.max(0L, settings.villageEnforcement().bountyMinorPerPoint());
        if (safeScore == 0L || perPoint == 0L) {
            return 0L;
        }
        // Overflow guard: if score times perPoint would pass Long.MAX_VALUE, the bounty saturates
        // at Long.MAX_VALUE instead of wrapping to a negative value.
        if (safeScore > Long.MAX_VALUE / perPoint) {
            return Long.MAX_VALUE;
        }
        return safeScore * perPoint;
    }

    static long villageFineMinor(VillageOffenseRecord offense, StormCourtsSettings settings) {
        long maximumFine = Math.max(0L, settings.sentences().maxFineMinor());
        if (offense == null || maximumFine == 0L) {
            return 0L;
        }
        // The fine equals the bounty, capped at the configured maximum. For example, a 12,000
        // bounty with a 5,000 cap gives a 5,000 fine. A cap of zero or less disables village
        // fines.
        return Math.min(bountyMinorForScore(offense.score(), settings), maximumFine);
    }

    static String villageBountySeverity(int score, StormCourtsSettings settings) {
        // Thresholds are checked from the highest tier down, so a score that meets several gets
        // the highest label. The result is only meaningful if the configured thresholds rise in
        // this order; otherwise the first match wins.
        if (score >= settings.villageEnforcement().wildernessDiamondMercenaryThreshold()) {
            return "Extreme";
        }
        if (score >= settings.villageEnforcement().wildernessIronMercenaryThreshold()) {
            return "Severe";
        }
        if (score >= settings.villageEnforcement().highBountyThreshold()) {
            return "High";
        }
        if (score >= settings.villageEnforcement().warrantThreshold()) {
            return "Wanted";
        }
        return "Low";
    }

    static String villageBountyLine(String villageName, int score, String formattedFine, StormCourtsSettings settings) {
        return fallback(villageName, "Unknown village")
                + ": " + Math.max(0, score) + " bounty points ("
                + villageBountySeverity(score, settings) + "), fine "
                + fallback(formattedFine, "0.00 coins");
    }

    static String fallbackFineAmount(long amountMinor) {
        long safeAmount = Math.max(0L, amountMinor);
        // Amounts are in hundredths. For example, 123456 formats as "1,234.56 coins". Negative
        // amounts show as 0.00. Locale.ROOT keeps the separators the same on every server.
        return String.format(Locale.ROOT, "%,d.%02d coins", safeAmount / 100L, safeAmount % 100L);
    }

    private String formatFineAmount(long amountMinor, Optional<StormEconomyApi> economy) {
        return economy
                .map(api -> api.formatter().format(amountMinor))
                .orElseGet(() -> fallbackFineAmount(amountMinor));
    }

    private int bountyScoreForWarrant(CourtWarrant warrant) {
        // A warrant with no matching offense scores 0, which still yields a one-member village
        // squad.
        return offenseForCase(warrant.caseId()).map(VillageOffenseRecord::score).orElse(0);
    }

    private List<PursuitMemberRole> villagePursuitRoles(CourtWarrant warrant, StormCourtsSettings settings) {
        return villagePursuitRoles(bountyScoreForWarrant(warrant), settings);
    }

    static List<PursuitMemberRole> villagePursuitRoles(int bountyScore, StormCourtsSettings settings) {
        int threshold = Math.max(1, settings.villageEnforcement().highBountyThreshold());
        int perExtra = Math.max(1, settings.villageEnforcement().bountyHunterPointsPerExtra());
        // Ceiling division of the points above the threshold. For example, with threshold 10, 5
        // points per extra and score 21, (11 + 4) / 5 = 3 extra, so 4 members unless the squad cap
        // is lower. Below the threshold the numerator is negative and truncates toward zero or to
        // a small negative, and Math.max turns that into 0 extra.
        int extra = Math.max(0, (bountyScore - threshold + perExtra - 1) / perExtra);
        // At least one member always comes back, even when the score is under the threshold or the
        // configured maximum squad size is zero or negative.
        int count = Math.max(1, Math.min(settings.villageEnforcement().bountyHunterMaxSquadSize(), 1 + extra));
        List<PursuitMemberRole> roles = new ArrayList<>();
        for (int index = 0; index < count; index++) {
            roles.add(index == 0 ? PursuitMemberRole.HUNTER_ARCHER : PursuitMemberRole.HUNTER_GUARD);
        }
        return List.copyOf(roles);
    }

    static List<PursuitMemberRole> wildernessPursuitRoles(int bountyScore, StormCourtsSettings settings) {
        StormCourtsSettings.VillageEnforcement enforcement = settings.villageEnforcement();
        // Below the hunter threshold there is no wilderness pursuit, even if a higher tier's
        // threshold is set lower.
        if (bountyScore < enforcement.wildernessHunterThreshold()) {
            return List.of();
        }
        List<PursuitMemberRole> roles = new ArrayList<>();
        int diamondCount = tierCount(
                bountyScore,
                enforcement.wildernessDiamondMercenaryThreshold(),
                enforcement.wildernessDiamondMercenaryPointsPerExtra(),
                enforcement.wildernessDiamondMercenaryMaxCount()
        );
        int ironCount = tierCount(
                bountyScore,
                enforcement.wildernessIronMercenaryThreshold(),
                enforcement.wildernessIronMercenaryPointsPerExtra(),
                enforcement.wildernessIronMercenaryMaxCount()
        );
        int hunterCount = tierCount(
                bountyScore,
                enforcement.wildernessHunterThreshold(),
                enforcement.wildernessHunterPointsPerExtra(),
                enforcement.wildernessHunterMaxCount()
        );
        // Tiers fill from strongest to weakest against one shared total cap. When the cap is
        // reached, bounty hunters are dropped first, then iron mercenaries.
        addRoles(roles, PursuitMemberRole.DIAMOND_MERCENARY, diamondCount, enforcement.wildernessMaxSquadSize());
        addRoles(roles, PursuitMemberRole.IRON_MERCENARY, ironCount, enforcement.wildernessMaxSquadSize());
        addRoles(roles, PursuitMemberRole.BOUNTY_HUNTER, hunterCount, enforcement.wildernessMaxSquadSize());
        return List.copyOf(roles);
    }

    private static int tierCount(int score, int threshold, int pointsPerExtra, int maxCount) {
        if (score < threshold || maxCount <= 0) {
            return 0;
        }
        // Floor division, unlike the village squad. For example, with threshold 50, 25 points per
        // extra and score 99, 49 / 25 = 1 extra, giving 2 of this tier. A non-positive step is
        // treated as 1.
        int extra = Math.max(0, (score - threshold) / Math.max(1, pointsPerExtra));
        return Math.min(maxCount, 1 + extra);
    }

    private static void addRoles(List<PursuitMemberRole> roles, PursuitMemberRole role, int count, int maxTotal) {
        for (int index = 0; index < count && roles.size() < maxTotal; index++) {
            roles.add(role);
        }
    }

    private void setPursuitCombatMode(NpcsApi api, PursuitMember member, PursuitCombatMode mode) {
        // Equipment is not re-sent when the mode has not changed. The mode is recorded only after
        // setLinkedEquipment returns, so if that call throws, the swap is tried again next time.
        if (member.combatMode == mode) {
            return;
        }
        api.setLinkedEquipment("stormcourts", member.npcKey, pursuitEquipment(member.role, mode));
        member.combatMode = mode;
    }

    static Map<EquipmentSlot, ItemStack> pursuitEquipment(PursuitMemberRole role, PursuitCombatMode mode) {
        EnumMap<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
        pursuitEquipmentSpec(role, mode).forEach((slot, spec) -> equipment.put(slot, itemStack(spec)));
        return Map.copyOf(equipment);
    }

    static Map<EquipmentSlot, PursuitItemSpec> pursuitEquipmentSpec(
            PursuitMemberRole role,
            PursuitCombatMode mode
    ) {
        EnumMap<EquipmentSlot, PursuitItemSpec> equipment = new EnumMap<>(EquipmentSlot.class);
        switch (role) {
            case HUNTER_ARCHER -> {
                equipment.put(EquipmentSlot.HEAD, plainItem(Material.LEATHER_HELMET));
                equipment.put(EquipmentSlot.CHEST, plainItem(Material.LEATHER_CHESTPLATE));
                equipment.put(EquipmentSlot.LEGS, plainItem(Material.LEATHER_LEGGINGS));
                equipment.put(EquipmentSlot.FEET, plainItem(Material.LEATHER_BOOTS));
                equipment.put(EquipmentSlot.HAND, plainItem(Material.BOW));
            }
            case HUNTER_GUARD, BOUNTY_HUNTER, COURT_GUARD -> {
                equipment.put(EquipmentSlot.HEAD, plainItem(Material.LEATHER_HELMET));
                equipment.put(EquipmentSlot.CHEST, plainItem(Material.CHAINMAIL_CHESTPLATE));
                equipment.put(EquipmentSlot.LEGS, plainItem(Material.LEATHER_LEGGINGS));
                equipment.put(EquipmentSlot.FEET, plainItem(Material.LEATHER_BOOTS));
                equipment.put(EquipmentSlot.HAND, plainItem(Material.STONE_SWORD));
                equipment.put(EquipmentSlot.OFF_HAND, plainItem(Material.SHIELD));
            }
            case IRON_MERCENARY -> mercenaryEquipment(
                    equipment,
                    Material.IRON_HELMET,
                    Material.IRON_CHESTPLATE,
                    Material.IRON_LEGGINGS,
                    Material.IRON_BOOTS,
                    Material.IRON_SWORD,
                    mode
            );
            case DIAMOND_MERCENARY -> mercenaryEquipment(
                    equipment,
                    Material.DIAMOND_HELMET,
                    Material.DIAMOND_CHESTPLATE,
                    Material.DIAMOND_LEGGINGS,
                    Material.DIAMOND_BOOTS,
                    Material.DIAMOND_SWORD,
                    mode
            );
            // Any role not listed here gets an empty equipment map.
            default -> {
            }
        }
        return Map.copyOf(equipment);
    }

    private static void mercenaryEquipment(
            EnumMap<EquipmentSlot, PursuitItemSpec> equipment,
            Material helmet,
            Material chestplate,
            Material leggings,
            Material boots,
            Material sword,
            PursuitCombatMode mode
    ) {
        equipment.put(EquipmentSlot.HEAD, enchantedArmor(helmet));
        equipment.put(EquipmentSlot.CHEST, enchantedArmor(chestplate));
        equipment.put(EquipmentSlot.LEGS, enchantedArmor(leggings));
        equipment.put(EquipmentSlot.FEET, enchantedArmor(boots));
        // Only mercenaries switch weapons with the combat mode. Archers and guards get the same
        // gear in either mode.
        equipment.put(EquipmentSlot.HAND, mode == PursuitCombatMode.BOW
                ? enchantedBow()
                : enchantedSword(sword));
        equipment.put(EquipmentSlot.OFF_HAND, plainItem(Material.SHIELD));
    }

    private static PursuitItemSpec plainItem(Material material) {
        return new PursuitItemSpec(material, Map.of());
    }

    private static PursuitItemSpec enchantedArmor(Material material) {
        return new PursuitItemSpec(material, Map.of(
                PursuitEnchantment.PROTECTION, 2,
                PursuitEnchantment.UNBREAKING, 2
        ));
    }

    private static PursuitItemSpec enchantedSword(Material material) {
        return new PursuitItemSpec(material, Map.of(
                PursuitEnchantment.SHARPNESS, 2,
                PursuitEnchantment.UNBREAKING, 2
        ));
    }

    private static PursuitItemSpec enchantedBow() {
        return new PursuitItemSpec(Material.BOW, Map.of(
                PursuitEnchantment.POWER, 2,
                PursuitEnchantment.UNBREAKING, 2
        ));
    }

    private static ItemStack itemStack(PursuitItemSpec spec) {
        ItemStack item = new ItemStack(spec.material());
        spec.enchantments().forEach((enchantment, level) ->
                item.addUnsafeEnchantment(enchantment.bukkit(), level));
        return item;
    }

    static double pursuitDamage(PursuitMemberRole role, PursuitCombatMode mode, StormCourtsSettings settings) {
        // In bow mode, only the hunter archer uses the archer damage. Every other role uses the
        // mercenary arrow damage.
        if (mode == PursuitCombatMode.BOW) {
            return role == PursuitMemberRole.HUNTER_ARCHER
                    ? settings.villageEnforcement().bountyHunterArcherDamage()
                    : settings.villageEnforcement().mercenaryArrowDamage();
        }
        return switch (role) {
            case IRON_MERCENARY, DIAMOND_MERCENARY -> settings.villageEnforcement().mercenaryMeleeDamage();
            default -> settings.villageEnforcement().bountyHunterMeleeDamage();
        };
    }

    static double rangedAttackRange(PursuitMemberRole role, StormCourtsSettings settings) {
        return role == PursuitMemberRole.HUNTER_ARCHER
                ? settings.villageEnforcement().bountyHunterArcherRange()
                : settings.villageEnforcement().mercenaryBowRange();
    }

    static int linkedNpcKillPoints(PursuitMemberRole role, StormCourtsSettings settings) {
        // This switch expression has no default, so adding a PursuitMemberRole constant without a
        // branch here fails to compile.
        return switch (role) {
            case HUNTER_ARCHER -> settings.villageEnforcement().linkedHunterArcherKillPoints();
            case HUNTER_GUARD -> settings.villageEnforcement().linkedHunterGuardKillPoints();
            case BOUNTY_HUNTER -> settings.villageEnforcement().linkedBountyHunterKillPoints();
            case IRON_MERCENARY -> settings.villageEnforcement().linkedIronMercenaryKillPoints();
            case DIAMOND_MERCENARY -> settings.villageEnforcement().linkedDiamondMercenaryKillPoints();
            case COURT_GUARD -> settings.villageEnforcement().linkedCourtGuardKillPoints();
        };
    }

    private int highestBountyScore(UUID playerId) {
        // This is the highest score across all villages, not a sum. A player with no offenses gets
        // 0.
        return data.villageOffenses().values().stream()
                .filter(offense -> offense.playerId().equals(playerId))
                .mapToInt(VillageOffenseRecord::score)
                .max()
                .orElse(0);
    }

    private Optional<VillageOffenseRecord> offenseForCase(String caseId) {
        String normalized = CourtCase.normalizeId(caseId);
        // Only the first offense found for the case is returned. If several match, which one is
        // returned depends on the map's iteration order.
        return data.villageOffenses().values().stream()
                .filter(offense -> offense.caseId().equals(normalized))
                .findFirst();
    }

    private boolean clearBountiesForPlayer(UUID playerId) {
        boolean changed = false;
        // Entries are removed through the iterator so the map can change during the loop. Each
        // contract is refunded before its record is dropped.
        Iterator<VillageOffenseRecord> iterator = data.villageOffenses().values().iterator();
        while (iterator.hasNext()) {
            VillageOffenseRecord offense = iterator.next();
            if (offense.playerId().equals(playerId)) {
                refundBountyContract(offense, "village_bounty_cleared");
                iterator.remove();
                changed = true;
            }
        }
        // The data is marked dirty only when at least one record was removed, so clearing a player
        // who has no bounties causes no save.
        if (changed) {
            markDirty();
        }
        return changed;
    }

    private void clearBountiesForCase(String caseId) {
        String normalized = CourtCase.normalizeId(caseId);
        boolean changed = false;
        Iterator<VillageOffenseRecord> iterator = data.villageOffenses().values().iterator();
        while (iterator.hasNext()) {
            VillageOffenseRecord offense = iterator.next();
            if (offense.caseId().equals(normalized)) {
                refundBountyContract(offense, "village_bounty_case_cleared");
                iterator.remove();
                changed = true;
            }
        }
        if (changed) {
            markDirty();
        }
    }

    record PursuitItemSpec(Material material, Map<PursuitEnchantment, Integer> enchantments) {
        PursuitItemSpec {
            // Enchantments are stored as an immutable copy, and null becomes an empty map, so
            // specs can be shared between members.
            enchantments = enchantments == null ? Map.of() : Map.copyOf(enchantments);
        }
    }

    enum PursuitEnchantment {
        PROTECTION,
        UNBREAKING,
        SHARPNESS,
        POWER;

        private Enchantment bukkit() {
            return switch (this) {
                case PROTECTION -> Enchantment.PROTECTION;
                case UNBREAKING -> Enchantment.UNBREAKING;
                case SHARPNESS -> Enchantment.SHARPNESS;
                case POWER -> Enchantment.POWER;
            };
        }
    }

    enum PursuitCombatMode {
        MELEE,
        BOW
    }

    static final class PursuitMember {
        private final UUID npcKey;
        private final PursuitMemberRole role;
        private final int index;
        private long nextAttackMillis;
        private Location location;
        private boolean configured;
        private boolean defeated;
        private PursuitCombatMode combatMode;

        PursuitMember(UUID npcKey, PursuitMemberRole role, int index) {
            this.npcKey = npcKey;
            this.role = role;
            this.index = index;
        }

        private String displayName() {
            return role.displayName();
        }

        int index() {
            return index;
        }

        boolean defeated() {
            return defeated;
        }

        void markDefeated() {
            defeated = true;
        }

    }
}
