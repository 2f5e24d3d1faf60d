/*
 * Checks single rules by calling the canvas's private methods through Game.call while the loop is
 * frozen with no NPC, so each call's effect on fields is seen alone. frozenPlay fixes the player,
 * facing and camera at known numbers, and each test then places fish, pickups, power or the camera
 * exactly and compares the resulting fields. The state that follows a call is only reached through
 * the loop, so a test thaws the game and waits for that screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.After;
import org.junit.Test;

/**
 * The rules the features rest on, checked on the live game in play while its loop is frozen, so that
 * each step is the game's own method called once.
 */
public class RulesTest {
	/**
	 * The game under test; null until a test launches one.
	 */
	private Game g;

	@After
	public void stop() throws Exception {
		if (g != null) {
			g.stop();
		}
	}

	/** Starts play with the player's fish at 500, 96 facing right, on a map with no NPC. */
	private void frozenPlay() throws Exception {
		g = new Game().play();
		g.freeze(true);
		Game.set(g.player, "x", 500);
		Game.set(g.player, "y", 96);
		Game.set(g.player, "facing", 0);
		// Camera 400 puts the fish 100 px from the screen's left edge.
		Game.set(g.canvas, "cameraX", 400);
	}

	private boolean bites(Object sprite, Object other) throws Exception {
		// The first sprite tries to bite the second; the result is checkCollision's.
		return (Boolean) g.call("checkCollision", sprite, other);
	}

	@Test
	public void eatingNeedsNoHigherLevelInTheFrontHalf() throws Exception {
		frozenPlay();
		// A kind-12 fish 10 px ahead and 5 px down is eaten at once, scoring 20.
		assertTrue(bites(g.player, g.fish(12, 510, 101, 0)));
		assertEquals(20, g.p("score"));
		// Eight pixels behind, the same fish is safe while the player faces right, and is eaten
		// once it faces left.
		Object behind = g.fish(12, 492, 101, 0);
		assertFalse(bites(g.player, behind));
		Game.set(g.player, "facing", 1);
		assertTrue(bites(g.player, behind));
		// A kind-13 fish at the same range is not eaten, and the score stays at 40.
		assertFalse(bites(g.player, g.fish(13, 490, 96, 0)));
		assertEquals(40, g.p("score"));
		Object big = g.fish(15, 600, 96, 0);
		Object small = g.fish(12, 660, 100, 0);
		bites(big, small);
		assertFalse(g.list("fishList").contains(small));
		assertTrue(g.list("fishList").contains(big));
		// Three kind-12 fish raised the count from 99 to 102, and all three were eaten, so 99
		// shows each eaten fish is taken off its count.
		assertEquals(99, ((int[]) Game.get(g.canvas, "stageSpawnCounts"))[12]);
	}

	@Test
	public void bitesDamageByDivisorThenInvulnerabilityThenLives() throws Exception {
		frozenPlay();
		// For a kind-4 fish a shark's bite takes 30 health, from 100 to 70, and starts a 50-frame
		// timer.
		Game.set(g.player, "kind", 4);
		Object shark = g.sprite(15, 0, 0, 0);
		g.call("resolveCollision", shark, g.player);
		assertEquals(70, g.p("health"));
		assertEquals(50, g.p("timer"));
		// An immediate second bite does nothing while the timer runs.
		g.call("resolveCollision", shark, g.player);
		assertEquals(70, g.p("health"));
		Game.set(g.player, "timer", 0);
		// With the timer at 0, two fish updates are needed to return the player's state to 0.
		g.call("updateFish");
		g.call("updateFish");
		assertEquals(0, g.p("state"));
		Game.set(g.player, "health", 30);
		// A 30-point bite at 30 health leaves nothing, so the screen turns to DYING and respawn
		// costs a life: 3 to 2, health back to 100.
		g.call("resolveCollision", shark, g.player);
		assertEquals(Game.DYING, g.state());
		g.thaw();
		g.waitFor(Game.RESPAWN);
		g.waitFor(Game.PLAY);
		assertEquals(2, g.p("lives"));
		assertEquals(100, g.p("health"));
		g.freeze(true);
		Game.set(g.player, "lives", 0);
		Game.set(g.player, "state", 0);
		Game.set(g.player, "health", 1);
		// With no lives left the bite ends the game, and the stage saved is 0.
		g.call("resolveCollision", shark, g.player);
		g.thaw();
		g.waitFor(Game.GAME_OVER);
		g.waitFor(Game.TITLE);
		assertEquals(0, Game.saved());
	}

