/*
 * Builds a fixed catalog of premade village quests and writes them into the quest store of
 * StormQuestsData, keyed by quest id. seed calls one builder per quest and passes each new
 * definition to upsert. upsert first adds the alignment reward, the cutscenes and the
 * prerequisites, then compares the result field by field with the stored entry, and replaces the
 * entry only when something differs or nothing is stored. Several switch tables key on quest id
 * strings, so a renamed id must be changed in every table as well as in its builder. Many quests
 * share the five-objective template built by adventure.
 */
package dev.thunder.minecraftplugins.stormquests;

public final class PremadeQuestSeeder {

    /**
     * The private constructor means the class is never instantiated; seed is its only entry point.
     */
    private PremadeQuestSeeder() {
    }

    /**
     * Returns true when at least one quest was inserted or replaced, and false when every stored
     * definition already matched. Prerequisites are attached only as id strings and are never
     * looked up in data, so the order of these calls does not affect what gets stored.
     */
    public static boolean seed(StormQuestsData data) {
        // The non-short-circuit |= runs every upsert even after an earlier one has returned true.
        // With || the remaining quests would be skipped as soon as one changed.
        boolean changed = false;
        changed |= upsert(data, newcomersFirstSteps());
        changed |= upsert(data, lostVillagerEscort());
        changed |= upsert(data, villageSupplies());
        changed |= upsert(data, smithsRestock());
        changed |= upsert(data, herbalistSatchel());
        changed |= upsert(data, communityLanterns());
        changed |= upsert(data, watchAtTheGate());
        changed |= upsert(data, dangerAtTheCrossing());
        changed |= upsert(data, homewardBound());
        changed |= upsert(data, trustedHands());
        changed |= upsert(data, coinForTheCoffer());
        changed |= upsert(data, maskAtTheHedgerow());
        changed |= upsert(data, charterAtTheCrossroads());
        changed |= upsert(data, supplyTheBanner());
        changed |= upsert(data, ledgerAtTheGate());
        changed |= upsert(data, noticeboardBounty());
        changed |= upsert(data, missingCart());
        changed |= upsert(data, oldWatchtower());
        changed |= upsert(data, bellClapper());
        changed |= upsert(data, ironLedger());
        changed |= upsert(data, masonMeasure());
        changed |= upsert(data, herbalistFieldCache());
        changed |= upsert(data, quartermastersRoute());
        changed |= upsert(data, fishermansWarning());
        changed |= upsert(data, scribeLostPages());
        changed |= upsert(data, wardenBoundary());
        changed |= upsert(data, pilgrimsToken());
        changed |= upsert(data, brewersBitterCask());
        changed |= upsert(data, huntersTrail());
        changed |= upsert(data, farmsteadAtDusk());
        changed |= upsert(data, buriedStrongbox());
        changed |= upsert(data, lanternsForTheRoad());
        changed |= upsert(data, woundedCourier());
        changed |= upsert(data, smokeOverTheHill());
        return changed;
    }

    /**
     * The entry quest is one-shot and solo. It is the only id with an empty prerequisite case, and
     * because its id is in no alignment list it falls to the "cooperation" default.
     */
    private static QuestDefinition newcomersFirstSteps() {
        QuestDefinition quest = new QuestDefinition("newcomers-first-steps", "A Stranger at the Bell");
        quest.setDescription("Meet the village elder, learn where supplies are kept, and walk the village boundary.");
        quest.setEnabled(true);
        quest.setRepeatable(false);
        quest.setPartySharing(false);
        quest.objectives().add(new QuestObjective("meet-elder", ObjectiveType.NPC_INTERACT, "village-elder", 1.0));
        quest.objectives().add(new QuestObjective("meet-quartermaster", ObjectiveType.NPC_INTERACT, "village-quartermaster", 1.0));
        quest.objectives().add(new QuestObjective("meet-warden", ObjectiveType.NPC_INTERACT, "village-warden", 1.0));
        // TRAVEL_DISTANCE uses the "*" target with an amount of 50.0. homeward-bound and
        // hunters-trail use the same form with 80.0.
        quest.objectives().add(new QuestObjective("walk-village", ObjectiveType.TRAVEL_DISTANCE, "*", 50.0));
        quest.rewards().setQuestPoints(6);
        quest.rewards().setMoneyMinor(250L);
        quest.rewards().setMmoSkill("acrobatics");
        quest.rewards().setMmoXp(30.0);
        return quest;
    }

    /**
     * The new definition is fully decorated before the comparison because stored entries were
     * saved decorated. Comparing a bare build would mismatch on cutscenes, prerequisites and
     * alignment, so every quest would be rewritten on every seed. When the two match, the stored
     * object is kept unchanged.
     */
    private static boolean upsert(StormQuestsData data, QuestDefinition quest) {
        applyAlignmentReward(quest);
        applyCutscenes(quest);
        applyPrerequisites(quest);
        // For an id with no stored entry, existing is null, sameDefinition returns false, and the
        // quest is inserted.
        QuestDefinition existing = data.quests().get(quest.id());
        if (sameDefinition(existing, quest)) {
            return false;
        }
        // On any mismatch the whole stored definition is replaced, not merged. Any edit to a
        // compared field of a seeded quest is therefore reverted the next time seed runs.
        data.quests().put(quest.id(), quest);
        return true;
    }

    /**
     * Maps each quest id to an alignment action tag on its rewards. Ids in none of the lists get
     * "cooperation": newcomers-first-steps, community-lanterns, homeward-bound, trusted-hands,
     * charter-at-the-crossroads, missing-cart, bell-clapper, scribe-lost-pages, pilgrims-token,
     * buried-strongbox and lanterns-for-the-road.
     */
    private static void applyAlignmentReward(QuestDefinition quest) {
        QuestRewards rewards = quest.rewards();
        rewards.setAlignmentAction(switch (quest.id()) {
            case "village-supplies", "supply-the-banner", "quartermasters-route", "brewers-bitter-cask", "farmstead-at-dusk", "coin-for-the-coffer" -> "village-supply";
            case "smiths-restock", "iron-ledger", "mason-measure", "ledger-at-the-gate", "noticeboard-bounty" -> "village-repair";
            // The id here is "the-wounded-courier", the id built by woundedCourier, and not a form
            // of the method name.
            case "herbalist-satchel", "herbalist-field-cache", "the-wounded-courier" -> "healed-villager";
            case "lost-villager-escort", "watch-at-the-gate", "danger-at-the-crossing", "old-watchtower", "warden-boundary", "hunters-trail", "fishermans-warning", "smoke-over-the-hill", "mask-at-the-hedgerow" -> "protected-village";
            default -> "cooperation";
        });
    }

