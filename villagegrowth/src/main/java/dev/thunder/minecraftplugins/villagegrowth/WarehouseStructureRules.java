/*
 * Finds a warehouse among a village's remembered blocks by matching them against a growth
 * template, with a looser container-cluster test as a fallback. detect drops air from the
 * template, then tries every pairing of a remembered container, a template container and a
 * rotation as an anchor. For each pairing it derives the template origin and scores that placement
 * with evaluate. The highest-scoring placement that passes the match threshold wins. If no
 * placement passes, detectContainerCluster groups nearby same-village containers and accepts a
 * group only when enough wall, floor and roof blocks surround it.
 */
package dev.thunder.minecraftplugins.villagegrowth;

import dev.thunder.minecraftplugins.villagememory.BlockPos;
import dev.thunder.minecraftplugins.villagememory.RememberedBlock;
import dev.thunder.minecraftplugins.villagememory.RememberedBlockDataMatcher;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.bukkit.Material;

final class WarehouseStructureRules {
  private WarehouseStructureRules() {
  }

  /**
   * Returns empty when the template has no non-air blocks or no containers, or when nothing is
   * remembered. The search runs one evaluate per remembered container, template container and
   * rotation, and each evaluate walks the whole signature.
   */
  static Optional<DetectedWarehouse> detect(
      String villageId,
      String worldName,
      Map<BlockPos, RememberedBlock> remembered,
      GrowthTemplate template
  ) {
    // Air is left out so empty template cells are never required and never counted as matches.
    List<TemplateBlock> signature = template.blocks().stream()
        .filter(block -> !airMaterial(block.material()))
        .toList();
    // Only template chests, trapped chests and barrels can serve as anchors.
    List<TemplateBlock> containerBlocks = signature.stream()
        .filter(block -> warehouseContainerMaterial(block.material()))
        .toList();
    if (signature.isEmpty() || containerBlocks.isEmpty() || remembered.isEmpty()) {
      return Optional.empty();
    }

    // At least 48 matches are needed, or 60% of the signature rounded up if that is larger. A
    // 100-block signature needs 60 matches, and a 50-block one needs 48. A 40-block signature also
    // needs 48, which it can never reach, so only the cluster fallback can find such a warehouse.
    int minimumMatches = Math.max(48, (int) Math.ceil(signature.size() * 0.60D));
    // Containers are filtered by world but not by village here. Village membership is checked
    // later, inside evaluate and the cluster filter.
    List<RememberedBlock> rememberedContainers = remembered.values().stream()
        .filter(block -> block.position().worldName().equals(worldName))
        .filter(block -> MaterialKeys.material(block.materialKey()).filter(WarehouseStructureRules::warehouseContainerMaterial).isPresent())
        .toList();
    if (rememberedContainers.isEmpty()) {
      return Optional.empty();
    }

    // Anchor every template container on every remembered container in each rotation.
    DetectedWarehouse best = null;
    for (RememberedBlock rememberedContainer : rememberedContainers) {
      for (TemplateBlock templateContainer : containerBlocks) {
        for (Rotation rotation : Rotation.values()) {
          // The origin is chosen so that the rotated template container lands exactly on the
          // remembered container. Rotation only affects x and z, so y is a plain offset.
          int originX = rememberedContainer.position().x() - rotation.rotatedX(
              templateContainer.x(),
              templateContainer.z(),
              template.sizeX(),
              template.sizeZ()
          );
          int originY = rememberedContainer.position().y() - templateContainer.y();
          int originZ = rememberedContainer.position().z() - rotation.rotatedZ(
              templateContainer.x(),
              templateContainer.z(),
              template.sizeX(),
              template.sizeZ()
          );
          DetectedWarehouse candidate = evaluate(villageId, worldName, remembered, template, signature, originX, originY, originZ, rotation);
          // A placement must reach the threshold and include at least one matched container.
          if (candidate.matchedBlocks() < minimumMatches || candidate.containers().isEmpty()) {
            continue;
          }
          // More matched blocks wins, and a tie goes to more containers. Because the comparisons
          // are strict, a full tie keeps the earlier candidate.
          if (best == null
              || candidate.matchedBlocks() > best.matchedBlocks()
              || (candidate.matchedBlocks() == best.matchedBlocks() && candidate.containers().size() > best.containers().size())) {
            best = candidate;
          }
        }
      }
    }
    if (best != null) {
      return Optional.of(best);
    }
    // No template placement matched; fall back to a loose cluster of containers.
    return detectContainerCluster(
        villageId,
        worldName,
        remembered,
        rememberedContainers,
        minimumContainerClusterSize(containerBlocks.size())
    );
  }

