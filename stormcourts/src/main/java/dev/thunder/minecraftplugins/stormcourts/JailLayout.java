/*
 * Computes the geometry of a jail complex and places it block by block in a world: two rows of
 * cells (row A at z -11 to -7, row B at z 7 to 11), a corridor before each row, a guard room at
 * the origin, a holding room at x 38 to 50 reached by a passage, and an outer shell. create works
 * out cells, spawns, holding bounds and patrol waypoints once, into final fields. build places
 * blocks from the same constants, then sets spawn, time and weather. assignmentBounds and
 * assignmentSpawn send a prisoner to their cell, falling back to the holding room.
 */
package dev.thunder.minecraftplugins.stormcourts;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.Bisected;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;
import org.bukkit.block.data.Levelled;
import org.bukkit.block.data.Openable;
import org.bukkit.block.data.type.Bed;

public final class JailLayout {
    /**
     * The 5 by 5 footprint includes the walls, leaving a 3 by 3 interior; the 4 layers are 3 of
     * air under a brick ceiling.
     */
    private static final int CELL_WIDTH = 5;
    private static final int CELL_DEPTH = 5;
    private static final int CELL_HEIGHT = 4;
    private static final int CORRIDOR_INNER_Z = 4;
    private static final int HOLDING_MIN_X_OFFSET = 38;
    private static final int HOLDING_MAX_X_OFFSET = 50;
    private final String worldName;
    private final int baseY;
    private final int cellsPerRow;
    private final List<JailCell> cells;
    private final StoredPosition guardHome;
    private final StoredPosition holdingSpawn;
    private final CourtBounds holdingBounds;
    private final List<StoredPosition> patrolWaypoints;

    private JailLayout(String worldName, int baseY, int cellsPerRow, List<JailCell> cells, StoredPosition guardHome,
            StoredPosition holdingSpawn, CourtBounds holdingBounds, List<StoredPosition> patrolWaypoints) {
        this.worldName = worldName;
        this.baseY = baseY;
        this.cellsPerRow = cellsPerRow;
        this.cells = List.copyOf(cells);
        this.guardHome = guardHome;
        this.holdingSpawn = holdingSpawn;
        this.holdingBounds = holdingBounds;
        this.patrolWaypoints = List.copyOf(patrolWaypoints);
    }

    /**
     * With cellsPerRow 4 the first cell starts at x -10, so each row covers x -10 to 9 in steps of
     * 5, and eight cells are created, A then B for each index.
     */
    public static JailLayout create(String worldName, int baseY, int cellsPerRow) {
        List<JailCell> cells = new ArrayList<>();
        int minX = firstCellMinX(cellsPerRow);
        for (int index = 0; index < cellsPerRow; index++) {
            int cellMinX = minX + index * CELL_WIDTH;
            cells.add(cell(worldName, baseY, "A", index + 1, cellMinX, -11, -7, 180.0F));
            cells.add(cell(worldName, baseY, "B", index + 1, cellMinX, 7, 11, 0.0F));
        }
        // The guard stands at baseY + 1, on the polished deepslate block that buildGuardRoom sets
        // at (0, baseY, 0).
        StoredPosition guardHome = new StoredPosition(worldName, 0.5D, baseY + 1.0D, 0.5D, 180.0F, 0.0F);
        StoredPosition holdingSpawn = new StoredPosition(worldName, 44.5D, baseY + 1.0D, 0.5D, 90.0F, 0.0F);
        // x 39 to 49 and z -4 to 4 match the holding room's air interior; y runs up to the roof
        // layer at baseY + 4.
        CourtBounds holdingBounds = new CourtBounds(worldName, HOLDING_MIN_X_OFFSET + 1, baseY, -4, HOLDING_MAX_X_OFFSET - 1, baseY
                + CELL_HEIGHT, CORRIDOR_INNER_Z);
        // These are the middle columns of the first and last cell; with cellsPerRow 4, west = -8
        // and east = 7.
        int west = minX + 2;
        int east = minX + (cellsPerRow - 1) * CELL_WIDTH + 2;
        // Loop through both corridors and back to the guard room.
        List<StoredPosition> patrol = List.of(guardHome, new StoredPosition(worldName, west + 0.5D, baseY + 1.0D, -5.5D, 270.0F, 0.0F),
                new StoredPosition(worldName, east + 0.5D, baseY + 1.0D, -5.5D, 90.0F, 0.0F), new StoredPosition(worldName, 0.5D, baseY + 1.0D,
                        0.5D, 0.0F, 0.0F), new StoredPosition(worldName, east + 0.5D, baseY + 1.0D, 5.5D, 270.0F, 0.0F), new StoredPosition(worldName,
                        west + 0.5D, baseY + 1.0D, 5.5D, 90.0F, 0.0F), guardHome);
        return new JailLayout(worldName, baseY, cellsPerRow, cells, guardHome, holdingSpawn, holdingBounds, patrol);
    }