    /**
     * Every quest gets the same enabled flag and sounds, and both subtitles take the display name.
     * Only the accept title varies. delayTicks is not set, so it keeps whatever value the new
     * definition's cutscene already holds, and sameCutscene compares it anyway.
     */
    private static void applyCutscenes(QuestDefinition quest) {
        quest.acceptCutscene().setEnabled(true);
        quest.acceptCutscene().setTitle(acceptTitle(quest));
        quest.acceptCutscene().setSubtitle(quest.displayName());
        quest.acceptCutscene().setSound("UI_TOAST_IN");
        quest.completeCutscene().setEnabled(true);
        quest.completeCutscene().setTitle("Quest Complete");
        quest.completeCutscene().setSubtitle(quest.displayName());
        quest.completeCutscene().setSound("UI_TOAST_CHALLENGE_COMPLETE");
    }

    /**
     * The first matching objective type in this fixed order decides the title. Every adventure
     * quest has a VISIT_LOCATION objective and gets "A Lead Appears". So does
     * mask-at-the-hedgerow, even though it also has STORMDISGUISES_ACTION objectives, because the
     * location check comes first. charter-at-the-crossroads and supply-the-banner get "Faction
     * Work", and coin-for-the-coffer gets "Village Ledger". BLOCKLEDGER, STORMCONTRACTS and
     * COMMANDFOUNDRY actions are not checked, so quests like ledger-at-the-gate end at "Quest
     * Started". The method runs in upsert, after builders have appended their extra objectives.
     */
    private static String acceptTitle(QuestDefinition quest) {
        if (quest.objectives().stream().anyMatch(objective -> objective.type() == ObjectiveType.NPC_ESCORT)) {
            return "Escort Started";
        }
        if (quest.objectives().stream().anyMatch(objective -> objective.type() == ObjectiveType.VISIT_LOCATION)) {
            return "A Lead Appears";
        }
        if (quest.objectives().stream().anyMatch(objective -> objective.type() == ObjectiveType.STORMFACTIONS_ACTION)) {
            return "Faction Work";
        }
        if (quest.objectives().stream().anyMatch(objective -> objective.type() == ObjectiveType.STORMECONOMY_ACTION)) {
            return "Village Ledger";
        }
        if (quest.objectives().stream().anyMatch(objective -> objective.type() == ObjectiveType.STORMDISGUISES_ACTION)) {
            return "Under Cover";
        }
        if (quest.objectives().stream().anyMatch(objective -> objective.type() == ObjectiveType.THREATMETER_LEVEL_REACH)) {
            return "Danger Ahead";
        }
        return "Quest Started";
    }

    /**
     * Attaches the required-completed quest ids. Chains are transitive: supply-the-banner names
     * only charter-at-the-crossroads and village-supplies, but charter-at-the-crossroads itself
     * needs watch-at-the-gate and newcomers-first-steps.
     */
    private static void applyPrerequisites(QuestDefinition quest) {
        switch (quest.id()) {
            // The empty case keeps the root quest out of the default branch, which would otherwise
            // make it require itself.
            case "newcomers-first-steps" -> {
            }
            case "village-supplies", "community-lanterns", "homeward-bound", "trusted-hands" -> require(quest, "newcomers-first-steps");
            case "watch-at-the-gate", "lost-villager-escort" -> require(quest, "newcomers-first-steps");
            case "smiths-restock", "herbalist-satchel", "missing-cart", "quartermasters-route", "brewers-bitter-cask" -> {
                require(quest, "newcomers-first-steps");
                require(quest, "village-supplies");
            }
            case "charter-at-the-crossroads", "ledger-at-the-gate", "noticeboard-bounty", "danger-at-the-crossing", "coin-for-the-coffer", "mask-at-the-hedgerow" -> {
                require(quest, "newcomers-first-steps");
                require(quest, "watch-at-the-gate");
            }
            case "supply-the-banner" -> {
                require(quest, "charter-at-the-crossroads");
                require(quest, "village-supplies");
            }
            case "old-watchtower", "warden-boundary", "fishermans-warning", "hunters-trail", "farmstead-at-dusk", "the-wounded-courier", "smoke-over-the-hill" -> {
                require(quest, "newcomers-first-steps");
                require(quest, "watch-at-the-gate");
            }
            case "bell-clapper", "pilgrims-token", "lanterns-for-the-road" -> {
                require(quest, "newcomers-first-steps");
                require(quest, "community-lanterns");
            }
            case "iron-ledger", "mason-measure", "herbalist-field-cache", "scribe-lost-pages", "buried-strongbox" -> {
                require(quest, "newcomers-first-steps");
                require(quest, "smiths-restock");
            }
            // Every seeded id has an explicit case above. This branch applies only to an id with
            // no case, and gives it newcomers-first-steps alone.
            default -> require(quest, "newcomers-first-steps");
        }
    }

    /**
     * A thin wrapper that keeps the prerequisite table readable. Any deduplication or ordering is
     * up to QuestDefinition.
     */
    private static void require(QuestDefinition quest, String requiredQuestId) {
        quest.addRequiredCompletedQuest(requiredQuestId);
    }

    /**
     * A repeatable party escort. Its objective types make acceptTitle return "Escort Started".
     */
    private static QuestDefinition lostVillagerEscort() {
        QuestDefinition quest = new QuestDefinition("lost-villager-escort", "The Lost Villager");
        quest.setDescription("Find the lost villager, keep trouble away, and lead them back to the village elder.");
        quest.setEnabled(true);
        quest.setRepeatable(true);
        // 1000 × 60 × 60 × 24 = 86,400,000 ms, which is 24 hours. Other builders write the same
        // value as the literal 86_400_000L.
        quest.setCooldownMillis(1000L * 60L * 60L * 24L);
        quest.setPartySharing(true);
        quest.setPartyShareRange(32.0);
        quest.objectives().add(new QuestObjective("find", ObjectiveType.NPC_INTERACT, "lost-villager", 1.0));
        // Delivery targets take the form npc-id:item, here four bread handed to lost-villager.
        quest.objectives().add(new QuestObjective("calm", ObjectiveType.NPC_DELIVER_ITEM, "lost-villager:bread", 4.0));
        quest.objectives().add(new QuestObjective("protect", ObjectiveType.KILL_ENTITY, "zombie", 5.0));
        quest.objectives().add(new QuestObjective("escort", ObjectiveType.NPC_ESCORT, "lost-villager", 1.0));
        quest.rewards().setQuestPoints(18);
        quest.rewards().setMoneyMinor(850L);
        quest.rewards().setMmoSkill("swords");
        quest.rewards().setMmoXp(55.0);
        return quest;
    }

