/*
 * Drives the game end to end through Game: each test launches FiMidlet headless, waits on screen
 * states and frames, presses device key codes, then checks canvas fields, back-buffer pixels, the
 * music player's state and the saved record. Several tests freeze the loop to place fish or set
 * fields from the test thread, then thaw it so the game's next frames act on them. Every test
 * keeps its Game in g so the shared teardown can end the worker thread whatever the outcome.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** One test for each feature the game offers, run in MicroEmulator's headless host. */
public class FeaturesTest {
	/**
	 * The running game; set to null by a test that has already ended the MIDlet itself.
	 */
	private Game g;

	@After
	public void stop() throws Exception {
		// Without stop the game's worker thread would keep running into the next test; the null
		// check skips tests that cleared g.
		if (g != null) {
			g.stop();
		}
	}

	@Test
	public void launchShowsTwoSplashScreensThenTheTitle() throws Exception {
		// The clock starts before launch, so the 1500 and 3000 ms bounds require the two splash
		// screens together to last at least three seconds.
		long start = System.currentTimeMillis();
		g = new Game();
		g.frames(2);
		assertSame(g.canvas, Display.getDisplay((MIDlet) g.midlet).getCurrent());
		assertEquals(Game.SPLASH, g.state());
		// Drawing is checked by colour alone: the splash must fill the centre with the flat colour
		// of its placeholder image.
		assertEquals(Game.colour("bbs.png"), g.pixel(120, 160));
		g.waitFor(Game.SPLASH2);
		assertTrue(System.currentTimeMillis() - start >= 1500);
		g.waitFor(Game.TITLE);
		assertTrue(System.currentTimeMillis() - start >= 3000);
		g.frames(2);
		assertEquals(Game.colour("main1.png"), g.pixel(5, 5));
	}

	@Test
	public void titleMenuMovesHeldAtBothEndsAndPicks() throws Exception {
		g = new Game();
		g.waitFor(Game.TITLE);
		// UP on the first entry leaves the index at 0, and six DOWN presses from 0 stop at 5, so
		// the cursor holds at both ends instead of wrapping.
		g.press(Game.UP);
		assertEquals(0, g.of("menuIndex"));
		for (int i = 0; i < 6; i++) {
			g.press(Game.DOWN);
		}
		assertEquals(5, g.of("menuIndex"));
		// From 5, the digit keys move up twice and down once, giving 4; '5' then picks that entry,
		// which opens About.
		g.press('2');
		g.press('2');
		g.press('8');
		assertEquals(4, g.of("menuIndex"));
		g.press('5');
		g.waitFor(Game.ABOUT);
	}

	@Test
	public void newGameStoryScrollsToFishSelect() throws Exception {
		g = new Game();
		g.waitFor(Game.TITLE);
		g.press(Game.FIRE);
		g.waitFor(Game.STORY);
		int y = g.of("textY");
		g.frames(3);
		// The text's top must fall within three frames, showing the story scrolls upward.
		assertTrue(g.of("textY") < y);
		g.freeze(false);
		// Set while frozen so the loop cannot move it in between; the bottom of the text then sits
		// at 280, which the test expects to end the story and open fish select.
		Game.set(g.canvas, "textY", 280 - g.of("textHeight"));
		g.thaw();
		g.waitFor(Game.SELECT);
		assertEquals(0, g.of("stage"));
		assertEquals(3, g.of("selectedFish"));
	}

	@Test
	public void storyPickedJustBeforeTheGameIsHiddenPlaysOnReturn() throws Exception {
		g = new Game();
		g.waitFor(Game.TITLE);
		// Freezing first makes the FIRE press land while the loop is not updating; the Form then
		// hides the canvas before the key is released.
		g.freeze(false);
		g.keyDown(Game.FIRE);
		Display display = Display.getDisplay((MIDlet) g.midlet);
		display.setCurrent(new Form("call"));
		g.frames(2);
		g.keyUp(Game.FIRE);
		g.thaw();
		g.frames(3);
		// After the canvas returns, the story must be current with textY between 60 and 80, so the
		// pick made before hiding still takes effect and scrolling has only just begun.
		display.setCurrent((javax.microedition.lcdui.Displayable) g.canvas);
		g.frames(3);
		assertEquals(Game.STORY, g.state());
		assertTrue(g.of("textY") < 80 && g.of("textY") > 60);
	}

