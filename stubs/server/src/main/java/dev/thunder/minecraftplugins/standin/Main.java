// Stand-in server: the start of the stand-in server, with its console on standard input.
package dev.thunder.minecraftplugins.standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * {@code java -jar server.jar [plugins-folder]} (default run/plugins): loads and enables the
 * plug-in jars, then runs each line of standard input as a console line until {@code stop} or
 * the end of input, and disables the plug-ins.
 */
public final class Main
{
    private Main()
    {
    }

    public static void main(String[] args) throws IOException
    {
        File plugins = new File(args.length > 0 ? args[0] : "run/plugins");
        StandInServer server = StandInServer.start(plugins);
        server.println("[INFO] Done. Console: a command, as <player> <command>, !<action>, stop");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while(server.isRunning() && (line = in.readLine()) != null)
        {
            try
            {
                server.dispatchLine(line);
            }
            catch(RuntimeException exception)
            {
                server.getLogger().log(java.util.logging.Level.SEVERE, "Console line failed: " + line, exception);
            }
        }
        server.stop();
        System.exit(0);
    }
}