    /**
     * A second hub quest: smiths-restock, herbalist-satchel, missing-cart, quartermasters-route,
     * brewers-bitter-cask and supply-the-banner all require it.
     */
    private static QuestDefinition villageSupplies() {
        QuestDefinition quest = new QuestDefinition("village-supplies", "Village Supplies");
        quest.setDescription("Stock an occupied village with food and fuel through the quartermaster.");
        quest.setEnabled(true);
        quest.setRepeatable(true);
        // 43,200,000 ms is 12 hours, half of the 24-hour cooldown used by the adventure template.
        quest.setCooldownMillis(43_200_000L);
        quest.setPartySharing(true);
        quest.setPartyShareRange(24.0);
        quest.objectives().add(new QuestObjective("bread", ObjectiveType.NPC_DELIVER_ITEM, "village-quartermaster:bread", 24.0));
        quest.objectives().add(new QuestObjective("potatoes", ObjectiveType.NPC_DELIVER_ITEM, "village-quartermaster:potato", 32.0));
        quest.objectives().add(new QuestObjective("coal", ObjectiveType.NPC_DELIVER_ITEM, "village-quartermaster:coal", 24.0));
        quest.rewards().setQuestPoints(12);
        quest.rewards().setMoneyMinor(650L);
        quest.rewards().setMmoSkill("herbalism");
        quest.rewards().setMmoXp(36.0);
        return quest;
    }

    /**
     * Completing this quest unlocks iron-ledger, mason-measure, herbalist-field-cache,
     * scribe-lost-pages and buried-strongbox.
     */
    private static QuestDefinition smithsRestock() {
        QuestDefinition quest = new QuestDefinition("smiths-restock", "Smith's Restock");
        quest.setDescription("Mine and haul real stock for the guild smith.");
        quest.setEnabled(true);
        quest.setRepeatable(true);
        quest.setCooldownMillis(86_400_000L);
        quest.setPartySharing(true);
        quest.setPartyShareRange(24.0);
        // The mined block "iron_ore" and the collected item "raw_iron" are separate objectives
        // with separate counts, 12 and 18.
        quest.objectives().add(new QuestObjective("mine-iron", ObjectiveType.MINE_BLOCK, "iron_ore", 12.0));
        quest.objectives().add(new QuestObjective("collect-iron", ObjectiveType.COLLECT_ITEM, "raw_iron", 18.0));
        quest.objectives().add(new QuestObjective("deliver-iron", ObjectiveType.NPC_DELIVER_ITEM, "village-artisan:raw_iron", 18.0));
        quest.objectives().add(new QuestObjective("deliver-fuel", ObjectiveType.NPC_DELIVER_ITEM, "village-artisan:coal", 12.0));
        quest.rewards().setQuestPoints(15);
        quest.rewards().setMoneyMinor(750L);
        quest.rewards().setMmoSkill("mining");
        quest.rewards().setMmoXp(65.0);
        return quest;
    }

    private static QuestDefinition herbalistSatchel() {
        QuestDefinition quest = new QuestDefinition("herbalist-satchel", "Herbalist's Satchel");
        quest.setDescription("Gather field medicine and bring it to the village herbalist.");
        quest.setEnabled(true);
        quest.setRepeatable(true);
        quest.setCooldownMillis(43_200_000L);
        quest.setPartySharing(true);
        quest.setPartyShareRange(24.0);
        quest.objectives().add(new QuestObjective("berries", ObjectiveType.COLLECT_ITEM, "sweet_berries", 32.0));
        quest.objectives().add(new QuestObjective("flowers", ObjectiveType.COLLECT_ITEM, "dandelion", 8.0));
        quest.objectives().add(new QuestObjective("deliver-berries", ObjectiveType.NPC_DELIVER_ITEM, "village-artisan:sweet_berries", 32.0));
        quest.objectives().add(new QuestObjective("deliver-flowers", ObjectiveType.NPC_DELIVER_ITEM, "village-artisan:dandelion", 8.0));
        quest.rewards().setQuestPoints(11);
        quest.rewards().setMoneyMinor(525L);
        quest.rewards().setMmoSkill("herbalism");
        quest.rewards().setMmoXp(50.0);
        return quest;
    }

    /**
     * Completing this quest unlocks bell-clapper, pilgrims-token and lanterns-for-the-road. Its id
     * is not in any alignment list, so its reward action is "cooperation".
     */
    private static QuestDefinition communityLanterns() {
        QuestDefinition quest = new QuestDefinition("community-lanterns", "Community Lanterns");
        quest.setDescription("Light the village perimeter, clear nearby undead, then report back to the elder.");
        quest.setEnabled(true);
        quest.setRepeatable(true);
        quest.setCooldownMillis(86_400_000L);
        quest.setPartySharing(true);
        quest.setPartyShareRange(24.0);
        quest.objectives().add(new QuestObjective("craft-torches", ObjectiveType.CRAFT_ITEM, "torch", 24.0));
        quest.objectives().add(new QuestObjective("place-torches", ObjectiveType.PLACE_BLOCK, "torch", 24.0));
        quest.objectives().add(new QuestObjective("clear-undead", ObjectiveType.KILL_ENTITY, "zombie", 3.0));
        quest.objectives().add(new QuestObjective("report", ObjectiveType.NPC_INTERACT, "village-elder", 1.0));
        quest.rewards().setQuestPoints(13);
        quest.rewards().setMoneyMinor(600L);
        quest.rewards().setMmoSkill("woodcutting");
        quest.rewards().setMmoXp(42.0);
        return quest;
    }

