/*
 * Owns one bridge per optional external plugin, eighteen in all, and lets the rest of the plugin
 * apply settings to them and read their state. The constructor only creates the bridges; settings
 * reach them only through refresh, which hands each bridge its own section of the integration
 * settings. statuses reports whether each bridge is enabled and available, in the same order
 * refresh uses. Thirteen bridges have getters for callers that need their calls, and the five
 * SimpleAvailabilityBridge instances are reachable only through statuses.
 */
package dev.thunder.minecraftplugins.villagepolitics;

import java.util.List;
import java.util.logging.Logger;

public final class VillagePoliticsIntegrations {
    private final VillageGrowthBridge villageGrowth;
    private final StormQuestsBridge stormQuests;
    private final StormEconomyBridge stormEconomy;
    private final AlignmentsBridge alignments;
    private final ThreatMeterBridge threatMeter;
    private final BlockLedgerBridge blockLedger;
    private final NpcsBridge npcs;
    private final StormMmoBridge stormMmo;
    private final StormPartyBridge stormParty;
    private final TeamworkBridge teamwork;
    private final AccoladesBridge accolades;
    /**
     * These five bridges carry only an availability state: each is built from a display name and
     * an API class name, and none of them has a getter below.
     */
    private final SimpleAvailabilityBridge stormFactions;
    private final SimpleAvailabilityBridge bodyguard;
    private final StormContractsBridge stormContracts;
    private final StormHotelsBridge stormHotels;
    private final SimpleAvailabilityBridge thunderPerms;
    private final SimpleAvailabilityBridge commandFoundry;
    private final SimpleAvailabilityBridge stormDisguises;

    /**
     * Every bridge gets the same logger, which the bridges with calls use to report failed calls.
     */
    public VillagePoliticsIntegrations(Logger logger) {
        villageGrowth = new VillageGrowthBridge(logger);
        stormQuests = new StormQuestsBridge(logger);
        stormEconomy = new StormEconomyBridge(logger);
        alignments = new AlignmentsBridge(logger);
        threatMeter = new ThreatMeterBridge(logger);
        blockLedger = new BlockLedgerBridge(logger);
        npcs = new NpcsBridge(logger);
        stormMmo = new StormMmoBridge(logger);
        stormParty = new StormPartyBridge(logger);
        teamwork = new TeamworkBridge(logger);
        accolades = new AccoladesBridge(logger);
        stormFactions = new SimpleAvailabilityBridge("StormFactions", "dev.thunder.minecraftplugins.stormfactions.StormFactionsApi", logger);
        bodyguard = new SimpleAvailabilityBridge("Bodyguard", "dev.thunder.minecraftplugins.bodyguard.BodyguardApi", logger);
        stormContracts = new StormContractsBridge(logger);
        stormHotels = new StormHotelsBridge(logger);
        thunderPerms = new SimpleAvailabilityBridge("ThunderPerms", "dev.thunder.minecraftplugins.thunderperms.ThunderPermsApi", logger);
        commandFoundry = new SimpleAvailabilityBridge("CommandFoundry", "dev.thunder.minecraftplugins.commandfoundry.CommandFoundryApi", logger);
        stormDisguises = new SimpleAvailabilityBridge("StormDisguises", "dev.thunder.minecraftplugins.stormdisguises.StormDisguisesApi", logger);
    }

    /**
     * Each bridge must be paired with its own settings section here; a bridge left out keeps
     * whatever state its construction or last refresh gave it.
     */
    public void refresh(VillagePoliticsSettings.Integrations settings) {
        villageGrowth.refresh(settings.villageGrowth());
        stormQuests.refresh(settings.stormQuests());
        stormEconomy.refresh(settings.stormEconomy());
        alignments.refresh(settings.alignments());
        stormFactions.refresh(settings.stormFactions());
        threatMeter.refresh(settings.threatMeter());
        blockLedger.refresh(settings.blockLedger());
        npcs.refresh(settings.npcs());
        bodyguard.refresh(settings.bodyguard());
        stormContracts.refresh(settings.stormContracts());
        stormHotels.refresh(settings.stormHotels());
        stormParty.refresh(settings.stormParty());
        teamwork.refresh(settings.teamwork());
        stormMmo.refresh(settings.stormMmo());
        accolades.refresh(settings.accolades());
        thunderPerms.refresh(settings.thunderPerms());
        commandFoundry.refresh(settings.commandFoundry());
        stormDisguises.refresh(settings.stormDisguises());
    }

    public List<IntegrationStatus> statuses() {
        // List.of returns an unmodifiable list. The labels come from these literals rather than
        // from each bridge's display name, so renaming a bridge does not change them.
        return List.of(
                status("VillageGrowth", villageGrowth),
                status("StormQuests", stormQuests),
                status("StormEconomy", stormEconomy),
                status("Alignments", alignments),
                status("StormFactions", stormFactions),
                status("ThreatMeter", threatMeter),
                status("BlockLedger", blockLedger),
                status("NPCs", npcs),
                status("Bodyguard", bodyguard),
                status("StormContracts", stormContracts),
                status("StormHotels", stormHotels),
                status("StormParty", stormParty),
                status("Teamwork", teamwork),
                status("StormMMO", stormMmo),
                status("Accolades", accolades),
                status("ThunderPerms", thunderPerms),
                status("CommandFoundry", commandFoundry),
                status("StormDisguises", stormDisguises)
        );
    }

    /**
     * Taking OptionalServiceBridge means every bridge listed must extend it; enabled and available
     * are read at call time, not cached here.
     */
    private static IntegrationStatus status(String name, OptionalServiceBridge bridge) {
        return new IntegrationStatus(name, bridge.enabled(), bridge.available());
    }

    /**
     * Adding an integration means adding a field and changing the constructor, refresh and
     * statuses, plus a getter here if callers need it.
     */
    public VillageGrowthBridge villageGrowth() { return villageGrowth; }
    public StormQuestsBridge stormQuests() { return stormQuests; }
    public StormEconomyBridge stormEconomy() { return stormEconomy; }
    public AlignmentsBridge alignments() { return alignments; }
    public ThreatMeterBridge threatMeter() { return threatMeter; }
    public BlockLedgerBridge blockLedger() { return blockLedger; }
    public NpcsBridge npcs() { return npcs; }
    public StormMmoBridge stormMmo() { return stormMmo; }
    public StormPartyBridge stormParty() { return stormParty; }
    public TeamworkBridge teamwork() { return teamwork; }
    public AccoladesBridge accolades() { return accolades; }
    public StormContractsBridge stormContracts() { return stormContracts; }
    public StormHotelsBridge stormHotels() { return stormHotels; }
}
