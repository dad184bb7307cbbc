/*
 * Plans NPC movement one step at a time over block surfaces supplied by a GroundResolver.
 * stepToward moves straight toward a target in the horizontal plane and snaps the result onto the
 * resolved surface. routedStepToward tries that direct step first. When the direct step is
 * missing, or would swim too far, it runs an A* search over a block grid and takes only the first
 * node of the path. The search clamps its goal to a radius, caps the number of expanded nodes, and
 * caches surface lookups for the duration of one search.
 */
package dev.thunder.minecraftplugins.npcs;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.PriorityQueue;
import java.util.Set;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.util.Vector;

final class GroundedMovementPlanner {
    /**
     * Largest height gap, in blocks, at which two positions still count as level; a 0.5 slab
     * difference already exceeds it.
     */
    private static final double VERTICAL_REACH_TOLERANCE = 0.45;
    private final GroundResolver groundResolver;

    GroundedMovementPlanner(GroundResolver groundResolver) {
        this.groundResolver = groundResolver;
    }

    Optional<Location> stepToward(Location current, Location target, double maxStep, double stopDistance) {
        if (!sameWorld(current, target)) {
            return Optional.empty();
        }

        Vector offset = target.toVector().subtract(current.toVector());
        offset.setY(0.0);
        double distance = offset.length();
        // Within stopDistance, or effectively on top of the target, the NPC only turns to face it,
        // and only if the heights are within tolerance; otherwise no step is returned.
        if (distance <= stopDistance || distance <= 0.001) {
            return verticalReachable(current, target) ? face(current, target) : Optional.empty();
        }

        Vector direction = offset.normalize();
        // Never overshoots the stop ring. With stop 2 and maxStep 0.65, the step is 0.65 at
        // distance 5 but only 0.3 at distance 2.3.
        double step = Math.min(maxStep, Math.max(0.0, distance - stopDistance));
        Location next = current.clone().add(direction.multiply(step));
        next.setYaw(yawToward(current, target));
        next.setPitch(0.0F);
        // The step fails if the resolver finds no surface at the new column relative to the
        // current height.
        return grounded(next, current.getY());
    }

    Optional<Location> routedStepToward(Location current, Location target, double maxStep, double stopDistance, double searchRadius, int maxNodes) {
        return routedStepToward(current, target, maxStep, stopDistance, searchRadius, maxNodes, Integer.MAX_VALUE);
    }

    Optional<Location> routedStepToward(Location current, Location target, double maxStep, double stopDistance, double searchRadius, int maxNodes, int maxConsecutiveWaterNodes) {
        Optional<Location> direct = stepToward(current, target, maxStep, stopDistance);
        // The direct step is used unless it lands in water while the target lies beyond the
        // allowed swim run; see directStepAllowed.
        if (direct.isPresent() && directStepAllowed(current, direct.orElseThrow(), target, stopDistance, maxConsecutiveWaterNodes)) {
            return direct;
        }
        if (!sameWorld(current, target)) {
            return Optional.empty();
        }

        Optional<NpcMovementSurface> currentSurface = surface(current, current.getY());
        if (currentSurface.isEmpty()) {
            return Optional.empty();
        }

        // The search starts from the resolved surface height rather than the NPC's raw Y, so grid
        // nodes line up with what the resolver returns.
        Location groundedCurrent = current.clone();
        groundedCurrent.setY(currentSurface.orElseThrow().y());
        Location boundedTarget = boundedTarget(groundedCurrent, target, searchRadius);
        Optional<Location> groundedTarget = grounded(boundedTarget, boundedTarget.getY());
        // Far targets are clamped to the search radius; if the clamped point has no surface, the
        // ungrounded point is used as the goal as is.
        Location searchTarget = groundedTarget.orElse(boundedTarget);

        // Arguments are floored here: stop 0.25, radius 1, one node, zero water nodes.
        Optional<List<GridNode>> path = findPath(groundedCurrent, searchTarget, Math.max(0.25, stopDistance), Math.max(1.0, searchRadius), Math.max(1, maxNodes), Math.max(0, maxConsecutiveWaterNodes), currentSurface.orElseThrow());
        if (path.isEmpty() || path.orElseThrow().size() < 2) {
            return Optional.empty();
        }

        // Index 0 is the start node, so the first move is element 1.
        GridNode nextNode = path.orElseThrow().get(1);
        Location next = nextNode.location(current.getWorld());
        return stableRoutedStep(current, next, target, maxStep);
    }