    /**
     * This is the hub for combat and investigation quests. Thirteen ids in applyPrerequisites
     * require it.
     */
    private static QuestDefinition watchAtTheGate() {
        QuestDefinition quest = new QuestDefinition("watch-at-the-gate", "Watch at the Gate");
        quest.setDescription("Stand watch with trusted allies and prove the village can rely on you when trouble reaches the road.");
        quest.setEnabled(true);
        quest.setRepeatable(true);
        quest.setCooldownMillis(43_200_000L);
        quest.setPartySharing(true);
        quest.setPartyShareRange(32.0);
        quest.objectives().add(new QuestObjective("speak-warden", ObjectiveType.NPC_INTERACT, "village-warden", 1.0));
        quest.objectives().add(new QuestObjective("stand-together", ObjectiveType.TEAMWORK_COOPERATION, "*", 3.0));
        // The ALIGNMENT_ACTION target "protected-village" is the same tag applyAlignmentReward
        // gives this quest's own reward.
        quest.objectives().add(new QuestObjective("protect-village", ObjectiveType.ALIGNMENT_ACTION, "protected-village", 1.0));
        quest.objectives().add(new QuestObjective("drive-off-undead", ObjectiveType.KILL_ENTITY, "zombie", 4.0));
        quest.rewards().setQuestPoints(16);
        quest.rewards().setMoneyMinor(725L);
        quest.rewards().setMmoSkill("swords");
        quest.rewards().setMmoXp(58.0);
        return quest;
    }

    private static QuestDefinition trustedHands() {
        QuestDefinition quest = new QuestDefinition("trusted-hands", "Trusted Hands");
        quest.setDescription("Work beside a trusted teammate, bring supplies to the quartermaster, and show the village your name is worth trusting.");
        quest.setEnabled(true);
        quest.setRepeatable(true);
        quest.setCooldownMillis(43_200_000L);
        quest.setPartySharing(true);
        quest.setPartyShareRange(32.0);
        quest.objectives().add(new QuestObjective("meet-quartermaster", ObjectiveType.NPC_INTERACT, "village-quartermaster", 1.0));
        quest.objectives().add(new QuestObjective("cooperate", ObjectiveType.TEAMWORK_COOPERATION, "*", 4.0));
        // The "cooperation" target matches the default alignment tag, which this quest also
        // receives as its reward.
        quest.objectives().add(new QuestObjective("alignment-trust", ObjectiveType.ALIGNMENT_ACTION, "cooperation", 2.0));
        quest.objectives().add(new QuestObjective("deliver-bread", ObjectiveType.NPC_DELIVER_ITEM, "village-quartermaster:bread", 12.0));
        quest.objectives().add(new QuestObjective("deliver-coal", ObjectiveType.NPC_DELIVER_ITEM, "village-quartermaster:coal", 8.0));
        quest.rewards().setQuestPoints(14);
        quest.rewards().setMoneyMinor(675L);
        quest.rewards().setMmoSkill("acrobatics");
        quest.rewards().setMmoXp(46.0);
        return quest;
    }

    /**
     * The THREATMETER_LEVEL_REACH objective with target "high" makes acceptTitle return "Danger
     * Ahead", because no escort, location, faction, economy or disguise objective comes before it.
     */
    private static QuestDefinition dangerAtTheCrossing() {
        QuestDefinition quest = new QuestDefinition("danger-at-the-crossing", "Danger at the Crossing");
        quest.setDescription("Stand watch with the village warden, face a high ThreatMeter danger reading, and drive off the undead near the road.");
        quest.setEnabled(true);
        quest.setRepeatable(true);
        quest.setCooldownMillis(43_200_000L);
        quest.setPartySharing(true);
        quest.setPartyShareRange(32.0);
        quest.objectives().add(new QuestObjective("speak-warden", ObjectiveType.NPC_INTERACT, "village-warden", 1.0));
        quest.objectives().add(new QuestObjective("danger-reading", ObjectiveType.THREATMETER_LEVEL_REACH, "high", 1.0));
        quest.objectives().add(new QuestObjective("drive-off-undead", ObjectiveType.KILL_ENTITY, "zombie", 4.0));
        quest.objectives().add(new QuestObjective("report-elder", ObjectiveType.NPC_INTERACT, "village-elder", 1.0));
        quest.rewards().setQuestPoints(17);
        quest.rewards().setMoneyMinor(775L);
        quest.rewards().setMmoSkill("swords");
        quest.rewards().setMmoXp(60.0);
        return quest;
    }

    /**
     * A solo quest: party sharing is off and setPartyShareRange is never called. The range keeps
     * the value the new definition starts with, yet sameDefinition still compares it.
     */
    private static QuestDefinition coinForTheCoffer() {
        QuestDefinition quest = new QuestDefinition("coin-for-the-coffer", "Coin for the Coffer");
        quest.setDescription("Help the quartermaster prove village funds can be tracked by making a small StormEconomy bank deposit.");
        quest.setEnabled(true);
        quest.setRepeatable(true);
        quest.setCooldownMillis(43_200_000L);
        quest.setPartySharing(false);
        quest.objectives().add(new QuestObjective("meet-quartermaster", ObjectiveType.NPC_INTERACT, "village-quartermaster", 1.0));
        // The target "bank-deposit" also appears in supply-the-banner. There the type is
        // STORMFACTIONS_ACTION with an amount of 500, so the objective type, not the target, tells
        // the two apart.
        quest.objectives().add(new QuestObjective("bank-deposit", ObjectiveType.STORMECONOMY_ACTION, "bank-deposit", 100.0));
        quest.objectives().add(new QuestObjective("deliver-paper", ObjectiveType.NPC_DELIVER_ITEM, "village-artisan:paper", 2.0));
        quest.objectives().add(new QuestObjective("report-quartermaster", ObjectiveType.NPC_INTERACT, "village-quartermaster", 1.0));
        quest.rewards().setQuestPoints(14);
        quest.rewards().setMoneyMinor(675L);
        quest.rewards().setMmoSkill("repair");
        quest.rewards().setMmoXp(46.0);
        return quest;
    }