  /**
   * Places each signature block at origin plus its rotated offset and counts it as matched only if
   * a remembered block at that position belongs to this village and matches. totalBlocks is always
   * the signature size.
   */
  private static DetectedWarehouse evaluate(
      String villageId,
      String worldName,
      Map<BlockPos, RememberedBlock> remembered,
      GrowthTemplate template,
      List<TemplateBlock> signature,
      int originX,
      int originY,
      int originZ,
      Rotation rotation
  ) {
    int matched = 0;
    List<BlockPos> containers = new ArrayList<>();
    for (TemplateBlock block : signature) {
      BlockPos position = new BlockPos(
          worldName,
          originX + rotation.rotatedX(block.x(), block.z(), template.sizeX(), template.sizeZ()),
          originY + block.y(),
          originZ + rotation.rotatedZ(block.x(), block.z(), template.sizeX(), template.sizeZ())
      );
      RememberedBlock rememberedBlock = remembered.get(position);
      // Blocks that are missing, belong to another village, or differ in material or data are
      // skipped rather than counted against the placement.
      if (rememberedBlock == null || !villageId.equals(rememberedBlock.villageId()) || !matches(block, rememberedBlock, rotation)) {
        continue;
      }
      matched++;
      // The container test uses the remembered material, so a template chest matched by a barrel
      // still lands in the container list.
      if (MaterialKeys.material(rememberedBlock.materialKey()).filter(WarehouseStructureRules::warehouseContainerMaterial).isPresent()) {
        containers.add(position);
      }
    }
    // Sorting by x, then y, then z makes the container order independent of signature order.
    containers.sort(Comparator.comparingInt(BlockPos::x)
        .thenComparingInt(BlockPos::y)
        .thenComparingInt(BlockPos::z));
    return new DetectedWarehouse(originX, originY, originZ, rotation, List.copyOf(containers), matched, signature.size());
  }

  /**
   * Each remembered container in turn acts as a seed for a cluster. The best cluster has the most
   * containers, with ties going to the most matched blocks.
   */
  private static Optional<DetectedWarehouse> detectContainerCluster(
      String villageId,
      String worldName,
      Map<BlockPos, RememberedBlock> remembered,
      List<RememberedBlock> rememberedContainers,
      int minimumContainers
  ) {
    DetectedWarehouse best = null;
    for (RememberedBlock seed : rememberedContainers) {
      // A seed from another village is dropped by the village filter, so its cluster holds only
      // this village's nearby containers.
      List<BlockPos> containers = rememberedContainers.stream()
          .filter(block -> block.villageId().equals(villageId))
          .filter(block -> closeWarehouseContainerCluster(seed.position(), block.position()))
          .map(RememberedBlock::position)
          .sorted(Comparator.comparingInt(BlockPos::x)
              .thenComparingInt(BlockPos::y)
              .thenComparingInt(BlockPos::z))
          .toList();
      if (containers.size() < minimumContainers || !hasWarehouseStructureEvidence(villageId, worldName, remembered, containers)) {
        continue;
      }
      // The origin is the minimum corner of the cluster. The list cannot be empty here, because
      // minimumContainers is at least 4, so the orElse fallbacks are not used.
      int originX = containers.stream().mapToInt(BlockPos::x).min().orElse(seed.position().x());
      int originY = containers.stream().mapToInt(BlockPos::y).min().orElse(seed.position().y());
      int originZ = containers.stream().mapToInt(BlockPos::z).min().orElse(seed.position().z());
      // support counts the wall, floor and roof blocks inside the padded bounds of the cluster.
      int support = warehouseStructureEvidenceCount(villageId, worldName, remembered, containers);
      // matched and total are both set to containers plus support, and the rotation is NONE, since
      // no template placement was fitted.
      DetectedWarehouse candidate = new DetectedWarehouse(
          originX,
          originY,
          originZ,
          Rotation.NONE,
          List.copyOf(containers),
          containers.size() + support,
          containers.size() + support
      );
      if (best == null
          || candidate.containers().size() > best.containers().size()
          || (candidate.containers().size() == best.containers().size()
              && candidate.matchedBlocks() > best.matchedBlocks())) {
        best = candidate;
      }
    }
    return Optional.ofNullable(best);
  }

  /**
   * Takes 35% of the template's container count rounded up and clamps it to the range 4 to 8. For
   * example, 10 containers give 4 and 30 give 11, which is clamped to 8.
   */
  private static int minimumContainerClusterSize(int templateContainers) {
    return Math.max(4, Math.min(8, (int) Math.ceil(Math.max(1, templateContainers) * 0.35D)));
  }

  /**
   * Same world, and within 14 blocks on x and z and 6 blocks on y of the seed, edges included.
   */
  private static boolean closeWarehouseContainerCluster(BlockPos seed, BlockPos candidate) {
    return seed.worldName().equals(candidate.worldName())
        && Math.abs(seed.x() - candidate.x()) <= 14
        && Math.abs(seed.y() - candidate.y()) <= 6
        && Math.abs(seed.z() - candidate.z()) <= 14;
  }