	@Test
	public void pickupsTakeEffectUpToTheirCapsButNotWhenFull() throws Exception {
		frozenPlay();
		Game.set(g.player, "health", 20);
		Game.set(g.player, "power", 80);
		// Health 20 + 50 = 70, and power 80 is capped at 100.
		g.call("applyPickup", g.player, g.sprite(27, 0, 0, 0));
		g.call("applyPickup", g.player, g.sprite(28, 0, 0, 0));
		assertEquals(70, g.p("health"));
		assertEquals(100, g.p("power"));
		// A second health pickup at 70 is capped at 100, not 120.
		g.call("applyPickup", g.player, g.sprite(27, 0, 0, 0));
		assertEquals(100, g.p("health"));
		Game.set(g.player, "state", 12);
		// While the fish is full, state 12, the life pickup has no effect.
		g.call("applyPickup", g.player, g.sprite(26, 0, 0, 0));
		assertEquals(3, g.p("lives"));
		Game.set(g.player, "state", 0);
		g.fish(12, 500, 200, 0);
		g.fish(15, 600, 150, 0);
		// Kind 25 with two NPCs present opens BOSS; after it the sea is empty and the score has
		// reached 60.
		g.call("applyPickup", g.player, g.sprite(25, 0, 0, 0));
		assertEquals(Game.BOSS, g.state());
		g.thaw();
		g.waitFor(Game.PLAY);
		assertEquals(60, g.p("score"));
		assertTrue(g.list("fishList").isEmpty());
	}

	@Test
	public void yellowFishDropPickupsAndPearlsGrowBackInClosedShells() throws Exception {
		frozenPlay();
		Vector effects = g.list("effects");
		Object pearl = effects.elementAt(0);
		Object shell = Game.get(pearl, "next");
		// Keeps only the pearl and its shell.
		effects.setSize(2);
		boolean[] dropped = new boolean[29];
		Object yellow = g.sprite(24, 0, 0, 0);
		// Drops are random, so 400 drops make it all but certain that every kind from 25 to 28
		// appears.
		for (int i = 0; i < 400; i++) {
			g.call("spawnEffects", yellow);
		}
		for (int i = 2; i < effects.size(); i++) {
			dropped[(Integer) Game.get(effects.elementAt(i), "kind")] = true;
		}
		assertTrue(dropped[25] && dropped[26] && dropped[27] && dropped[28]);
		effects.setSize(2);
		// Places the fish beside the pearl.
		Game.set(g.player, "x", 97);
		Game.set(g.player, "y", 283);
		g.call("updateEffects");
		assertEquals(1, Game.get(pearl, "animation"));
		// Shell frame 1 lets the pearl be taken once; later updates leave it taken.
		Game.set(shell, "frame", 1);
		g.call("updateEffects");
		assertEquals(0, Game.get(pearl, "animation"));
		g.call("updateEffects");
		assertEquals(0, Game.get(pearl, "animation"));
		Game.set(shell, "frame", 0);
		// With the shell closed the pearl grows back within at most 5000 updates, and the single
		// taking has scored 20.
		for (int i = 0; i < 5000 && Game.get(pearl, "animation").equals(0); i++) {
			g.call("updateEffects");
		}
		assertEquals(1, Game.get(pearl, "animation"));
		assertEquals(20, g.p("score"));
	}

	@Test
	public void movingStepsByPowerDrainsAfterTheGraceAndPowerGrowsBack() throws Exception {
		frozenPlay();
		Game.set(g.player, "power", 50);
		// A deadline a minute ahead keeps power from draining.
		Game.set(g.canvas, "drainDeadline", System.currentTimeMillis() + 60000);
		// Direction 8 moves down; at power 50 the step is 6 px, 96 to 102.
		g.call("handleMove", 8);
		assertEquals(102, g.p("y"));
		assertEquals(50, g.p("power"));
		Game.set(g.canvas, "drainDeadline", 0L);
		// Past the deadline, each move costs 2 power.
		g.call("handleMove", 8);
		assertEquals(48, g.p("power"));
		Game.set(g.player, "power", 0);
		g.call("handleMove", 8);
		// At power 0 the fish is expected to reach 108.
		assertEquals(108, g.p("y"));
		Game.set(g.canvas, "nextGrowTime", 0L);
		// Two updates yield only one point of power.
		g.call("updateGameplay");
		g.call("updateGameplay");
		assertEquals(1, g.p("power"));
	}