    /**
     * Its accept title is "A Lead Appears", not "Under Cover": VISIT_LOCATION is checked before
     * STORMDISGUISES_ACTION.
     */
    private static QuestDefinition maskAtTheHedgerow() {
        QuestDefinition quest = new QuestDefinition("mask-at-the-hedgerow", "Mask at the Hedgerow");
        quest.setDescription("Help the warden test a harmless StormDisguises cover trick along the village edge, then report what you saw.");
        quest.setEnabled(true);
        quest.setRepeatable(true);
        quest.setCooldownMillis(43_200_000L);
        quest.setPartySharing(false);
        quest.objectives().add(new QuestObjective("speak-warden", ObjectiveType.NPC_INTERACT, "village-warden", 1.0));
        // The apply and clear objectives share the block part of their target and differ only in
        // the leading word before the first colon.
        quest.objectives().add(new QuestObjective("wear-cover", ObjectiveType.STORMDISGUISES_ACTION, "apply:block:hay_block", 1.0));
        quest.objectives().add(new QuestObjective("watch-boundary", ObjectiveType.VISIT_LOCATION, "hedgerow-watch", 1.0));
        quest.objectives().add(new QuestObjective("drop-cover", ObjectiveType.STORMDISGUISES_ACTION, "clear:block:hay_block", 1.0));
        quest.objectives().add(new QuestObjective("report-elder", ObjectiveType.NPC_INTERACT, "village-elder", 1.0));
        quest.rewards().setQuestPoints(15);
        quest.rewards().setMoneyMinor(700L);
        quest.rewards().setMmoSkill("acrobatics");
        quest.rewards().setMmoXp(48.0);
        return quest;
    }

    /**
     * A one-shot solo quest. It is the only builder outside the adventure template that sets a
     * skill requirement, swords at level 4. sameDefinition compares that requirement.
     */
    private static QuestDefinition charterAtTheCrossroads() {
        QuestDefinition quest = new QuestDefinition("charter-at-the-crossroads", "Charter at the Crossroads");
        quest.setDescription("Found a faction charter, claim a first foothold, and report the boundary to the village warden.");
        quest.setEnabled(true);
        quest.setRepeatable(false);
        quest.setPartySharing(false);
        quest.objectives().add(new QuestObjective("speak-elder", ObjectiveType.NPC_INTERACT, "village-elder", 1.0));
        quest.objectives().add(new QuestObjective("found-charter", ObjectiveType.STORMFACTIONS_ACTION, "create", 1.0));
        quest.objectives().add(new QuestObjective("claim-foothold", ObjectiveType.STORMFACTIONS_ACTION, "claim", 1.0));
        quest.objectives().add(new QuestObjective("gain-power", ObjectiveType.STORMFACTIONS_ACTION, "power", 1.0));
        quest.objectives().add(new QuestObjective("report-warden", ObjectiveType.NPC_INTERACT, "village-warden", 1.0));
        quest.rewards().setQuestPoints(22);
        quest.rewards().setMoneyMinor(1150L);
        quest.rewards().setMmoSkill("swords");
        quest.rewards().setMmoXp(70.0);
        quest.setMmoSkillRequirement("swords", 4);
        return quest;
    }

    /**
     * Requires only newcomers-first-steps. No type that acceptTitle checks appears here,
     * COMMANDFOUNDRY_ACTION included, so the title is "Quest Started".
     */
    private static QuestDefinition homewardBound() {
        QuestDefinition quest = new QuestDefinition("homeward-bound", "Homeward Bound");
        quest.setDescription("Learn the quartermaster's route, set a safe CommandFoundry home near shelter, and bring food back for the road.");
        quest.setEnabled(true);
        quest.setRepeatable(false);
        quest.setPartySharing(false);
        quest.objectives().add(new QuestObjective("meet-quartermaster", ObjectiveType.NPC_INTERACT, "village-quartermaster", 1.0));
        quest.objectives().add(new QuestObjective("walk-route", ObjectiveType.TRAVEL_DISTANCE, "*", 80.0));
        quest.objectives().add(new QuestObjective("set-home", ObjectiveType.COMMANDFOUNDRY_ACTION, "home-set", 1.0));
        quest.objectives().add(new QuestObjective("deliver-bread", ObjectiveType.NPC_DELIVER_ITEM, "village-quartermaster:bread", 8.0));
        quest.rewards().setQuestPoints(10);
        quest.rewards().setMoneyMinor(500L);
        quest.rewards().setMmoSkill("acrobatics");
        quest.rewards().setMmoXp(40.0);
        return quest;
    }

    /**
     * Does not list newcomers-first-steps directly. It is still reached only after it, through
     * charter-at-the-crossroads.
     */
    private static QuestDefinition supplyTheBanner() {
        QuestDefinition quest = new QuestDefinition("supply-the-banner", "Supply the Banner");
        quest.setDescription("Back your faction's storehouse, deliver food to the quartermaster, and keep your people strong enough to hold ground.");
        quest.setEnabled(true);
        quest.setRepeatable(true);
        quest.setCooldownMillis(86_400_000L);
        quest.setPartySharing(true);
        quest.setPartyShareRange(32.0);
        quest.objectives().add(new QuestObjective("meet-quartermaster", ObjectiveType.NPC_INTERACT, "village-quartermaster", 1.0));
        quest.objectives().add(new QuestObjective("bank-supplies", ObjectiveType.STORMFACTIONS_ACTION, "bank-deposit", 500.0));
        quest.objectives().add(new QuestObjective("restore-power", ObjectiveType.STORMFACTIONS_ACTION, "power", 1.0));
        quest.objectives().add(new QuestObjective("deliver-bread", ObjectiveType.NPC_DELIVER_ITEM, "village-quartermaster:bread", 16.0));
        quest.rewards().setQuestPoints(17);
        quest.rewards().setMoneyMinor(800L);
        quest.rewards().setMmoSkill("repair");
        quest.rewards().setMmoXp(54.0);
        return quest;
    }

    /**
     * BLOCKLEDGER_ACTION is not in acceptTitle's list, so this quest's accept title falls through
     * to "Quest Started".
     */
    private static QuestDefinition ledgerAtTheGate() {
        QuestDefinition quest = new QuestDefinition("ledger-at-the-gate", "Ledger at the Gate");
        quest.setDescription("Speak with the warden, open a BlockLedger case for suspicious village damage, and bring paper for the record.");
        quest.setEnabled(true);
        quest.setRepeatable(true);
        quest.setCooldownMillis(86_400_000L);
        quest.setPartySharing(false);
        quest.objectives().add(new QuestObjective("speak-warden", ObjectiveType.NPC_INTERACT, "village-warden", 1.0));
        quest.objectives().add(new QuestObjective("open-case", ObjectiveType.BLOCKLEDGER_ACTION, "case-create", 1.0));
        quest.objectives().add(new QuestObjective("deliver-paper", ObjectiveType.NPC_DELIVER_ITEM, "village-artisan:paper", 8.0));
        quest.objectives().add(new QuestObjective("report-elder", ObjectiveType.NPC_INTERACT, "village-elder", 1.0));
        quest.rewards().setQuestPoints(15);
        quest.rewards().setMoneyMinor(700L);
        quest.rewards().setMmoSkill("repair");
        quest.rewards().setMmoXp(48.0);
        return quest;
    }