    public String worldName() {
        return this.worldName;
    }

    public int baseY() {
        return this.baseY;
    }

    public int cellsPerRow() {
        return this.cellsPerRow;
    }

    public List<JailCell> cells() {
        return this.cells;
    }

    public StoredPosition guardHome() {
        return this.guardHome;
    }

    public StoredPosition holdingSpawn() {
        return this.holdingSpawn;
    }

    public CourtBounds holdingBounds() {
        return this.holdingBounds;
    }

    public List<StoredPosition> patrolWaypoints() {
        return this.patrolWaypoints;
    }

    /**
     * Gives one light per cell, pairs along both corridors, three in the guard room, two in the
     * holding room and a line along the passage. All sit at baseY + 2, a layer that every room's
     * air fill covers.
     */
    public List<StoredPosition> lightPositions() {
        List<StoredPosition> positions = new ArrayList<>();
        for (JailCell cell : this.cells) {
            positions.add(new StoredPosition(this.worldName, cell.spawn().x(), this.baseY + 2.0D, cell.spawn().z(), 0.0F, 0.0F));
        }
        int minX = firstCellMinX(this.cellsPerRow);
        int maxX = firstCellMinX(this.cellsPerRow) + this.cellsPerRow * CELL_WIDTH - 1;
        // Steps of 8 from the first cell's middle column; with cellsPerRow 4, maxX is 9 and lights
        // go at x -8, 0 and 8 in each corridor.
        for (int x = minX + 2; x <= maxX; x += 8) {
            positions.add(new StoredPosition(this.worldName, x + 0.5D, this.baseY + 2.0D, -5.5D, 0.0F, 0.0F));
            positions.add(new StoredPosition(this.worldName, x + 0.5D, this.baseY + 2.0D, 5.5D, 0.0F, 0.0F));
        }
        positions.add(new StoredPosition(this.worldName, 0.5D, this.baseY + 2.0D, 0.5D, 0.0F, 0.0F));
        positions.add(new StoredPosition(this.worldName, -4.5D, this.baseY + 2.0D, 0.5D, 0.0F, 0.0F));
        positions.add(new StoredPosition(this.worldName, 4.5D, this.baseY + 2.0D, 0.5D, 0.0F, 0.0F));
        positions.add(new StoredPosition(this.worldName, 41.5D, this.baseY + 2.0D, -2.5D, 0.0F, 0.0F));
        positions.add(new StoredPosition(this.worldName, 45.5D, this.baseY + 2.0D, 2.5D, 0.0F, 0.0F));
        // Lights along the passage towards the holding room.
        int connectorStart = maxX + 5;
        // Starts 5 past the last row block and stops short of the holding room wall at 38; with
        // cellsPerRow 4 that gives x 14, 22 and 30.
        for (int x = connectorStart; x < HOLDING_MIN_X_OFFSET; x += 8) {
            positions.add(new StoredPosition(this.worldName, x + 0.5D, this.baseY + 2.0D, 0.5D, 0.0F, 0.0F));
        }
        return List.copyOf(positions);
    }

    /**
     * Shares bedPlacement with buildCell, so these are exactly where build puts each cell's bed.
     */
    List<BedPlacement> bedPlacements() {
        List<BedPlacement> placements = new ArrayList<>();
        int minX = firstCellMinX(this.cellsPerRow);
        for (int index = 0; index < this.cellsPerRow; index++) {
            int cellMinX = minX + index * CELL_WIDTH;
            placements.add(bedPlacement(cellMinX, -11, -7, BlockFace.SOUTH));
            placements.add(bedPlacement(cellMinX, 7, 11, BlockFace.NORTH));
        }
        return List.copyOf(placements);
    }

