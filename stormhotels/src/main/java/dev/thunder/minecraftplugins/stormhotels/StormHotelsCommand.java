/*
 * Handles the three chat commands hotels, hotel and stormhotels for the StormHotels plugin.
 * onCommand routes on the registered command name. Each handler then checks that the sender is a
 * player and holds a permission node, parses its arguments and passes them to the plugin's
 * service, and send turns the returned OperationResult into a success or error message. Tab
 * completion draws on fixed subcommand lists or on hotel and room ids from the same service,
 * filtered by the last typed argument. The only state held is the plugin reference, and handlers
 * read the service, settings and GUI through it on each call.
 */
package dev.thunder.minecraftplugins.stormhotels;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import org.bukkit.Bukkit;
import org.bukkit.block.Block;
import org.bukkit.block.Sign;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

public final class StormHotelsCommand implements CommandExecutor, TabCompleter {
  /**
   * The three names onCommand and onTabComplete switch on.
   */
  public static final List<String> COMMAND_NAMES = List.of("hotels", "hotel", "stormhotels");

  private final StormHotelsPlugin plugin;

  public StormHotelsCommand(StormHotelsPlugin plugin) {
    this.plugin = plugin;
  }

  /**
   * Dispatch uses command.getName() rather than the typed label, so any alias reaches the
   * registered name. It lowercases with Locale.ROOT so locale-specific case rules cannot alter the
   * match. A false result for an unknown name lets Bukkit print that command's usage.
   */
  @Override
  public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
    return switch (command.getName().toLowerCase(Locale.ROOT)) {
      case "hotels" -> hotels(sender, args);
      case "hotel" -> hotel(sender, args);
      case "stormhotels" -> admin(sender, args);
      default -> false;
    };
  }

  /**
   * Console senders are turned away before the permission check runs. With no arguments the hotel
   * list opens at page 1, and with arguments args[0] is taken as a hotel id for the room menu; any
   * further arguments are ignored.
   */
  private boolean hotels(CommandSender sender, String[] args) {
    if (!(sender instanceof Player player)) {
      sender.sendMessage(HotelMessages.error("Only players can use hotel browsing."));
      return true;
    }
    if (!allowed(sender, "stormhotels.use")) {
      return true;
    }
    if (args.length == 0) {
      plugin.gui().openHotels(player, 1);
    } else {
      plugin.gui().openRooms(player, args[0]);
    }
    return true;
  }

  /**
   * args[0] is the subcommand and is matched case-insensitively; an empty argument list or "help"
   * prints the help lines. The "list" subcommand reuses hotels with an empty array, so it opens
   * the GUI under the stormhotels.use check. Every branch returns true.
   */
  private boolean hotel(CommandSender sender, String[] args) {
    if (args.length == 0 || "help".equalsIgnoreCase(args[0])) {
      help(sender);
      return true;
    }
    return switch (args[0].toLowerCase(Locale.ROOT)) {
      case "wand" -> wand(sender);
      case "create" -> createHotel(sender, args);
      case "room" -> room(sender, args);
      case "rent" -> rent(sender, args, BookingType.PREPAID);
      case "lease" -> rent(sender, args, BookingType.LEASE);
      case "renew" -> renew(sender, args);
      case "checkout" -> checkout(sender, args);
      case "review" -> review(sender, args);
      case "container" -> container(sender, args);
      case "sign" -> sign(sender, args);
      case "staff" -> staff(sender, args);
      case "receptionist" -> humanReceptionist(sender, args);
      case "npc" -> npc(sender, args);
      case "amenity" -> amenity(sender, args);
      case "upgrade" -> upgrade(sender, args);
      case "autoprice" -> autoprice(sender, args);
      case "price" -> price(sender, args);
      case "claimbox" -> claimBox(sender);
      case "list" -> hotels(sender, new String[0]);
      default -> {
        sender.sendMessage(HotelMessages.error("Unknown hotel command."));
        help(sender);
        yield true;
      }
    };
  }

  /**
   * stormhotels.admin.command gates all actions. Every action except status and claimbox also
   * checks its own node, so a sender needs both. With no arguments the action defaults to status.
   * A denial still returns true, because allowed has already told the sender.
   */
  private boolean admin(CommandSender sender, String[] args) {
    if (!allowed(sender, "stormhotels.admin.command")) {
      return true;
    }
    String action = args.length == 0 ? "status" : args[0].toLowerCase(Locale.ROOT);
    switch (action) {
      case "status" -> {
        // The four counts are read straight from the sizes of the service's data collections.
        sender.sendMessage(HotelMessages.info("Hotels: " + plugin.service().data().hotels().size()));
        sender.sendMessage(HotelMessages.info("Rooms: " + plugin.service().data().rooms().size()));
        sender.sendMessage(HotelMessages.info("Bookings: " + plugin.service().data().bookings().size()));
        sender.sendMessage(HotelMessages.info("Pending settlements: " + plugin.service().data()
            .pendingSettlements().size()));
      }
      case "storage" -> {
        if (!allowed(sender, "stormhotels.admin.storage")) {
          return true;
        }
        sender.sendMessage(HotelMessages.info("Storage: " + plugin.service().storageDescription()));
        // Shows "healthy" when storageHealthy is true, otherwise the text from storageIssue.
        sender.sendMessage(HotelMessages.info("Storage health: " + (plugin.service().storageHealthy()
            ? "healthy" : plugin.service().storageIssue())));
      }
      case "save" -> {
        if (!allowed(sender, "stormhotels.admin.save")) {
          return true;
        }
        sender.sendMessage(plugin.service().save() ? HotelMessages.success("StormHotels saved.")
            : HotelMessages.error("Save failed."));
      }
      case "backup" -> {
        if (!allowed(sender, "stormhotels.admin.backup")) {
          return true;
        }
        sender.sendMessage(plugin.service().backup() ? HotelMessages.success("StormHotels backup created.")
            : HotelMessages.error("Backup failed."));
      }
      case "reload" -> {
        if (!allowed(sender, "stormhotels.admin.reload")) {
          return true;
        }
        // The success message is sent after reloadStormHotels returns, without checking any
        // result.
        plugin.reloadStormHotels();
        sender.sendMessage(HotelMessages.success("StormHotels reloaded."));
      }
      case "evict" -> {
        if (!allowed(sender, "stormhotels.admin.evict")) {
          return true;
        }
        // The hotel is args[1] and the room is args[2]. The service receives the fixed reason tag
        // "admin_evict".
        if (args.length < 3) {
          sender.sendMessage(HotelMessages.error("Usage: /stormhotels evict <hotel> <room>"));
        } else {
          send(sender, plugin.service().forceEvict(args[1], args[2], "admin_evict"));
        }
      }
      // Through this path claimbox needs only stormhotels.admin.command, and requirePlayer still
      // turns away the console.
      case "claimbox" -> claimBox(sender);
      default -> sender.sendMessage(HotelMessages.error("Usage: /stormhotels status|storage|save|backup|reload|evict|claimbox"));
    }
    return true;
  }

  /**
   * Hands over the selection item from StormHotelsListener; the corners clicked with it become the
   * service selection that createHotel and room create read later.
   */
  private boolean wand(CommandSender sender) {
    if (!(sender instanceof Player player)) {
      sender.sendMessage(HotelMessages.error("Only players can use the wand."));
      return true;
    }
    if (!allowed(sender, "stormhotels.create")) {
      return true;
    }
    player.getInventory().addItem(new ItemStack[]{StormHotelsListener.selectionWand()});
    player.sendMessage(HotelMessages.success("StormHotels wand added. Left/right click blocks to set corners."));
    return true;
  }

  /**
   * args[1] is the hotel id and args[2] onward is the display name. For example, "/hotel create
   * grand The Grand Inn" gives id "grand" and name "The Grand Inn". The player's UUID is passed
   * twice, first as the acting player and again as the final argument.
   */
  private boolean createHotel(CommandSender sender, String[] args) {
    Player player = requirePlayer(sender);
    if (player == null || !allowed(sender, "stormhotels.create")) {
      return true;
    }
    if (args.length < 3) {
      sender.sendMessage(HotelMessages.error("Usage: /hotel create <id> <name...>"));
      return true;
    }
    Optional<HotelCuboid> selection = plugin.service().selection(player.getUniqueId());
    if (selection.isEmpty()) {
      sender.sendMessage(HotelMessages.error("Select two corners with /hotel wand first."));
      return true;
    }
    send(sender, plugin.service().createHotel(player.getUniqueId(), player.getName(), args[1],
        join(args, 2), selection.orElseThrow(), player.getUniqueId()));
    return true;
  }

  /**
   * Requires a player with stormhotels.manage for all three sub-actions, list included. Matching
   * on args[1] is case-insensitive, and anything other than list, create or lease ends with the
   * usage message.
   */
  private boolean room(CommandSender sender, String[] args) {
    Player player = requirePlayer(sender);
    if (player == null || !allowed(sender, "stormhotels.manage")) {
      return true;
    }
    if (args.length < 2) {
      sender.sendMessage(HotelMessages.error("Usage: /hotel room create|lease|list ..."));
      return true;
    }
    String action = args[1].toLowerCase(Locale.ROOT);
    if ("list".equals(action)) {
      if (args.length < 3) {
        sender.sendMessage(HotelMessages.error("Usage: /hotel room list <hotel>"));
      } else {
        // Prices are stored in minor units and formatted with HotelMoneyParser.formatPlain for
        // display.
        plugin.service().rooms(args[2]).forEach(room -> sender.sendMessage(HotelMessages.info(room.id()
            + " price=" + HotelMoneyParser.formatPlain(room.priceMinor())
            + " lease=" + HotelMoneyParser.formatPlain(room.leasePriceMinor()))));
      }
      return true;
    }
    if ("create".equals(action)) {
      // Positions are args[2] hotel, args[3] room, args[4] price, args[5] optional duration and
      // args[6] onward optional name. For "/hotel room create grand 101 25 7d Sea View" the room
      // is 101 in grand with a 7d stay and name "Sea View". A custom name can only be given after
      // a duration, and without one the room id doubles as the name.
      if (args.length < 5) {
        sender.sendMessage(HotelMessages.error("Usage: /hotel room create <hotel> <room> <price> [duration] [name...]"));
        return true;
      }
      Optional<HotelCuboid> selection = plugin.service().selection(player.getUniqueId());
      if (selection.isEmpty()) {
        sender.sendMessage(HotelMessages.error("Select two room corners with /hotel wand first."));
        return true;
      }
      // parseMoney returns -1 after reporting an error. Because the check is <= 0, a parsed value
      // of zero also stops here without a message from this method.
      long price = parseMoney(sender, args[4]);
      if (price <= 0) {
        return true;
      }
      // An unparsable duration prints an error, but creation still goes ahead with the configured
      // default stay.
      long duration = args.length >= 6
          ? parseDuration(sender, args[5], plugin.settings().hotelRules().defaultStayMillis())
          : plugin.settings().hotelRules().defaultStayMillis();
      String name = args.length >= 7 ? join(args, 6) : args[3];
      send(sender, plugin.service().createRoom(player.getUniqueId(), player.getName(),
          args[2], args[3], name, selection.orElseThrow(), price, duration));
      return true;
    }
    if ("lease".equals(action)) {
      if (args.length < 5) {
        sender.sendMessage(HotelMessages.error("Usage: /hotel room lease <hotel> <room> <price> [period]"));
        return true;
      }
      long price = parseMoney(sender, args[4]);
      if (price <= 0) {
        return true;
      }
      // Same fallback as room create: a bad period is reported, then the default lease period is
      // used.
      long period = args.length >= 6
          ? parseDuration(sender, args[5], plugin.settings().hotelRules().defaultLeasePeriodMillis())
          : plugin.settings().hotelRules().defaultLeasePeriodMillis();
      send(sender, plugin.service().configureLease(player.getUniqueId(), player.getName(),
          args[2], args[3], price, period));
      return true;
    }
    sender.sendMessage(HotelMessages.error("Usage: /hotel room create|lease|list ..."));
    return true;
  }

  /**
   * One handler serves both rent and lease; the BookingType passed in picks the booking kind and
   * the word shown in the usage text.
   */
  private boolean rent(CommandSender sender, String[] args, BookingType type) {
    Player player = requirePlayer(sender);
    if (player == null || !allowed(sender, "stormhotels.rent")) {
      return true;
    }
    if (args.length < 3) {
      sender.sendMessage(HotelMessages.error("Usage: /hotel " + (type == BookingType.LEASE ? "lease" : "rent")
          + " <hotel> <room>"));
      return true;
    }
    send(sender, plugin.service().rentRoom(player.getUniqueId(), player.getName(), args[1], args[2], type));
    return true;
  }

  private boolean renew(CommandSender sender, String[] args) {
    Player player = requirePlayer(sender);
    if (player == null || !allowed(sender, "stormhotels.rent")) {
      return true;
    }
    if (args.length < 3) {
      sender.sendMessage(HotelMessages.error("Usage: /hotel renew <hotel> <room>"));
      return true;
    }
    send(sender, plugin.service().renewBooking(player.getUniqueId(), player.getName(), args[1], args[2]));
    return true;
  }

  private boolean checkout(CommandSender sender, String[] args) {
    Player player = requirePlayer(sender);
    if (player == null || !allowed(sender, "stormhotels.rent")) {
      return true;
    }
    if (args.length < 3) {
      sender.sendMessage(HotelMessages.error("Usage: /hotel checkout <hotel> <room>"));
      return true;
    }
    send(sender, plugin.service().checkout(player.getUniqueId(), player.getName(), args[1], args[2]));
    return true;
  }

  private boolean review(CommandSender sender, String[] args) {
    Player player = requirePlayer(sender);
    if (player == null || !allowed(sender, "stormhotels.rent")) {
      return true;
    }
    if (args.length < 4) {
      sender.sendMessage(HotelMessages.error("Usage: /hotel review <hotel> <room> <1-5> [comment]"));
      return true;
    }
    // Only the number format is checked here; the 1-5 range is not enforced in this method, and
    // the parsed value goes straight to reviewRoom.
    int rating;
    try {
      rating = Integer.parseInt(args[3]);
    } catch (NumberFormatException exception) {
      sender.sendMessage(HotelMessages.error("Rating must be 1-5."));
      return true;
    }
    // The comment is every word from args[4] onward, or an empty string when none is given.
    String comment = args.length >= 5 ? join(args, 4) : "";
    send(sender, plugin.service().reviewRoom(player.getUniqueId(), player.getName(),
        args[1], args[2], rating, comment));
    return true;
  }

  private boolean container(CommandSender sender, String[] args) {
    Player player = requirePlayer(sender);
    if (player == null || !allowed(sender, "stormhotels.manage")) {
      return true;
    }
    if (args.length < 3) {
      sender.sendMessage(HotelMessages.error("Usage: /hotel container <hotel> <room>"));
      return true;
    }
    // getTargetBlockExact(6) returns null when no block lies within 6 blocks of the player's view.
    // This method does not check the block type before linking.
    Block block = player.getTargetBlockExact(6);
    if (block == null) {
      sender.sendMessage(HotelMessages.error("Look at a container within 6 blocks."));
      return true;
    }
    send(sender, plugin.service().linkContainer(player.getUniqueId(), player.getName(),
        args[1], args[2], StoredBlock.from(block)));
    return true;
  }

  private boolean sign(CommandSender sender, String[] args) {
    Player player = requirePlayer(sender);
    if (player == null || !allowed(sender, "stormhotels.manage")) {
      return true;
    }
    if (args.length < 3) {
      sender.sendMessage(HotelMessages.error("Usage: /hotel sign <hotel> <room>"));
      return true;
    }
    Block block = player.getTargetBlockExact(6);
    // Unlike container, this requires the targeted block's state to be a Sign.
    if (block == null || !(block.getState() instanceof Sign)) {
      sender.sendMessage(HotelMessages.error("Look at a sign within 6 blocks."));
      return true;
    }
    send(sender, plugin.service().linkSign(player.getUniqueId(), player.getName(),
        args[1], args[2], StoredBlock.from(block)));
    return true;
  }

  private boolean staff(CommandSender sender, String[] args) {
    Player player = requirePlayer(sender);
    if (player == null || !allowed(sender, "stormhotels.manage")) {
      return true;
    }
    if (args.length < 4) {
      sender.sendMessage(HotelMessages.error("Usage: /hotel staff <hotel> <online-player> <receptionist|manager>"));
      return true;
    }
    // getPlayerExact finds only an online player whose name matches exactly. A missing player and
    // an invalid role share one error message.
    Player target = Bukkit.getPlayerExact(args[2]);
    Optional<HotelStaffRole> role = HotelStaffRole.parse(args[3]);
    if (target == null || role.isEmpty()) {
      sender.sendMessage(HotelMessages.error("Online player and valid role required."));
      return true;
    }
    send(sender, plugin.service().addStaff(player.getUniqueId(), player.getName(),
        args[1], target.getUniqueId(), role.orElseThrow()));
    return true;
  }

  private boolean humanReceptionist(CommandSender sender, String[] args) {
    Player player = requirePlayer(sender);
    if (player == null || !allowed(sender, "stormhotels.manage")) {
      return true;
    }
    if (args.length < 3) {
      sender.sendMessage(HotelMessages.error("Usage: /hotel receptionist <hotel> <online-player>"));
      return true;
    }
    Player target = Bukkit.getPlayerExact(args[2]);
    if (target == null) {
      sender.sendMessage(HotelMessages.error("That player must be online."));
      return true;
    }
    // The receptionist's stored position is the target player's location at the moment the command
    // runs.
    send(sender, plugin.service().setHumanReceptionist(player.getUniqueId(), player.getName(),
        args[1], target.getUniqueId(), StoredBlock.from(target.getLocation())));
    return true;
  }

  private boolean npc(CommandSender sender, String[] args) {
    Player player = requirePlayer(sender);
    if (player == null || !allowed(sender, "stormhotels.manage")) {
      return true;
    }
    if (args.length < 2) {
      sender.sendMessage(HotelMessages.error("Usage: /hotel npc <hotel>"));
      return true;
    }
    // The whole Player is passed to the service here rather than the UUID and name.
    send(sender, plugin.service().linkNpcReceptionist(player, args[1]));
    return true;
  }

  private boolean amenity(CommandSender sender, String[] args) {
    Player player = requirePlayer(sender);
    if (player == null || !allowed(sender, "stormhotels.manage")) {
      return true;
    }
    if (args.length < 4) {
      sender.sendMessage(HotelMessages.error("Usage: /hotel amenity hotel <hotel> <amenity> OR /hotel amenity room <hotel> <room> <amenity>"));
      return true;
    }
    // The hotel form passes an empty room id to addAmenity, for example "/hotel amenity hotel
    // grand pool". The room form needs five arguments, as in "/hotel amenity room grand 101
    // minibar"; with only four it falls through to the usage error.
    if ("hotel".equalsIgnoreCase(args[1])) {
      send(sender, plugin.service().addAmenity(player.getUniqueId(), player.getName(), args[2], "", args[3]));
    } else if ("room".equalsIgnoreCase(args[1]) && args.length >= 5) {
      send(sender, plugin.service().addAmenity(player.getUniqueId(), player.getName(), args[2], args[3], args[4]));
    } else {
      sender.sendMessage(HotelMessages.error("Usage: /hotel amenity hotel|room ..."));
    }
    return true;
  }

  private boolean upgrade(CommandSender sender, String[] args) {
    Player player = requirePlayer(sender);
    if (player == null || !allowed(sender, "stormhotels.manage")) {
      return true;
    }
    // Any first word other than "room", and also "room" without a room id as in "/hotel upgrade
    // room grand", ends with an empty room id and so targets the hotel.
    if (args.length < 3) {
      sender.sendMessage(HotelMessages.error("Usage: /hotel upgrade hotel <hotel> OR /hotel upgrade room <hotel> <room>"));
      return true;
    }
    // An empty room id upgrades the hotel itself
    String roomId = "room".equalsIgnoreCase(args[1]) && args.length >= 4 ? args[3] : "";
    send(sender, plugin.service().purchaseUpgrade(player.getUniqueId(), player.getName(), args[2], roomId));
    return true;
  }

  private boolean autoprice(CommandSender sender, String[] args) {
    Player player = requirePlayer(sender);
    if (player == null || !allowed(sender, "stormhotels.manage")) {
      return true;
    }
    if (args.length < 4) {
      sender.sendMessage(HotelMessages.error("Usage: /hotel autoprice <hotel> <room> on|off"));
      return true;
    }
    // Only "on" or "true" in any case enables auto-pricing; any other word, such as "yes",
    // disables it.
    boolean enabled = "on".equalsIgnoreCase(args[3]) || "true".equalsIgnoreCase(args[3]);
    send(sender, plugin.service().setAutoPricing(player.getUniqueId(), player.getName(),
        args[1], args[2], enabled));
    return true;
  }

  /**
   * No player or permission check is made, so the console can query prices too. The hotel and room
   * lookups must both succeed, and then the stay and lease prices are computed by priceFor.
   */
  private boolean price(CommandSender sender, String[] args) {
    if (args.length < 3) {
      sender.sendMessage(HotelMessages.error("Usage: /hotel price <hotel> <room>"));
      return true;
    }
    Optional<HotelRecord> hotel = plugin.service().hotel(args[1]);
    Optional<RoomRecord> room = plugin.service().room(args[1], args[2]);
    if (hotel.isEmpty() || room.isEmpty()) {
      sender.sendMessage(HotelMessages.error("Room not found."));
      return true;
    }
    sender.sendMessage(HotelMessages.info("Stay: " + HotelMoneyParser.formatPlain(
        plugin.service().priceFor(room.orElseThrow(), hotel.orElseThrow(), BookingType.PREPAID))));
    sender.sendMessage(HotelMessages.info("Lease: " + HotelMoneyParser.formatPlain(
        plugin.service().priceFor(room.orElseThrow(), hotel.orElseThrow(), BookingType.LEASE))));
    return true;
  }

  /**
   * No permission node is checked here; the reply reports the item count that withdrawClaimBox
   * returns, which may be 0.
   */
  private boolean claimBox(CommandSender sender) {
    Player player = requirePlayer(sender);
    if (player == null) {
      return true;
    }
    int withdrawn = plugin.service().withdrawClaimBox(player);
    sender.sendMessage(HotelMessages.success("Withdrew " + withdrawn + " claim-box item(s)."));
    return true;
  }

  /**
   * Returns null after telling the sender; every caller must stop on null before touching the
   * player.
   */
  private Player requirePlayer(CommandSender sender) {
    if (sender instanceof Player player) {
      return player;
    }
    sender.sendMessage(HotelMessages.error("Only players can use this command."));
    return null;
  }

  /**
   * The denial message is sent here, so callers only need to return true.
   */
  private boolean allowed(CommandSender sender, String permission) {
    if (sender.hasPermission(permission)) {
      return true;
    }
    sender.sendMessage(HotelMessages.error("You do not have permission."));
    return false;
  }

  /**
   * OperationResult.success chooses between success and error styling for the service's message
   * text.
   */
  private void send(CommandSender sender, OperationResult result) {
    sender.sendMessage(result.success() ? HotelMessages.success(result.message())
        : HotelMessages.error(result.message()));
  }

  // Returns -1 after reporting the parse error to the sender
  private long parseMoney(CommandSender sender, String raw) {
    try {
      // Catching IllegalArgumentException also covers NumberFormatException, which is its
      // subclass, and the exception's own message is shown to the sender.
      return HotelMoneyParser.parseMinor(raw);
    } catch (IllegalArgumentException exception) {
      sender.sendMessage(HotelMessages.error(exception.getMessage()));
      return -1;
    }
  }

  /**
   * On a parse failure the error is reported and fallbackMillis is returned, so the caller carries
   * on with the default instead of aborting.
   */
  private long parseDuration(CommandSender sender, String raw, long fallbackMillis) {
    Optional<Duration> duration = StormHotelsValidation.parseDuration(raw);
    if (duration.isEmpty()) {
      sender.sendMessage(HotelMessages.error("Duration must look like 12h, 7d, or a day count."));
      return fallbackMillis;
    }
    // Duration.toMillis throws ArithmeticException if the duration exceeds the long millisecond
    // range.
    return duration.orElseThrow().toMillis();
  }

  private void help(CommandSender sender) {
    sender.sendMessage(HotelMessages.info("/hotels [hotel]"));
    sender.sendMessage(HotelMessages.info("/hotel wand | create <id> <name> | room create <hotel> <room> <price> [duration]"));
    sender.sendMessage(HotelMessages.info("/hotel rent|lease|renew|checkout <hotel> <room>"));
    sender.sendMessage(HotelMessages.info("/hotel container|sign <hotel> <room> | npc <hotel> | receptionist <hotel> <player>"));
    sender.sendMessage(HotelMessages.info("/hotel amenity hotel|room ... | upgrade hotel|room ... | autoprice <hotel> <room> on|off"));
  }

  /**
   * Joins args from start to the end with single spaces. For {"create","grand","The","Inn"} with
   * start 2 the result is "The Inn", and a start at or past the array length returns "".
   */
  private static String join(String[] args, int start) {
    StringBuilder builder = new StringBuilder();
    for (int index = start; index < args.length; index++) {
      if (!builder.isEmpty()) {
        builder.append(' ');
      }
      builder.append(args[index]);
    }
    return builder.toString();
  }

  /**
   * For stormhotels and hotels the same list is offered at every argument position. For hotel,
   * suggestions depend on the argument count and on args[0] as the subcommand.
   */
  @Override
  public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
    String name = command.getName().toLowerCase(Locale.ROOT);
    if ("stormhotels".equals(name)) {
      return filter(args, List.of("status", "storage", "save", "backup", "reload", "evict", "claimbox"));
    }
    if ("hotels".equals(name)) {
      return filter(args, hotelIds());
    }
    if (args.length == 1) {
      return filter(args, List.of("help", "wand", "create", "room", "rent", "lease", "renew",
          "checkout", "review", "container", "sign", "staff", "receptionist", "npc", "amenity",
          "upgrade", "autoprice", "price", "claimbox", "list"));
    }
    // At the second position these subcommands all take a hotel id, including staff, receptionist
    // and npc.
    if (args.length == 2 && List.of("rent", "lease", "renew", "checkout", "review",
        "container", "sign", "staff", "receptionist", "npc", "price", "autoprice")
        .contains(args[0].toLowerCase(Locale.ROOT))) {
      return filter(args, hotelIds());
    }
    // At the third position these subcommands take a room id, looked up using args[1] as the
    // hotel.
    if (args.length == 3 && List.of("rent", "lease", "renew", "checkout", "review",
        "container", "sign", "price", "autoprice").contains(args[0].toLowerCase(Locale.ROOT))) {
      return filter(args, roomIds(args[1]));
    }
    // The room, amenity and upgrade subcommands complete only their sub-action word at the second
    // position; later positions fall through to an empty list.
    if (args.length == 2 && "room".equalsIgnoreCase(args[0])) {
      return filter(args, List.of("create", "lease", "list"));
    }
    if (args.length == 2 && "amenity".equalsIgnoreCase(args[0])) {
      return filter(args, List.of("hotel", "room"));
    }
    if (args.length == 2 && "upgrade".equalsIgnoreCase(args[0])) {
      return filter(args, List.of("hotel", "room"));
    }
    return List.of();
  }

  private List<String> hotelIds() {
    // Ids come from the service on each keystroke and are sorted with natural string order.
    return plugin.service().hotels().stream().map(HotelRecord::id).sorted().toList();
  }

  private List<String> roomIds(String hotelId) {
    return plugin.service().rooms(hotelId).stream().map(RoomRecord::id).sorted().toList();
  }

  // Case-insensitive prefix match against the last typed argument
  private static List<String> filter(String[] args, List<String> values) {
    // With no arguments the prefix is empty and every value matches. Matches keep their original
    // case, so "Grand" still matches a typed "gr".
    String prefix = args.length == 0 ? "" : args[args.length - 1].toLowerCase(Locale.ROOT);
    List<String> matches = new ArrayList<>();
    for (String value : values) {
      if (value.toLowerCase(Locale.ROOT).startsWith(prefix)) {
        matches.add(value);
      }
    }
    return matches;
  }
}