    /**
     * STORMCONTRACTS_ACTION is also absent from acceptTitle's checks, so the title is "Quest
     * Started".
     */
    private static QuestDefinition noticeboardBounty() {
        QuestDefinition quest = new QuestDefinition("noticeboard-bounty", "Noticeboard Bounty");
        quest.setDescription("Help the elder put formal village work on the contracts board and bring paper for the notice.");
        quest.setEnabled(true);
        quest.setRepeatable(true);
        quest.setCooldownMillis(86_400_000L);
        quest.setPartySharing(false);
        quest.objectives().add(new QuestObjective("speak-elder", ObjectiveType.NPC_INTERACT, "village-elder", 1.0));
        quest.objectives().add(new QuestObjective("post-contract", ObjectiveType.STORMCONTRACTS_ACTION, "post", 1.0));
        quest.objectives().add(new QuestObjective("deliver-paper", ObjectiveType.NPC_DELIVER_ITEM, "village-artisan:paper", 4.0));
        quest.objectives().add(new QuestObjective("report-quartermaster", ObjectiveType.NPC_INTERACT, "village-quartermaster", 1.0));
        quest.rewards().setQuestPoints(16);
        quest.rewards().setMoneyMinor(725L);
        quest.rewards().setMmoSkill("repair");
        quest.rewards().setMmoXp(50.0);
        return quest;
    }

    /**
     * A plain template quest with 16 points, so its XP is max(45, 16 × 4) = 64. rewardSkill gives
     * it woodcutting, and it has no skill requirement.
     */
    private static QuestDefinition missingCart() {
        return adventure("missing-cart", "The Missing Cart",
                "Find the quartermaster's missing cart, recover its cargo mark, and clear the ambush.",
                "village-quartermaster", "missing-cart", "missing-cart-cache", "cart-ledger", "zombie", 2.0, 16, 760L);
    }

    /**
     * With 18 points the XP is 72. This quest also gets an archery requirement of level 3 through
     * applyMmoRequirement.
     */
    private static QuestDefinition oldWatchtower() {
        return adventure("old-watchtower", "The Old Watchtower",
                "Inspect the old watchtower, search the remains, and drive off the skeletons using it as a nest.",
                "village-warden", "old-watchtower", "watchtower-chest", "watchtower-report", "skeleton", 3.0, 18, 900L);
    }

    /**
     * The extra delivery is appended after the template's five objectives and ends up at index 5.
     * sameObjectives compares by index, so moving it would count as a change.
     */
    private static QuestDefinition bellClapper() {
        QuestDefinition quest = adventure("bell-clapper", "The Silent Bell",
                "Track down the missing bell clapper so the village alarm can ring again.",
                "village-elder", "bell-trail", "bell-cache", "bell-clapper", "zombie", 2.0, 15, 700L);
        quest.objectives().add(new QuestObjective("deliver-iron", ObjectiveType.NPC_DELIVER_ITEM, "village-artisan:iron_ingot", 3.0));
        return quest;
    }

    /**
     * The mine and deliver objectives follow clear-threat. The mining requirement of level 4 and
     * the mining reward skill both come from the id tables.
     */
    private static QuestDefinition ironLedger() {
        QuestDefinition quest = adventure("iron-ledger", "The Iron Ledger",
                "Recover a smithing ledger from a raided worksite and restock the village artisan.",
                "village-artisan", "iron-ledger-site", "ledger-strongbox", "iron-ledger", "zombie", 3.0, 17, 820L);
        quest.objectives().add(new QuestObjective("mine-iron", ObjectiveType.MINE_BLOCK, "iron_ore", 6.0));
        quest.objectives().add(new QuestObjective("deliver-iron", ObjectiveType.NPC_DELIVER_ITEM, "village-artisan:raw_iron", 6.0));
        return quest;
    }

    private static QuestDefinition masonMeasure() {
        QuestDefinition quest = adventure("mason-measure", "The Mason's Measure",
                "Find the mason's lost measuring cord and gather stone for village repairs.",
                "village-artisan", "mason-camp", "mason-crate", "measuring-cord", "zombie", 2.0, 14, 680L);
        quest.objectives().add(new QuestObjective("collect-stone", ObjectiveType.COLLECT_ITEM, "cobblestone", 32.0));
        quest.objectives().add(new QuestObjective("deliver-stone", ObjectiveType.NPC_DELIVER_ITEM, "village-artisan:cobblestone", 32.0));
        return quest;
    }

    /**
     * rewardSkill gives herbalism. No requirement is set, because this id has no case in
     * applyMmoRequirement.
     */
    private static QuestDefinition herbalistFieldCache() {
        QuestDefinition quest = adventure("herbalist-field-cache", "Herbalist's Field Cache",
                "Search an old field cache and return with medicine supplies.",
                "village-artisan", "field-cache", "herbalist-cache", "field-satchel", "spider", 2.0, 15, 720L);
        quest.objectives().add(new QuestObjective("collect-flowers", ObjectiveType.COLLECT_ITEM, "poppy", 8.0));
        quest.objectives().add(new QuestObjective("deliver-flowers", ObjectiveType.NPC_DELIVER_ITEM, "village-artisan:poppy", 8.0));
        return quest;
    }

    private static QuestDefinition quartermastersRoute() {
        QuestDefinition quest = adventure("quartermasters-route", "Quartermaster's Route",
                "Walk the old supply route, search the waymarker, and bring back road supplies.",
                "village-quartermaster", "supply-route", "route-waymarker", "route-token", "zombie", 2.0, 14, 690L);
        quest.objectives().add(new QuestObjective("deliver-bread", ObjectiveType.NPC_DELIVER_ITEM, "village-quartermaster:bread", 12.0));
        return quest;
    }

