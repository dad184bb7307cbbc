package dev.thunder.minecraftplugins.thunderperms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.thunder.minecraftplugins.standin.StandInServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ThunderPermsTest {
    private static final UUID ALICE = StandInServer.offlineId("Alice");

    /**
     * JUnit gives each test a new folder, so every test starts from the plug-in's default config
     * and data.
     */
    @TempDir
    Path dir;
    private StandInServer server;
    private ThunderPermsPlugin plugin;

    @BeforeEach
    void start() {
        server = StandInServer.startForTest(dir);
        // The plug-in is fetched by name and cast; tests reach its service, settings and API
        // through this handle.
        plugin = (ThunderPermsPlugin) server.getPluginManager().getPlugin("ThunderPerms");
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    /** Runs console lines and returns what they printed. */
    private String run(String... lines) {
        // Only lines added after this index belong to these commands; earlier output, such as
        // start-up lines, is left out.
        int from = server.output().size();
        for (String line : lines) {
            server.dispatchLine(line);
        }
        return String.join("\n", server.output().subList(from, server.output().size()));
    }

    private UserProfile alice() {
        // orElseThrow makes a test fail at once when the profile was never made, for example when
        // !join was skipped.
        return plugin.service().data().user(ALICE).orElseThrow();
    }

    private GroupProfile group(String name) {
        return plugin.service().data().group(name).orElseThrow();
    }

    private File data(String name) {
        return new File(plugin.getDataFolder(), name);
    }

    @Test
    void helpPrintsTheHelpLines() {
        // The bare command prints help; the check matches one whole line as the console sees it,
        // with its [console] prefix.
        assertTrue(run("thunderperms").contains("[console] [ThunderPerms] /thunderperms user <player|uuid> info"));
    }

    @Test
    void userInfoShowsGroupsAndNodes() {
        // perm here and permission in the next test reach the same subcommand; Alice still holds
        // the default group she got on join.
        String out = run("!join Alice", "tperms user Alice perm set a.b true", "tperms user Alice info");
        assertTrue(out.contains("ThunderPerms info for Alice:"));
        assertTrue(out.contains("Groups: default, Permissions: a.b=true"));
    }

    @Test
    void userPermissionSetTimedPerWorldAndUnset() {
        long now = System.currentTimeMillis();
        // Fly.Use and Nether go in mixed case; the stored key read on the next line is lower case
        // with the world appended, fly.use world:nether.
        run("!join Alice", "tperms user Alice permission set Fly.Use true 1h world:Nether");
        PermissionAssignment assignment = alice().permissions().get("fly.use world:nether");
        assertTrue(assignment.value());
        // 1h adds 3,600,000 ms, and now was read before the command ran, so the expiry can only be
        // at or after now + 3,600,000.
        assertTrue(assignment.expiresAtMillis() >= now + 3_600_000L);
        assertTrue(run("tperms user Alice perm unset fly.use world:nether").contains("Unset fly.use world:nether for Alice."));
        assertTrue(alice().permissions().isEmpty());
    }

    @Test
    void removingTheLastGroupFallsBackToDefault() {
        // 1d puts the vip membership a day ahead, so it is still live when checked.
        run("tperms group vip create", "!join Alice", "tperms user Alice group add vip 1d");
        assertTrue(alice().groups().get("vip").expiresAtMillis() > System.currentTimeMillis());
        // With default already gone, removing vip would leave no group at all; the next line
        // expects default back instead.
        run("tperms user Alice group remove default", "tperms user Alice group remove vip");
        assertEquals(Set.of("default"), alice().groups().keySet());
    }

    @Test
    void groupCreateWithWeight() {
        // Mod is stored lower case as mod, with the weight 50 taken from the last argument.
        assertTrue(run("tperms group Mod create 50").contains("Created group mod."));
        assertEquals(50, group("mod").weight());
    }

    @Test
    void groupDeletePreviewsThenMovesMembersAndRefusesProtected() {
        // Sets up one member of old (Alice, whose only group becomes old) and one group, sub, that
        // names old as its parent.
        run("tperms group old create", "tperms group sub create", "tperms group sub parent add old",
                "!join Alice", "tperms user Alice group add old", "tperms user Alice group remove default");
        // Without confirm the delete only previews: it prints the counts and, as the next line
        // shows, the group stays.
        assertTrue(run("tperms group old delete").contains("affected-users=1, parent-refs=1, changes=3"));
        assertTrue(plugin.service().data().group("old").isPresent());
        run("tperms group old delete confirm");
        assertTrue(plugin.service().data().group("old").isEmpty());
        // Alice lost her only group, so she falls back to default, and sub loses the parent that
        // no longer exists.
        assertEquals(Set.of("default"), alice().groups().keySet());
        assertTrue(group("sub").parents().isEmpty());
        // admin is refused even with confirm.
        assertTrue(run("tperms group admin delete confirm").contains("Group admin is protected"));
        // The preview was written once to the audit log under its own action name.
        assertTrue(run("tperms audit action:group-delete-preview").contains("1 match(es)"));
    }

    @Test
    void groupWeightIsRangeChecked() {
        run("tperms group default weight 7");
        // 1000001 is one above the upper bound 1000000, so the change is refused and the weight
        // stays 7.
        assertTrue(run("tperms group default weight 1000001").contains("from -1000000 to 1000000"));
        assertEquals(7, group("default").weight());
    }

    @Test
    void groupPermissionSetAndUnset() {
        // 10m and world:world make a timed node scoped to the world named world, stored under the
        // key kit.daily world:world.
        run("tperms group default perm set kit.daily false 10m world:world");
        assertFalse(group("default").permissions().get("kit.daily world:world").value());
        // remove with no world given still clears the world:world node, as the next line checks.
        run("tperms group default perm remove kit.daily");
        assertFalse(group("default").permissions().containsKey("kit.daily world:world"));
    }

    @Test
    void parentCycleIsRefused() {
        run("tperms group a create", "tperms group b create", "tperms group a parent add b");
        // a already inherits b, so b inheriting a would close a loop; the refusal leaves both
        // parent sets as they were.
        assertTrue(run("tperms group b parent add a").contains("that would create an inheritance cycle"));
        assertEquals(Set.of("b"), group("a").parents());
        assertTrue(group("b").parents().isEmpty());
    }

    @Test
    void groupInfoShowsParentsAndNodes() {
        // admin comes with default as its parent and the nodes * and thunderperms.admin, both
        // true.
        assertTrue(run("tperms group admin info").contains("Groups: default, Permissions: *=true, thunderperms.admin=true"));
    }

    @Test
    void listPagesEightPerPage() {
        // Nine new groups plus the built-in default and admin make 11; at eight a page, page 2 is
        // 2/2 and holds 3 rows, counted by their weight= text.
        for (int i = 1; i <= 9; i++) {
            run("tperms group g" + i + " create");
        }
        String out = run("tperms list groups 2");
        assertTrue(out.contains("ThunderPerms groups (page 2/2, 11 total):"));
        assertEquals(3, out.lines().filter(line -> line.contains(" weight=")).count());
    }

    @Test
    void checkReportsTrueFalseOrUnset() {
        // The group denies a.b everywhere, and Alice allows it only in nether.
        run("!join Alice", "tperms group default perm set a.b false", "tperms user Alice perm set a.b true world:nether");
        // With no world given, Alice's nether node does not apply and the group's false is the
        // answer; naming nether lets her node win, and c.d is set nowhere, so it prints unset.
        assertTrue(run("tperms check Alice a.b").contains("Alice has a.b: false"));
        assertTrue(run("tperms check Alice a.b nether").contains("Alice has a.b: true"));
        assertTrue(run("tperms check Alice c.d").contains("Alice has c.d: unset"));
    }

    @Test
    void whyNamesTheWinningSource() {
        // The user's wildcard x.* allows and the group's exact x.y denies; the exact group node
        // wins, so precision counts before whether a node sits on the user or a group.
        run("!join Alice", "tperms user Alice perm set x.* true", "tperms group default perm set x.y false");
        assertTrue(run("tperms why Alice x.y").contains("x.y => false. false from group:default via x.y=false specificity:10002"));
    }

    @Test
    void effectiveListsResolvedNodesWithSource() {
        run("!join Alice", "tperms group default perm set e.one true", "tperms user Alice perm set e.two false");
        // Lists the nodes starting with e. as resolved in world, each with the user or group it
        // came from.
        String out = run("tperms effective Alice world e.");
        assertTrue(out.contains("in world: 2 shown."));
        assertTrue(out.contains("e.one=true via group:default"));
        assertTrue(out.contains("e.two=false via user:Alice"));
    }

    @Test
    void applyRebuildsAttachmentsOfOnlinePlayers() {
        run("!join Alice", "!join Bob");
        // Changing the group directly does not apply it, so Alice lacks z.z until apply all
        // rebuilds both online players' attachments (Count: 2).
        group("default").setPermission("z.z", true);
        Player alice = Bukkit.getPlayerExact("Alice");
        assertFalse(alice.hasPermission("z.z"));
        assertTrue(run("tperms apply all").contains("Count: 2."));
        assertTrue(alice.hasPermission("z.z"));
    }

    @Test
    void cleanupRemovesExpiredEntries() throws InterruptedException {
        run("!join Alice");
        // The node expires 30 ms ahead and the test sleeps 60 ms, so cleanup finds one expired
        // entry and leaves none.
        plugin.api().setUserPermission(ALICE, "Alice", "tmp.node", true, System.currentTimeMillis() + 30, "");
        Thread.sleep(60);
        assertTrue(run("tperms cleanup").contains("Expired entries: 1->0. Changed: true."));
        assertTrue(alice().permissions().isEmpty());
    }

    @Test
    void auditSearchesNewestFirstWithCredentialsRedacted() throws Exception {
        run("tperms group mod create", "!join Alice", "tperms user Alice perm set api.token true");
        // The file on disk is read directly, so the redaction is checked where the log is stored,
        // not only in command output.
        assertTrue(Files.readString(data("audit.log").toPath()).contains("api.token=<redacted>"));
        String out = run("tperms audit actor:cons");
        // Newest first: the later permission change must print before the earlier group creation.
        assertTrue(out.indexOf("action=user-permission-set") < out.indexOf("action=group-create"));
        assertTrue(run("tperms audit action:group-create").contains("(page 1/1, 1 match(es)):"));
    }

    @Test
    void statusShowsStorageAndCounts() {
        String out = run("!join Alice", "tperms status");
        // The default data holds the groups default and admin, with admin's two nodes; Alice adds
        // one user and her one default membership, giving 1, 2, 2 and 1.
        assertTrue(out.contains("Storage: YAML:" + data("permissions.yml").getAbsolutePath() + " (ok)"));
        assertTrue(out.contains("Users: 1, Groups: 2, Assignments: 2, Memberships: 1"));
    }

    @Test
    void verifyFindsMissingParent() {
        // A parent naming no group, added behind the service's back, is the one problem verify
        // should report.
        group("admin").parents().add("ghost");
        String out = run("tperms verify");
        assertTrue(out.contains("verify: problems, problems=1"));
        assertTrue(out.contains("Problem: 1 group parent reference(s) are missing."));
    }

    @Test
    void repairPreviewsThenBacksUpAndRepairs() {
        group("admin").parents().add("ghost");
        // Without confirm, repair only previews and changes nothing, as the next line checks.
        assertTrue(run("tperms repair").contains("repair preview: problems=1"));
        assertTrue(group("admin").parents().contains("ghost"));
        // confirm fixes the one problem, drops ghost from admin's parents and leaves exactly one
        // backup.
        assertTrue(run("tperms repair confirm").contains("Changes: 1. Problems: 1->0."));
        assertEquals(Set.of("default"), group("admin").parents());
        assertEquals(1, data("backups").list().length);
    }

    @Test
    void repairCountsTheDefaultGroupThatReplacesADanglingMembership() {
        run("!join Alice");
        // Alice's memberships are replaced by one to a group that does not exist; repair removes
        // it and adds default, so two changes fix one problem.
        alice().groups().clear();
        alice().addGroup(GroupMembership.permanent("ghost"));
        assertTrue(run("tperms repair confirm").contains("Changes: 2. Problems: 1->0."));
        assertEquals(Set.of("default"), alice().groups().keySet());
    }

    @Test
    void backupCopiesStorage() {
        assertTrue(run("tperms backup").contains("ThunderPerms backup created."));
        // The backup name is permissions.yml, then digits, then .bak.
        assertTrue(data("backups").list()[0].matches("permissions\\.yml\\.\\d+\\.bak"));
    }

    @Test
    void reloadReadsConfigAndData() throws Exception {
        Path config = data("config.yml").toPath();
        // Both edits rely on text in the default files: op-bypass: true in the config and admin:
        // in storage; renaming admin to staff shows that reload read the data from disk.
        Files.writeString(config, Files.readString(config).replace("op-bypass: true", "op-bypass: false"));
        Path storage = data("permissions.yml").toPath();
        Files.writeString(storage, Files.readString(storage).replace("admin:", "staff:"));
        assertTrue(run("tperms reload").contains("ThunderPerms reloaded."));
        assertFalse(plugin.settings().opBypass());
        assertTrue(plugin.service().data().group("staff").isPresent());
    }

    @Test
    void saveWritesStorageAtomically() throws Exception {
        // With the file gone, save must write it anew from memory, and no .tmp file may be left
        // behind.
        Files.delete(data("permissions.yml").toPath());
        assertTrue(run("tperms save").contains("ThunderPerms saved."));
        assertTrue(Files.readString(data("permissions.yml").toPath()).contains("admin:"));
        assertFalse(data("permissions.yml.tmp").exists());
    }

    @Test
    void aFailedWriteKeepsTheStoredFile() throws Exception {
        run("tperms save");
        String saved = Files.readString(data("permissions.yml").toPath());
        // A folder where the temporary file goes stops the later save from writing it, so the
        // stored file must keep its earlier content.
        Files.createDirectory(data("permissions.yml.tmp").toPath());
        run("tperms group vip create", "tperms save");
        assertEquals(saved, Files.readString(data("permissions.yml").toPath()));
    }

    @Test
    void joinAndWorldChangeApplyWorldNodesWhileOpsBypass() {
        // op Bob runs before Bob joins; op-bypass, on in the default config, then gives him
        // deny.me although default denies it.
        run("tperms group default perm set fly true world:nether", "tperms group default perm set deny.me false", "op Bob");
        run("!join Alice", "!join Bob");
        Player alice = Bukkit.getPlayerExact("Alice");
        assertTrue(plugin.service().data().user(ALICE).isPresent());
        // fly is set only for nether, so Alice lacks it until !move puts her there.
        assertFalse(alice.hasPermission("fly"));
        assertFalse(alice.hasPermission("deny.me"));
        run("!move Alice 0 64 0 nether");
        assertTrue(alice.hasPermission("fly"));
        assertTrue(Bukkit.getPlayerExact("Bob").hasPermission("deny.me"));
    }

    @Test
    void quitRemovesTheAttachment() {
        run("tperms group default perm set q.node true", "!join Alice");
        Player alice = Bukkit.getPlayerExact("Alice");
        assertTrue(alice.hasPermission("q.node"));
        run("!quit Alice");
        // The same Player object is checked after quit, so the test sees the attachment itself
        // taken away.
        assertFalse(alice.hasPermission("q.node"));
    }

    @Test
    void anotherPluginsEnableReappliesToEveryone() {
        run("!join Alice");
        // Changed directly without apply; another plug-in's enable must reapply for Alice to get
        // late.node.
        group("default").setPermission("late.node", true);
        run("!enable Accolades");
        assertTrue(Bukkit.getPlayerExact("Alice").hasPermission("late.node"));
    }

    @Test
    void cleanupTimerExpiresAndReapplies() throws InterruptedException {
        run("!join Alice");
        plugin.api().setUserPermission(ALICE, "Alice", "timed.node", true, System.currentTimeMillis() + 30, "");
        Player alice = Bukkit.getPlayerExact("Alice");
        assertTrue(alice.hasPermission("timed.node"));
        Thread.sleep(60);
        // The test relies on 1200 ticks reaching the plug-in's cleanup timer, which must both drop
        // the expired node and rebuild Alice's attachment.
        run("!tick 1200");
        assertFalse(alice.hasPermission("timed.node"));
        assertTrue(alice().permissions().isEmpty());
    }

    @Test
    void apiReadSide() {
        run("!join Alice", "tperms group default perm set r.x true");
        // The API is loaded from the services manager, as another plug-in would get it.
        ThunderPermsApi api = server.getServicesManager().load(ThunderPermsApi.class);
        assertTrue(api.hasPermission(Bukkit.getPlayerExact("Alice"), "r.x"));
        assertEquals(Optional.of(true), api.resolve(ALICE, "r.x"));
        assertEquals(Optional.of(true), api.resolve(ALICE, "r.x", "nether"));
        assertEquals(List.of("default"), api.groups(ALICE));
        assertEquals(Optional.of(100), api.groupWeight("admin"));
        assertEquals(Optional.of(ALICE), api.userId("Alice"));
        assertEquals(Set.of("default", "admin"), api.knownGroups());
    }

    @Test
    void apiWriteSide() {
        ThunderPermsApi api = server.getServicesManager().load(ThunderPermsApi.class);
        api.setUserPermission(ALICE, "Alice", "court.jailed", true, 0, "");
        assertEquals(Optional.of(true), api.resolve(ALICE, "court.jailed"));
        // A null world unsets the unscoped node; the call returns true here, where that node was
        // set.
        assertTrue(api.unsetUserPermission(ALICE, "court.jailed", null));
        assertEquals(Optional.empty(), api.resolve(ALICE, "court.jailed"));
        assertTrue(api.addUserGroup(ALICE, "Alice", "admin", 0));
        // Joining a group that does not exist returns false.
        assertFalse(api.addUserGroup(ALICE, "Alice", "missing", 0));
        assertTrue(api.setGroupPermission("admin", "g.x", false, 0, ""));
        // admin already inherits default, so default inheriting admin would be a cycle and is
        // refused.
        assertFalse(api.addGroupParent("default", "admin"));
        // Alice joined admin above, so admin's g.x false resolves for her.
        assertEquals(Optional.of(false), api.resolve(ALICE, "g.x"));
    }

    @Test
    void eventsFireAfterChanges() {
        List<String> seen = new ArrayList<>();
        server.getPluginManager().registerEvents(new Listener() {
            @EventHandler
            void permission(ThunderPermsPermissionChangeEvent event) {
                seen.add("permission");
            }

            @EventHandler
            void group(ThunderPermsGroupChangeEvent event) {
                seen.add("group");
            }

            @EventHandler
            void membership(ThunderPermsGroupMembershipChangeEvent event) {
                seen.add("membership");
            }

            @EventHandler
            void attachment(ThunderPermsAttachmentApplyEvent event) {
                seen.add("attachment");
            }

            @EventHandler
            void repair(ThunderPermsRepairEvent event) {
                seen.add("repair");
            }
        }, plugin);
        // The dangling parent gives repair confirm something to fix, so it fires its event.
        group("admin").parents().add("ghost");
        run("!join Alice", "tperms group mod create", "tperms user Alice group add mod", "tperms user Alice perm set p true",
                "tperms repair confirm");
        // containsAll checks only that each kind fired, not their order or count.
        assertTrue(seen.containsAll(List.of("permission", "group", "membership", "attachment", "repair")));
    }

    @Test
    void disabledPluginLeavesOnlyOpStatus() throws Exception {
        run("!join Alice", "tperms user Alice group add admin");
        Path config = data("config.yml").toPath();
        // replaceFirst turns off only the first enabled: true in the config.
        Files.writeString(config, Files.readString(config).replaceFirst("enabled: true", "enabled: false"));
        run("tperms reload");
        // With the plug-in off, her admin group grants nothing, so Alice, who is not op, is
        // refused.
        assertTrue(run("as Alice tperms status").contains("[Alice] [ThunderPerms] You do not have permission."));
    }

    @Test
    void resolutionRanksSpecificityThenPriorityThenWorldAndDenialOnTie() {
        PermissionData data = new PermissionData();
        PermissionCalculator calculator = new PermissionCalculator();
        // Built by hand: Alice's user allows a.* and her group low, weight 1, denies a.b; the
        // exact node beats the wildcard, giving false.
        UserProfile user = data.userOrCreate(ALICE, "Alice", "low");
        user.setPermission("a.*", true);
        data.groupOrCreate("low", 1).setPermission("a.b", false);
        assertEquals(Optional.of(false), calculator.resolve(data, ALICE, "a.b"));
        // high, weight 2, allows a.b; at equal precision the heavier group wins, giving true.
        user.addGroup(GroupMembership.permanent("high"));
        data.groupOrCreate("high", 2).setPermission("a.b", true);
        assertEquals(Optional.of(true), calculator.resolve(data, ALICE, "a.b"));
        // peer also has weight 2 and denies a.b; the tie at the top weight goes to the denial,
        // giving false.
        user.addGroup(GroupMembership.permanent("peer"));
        GroupProfile peer = data.groupOrCreate("peer", 2);
        peer.setPermission("a.b", false);
        assertEquals(Optional.of(false), calculator.resolve(data, ALICE, "a.b"));
        // A nether-scoped true on peer wins when resolving in nether, over the unscoped false at
        // the same weight.
        peer.setPermission(PermissionAssignment.of("a.b", true, 0, "nether"));
        assertEquals(Optional.of(true), calculator.resolve(data, ALICE, "a.b", "nether", 0));
    }

    @Test
    void durationsAndWorldOptions() {
        // 2w is 14 days: 1000 + 14 × 24 × 3,600,000 = 1,209,601,000 ms; world:End keeps its case
        // and junk changes nothing.
        CommandOptions options = CommandOptions.parse(new String[] {"2w", "world:End", "junk"}, 0, 1000L);
        assertEquals(1000L + 14L * 24 * 3_600_000L, options.expiresAtMillis());
        assertEquals("End", options.world());
        // 0m gives no expiry (0) and global after world:x leaves the world empty, so the result
        // equals CommandOptions(0, "").
        assertEquals(new CommandOptions(0L, ""), CommandOptions.parse(new String[] {"0m", "perm", "world:x", "global"}, 0, 1000L));
    }

    @Test
    void storageReadsLegacyLayoutAndSetsCorruptFilesAside() throws Exception {
        File folder = dir.resolve("store").toFile();
        PermissionStorage storage = new PermissionStorage(folder, Logger.getLogger("test"));
        // An empty config gives the default settings, which here read the YAML file.
        ThunderPermsSettings settings = ThunderPermsSettings.fromConfig(new YamlConfiguration(), Logger.getLogger("test"));
        folder.mkdirs();
        // A legacy layout: permissions nested by name segment, one node given as a map with a
        // value and a world, and a parent in mixed case.
        Files.writeString(new File(folder, "permissions.yml").toPath(),
                "groups:\n  vip:\n    parents: [Default]\n    permissions:\n      essentials:\n        fly: true\n        home:\n          value: false\n          world: Nether\n");
        PermissionData data = storage.load(settings);
        // Default is stored as default; the nested keys flatten to essentials.fly and, with the
        // world lower-cased, essentials.home world:nether.
        assertEquals(Set.of("default"), data.group("vip").orElseThrow().parents());
        assertEquals(Set.of("essentials.fly", "essentials.home world:nether"), data.group("vip").orElseThrow().permissions().keySet());
        Files.writeString(new File(folder, "permissions.yml").toPath(), "groups: [unclosed");
        // Unreadable YAML gives empty data instead of throwing, marks storage unhealthy and moves
        // the file aside under one permissions.yml.corrupt- name.
        assertTrue(storage.load(settings).group("vip").isEmpty());
        assertFalse(storage.healthy());
        assertTrue(folder.list((parent, name) -> name.startsWith("permissions.yml.corrupt-")).length == 1);
    }

    @Test
    void sqliteStorageRoundTrip() {
        YamlConfiguration config = new YamlConfiguration();
        config.set("storage.type", "sqlite");
        ThunderPermsSettings settings = ThunderPermsSettings.fromConfig(config, Logger.getLogger("test"));
        PermissionStorage storage = new PermissionStorage(dir.toFile(), Logger.getLogger("test"));
        PermissionData data = storage.load(settings);
        data.groupOrCreate("vip", 5).setPermission("v.x", true);
        storage.save(settings, data);
        // A second storage object reads the data back, so the weight comes from permissions.db,
        // not from memory.
        PermissionData loaded = new PermissionStorage(dir.toFile(), Logger.getLogger("test")).load(settings);
        assertEquals(5, loaded.group("vip").orElseThrow().weight());
        assertTrue(storage.description(settings).startsWith("SQLite:"));
        assertTrue(new File(dir.toFile(), "permissions.db").isFile());
    }
}
