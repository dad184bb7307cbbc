// Stand-in of the Paper server API.
package org.bukkit.command;

public class CommandException extends RuntimeException
{
    public CommandException(String message)
    {
        super(message);
    }

    public CommandException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
