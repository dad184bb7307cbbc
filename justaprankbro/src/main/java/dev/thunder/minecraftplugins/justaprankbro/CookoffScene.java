/*
 * Runs a timed kitchen prank scene on one player: a blackout, a teleport into a pan built inside
 * the session's temporary room, seasoning throws while chefs stand around, then a splash, a second
 * blackout and a return. Each stage schedules the next through SceneSupport.schedule on the
 * session, so stages run in a fixed chain of delays rather than in one call. The order is start,
 * then moveToKitchen after KNOCKOUT_TICKS, then rejectDish after durationTicks, then finalKnockout
 * after KNOCKOUT_TICKS, then returnAndFinish after RETURN_DELAY_TICKS. With durationTicks 200, the
 * return comes 305 ticks after start. The five seasoning steps fall inside the durationTicks
 * window, and panic cuts the chain short.
 */
package dev.thunder.minecraftplugins.justaprankbro;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.Vector;

/**
 * Each instance holds one session and its room, so it serves one prank run.
 */
final class CookoffScene implements PrankScene {
    private static final long KNOCKOUT_TICKS = 35L;
    private static final long RETURN_DELAY_TICKS = 35L;
    /**
     * Number of seasoning throws, and the divisor that spreads both their timing and their throw
     * angles.
     */
    private static final int SEASONING_STEPS = 5;

    private final PrankService service;
    private final PrankSession session;
    private final PrankSettings settings;
    private final TemporaryRoom room;
    /**
     * Ticks spent in the pan, from arrival until rejectDish runs.
     */
    private final long durationTicks;

    CookoffScene(PrankService service, PrankSession session, PrankSettings settings, TemporaryRoom room, long durationTicks) {
        this.service = service;
        this.session = session;
        this.settings = settings;
        this.room = room;
        this.durationTicks = durationTicks;
    }

    @Override
    public void start(Player victim) {
        session.phase(PrankPhase.FIRST_KNOCKOUT);
        SceneSupport.blackout(victim, 70L, Sound.BLOCK_ANVIL_LAND, Particle.SMOKE);
        schedule(() -> moveToKitchen(victim), KNOCKOUT_TICKS);
    }

    /**
     * cancelTasks runs before returnAndFinish, so the scheduled stages are called off before the
     * player is returned with the given reason.
     */
    @Override
    public void panic(String reason) {
        session.cancelTasks();
        service.returnAndFinish(session, reason);
    }

    private void moveToKitchen(Player victim) {
        // An offline victim ends the chain here: the session is flagged for recovery and no later
        // stage is scheduled.
        if (!victim.isOnline()) {
            service.markRecoveryWaiting(session);
            return;
        }

        // The kitchen is built before the teleport so the player lands on the finished floor.
        buildKitchen();
        Location panCenter = room.center().clone();
        // The floor is placed at minY + 1, so feet at minY + 2 stand on the pan's centre block.
        panCenter.setY(room.bounds().minY() + 2);
        SceneSupport.teleport(victim, panCenter);
        session.phase(PrankPhase.COOKOFF_PAN);
        spawnChefs(victim);
        dropIngredients(victim);
        victim.playSound(victim.getLocation(), Sound.BLOCK_FIRE_AMBIENT, 1f, 0.9f);
        victim.getWorld().spawnParticle(Particle.SMOKE, victim.getLocation().add(0, 0.5, 0), 80, 1.2, 0.6, 1.2, 0.05);
        // Seasoning and rejection are both timed from this moment; the seasoning delays all stay
        // at or below durationTicks, so every throw comes before the rejection.
        scheduleSeasoning(victim);
        schedule(() -> rejectDish(victim), durationTicks);
    }

    private void rejectDish(Player victim) {
        if (!victim.isOnline()) {
            service.markRecoveryWaiting(session);
            return;
        }
        // The splash stage reuses the COOKOFF_SEASONING phase rather than a phase of its own.
        session.phase(PrankPhase.COOKOFF_SEASONING);
        victim.playSound(victim.getLocation(), Sound.ENTITY_GENERIC_SPLASH, 1f, 0.8f);
        victim.playSound(victim.getLocation(), Sound.BLOCK_FIRE_EXTINGUISH, 1f, 0.65f);
        victim.getWorld().spawnParticle(Particle.SPLASH, victim.getLocation().add(0, 1, 0), 90, 1.2, 0.8, 1.2, 0.12);
        schedule(() -> finalKnockout(victim), KNOCKOUT_TICKS);
    }

    private void finalKnockout(Player victim) {
        if (!victim.isOnline()) {
            service.markRecoveryWaiting(session);
            return;
        }
        session.phase(PrankPhase.FINAL_KNOCKOUT);
        SceneSupport.blackout(victim, 70L, Sound.BLOCK_ANVIL_LAND, Particle.SMOKE);
        schedule(() -> service.returnAndFinish(session, "completed"), RETURN_DELAY_TICKS);
    }

