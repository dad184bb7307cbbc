/*
 * Runs a chained, tick-timed wrestling prank: a blackout, then a teleport into a freshly built
 * arena with a mob crowd and bell pulses, a slam onto the mat, a second blackout, and finally the
 * service's return. Each step schedules the next through SceneSupport with the shared service and
 * session, and advances the session phase through FIRST_KNOCKOUT, WRESTLING_RING, WRESTLING_SLAM
 * and FINAL_KNOCKOUT. Steps after start check that the victim is online; if not, they mark the
 * session as waiting for recovery and schedule nothing further. With defaults, the victim spends
 * 35 ticks, then durationTicks, then 40, then 35 before the return.
 */
package dev.thunder.minecraftplugins.justaprankbro;

import java.util.List;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.Particle;
import org.bukkit.Sound;
import org.bukkit.World;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;
import org.bukkit.entity.Player;

final class WrestlingScene implements PrankScene {
	/**
	 * Delay from the slam to the final blackout.
	 */
	private static final long SLAM_TICKS = 40L;
	/**
	 * Delay after each blackout before the next step runs; start and finish both use it.
	 */
	private static final long KNOCKOUT_TICKS = 35L;
	private static final long RETURN_DELAY_TICKS = 35L;

	private final PrankService service;
	private final PrankSession session;
	private final PrankSettings settings;
	private final TemporaryRoom room;
	/**
	 * Time the victim spends in the ring before the slam; the bell pulses are spread across this
	 * same span.
	 */
	private final long durationTicks;

	WrestlingScene(PrankService service, PrankSession session, PrankSettings settings, TemporaryRoom room, long durationTicks) {
		this.service = service;
		this.session = session;
		this.settings = settings;
		this.room = room;
		this.durationTicks = durationTicks;
	}

	@Override
	public void start(Player victim) {
		session.phase(PrankPhase.FIRST_KNOCKOUT);
		// The 70 passed here is longer than the 35-tick KNOCKOUT_TICKS delay before moveToRing
		// runs.
		SceneSupport.blackout(victim, 70L, Sound.BLOCK_ANVIL_LAND, Particle.SMOKE);
		schedule(() -> moveToRing(victim), KNOCKOUT_TICKS);
	}

	@Override
	public void panic(String reason) {
		// Pending tasks are cancelled first, so a queued slam, finish or bell pulse cannot fire
		// after the return.
		session.cancelTasks();
		service.returnAndFinish(session, reason);
	}

	private void moveToRing(Player victim) {
		if (!victim.isOnline()) {
			service.markRecoveryWaiting(session);
			return;
		}
		// The arena is built before the teleport so the ring floor exists where ringSpot places
		// the victim.
		buildArena();
		SceneSupport.teleport(victim, ringSpot());
		session.phase(PrankPhase.WRESTLING_RING);
		spawnWrestlers(victim);
		scheduleBellPulses(victim);
		victim.playSound(victim.getLocation(), Sound.BLOCK_BELL_USE, 1.0F, 0.8F);
		victim.getWorld().spawnParticle(Particle.FIREWORK, victim.getLocation().add(0, 1.0, 0),
				40, 0.9, 0.6, 0.9, 0.04);
		schedule(() -> slam(victim), durationTicks);
	}

	private void slam(Player victim) {
		if (!victim.isOnline()) {
			service.markRecoveryWaiting(session);
			return;
		}
		session.phase(PrankPhase.WRESTLING_SLAM);
		Location burst = victim.getLocation().clone().add(0, 0.9, 0);
		victim.getWorld().spawnParticle(Particle.CLOUD, burst, 70, 0.9, 0.35, 0.9, 0.03);
		victim.getWorld().spawnParticle(Particle.CRIT, burst, 42, 0.8, 0.4, 0.8, 0.03);
		victim.playSound(victim.getLocation(), Sound.ENTITY_PLAYER_ATTACK_CRIT, 0.8F, 0.75F);
		victim.playSound(victim.getLocation(), Sound.BLOCK_HEAVY_CORE_STEP, 1.0F, 0.55F);
		victim.playSound(victim.getLocation(), Sound.BLOCK_WOOL_HIT, 1.0F, 0.85F);
		// The mat spot is 7 blocks toward +Z at minY+2, just above the floor layer at baseY+1.
		SceneSupport.teleport(victim, matSpot());
		schedule(() -> finish(victim), SLAM_TICKS);
	}