    Optional<Location> face(Location current, Location target) {
        if (!sameWorld(current, target)) {
            return Optional.empty();
        }
        Location faced = current.clone();
        faced.setYaw(yawToward(current, target));
        return grounded(faced, current.getY());
    }

    Optional<Location> ground(Location location) {
        return grounded(location, location.getY());
    }

    boolean canStandAt(Location location) {
        return groundResolver.canStandAt(location);
    }

    double horizontalDistanceSquared(Location first, Location second) {
        double x = first.getX() - second.getX();
        double z = first.getZ() - second.getZ();
        return x * x + z * z;
    }

    boolean withinReach(Location first, Location second, double reachDistance) {
        if (!sameWorld(first, second)) {
            return false;
        }
        double normalizedReach = Math.max(0.0, reachDistance);
        return horizontalDistanceSquared(first, second) <= normalizedReach * normalizedReach
                && verticalReachable(first, second);
    }

    private Location boundedTarget(Location current, Location target, double searchRadius) {
        double radius = Math.max(1.0, searchRadius);
        Vector offset = target.toVector().subtract(current.toVector());
        offset.setY(0.0);
        // Targets within the radius are kept; farther ones are pulled in horizontally to exactly
        // radius blocks, taking the current Y.
        if (offset.lengthSquared() <= radius * radius || offset.lengthSquared() <= 0.001) {
            return target.clone();
        }
        return current.clone().add(offset.normalize().multiply(radius));
    }

    private Optional<List<GridNode>> findPath(Location current, Location target, double stopDistance, double searchRadius, int maxNodes, int maxConsecutiveWaterNodes, NpcMovementSurface startSurface) {
        World world = current.getWorld();
        if (world == null) {
            return Optional.empty();
        }

        // Nodes are keyed by block x and z plus the floored surface height; a start in water
        // counts as the first node of a water run.
        GridNode start = new GridNode(current.getBlockX(), (int) Math.floor(startSurface.y()), current.getBlockZ(), startSurface.type(), startSurface.water() ? 1 : 0);
        PriorityQueue<NodeScore> open = new PriorityQueue<>(Comparator.comparingDouble(NodeScore::score));
        Map<GridNode, Double> costs = new HashMap<>();
        Map<GridNode, GridNode> previous = new HashMap<>();
        Map<GroundProbe, Optional<NpcMovementSurface>> standingCache = new HashMap<>();
        Set<GridNode> closed = new HashSet<>();
        open.add(new NodeScore(start, heuristic(start, target)));
        costs.put(start, 0.0);

        int visited = 0;
        // Stops once maxNodes distinct nodes have been expanded or the frontier is empty; either
        // way no path is returned.
        while (!open.isEmpty() && visited < maxNodes) {
            GridNode currentNode = open.poll().node();
            // The queue can hold stale duplicate entries for a node whose cost improved later;
            // only the first poll, which is the cheapest, is expanded.
            if (!closed.add(currentNode)) {
                continue;
            }
            visited++;
            if (reached(currentNode, target, stopDistance)) {
                return Optional.of(reconstructPath(previous, currentNode));
            }

            for (int xOffset = -1; xOffset <= 1; xOffset++) {
                for (int zOffset = -1; zOffset <= 1; zOffset++) {
                    if (xOffset == 0 && zOffset == 0) {
                        continue;
                    }
                    // Diagonal moves need both orthogonal neighbours to have a surface, so the
                    // path never cuts a corner past a blocking column.
                    if (xOffset != 0 && zOffset != 0 && !canMoveDiagonally(world, currentNode, xOffset, zOffset, standingCache)) {
                        continue;
                    }
                    Optional<GridNode> neighbor = neighbor(world, currentNode, xOffset, zOffset, searchRadius, start, standingCache, maxConsecutiveWaterNodes);
                    if (neighbor.isEmpty() || closed.contains(neighbor.orElseThrow())) {
                        continue;
                    }
                    double movementCost = movementCost(currentNode, neighbor.orElseThrow(), xOffset, zOffset);
                    double newCost = costs.getOrDefault(currentNode, Double.MAX_VALUE) + movementCost;
                    // Only a strictly cheaper route replaces the recorded cost and parent, and the
                    // node is then queued again with cost plus heuristic.
                    if (newCost >= costs.getOrDefault(neighbor.orElseThrow(), Double.MAX_VALUE)) {
                        continue;
                    }
                    costs.put(neighbor.orElseThrow(), newCost);
                    previous.put(neighbor.orElseThrow(), currentNode);
                    open.add(new NodeScore(neighbor.orElseThrow(), newCost + heuristic(neighbor.orElseThrow(), target)));
                }
            }
        }
        return Optional.empty();
    }

