// Stand-in of StormAntiCheat, another project's plug-in.
package dev.thunder.minecraftplugins.stormanticheat;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import org.bukkit.OfflinePlayer;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Registers the StormAntiCheatApi service over the cases it is handed: by {@link #addCase} or, from the
 * console, {@code /anticheat case <player> <risk>}.
 */
public final class StormAntiCheatPlugin extends JavaPlugin implements StormAntiCheatApi
{
    private final List<CaseRecord> cases = new ArrayList<>();

    @Override
    public void onEnable()
    {
        getServer().getServicesManager().register(StormAntiCheatApi.class, this, this, ServicePriority.Normal);
    }

    public synchronized CaseRecord addCase(UUID playerId, String playerName, double riskScore)
    {
        CaseRecord record = new CaseRecord(UUID.randomUUID(), playerId, playerName, riskScore, CaseRecord.Status.OPEN);
        cases.add(record);
        return record;
    }

    @Override
    public synchronized List<CaseRecord> cases(UUID playerId)
    {
        return cases.stream().filter(record -> record.playerId().equals(playerId)).toList();
    }

    @Override
    public synchronized Optional<CaseRecord> caseById(UUID id)
    {
        return cases.stream().filter(record -> record.id().equals(id)).findFirst();
    }

    @Override
    public synchronized String healthLine()
    {
        return "ok, " + cases.size() + " cases";
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args)
    {
        if(args.length < 3 || !args[0].equalsIgnoreCase("case"))
            return false;
        OfflinePlayer player = getServer().getOfflinePlayer(args[1]);
        CaseRecord record = addCase(player.getUniqueId(), args[1], Double.parseDouble(args[2]));
        sender.sendMessage("StormAntiCheat case " + record.id() + " opened for " + args[1] + " (risk " + record.riskScore() + ")");
        return true;
    }
}
