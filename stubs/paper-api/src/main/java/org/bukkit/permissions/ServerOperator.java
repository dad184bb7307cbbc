// Stand-in of the Paper server API.
package org.bukkit.permissions;

public interface ServerOperator
{
    boolean isOp();

    void setOp(boolean value);
}