    private Optional<GridNode> neighbor(World world, GridNode current, int xOffset, int zOffset, double searchRadius, GridNode start, Map<GroundProbe, Optional<NpcMovementSurface>> standingCache, int maxConsecutiveWaterNodes) {
        int x = current.x() + xOffset;
        int z = current.z() + zOffset;
        double xDistance = (x + 0.5) - (start.x() + 0.5);
        double zDistance = (z + 0.5) - (start.z() + 0.5);
        // The radius is measured from the start block's centre, not from the current node.
        if (xDistance * xDistance + zDistance * zDistance > searchRadius * searchRadius) {
            return Optional.empty();
        }
        Optional<NpcMovementSurface> surface = surface(world, x, z, current.y(), standingCache);
        if (surface.isEmpty()) {
            return Optional.empty();
        }
        // The water run resets on any land node and grows by one on each consecutive water node;
        // exceeding the limit prunes the neighbour.
        int waterRun = surface.orElseThrow().water() ? current.waterRun() + 1 : 0;
        if (surface.orElseThrow().water() && waterRun > maxConsecutiveWaterNodes) {
            return Optional.empty();
        }
        return Optional.of(new GridNode(x, (int) Math.floor(surface.orElseThrow().y()), z, surface.orElseThrow().type(), waterRun));
    }

    private boolean canMoveDiagonally(World world, GridNode current, int xOffset, int zOffset, Map<GroundProbe, Optional<NpcMovementSurface>> standingCache) {
        return surface(world, current.x() + xOffset, current.z(), current.y(), standingCache).isPresent()
                && surface(world, current.x(), current.z() + zOffset, current.y(), standingCache).isPresent();
    }

    private Optional<NpcMovementSurface> surface(World world, int x, int z, int currentY, Map<GroundProbe, Optional<NpcMovementSurface>> standingCache) {
        // Lookups are cached by column and probing height, since the same column queried from
        // different heights can give different surfaces.
        GroundProbe probe = new GroundProbe(x, currentY, z);
        Optional<NpcMovementSurface> cached = standingCache.get(probe);
        if (cached != null) {
            return cached;
        }
        Optional<NpcMovementSurface> surface = groundResolver.surface(new Location(world, x + 0.5, currentY, z + 0.5), currentY);
        standingCache.put(probe, surface);
        return surface;
    }

    private double movementCost(GridNode current, GridNode neighbor, int xOffset, int zOffset) {
        // Diagonals cost sqrt(2). Climbing adds 0.35, dropping adds 0.2, a water node adds 0.35,
        // and switching between land and water adds 0.1. Example: a diagonal climb from land into
        // water costs 1.414 + 0.35 + 0.35 + 0.1 = 2.214.
        double horizontalCost = xOffset != 0 && zOffset != 0 ? 1.41421356237 : 1.0;
        int verticalDelta = neighbor.y() - current.y();
        double cost = horizontalCost;
        if (verticalDelta > 0) {
            cost += 0.35;
        } else if (verticalDelta < 0) {
            cost += 0.2;
        }
        if (neighbor.type().water()) {
            cost += 0.35;
        }
        if (current.type().water() != neighbor.type().water()) {
            cost += 0.1;
        }
        return cost;
    }

    private List<GridNode> reconstructPath(Map<GridNode, GridNode> previous, GridNode end) {
        List<GridNode> path = new ArrayList<>();
        GridNode cursor = end;
        path.add(cursor);
        // Follows parent links back to the start, which has no parent, and prepends each node so
        // the list runs from start to end.
        while (previous.containsKey(cursor)) {
            cursor = previous.get(cursor);
            path.add(0, cursor);
        }
        return path;
    }

    private double heuristic(GridNode node, Location target) {
        double x = (node.x() + 0.5) - target.getX();
        double z = (node.z() + 0.5) - target.getZ();
        double y = node.y() - target.getY();
        // Straight-line horizontal distance plus 0.75 per block of height difference to the
        // target.
        return Math.sqrt(x * x + z * z) + Math.abs(y) * 0.75;
    }

    private boolean reached(GridNode node, Location target, double stopDistance) {
        double x = (node.x() + 0.5) - target.getX();
        double z = (node.z() + 0.5) - target.getZ();
        // A node counts as reached when its centre is within stopDistance horizontally and its
        // floor height is within the vertical tolerance of the target's Y.
        return x * x + z * z <= stopDistance * stopDistance
                && Math.abs(node.y() - target.getY()) <= VERTICAL_REACH_TOLERANCE;
    }