	private void finish(Player victim) {
		if (!victim.isOnline()) {
			service.markRecoveryWaiting(session);
			return;
		}
		session.phase(PrankPhase.FINAL_KNOCKOUT);
		SceneSupport.blackout(victim, 70L, Sound.BLOCK_ANVIL_LAND, Particle.SMOKE);
		schedule(() -> service.returnAndFinish(session, "completed"), KNOCKOUT_TICKS);
	}

	private void buildArena() {
		World world = room.center().getWorld();
		if (world == null) {
			return;
		}
		int baseY = room.bounds().minY();
		int ceilingY = room.bounds().maxY();
		int centerX = room.center().getBlockX();
		int centerZ = room.center().getBlockZ();

		// Later fills overwrite earlier ones, so order matters: this 21x21 gray floor keeps only
		// its outer band once the black 13x13 fill below covers its middle.
		SceneSupport.fill(world, centerX - 10, baseY + 1, centerZ - 10, centerX + 10, baseY + 1, centerZ + 10,
				Material.GRAY_CONCRETE);
		// White wool, then a larger red square, then white wool again leaves a one-block red
		// border at offset 5 around a 9x9 white mat.
		SceneSupport.fill(world, centerX - 4, baseY + 2, centerZ - 4, centerX + 4, baseY + 2, centerZ + 4,
				Material.WHITE_WOOL);
		SceneSupport.fill(world, centerX - 5, baseY + 2, centerZ - 5, centerX + 5, baseY + 2, centerZ + 5,
				Material.RED_CONCRETE);
		SceneSupport.fill(world, centerX - 4, baseY + 2, centerZ - 4, centerX + 4, baseY + 2, centerZ + 4,
				Material.WHITE_WOOL);
		SceneSupport.fill(world, centerX - 6, baseY + 1, centerZ - 6, centerX + 6, baseY + 1, centerZ + 6,
				Material.BLACK_CONCRETE);

		// Corner posts at the four red-border corners, three blocks tall from baseY+3 to baseY+5.
		for (int y = baseY + 3; y <= baseY + 5; y += 1) {
			SceneSupport.set(world, centerX - 5, y, centerZ - 5, Material.WHITE_CONCRETE);
			SceneSupport.set(world, centerX + 5, y, centerZ - 5, Material.WHITE_CONCRETE);
			SceneSupport.set(world, centerX - 5, y, centerZ + 5, Material.WHITE_CONCRETE);
			SceneSupport.set(world, centerX + 5, y, centerZ + 5, Material.WHITE_CONCRETE);
		}
		// Two rows of bars at baseY+4 and baseY+5 join the posts along the Z=±5 sides; the next
		// loop does the X=±5 sides.
		for (int x = centerX - 4; x <= centerX + 4; x++) {
			SceneSupport.set(world, x, baseY + 4, centerZ - 5, Material.IRON_BARS);
			SceneSupport.set(world, x, baseY + 4, centerZ + 5, Material.IRON_BARS);
			SceneSupport.set(world, x, baseY + 5, centerZ - 5, Material.IRON_BARS);
			SceneSupport.set(world, x, baseY + 5, centerZ + 5, Material.IRON_BARS);
		}
		for (int z = centerZ - 4; z <= centerZ + 4; z++) {
			SceneSupport.set(world, centerX - 5, baseY + 4, z, Material.IRON_BARS);
			SceneSupport.set(world, centerX + 5, baseY + 4, z, Material.IRON_BARS);
			SceneSupport.set(world, centerX - 5, baseY + 5, z, Material.IRON_BARS);
			SceneSupport.set(world, centerX + 5, baseY + 5, z, Material.IRON_BARS);
		}

		// Four 3-wide, 5-deep, 3-high gray wool stands sit in the corners between offsets 7 and 9;
		// crowdSpot puts the first four crowd members on their tops.
		SceneSupport.fill(world, centerX - 9, baseY + 2, centerZ - 9, centerX - 7, baseY + 4, centerZ - 5,
				Material.GRAY_WOOL);
		SceneSupport.fill(world, centerX + 7, baseY + 2, centerZ - 9, centerX + 9, baseY + 4, centerZ - 5,
				Material.GRAY_WOOL);
		SceneSupport.fill(world, centerX - 9, baseY + 2, centerZ + 5, centerX - 7, baseY + 4, centerZ + 9,
				Material.GRAY_WOOL);
		SceneSupport.fill(world, centerX + 7, baseY + 2, centerZ + 5, centerX + 9, baseY + 4, centerZ + 9,
				Material.GRAY_WOOL);

		// The Z=±10 walls rise to baseY+6, while the X=±10 fills cover only the baseY+1 layer.
		SceneSupport.fill(world, centerX - 10, baseY + 1, centerZ - 10, centerX + 10, baseY + 6, centerZ - 10,
				Material.BLACK_CONCRETE);
		SceneSupport.fill(world, centerX - 10, baseY + 1, centerZ + 10, centerX + 10, baseY + 6, centerZ + 10,
				Material.BLACK_CONCRETE);
		SceneSupport.fill(world, centerX - 10, baseY + 1, centerZ - 10, centerX - 10, baseY + 1, centerZ + 10,
				Material.BLACK_CONCRETE);
		SceneSupport.fill(world, centerX + 10, baseY + 1, centerZ - 10, centerX + 10, baseY + 1, centerZ + 10,
				Material.BLACK_CONCRETE);

		SceneSupport.fill(world, centerX - 8, baseY + 2, centerZ - 10, centerX - 6, baseY + 4, centerZ - 10,
				Material.LIGHT_BLUE_CONCRETE);
		SceneSupport.fill(world, centerX + 6, baseY + 2, centerZ - 10, centerX + 8, baseY + 4, centerZ - 10,
				Material.MAGENTA_CONCRETE);
		SceneSupport.fill(world, centerX - 3, baseY + 2, centerZ + 9, centerX + 3, baseY + 4, centerZ + 9,
				Material.BLACK_CONCRETE);

		// X steps by 3 from -6 to +6, giving 5 columns times 3 rows, or 15 sea lanterns one block
		// under the ceiling.
		for (int x = centerX - 6; x <= centerX + 6; x += 3) {
			SceneSupport.set(world, x, ceilingY - 1, centerZ - 7, Material.SEA_LANTERN);
			SceneSupport.set(world, x, ceilingY - 1, centerZ, Material.SEA_LANTERN);
			SceneSupport.set(world, x, ceilingY - 1, centerZ + 7, Material.SEA_LANTERN);
		}
		SceneSupport.fill(world, centerX - 10, ceilingY, centerZ - 10, centerX + 10, ceilingY, centerZ + 10,
				Material.BLACK_CONCRETE);
	}