    /**
     * Matches the id case-insensitively and the first hit wins; a null or blank id returns empty.
     */
    public Optional<JailCell> cell(String cellId) {
        if (cellId == null || cellId.isBlank()) {
            return Optional.empty();
        }
        return this.cells.stream().filter(cell -> cell.id().equalsIgnoreCase(cellId)).findFirst();
    }

    /**
     * A null world does nothing; later steps overwrite earlier ones wherever their boxes overlap.
     */
    public void build(World world) {
        if (world == null) {
            return;
        }
        // The shell starts 3 blocks west of the first cell, and the passage is cleared from maxX +
        // 1; with cellsPerRow 4, minX is -13 and maxX is 12.
        int minX = firstCellMinX(this.cellsPerRow) - 3;
        int maxX = firstCellMinX(this.cellsPerRow) + this.cellsPerRow * CELL_WIDTH + 2;
        fill(world, minX, this.baseY - 1, -14, 52, this.baseY - 1, 14, Material.POLISHED_DEEPSLATE);
        fill(world, minX, this.baseY + CELL_HEIGHT, -14, 52, this.baseY + CELL_HEIGHT, 14, Material.DEEPSLATE_BRICKS);
        buildRows(world);
        buildGuardRoom(world);
        buildHoldingRoom(world);
        buildExterior(world, minX, maxX);
        // Lights go last because each room's air fill covers baseY + 2 and would erase them.
        installLights(world);
        world.setSpawnLocation(new Location(world, 0.5D, this.baseY + 1.0D, 0.5D, 0.0F, 0.0F));
        world.setTime(JailWorldRules.LOCKED_NIGHT_TIME);
        world.setStorm(false);
        world.setThundering(false);
    }

    /**
     * A null prisoner or a HOLDING assignment gets the holding room, and so does a cell id that is
     * blank or matches no cell.
     */
    public CourtBounds assignmentBounds(PrisonerRecord prisoner) {
        if (prisoner == null || prisoner.assignmentType() == JailAssignmentType.HOLDING) {
            return this.holdingBounds;
        }
        return cell(prisoner.cellId()).map(JailCell::bounds).orElse(this.holdingBounds);
    }

    public StoredPosition assignmentSpawn(PrisonerRecord prisoner) {
        if (prisoner == null || prisoner.assignmentType() == JailAssignmentType.HOLDING) {
            return this.holdingSpawn;
        }
        return cell(prisoner.cellId()).map(JailCell::spawn).orElse(this.holdingSpawn);
    }

    private static JailCell cell(String worldName, int baseY, String row, int index, int minX, int minZ, int maxZ,
            float yaw) {
        // %02d pads to two digits: row A index 3 gives row-a-03 and index 12 gives row-a-12.
        String id = "row-" + row.toLowerCase(Locale.ROOT) + "-" + String.format("%02d", index);
        // The 3 by 3 air interior plus the ceiling layer; for row A at minX -10 that is x -9 to
        // -7, z -10 to -8, y baseY to baseY + 3.
        CourtBounds bounds = new CourtBounds(worldName, minX + 1, baseY, minZ + 1, minX + 3, baseY + CELL_HEIGHT - 1, maxZ - 1);
        // This is the interior centre: row A gives z (-11 + -7) / 2 + 0.5 = -8.5, and x is minX +
        // 2.5.
        StoredPosition spawn = new StoredPosition(worldName, minX + 2.5D, baseY + 1.0D, (minZ + maxZ) / 2.0D + 0.5D, yaw,
                0.0F);
        return new JailCell(id, row, index, spawn, bounds);
    }

    private void buildRows(World world) {
        int minX = firstCellMinX(this.cellsPerRow);
        for (int index = 0; index < this.cellsPerRow; index++) {
            int cellMinX = minX + index * CELL_WIDTH;
            buildCell(world, cellMinX, -11, -7, BlockFace.SOUTH);
            buildCell(world, cellMinX, 7, 11, BlockFace.NORTH);
        }
        // Clears each corridor, z -6 to -4 and 4 to 6, up to baseY + 3 across the full x span of
        // the rows.
        fill(world, minX, this.baseY, -6, minX + this.cellsPerRow * CELL_WIDTH - 1, this.baseY + CELL_HEIGHT - 1, -4,
                Material.AIR);
        fill(world, minX, this.baseY, 4, minX + this.cellsPerRow * CELL_WIDTH - 1, this.baseY + CELL_HEIGHT - 1, 6, Material.AIR);
    }