    /**
     * 16 points gives 64 XP, and fishing is both the reward skill and the level-3 requirement. The
     * cod objective comes last.
     */
    private static QuestDefinition fishermansWarning() {
        QuestDefinition quest = adventure("fishermans-warning", "Fisherman's Warning",
                "Investigate a warning left near the water and clear the drowned nearby.",
                "village-warden", "fishermans-bank", "river-cache", "waterlogged-note", "drowned", 3.0, 16, 780L);
        quest.objectives().add(new QuestObjective("collect-cod", ObjectiveType.COLLECT_ITEM, "cod", 4.0));
        return quest;
    }

    private static QuestDefinition scribeLostPages() {
        return adventure("scribe-lost-pages", "The Scribe's Lost Pages",
                "Find scattered pages from a village chronicle before rain and mobs ruin them.",
                "village-artisan", "scribe-trail", "page-cache", "lost-pages", "zombie", 2.0, 15, 740L);
    }

    /**
     * Not listed in rewardSkill, so its reward skill is swords. It has no skill requirement.
     */
    private static QuestDefinition wardenBoundary() {
        QuestDefinition quest = adventure("warden-boundary", "The Warden's Boundary",
                "Patrol the village boundary and search a suspicious marker.",
                "village-warden", "boundary-marker", "warden-cache", "border-token", "skeleton", 3.0, 17, 830L);
        quest.objectives().add(new QuestObjective("place-torches", ObjectiveType.PLACE_BLOCK, "torch", 8.0));
        return quest;
    }

    private static QuestDefinition pilgrimsToken() {
        return adventure("pilgrims-token", "Pilgrim's Token",
                "Follow a pilgrim's trail and recover a token for the elder.",
                "village-elder", "pilgrim-trail", "pilgrim-cache", "pilgrim-token", "zombie", 2.0, 13, 620L);
    }

    private static QuestDefinition brewersBitterCask() {
        QuestDefinition quest = adventure("brewers-bitter-cask", "The Bitter Cask",
                "Recover the brewer's marked cask and bring the quartermaster fresh supplies.",
                "village-quartermaster", "brewer-camp", "brewer-cache", "marked-cask", "spider", 2.0, 15, 700L);
        quest.objectives().add(new QuestObjective("deliver-wheat", ObjectiveType.NPC_DELIVER_ITEM, "village-quartermaster:wheat", 16.0));
        return quest;
    }

    /**
     * The target "hunters-trail" of the VISIT_LOCATION objective is the same string as the quest
     * id. The two are used in different places, so neither depends on the other. The archery
     * requirement is level 5, the highest archery level set here.
     */
    private static QuestDefinition huntersTrail() {
        QuestDefinition quest = adventure("hunters-trail", "Hunter's Trail",
                "Follow the hunter's trail, search the camp, and clear the threat.",
                "village-warden", "hunters-trail", "hunter-camp", "hunter-token", "spider", 3.0, 18, 860L);
        quest.objectives().add(new QuestObjective("walk-route", ObjectiveType.TRAVEL_DISTANCE, "*", 80.0));
        return quest;
    }

    /**
     * Its alignment tag is "village-supply", although the quest giver is the warden. Its extra
     * delivery goes to village-quartermaster, not to the template's starting NPC.
     */
    private static QuestDefinition farmsteadAtDusk() {
        QuestDefinition quest = adventure("farmstead-at-dusk", "Farmstead at Dusk",
                "Check an abandoned farmstead and bring back food before night creatures settle in.",
                "village-warden", "old-farmstead", "farmstead-crate", "farmstead-note", "zombie", 4.0, 18, 880L);
        quest.objectives().add(new QuestObjective("deliver-potatoes", ObjectiveType.NPC_DELIVER_ITEM, "village-quartermaster:potato", 16.0));
        return quest;
    }

    private static QuestDefinition buriedStrongbox() {
        return adventure("buried-strongbox", "Buried Strongbox",
                "Search for a buried strongbox and return with the village seal inside.",
                "village-artisan", "strongbox-site", "buried-strongbox", "village-seal", "zombie", 3.0, 17, 830L);
    }

    private static QuestDefinition lanternsForTheRoad() {
        QuestDefinition quest = adventure("lanterns-for-the-road", "Lanterns for the Road",
                "Recover a road map, craft lights, and mark a safer path for villagers.",
                "village-elder", "road-marker", "road-cache", "road-map", "skeleton", 2.0, 16, 760L);
        quest.objectives().add(new QuestObjective("craft-lanterns", ObjectiveType.CRAFT_ITEM, "lantern", 4.0));
        quest.objectives().add(new QuestObjective("place-lanterns", ObjectiveType.PLACE_BLOCK, "lantern", 4.0));
        return quest;
    }

    /**
     * The id passed in is "the-wounded-courier", and every id switch must use that exact string.
     */
    private static QuestDefinition woundedCourier() {
        QuestDefinition quest = adventure("the-wounded-courier", "The Wounded Courier",
                "Find the courier's cache and escort word of the attack back to the elder.",
                "village-warden", "courier-cache", "courier-satchel", "courier-message", "zombie", 3.0, 18, 900L);
        quest.objectives().add(new QuestObjective("report", ObjectiveType.NPC_INTERACT, "village-elder", 1.0));
        return quest;
    }

    /**
     * This quest has the highest points here: 20 gives 80 XP. The default reward skill swords
     * matches its level-6 swords requirement.
     */
    private static QuestDefinition smokeOverTheHill() {
        QuestDefinition quest = adventure("smoke-over-the-hill", "Smoke Over the Hill",
                "Investigate smoke beyond the village and recover proof of what happened there.",
                "village-warden", "smoke-hill", "smoke-cache", "charred-token", "husk", 4.0, 20, 980L);
        quest.objectives().add(new QuestObjective("report", ObjectiveType.NPC_INTERACT, "village-warden", 1.0));
        return quest;
    }

