/*
 * Computes where one guard should stand: a point at the given radius from the owner, at an angle
 * measured from the owner's horizontal facing. A lone guard uses the caller's preferred angle, and
 * several guards are fanned over a 120-degree arc centred behind the owner.
 */
package dev.thunder.minecraftplugins.bodyguard;

import org.bukkit.Location;
import org.bukkit.util.Vector;

public final class FollowPositionPlanner {
  public Location desiredPosition(
      Location ownerLocation,
      double radius,
      int guardIndex,
      int guardCount,
      double preferredAngleDegrees) {
    Vector baseDirection = ownerLocation.getDirection().setY(0.0D);
    // Looking straight up or down leaves no horizontal direction, so +Z is used instead.
    if (baseDirection.lengthSquared() < 1.0E-4D) {
      baseDirection.setX(0.0D).setZ(1.0D);
    }
    baseDirection.normalize();

    int safeGuardCount = Math.max(1, guardCount);
    // With 3 guards the angles are 120, 180 and 240 degrees; with 2 they are 120 and 240; 180 is
    // directly behind.
    double angleDegrees =
        safeGuardCount == 1 ? preferredAngleDegrees : rearArcAngle(guardIndex, safeGuardCount);
    // The radius is held at 0.1 or more; the cloned point keeps the owner's height, world and
    // rotation.
    Vector offset = rotateAroundY(baseDirection, Math.toRadians(angleDegrees)).multiply(
        Math.max(0.1D, radius));
    return ownerLocation.clone().add(offset);
  }

  private double rearArcAngle(int guardIndex, int guardCount) {
    if (guardCount <= 1) {
      return 180.0D;
    }

    double rearArcDegrees = 120.0D;
    double startDegrees = 180.0D - rearArcDegrees / 2.0D;
    double spacingDegrees = rearArcDegrees / Math.max(1, guardCount - 1);
    return startDegrees + spacingDegrees * guardIndex;
  }

  private Vector rotateAroundY(Vector vector, double radians) {
    double cos = Math.cos(radians);
    double sin = Math.sin(radians);
    double x = vector.getX() * cos - vector.getZ() * sin;
    double z = vector.getX() * sin + vector.getZ() * cos;
    return new Vector(x, 0.0D, z);
  }
}