    /**
     * Writes run in order and later writes replace earlier ones at the same block. For example,
     * the pan glass overwrites the floor, the trapdoor ring overwrites both, and the centre block
     * is set last. Nothing is built if the room's world is null.
     */
    private void buildKitchen() {
        World world = room.center().getWorld();
        if (world == null) {
            return;
        }

        int baseY = room.bounds().minY();
        int ceilingY = room.bounds().maxY();
        int centerX = room.center().getBlockX();
        int centerZ = room.center().getBlockZ();

        for (int x = centerX - 9; x <= centerX + 9; x++) {
            for (int z = centerZ - 9; z <= centerZ + 9; z++) {
                // Manhattan distance from the centre: distance 4 or less gives a black diamond,
                // and beyond that the floor alternates by parity, e.g. (x+5, z) is odd and gets
                // polished andesite.
                int distance = Math.abs(x - centerX) + Math.abs(z - centerZ);
                Material floor = distance <= 4
                        ? Material.BLACK_CONCRETE
                        : ((Math.abs(x - centerX) + Math.abs(z - centerZ)) % 2 == 0 ? Material.SMOOTH_STONE : Material.POLISHED_ANDESITE);
                SceneSupport.set(world, x, baseY + 1, z, floor);
            }
        }

        for (int x = centerX - 9; x <= centerX + 9; x += 3) {
            SceneSupport.set(world, x, ceilingY - 1, centerZ - 8, Material.SEA_LANTERN);
        }

        for (int x = centerX - 2; x <= centerX + 2; x++) {
            for (int z = centerZ - 2; z <= centerZ + 2; z++) {
                // A diamond of radius 2 (13 blocks): lanterns below and orange glass on the floor
                // row form the glowing pan.
                if (Math.abs(x - centerX) + Math.abs(z - centerZ) <= 2) {
                    SceneSupport.set(world, x, baseY, z, Material.SEA_LANTERN);
                    SceneSupport.set(world, x, baseY + 1, z, Material.ORANGE_STAINED_GLASS);
                }
            }
        }

        // A 7x7 ring of trapdoors at offset ±3 forms the pan rim; the rim lies outside the
        // radius-2 glass.
        for (int x = centerX - 3; x <= centerX + 3; x++) {
            SceneSupport.set(world, x, baseY + 1, centerZ - 3, Material.IRON_TRAPDOOR);
            SceneSupport.set(world, x, baseY + 1, centerZ + 3, Material.IRON_TRAPDOOR);
        }
        for (int z = centerZ - 3; z <= centerZ + 3; z++) {
            SceneSupport.set(world, centerX - 3, baseY + 1, z, Material.IRON_TRAPDOOR);
            SceneSupport.set(world, centerX + 3, baseY + 1, z, Material.IRON_TRAPDOOR);
        }
        SceneSupport.set(world, centerX, baseY + 1, centerZ, Material.LIGHT_GRAY_CONCRETE);

        // Five stations at x offsets -8, -4, 0, 4, 8, each a 3x2 plank counter with a smoker and a
        // lantern stacked above it.
        for (int x = centerX - 8; x <= centerX + 8; x += 4) {
            SceneSupport.fill(world, x - 1, baseY + 1, centerZ - 8, x + 1, baseY + 1, centerZ - 7, Material.DARK_OAK_PLANKS);
            SceneSupport.set(world, x, baseY + 2, centerZ - 8, Material.SMOKER);
            SceneSupport.set(world, x, baseY + 3, centerZ - 8, Material.SEA_LANTERN);
        }

        for (int x = centerX - 8; x <= centerX + 8; x++) {
            SceneSupport.set(world, x, baseY + 1, centerZ + 8, Material.LIGHT_GRAY_CONCRETE);
            // This test uses the absolute world x, not the offset from the centre. In Java a
            // negative odd x gives -1 here, so it also gets a slab.
            SceneSupport.set(world, x, baseY + 2, centerZ + 8, x % 2 == 0 ? Material.CAKE : Material.CUT_COPPER_SLAB);
        }

        // Barrels on the west wall and chests on the east at z offsets -6, -3, 0, 3, 6.
        for (int z = centerZ - 6; z <= centerZ + 6; z += 3) {
            SceneSupport.set(world, centerX - 9, baseY + 1, z, Material.BARREL);
            SceneSupport.set(world, centerX + 9, baseY + 1, z, Material.CHEST);
        }

        SceneSupport.fill(world, centerX - 7, baseY + 1, centerZ + 5, centerX - 4, baseY + 1, centerZ + 6, Material.BIRCH_PLANKS);
        SceneSupport.fill(world, centerX + 4, baseY + 1, centerZ + 5, centerX + 7, baseY + 1, centerZ + 6, Material.BIRCH_PLANKS);
    }