	private void spawnWrestlers(Player victim) {
		World world = room.center().getWorld();
		if (world == null) {
			return;
		}
		// Every crowd member is placed by crowdSpot and turned toward the ring spot before
		// spawning.
		int crowdCount = settings.wrestling().crowdCount();
		for (int i = 0; i < crowdCount; i++) {
			Location location = crowdSpot(i, crowdCount);
			SceneSupport.face(location, ringSpot());
			LivingEntity wrestler = SceneSupport.spawnMob(service, session, world, location, wrestlerType(), victim,
					false, false, "Wrestling crowd");
			wrestler.setGlowing(false);
		}
	}

	private void scheduleBellPulses(Player victim) {
		int pulses = settings.wrestling().bellPulses();
		for (int pulse = 1; pulse <= pulses; pulse++) {
			int currentPulse = pulse;
			// Pulse k fires at durationTicks*k/(pulses+1), at least 1 tick; with 200 ticks and 3
			// pulses that gives 50, 100 and 150, all before the slam at 200. The inner max keeps
			// the divisor non-zero.
			schedule(() -> bellPulse(victim, currentPulse), Math.max(1L, durationTicks * pulse / Math.max(1, pulses + 1)));
		}
	}

	private void bellPulse(Player victim, int pulse) {
		// A pulse that outlives the victim's protected state or connection does nothing.
		if (!victim.isOnline() || !service.isProtectedVictim(victim.getUniqueId())) {
			return;
		}
		World world = room.center().getWorld();
		if (world == null) {
			return;
		}
		// Odd pulses use sea lantern and even pulses glowstone; the four positions match the outer
		// corner lanterns that buildArena places.
		Material light = pulse % 2 == 0 ? Material.GLOWSTONE : Material.SEA_LANTERN;
		int y = room.bounds().maxY() - 1;
		int centerX = room.center().getBlockX();
		int centerZ = room.center().getBlockZ();
		SceneSupport.set(world, centerX - 6, y, centerZ - 7, light);
		SceneSupport.set(world, centerX + 6, y, centerZ - 7, light);
		SceneSupport.set(world, centerX - 6, y, centerZ + 7, light);
		SceneSupport.set(world, centerX + 6, y, centerZ + 7, light);
		// Pitch rises 0.06 per pulse, so pulse 1 plays at 0.86 and pulse 3 at 0.98.
		victim.playSound(victim.getLocation(), Sound.BLOCK_BELL_USE, 0.85F, 0.8F + pulse * 0.06F);
		victim.getWorld().spawnParticle(Particle.FIREWORK, victim.getLocation().add(0, 1.0, 0),
				24, 0.8, 0.5, 0.8, 0.03);
	}

