// Stand-in server: a client's settings; the stand-in keeps none.
package net.minecraft.server.level;

public class ClientInformation
{
    public static ClientInformation createDefault()
    {
        return new ClientInformation();
    }
}