    private void buildCell(World world, int minX, int minZ, int maxZ, BlockFace doorFace) {
        fill(world, minX, this.baseY, minZ, minX + CELL_WIDTH - 1, this.baseY + CELL_HEIGHT - 1, maxZ, Material.DEEPSLATE_BRICKS);
        fill(world, minX + 1, this.baseY, minZ + 1, minX + 3, this.baseY + CELL_HEIGHT - 2, maxZ - 1, Material.AIR);
        int frontZ = doorFace == BlockFace.SOUTH ? maxZ : minZ;
        // Bars cover the front wall's interior width and air height; setDoor then replaces the
        // lower two in the middle column.
        fill(world, minX + 1, this.baseY, frontZ, minX + 3, this.baseY + CELL_HEIGHT - 2, frontZ, Material.IRON_BARS);
        setDoor(world, minX + 2, this.baseY, frontZ, doorFace);
        setBed(world, bedPlacement(minX, minZ, maxZ, doorFace));
    }

    private void buildGuardRoom(World world) {
        // A brick block from x -6 to 6 and z -3 to 3, hollowed to x -5 to 5 and z -2 to 2; its
        // north and south walls face the corridors.
        fill(world, -6, this.baseY, -3, 6, this.baseY + CELL_HEIGHT - 1, 3, Material.DEEPSLATE_BRICKS);
        fill(world, -5, this.baseY, -2, 5, this.baseY + CELL_HEIGHT - 2, 2, Material.AIR);
        // Bar windows sit at baseY + 1 and baseY + 2; the doors set below replace the bar at x 0,
        // baseY + 1.
        fill(world, -2, this.baseY + 1, -3, 2, this.baseY + 2, -3, Material.IRON_BARS);
        fill(world, -2, this.baseY + 1, 3, 2, this.baseY + 2, 3, Material.IRON_BARS);
        setDoor(world, 0, this.baseY, -3, BlockFace.NORTH);
        setDoor(world, 0, this.baseY, 3, BlockFace.SOUTH);
        world.getBlockAt(0, this.baseY, 0).setType(Material.POLISHED_DEEPSLATE, false);
        world.getBlockAt(1, this.baseY, 0).setType(Material.CRAFTING_TABLE, false);
        world.getBlockAt(-1, this.baseY, 0).setType(Material.LANTERN, false);
    }

    private void buildHoldingRoom(World world) {
        fill(world, HOLDING_MIN_X_OFFSET, this.baseY, -5, HOLDING_MAX_X_OFFSET, this.baseY + CELL_HEIGHT - 1, 5, Material.DEEPSLATE_BRICKS);
        fill(world, HOLDING_MIN_X_OFFSET + 1, this.baseY, -4, HOLDING_MAX_X_OFFSET - 1, this.baseY + CELL_HEIGHT - 2, 4, Material.AIR);
        setDoor(world, HOLDING_MIN_X_OFFSET, this.baseY, 0, BlockFace.WEST);
        fill(world, HOLDING_MIN_X_OFFSET + 2, this.baseY + 1, -5, HOLDING_MAX_X_OFFSET - 2, this.baseY + 2, -5, Material.IRON_BARS);
        fill(world, HOLDING_MIN_X_OFFSET + 2, this.baseY + 1, 5, HOLDING_MAX_X_OFFSET - 2, this.baseY + 2, 5, Material.IRON_BARS);
    }

    private void buildExterior(World world, int minX, int maxX) {
        fill(world, minX, this.baseY, -14, 52, this.baseY + CELL_HEIGHT - 1, -14, Material.DEEPSLATE_BRICKS);
        fill(world, minX, this.baseY, 14, 52, this.baseY + CELL_HEIGHT - 1, 14, Material.DEEPSLATE_BRICKS);
        fill(world, minX, this.baseY, -14, minX, this.baseY + CELL_HEIGHT - 1, 14, Material.DEEPSLATE_BRICKS);
        fill(world, 52, this.baseY, -14, 52, this.baseY + CELL_HEIGHT - 1, 14, Material.DEEPSLATE_BRICKS);
        // The passage is 7 blocks wide in z and runs from just past maxX to the holding room's
        // west wall, where that room's door sits at z 0.
        fill(world, maxX + 1, this.baseY, -3, HOLDING_MIN_X_OFFSET - 1, this.baseY + CELL_HEIGHT - 1, 3, Material.AIR);
    }