    private boolean verticalReachable(Location current, Location target) {
        return Math.abs(current.getY() - target.getY()) <= VERTICAL_REACH_TOLERANCE;
    }

    private Optional<Location> grounded(Location location, double currentY) {
        Optional<NpcMovementSurface> surface = surface(location, currentY);
        if (surface.isEmpty()) {
            return Optional.empty();
        }

        Location grounded = location.clone();
        grounded.setY(surface.orElseThrow().y());
        return Optional.of(grounded);
    }

    private Optional<NpcMovementSurface> surface(Location location, double currentY) {
        return groundResolver.surface(location, currentY);
    }

    private Optional<Location> stableRoutedStep(Location current, Location nextNode, Location target, double maxStep) {
        // Adjacent one-block climbs and adjacent land/water transitions move all the way onto the
        // node in one call and are grounded at the node's own height. Other moves advance at most
        // maxStep toward the node centre, with no stop margin.
        if (isAdjacentOneBlockClimb(current, nextNode) || isAdjacentWaterTransition(current, nextNode)) {
            Location stable = nextNode.clone();
            stable.setYaw(yawToward(current, target));
            stable.setPitch(0.0F);
            return grounded(stable, stable.getY());
        }
        return stepToward(current, nextNode, maxStep, 0.0);
    }

    private boolean isAdjacentOneBlockClimb(Location current, Location nextNode) {
        int xDelta = Math.abs(nextNode.getBlockX() - current.getBlockX());
        int zDelta = Math.abs(nextNode.getBlockZ() - current.getBlockZ());
        int yDelta = nextNode.getBlockY() - current.getBlockY();
        return yDelta == 1 && xDelta + zDelta == 1;
    }

    private boolean isAdjacentWaterTransition(Location current, Location nextNode) {
        int xDelta = Math.abs(nextNode.getBlockX() - current.getBlockX());
        int zDelta = Math.abs(nextNode.getBlockZ() - current.getBlockZ());
        if (xDelta + zDelta != 1) {
            return false;
        }
        Optional<NpcMovementSurface> currentSurface = surface(current, current.getY());
        Optional<NpcMovementSurface> nextSurface = surface(nextNode, nextNode.getY());
        return currentSurface.isPresent()
                && nextSurface.isPresent()
                && currentSurface.orElseThrow().water() != nextSurface.orElseThrow().water();
    }

    private boolean directStepAllowed(Location current, Location direct, Location target, double stopDistance, int maxConsecutiveWaterNodes) {
        // Integer.MAX_VALUE means no water limit, which is what the six-argument overload passes.
        if (maxConsecutiveWaterNodes == Integer.MAX_VALUE) {
            return true;
        }
        Optional<NpcMovementSurface> surface = surface(direct, current.getY());
        if (surface.isEmpty() || !surface.orElseThrow().water()) {
            return true;
        }
        // A water step is allowed only when the target is near enough to reach within the allowed
        // run. Example: stop 2 with a limit of 3 permits direct swimming only within 5 blocks
        // horizontally.
        return Math.sqrt(horizontalDistanceSquared(current, target)) <= Math.max(1.0, stopDistance + Math.max(1, maxConsecutiveWaterNodes));
    }

    private float yawToward(Location from, Location to) {
        double x = to.getX() - from.getX();
        double z = to.getZ() - from.getZ();
        // atan2(-x, z) follows Minecraft's yaw convention, where 0 degrees faces +z and 90 degrees
        // faces -x.
        return (float) Math.toDegrees(Math.atan2(-x, z));
    }

    private boolean sameWorld(Location first, Location second) {
        return first.getWorld() != null && first.getWorld().equals(second.getWorld());
    }

    /**
     * Supplies the standable or swimmable height for a column relative to a reference Y; the
     * planner relies on it for every grounding and neighbour check.
     */
    interface GroundResolver {
        Optional<NpcMovementSurface> surface(Location location, double currentY);

        default OptionalDouble standingY(Location location, double currentY) {
            Optional<NpcMovementSurface> surface = surface(location, currentY);
            return surface.isPresent() ? OptionalDouble.of(surface.orElseThrow().y()) : OptionalDouble.empty();
        }

        boolean canStandAt(Location location);
    }

    /**
     * waterRun counts the consecutive water nodes ending here, so the same block reached with
     * different run lengths is a separate search state.
     */
    private record GridNode(int x, int y, int z, NpcMovementSurfaceType type, int waterRun) {
        Location location(World world) {
            return new Location(world, x + 0.5, y, z + 0.5);
        }
    }

    private record GroundProbe(int x, int currentY, int z) {
    }

    private record NodeScore(GridNode node, double score) {
    }
}
