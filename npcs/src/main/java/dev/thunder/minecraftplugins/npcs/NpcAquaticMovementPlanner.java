/*
 * Chooses the next swim position for something moving through water toward a target.
 * routedStepToward first tries a straight step capped by horizontal and vertical limits and keeps
 * it when its block is swimmable. Otherwise firstNode runs an A* search over whole blocks from the
 * current block, bounded by a horizontal radius, a depth band and a node budget, and secondOf
 * turns the path it finds into the first block to enter. The step then heads for that block while
 * facing the final target. Nothing is kept between calls; each search builds its own maps.
 */
package dev.thunder.minecraftplugins.npcs;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.PriorityQueue;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.World;

/**
 * Plans one swim step through water blocks, in three dimensions. It tries a straight step first
 * and falls back to an A* search over swimmable blocks. Callers use it only when both ends are in
 * water.
 */
final class NpcAquaticMovementPlanner {

    /**
     * Returns the next location, facing the target, or empty when the target is within
     * stopDistance or no swimmable route is found.
     */
    Optional<Location> routedStepToward(Location current, Location target, double horizontalStep, double verticalStep,
                                        double stopDistance, double searchRadius, int maxNodes, int maxDepthSearchBlocks) {
        // Distance and the search below need both ends in one world, so null ends or different
        // worlds give no step.
        if (current == null || target == null || current.getWorld() == null || !current.getWorld().equals(target.getWorld())) {
            return Optional.empty();
        }
        World world = current.getWorld();
        if (current.distance(target) <= Math.max(0.0D, stopDistance)) {
            return Optional.empty();
        }
        Optional<Location> direct = stepToward(current, target, horizontalStep, verticalStep, stopDistance);
        // Only the landing block is tested, not the blocks the straight line passes through.
        if (direct.isPresent() && swimmable(world, direct.orElseThrow())) {
            return direct;
        }
        // Inputs are raised to working minimums: a goal radius of 0.25, a search radius of 1
        // block, and at least one node and one block of depth.
        Optional<Node> next = firstNode(world, current, target, Math.max(0.25D, stopDistance), Math.max(1.0D, searchRadius),
                Math.max(1, maxNodes), Math.max(1, maxDepthSearchBlocks));
        if (next.isEmpty()) {
            return Optional.empty();
        }
        // Aims at the block's horizontal centre and its floor, the same point the node distance
        // measures from.
        Location node = new Location(world, next.orElseThrow().x() + 0.5D, next.orElseThrow().y(), next.orElseThrow().z() + 0.5D);
        // Stop distance 0 moves fully toward the block within the step limits; yaw is then set to
        // face the real target rather than the intermediate block.
        return stepToward(current, node, horizontalStep, verticalStep, 0.0D).map(step -> {
            step.setYaw(yawToward(current, target));
            return step;
        });
    }

    /**
     * Moves at most horizontalStep across and verticalStep up or down, stopping stopDistance short.
     */
    private Optional<Location> stepToward(Location current, Location target, double horizontalStep, double verticalStep,
                                          double stopDistance) {
        double dx = target.getX() - current.getX();
        double dy = target.getY() - current.getY();
        double dz = target.getZ() - current.getZ();
        double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // Practically on top of the target there is no direction to move in, so there is no step.
        if (distance <= 0.001D) {
            return Optional.empty();
        }
        // Shortens the move so it ends stopDistance from the target; for example a distance of 5
        // with stopDistance 1 gives scale 0.8, a 4-block move.
        double scale = Math.max(0.0D, distance - Math.max(0.0D, stopDistance)) / distance;
        double horizontal = Math.sqrt(dx * dx + dz * dz) * scale;
        // Horizontal motion is capped at horizontalStep, never below 0.05; for example dx 3 and dz
        // 4 with a step of 1 give horizontal 5, a factor of 0.2 and a move of 0.6 by 0.8.
        double horizontalScale = horizontal > Math.max(0.05D, horizontalStep) ? Math.max(0.05D, horizontalStep) / horizontal : 1.0D;
        // Vertical motion is clamped on its own to plus or minus verticalStep, so a steep target
        // is reached over several steps.
        double vertical = Math.max(-verticalStep, Math.min(verticalStep, dy * scale));
        Location next = current.clone().add(dx * scale * horizontalScale, vertical, dz * scale * horizontalScale);
        next.setYaw(yawToward(current, target));
        // Pitch is levelled even when the step rises or sinks.
        next.setPitch(0.0F);
        return Optional.of(next);
    }