  private static boolean hasWarehouseStructureEvidence(
      String villageId,
      String worldName,
      Map<BlockPos, RememberedBlock> remembered,
      List<BlockPos> containers
  ) {
    // Needs at least 32 supporting blocks, or 4 per container when that is more. For example, 10
    // containers need 40.
    int minimumSupport = Math.max(32, containers.size() * 4);
    return warehouseStructureEvidenceCount(villageId, worldName, remembered, containers) >= minimumSupport;
  }

  /**
   * Scans every remembered block and counts the same-village, same-world blocks inside the padded
   * bounds whose material is structural. Unknown materials are skipped.
   */
  private static int warehouseStructureEvidenceCount(
      String villageId,
      String worldName,
      Map<BlockPos, RememberedBlock> remembered,
      List<BlockPos> containers
  ) {
    Bounds bounds = bounds(containers);
    int count = 0;
    for (RememberedBlock block : remembered.values()) {
      if (!villageId.equals(block.villageId()) || !worldName.equals(block.position().worldName()) || !bounds.contains(block.position())) {
        continue;
      }
      Optional<Material> material = MaterialKeys.material(block.materialKey());
      if (material.filter(WarehouseStructureRules::warehouseStructureMaterial).isPresent()) {
        count++;
      }
    }
    return count;
  }

  // Container extent padded to take in the surrounding walls, floor and roof.
  private static Bounds bounds(List<BlockPos> containers) {
    // Pads 3 on x, z and below, and 5 above. Containers spanning x 10 to 20 at y 64 give x 7 to 23
    // and y 61 to 69.
    int minX = containers.stream().mapToInt(BlockPos::x).min().orElse(0) - 3;
    int maxX = containers.stream().mapToInt(BlockPos::x).max().orElse(0) + 3;
    int minY = containers.stream().mapToInt(BlockPos::y).min().orElse(0) - 3;
    int maxY = containers.stream().mapToInt(BlockPos::y).max().orElse(0) + 5;
    int minZ = containers.stream().mapToInt(BlockPos::z).min().orElse(0) - 3;
    int maxZ = containers.stream().mapToInt(BlockPos::z).max().orElse(0) + 3;
    return new Bounds(minX, maxX, minY, maxY, minZ, maxZ);
  }

  /**
   * An unknown remembered material never matches. Any container matches any other container
   * regardless of block data. All other blocks need the same material and data matching the
   * template data once rotated.
   */
  private static boolean matches(TemplateBlock expected, RememberedBlock actual, Rotation rotation) {
    Optional<Material> actualMaterial = MaterialKeys.material(actual.materialKey());
    if (actualMaterial.isEmpty()) {
      return false;
    }
    if (warehouseContainerMaterial(expected.material()) && warehouseContainerMaterial(actualMaterial.orElseThrow())) {
      return true;
    }
    return expected.material() == actualMaterial.orElseThrow()
        && RememberedBlockDataMatcher.matches(RotatedBlockData.rotate(expected.blockData(), rotation), actual.blockData());
  }

  static boolean warehouseContainerMaterial(Material material) {
    return material == Material.CHEST
        || material == Material.TRAPPED_CHEST
        || material == Material.BARREL;
  }

  /**
   * The container check comes first, so a container never counts as structural support.
   */
  private static boolean warehouseStructureMaterial(Material material) {
    String name = material.name();
    return !warehouseContainerMaterial(material)
        && (name.endsWith("_PLANKS")
        || name.endsWith("_LOG")
        || name.endsWith("_WOOD")
        || material == Material.WALL_TORCH
        || material == Material.TORCH
        || material == Material.GLASS
        || material == Material.COBBLESTONE
        || material == Material.MOSSY_COBBLESTONE
        || name.endsWith("_BRICKS")
        || name.endsWith("_STAIRS")
        || name.endsWith("_SLAB")
        || name.endsWith("_FENCE")
        || name.endsWith("_DOOR")
        || name.endsWith("_GLASS")
        || name.endsWith("_PANE"));
  }

  /**
   * All three air materials count as empty space.
   */
  private static boolean airMaterial(Material material) {
    return material == Material.AIR || material == Material.CAVE_AIR || material == Material.VOID_AIR;
  }

  /**
   * For template matches, totalBlocks is the signature size. For clusters, it equals
   * matchedBlocks.
   */
  record DetectedWarehouse(
      int originX,
      int originY,
      int originZ,
      Rotation rotation,
      List<BlockPos> containers,
      int matchedBlocks,
      int totalBlocks
  ) {
  }

  /**
   * Both ends of every range are inclusive.
   */
  private record Bounds(int minX, int maxX, int minY, int maxY, int minZ, int maxZ) {
    private boolean contains(BlockPos position) {
      return position.x() >= minX && position.x() <= maxX
          && position.y() >= minY && position.y() <= maxY
          && position.z() >= minZ && position.z() <= maxZ;
    }
  }
}