	@Test
	public void fishSelectStepsLoadsAndStartsPlayWithMusic() throws Exception {
		g = new Game();
		g.select();
		// LEFT at 3 leaves 3, so 3 is the low end of the choices.
		g.press(Game.LEFT);
		assertEquals(3, g.of("selectedFish"));
		g.press(Game.RIGHT);
		g.press('6');
		g.press(Game.RIGHT);
		// With steps of 4, as the '4' press from 11 back to 7 shows, three right moves from 3 give
		// 7, 11, then a held 11 at the high end.
		assertEquals(11, g.of("selectedFish"));
		g.press('4');
		assertEquals(7, g.of("selectedFish"));
		g.press(Game.LEFT_SOFT);
		g.waitFor(Game.LOADING);
		// Busy-waits until loading passes 40 so the pixel check samples the screen mid-load;
		// progress ends at 132 once play begins.
		while (g.of("loadProgress") < 40) {
			Thread.sleep(5);
		}
		assertEquals(0x80B400, g.pixel(23, 299));
		g.waitFor(Game.PLAY);
		assertEquals(132, g.of("loadProgress"));
		// Fish 7 chosen at select yields a player of kind 4.
		assertEquals(4, Game.get(Game.get(g.canvas, "player"), "kind"));
		assertEquals(Player.STARTED, g.music());
		g.frames(2);
		assertEquals(Game.colour("map0.png"), g.pixel(200, 200));
	}

	@Test
	public void swimmingMovesFollowsDrainsAndRegrowsPower() throws Exception {
		g = new Game().play();
		// Freezing with calm clears every NPC and fills the spawn counts, and the immediate thaw
		// resumes play with an empty sea.
		g.freeze(true);
		g.thaw();
		g.keyDown(Game.RIGHT);
		Thread.sleep(1600);
		g.keyUp(Game.RIGHT);
		g.frames(1);
		// screenX is the fish's position on screen: the camera must have scrolled, yet keep the
		// fish between 80 and 99 px from the left.
		int screenX = g.p("x") - g.of("cameraX");
		assertTrue(g.of("cameraX") > 0);
		assertTrue(screenX >= 80 && screenX < 100);
		int power = g.p("power");
		assertTrue(power < 100);
		// Resting 1.2 s must bring back some of the power spent while swimming.
		Thread.sleep(1200);
		assertTrue(g.p("power") > power);
	}

	@Test
	public void eatingAFishScoresAndGrows() throws Exception {
		g = new Game().play();
		g.freeze(true);
		Game.set(g.player, "facing", 0);
		// Facing right with a kind-12 fish placed 10 px ahead and experience 99, one meal is
		// expected to reach the next level: score 20, kind 1, experience reset to 0.
		Game.set(g.player, "experience", 99);
		Object fish = g.fish(12, g.p("x") + 10, g.p("y") + 5, 1);
		g.thaw();
		g.frames(2);
		assertFalse(g.list("fishList").contains(fish));
		assertEquals(20, g.p("score"));
		assertEquals(1, g.p("kind"));
		assertEquals(0, g.p("experience"));
	}

	@Test
	public void aBiggerFishBitesFlashesAndLeavesTheFishInvulnerable() throws Exception {
		g = new Game().play();
		g.freeze(true);
		// The kind-15 fish overlaps the player, 4 px left and 1 px up.
		g.fish(15, g.p("x") - 4, g.p("y") - 1, 1);
		g.thaw();
		long end = System.currentTimeMillis() + 1000;
		// Spins for up to a second until the centre pixel turns pure red, the bite's flash.
		while (g.pixel(120, 160) != 0xff0000) {
			assertTrue(System.currentTimeMillis() < end);
		}
		assertEquals(40, g.p("health"));
		assertEquals(11, g.p("state"));
		// Five more frames with the biter still overlapping leave health at 40 and the timer below
		// 50, so no further bite lands.
		g.frames(5);
		assertEquals(40, g.p("health"));
		assertTrue(g.p("timer") < 50);
	}

