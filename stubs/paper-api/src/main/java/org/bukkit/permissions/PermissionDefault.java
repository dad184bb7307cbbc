// Stand-in of the Paper server API.
package org.bukkit.permissions;

import java.util.Locale;

public enum PermissionDefault
{
    TRUE,
    FALSE,
    OP,
    NOT_OP;

    public boolean getValue(boolean op)
    {
        return switch(this)
        {
            case TRUE -> true;
            case FALSE -> false;
            case OP -> op;
            case NOT_OP -> !op;
        };
    }

    public static PermissionDefault getByName(String name)
    {
        // Strips only - and _; Bukkit drops every character but a-z and !.
        return switch(name.toLowerCase(Locale.ROOT).replace("-", "").replace("_", ""))
        {
            case "true" -> TRUE;
            case "false" -> FALSE;
            case "op", "isop", "operator", "isoperator", "admin", "isadmin" -> OP;
            case "!op", "notop", "!operator", "notoperator", "!admin", "notadmin" -> NOT_OP;
            default -> null;
        };
    }
}