	private Location ringSpot() {
		Location location = room.center().clone();
		// At minY+3 the feet rest on the mat at baseY+2. Yaw 180 faces toward -Z.
		location.setY(room.bounds().minY() + 3.0);
		location.setYaw(180.0F);
		return location;
	}

	private Location matSpot() {
		Location location = room.center().clone().add(0, 0, 7);
		location.setY(room.bounds().minY() + 2.0);
		// Yaw 0 faces toward +Z.
		location.setYaw(0.0F);
		return location;
	}

	private Location crowdSpot(int index, int crowdCount) {
		double[][] offsets = new double[][] {
				{-8, -7}, {8, -7}, {-8, 7}, {8, 7},
				{-8, 0}, {8, 0}, {-4, -8}, {4, -8}
		};
		// The slot cycles over min(crowdCount, 8) spots. For example, 10 mobs use slots 0 to 7 and
		// then 0 and 1 again, while 3 mobs use slots 0, 1 and 2. The outer max avoids modulo by
		// zero.
		int slot = index % Math.max(1, Math.min(crowdCount, offsets.length));
		double[] offset = offsets[slot];
		Location location = room.center().clone().add(offset[0], 0, offset[1]);
		// The first four spots sit over the gray wool stands (top at baseY+4), so those feet go
		// at minY+5. The rest stand on the floor at baseY+1.
		location.setY(room.bounds().minY() + (slot < 4 ? 5.0 : 2.0));
		return location;
	}

	private EntityType wrestlerType() {
		List<EntityType> types = session.mobTypes();
		// The first configured mob type is used for the whole crowd, with villager as the fallback
		// when the session lists none.
		return types.isEmpty() ? EntityType.VILLAGER : types.getFirst();
	}

	private void schedule(Runnable runnable, long delayTicks) {
		SceneSupport.schedule(service, session, runnable, delayTicks);
	}
}
