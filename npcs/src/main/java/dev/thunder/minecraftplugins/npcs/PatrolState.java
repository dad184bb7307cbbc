/*
 * Tracks where an NPC should walk next: nowhere, around a looping list of waypoints, or to random
 * points around a center. A caller asks target(random) for the current destination and calls
 * markReached(random) on arrival. That call either advances the waypoint index or draws a new
 * random point. Waypoints and the center are cloned when stored and when returned, so callers
 * cannot mutate the stored positions. The random destination is cached only in the transient
 * radiusTarget field, which copy() does not carry over.
 */
package dev.thunder.minecraftplugins.npcs;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Random;

import org.bukkit.Location;
import org.bukkit.World;

public final class PatrolState {

    private PatrolMode mode;
    private final List<Location> waypoints;
    private int nextWaypointIndex;
    private Location radiusCenter;
    private double radius;
    /**
     * Cached random destination for RADIUS mode. radiusTarget(random) builds it lazily,
     * markReached replaces it, and stop and setRadius clear it.
     */
    private transient Location radiusTarget;

    private PatrolState(PatrolMode mode, List<Location> waypoints, int nextWaypointIndex, Location radiusCenter, double radius) {
        this.mode = Objects.requireNonNull(mode, "mode");
        this.waypoints = new ArrayList<>();
        for (Location waypoint : waypoints) {
            this.waypoints.add(waypoint.clone());
        }
        // A negative index is clamped to 0. An index past the end is left as is and reset to 0
        // later by linearTarget or addWaypoint.
        this.nextWaypointIndex = Math.max(0, nextWaypointIndex);
        this.radiusCenter = radiusCenter == null ? null : radiusCenter.clone();
        // The factory only clamps to zero, so radius(center, 0) produces a RADIUS state whose
        // target is always null; setRadius instead enforces a minimum of 1.0.
        this.radius = Math.max(0.0, radius);
    }

    public static PatrolState none() {
        return new PatrolState(PatrolMode.NONE, List.of(), 0, null, 0.0);
    }

    public static PatrolState linear(List<Location> waypoints, int nextWaypointIndex) {
        return new PatrolState(PatrolMode.LINEAR, waypoints, nextWaypointIndex, null, 0.0);
    }

    public static PatrolState radius(Location center, double radius) {
        return new PatrolState(PatrolMode.RADIUS, List.of(), 0, center, radius);
    }

    public PatrolMode mode() {
        return mode;
    }

    public List<Location> waypoints() {
        return waypoints.stream().map(Location::clone).toList();
    }

    public int nextWaypointIndex() {
        return nextWaypointIndex;
    }

    public Location radiusCenter() {
        return radiusCenter == null ? null : radiusCenter.clone();
    }

    public double radius() {
        return radius;
    }

    public PatrolState copy() {
        return new PatrolState(mode, waypoints(), nextWaypointIndex, radiusCenter(), radius);
    }

    public void stop() {
        mode = PatrolMode.NONE;
        radiusTarget = null;
    }

    public void clearWaypoints() {
        waypoints.clear();
        nextWaypointIndex = 0;
        // Only a linear patrol is switched off; a RADIUS patrol keeps running because it does not
        // use the waypoint list.
        if (mode == PatrolMode.LINEAR) {
            mode = PatrolMode.NONE;
        }
    }

    public void addWaypoint(Location location) {
        waypoints.add(location.clone());
        mode = PatrolMode.LINEAR;
        // The index is past the end only if it was already out of range. For example,
        // linear(twoPoints, 5) followed by adding one point gives 5 >= 3, so the index resets to
        // 0.
        if (nextWaypointIndex >= waypoints.size()) {
            nextWaypointIndex = 0;
        }
    }

    public void setRadius(Location center, double newRadius) {
        radiusCenter = center.clone();
        radius = Math.max(1.0, newRadius);
        radiusTarget = null;
        mode = PatrolMode.RADIUS;
    }

    public Location target(Random random) {
        return switch (mode) {
            case NONE -> null;
            case LINEAR -> linearTarget();
            case RADIUS -> radiusTarget(random);
        };
    }

    public void markReached(Random random) {
        if (mode == PatrolMode.LINEAR && !waypoints.isEmpty()) {
            // The index wraps around: with 3 waypoints, index 2 becomes (2 + 1) % 3 = 0, so the
            // patrol loops back to the first point.
            nextWaypointIndex = (nextWaypointIndex + 1) % waypoints.size();
        } else if (mode == PatrolMode.RADIUS) {
            // If the center's world is null this stores null, and the next radiusTarget call tries
            // to draw a point again.
            radiusTarget = createRadiusTarget(random);
        }
    }

    private Location linearTarget() {
        if (waypoints.isEmpty()) {
            return null;
        }
        if (nextWaypointIndex >= waypoints.size()) {
            nextWaypointIndex = 0;
        }
        return waypoints.get(nextWaypointIndex).clone();
    }

    private Location radiusTarget(Random random) {
        if (radiusCenter == null || radius <= 0.0) {
            return null;
        }
        if (radiusTarget == null) {
            radiusTarget = createRadiusTarget(random);
        }
        return radiusTarget.clone();
    }

    private Location createRadiusTarget(Random random) {
        World world = radiusCenter == null ? null : radiusCenter.getWorld();
        if (world == null) {
            return null;
        }
        double angle = random.nextDouble(0.0, Math.PI * 2.0);
        // The distance falls between a quarter of the radius and the full radius. With radius 8,
        // points land 2 to 8 blocks from the center, never right on it.
        double distance = random.nextDouble(radius * 0.25, radius);
        Location target = radiusCenter.clone().add(Math.cos(angle) * distance, 0.0, Math.sin(angle) * distance);
        // The Y value snaps to one above the highest block in that column, so the point sits on
        // the surface whatever the center's height.
        target.setY(world.getHighestBlockYAt(target) + 1.0);
        return target;
    }
}
