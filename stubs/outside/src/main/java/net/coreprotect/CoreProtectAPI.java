// Stand-in of CoreProtect, another project's plug-in.
package net.coreprotect;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.block.Block;

/**
 * The logged actions, one row each: time (seconds), user, x, y, z, block type, data, action id
 * (0 break, 1 place), rolled back (0), world.
 */
public final class CoreProtectAPI
{
    static final int ACTION_BREAK = 0;

    static final int ACTION_PLACE = 1;

    private final List<String[]> rows = new ArrayList<>();

    synchronized void log(String user, Block block, int action)
    {
        rows.add(new String[] {Long.toString(System.currentTimeMillis() / 1000L), user, Integer.toString(block.getX()),
                Integer.toString(block.getY()), Integer.toString(block.getZ()), block.getType().name(), "0",
                Integer.toString(action), "0", block.getWorld().getName()});
    }

    /**
     * The rows of the last {@code time} seconds, newest first, by the named users (all when empty), of the
     * listed action ids (all when empty), within {@code radius} blocks (x and z) of the location.
     */
    public synchronized List<String[]> performLookup(int time, List<String> restrictUsers, List<String> excludeUsers,
            List<Object> restrictBlocks, List<Object> excludeBlocks, List<Integer> actionList, int radius, Location radiusLocation)
    {
        long since = System.currentTimeMillis() / 1000L - time;
        List<String[]> found = new ArrayList<>();
        for(int i = rows.size() - 1; i >= 0; i--)
        {
            String[] row = rows.get(i);
            ParseResult result = parseResult(row);
            if(Long.parseLong(row[0]) < since
                    || !restrictUsers.isEmpty() && restrictUsers.stream().noneMatch(result.getPlayer()::equalsIgnoreCase)
                    || excludeUsers.stream().anyMatch(result.getPlayer()::equalsIgnoreCase)
                    || !actionList.isEmpty() && !actionList.contains(result.getActionId()))
                continue;
            if(radiusLocation != null && (!radiusLocation.getWorld().getName().equals(row[9])
                    || Math.abs(result.getX() - radiusLocation.getBlockX()) > radius
                    || Math.abs(result.getZ() - radiusLocation.getBlockZ()) > radius))
                continue;
            found.add(row);
        }
        return found;
    }

    public ParseResult parseResult(String[] results)
    {
        return new ParseResult(results);
    }

    public static final class ParseResult
    {
        private final String[] parse;

        ParseResult(String[] parse)
        {
            this.parse = parse;
        }

        public String getPlayer()
        {
            return parse[1];
        }

        public int getX()
        {
            return Integer.parseInt(parse[2]);
        }

        public int getZ()
        {
            return Integer.parseInt(parse[4]);
        }

        public int getActionId()
        {
            return Integer.parseInt(parse[7]);
        }

        public String getActionString()
        {
            return getActionId() == ACTION_BREAK ? "break" : getActionId() == ACTION_PLACE ? "place" : "unknown";
        }
    }
}