    private void installLights(World world) {
        for (StoredPosition position : lightPositions()) {
            BlockData light = Material.LIGHT.createBlockData();
            if (light instanceof Levelled levelled) {
                levelled.setLevel(levelled.getMaximumLevel());
            }
            world.getBlockAt(position.blockX(), position.blockY(), position.blockZ()).setBlockData(light, false);
        }
    }

    /**
     * Places a closed iron door at y and y + 1; the top half is a clone of the bottom with only
     * its half changed.
     */
    private void setDoor(World world, int x, int y, int z, BlockFace face) {
        BlockData bottomData = Material.IRON_DOOR.createBlockData();
        if (bottomData instanceof Directional directional) {
            directional.setFacing(face);
        }
        if (bottomData instanceof Openable openable) {
            openable.setOpen(false);
        }
        if (bottomData instanceof Bisected bisected) {
            bisected.setHalf(Bisected.Half.BOTTOM);
        }
        BlockData topData = bottomData.clone();
        if (topData instanceof Bisected bisected) {
            bisected.setHalf(Bisected.Half.TOP);
        }
        // false skips physics updates, so the first half is not updated against the second half
        // before it exists.
        world.getBlockAt(x, y, z).setBlockData(bottomData, false);
        world.getBlockAt(x, y + 1, z).setBlockData(topData, false);
    }

    private void setBed(World world, BedPlacement placement) {
        BlockData footData = Material.GRAY_BED.createBlockData();
        if (footData instanceof Bed footBed) {
            footBed.setFacing(placement.facing());
            footBed.setPart(Bed.Part.FOOT);
        }
        BlockData headData = Material.GRAY_BED.createBlockData();
        if (headData instanceof Bed headBed) {
            headBed.setFacing(placement.facing());
            headBed.setPart(Bed.Part.HEAD);
        }
        world.getBlockAt(placement.foot().blockX(), placement.foot().blockY(), placement.foot().blockZ()).setBlockData(footData,
                false);
        world.getBlockAt(placement.head().blockX(), placement.head().blockY(), placement.head().blockZ()).setBlockData(headData,
                false);
    }

    /**
     * Puts the foot against the back wall and the head toward the bars, in the interior's west
     * column. Row A (SOUTH, minZ -11): foot z -10, head z -9. Row B (NORTH, maxZ 11): foot z 10,
     * head z 9.
     */
    private BedPlacement bedPlacement(int minX, int minZ, int maxZ, BlockFace doorFace) {
        BlockFace facing = doorFace == BlockFace.NORTH ? BlockFace.NORTH : BlockFace.SOUTH;
        int footZ = doorFace == BlockFace.NORTH ? maxZ - 1 : minZ + 1;
        StoredPosition foot = new StoredPosition(this.worldName, minX + 1.0D, this.baseY, footZ, 0.0F, 0.0F);
        StoredPosition head = new StoredPosition(this.worldName, minX + 1.0D + facing.getModX(), this.baseY, footZ
                + facing.getModZ(), 0.0F, 0.0F);
        return new BedPlacement(foot, head, facing);
    }

    /**
     * Inclusive on every axis, with physics updates off; a min above its max places nothing.
     */
    private void fill(World world, int minX, int minY, int minZ, int maxX, int maxY, int maxZ, Material material) {
        for (int x = minX; x <= maxX; x++) {
            for (int y = minY; y <= maxY; y++) {
                for (int z = minZ; z <= maxZ; z++) {
                    world.getBlockAt(x, y, z).setType(material, false);
                }
            }
        }
    }

    // Centres each row of cells around x = 0.
    private static int firstCellMinX(int cellsPerRow) {
        // Unary minus applies before the division, which truncates toward zero: 4 cells give -10,
        // and 3 give -15 / 2 = -7, spanning -7 to 7.
        return -(cellsPerRow * CELL_WIDTH) / 2;
    }

    record BedPlacement(StoredPosition foot, StoredPosition head, BlockFace facing) {
    }
}