    private void spawnChefs(Player victim) {
        World world = room.center().getWorld();
        if (world == null) {
            return;
        }
        // Chefs are spaced evenly on a circle of radius 3.8 around the centre, e.g. 4 chefs at 0°,
        // 90°, 180° and 270°. Each one is turned to face the centre.
        for (int index = 0; index < settings.cookoff().chefCount(); index++) {
            double angle = (Math.PI * 2.0 * index) / Math.max(1, settings.cookoff().chefCount());
            Location location = SceneSupport.offset(room, Math.cos(angle) * 3.8, 0, Math.sin(angle) * 3.8);
            location.setY(room.bounds().minY() + 2);
            SceneSupport.face(location, room.center());
            SceneSupport.spawnMob(service, session, world, location, chefType(), victim, false, false, "Cookoff chef");
        }
    }

    private void dropIngredients(Player victim) {
        World world = room.center().getWorld();
        if (world == null) {
            return;
        }
        Material[] ingredients = {
                Material.WHEAT, Material.CARROT, Material.EGG, Material.SUGAR, Material.BEETROOT
        };
        // The five ingredients sit 72° apart on a 1.5-block circle, one block above the room
        // centre's height.
        for (int index = 0; index < ingredients.length; index++) {
            double angle = (Math.PI * 2.0 * index) / ingredients.length;
            Location location = SceneSupport.offset(room, Math.cos(angle) * 1.5, 1, Math.sin(angle) * 1.5);
            SceneSupport.dropTaggedItem(service, session, world, location, ingredients[index], victim);
        }
    }

    private void scheduleSeasoning(Player victim) {
        // currentStep copies the loop variable so each lambda gets its own step. Delay is
        // durationTicks·step/6 with a floor of 1 tick; durationTicks 120 gives 20, 40, 60, 80 and
        // 100, so the last throw is before the rejection at 120.
        for (int step = 1; step <= SEASONING_STEPS; step++) {
            int currentStep = step;
            schedule(() -> seasoningStep(victim, currentStep), Math.max(1L, (durationTicks * step) / (SEASONING_STEPS + 1L)));
        }
    }

    private void seasoningStep(Player victim, int step) {
        // Unlike the main stages, this step skips quietly when the player is offline or no longer
        // a protected victim, and it does not flag recovery.
        if (!victim.isOnline() || !service.isProtectedVictim(victim.getUniqueId())) {
            return;
        }

        session.phase(PrankPhase.COOKOFF_SEASONING);
        throwSeasoning(victim, step);
        // Pitch rises with the step, from 0.88 at step 1 to 1.2 at step 5.
        victim.playSound(victim.getLocation(), Sound.ENTITY_CHICKEN_EGG, 0.9f, 0.8f + step * 0.08f);
        victim.getWorld().spawnParticle(Particle.ITEM, victim.getLocation().add(0, 1, 0), 25, 0.8, 0.45, 0.8, 0.03, new ItemStack(Material.SUGAR));

        if (settings.cookoff().leaveHalfHeart()) {
            // Health falls linearly from max toward 1.0 across the five steps. With a max of 20,
            // step 1 gives 20 − 19·1/5 = 16.2 and step 5 gives exactly 1.0. The Math.max keeps it
            // at 1.0 or above.
            double targetHealth = Math.max(1.0, service.maxHealth(victim) - ((service.maxHealth(victim) - 1.0) * step / SEASONING_STEPS));
            victim.setHealth(Math.min(service.maxHealth(victim), targetHealth));
            // Food drops by 3 per step, giving 17, 14, 11, 8 and 5, with a floor of 1; saturation
            // is cleared each time.
            victim.setFoodLevel(Math.max(1, 20 - (step * 3)));
            victim.setSaturation(0f);
        }
    }

    private void throwSeasoning(Player victim, int step) {
        World world = room.center().getWorld();
        if (world == null) {
            return;
        }
        // The throw point moves 72° per step on a 3.4-block circle, so step 5 comes from the same
        // angle as a step 0 would.
        double angle = (Math.PI * 2.0 * step) / SEASONING_STEPS;
        Location source = SceneSupport.offset(room, Math.cos(angle) * 3.4, 1.4, Math.sin(angle) * 3.4);
        EntityType projectileType = step % 2 == 0 ? EntityType.SNOWBALL : EntityType.EGG;
        Entity projectile = world.spawnEntity(source, projectileType);
        SceneSupport.tag(service, session, projectile, victim);
        // The aim point is one block above the player's feet, and the normalized vector is scaled
        // to a speed of 0.55.
        Vector direction = victim.getLocation().add(0, 1, 0).toVector().subtract(source.toVector()).normalize().multiply(0.55);
        projectile.setVelocity(direction);
    }

    /**
     * The first configured session mob type is used, and the default is a villager when the list
     * is empty.
     */
    private EntityType chefType() {
        List<EntityType> types = session.mobTypes();
        return types.isEmpty() ? EntityType.VILLAGER : types.getFirst();
    }

    private void schedule(Runnable runnable, long delayTicks) {
        SceneSupport.schedule(service, session, runnable, delayTicks);
    }
}