	@Test
	public void pickupsAndPearlsAreCollected() throws Exception {
		g = new Game().play();
		g.freeze(true);
		Game.set(g.player, "facing", 0);
		// The life pickup goes into effects, not fishList, 15 px ahead of the fish; collecting it
		// must raise lives to 4.
		Object life = g.sprite(26, g.p("x") + 15, g.p("y") + 4, 0);
		g.list("effects").addElement(life);
		// Effect 0 is a pearl whose next is its shell; shell frame 1 with a long timer puts the
		// shell in the state the test needs for its pearl to be taken.
		Object pearl = g.list("effects").elementAt(0);
		Object shell = Game.get(pearl, "next");
		Game.set(shell, "frame", 1);
		Game.set(shell, "timer", 1000);
		g.thaw();
		g.frames(2);
		assertEquals(4, g.p("lives"));
		assertFalse(g.list("effects").contains(life));
		g.freeze(false);
		// The fish is placed 14 px left of and 4 px above the pearl; taking it scores 20 and sets
		// its animation to 0.
		Game.set(g.player, "x", (Integer) Game.get(pearl, "x") - 14);
		Game.set(g.player, "y", (Integer) Game.get(pearl, "y") - 4);
		g.thaw();
		g.frames(2);
		assertEquals(20, g.p("score"));
		assertEquals(0, Game.get(pearl, "animation"));
	}

	@Test
	public void scoreBuysTheFishOutOfFullAndRefillsPower() throws Exception {
		g = new Game().play();
		g.freeze(true);
		// State 12 with animation 6 marks the fish as full; '1' is expected to cost 300, freeing
		// it and leaving 400 - 300 = 100.
		Game.set(g.player, "score", 400);
		Game.set(g.player, "state", 12);
		Game.set(g.player, "animation", 6);
		g.thaw();
		g.press('1');
		assertEquals(0, g.p("state"));
		assertEquals(100, g.p("score"));
		g.freeze(false);
		// '3' is expected to refill power to 100 for 300, so 301 leaves 1.
		Game.set(g.player, "score", 301);
		Game.set(g.player, "power", 10);
		g.thaw();
		g.press('3');
		assertEquals(100, g.p("power"));
		assertEquals(1, g.p("score"));
	}

	@Test
	public void clearingStagesShowsPassThenWinnerAndSaves() throws Exception {
		g = new Game().play();
		// Clearing stage 0 shows PASS, then select for stage 1.
		eatAtTopLevel();
		g.waitFor(Game.PASS);
		g.frames(2);
		assertEquals(0x004E9D, g.pixel(120, 127));
		g.waitFor(Game.SELECT);
		assertEquals(1, g.of("stage"));
		g.press(Game.FIRE);
		g.waitFor(Game.PLAY);
		g.freeze(false);
		// Jumping straight to stage 2 makes the next clear the last one, leading to WINNER, then
		// the title, with 2 saved.
		Game.set(g.canvas, "stage", 2);
		eatAtTopLevel();
		g.waitFor(Game.WINNER);
		g.waitFor(Game.TITLE);
		assertEquals(2, Game.saved());
	}

	/**
	 * Feeds a kind-3 fish at experience 1099 a kind-12 fish 20 px ahead, which the tests expect to
	 * clear the stage.
	 */
	private void eatAtTopLevel() throws Exception {
		g.freeze(true);
		Game.set(g.player, "facing", 0);
		Game.set(g.player, "kind", 3);
		Game.set(g.player, "experience", 1099);
		g.fish(12, g.p("x") + 20, g.p("y") + 10, 1);
		g.thaw();
	}

	@Test
	public void pauseStopsAndResumesMusicAndReturnSaves() throws Exception {
		g = new Game().play();
		// LEFT_SOFT pauses and stops the music; FIRE resumes both.
		g.press(Game.LEFT_SOFT);
		assertEquals(Game.PAUSE, g.state());
		assertNotEquals(Player.STARTED, g.music());
		g.press(Game.FIRE);
		assertEquals(Game.PLAY, g.state());
		assertEquals(Player.STARTED, g.music());
		Display display = Display.getDisplay((MIDlet) g.midlet);
		// Hiding the canvas during play must pause the game and its music without any key.
		display.setCurrent(new Form("call"));
		g.waitFor(Game.PAUSE);
		assertNotEquals(Player.STARTED, g.music());
		display.setCurrent((javax.microedition.lcdui.Displayable) g.canvas);
		// The third pause entry returns to the title and saves stage 0.
		g.pick(3);
		assertEquals(Game.TITLE, g.state());
		assertEquals(0, Game.saved());
	}

