/*
 * Runs the economy plugin end to end inside a server started in a fresh temporary directory per
 * test, driving it with console lines and checking printed text, API results, events and files on
 * disk. Lines of the form "as <name> ..." run as that player, lines starting with "!" act on the
 * server itself, and other lines run as the console, whose output is prefixed "[console]". start
 * writes an optional config, boots the server, disables ThunderPerms unless the test asks for it
 * and joins Alice and Bob; stop runs after every test.
 */
package dev.thunder.minecraftplugins.stormeconomy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.thunder.minecraftplugins.standin.StandInServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.OptionalLong;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StormEconomyTest {
    /**
     * Ids of the two players that start joins; assertions compare them with bank owners, members
     * and account ids.
     */
    private static final UUID ALICE = StandInServer.offlineId("Alice");
    private static final UUID BOB = StandInServer.offlineId("Bob");

    @TempDir
    Path dir;
    private StandInServer server;
    private StormEconomyPlugin plugin;

    /** Starts with the given StormEconomy config (null: bundled); ThunderPerms is switched off unless asked for. */
    private void start(String config, boolean thunderPerms) throws Exception {
        // Written before the server boots so the plugin reads it when it enables.
        if (config != null) {
            write("StormEconomy", config);
        }
        server = StandInServer.startForTest(dir);
        plugin = (StormEconomyPlugin) server.getPluginManager().getPlugin("StormEconomy");
        if (!thunderPerms) {
            server.getPluginManager().disablePlugin(server.getPluginManager().getPlugin("ThunderPerms"));
            // The bridge must be refreshed to stop using the disabled plugin; status then reports
            // ThunderPerms=not available, and Alice can read her own balance, which
            // thunderPermsBridge shows ThunderPerms denies until granted.
            plugin.permissionBridge().refresh();
        }
        // Joining alone records nothing: audit later counts one player account after only Alice is
        // paid, and history counts only economy operations.
        run("!join Alice", "!join Bob");
    }

    private void start() throws Exception {
        start(null, false);
    }

    private void write(String plugin, String config) throws Exception {
        // Also serves other plugins, as teamworkCooperation does for Teamwork.
        Path file = dir.resolve("plugins/" + plugin + "/config.yml");
        Files.createDirectories(file.getParent());
        Files.writeString(file, config);
    }

    @AfterEach
    void stop() {
        // server stays null when start was never called, as in moneyFormatter, or when it failed
        // before startForTest returned.
        if (server != null) {
            server.stop();
        }
    }

    /** Runs console lines and returns what they printed. */
    private String run(String... lines) {
        // Output size is captured first so only lines printed by this call are returned, joined
        // with "\n" so assertions can match several consecutive lines.
        int from = server.output().size();
        for (String line : lines) {
            server.dispatchLine(line);
        }
        return String.join("\n", server.output().subList(from, server.output().size()));
    }

    private StormEconomyApi api() {
        // Reads the API as other plugins would, from the Bukkit services manager, on each call.
        return Bukkit.getServicesManager().load(StormEconomyApi.class);
    }

    private long balance(UUID id) {
        return api().balance(id);
    }

    @Test
    void money() throws Exception {
        start();
        // Balance lines carry state suffixes: Alice shows (frozen) after eco freeze and Bob
        // (payments off) after paytoggle off. Bob reads 0.00 coins although nothing was paid to
        // him, an unknown name gives Account not found, and Alice may read her own balance but not
        // Bob's.
        String out = run("eco give Alice 12.5", "eco freeze Alice", "as Bob paytoggle off", "as Alice money", "as Alice money Bob", "money Bob", "money Nobody");
        assertTrue(out.contains("[Alice] Alice has 12.50 coins (frozen)."));
        assertTrue(out.contains("[Alice] You do not have permission: stormeconomy.balance.others"));
        assertTrue(out.contains("[console] Bob has 0.00 coins (payments off)."));
        assertTrue(out.contains("[console] Account not found."), out);
    }

    @Test
    void pay() throws Exception {
        start("payments:\n  cooldown-seconds: 60\n  max-payment: \"100.00\"\n", false);
        // The 10.50 payment succeeds and starts the 60-second cooldown, which is still running for
        // the next three; yet 150 reports the maximum and 1.234 reports an invalid amount, so
        // those checks come before the cooldown. Bob ends with 1050 from the first payment alone.
        String out = run("eco give Alice 200", "as Alice pay Bob 10.5", "as Alice pay Bob 1", "as Alice pay Bob 150", "as Alice pay Bob 1.234");
        assertTrue(out.contains("[Alice] Paid 10.50 coins.\n[Bob] Alice paid you 10.50 coins."));
        assertTrue(out.contains("[Alice] Payment is on cooldown."));
        assertTrue(out.contains("[Alice] Payment exceeds the configured maximum."));
        assertTrue(out.contains("[Alice] Invalid amount."));
        assertEquals(1050, balance(BOB));
    }

    @Test
    void payConfirm() throws Exception {
        start();
        // Collects confirmation events so the requested amount can be checked.
        List<StormEconomyPaymentConfirmationEvent> asked = new ArrayList<>();
        server.getPluginManager().registerEvents(new Listener() {
            @EventHandler
            public void on(StormEconomyPaymentConfirmationEvent event) {
                asked.add(event);
            }
        }, plugin);
        // 1200.00 coins is 120000 minor units, at or above the 100000 threshold probed in
        // auditAndSettingsApi, so pay only asks; the first payconfirm sends it and the second
        // finds nothing pending.
        String out = run("eco give Alice 2000", "as Alice pay Bob 1200", "as Alice payconfirm", "as Alice payconfirm");
        assertTrue(out.contains("[Alice] Confirm payment of 1200.00 coins to Bob with /payconfirm.\n[Alice] Paid 1200.00 coins."));
        assertTrue(out.contains("[Alice] No payment is waiting for confirmation."));
        assertEquals(120000, asked.getFirst().amountMinor());
        assertEquals(120000, balance(BOB));
    }

    @Test
    void payToggle() throws Exception {
        start();
        // Bob's bare paytoggle flips him to off, blocking Alice. Bob may not set another player's
        // flag without stormeconomy.admin, the console may, and the following 1.00 payment uses
        // the singular noun.
        String out = run("eco give Alice 5", "as Bob paytoggle", "as Alice pay Bob 1", "as Bob paytoggle Alice off", "paytoggle Bob on", "as Alice pay Bob 1");
        assertTrue(out.contains("[Bob] Bob: Payments disabled.\n[Alice] That player is not accepting payments."));
        assertTrue(out.contains("[Bob] You do not have permission: stormeconomy.admin"));
        assertTrue(out.contains("[console] Bob: Payments enabled.\n[Alice] Paid 1.00 coin."));
    }

    @Test
    void payConfirmToggle() throws Exception {
        start();
        // Enabling confirmation for herself makes even a 1.00 payment, far under the default
        // threshold, wait for /payconfirm, and the choice is stored in her player settings.
        String out = run("eco give Alice 5", "as Alice payconfirmtoggle on", "as Alice pay Bob 1");
        assertTrue(out.contains("[Alice] Alice: Payment confirmation enabled.\n[Alice] Confirm payment of 1.00 coin to Bob"));
        assertTrue(api().playerSettings(ALICE).requirePayConfirmation());
    }

    @Test
    void balanceTop() throws Exception {
        start("currency:\n  leaderboard-size: 1\n", false);
        // leaderboard-size 1 gives one row per page: Bob (7.00) ranks first on page 1 and Alice
        // second on page 2, ranks continuing across pages, and page 3 prints only its header.
        // baltop, balancetop and stormeconomy top reach the same list.
        String out = run("eco give Alice 5", "eco give Bob 7", "as Alice baltop", "balancetop 2", "as Alice stormeconomy top 3");
        assertTrue(out.contains("[Alice] StormEconomy top balances page 1:\n[Alice] 1. Bob - 7.00 coins"));
        assertTrue(out.contains("[console] StormEconomy top balances page 2:\n[console] 2. Alice - 5.00 coins"));
        assertTrue(out.endsWith("[Alice] StormEconomy top balances page 3:"));
    }

    @Test
    void pagesPastAnIntOffsetShowNoRows() throws Exception {
        start();
        // The largest int page has its row offset past int range; both lists print just their
        // header, and history still counts the one matching entry.
        String out = run("eco give Alice 5", "baltop 2147483647", "stormeconomy history page:2147483647");
        assertTrue(out.endsWith("[console] StormEconomy top balances page 2147483647:\n"
                + "[console] Recent StormEconomy transactions page 2147483647 (1 match(es)):"), out);
    }

    @Test
    void bankCreate() throws Exception {
        start();
        // Names are unique regardless of case, so guild_funds clashes with Guild_Funds, and "no"
        // is rejected as a name; an upper-case API lookup still finds Alice as owner.
        String out = run("as Alice bank create Guild_Funds", "as Bob bank create guild_funds", "as Bob bank create no");
        assertTrue(out.contains("[Alice] Bank created.\n[Bob] Bank already exists.\n[Bob] Invalid bank name."));
        assertEquals(ALICE, api().bank("GUILD_FUNDS").orElseThrow().ownerId());
    }

    @Test
    void bankBalance() throws Exception {
        start();
        // Bob is neither owner nor member and gets one message for missing and forbidden banks
        // alike; the console reads any bank, and VAULT finds vault.
        String out = run("as Alice bank create vault", "as Alice bank balance vault", "as Bob bank balance vault", "bank balance VAULT");
        assertTrue(out.contains("[Alice] Bank vault has 0.00 coins."));
        assertTrue(out.contains("[Bob] Bank not found or access denied."));
        assertTrue(out.contains("[console] Bank vault has 0.00 coins."));
    }

    @Test
    void bankDepositWithdraw() throws Exception {
        start();
        // Alice starts with 5000 minor units, moves 4000 into the bank and takes back 1500 (bank
        // 2500, Alice 2500), then asks for 3000 from a bank holding 2500 and fails. Bob, not a
        // member, cannot deposit.
        String out = run("eco give Alice 50", "as Alice bank create vault", "as Alice bank deposit vault 40", "as Alice bank withdraw vault 15",
                "as Alice bank withdraw vault 30", "as Bob bank deposit vault 1");
        assertTrue(out.contains("[Alice] Bank deposit complete.\n[Alice] Bank withdrawal complete.\n[Alice] Bank has insufficient funds."));
        assertTrue(out.contains("[Bob] Bank, amount, or access invalid."));
        assertEquals(2500, api().bank("vault").orElseThrow().balanceMinor());
        assertEquals(2500, balance(ALICE));
    }

    @Test
    void bankTransfer() throws Exception {
        start();
        run("eco give Alice 50", "as Alice bank create vault", "as Alice bank deposit vault 40");
        // The bank holds 4000; Alice's 10.00 transfer to Bob reports as a withdrawal and gives Bob
        // 1000, while Bob, not a member, is refused.
        String out = run("as Alice bank transfer vault Bob 10", "as Bob bank transfer vault Bob 10");
        assertTrue(out.contains("[Alice] Bank withdrawal complete.\n[Bob] Bank, target, amount, or access invalid."));
        assertEquals(1000, balance(BOB));
    }

    @Test
    void bankMembers() throws Exception {
        start();
        // A member may list the bank but not remove the owner; once Alice removes Bob he loses
        // access entirely. Members print as name and UUID.
        String out = run("as Alice bank create vault", "as Alice bank add vault Bob", "as Bob bank members vault", "as Bob bank remove vault Alice",
                "as Alice bank remove vault Bob", "as Bob bank members vault");
        assertTrue(out.contains("[Alice] Member added.\n[Bob] Owner: Alice (" + ALICE + ")\n[Bob] Members: [Bob (" + BOB + ")]"));
        assertTrue(out.contains("[Bob] Bank, target, or access invalid.\n[Alice] Member removed.\n[Bob] Bank not found or access denied."));
    }

    @Test
    void bankDelete() throws Exception {
        start();
        // Deletion takes two steps: confirm with nothing pending fails, a bare delete opens a
        // 30-second window, and confirm inside it deletes. One backup file is written for the
        // deletion.
        String out = run("as Alice bank create vault", "as Bob bank delete vault", "as Alice bank delete vault confirm", "as Alice bank delete vault",
                "as Alice bank delete vault confirm");
        assertTrue(out.contains("[Bob] Bank not found or access denied.\n[Alice] No matching bank delete confirmation is pending."));
        assertTrue(out.contains("[Alice] Run /bank delete vault confirm within 30 seconds to delete this bank.\n[Alice] Bank deleted."));
        assertTrue(api().bank("vault").isEmpty());
        assertEquals(1, Files.list(dir.resolve("plugins/StormEconomy/backups")).count());
    }

    @Test
    void ecoGiveTakeSet() throws Exception {
        start();
        // Alice: 10000 - 3000 = 7000, and the 30000 take fails whole; stormeconomy admin set puts
        // Bob at exactly 1234. A player without stormeconomy.admin.give cannot use eco give.
        String out = run("eco give Alice 100", "eco take Alice 30", "eco take Alice 300", "stormeconomy admin set Bob 12.34", "as Alice eco give Alice 5");
        assertTrue(out.contains("Deposited 100.00 coins.\n[console] Withdrew 30.00 coins.\n[console] Insufficient funds.\n[console] Balance set."));
        assertTrue(out.contains("[Alice] You do not have permission: stormeconomy.admin.give"));
        assertEquals(7000, balance(ALICE));
        assertEquals(1234, balance(BOB));
    }

    @Test
    void ecoReset() throws Exception {
        start("currency:\n  starting-balance: \"3.00\"\n", false);
        // Reset drops the 100.00 given, sets the configured 300 and clears the freeze, and a
        // backup directory exists afterwards.
        assertTrue(run("eco give Alice 100", "eco freeze Alice", "eco reset Alice").endsWith("[console] Account reset."));
        assertEquals(300, balance(ALICE));
        assertFalse(api().findAccount(ALICE).orElseThrow().frozen());
        assertTrue(Files.exists(dir.resolve("plugins/StormEconomy/backups")));
    }

    @Test
    void ecoFreeze() throws Exception {
        start();
        // Freezing Alice blocks even admin deposits until unfrozen. The bank: prefix selects a
        // bank, matched here in upper case; a frozen bank leaves Alice's own account usable but
        // refuses her deposit into it.
        String out = run("eco freeze Alice", "eco give Alice 1", "eco unfreeze Alice", "eco give Alice 1", "as Alice bank create vault", "eco freeze bank:VAULT",
                "eco give Alice 2", "as Alice bank deposit vault 1");
        assertTrue(out.contains("[console] Account frozen.\n[console] Account is frozen.\n[console] Account unfrozen.\n[console] Deposited 1.00 coin."));
        assertTrue(out.contains("[console] Bank frozen.") && out.endsWith("[Alice] Bank is frozen."));
    }

    @Test
    void status() throws Exception {
        start();
        // A player may run status; with ThunderPerms disabled by start it reports not available,
        // and storage is YAML.
        String out = run("as Alice stormeconomy status", "eco status");
        assertTrue(out.contains("[Alice] StormEconomy: enabled, storage=YAML:"));
        assertTrue(out.contains("ThunderPerms=not available"));
    }

    @Test
    void audit() throws Exception {
        start();
        // Players lack stormeconomy.admin.audit; the console sees one player account and a supply
        // of 5.00 coins, since only Alice was paid, and one bank.
        String out = run("eco give Alice 5", "as Alice bank create vault", "as Alice stormeconomy audit", "stormeconomy audit");
        assertTrue(out.contains("[Alice] You do not have permission: stormeconomy.admin.audit"));
        assertTrue(out.contains("[console] Storage health: healthy\n[console] Player accounts: 1\n[console] Bank accounts: 1"));
        assertTrue(out.contains("[console] Total player supply: 5.00 coins"));
    }

    @Test
    void history() throws Exception {
        start();
        // Four entries result: Alice's 100.00 deposit, her failed 300.00 take, Bob's 1.00 deposit
        // and the bank creation.
        run("eco give Alice 100", "eco take Alice 300", "eco give Bob 1", "as Alice bank create vault");
        String out = run("stormeconomy history player:Alice success:false", "eco history type:bank-create t:bogus", "stormeconomy history 1 page:2");
        // A failed take lists Alice as source, an empty target and the failure message after
        // failed:.
        assertTrue(out.contains("(1 match(es)):\n[console] WITHDRAW 300.00 coins player:" + ALICE + " ->  reason=admin-take failed: Insufficient funds."));
        // type:bank-create narrows to one entry; t:bogus names an unknown type and is reported and
        // dropped rather than failing the query.
        assertTrue(out.contains("[console] Ignoring unknown transaction type: bogus\n[console] Recent StormEconomy transactions page 1 (1 match(es)):\n[console] BANK_CREATE"));
        // With one row per page, page 2 of the four matches is Bob's deposit, the second newest,
        // so history lists newest first.
        assertTrue(out.endsWith("page 2 (4 match(es)):\n[console] DEPOSIT 1.00 coin  -> player:" + BOB + " reason=admin-give"));
    }

    @Test
    void backup() throws Exception {
        start();
        // The backup file is text holding Alice's 500 minor units.
        assertTrue(run("eco give Alice 5", "stormeconomy backup").endsWith("StormEconomy backup created."));
        Path backup = Files.list(dir.resolve("plugins/StormEconomy/backups")).findFirst().orElseThrow();
        assertTrue(Files.readString(backup).contains("balance-minor: 500"));
    }

    @Test
    void saveToSqlite() throws Exception {
        start("storage:\n  type: sqlite\n", false);
        // With SQLite storage a save writes Alice's 700 minor units to the stormeconomy_accounts
        // table of stormeconomy.db.
        assertTrue(run("eco give Alice 7", "stormeconomy save").endsWith("StormEconomy saved."));
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("plugins/StormEconomy/stormeconomy.db"));
             ResultSet rows = connection.createStatement().executeQuery("SELECT name, balance_minor FROM stormeconomy_accounts WHERE name = 'Alice'")) {
            assertTrue(rows.next());
            assertEquals(700, rows.getLong(2));
        }
    }

    @Test
    void sqliteBankNamesLoadWhateverTheirCase() throws Exception {
        start("storage:\n  type: sqlite\n", false);
        run("as Alice bank create vault", "stormeconomy save");
        try (Connection connection = DriverManager.getConnection("jdbc:sqlite:" + dir.resolve("plugins/StormEconomy/stormeconomy.db"))) {
            // The bank row is renamed to 'Vault' and a member row is added under that spelling;
            // after reload, lookup by vault still finds the bank with Bob as member.
            connection.createStatement().executeUpdate("UPDATE stormeconomy_banks SET bank_name = 'Vault'");
            connection.createStatement().executeUpdate("INSERT INTO stormeconomy_bank_members (bank_name, member_uuid) VALUES ('Vault', '" + BOB + "')");
        }
        run("stormeconomy reload");
        assertTrue(api().bank("vault").orElseThrow().members().contains(BOB));
    }

    @Test
    void unreadableYamlIsReported() throws Exception {
        Files.createDirectories(dir.resolve("plugins/StormEconomy"));
        // Written before start so the plugin's first load meets broken YAML.
        Files.writeString(dir.resolve("plugins/StormEconomy/economy.yml"), "players: [\n");
        start();
        assertTrue(run("stormeconomy audit").contains("[console] Storage health: YAML economy load failed:"));
        stop();
        // The broken file is unchanged after stop, so a failed load is not overwritten.
        assertEquals("players: [\n", Files.readString(dir.resolve("plugins/StormEconomy/economy.yml")));
    }

    @Test
    void reload() throws Exception {
        start();
        // Alice reaches 500, which is saved, then 600 in memory only.
        run("eco give Alice 5", "stormeconomy save", "eco give Alice 1");
        write("StormEconomy", "currency:\n  symbol: \"$\"\n");
        // Reload reads the saved data and the new config, so Alice shows 500 with the $ symbol and
        // the unsaved 1.00 is gone.
        String out = run("stormeconomy reload", "money Alice");
        assertTrue(out.endsWith("[console] StormEconomy reloaded.\n[console] Alice has $5.00 coins."), out);
    }

    @Test
    void worth() throws Exception {
        start();
        // Bundled worths give diamond 15.00 and cobblestone 0.02, worth hand reads the item Alice
        // holds, and an unknown material name is invalid.
        String out = run("as Alice worth diamond", "!give Alice cobblestone 3", "as Alice worth hand", "worth bogus", "as Alice setworth diamond clear", "as Alice worth diamond");
        assertTrue(out.contains("[Alice] diamond is worth 15.00 coins."));
        assertTrue(out.contains("[Alice] cobblestone is worth 0.02 coins."));
        assertTrue(out.contains("[console] Invalid material."));
    }

    @Test
    void setWorth() throws Exception {
        start();
        List<StormEconomyWorthChangeEvent> changes = new ArrayList<>();
        server.getPluginManager().registerEvents(new Listener() {
            @EventHandler
            public void on(StormEconomyWorthChangeEvent event) {
                changes.add(event);
            }
        }, plugin);
        // Only the console's set and clear count: the player's attempt is denied and a zero worth
        // is refused, so two change events fire. After clearing, diamond is worth nothing rather
        // than the bundled 15.00, and worths are saved under material-worth in economy.yml.
        String out = run("setworth diamond 20", "as Alice setworth diamond 1", "setworth diamond clear", "worth diamond", "setworth diamond 0");
        assertTrue(out.contains("[console] Worth set to 20.00 coins.\n[Alice] You do not have permission: stormeconomy.admin.setworth\n[console] Worth cleared."));
        assertTrue(out.endsWith("[console] diamond is worth nothing.\n[console] Worth must be positive."));
        assertEquals(2, changes.size());
        assertTrue(Files.readString(dir.resolve("plugins/StormEconomy/economy.yml")).contains("material-worth"));
    }

    @Test
    void sell() throws Exception {
        start();
        // Diamonds 3 x 1500 = 4500; the sword sells for nothing; 10 cobblestone x 2 = 20; sell all
        // takes the other 54 for 108; an amount of 0 prints usage. 4500 + 20 + 108 = 4628.
        String out = run("!give Alice diamond 3", "as Alice sell hand", "!give Alice diamond_sword", "as Alice sell hand", "!give Alice cobblestone 64",
                "as Alice sell cobblestone 10", "as Alice sell all", "as Alice sell cobblestone 0");
        assertTrue(out.contains("[Alice] Sold 3 item(s) for 45.00 coins.\n[Alice] No sellable items found."));
        assertTrue(out.contains("[Alice] Sold 10 item(s) for 0.20 coins.\n[Alice] Sold 54 item(s) for 1.08 coins.\n[Alice] Usage:"));
        assertEquals(4628, balance(ALICE));
        assertEquals(Material.AIR, Bukkit.getPlayer(ALICE).getInventory().getItemInMainHand().getType());
    }

    @Test
    void sellRestoresInventoryWhenFrozen() throws Exception {
        start();
        // A frozen account refuses the sale, and the three diamonds are back in Alice's hand.
        String out = run("!give Alice diamond 3", "eco freeze Alice", "as Alice sell all");
        assertTrue(out.endsWith("[Alice] Account is frozen."));
        assertEquals(3, Bukkit.getPlayer(ALICE).getInventory().getItemInMainHand().getAmount());
    }

    @Test
    void stormMmoLevelUp() throws Exception {
        start();
        // The bundled config pays 1500 minor units for this level and XP change.
        run("stormlevel Alice mining 3", "stormxp Alice mining 5000");
        assertEquals(1500, balance(ALICE));
    }

    @Test
    void stormMmoXpGain() throws Exception {
        // Level-up rewards off and XP-gain rewards on, so only XP pays: two gains of 250 give 13
        // minor units in all.
        start("rewards:\n  stormmmo:\n    level-up:\n      enabled: false\n    xp-gain:\n      enabled: true\n", false);
        run("stormxp Alice mining 250", "stormxp Alice mining 250");
        assertEquals(13, balance(ALICE));
    }

    @Test
    void accolades() throws Exception {
        // With StormMMO rewards off, Bob's 2500 minor units come from killing the zombie that had
        // attacked Alice.
        start("rewards:\n  stormmmo:\n    enabled: false\n", false);
        run("!spawn zombie 0 64 0", "!attack Zombie Alice 5", "!kill Zombie Bob");
        assertEquals(2500, balance(BOB));
    }

    @Test
    void teamworkCooperation() throws Exception {
        // Written before start: scans every 20 ticks, no nearby time required, trust threshold 10.
        write("Teamwork", "tracking:\n  scan-interval-ticks: 20\n  required-nearby-seconds: 0\n  trust-threshold: 10\n");
        start();
        // Bob stands near Alice, both break blocks and 200 ticks pass; each ends with 200 minor
        // units.
        run("!move Bob 2 65 2", "!break Alice 1 64 1", "!break Bob 3 64 3", "!tick 200");
        assertEquals(200, balance(ALICE));
        assertEquals(200, balance(BOB));
    }

    @Test
    void alignmentsMilestone() throws Exception {
        start("rewards:\n  alignments:\n    enabled: true\n", false);
        // Two alignment changes leave Alice with 2500 minor units once rewards.alignments is
        // enabled.
        run("!alignment Alice cooperation", "!alignment Alice village-repair");
        assertEquals(2500, balance(ALICE));
    }

    @Test
    void playerMoneyApi() throws Exception {
        start();
        StormEconomyApi api = api();
        // Alice gets 1000, a 2000 withdrawal fails, self-payment is refused, paying Bob 400 leaves
        // 600 and 400, a negative balance is rejected, topAccounts lists the larger balance first,
        // and findAccount ignores case.
        assertTrue(api.deposit(ALICE, "Alice", 1000, null, "test").success());
        assertEquals("Insufficient funds.", api.withdraw(ALICE, 2000, null, "test").message());
        assertEquals("You cannot pay yourself.", api.pay(ALICE, ALICE, "Alice", 1, "test").message());
        assertTrue(api.pay(ALICE, BOB, "Bob", 400, "test").success());
        assertEquals("Negative balances are disabled.", api.setBalance(BOB, "Bob", -1, null, "test").message());
        assertEquals(List.of("Alice", "Bob"), api.topAccounts(5).stream().map(PlayerAccount::name).toList());
        assertEquals("Alice", api.findAccount("ALICE").orElseThrow().name());
    }

    @Test
    void fineDrawsOnOwnedBanksInNameOrder() throws Exception {
        start();
        StormEconomyApi api = api();
        // Alice holds 30; banks beta then alpha are created and get 40 and 50.
        api.deposit(ALICE, "Alice", 30, null, "test");
        api.createBank("beta", ALICE, ALICE);
        api.createBank("alpha", ALICE, ALICE);
        api.bankCredit("alpha", 50, null, "test");
        api.bankCredit("beta", 40, null, "test");
        // The 100 fine takes 30 from Alice, then 50 from alpha and 20 from beta, name order rather
        // than creation order, leaving beta 20.
        assertEquals("Fine paid 1.00 coin from balance and owned bank funds.", api.fine(ALICE, 100, null, "case-1").message());
        assertEquals(0, balance(ALICE));
        assertEquals(0, api.bank("alpha").orElseThrow().balanceMinor());
        assertEquals(20, api.bank("beta").orElseThrow().balanceMinor());
        // Only 20 remains across balance and banks, so the second fine fails and takes nothing.
        assertEquals("Insufficient funds.", api.fine(ALICE, 100, null, "case-2").message());
        assertEquals(20, api.bank("beta").orElseThrow().balanceMinor());
        // Restitution with no source account still pays Bob 70.
        assertTrue(api.restitute(null, BOB, "Bob", 70, null, "case-1").success());
        assertEquals(70, balance(BOB));
    }

    @Test
    void bankApi() throws Exception {
        start();
        StormEconomyApi api = api();
        api.createBank("one", ALICE, ALICE);
        api.createBank("two", BOB, BOB);
        api.bankCredit("one", 500, null, "test");
        // ONE names the same bank as one, since names ignore case.
        assertEquals("Source and target banks must be different.", api.bankTransferToBank("one", "ONE", 1, null, "test").message());
        // one goes 500 to 300 and two gets 200, then 150 after the 50 charge; the 500 charge
        // fails. A member can use a bank but not manage it, and a frozen bank refuses withdrawals
        // even to a member.
        assertTrue(api.bankTransferToBank("one", "two", 200, null, "test").success());
        assertTrue(api.bankCharge("two", 50, null, "rent").success());
        assertEquals("Bank has insufficient funds.", api.bankCharge("two", 500, null, "rent").message());
        assertTrue(api.addBankMember("one", BOB, ALICE).success());
        BankAccount one = api.bank("one").orElseThrow();
        assertTrue(api.canUseBank(BOB, one));
        assertFalse(api.canManageBank(BOB, one));
        assertTrue(api.freezeBank("one", null, true).success());
        assertEquals("Bank is frozen.", api.bankWithdraw("one", BOB, "Bob", 1, null).message());
        assertEquals(150, api.bank("two").orElseThrow().balanceMinor());
    }

    @Test
    void worthAndSellApi() throws Exception {
        start();
        StormEconomyApi api = api();
        assertEquals(OptionalLong.of(1500), api.materialWorth(Material.DIAMOND));
        // The cap of 10 items takes both diamonds and eight of the 64 stone; the bow has no worth.
        // Total 1500 x 2 + 3 x 8 = 3024.
        SellQuote quote = api.quoteSell(List.of(new ItemStack(Material.DIAMOND, 2), new ItemStack(Material.STONE, 64), new ItemStack(Material.BOW)), null, 10);
        assertEquals(1500 * 2 + 3 * 8, quote.totalMinor());
        assertEquals(10, quote.itemCount());
        assertEquals("No sellable items found.", api.quoteSell(List.of(new ItemStack(Material.BOW)), null, 0).message());
        assertTrue(api.sell(ALICE, "Alice", quote, null, "test").success());
        assertEquals(3024, balance(ALICE));
    }

    @Test
    void auditAndSettingsApi() throws Exception {
        start();
        StormEconomyApi api = api();
        api.deposit(ALICE, "Alice", 100, null, "test");
        // A second account named alice under a random id; duplicateNames groups the two names
        // under the lower-case form.
        api.deposit(UUID.randomUUID(), "alice", 50, null, "test");
        assertEquals(java.util.Map.of("alice", 2), api.auditSummary().duplicateNames());
        assertEquals(150, api.totalPlayerSupply());
        // The default confirmation threshold is 100000 minor units, inclusive.
        assertFalse(api.requiresPaymentConfirmation(ALICE, 99999));
        assertTrue(api.requiresPaymentConfirmation(ALICE, 100000));
        api.setReceivingPayments(BOB, false, null);
        assertFalse(api.playerSettings(BOB).receivingPayments());
        assertEquals(30_000, api.paymentConfirmationTimeoutMillis());
        // The filter, whose last text is TEST, matches both successful test deposits.
        assertEquals(2, api.countHistory(new TransactionFilter(10, 1, "", "", TransactionType.DEPOSIT, true, "TEST")));
        assertTrue(api.storageHealthy());
    }

    @Test
    void moneyFormatter() {
        // Runs without a server: "-0.05" is -5, "1e5" and a 20-digit number are empty, and with 0
        // places 7 formats with no decimal point.
        MoneyFormatter formatter = new MoneyFormatter(2, "coin", "coins", "$");
        assertEquals(OptionalLong.of(1250), formatter.parse("12.5"));
        assertEquals(OptionalLong.of(-5), formatter.parse("-0.05"));
        assertEquals(OptionalLong.empty(), formatter.parse("1.234"));
        assertEquals(OptionalLong.empty(), formatter.parse("1e5"));
        assertEquals(OptionalLong.empty(), formatter.parse("99999999999999999999"));
        assertEquals("$1.00 coin", formatter.format(100));
        assertEquals("-$0.05 coins", formatter.format(-5));
        assertEquals("7 gems", new MoneyFormatter(0, "gem", "gems", "").format(7));
    }

    @Test
    void thunderPermsBridge() throws Exception {
        start(null, true);
        // With ThunderPerms active Alice cannot read her own balance until tperms grants it, after
        // which the bridge service also reports the permission.
        String out = run("as Alice money", "tperms user Alice perm set stormeconomy.balance true", "as Alice money", "stormeconomy status");
        assertTrue(out.contains("[Alice] You do not have permission: stormeconomy.balance"));
        assertTrue(out.contains("[Alice] Alice has 0.00 coins."));
        assertTrue(out.contains("ThunderPerms=available"));
        assertTrue(Bukkit.getServicesManager().load(StormEconomyPermissionBridge.class).hasPermission(Bukkit.getPlayer(ALICE), "stormeconomy.balance"));
    }

    @Test
    void eventsForOthers() throws Exception {
        start();
        List<String> events = new ArrayList<>();
        server.getPluginManager().registerEvents(new Listener() {
            @EventHandler
            public void on(StormEconomyTransactionEvent event) {
                events.add("transaction " + event.transaction().type() + " " + event.transaction().success());
            }

            @EventHandler
            public void on(StormEconomyBalanceChangeEvent event) {
                events.add("balance " + event.oldBalanceMinor() + ">" + event.newBalanceMinor());
            }

            @EventHandler
            public void on(StormEconomyBankChangeEvent event) {
                events.add("bank " + event.bankName() + " " + event.action());
            }

            @EventHandler
            public void on(StormEconomyRewardEvent event) {
                events.add("reward " + event.rewardKey() + " " + event.amountMinor() + " " + event.transaction().reason());
            }

            @EventHandler
            public void on(StormEconomyPayToggleEvent event) {
                events.add("toggle " + event.receivingPayments());
            }

            @EventHandler
            public void on(StormEconomySellEvent event) {
                events.add("sell " + event.soldItems());
            }
        }, plugin);
        // Each operation fires its transaction event first, then its specific event; Bob's failed
        // take fires only the transaction event, and the direct reward call is a DEPOSIT whose
        // record reason is "reward:test".
        run("eco give Alice 5", "eco take Bob 1", "as Alice bank create vault", "as Bob paytoggle off", "!give Alice diamond", "as Alice sell hand");
        plugin.service().reward(ALICE, "Alice", "test", 10, 0);
        assertEquals(List.of("transaction DEPOSIT true", "balance 0>500", "transaction WITHDRAW false", "transaction BANK_CREATE true", "bank vault create",
                "transaction PAY_TOGGLE true", "toggle false", "transaction SELL true", "balance 500>2000", "sell {DIAMOND=1}",
                "transaction DEPOSIT true", "balance 2000>2010", "reward test 10 reward:test"), events);
    }

    @Test
    void blockLedgerRecord() throws Exception {
        start();
        // The deposit is logged in BlockLedger as a command entry carrying the transaction, reason
        // and success.
        String out = run("eco give Alice 5", "blockledger lookup action:command");
        assertTrue(out.contains("command Alice stormeconomy:deposit transaction="), out);
        assertTrue(out.contains("reason=admin-give;success=true"));
    }

    @Test
    void autosave() throws Exception {
        start("storage:\n  autosave-interval-ticks: 20\n", false);
        Path file = dir.resolve("plugins/StormEconomy/economy.yml");
        // With a 20-tick interval no file exists after 19 ticks, since the give alone does not
        // save, and the twentieth tick writes Alice's 500.
        run("eco give Alice 5", "!tick 19");
        assertFalse(Files.exists(file));
        run("!tick 1");
        assertTrue(Files.readString(file).contains("balance-minor: 500"));
    }
}