    /**
     * The shared template builds a repeatable, party-shared quest with a 24-hour cooldown and a
     * 32.0 share range. Its five objectives are, in order, talk to npc, visit locationTarget,
     * search containerTarget, recover itemTarget, and kill enemyAmount of enemy. Callers may
     * append more objectives to the returned definition. Reward skill and skill requirement are
     * chosen from the id, not passed in.
     */
    private static QuestDefinition adventure(String id, String name, String description, String npc, String locationTarget,
                                             String containerTarget, String itemTarget, String enemy, double enemyAmount,
                                             int points, long moneyMinor) {
        QuestDefinition quest = new QuestDefinition(id, name);
        quest.setDescription(description);
        quest.setEnabled(true);
        quest.setRepeatable(true);
        quest.setCooldownMillis(86_400_000L);
        quest.setPartySharing(true);
        quest.setPartyShareRange(32.0);
        quest.objectives().add(new QuestObjective("start", ObjectiveType.NPC_INTERACT, npc, 1.0));
        quest.objectives().add(new QuestObjective("travel", ObjectiveType.VISIT_LOCATION, locationTarget, 1.0));
        quest.objectives().add(new QuestObjective("search", ObjectiveType.SEARCH_CONTAINER, containerTarget, 1.0));
        quest.objectives().add(new QuestObjective("recover", ObjectiveType.QUEST_ITEM, itemTarget, 1.0));
        quest.objectives().add(new QuestObjective("clear-threat", ObjectiveType.KILL_ENTITY, enemy, enemyAmount));
        quest.rewards().setQuestPoints(points);
        quest.rewards().setMoneyMinor(moneyMinor);
        quest.rewards().setMmoSkill(rewardSkill(id));
        // The XP scales with points but has a floor of 45. For 13 points, 13 × 4 = 52 exceeds the
        // floor. Since every seeded adventure has at least 13 points, the floor only matters for a
        // template quest under 12 points, such as 11 × 4 = 44, which becomes 45.
        quest.rewards().setMmoXp(Math.max(45.0, points * 4.0));
        // This runs inside the template, so only adventure quests get their requirement here.
        // charter-at-the-crossroads sets its own.
        applyMmoRequirement(quest);
        return quest;
    }

    /**
     * Ids with no case get swords: bell-clapper, scribe-lost-pages, warden-boundary,
     * pilgrims-token, brewers-bitter-cask, the-wounded-courier and smoke-over-the-hill. Each
     * requirement skill in applyMmoRequirement matches the reward skill chosen here for the same
     * id.
     */
    private static String rewardSkill(String id) {
        return switch (id) {
            case "old-watchtower", "hunters-trail" -> "archery";
            case "iron-ledger" -> "mining";
            case "mason-measure", "buried-strongbox" -> "excavation";
            case "herbalist-field-cache", "farmstead-at-dusk" -> "herbalism";
            case "fishermans-warning" -> "fishing";
            case "lanterns-for-the-road", "missing-cart", "quartermasters-route" -> "woodcutting";
            default -> "swords";
        };
    }

    /**
     * Only seven ids get a level requirement. Every other quest reaching this method is left
     * without one.
     */
    private static void applyMmoRequirement(QuestDefinition quest) {
        switch (quest.id()) {
            case "old-watchtower" -> quest.setMmoSkillRequirement("archery", 3);
            case "iron-ledger" -> quest.setMmoSkillRequirement("mining", 4);
            case "fishermans-warning" -> quest.setMmoSkillRequirement("fishing", 3);
            case "hunters-trail" -> quest.setMmoSkillRequirement("archery", 5);
            case "farmstead-at-dusk" -> quest.setMmoSkillRequirement("herbalism", 4);
            case "buried-strongbox" -> quest.setMmoSkillRequirement("excavation", 4);
            case "smoke-over-the-hill" -> quest.setMmoSkillRequirement("swords", 6);
            default -> {
            }
        }
    }

    /**
     * Returns false on a null side, so a quest missing from the store is always written. Doubles
     * go through Double.compare rather than ==, which treats NaN as equal to itself and tells 0.0
     * apart from -0.0.
     */
    private static boolean sameDefinition(QuestDefinition first, QuestDefinition second) {
        if (first == null || second == null) {
            return false;
        }
        return first.id().equals(second.id())
                && first.displayName().equals(second.displayName())
                && first.description().equals(second.description())
                && first.enabled() == second.enabled()
                && first.repeatable() == second.repeatable()
                && first.cooldownMillis() == second.cooldownMillis()
                && first.partySharing() == second.partySharing()
                && Double.compare(first.partyShareRange(), second.partyShareRange()) == 0
                && first.requiredCompletedQuests().equals(second.requiredCompletedQuests())
                && first.mmoSkillRequirements().equals(second.mmoSkillRequirements())
                && sameObjectives(first, second)
                && sameRewards(first.rewards(), second.rewards())
                && sameCutscene(first.acceptCutscene(), second.acceptCutscene())
                && sameCutscene(first.completeCutscene(), second.completeCutscene());
    }

    /**
     * Compares index by index, so reordering objectives in a builder counts as a change even when
     * the set of objectives is the same.
     */
    private static boolean sameObjectives(QuestDefinition first, QuestDefinition second) {
        if (first.objectives().size() != second.objectives().size()) {
            return false;
        }
        for (int index = 0; index < first.objectives().size(); index++) {
            QuestObjective left = first.objectives().get(index);
            QuestObjective right = second.objectives().get(index);
            if (!left.id().equals(right.id())
                    || left.type() != right.type()
                    || !left.target().equals(right.target())
                    || Double.compare(left.amount(), right.amount()) != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * alignmentUseCooldown and commands are never set by this class but are still compared. A
     * stored quest whose commands were changed elsewhere therefore differs and gets replaced by
     * the freshly built one.
     */
    private static boolean sameRewards(QuestRewards first, QuestRewards second) {
        return first.moneyMinor() == second.moneyMinor()
                && first.questPoints() == second.questPoints()
                && first.mmoSkill().equals(second.mmoSkill())
                && Double.compare(first.mmoXp(), second.mmoXp()) == 0
                && first.alignmentAction().equals(second.alignmentAction())
                && first.alignmentUseCooldown() == second.alignmentUseCooldown()
                && first.commands().equals(second.commands());
    }

    /**
     * delayTicks is compared even though applyCutscenes never sets it. A stored cutscene with a
     * different delay makes the whole definition count as changed.
     */
    private static boolean sameCutscene(QuestCutscene first, QuestCutscene second) {
        return first.enabled() == second.enabled()
                && first.title().equals(second.title())
                && first.subtitle().equals(second.subtitle())
                && first.sound().equals(second.sound())
                && first.delayTicks() == second.delayTicks();
    }
}