	/** Sets the fish and camera, moves one full-power (9 px) step and returns x, y and camera x. */
	private String move(int direction, int x, int y, int cameraX) throws Exception {
		Game.set(g.player, "x", x);
		Game.set(g.player, "y", y);
		// Full power gives the 9 px step the expected strings rely on.
		Game.set(g.player, "power", 100);
		Game.set(g.canvas, "cameraX", cameraX);
		g.call("handleMove", direction);
		return g.p("x") + "," + g.p("y") + "," + g.of("cameraX");
	}

	@Test
	public void mapEdgesStopTheFishAndTheCameraStaysOnTheMap() throws Exception {
		frozenPlay();
		Game.set(g.canvas, "drainDeadline", System.currentTimeMillis() + 60000);
		// Direction 4 is left and 6 right: at x 0 the fish holds its place but turns to face left.
		assertEquals("0,50,0", move(4, 0, 50, 0));
		assertEquals(1, g.p("facing"));
		// At 1413 right is blocked, and at y 0 and 295 up and down are blocked.
		assertEquals("1413,50,1200", move(6, 1413, 50, 1200));
		assertEquals("10,0,0", move(2, 10, 0, 0));
		assertEquals("10,295,0", move(8, 10, 295, 0));
		// Moving right from 100 to 109 drags the camera from 0 to 9, keeping the fish 100 px in;
		// with the camera at 1195 the camera holds.
		assertEquals("109,50,9", move(6, 100, 50, 0));
		assertEquals("1309,50,1195", move(6, 1300, 50, 1195));
		// Moving left from 150 to 141 pulls the camera from 100 to 91; at 10 the fish reaches 1
		// while the camera stays at 5.
		assertEquals("141,50,91", move(4, 150, 50, 100));
		assertEquals("1,50,5", move(4, 10, 50, 5));
	}

	@Test
	public void fishSpawnBySegmentFleeOnStageOneAndChargeOnStageTwo() throws Exception {
		frozenPlay();
		java.util.Arrays.fill((int[]) Game.get(g.canvas, "stageSpawnCounts"), 0);
		// With counts zeroed and the camera at 400, two spawns add these four kinds in this order.
		g.call("spawnEnemies");
		g.call("spawnEnemies");
		String kinds = "";
		for (Object fish : g.list("fishList")) {
			kinds += Game.get(fish, "kind") + " ";
		}
		assertEquals("15 18 22 14 ", kinds);
		g.list("fishList").removeAllElements();
		Game.set(g.canvas, "stage", 1);
		Object prey = g.fish(12, 480, 96, 0);
		// On stage 1, prey just left of the player turns to face left and swims away.
		g.call("updateFish");
		assertEquals(1, Game.get(prey, "facing"));
		assertTrue((Integer) Game.get(prey, "x") < 480);
		g.list("fishList").removeAllElements();
		Game.set(g.canvas, "stage", 2);
		Object shark = g.fish(15, 530, 90, 1);
		Game.set(shark, "power", 2);
		// On stage 2 the shark is reset to 530 each try, because it closes 5 px toward the player
		// only on some updates.
		for (int i = 0; i < 300 && !Game.get(shark, "x").equals(525); i++) {
			Game.set(shark, "x", 530);
			g.call("updateFish");
		}
		assertEquals(525, Game.get(shark, "x"));
	}

	@Test
	public void theStageIsSavedAsOneRecordAndReadBack() throws Exception {
		g = new Game();
		g.waitFor(Game.TITLE);
		Game.set(g.canvas, "stage", 2);
		// Two saves must leave a single record holding the last stage, 1.
		g.call("saveProgress");
		Game.set(g.canvas, "stage", 1);
		g.call("saveProgress");
		assertEquals(1, Game.saved());
		Game.set(g.canvas, "stage", 0);
		// Reading it back restores stage 1 and sets hasSave.
		g.call("readSaveRecord");
		assertEquals(1, g.of("stage"));
		assertEquals(1, g.of("hasSave"));
	}
}