    private Optional<Node> firstNode(World world, Location current, Location target, double stopDistance, double searchRadius,
                                     int maxNodes, int maxDepthSearchBlocks) {
        Node start = new Node(current.getBlockX(), current.getBlockY(), current.getBlockZ());
        // Entries are ordered by cost so far plus straight-line distance to the target, the A*
        // estimate.
        PriorityQueue<Scored> open = new PriorityQueue<>(Comparator.comparingDouble(Scored::score));
        Map<Node, Double> costs = new HashMap<>();
        Map<Node, Node> previous = new HashMap<>();
        Set<Node> closed = new HashSet<>();
        open.add(new Scored(start, distance(start, target)));
        costs.put(start, 0.0D);
        int visited = 0;
        // visited counts expanded blocks, so maxNodes bounds the work per call; running out gives
        // no step.
        while (!open.isEmpty() && visited < maxNodes) {
            Node node = open.poll().node();
            // A block can be queued several times when a cheaper path to it turns up; copies after
            // the first expansion are skipped here.
            if (!closed.add(node)) {
                continue;
            }
            visited++;
            // The goal is any block whose centre point lies within stopDistance of the target, not
            // only the target's own block.
            if (distance(node, target) <= stopDistance) {
                return secondOf(previous, node, start);
            }
            for (int[] offset : OFFSETS) {
                Node neighbor = new Node(node.x() + offset[0], node.y() + offset[1], node.z() + offset[2]);
                double horizontalX = neighbor.x() - start.x();
                double horizontalZ = neighbor.z() - start.z();
                // Neighbours must stay inside a horizontal circle of searchRadius around the
                // start, within maxDepthSearchBlocks above or below the start's level, and in a
                // block the resolver accepts for swimming.
                if (closed.contains(neighbor)
                        || horizontalX * horizontalX + horizontalZ * horizontalZ > searchRadius * searchRadius
                        || Math.abs(neighbor.y() - start.y()) > maxDepthSearchBlocks
                        || !BukkitGroundResolver.canSwimAt(world, neighbor.x(), neighbor.y(), neighbor.z())) {
                    continue;
                }
                // Each face move costs 1, so cost equals the number of blocks moved.
                double cost = costs.get(node) + 1.0D;
                // Only a strictly cheaper path replaces a known one; blocks not yet reached
                // compare against Double.MAX_VALUE.
                if (cost >= costs.getOrDefault(neighbor, Double.MAX_VALUE)) {
                    continue;
                }
                costs.put(neighbor, cost);
                previous.put(neighbor, node);
                open.add(new Scored(neighbor, cost + distance(neighbor, target)));
            }
        }
        return Optional.empty();
    }

    private Optional<Node> secondOf(Map<Node, Node> previous, Node end, Node start) {
        List<Node> path = new ArrayList<>();
        // Walks back through previous from the goal to the start, inserting at the front so the
        // list runs start to goal.
        for (Node cursor = end; cursor != null; cursor = previous.get(cursor)) {
            path.add(0, cursor);
        }
        // When the start block already meets the goal the path has one node and there is no next
        // block, so the result is empty.
        return path.size() < 2 || !path.get(0).equals(start) ? Optional.empty() : Optional.of(path.get(1));
    }

    private boolean swimmable(World world, Location location) {
        return BukkitGroundResolver.canSwimAt(world, location.getBlockX(), location.getBlockY(), location.getBlockZ());
    }

    private double distance(Node node, Location target) {
        // Measures from the block's horizontal centre and its floor, matching the point
        // routedStepToward steps toward.
        double x = node.x() + 0.5D - target.getX();
        double y = node.y() - target.getY();
        double z = node.z() + 0.5D - target.getZ();
        return Math.sqrt(x * x + y * y + z * z);
    }

    /**
     * For example a target straight along +X gives atan2(-1, 0), which is -90 degrees.
     */
    private float yawToward(Location from, Location to) {
        // Yaw 0 faces +Z, as in GroundedMovementPlanner.
        return (float) Math.toDegrees(Math.atan2(-(to.getX() - from.getX()), to.getZ() - from.getZ()));
    }

    /**
     * Six face neighbours only, so the search never moves diagonally between blocks.
     */
    private static final int[][] OFFSETS = {{1, 0, 0}, {-1, 0, 0}, {0, 0, 1}, {0, 0, -1}, {0, 1, 0}, {0, -1, 0}};

    private record Node(int x, int y, int z) {
    }

    private record Scored(Node node, double score) {
    }
}
