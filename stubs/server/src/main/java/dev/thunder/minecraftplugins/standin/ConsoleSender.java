// Stand-in server: the console as a command sender; it has every permission.
package dev.thunder.minecraftplugins.standin;

import net.kyori.adventure.audience.MessageType;
import net.kyori.adventure.identity.Identity;
import net.kyori.adventure.text.Component;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.permissions.PermissionAttachment;
import org.bukkit.plugin.Plugin;

/** What the console is sent prints as {@code [console] <plain text>}. */
public final class ConsoleSender implements ConsoleCommandSender
{
    private final StandInServer server;

    ConsoleSender(StandInServer server)
    {
        this.server = server;
    }

    @Override
    public void sendMessage(String message)
    {
        for(String line : StandInServer.plain(message).split("\n", -1))
            server.println("[console] " + line);
    }

    @Override
    public void sendMessage(Component message)
    {
        sendMessage(StandInServer.plain(message));
    }

    @Override
    @SuppressWarnings("deprecation")
    public void sendMessage(Identity source, Component message, MessageType type)
    {
        sendMessage(message);
    }

    @Override
    public String getName()
    {
        return "CONSOLE";
    }

    @Override
    public boolean hasPermission(String name)
    {
        // Always true, even for a permission whose default is false, which Bukkit's console lacks.
        // Attachments from addAttachment are never consulted, and removing one does nothing.
        return true;
    }

    @Override
    public PermissionAttachment addAttachment(Plugin plugin)
    {
        return new PermissionAttachment(plugin, this);
    }

    @Override
    public void removeAttachment(PermissionAttachment attachment)
    {
    }

    @Override
    public void recalculatePermissions()
    {
    }

    @Override
    public boolean isOp()
    {
        return true;
    }

    @Override
    public void setOp(boolean value)
    {
        throw new UnsupportedOperationException("Cannot change operator status of server console");
    }
}