	@Test
	public void continueOpensTheSavedStageOrNoData() throws Exception {
		g = new Game();
		g.waitFor(Game.TITLE);
		// With the in-memory store still empty, Continue opens NO_DATA.
		g.pick(1);
		assertEquals(Game.NO_DATA, g.state());
		g.press(Game.LEFT_SOFT);
		assertEquals(Game.TITLE, g.state());
		// A single record holding 1 stands for a save at stage 1; FIRE, with the cursor still on
		// Continue, then opens select at that stage and play draws map1.
		RecordStore rs = RecordStore.openRecordStore("fish", true);
		rs.addRecord(new byte[] { 1 }, 0, 1);
		rs.closeRecordStore();
		g.press(Game.FIRE);
		assertEquals(Game.SELECT, g.state());
		assertEquals(1, g.of("stage"));
		g.press(Game.FIRE);
		g.waitFor(Game.PLAY);
		g.frames(2);
		assertEquals(Game.colour("map1.png"), g.pixel(200, 200));
	}

	@Test
	public void soundOffKeepsMusicSilentUntilTurnedOn() throws Exception {
		g = new Game();
		g.waitFor(Game.TITLE);
		// The sound screen's second entry is expected to turn music off; two UP presses move the
		// cursor from 2 back to Start for play().
		g.pick(2);
		assertEquals(Game.SOUND, g.state());
		g.pick(1);
		assertEquals(Game.TITLE, g.state());
		g.press(Game.UP);
		g.press(Game.UP);
		g.play();
		assertNotEquals(Player.STARTED, g.music());
		g.press(Game.LEFT_SOFT);
		g.pick(1);
		assertEquals(Game.PAUSE_SOUND, g.state());
		// Two picks, each one entry up, must end back in play with the music started again.
		g.pick(-1);
		g.pick(-1);
		assertEquals(Game.PLAY, g.state());
		assertEquals(Player.STARTED, g.music());
	}

	@Test
	public void helpReturnsToWhereItCameFrom() throws Exception {
		g = new Game();
		g.waitFor(Game.TITLE);
		g.pick(3);
		assertEquals(Game.HELP, g.state());
		assertEquals(Game.colour("help.png"), g.pixel(40, 70));
		g.press(Game.RIGHT_SOFT);
		assertEquals(Game.TITLE, g.state());
		// Three UP presses move the cursor from Help back to Start.
		for (int i = 0; i < 3; i++) {
			g.press(Game.UP);
		}
		g.play();
		g.press(Game.LEFT_SOFT);
		g.pick(2);
		assertEquals(Game.PAUSE_HELP, g.state());
		g.press(Game.RIGHT_SOFT);
		// Help opened from pause returns to pause, not to the title.
		assertEquals(Game.PAUSE, g.state());
	}

	@Test
	public void aboutShowsTheCreditsAndGoesBack() throws Exception {
		g = new Game();
		g.waitFor(Game.TITLE);
		g.pick(4);
		assertEquals(Game.ABOUT, g.state());
		assertEquals(7, ((String[]) Game.get(g.canvas, "textLines")).length);
		g.press(Game.RIGHT_SOFT);
		assertEquals(Game.TITLE, g.state());
	}

	@Test
	public void exitEndsTheMidlet() throws Exception {
		g = new Game();
		g.waitFor(Game.TITLE);
		// The worker is read before Exit so that it can be joined afterwards.
		Thread worker = (Thread) Game.get(g.midlet.getClass(), "worker");
		g.pick(5);
		worker.join(2000);
		assertFalse(worker.isAlive());
		// Exit must stop the music, clear the static instance and end the MIDlet.
		assertNotEquals(Player.STARTED, g.music());
		assertNull(Game.get(g.midlet.getClass(), "instance"));
		assertNotEquals(g.midlet, MIDletBridge.getCurrentMIDlet());
		// Cleared so teardown does not stop a game that has already ended.
		g = null;
	}
}
