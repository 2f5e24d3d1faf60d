/*
 * Runs a MIDP fish-eating arcade game on one full-screen Canvas that also serves as its game loop.
 * run() calls one update method per frame, chosen by screenState, and then repaints; paint draws
 * the matching screen into a 240x320 back buffer and copies it out. The player, the NPCs in
 * fishList and the pickups, bubbles, pearls and shells in effects are all Config records whose
 * kind indexes the objectTypes stats table and the sprites array. Eating NPCs at or below the
 * player's level adds score and experience and climbs four growth kinds per stage, and reaching
 * the top clears the stage. Images load lazily or one per frame on the loading screen and are
 * dropped when a screen or game ends, and the reached stage is kept as one byte in the RecordStore
 * named fish.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * As a Runnable, the canvas needs a thread to call run(), and hideNotify and showNotify decide
 * whether that loop updates.
 */
public class FishGame extends Canvas implements Runnable {
	/**
	 * Off-screen image of screenWidth x screenHeight; every draw method writes through
	 * offGraphics, and paint copies the finished frame out in one drawImage.
	 */
	Image backBuffer;

	Graphics offGraphics;

	/**
	 * Small system font used by drawString and drawChar, and also to measure characters in
	 * drawTextBox and the banner width in drawResultBanner.
	 */
	private Font font;

	/**
	 * Frame-loop flag for run(): 1 keeps looping, and the exit entry of the main menu sets 0,
	 * which ends the loop after that frame.
	 */
	private int running;

	/**
	 * Chooses both the update method in run() and the draw method in paint(); it holds one of the
	 * screen ids below.
	 */
	private int screenState;

	/**
	 * Screen ids compared in run() and paint(); only their being distinct matters, which is why
	 * creditsScreen and noDataScreen sit out of order.
	 */
	private final int kaiserScreen = 1;

	private final int magicScreen = 2;

	private final int mainScreen = 3;

	private final int musicScreen = 4;

	private final int storyScreen = 6;

	private final int loadingScreen = 7;

	private final int gameScreen = 8;

	private final int bossScreen = 9;

	private final int passScreen = 10;

	private final int winnerScreen = 11;

	private final int gameOverScreen = 12;

	private final int selectScreen = 13;

	private final int dyingScreen = 14;

	private final int walkScreen = 15;

	private final int stopScreen = 16;

	private final int musicScreen2 = 17;

	private final int instructScreen = 18;

	private final int instructScreen2 = 19;

	private final int creditsScreen = 5;

	private final int noDataScreen = 87;

	private Image bbsBackground;

	private Image mainBackground;

	private Image mainOverlay;

	private Image selectBackground;

	private Image selectOverlay;

	private Image bbsOverlay;

	private Image mapImage;

	private final byte kindBase = 33;

	private final byte anchorMode = 20;

	private final byte textAnchor = 17;

	private final byte spriteLimit = 24;

	private final byte livesLimit = 3;

	private final byte hudTop = 36;

	private final byte hudBottom = 40;

	/**
	 * Bitmask of held keys. keyPressed ORs bits in, keyReleased clears every bit, and the menu
	 * handlers also zero it after acting so one press gives one step; updateGameplay never clears
	 * it, so a held direction keeps moving.
	 */
	private int keyState;

	/**
	 * Bits 0 to 9 stand for the number keys 0 to 9.
	 */
	private final int num0Bit = 1;

	private final int num1Bit = 2;

	private final int num2Bit = 4;

	private final int num3Bit = 8;

	private final int num4Bit = 16;

	private final int num5Bit = 32;

	private final int num6Bit = 64;

	private final int num7Bit = 128;

	private final int num8Bit = 256;

	private final int num9Bit = 512;

	/**
	 * Soft keys, directions and fire use bits 12 to 18, above the number-key bits, so the two
	 * groups never share a bit.
	 */
	private final int leftSoftBit = 4 << 10;

	private final int rightSoftBit = 8 << 10;

	private final int upBit = 16 << 10;

	private final int downBit = 32 << 10;

	private final int leftBit = 64 << 10;

	private final int rightBit = 128 << 10;

	private final int fireBit = 256 << 10;

	/**
	 * Logical screen size; clipping, layout and spawn placement all use these values, not the
	 * canvas size.
	 */
	private final int screenWidth = 240;

	private final int screenHeight = 320;

	/**
	 * World size in pixels, set at the end of loadAssets from stageSizes; 240 times 6 tiles gives
	 * 1440 by 320 for every stage.
	 */
	private int mapWidth;

	private int mapHeight;

	/**
	 * Top-left of the view in world coordinates; draw methods subtract it from world positions,
	 * and shiftCamera moves it together with the player.
	 */
	private int cameraX;

	private int cameraY;

	/**
	 * Loading bar value raised by loadAssets; all steps together add 132, drawn as 132 * 3 / 2 =
	 * 198 px of bar.
	 */
	private int loadProgress;

	/**
	 * Step counter for loadAssets, which does one step per frame; updateFishSelect resets it to 0.
	 */
	private int loadStep;

	/**
	 * Pixel distance between text rows in drawTextBox and the scroll step in updateCredits.
	 */
	private int lineHeight = 15;

	/**
	 * Scratch value overwritten with each measured character width in drawTextBox.
	 */
	private int charWidth = 12;

	/**
	 * Total height of the text last laid out by drawTextBox; updateStory and updateCredits read it
	 * to find where the scroll ends.
	 */
	private int textHeight;

	/**
	 * Scroll origin of the text in drawTextBox; the update methods move textY, and the draw
	 * methods reset both when they rebuild textLines.
	 */
	private int textX;

	private int textY;

	/**
	 * Shared scratch coordinates written by many draw, collision and movement methods. Each call
	 * overwrites them, so no value is carried between calls, except in drawSoundMenu, which sets
	 * them only when it loads its images.
	 */
	private int drawX;

	private int drawY;

	/**
	 * Current stage, 0 to 2; it picks the map image, the row of stageSizes and how NPCs behave in
	 * updateFish.
	 */
	private int stage;

	/**
	 * Per stage: background tile width, tile height and number of tiles placed side by side.
	 */
	private final int[][] stageSizes = { { 240, 320, 6 }, { 240, 320, 6 }, { 240, 320, 6 } };

	/**
	 * Live NPC count per kind, indexed by kind. spawnEnemies compares it with stageSpawnTable
	 * limits, and every removal of an NPC from fishList decrements it.
	 */
	private int[] stageSpawnCounts = new int[25];

	/**
	 * Spawn rules per 240-px world column, picked by player.x / 240, six columns for the 1440-px
	 * map. Row 0 lists NPC kinds and row 1 the most of each alive at once. Example: player.x 500
	 * is column 2, which allows one each of kinds 14, 22, 18 and 15.
	 */
	private final int[][][] stageSpawnTable = {
			{ { 24, 12, 20, 16, 15 }, { 2, 1, 1, 1, 1 } },
			{ { 13, 21, 17, 15 }, { 1, 1, 1, 1 } },
			{ { 14, 22, 18, 15 }, { 1, 1, 1, 1 } },
			{ { 24, 23, 15 }, { 1, 1, 2 } },
			{ { 24, 23, 19, 15 }, { 2, 1, 1, 2 } },
			{ { 24, 15 }, { 3, 5 } } };

	/**
	 * NPC fish, kinds 12 to 24, drawn in reverse order and updated in forward order.
	 */
	private Vector fishList = new Vector();

	/**
	 * Non-fish objects: rising pickups 25 to 28, bubbles 29, bursts 31, bones 32, and linked pearl
	 * 33 and shell 34 pairs.
	 */
	private Vector effects = new Vector();

	/**
	 * Indexed by kind. Columns 0 and 1 are the frame width and height in the sprite sheets, and
	 * column 2 is the level that decides who may bite whom. For player kinds 0 to 11: 3 is
	 * experience to level up, 4 speed factor, 5 max health, 6 max power, 7 ms per regained power
	 * point, 8 damage divisor. For NPC kinds 12 to 24: 3 is experience given, 4 damage dealt, 5
	 * score given. Kind 33 column 3 is the pearl's score.
	 */
	private final int[][] objectTypes = {
			// fish
			{ 27, 25, 1, 100, 6, 100, 100, 1000, 1 },
			{ 33, 30, 2, 350, 6, 100, 100, 1000, 1 },
			{ 37, 35, 3, 800, 6, 100, 100, 1000, 1 },
			{ 45, 41, 4, 1100, 6, 100, 100, 1000, 1 },

			{ 30, 28, 1, 100, 4, 100, 100, 1000, 2 },
			{ 38, 36, 2, 350, 4, 100, 100, 1000, 2 },
			{ 43, 39, 3, 800, 4, 100, 100, 1000, 2 },
			{ 44, 43, 4, 1100, 4, 100, 100, 1000, 2 },

			{ 25, 26, 1, 100, 5, 100, 100, 700, 1 },
			{ 29, 30, 2, 350, 5, 100, 100, 700, 1 },
			{ 33, 35, 3, 800, 5, 100, 100, 700, 1 },
			{ 38, 42, 4, 1100, 5, 100, 100, 700, 1 },

			// Item
			{ 21, 18, 1, 2, 15, 20 },
			{ 24, 29, 2, 5, 30, 30 },
			{ 32, 33, 3, 10, 45, 35 },
			{ 84, 33, 5, 20, 60, 40 },

			{ 22, 19, 1, 2, 15, 20 },
			{ 24, 22, 2, 5, 30, 30 },
			{ 30, 28, 3, 10, 45, 35 },
			{ 35, 34, 4, 20, 60, 40 },

			{ 26, 18, 1, 2, 15, 20 },
			{ 35, 20, 2, 5, 30, 30 },
			{ 40, 22, 3, 10, 45, 35 },
			{ 44, 28, 4, 20, 60, 40 },

			{ 22, 12, 0, 5, 0, 5 },
			{ 16, 16, 0 },
			{ 16, 16, 0 },
			{ 16, 16, 0 },
			{ 16, 16, 0 },
			{ 9, 9 },

			// effects
			{ 29, 167, 0 },
			{ 25, 25, 0 },
			{ 21, 16, 0 },
			{ 16, 16, 0, 20 },
			{ 26, 24, 0 },
			{ 13, 13, 0 }
	};

	/**
	 * Headings are chosen by an NPC's power (0 to 4). Column 0 is horizontal speed and column 1
	 * is subtracted from y, so {1,2} rises 2 px per frame and {1,-2} sinks 2 px.
	 */
	private final int[][] moveOffsets = {
			{ 1, 2 }, { 2, 1 }, { 3, 0 }, { 2, -1 }, { 1, -2 }

	};

	/**
	 * The player's fish, whose power field holds its power. NPCs keep their heading index in that
	 * field, and the boss its jumps left.
	 */
	private Config player;

	/**
	 * Source of all randomness; nextInt() % n can be negative, which is why most uses wrap it in
	 * Math.abs.
	 */
	private Random random = new Random();

	// Font resources
	private Image numberImage;

	// Misc resources
	private Image infoImage;

	/**
	 * Bottom HUD strip, anchored 4 px above the screen bottom.
	 */
	private Image levelImage;

	/**
	 * Bar graphic; drawHud clips it to a width in proportion to experience, health or power.
	 */
	private Image lineImage;

	/**
	 * Strip of 13-px coin frames; clip windows that shift the strip by frame * 13 pick one frame.
	 */
	private Image coinImage;

	private Image frameImage;

	private Image soundImage;

	private Image helpImage;

	private Image menuImage;

	private Image commandImage;

	/**
	 * Sprite sheets indexed by kind 0 to 24; columns are animation frames and rows the facing, 0
	 * for right and 1 for left.
	 */
	private Image[] sprites = new Image[25];

	// Fish UI images
	private Image daImage;

	private Image xiaoImage;

	private Image sdImage;

	private Image paoImage;

	private Image wudiImage;

	private Image waikImage;

	private Image pearlImage;

	private Image gutouImage;

	private Image kaImage;

	private Image dgImage;

	/**
	 * Text for drawTextBox. null means the owning draw method must rebuild it and reset the
	 * scroll, which is how leaving a screen forces a fresh layout next time.
	 */
	private String[] textLines = null;

	private long frameStart;

	private long frameEnd;

	private long frameTime;

	/**
	 * Target ms per frame in run(): 100 in play, 50 while loading, and 200 for a single frame at
	 * loading step 36.
	 */
	private long frameDelay;

	/**
	 * Pause menu row, 0 to 3, 19 px apart on screen.
	 */
	private int optionIndex;

	/**
	 * Main menu row, 0 to 5.
	 */
	private int menuIndex;

	/**
	 * Set when the player is hurt; the next game-screen paint fills red instead of the scene and
	 * clears it.
	 */
	private boolean flashScreen;

	/**
	 * Sound menu row: 0 turns music on, 1 turns it off.
	 */
	private int soundOption;

	/**
	 * Time in ms when a timed screen (splashes, result banners) moves on.
	 */
	private long stateDeadline;

	/**
	 * Earliest time handleMove may take the next 2 power; each fresh direction press during play
	 * pushes it 1000 ms ahead.
	 */
	private long drainDeadline;

	/**
	 * Next time updateGameplay may give back one power point.
	 */
	private long nextGrowTime;

	/**
	 * Coin animation (kind 35) shared by the title and the HUD; its frame cycles 3, 2, 1, 0 each
	 * paint.
	 */
	private Config hudIcon;

	/**
	 * 1 after readSaveRecord finds a record, otherwise 0.
	 */
	private int hasSave = 0;

	/**
	 * Kind 30 sprite created by the first boss pickup and reused after that; power counts its
	 * remaining jumps.
	 */
	private Config bossSprite;

	/**
	 * Highlighted fish on the select screen: 3, 7 or 11, the top kind of each family; the player
	 * starts at selectedFish - 3.
	 */
	private int selectedFish;

	/**
	 * Flipped on each select-screen paint to swap the preview's sheet row.
	 */
	private int toggleFrame;

	/**
	 * NPCs eaten since the last reset; after 40 the player may enter the full state.
	 */
	private int catchCount;

	private boolean soundOn = true;

	private String[] musicFiles = { "/yuil.mid" };

	/**
	 * One Player per entry of musicFiles, at the same index; loadMusic fills and prefetches them.
	 */
	private Player[] players = new Player[musicFiles.length];

	/**
	 * run() skips updates and repaints while false; hideNotify clears it only on the loading or
	 * story screens, and showNotify sets it again on those screens.
	 */
	private boolean visible = true;

	/**
	 * Scratch index and sprite shared by several methods; each use overwrites them.
	 */
	private int tempIndex;

	private Config tempSprite;

	/**
	 * Creates the game canvas
	 */
	public FishGame() {
		// Full-screen mode gives the drawing the whole canvas without a title or command area.
		this.setFullScreenMode(true);// 设置全屏
		running = 1;
		keyState = 0;
		// Start on the first splash; run() sets its 1500 ms deadline.
		screenState = kaiserScreen;// 开始界面
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

		// 100 ms per frame, the rate at which all the per-frame timers below count.
		frameDelay = 100;
		flashScreen = false;
		visible = true;
		// ------------------------初始化音乐
		loadMusic();

		// The back buffer is created once and reused by every paint.
		backBuffer = Image.createImage(screenWidth, screenHeight);
		offGraphics = backBuffer.getGraphics();

	}

	/*
	 * Check if out of the edge
	 */
	private boolean isAtEdge(int direction) {
		// Direction codes follow the keypad: 2 up, 4 left, 6 right, 8 down. The test uses the
		// current position, and the right and bottom limits subtract the fish's width or height
		// from the map size.
		switch (direction) {
		case 4: // LEFT
			if (player.x <= 0) {
				return true;
			}
			break;
		case 6: // RIGHT
			if (player.x >= mapWidth - objectTypes[player.kind][0]) {
				return true;
			}
			break;
		case 2: // UP
			if (player.y <= 0) {
				return true;
			}
			break;
		case 8: // DOWN
			if (player.y >= mapHeight - objectTypes[player.kind][1]) {
				return true;
			}
			break;
		}
		return false;
	}

	/**
	 *
	 * Charge at the player
	 *
	 */

	private void charge(Config sprite) {
		// drawX and drawY become the absolute distance between the two centres. Example: a 40-px
		// NPC at x 100 and a 27-px player at x 60 give |120 - 73| = 47.
		drawX = Math.abs(sprite.x
				+ (objectTypes[sprite.kind][0] >> 1) - player.x
				- (objectTypes[player.kind][0] >> 1));
		drawY = Math.abs(sprite.y
				+ (objectTypes[sprite.kind][1] >> 1) - player.y
				- (objectTypes[player.kind][1] >> 1));
		// nextInt() % 3 ranges from -2 to 2, so the value 1 comes up in about one call in six.
		tempIndex = random.nextInt() % 3;
		// Near means the centres are closer than both widths combined horizontally and closer than
		// the player's height vertically; then, on a hit roll, the NPC turns toward the player and
		// moves 2 px faster than its heading, otherwise it keeps its normal heading.
		if (drawX < objectTypes[player.kind][0]
				+ objectTypes[sprite.kind][0]
				&& drawY < objectTypes[player.kind][1] && tempIndex == 1) {
			if (sprite.x < player.x) {
				sprite.facing = 0;
				sprite.x += moveOffsets[sprite.power][0] + 2;
				sprite.y -= moveOffsets[sprite.power][1];
			} else {
				sprite.facing = 1;
				sprite.x -= moveOffsets[sprite.power][0] + 2;
				sprite.y -= moveOffsets[sprite.power][1];
			}
		} else {
			moveSprite(sprite);
		}
	}

	/**
	 *
	 * Clear the level data table
	 *
	 */
	private void clearSpawnCounts() {
		// Called whenever fishList is emptied, so the counts match the empty list.
		for (int i = 0; i < this.stageSpawnCounts.length; i++) {
			this.stageSpawnCounts[i] = 0;
		}
	}

	/**
	 *
	 * Filling the screen background
	 *
	 */
	private void fillScreen(Graphics g, int color) {
		// Resets the clip first, because callers may leave a small clip from the last sprite
		// drawn.
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(color);
		g.fillRect(0, 0, screenWidth, screenHeight);
	}

	/**
	 *
	 * Random Creating Monster
	 *
	 */
	private void spawnEnemies() {
		// Spawn column from the player's world x in 240-px steps, so x 0 to 239 is column 0 and x
		// 1200 or more is column 5.
		tempIndex = this.player.x / 240;
		tempSprite = null;
		// Each entry whose kind is below its limit spawns one NPC per call, so a column refills at
		// most one of each listed kind per frame.
		for (int i = this.stageSpawnTable[tempIndex][0].length - 1; i >= 0; i--) {
			if (this.stageSpawnCounts[this.stageSpawnTable[tempIndex][0][i]] < this.stageSpawnTable[tempIndex][1][i]) {
				tempSprite = new Config();
				tempSprite.kind = this.stageSpawnTable[tempIndex][0][i];
				tempSprite.animation = 1;
				tempSprite.frame = 0;
				tempSprite.facing = Math.abs(random.nextInt() % 2);
				// abs(nextInt() % (320 - height)) gives 0 to 319 - height, so the whole fish
				// starts inside the view vertically.
				tempSprite.y = Math.abs(random.nextInt()
						% (screenHeight - objectTypes[tempSprite.kind][1]))
						+ cameraY;
				// Right-swimmers start with 1 px showing at the left edge and left-swimmers 1 px
				// in from the right. That overlap keeps them inside updateFish's visibility test,
				// which would otherwise remove them at once.
				if (tempSprite.facing == 0) {
					tempSprite.x = cameraX
							- objectTypes[tempSprite.kind][0] + 1;
				} else {
					tempSprite.x = cameraX + screenWidth - 1;
				}
				// Random heading 0 to 4 into moveOffsets.
				tempSprite.power = Math.abs(random.nextInt() % 5);
				// nextInt() % 15 is -14 to 14, so the first change of heading comes after 16 to 44
				// updates.
				tempSprite.timer = random.nextInt() % 15 + 30;
				this.stageSpawnCounts[tempSprite.kind]++;
				this.fishList.addElement(tempSprite);
			}
		}
	}

	/**
	 *
	 * Add random special effects
	 *
	 */
	private void spawnEffects(Config sprite) {
		// null asks for an ambient bubble; nextInt() % 5 == 1 holds in about one frame in ten, and
		// the bubble starts on the bottom row of the view.
		if (sprite == null) {

			if (random.nextInt() % 5 == 1) {
				Config effect = new Config();
				effect.kind = 29;
				effect.x = Math.abs(random.nextInt()
						% (screenWidth - objectTypes[effect.kind][0]))
						+ cameraX;
				effect.y = 319 + cameraY;
				effect.frame = 0;
				effect.power = 0;
				effect.timer = 3;
				effects.addElement(effect);
			}

		} else {
			// Only NPC kind 24 can drop a pickup. Roll 0 gives kind 26 (extra life), 1 to 14 kind
			// 25 (boss), 15 to 24 kind 27 (health), 25 to 34 kind 28 (power), and 35 to 119
			// nothing, so 35 rolls in 120 drop something.
			if (sprite.kind == 24) {
				tempIndex = Math.abs(random.nextInt() % 120);
				if (tempIndex < 35) {
					Config effect = new Config();
					if (tempIndex < 1) {
						effect.kind = 26;
					} else if (tempIndex < 15) {
						effect.kind = 25;
					} else if (tempIndex < 25) {
						effect.kind = 27;
					} else if (tempIndex < 35) {
						effect.kind = 28;
					}

					effect.x = Math.abs(random.nextInt()
							% (screenWidth - objectTypes[effect.kind][0]))
							+ cameraX;
					// Pickups start at the bottom of the view and rise 2 px per update in
					// updateEffects.
					effect.y = cameraY + screenHeight - 1;
					effects.addElement(effect);
				}
			} else {
				// Any other eaten NPC leaves a burst (kind 31), which timer 2 keeps for three
				// updates, and a sinking bone (kind 32) whose random frame picks one of two
				// images.
				Config effect = new Config();
				effect.kind = 31;
				effect.timer = 2;
				effect.x = sprite.x;
				effect.y = sprite.y;
				effects.addElement(effect);

				effect = new Config();
				effect.kind = 32;
				effect.x = sprite.x;
				effect.y = sprite.y;
				effect.frame = Math.abs(random.nextInt() % 2);
				effects.addElement(effect);
			}
		}
	}

	/**
	 *
	 * Credits
	 *
	 */
	private void drawCredits(Graphics g) throws Exception {
		// Rebuilt after updateCredits nulls both fields on exit, which also resets the scroll to
		// (30, 40).
		if (this.textLines == null || commandImage == null) {
			this.commandImage = Image.createImage("/command.png");

			this.textLines = new String[] { "this Game is authorised",
					"to publish by Sample ", "Games Company Co.",
					"All legal rights reserved.", "Contacts:",
					"contact.sample.games", "@mail.example" };

			textX = 30;
			textY = 40;
		}

		fillScreen(g, 0);
		// Contents
		drawTextBox(g, 4, 4, 236, screenHeight - this.lineHeight - 2);
		// Return button
		g.setClip(228, 308, 12, 12);
		// The 12x12 clip in the bottom-right corner shows only that corner of command.png,
		// anchored at its bottom-right.
		g.drawImage(this.commandImage, screenWidth, screenHeight, Graphics.RIGHT | Graphics.BOTTOM);
	}

	/**
	 *
	 * "Games from bbs" picture
	 *
	 */
	private void drawBbs(Graphics g) throws Exception {

		// Shown centred on white on magicScreen until updateSplash's deadline passes.
		if (bbsBackground == null) {
			bbsBackground = Image.createImage("/bbs.png");
		}

		fillScreen(g, 0xffffff);
		g.drawImage(bbsBackground, screenWidth >> 1, screenHeight >> 1,
				Graphics.VCENTER | Graphics.HCENTER);
	}

	/**
	 *
	 * Game scene without the pause hint
	 *
	 */
	private void drawGameplay(Graphics g) {
		// Dying-screen frame: the same layers as play, later ones covering earlier ones, without
		// the red flash or the pause hint.
		drawBackground(g);
		drawEffects(g);
		drawFish(g);
		drawHud(g);
	}

	/**
	 *
	 * Enter the boss
	 *
	 */
	private void drawBossIntro(Graphics g) {
		drawBackground(g);
		drawEffects(g);
		drawFish(g);

		// Draw boss
		drawX = this.bossSprite.x - cameraX;
		drawY = this.bossSprite.y - cameraY;
		// The boss alternates two frames on each paint, and the clip limits dg.png to one 29x167
		// frame.
		this.bossSprite.frame = (this.bossSprite.frame == 0 ? 1 : 0);
		g.setClip(drawX, drawY,
				objectTypes[this.bossSprite.kind][0],
				objectTypes[this.bossSprite.kind][1]);
		g.drawImage(this.dgImage, drawX
				- this.bossSprite.frame * objectTypes[this.bossSprite.kind][0], drawY,
				Graphics.TOP | Graphics.LEFT);

		drawHud(g);
	}

	/**
	 *
	 * Screen was attacked
	 *
	 */
	private void drawGameOrFlash(Graphics g) {
		// A hit sets flashScreen; this paint shows red and clears it, so the flash lasts one
		// frame.
		if (flashScreen) {
			fillScreen(g, 0xff0000);
			flashScreen = false;
		} else {
			drawBackground(g);
			drawEffects(g);
			drawFish(g);
			drawHud(g);

			// Draw pause-instructions
			g.setClip(0, 304, 12, 12);
			g.drawImage(commandImage, 0, 304 + 12, Graphics.LEFT
					| Graphics.BOTTOM);
		}
	}

	/**
	 *
	 * Auxiliary instructions
	 *
	 */
	private void drawHelp(Graphics g) throws Exception {
		// Loaded lazily; updateHelp drops helpImage and frameImage on exit.
		if (helpImage == null || frameImage == null || commandImage == null) {
			helpImage = Image.createImage("/help.png");
			frameImage = Image.createImage("/frm.png");
			commandImage = Image.createImage("/command.png");
		}

		g.drawImage(frameImage, 0, 0,
				Graphics.TOP | Graphics.LEFT);
		g.drawImage(helpImage, 35, 65, Graphics.TOP | Graphics.LEFT);

		g.setClip(228, 308, 12, 12);
		g
				.drawImage(commandImage, screenWidth, screenHeight, Graphics.RIGHT
						| Graphics.BOTTOM);
	}

	/**
	 *
	 * Heads-Up Display
	 *
	 */
	private void drawHud(Graphics g) {
		// The clip must be reset, because the previous layer leaves the last sprite's clip in
		// place.
		g.setClip(0, 0, screenWidth, screenHeight);
		// Draw top part
		g.drawImage(infoImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		// Draw bottom part
		g.drawImage(levelImage, 14, screenHeight - 4, Graphics.LEFT
				| Graphics.BOTTOM);

		// Draw "life"
		drawNumber(g, player.lives, 20 + 1, 22 - 2);

		// Draw level
		drawNumber(g, objectTypes[player.kind][2], 34, screenHeight - 18);
		// Draw score
		drawNumber(g, player.score, 16 * 8, 5);

		// Draw lines - experience
		g.setClip(15, screenHeight - 4 - 3, player.experience
				* 55
				/ objectTypes[player.kind][3], 2);
		// The clip above sets the bar length to experience * 55 / level-up threshold. Example: 50
		// of 100 experience shows 27 px.
		g.drawImage(lineImage, 15, screenHeight - 11,
				Graphics.TOP | Graphics.LEFT);

		// Draw lines - health
		g.setClip(112, 20, player.health * 55
				/ objectTypes[player.kind][5], 2);
		// Health bar length is health * 55 / max health; a kind-0 fish at 40 of 100 shows 22 px.
		g.drawImage(lineImage, 112, 20, Graphics.TOP | Graphics.LEFT);

		// Draw lines - power
		g.setClip(112, 25, player.power * 55
				/ objectTypes[player.kind][6], 2);
		// Power bar length is power * 55 / max power, so it empties as moving drains power.
		g.drawImage(lineImage, 112, 23, Graphics.TOP | Graphics.LEFT);

		// Draw token
		hudIcon.frame = hudIcon.frame == 0 ? 3
				: hudIcon.frame - 1;
		// hudIcon.frame steps 3, 2, 1, 0 and repeats; the 13x13 clip shows one frame of the coin
		// strip shifted left by frame * 13.
		g.setClip(hudIcon.x, hudIcon.y,
				objectTypes[hudIcon.kind][0], objectTypes[hudIcon.kind][1]);
		g.drawImage(coinImage, hudIcon.x
				- hudIcon.frame * objectTypes[hudIcon.kind][0],
				hudIcon.y, Graphics.LEFT | Graphics.TOP);

	}

	/**
	 *
	 * Stroy
	 *
	 */
	private void drawIntroStory(Graphics g) {

		// Built on the first paint after the main menu nulls textLines; the text starts 80 px from
		// the top, and updateStory scrolls it up 3 px per frame.
		if (this.textLines == null) {
			this.textLines = new String[] {

					"  Many kinds different ocean living things being living in some world sea area a sheet of, fish is the child that the ocean mother dotes on most naturally, They compose in reply a sea turtle , an octopus , every kind marine life living together \u3002 There is a small one family of three mouthfuls of fish who is living in sea areas \uff01In self home, they live extraordinary happiness, the fish father and the fish mother must seek their naughty baby coming having spent a lot of time anyhow, The baby always appears by them during the period of parents does not pay attention to.",
					"  He is our leading role , a lovable and naughty as well zebra fish \u3002 He is called Kaiser ~, Kaiser is very naughty to be  liable to move Lift is so quiet and happy \uff0cHowever ,some day, it is broken by the invasion of two sharks \uff01When little Kaiser returned, he found his mother wounded, the mother told him his father was kidnapped by Sharks Army Group.",
					"  The Little Kaiser decided to rescue his father, but he is too weak to do that. At such an emergency, a mysterious fairy fish comes to see him and empower him with an amazing strength. The fish tells Kaiser that he can utilize this power to transfer from others' power to himself to do Good deed. But if he uses for Misdemeanor, he will be heavily punished. To rescue his beloved father, the little Kaiser starts his great venture. \u2026" };

			this.textX = 4;
			this.textY = screenHeight - 160 - 80;
		}

		fillScreen(g, 0);

		g.setColor(0xffffff);
		g.drawString("Next", screenWidth, screenHeight, Graphics.RIGHT | Graphics.BOTTOM);
		// The box stops one line above the bottom so the Next label stays uncovered.
		drawTextBox(g, 2, 2, screenWidth - 2, screenHeight - this.lineHeight - 4);
	}

	/**
	 * Loading screen: a stage label and a bar whose green part grows 1.5 px per progress point,
	 * reaching 22 + 198 = 220 when all steps are done.
	 */
	private void drawStageLoading(Graphics g) {

		fillScreen(g, 0);

		g.setColor(0x009c5a);
		g.drawString("Stage" + (stage + 1), 220, screenHeight - 30,
				Graphics.RIGHT | Graphics.BOTTOM);
		g.drawString("Loading...", 25, screenHeight - 30,
				Graphics.LEFT | Graphics.BOTTOM);

		// Draw progress bar
		g.setColor(0x808000);
		g.drawLine(22, screenHeight - 20, screenWidth - 22, screenHeight - 20);
		g.setColor(0x80B400);
		g.drawLine(22, screenHeight - 20 - 1, 22 + loadProgress * 3 / 2, screenHeight - 20 - 1);
		g.drawLine(22, screenHeight - 20 - 2, 22 + loadProgress * 3 / 2, screenHeight - 20 - 2);
	}

	/**
	 *
	 * Start interface
	 *
	 */
	private void drawTitle(Graphics g) throws Exception {

		// Loaded once per visit; starting, continuing or leaving the sound menu drops some of
		// these, so the check reloads them.
		if (mainBackground == null || mainOverlay == null || coinImage == null) {
			mainBackground = Image.createImage("/main1.png");
			mainOverlay = Image.createImage("/main2.png");
			coinImage = Image.createImage("/coin.png");
		}

		g.setClip(0, 0, screenWidth, screenHeight);
		g.drawImage(mainBackground, 0, 0,
				Graphics.TOP | Graphics.LEFT);

		// A fixed 70x13 window at y 258 shows one row of main2.png. The image moves up 13 px per
		// menu row, so menuIndex 2 puts its top at 232 and row 2 inside the window.
		g.setClip(83, 274 - 16, 70, 13);
		g.drawImage(mainOverlay, 91, 165 - menuIndex
				* 13 + 93,
				Graphics.TOP | Graphics.LEFT);

		// Draw token
		hudIcon.frame = (hudIcon.frame == 0 ? 3 : hudIcon.frame - 1);
		// The left window is at x 50 and the strip at 50 - frame * 13, so the window shows the
		// strip's column frame; the right coin does the same at x 171.
		g.setClip(50, 274 - 16, objectTypes[hudIcon.kind][0], objectTypes[hudIcon.kind][1]);
		g.drawImage(coinImage, 30 - hudIcon.frame
				* objectTypes[hudIcon.kind][0] + 30 - 10,
				274 - 16,
				Graphics.LEFT | Graphics.TOP);

		g.setClip(171, 274 - 16, objectTypes[hudIcon.kind][0], objectTypes[hudIcon.kind][1]);
		g.drawImage(coinImage, 131 - hudIcon.frame
				* objectTypes[hudIcon.kind][0] + 30 + 10,
				274 - 16,
				Graphics.LEFT | Graphics.TOP);
	}

	/**
	 * Tiles the map image stageSizes[stage][2] times side by side and draws only the tiles that
	 * overlap the view. Example: cameraX 300 draws tile 1 (240 to 480) and tile 2 (480 to 720).
	 */
	private void drawBackground(Graphics g) {

		for (int i = 0; i < this.stageSizes[stage][2]; i++) {
			g.setClip(0, 0, screenWidth, screenHeight);
			if (i * this.stageSizes[stage][0] < cameraX + screenWidth
					&& i * this.stageSizes[stage][0] + this.stageSizes[stage][0] > cameraX)
				g.drawImage(mapImage, i * this.stageSizes[stage][0]
						- cameraX, 0 - cameraY,
						Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 *
	 * Menu screen
	 *
	 */
	private void drawPauseMenu(Graphics g) throws Exception {

		// Play stays frozen while this shows, because updatePauseMenu runs instead of
		// updateGameplay; only the HUD coin keeps cycling.
		if (menuImage == null) {
			menuImage = Image.createImage("/menu.png");
		}
		drawBackground(g);
		drawEffects(g);
		drawFish(g);
		drawHud(g);

		drawX = 89;
		drawY = 125;
		g.setClip(0, 0, screenWidth, screenHeight);
		g.drawImage(menuImage, drawX, drawY,
				Graphics.TOP | Graphics.LEFT);

		// Rows are 19 px apart. The left coin strip is shifted one frame width so it shows frame
		// 1, the right one three widths so it shows frame 3, and neither animates.
		g.setClip(drawX - 20, drawY + optionIndex * 19,
				objectTypes[hudIcon.kind][0], objectTypes[hudIcon.kind][1]);
		g.drawImage(coinImage, drawX - 20
				- objectTypes[hudIcon.kind][0], drawY + optionIndex
				* 19,
				Graphics.LEFT | Graphics.TOP);

		g.setClip(drawX + 62 + 5, drawY + optionIndex * 19,
				objectTypes[hudIcon.kind][0], objectTypes[hudIcon.kind][1]);
		g.drawImage(coinImage, drawX + 62 + 5
				- 3 * objectTypes[hudIcon.kind][0], drawY
				+ optionIndex * 19,
				Graphics.LEFT | Graphics.TOP);
	}

	/**
	 *
	 * No data screen
	 *
	 */
	private void drawNoData(Graphics g) throws Exception {
		// Shown when Continue finds no record; left soft or fire returns to the title.
		fillScreen(g, 0);
		g.setColor(0xffffff);
		g.drawString("No Data", 120, 160,
				Graphics.HCENTER | Graphics.TOP);
		if (this.commandImage == null) {
			this.commandImage = Image.createImage("/command.png");
		}
		g.setClip(0, screenHeight - 12, 12, 12);
		g.drawImage(commandImage, 0, screenHeight, Graphics.LEFT
				| Graphics.BOTTOM);
	}

	/**
	 *
	 * Draw Fish
	 *
	 */
	private void drawFish(Graphics g) {
		tempSprite = null;
		// NPCs are drawn from the end of the list to the start and the player last, so the player
		// covers any NPC it overlaps.
		for (int i = fishList.size() - 1; i >= 0; i--) {
			tempSprite = (Config) fishList.elementAt(i);
			drawX = tempSprite.x - cameraX;
			drawY = tempSprite.y - cameraY;
			// animation picks the frames: 1 alternates frames 0 and 1, and 2 shows frame 2 once
			// and then returns to 1.
			if (tempSprite.animation == 1) {
				tempSprite.frame = tempSprite.frame == 0 ? 1 : 0;
			} else if (tempSprite.animation == 2) {
				tempSprite.frame = 2;
				tempSprite.animation = 1;
			}
			g.setClip(drawX, drawY, objectTypes[tempSprite.kind][0],
					objectTypes[tempSprite.kind][1]);
			// frame picks the column and facing picks the row. For example, frame 1 facing left
			// on a 27x25 sheet draws the image shifted by (-27, -25).
			g.drawImage(sprites[tempSprite.kind], drawX
					- tempSprite.frame * objectTypes[tempSprite.kind][0], drawY
					- tempSprite.facing * objectTypes[tempSprite.kind][1],
					Graphics.LEFT | Graphics.TOP);
		}

		drawX = player.x - cameraX;
		drawY = player.y - cameraY;
		// Player animations: 1 swims on frames 0/1, 2 shows eating frame 2 once, 3 blinks 0/5
		// while hurt, 4 holds frame 6 while dying, 5 eats once and returns to 3, 6 alternates 0/4
		// in the full state.
		if (player.animation == 1) {
			player.frame = player.frame == 0 ? 1 : 0;
		} else if (player.animation == 2) {
			player.frame = 2;
			player.animation = 1;
		} else if (player.animation == 3) {
			player.frame = player.frame == 0 ? 5 : 0;
		} else if (player.animation == 4) {
			player.frame = 6;
		} else if (player.animation == 5) {
			player.frame = 2;
			player.animation = 3;
		} else if (player.animation == 6) {
			player.frame = player.frame == 0 ? 4 : 0;
		}
		g.setClip(drawX, drawY, objectTypes[player.kind][0],
				objectTypes[player.kind][1]);
		g.drawImage(sprites[player.kind], drawX
				- player.frame * objectTypes[player.kind][0], drawY
				- player.facing * objectTypes[player.kind][1],
				Graphics.LEFT | Graphics.TOP);
	}

	/**
	 *
	 * Drawing numbers
	 *
	 */
	private void drawNumber(Graphics g, int num, int x, int y) {
		// Each decimal digit is a 7x7 glyph placed 8 px apart, with the glyph strip shifted left
		// by digit * 7. Example: 305 draws 3, 0 and 5 at x, x + 8 and x + 16, the 5 from strip
		// offset 35.
		String digits = String.valueOf(num);
		for (byte i = 0; i < digits.length(); i++) {
			int digitX = x + i * 8;
			int digit = digits.charAt(i) - 48;
			g.setClip(digitX, y, 7, 7);
			g.drawImage(this.numberImage, digitX - digit * 7, y, Graphics.LEFT
					| Graphics.TOP);
		}
	}

	/** Draw the result */
	private void drawResultBanner(Graphics g) {

		// The text follows the current screen; paint calls this only on the pass, winner and
		// game-over screens.
		String result = null;

		switch (screenState) {
		case passScreen:
			result = "Pass";
			break;

		case winnerScreen:
			result = "Winner";
			break;

		case gameOverScreen:
			result = "Game Over";
			break;

		default:
			break;
		} // end switch

		// Box size
		int boxWidth = font.stringWidth(result) + 30;
		int boxHeight = this.lineHeight + 20;
		int boxX = 120 - boxWidth / 2;
		int boxY = 160 - boxHeight;

		g.setClip(0, 0, screenWidth, screenHeight);

		// Box background color
		g.setColor(0x004E9D);
		g.fillRect(boxX, boxY, boxWidth, boxHeight);

		// The boundaries of the box
		g.setColor(0xf3bf63);
		g.drawRect(boxX - 1, boxY - 1, boxWidth + 1, boxHeight + 1);
		g.drawRect(boxX - 2, boxY - 2, boxWidth + 3, boxHeight + 3);

		// Text color
		g.setColor(Math.abs(random.nextInt() % 0xffffff));

		// Draw text
		g
				.drawString(result, boxX + 15, boxY + 10,
						Graphics.LEFT | Graphics.TOP);
	}

	/**
	 *
	 * Draw special effects
	 *
	 */
	private void drawEffects(Graphics g) {
		// Draws every effect on each paint without an on-screen test, and the clip keeps each to
		// its frame size. Some kinds also advance their animation here rather than in
		// updateEffects.
		tempSprite = null;
		for (int i = effects.size() - 1; i >= 0; i--) {
			tempSprite = (Config) effects.elementAt(i);
			
			drawX = tempSprite.x - cameraX;
			drawY = tempSprite.y - cameraY;
			
			g.setClip(drawX, drawY, objectTypes[tempSprite.kind][0],
					objectTypes[tempSprite.kind][1]);
			if (tempSprite.kind == 25) {
				g.drawImage(sdImage, drawX, drawY,
						Graphics.LEFT | Graphics.TOP);
			} else if (tempSprite.kind == 26) {
				g.drawImage(xiaoImage, drawX, drawY, Graphics.LEFT | Graphics.TOP);
			} else if (tempSprite.kind == 27) {
				g.drawImage(daImage, drawX, drawY, Graphics.LEFT | Graphics.TOP);
			} else if (tempSprite.kind == 28) {
				g.drawImage(wudiImage, drawX, drawY, Graphics.LEFT | Graphics.TOP);
			} else if (tempSprite.kind == 31) {
				g.drawImage(kaImage, drawX, drawY, Graphics.LEFT | Graphics.TOP);
			} else if (tempSprite.kind == 32) {
				g.drawImage(gutouImage,
						drawX - tempSprite.frame
								* objectTypes[tempSprite.kind][0], drawY,
						Graphics.LEFT | Graphics.TOP);
			} else if (tempSprite.kind == 29) {
				// Bubbles swap frames every sixth paint, timer 5 counting down to -1.
				tempSprite.timer--;
				if (tempSprite.timer < 0) {
					tempSprite.frame = tempSprite.frame == 0 ? 1 : 0;
					tempSprite.timer = 5;
				}
				g.drawImage(paoImage, drawX - tempSprite.frame
						* objectTypes[tempSprite.kind][0], drawY,
						Graphics.LEFT | Graphics.TOP);
			} else if (tempSprite.kind == 34) {
				// The shell swaps between frames 0 and 1 after a random wait; nextInt() % 10 is -9
				// to 9, so the wait is 11 to 29 paints.
				tempSprite.timer--;
				if (tempSprite.timer < 0) {
					tempSprite.frame = tempSprite.frame == 0 ? 1 : 0;
					tempSprite.timer = 10 + random.nextInt() % 10 + 10;
				}
				g.drawImage(waikImage, drawX - tempSprite.frame
						* objectTypes[tempSprite.kind][0], drawY,
						Graphics.LEFT | Graphics.TOP);
			} else if (tempSprite.kind == 33) {
				// The pearl shows only while its shell is on frame 1 and it has not been eaten
				// (animation 1).
				if (tempSprite.next.frame == 1 && tempSprite.animation == 1) {
					tempSprite.timer--;
					if (tempSprite.timer < 0) {
						tempSprite.frame = tempSprite.frame == 0 ? 1 : 0;
						tempSprite.timer = 5;
					}
					g.drawImage(pearlImage, drawX - tempSprite.frame
							* objectTypes[tempSprite.kind][0], drawY,
							Graphics.LEFT | Graphics.TOP);
				}
			}
		}
	}

	/**
	 * Walk-in frame after a respawn; it has no effects layer because effects were cleared on
	 * death.
	 */
	private void drawWorld(Graphics g) {
		drawBackground(g);
		drawFish(g);
		drawHud(g);
	}

	/**
	 *
	 * Fish Select Screen
	 *
	 */
	private void drawFishSelect(Graphics g) throws Exception {

		// Loaded once per visit; confirming a fish drops both images, so the next visit resets the
		// text position as well.
		if (this.selectBackground == null) {
			this.selectBackground = Image.createImage("/select1.png");
			this.selectOverlay = Image.createImage("/select2.png");

			textX = 10;
			textY = 100;
		}

		// Each family's level-4 sheet goes into the slot of selectedFish, which is also the top
		// kind the player reaches, so loadAssets only adds the other three.
		switch (selectedFish) {
		case 11:
			if (sprites[11] == null)
				sprites[11] = Image.createImage("/own_tortoise4.png");

			textLines = new String[2];
			textLines[0] = "Feiyou fish\uff1a";
			textLines[1] = "Born in the South Pole,it's very fat like its name implying.So its physical strength's reversion is also very staggering.";

			drawX = 131;
			drawY = 36;
			break;
		case 7:
			if (sprites[7] == null)
				sprites[7] = Image.createImage("/own_penguin4.png");

			textLines = new String[2];
			textLines[0] = "Fat fish\uff1a";
			textLines[1] = "It is slow,but it can depend on its strong recovery to win.";

			drawX = 68;
			drawY = 36;
			break;
		case 3:

			if (sprites[3] == null)
				sprites[3] = Image.createImage("/own_fish4.png");
			textLines = new String[2];
			textLines[0] = "Happy fish\uff1a";
			textLines[1] = "Speed is the lovely and the lively happy fish's specialty.Because of their petite boby their defensive are their shortcoming.";

			drawX = 8;
			drawY = 36;
			break;
		}
		// Flipping the row each paint makes the preview face right and left in turn.
		toggleFrame = toggleFrame == 0 ? 1 : 0;
		fillScreen(g, 0);
		// Draw box
		g.drawImage(selectBackground, 2, 30, Graphics.TOP
				| Graphics.LEFT);
		// The highlight uses 58-px cells, and selectedFish / 4 maps 3, 7 and 11 to cells at x 2,
		// 60 and 118.
		g.setClip(selectedFish / 4 * 58 + 2, 30, 56, 56);
		g.drawImage(selectOverlay, 2, 30, Graphics.TOP
				| Graphics.LEFT);

		g.setClip(drawX, drawY, objectTypes[selectedFish][0],
				objectTypes[selectedFish][1]);

		// Column 3 of the sheet is the preview frame, and toggleFrame picks the row.
		g.drawImage(sprites[selectedFish],
				drawX
						- 3
						* objectTypes[selectedFish][0],
				drawY
						- toggleFrame
						* objectTypes[selectedFish][1],
				Graphics.LEFT | Graphics.TOP);

		drawTextBox(g, 10, 100, screenWidth - 10, screenHeight - 4);
		// Return button
		if (commandImage == null)
			commandImage = Image.createImage("/command.png");
		g.setClip(0, screenHeight - 12, 12, 12);
		g.drawImage(commandImage, 0, screenHeight, Graphics.LEFT
				| Graphics.BOTTOM);
	}

	/**
	 * Sound menu for both the title and pause paths. drawX and drawY are set only when the images
	 * load, so they must hold between paints; updateSound drops soundImage on exit, which makes
	 * the next visit set them again.
	 */
	private void drawSoundMenu(Graphics g) throws Exception {
		if (frameImage == null || soundImage == null || coinImage == null) {
			frameImage = Image.createImage("/frm.png");
			soundImage = Image.createImage("/sound.png");
			coinImage = Image.createImage("/coin.png");

			drawX = 92;
			drawY = 147;
		} // end if load images

		g.setClip(0, 0, screenWidth, screenHeight);
		g.drawImage(frameImage, 0, 0, Graphics.TOP
				| Graphics.LEFT);
		g.drawImage(soundImage, drawX, drawY, Graphics.TOP
				| Graphics.LEFT);

		// Rows are 13 px apart; the left coin strip is shifted one frame so it shows frame 1, the
		// right one three frames so it shows frame 3.
		g.setClip(drawX - 18, drawY + soundOption
				* 13, 13, 13);
		g.drawImage(coinImage, drawX - 18 - 13, drawY
				+ soundOption * 13,
				Graphics.LEFT | Graphics.TOP);

		g.setClip(drawX + 55 + 5, drawY + soundOption
				* 13, 13, 13);

		g.drawImage(coinImage, drawX + 55 + 5 - 39, drawY
				+ soundOption * 13,
				Graphics.LEFT | Graphics.TOP);
	}

	/**
	 * Lays out textLines inside the box from (bx, by) to (bxe, bye), starting at (textX, textY),
	 * wrapping one character at a time and giving each string its own paragraph. Characters
	 * outside the box are measured but not drawn, so textHeight covers the whole text, which the
	 * scrolling updates depend on. It also overwrites drawX and drawY.
	 */
	private void drawTextBox(Graphics g, int bx, int by, int bxe, int bye) {
		// 文本将超出屏幕边界 换行

		textHeight = 0;// 重置总高度
		drawY = 0;// 重置高度
		drawX = 0;// 重置长度
		g.setClip(bx, by, bxe - bx, bye - by);
		g.setColor(0xffffff);

		for (int i = 0; i < this.textLines.length; i++) {
			for (int j = 0; j < this.textLines[i].length(); j++) {

				// 文本将超出界线 换行
				charWidth = font.charWidth(this.textLines[i].charAt(j));

				// Wraps before any character that would cross bxe; the test is per character, so
				// words can split.
				if (textX + drawX + charWidth > bxe) {
					drawX = 0;// 回到行首
					drawY += this.lineHeight;// 向下移动一行
					textHeight += this.lineHeight;

				}

				// 显示在可以控制区域内的字符
				if (textX + drawX + charWidth > bx
						&& textX + drawX < bxe
						&& textY + drawY + this.lineHeight > by
						&& textY + drawY < bye) {
					// Only characters that overlap the box are drawn.
					g
							.drawChar(this.textLines[i].charAt(j), textX
									+ drawX, textY + drawY, Graphics.LEFT
									| Graphics.TOP);
				}

				drawX += charWidth;
			}

			// Each string ends with a line break, so separate strings become separate paragraphs.
			drawX = 0;
			drawY += this.lineHeight;
			textHeight += this.lineHeight;

		}

		// Restores the full clip for whoever draws next.
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Same image as drawBbs but held in its own field; shown on kaiserScreen until
	 * updateIntroSplash's deadline.
	 */
	private void drawBbsScreen(Graphics g) throws Exception {
		if (bbsOverlay == null) {
			bbsOverlay = Image.createImage("/bbs.png");
		}
		fillScreen(g, 0xffffff);

		g.drawImage(bbsOverlay, screenWidth >> 1, screenHeight >> 1,
				Graphics.VCENTER | Graphics.HCENTER);
	}

	/**
	 * A sprite can bite only targets whose level is no higher than its own. The target's centre
	 * must land in the biter's front half: the right half when facing right (facing 0), the
	 * left half when facing left. Pickups have level 0, so any fish qualifies. Returns true only
	 * when resolveCollision removed the target from fishList.
	 */
	private boolean checkCollision(Config sprite, Config other) {

		// 低级别的人不能伤害高级别的角色
		if (objectTypes[sprite.kind][2] >= objectTypes[other.kind][2]) {
			// drawX and drawY become the centre of the target, which must fall in the biter's
			// front half.
			drawX = other.x + (objectTypes[other.kind][0] >> 1);
			drawY = other.y + (objectTypes[other.kind][1] >> 1);

			if (sprite.facing == 0) {
				if (drawX >= sprite.x
						+ (objectTypes[sprite.kind][0] >> 1)
						&& drawX <= sprite.x + objectTypes[sprite.kind][0]
						&& drawY >= sprite.y
						&& drawY <= sprite.y + objectTypes[sprite.kind][1]) {
					// Kinds 0 to 24 are fish and go to resolveCollision; pickups 25 to 28 and the
					// pearl 33 go to applyPickup; other effect kinds are ignored.
					if (other.kind >= 0 && other.kind <= 24) {
						return resolveCollision(sprite, other);
					} else if ((other.kind >= 25 && other.kind <= 28)
							|| other.kind == 33) {
						// 让加分
						applyPickup(sprite, other);
					}
				}
			} else {
				if (drawX >= sprite.x
						&& drawX <= sprite.x + (objectTypes[sprite.kind][0] >> 1)
						&& drawY >= sprite.y
						&& drawY <= sprite.y + objectTypes[sprite.kind][1]) {
					if (other.kind >= 0 && other.kind <= 24) {
						return resolveCollision(sprite, other);
					} else if ((other.kind >= 25 && other.kind <= 28)
							|| other.kind == 33) {
						// 让加分
						applyPickup(sprite, other);
					}
				}
			}
		}
		return false;
	}

	/**
	 * Collision processing 碰撞处理
	 *
	 * @param sprite,
	 * @param other
	 * @return boolean Delete element
	 */
	private boolean resolveCollision(Config sprite, Config other) {
		// Three cases, by who is involved: the player bites an NPC, an NPC bites the player, or
		// one NPC bites another.
		boolean removeElement = false;
		// When the player collides with a monster
		if (sprite.equals(player)) {
			// In state 12, the full state, the player eats nothing until key 1 buys it out.
			if (sprite.state != 12) {

				// Gain score and experience
				sprite.score += objectTypes[other.kind][5];
				// Example: kind 0 needs 100 experience and a kind 24 NPC gives 5, so 20 of them
				// level the player up.
				sprite.experience += objectTypes[other.kind][3];

				// Promotion
				if (sprite.experience >= objectTypes[sprite.kind][3]) {
					// Experience beyond the threshold is dropped.
					sprite.experience = 0;

					// Top level reached: the stage is cleared
					if (objectTypes[sprite.kind][2] == 4) {
						// Stage 2 is the last, so clearing it wins the game; updateResultBanner
						// reads the 2000 ms deadline.
						if (stage == 2) {
							stopMusic(0);
							screenState = winnerScreen;
							stateDeadline = System.currentTimeMillis() + 2000;
						} else {
							stopMusic(0);
							screenState = passScreen;
							stateDeadline = System.currentTimeMillis() + 2000;
						}
					} else
						sprite.kind++;
				}

				// The eaten NPC leaves a burst and a bone, or for kind 24 a pickup roll.
				spawnEffects(other);

				// A special effect
				if (sprite.state == 11) {
					// Eating frame, then back to the hurt animation
					sprite.animation = 5;
				} else {
					// Eating frame
					sprite.animation = 2;
				}

				// After many catches, randomly enter the state in which nothing can be eaten
				catchCount++;
				// Math.abs(nextInt() % 2) == 1 holds about half the time.
				if (catchCount > 40) {
					catchCount = 0;
					if (Math.abs(random.nextInt() % 2) == 1) {
						sprite.animation = 6;
						sprite.state = 12;
					}
				}

				// Returning true tells updateFish that this NPC left the list.
				removeElement = true;
				this.fishList.removeElement(other);
				this.stageSpawnCounts[other.kind]--;
			}
		}
		// If the player was attacked
		else if (other.equals(player)) {

			// Non-invincible state
			if (other.state != 11) {
				// Reduce HP
				other.health
						-= objectTypes[sprite.kind][4]
								/ objectTypes[other.kind][8];
				// The damage above is the NPC's column 4 divided by the player's column 8, rounded
				// down: a kind-23 NPC (60) does 60 to a kind-0 player and 30 to a kind-4 one.
				flashScreen = true;
				// Injured effects of gestures
				other.animation = 3;
				// State 11 blocks further damage; updateFish counts timer from 50 to below 0, so
				// it lasts 51 updates.
				other.state = 11;
				other.timer = 50;

				// Game Over
				if (other.health <= 0) {
					// Death continues in updateDying, which first floats the fish off screen.
					screenState = dyingScreen;
					player.animation = 4;
				}
			}

		}
		// Monster own collision
		else {

			// NPC against NPC: the bitten one vanishes without score or effects, and false is
			// returned.
			this.fishList.removeElement(other);
			this.stageSpawnCounts[other.kind]--;
		}
		return removeElement;

	}

	/**
	 *
	 * Special effects pickup
	 *
	 */
	private void applyPickup(Config sprite, Config other) {

		// Only the player collects, and not while full.
		if (sprite.equals(player) && sprite.state != 12) {
			if (other.kind == 25) {
				if (this.bossSprite == null) {
					this.bossSprite = new Config();
				}
				this.bossSprite.kind = 30;
				this.bossSprite.power = 2;
				this.bossSprite.timer = 3;
				this.bossSprite.frame = 0;
				// x keeps the 29-px boss inside the view width, and y is cameraY minus 0 to 82,
				// since 167 >> 1 = 83.
				this.bossSprite.x = Math.abs(random.nextInt()
						% (screenWidth - objectTypes[this.bossSprite.kind][0]))
						+ cameraX;
				this.bossSprite.y = -Math.abs(random.nextInt()
						% (objectTypes[this.bossSprite.kind][1] >> 1))
						+ cameraY;
				// bossScreen freezes play while updateBossSpawn runs the jumps.
				screenState = bossScreen;
			} else if (other.kind == 26) {
				sprite.lives++;
			} else if (other.kind == 27) {
				// Example: 80 of 100 health plus 50 is capped at 100.
				sprite.health += 50;
				if (sprite.health > objectTypes[player.kind][5]) {
					sprite.health = objectTypes[player.kind][5];
				}
			} else if (other.kind == 28) {
				sprite.power += 50;
				if (sprite.power > objectTypes[player.kind][6]) {
					sprite.power = objectTypes[player.kind][6];
				}

			} else if (other.kind == 33) {
				// The pearl stays in the list, hidden by animation 0, so its shell can restore it.
				// Returning skips the removal below.
				other.animation = 0;
				sprite.score += objectTypes[other.kind][3];
				return;
			}
			// Every collected pickup except the pearl leaves the effects list.
			effects.removeElement(other);
		}
	}

	/**
	 *
	 * Escape
	 *
	 */
	private void flee(Config sprite) {

		// Same centre distance as charge, but with no random roll, so fleeing starts as soon as
		// the player comes near.
		drawX = Math.abs(sprite.x
				+ (objectTypes[sprite.kind][0] >> 1) - player.x
				- (objectTypes[player.kind][0] >> 1));
		drawY = Math.abs(sprite.y
				+ (objectTypes[sprite.kind][1] >> 1) - player.y
				- (objectTypes[player.kind][1] >> 1));

		// Same closeness test as charge. The fish turns away and moves away 1 px faster than
		// its heading.
		if (drawX < objectTypes[player.kind][0]
				+ objectTypes[sprite.kind][0]
				&& drawY < objectTypes[player.kind][1]) {
			if (sprite.x < player.x) {
				sprite.facing = 1;
				sprite.x -= moveOffsets[sprite.power][0] + 1;
				sprite.y -= moveOffsets[sprite.power][1];
			} else {
				sprite.facing = 0;
				sprite.x += moveOffsets[sprite.power][0] + 1;
				sprite.y -= moveOffsets[sprite.power][1];
			}
		} else {
			moveSprite(sprite);
		}

	}

	/**
	 *
	 * Automatic movement
	 *
	 */
	private void moveSprite(Config sprite) {
		// facing 0 moves right, 1 moves left. It also picks the sprite-sheet row.
		if (sprite.facing == 0) {
			// Example: heading 3 moves 2 px forward, and subtracting -1 moves it 1 px down.
			sprite.x += moveOffsets[sprite.power][0];
			sprite.y -= moveOffsets[sprite.power][1];
		} else {
			sprite.x -= moveOffsets[sprite.power][0];
			sprite.y -= moveOffsets[sprite.power][1];
		}
	}

	/**
	 * Called when the canvas loses the display. During play it stops music and opens the pause
	 * menu; on the loading or story screens it stops run()'s updates until showNotify; other
	 * screens keep running.
	 */
	protected void hideNotify() {
		if (screenState == gameScreen) {
			stopMusic(0);
			screenState = stopScreen;
		} else {
			if (screenState == loadingScreen || screenState == storyScreen) {
				visible = false;
			}
		}
	}

	// Key pressed
	public void keyPressed(int keyCode) {
		// Math.abs folds negative key codes onto the same cases. Each direction press during play
		// also pushes drainDeadline 1000 ms ahead, so the first second of a move costs no power.
		switch (Math.abs(keyCode)) {
		// Raw codes 1 to 4 are the direction keys, 5 is fire
		case 1:
			keyState |= upBit;
			if (this.screenState == gameScreen) {
				this.drainDeadline = System.currentTimeMillis() + 1000;
			}
			break;
		case 2:
			keyState |= downBit;
			if (this.screenState == gameScreen) {
				this.drainDeadline = System.currentTimeMillis() + 1000;
			}
			break;
		case 3:
			keyState |= leftBit;
			if (this.screenState == gameScreen) {
				this.drainDeadline = System.currentTimeMillis() + 1000;
			}
			break;
		case 4:
			keyState |= rightBit;
			if (this.screenState == gameScreen) {
				this.drainDeadline = System.currentTimeMillis() + 1000;
			}
			break;
		case 5:
			keyState |= fireBit;
			break;
		case 6:
		case 21:
			keyState |= leftSoftBit;
			break;
		case 7:
		case 22:
			keyState |= rightSoftBit;
			break;
		case KEY_NUM0:
			keyState |= num0Bit;
			break;
		case KEY_NUM1:
			keyState |= num1Bit;
			break;
		case KEY_NUM2:
			keyState |= num2Bit;
			if (this.screenState == gameScreen)
				this.drainDeadline = System.currentTimeMillis() + 1000;
			break;
		case KEY_NUM3:
			keyState |= num3Bit;
			break;
		case KEY_NUM4:
			keyState |= num4Bit;
			if (this.screenState == gameScreen)
				this.drainDeadline = System.currentTimeMillis() + 1000;
			break;
		case KEY_NUM5:
			keyState |= num5Bit;
			break;
		case KEY_NUM6:
			keyState |= num6Bit;
			if (this.screenState == gameScreen)
				this.drainDeadline = System.currentTimeMillis() + 1000;
			break;
		case KEY_NUM7:
			keyState |= num7Bit;
			break;
		case KEY_NUM8:
			keyState |= num8Bit;
			if (this.screenState == gameScreen)
				this.drainDeadline = System.currentTimeMillis() + 1000;
			break;
		case KEY_NUM9:
			keyState |= num9Bit;
			break;

		}
	}

	// Key released
	public void keyReleased(int keyCode) {
		// Any release clears every bit, so if two keys are held and one is let go, neither counts
		// as held.
		keyState = 0;
	}

	/**
	 * Read the saved stage
	 */
	private void readSaveRecord() {
		try {
			// Passing true creates the store when it is missing. Record ids start at 1 and a
			// deleted id throws, so the loop walks up from 1 until a read succeeds; it ends
			// because getNumRecords reported a live record.
			RecordStore rsDataStore = RecordStore.openRecordStore("fish", true);
			byte[] dataBuffer;
			if (rsDataStore.getNumRecords() > 0) {
				hasSave = 1;
				int i = 0;
				while (true) {
					try {
						i++;
						dataBuffer = rsDataStore.getRecord(i);
					} catch (Exception e) {
						e.printStackTrace();
						continue;
					}

					break;
				}

				ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(
						dataBuffer);
				DataInputStream dataInputStream = new DataInputStream(
						byteArrayInputStream);

				// The record holds one byte, the stage written by saveProgress.
				stage = dataInputStream.readByte();

				rsDataStore.closeRecordStore();
				dataInputStream.close();
				byteArrayInputStream.close();
			} else {
				stage = 0;
				hasSave = 0;
			} // end if rs.getNumRecords() > 0
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Moves the player one step in a keypad direction, at a speed that falls with power, and
	 * scrolls the camera instead of only the player once the player is 80 px into the view. Left
	 * and right turn the fish even when it cannot move.
	 */
	public void handleMove(int direction) {

		tempIndex = 80;

		switch (direction) {
		case 2:
			if (isAtEdge(2) || player.power <= 0) {
				return;
			}
			// Step = (power * 10 / max power) * speed / 10 + 3. Example: kind 0 (max 100, speed 6)
			// at power 100 gives 10 * 6 / 10 + 3 = 9 px, at power 50 gives 5 * 6 / 10 + 3 = 6 px,
			// and below 10 power gives 3 px.
			tempIndex = player.power * 10
					/ objectTypes[player.kind][6];
			tempIndex = tempIndex * objectTypes[player.kind][4] / 10 + 3;
			// The map height of 320 equals the screen height, so cameraY stays 0, these vertical
			// tests fail, and the player moves without the camera.
			if (cameraY >= tempIndex && player.y - cameraY <= 80) {
				shiftCamera(0, -tempIndex);
			} else {
				player.y -= tempIndex;
			}
			break;
		case 4:
			player.facing = 1;
			if (isAtEdge(4) || player.power <= 0) {
				return;
			}
			tempIndex = player.power * 10
					/ objectTypes[player.kind][6];
			tempIndex = tempIndex * objectTypes[player.kind][4] / 10 + 3;
			// Scrolls left only while the view has room on its left and the player is within 80 px
			// of the view's left edge.
			if (cameraX >= tempIndex && player.x - cameraX <= 80) {
				shiftCamera(-tempIndex, 0);
			} else {
				player.x -= tempIndex;
			}
			break;
		case 6:
			player.facing = 0;
			if (isAtEdge(6) || player.power <= 0) {
				return;
			}
			tempIndex = player.power * 10
					/ objectTypes[player.kind][6];
			tempIndex = tempIndex * objectTypes[player.kind][4] / 10 + 3;

			// Scrolls right while the view's right edge stays inside the map and the player is at
			// least 80 px into the view, so the player stays near x 80 on screen while the map
			// moves.
			if (cameraX + screenWidth + tempIndex < mapWidth
					&& player.x - cameraX >= 80) {
				shiftCamera(tempIndex, 0);
			} else {
				player.x += tempIndex;
			}
			break;
		case 8:
			if (isAtEdge(8) || player.power <= 0) {
				return;
			}
			tempIndex = player.power * 10
					/ objectTypes[player.kind][6];
			tempIndex = tempIndex * objectTypes[player.kind][4] / 10 + 3;
			if (cameraY + screenHeight + tempIndex < mapHeight
					&& player.y - cameraY >= 80) {
				shiftCamera(0, tempIndex);
			} else {
				player.y += tempIndex;
			}
			break;
		}
		// Moving drains power
		if (System.currentTimeMillis() > drainDeadline) {
			// Once drainDeadline passes, 2 power is taken at most every 50 ms; with 100 ms frames
			// that is every moving frame.
			player.power -= 2;
			drainDeadline = System.currentTimeMillis() + 50;
		}
	}

	/**
	 * Moves the player and the camera by the same amount, so the player's screen position does not
	 * change.
	 */
	private void shiftCamera(int dx, int dy) {
		player.x += dx;
		player.y += dy;
		cameraX += dx;
		cameraY += dy;
	}

	/**
	 *
	 * Update fish
	 *
	 */
	private void updateFish() {
		tempSprite = null;
		// Walks fishList forward. Only NPCs at least partly in view move and collide, and those
		// fully out of view are removed with i-- so the next one is not skipped.
		for (int i = 0; i < fishList.size(); i++) {
			// get sprite
			tempSprite = (Config) fishList.elementAt(i);
			drawX = tempSprite.x - cameraX;
			drawY = tempSprite.y - cameraY;
			// Do you need to update fish
			if (drawX + objectTypes[tempSprite.kind][0] > 0 && drawX < screenWidth
					&& drawY + objectTypes[tempSprite.kind][1] > 0 && drawY < screenHeight) {
				// Update frequency
				tempSprite.timer--;

				// Renew swimming
				if (tempSprite.timer > 0) {
					// Behaviour by stage: in stage 0 NPCs only drift; from stage 1 those the
					// player can eat flee; in stage 2 stronger ones also charge.
					if (this.stage == 0) {
						moveSprite(tempSprite);
					} else if (this.stage == 1) {
						// The object is less than the level of
						// the object can eat
						if (objectTypes[tempSprite.kind][2] <= objectTypes[player.kind][2]) {
							flee(tempSprite);
						} else {
							moveSprite(tempSprite);
						}
					} else if (this.stage == 2) {
						// The object is less than the level of
						// the object can eat
						if (objectTypes[tempSprite.kind][2] <= objectTypes[player.kind][2]) {
							flee(tempSprite);
						} else {
							charge(tempSprite);
						}
					}
				} else {
					// Update direction
					tempSprite.timer = random.nextInt() % 20;
					// New timer of 10 to 29 and a new heading; facing stays the same, and the NPC
					// does not move in this update.
					tempSprite.timer = Math.abs(tempSprite.timer) + 10;
					tempSprite.power = Math.abs(random.nextInt() % 5);
				}

				// Own inter-role collision
				if (!checkCollision(player, tempSprite)) {
					// Collision of the role of it
					checkCollision(tempSprite, player);

					// Collisions with other NPC's collision
					for (int j = 0; j < fishList.size(); j++) {
						// Every other NPC is tested, so an NPC whose level is at least the other's
						// removes it once their shapes overlap.
						Config other = (Config) fishList.elementAt(j);
						try {
							if (!tempSprite.equals(other)) {
								checkCollision(tempSprite, other);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}

				}

			}
			// remove far
			else {
				this.fishList.removeElementAt(i);
				this.stageSpawnCounts[tempSprite.kind]--;
				i--;
			}
		}

		// Invulnerability countdown
		if (player.state == 11) {
			// Ending state 11 also sets the player back to normal swimming.
			player.timer--;
			if (player.timer < 0) {
				player.state = 0;
				player.animation = 1;

			}
		}
	}

	// Render the current screen
	protected void paint(Graphics g) {
		try {

			// Reset clip and font
			offGraphics.setClip(0, 0, 500, 500);
			// drawString and drawChar in the screens use this font.
			offGraphics.setFont(font);

			if (screenState == kaiserScreen) {
				drawBbsScreen(offGraphics);
			} else if (screenState == magicScreen) {
				drawBbs(offGraphics);
			} else if (screenState == mainScreen) {
				drawTitle(offGraphics);
			} else if (screenState == musicScreen) {
				drawSoundMenu(offGraphics);
			} else if (screenState == creditsScreen) {
				drawCredits(offGraphics);
			} else if (screenState == storyScreen) {
				drawIntroStory(offGraphics);
			} else if (screenState == loadingScreen) {
				drawStageLoading(offGraphics);
			} else if (screenState == gameScreen) {
				drawGameOrFlash(offGraphics);
			} else if (screenState == bossScreen) {
				drawBossIntro(offGraphics);
			} else if (screenState == passScreen) {
				// Gaming results
				drawResultBanner(offGraphics);
			} else if (screenState == winnerScreen) {
				// Winning animation
				drawResultBanner(offGraphics);
			} else if (screenState == gameOverScreen) {
				// Leave the game
				drawResultBanner(offGraphics);
			} else if (screenState == selectScreen) {
				drawFishSelect(offGraphics);
			} else if (screenState == dyingScreen) {
				drawGameplay(offGraphics);
			} else if (screenState == walkScreen) {
				drawWorld(offGraphics);
			} else if (screenState == stopScreen) {
				drawPauseMenu(offGraphics);
			} else if (screenState == musicScreen2) {
				drawSoundMenu(offGraphics);
			} else if (screenState == instructScreen) {
				drawHelp(offGraphics);
			} else if (screenState == instructScreen2) {
				drawHelp(offGraphics);
			} else if (screenState == noDataScreen) {
				drawNoData(offGraphics);
			}

		} catch (Exception e) {
			// A failed image load is only printed, and the back buffer is still copied out below.
			e.printStackTrace();
		}

		// Simply plot the entire backbuffer
		g.setColor(0x000000);
		// The black fill covers any canvas area beyond the 240x320 buffer.
		g.fillRect(0, 0, 400, 400);
		g.drawImage(backBuffer, 0, 0, Graphics.TOP
				| Graphics.LEFT);
	}

	/**
	 * Advances effects once per frame. Pearls and shells stay in the list wherever they are; other
	 * kinds move and are removed when fully out of view.
	 */
	private void updateEffects() {
		// Update special environmental effects
		tempSprite = null;
		for (int i = 0; i < effects.size(); i++) {
			tempSprite = (Config) effects.elementAt(i);
			if (tempSprite.kind == 34) {
				if (tempSprite.frame == 0) {
					// A shell on frame 0 whose pearl was eaten restores it when nextInt() % 60 ==
					// 1, about one update in 120.
					if (tempSprite.next.animation == 0 && random.nextInt() % 60 == 1) {
						tempSprite.next.animation = 1;
					}
				}
			} else if (tempSprite.kind == 33) {
				// The pearl can be collected only while it is shown.
				if (tempSprite.animation == 1 && tempSprite.next.frame == 1) {
					checkCollision(player, tempSprite);
				}
			} else {
				drawX = tempSprite.x - cameraX;
				drawY = tempSprite.y - cameraY;
				if (drawX + objectTypes[tempSprite.kind][0] > 0 && drawX < screenWidth
						&& drawY + objectTypes[tempSprite.kind][1] > 0 && drawY < screenHeight) {
					if (tempSprite.kind >= 25 && tempSprite.kind <= 28) {
						// Pickups rise 2 px per update and are tested against the player here
						// rather than in updateFish.
						tempSprite.y -= 2;

						checkCollision(player, tempSprite);

					} else if (tempSprite.kind == 31) {
						tempSprite.timer--;
						// The burst lasts timer + 1 frames.
						if (tempSprite.timer < 0) {
							effects.removeElementAt(i);
						}
					} else if (tempSprite.kind == 32) {
						tempSprite.y += 2;
					} else if (tempSprite.kind == 29) {
						tempSprite.y -= 5;
					}
				} else {
					// i-- keeps the loop from skipping the element that moves into this slot.
					effects.removeElementAt(i);
					i--;
				}
			}
		}
	}

	/**
	 * Game thread. Each frame runs the update for screenState, then repaint and serviceRepaints,
	 * which waits for paint, so updating and drawing never overlap in this thread. It then sleeps
	 * for the rest of frameDelay, and a frame that runs long is not made up.
	 */
	public void run() {
		try {

			// First splash deadline; each later timed screen sets its own.
			stateDeadline = System.currentTimeMillis() + 1500;

			while (running == 1) {

				frameStart = System.currentTimeMillis();
				
				// While hidden on the loading or story screens, frames pass without updates or
				// paints.
				if (visible) {

					if (screenState == kaiserScreen)
						updateIntroSplash();
					else if (screenState == magicScreen)
						updateSplash();
					else if (screenState == mainScreen)
						updateMainMenu();
					else if (screenState == musicScreen)
						updateSound(mainScreen);
					else if (screenState == creditsScreen)
						updateCredits();
					else if (screenState == storyScreen)
						updateStory();
					else if (screenState == loadingScreen)
						loadAssets();
					else if (screenState == gameScreen)
						updateGameplay();
					else if (screenState == bossScreen)
						updateBossSpawn();
					else if (screenState == passScreen)
						updateResultBanner();// Gaming results
					else if (screenState == winnerScreen)
						updateResultBanner();// Winning animation
					else if (screenState == gameOverScreen)
						updateResultBanner();// Leave the game
					else if (screenState == selectScreen)
						updateFishSelect();
					else if (screenState == dyingScreen)
						updateDying();
					else if (screenState == walkScreen)
						updateAutoWalk();
					else if (screenState == stopScreen)
						updatePauseMenu();
					else if (screenState == musicScreen2)
						updateSound(stopScreen);
					else if (screenState == instructScreen)
						updateHelp(mainScreen);
					else if (screenState == instructScreen2)
						updateHelp(stopScreen);
					else if (screenState == noDataScreen)
						updateNoData();
					repaint();
					serviceRepaints();

				}

				frameEnd = System.currentTimeMillis();

				frameTime = frameEnd - frameStart;

				if (frameTime < frameDelay)
					Thread.sleep(frameDelay - frameTime);
			}
			// Reached after the main menu's exit entry sets running to 0.
			FiMidlet.exitApp();

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Scrolls the credits while a key is held: up moves the text down a line until its top reaches
	 * 4, down moves it up while its bottom is below 301, and right soft returns to the title.
	 */
	private void updateCredits() {
		// UP and Down
		if ((keyState & (num2Bit)) != 0 || (keyState & (upBit)) != 0) {
			if (this.textY < 4) {
				textY += lineHeight;
			}
		} else if ((keyState & (num8Bit)) != 0 // 8
				|| (keyState & (downBit)) != 0) {

			if (this.textY + this.textHeight > screenHeight - this.lineHeight - 4) {
				textY -= lineHeight;
			}
		} else if ((keyState & (rightSoftBit)) != 0) {
			this.textLines = null;
            this.commandImage = null;
			screenState = mainScreen;
			keyState = 0;
		}
	}

	/**
	 *
	 * Pictures of the game producers
	 *
	 */
	private void updateSplash() {

		// Wait to switch to the startup screen
		if (System.currentTimeMillis() > stateDeadline) {
           // After 1500 ms on magicScreen, creates the coin icon that the title screen draws and
           // shows the main menu.
           this.bbsOverlay = null;
			stateDeadline = System.currentTimeMillis() + 1500;
			// The default return to the title screen
			hudIcon = new Config();
			hudIcon.frame = 0;
			hudIcon.kind = 35;
			screenState = mainScreen;
		}
	}

	/**
	 *
	 * Player lost all health
	 *
	 */
	private void updateDying() {
		// Move the player up off the screen
		player.y -= 4;
		// Once the fish's top is above the view, the field is cleared of NPCs and of every effect,
		// including the pearl and shell pairs that only updateFishSelect creates.
		if (player.y < cameraY) {
			player.animation = 1;
			// Empty data
			clearSpawnCounts();
			fishList.removeAllElements();
			effects.removeAllElements();

			// lives starts at 3, so a fourth death ends the game.
			if (player.lives > 0) {
				// Reset health and power
				player.health = objectTypes[player.kind][5];
				player.power = objectTypes[player.kind][6];

				player.lives--;
				flashScreen = false;
				// walkScreen brings the fish back down into the view before play resumes.
				screenState = walkScreen;
			} else {
				stopMusic(0);
				stateDeadline = System.currentTimeMillis() + 2000;
				screenState = gameOverScreen;
			}
		}
	}

	/**
	 *
	 * Enter the boss
	 *
	 */
	private void updateBossSpawn() {
		// The boss holds each spot for 4 frames (timer 3 down to -1) and jumps as many more
		// times as power holds. Starting from 2, that is three spots and 12 frames, after which
		// every fish turns into score.
		this.bossSprite.timer--;

		// Flight time
		if (this.bossSprite.timer < 0) {
			if (this.bossSprite.power <= 0) {

				// Turn every monster into score
				while (fishList.size() > 0) {

					tempSprite = (Config) fishList.elementAt(0);
					// The count is decremented before kind becomes 31, while kind still
					// names the NPC kind.
					this.stageSpawnCounts[tempSprite.kind]--;

					player.score += objectTypes[tempSprite.kind][5];

					tempSprite.kind = 31;
					tempSprite.timer = 2;
					fishList.removeElementAt(0);

					// Each NPC is reused as a burst effect, which updateEffects removes after
					// three updates.
					effects.addElement(tempSprite);
				}

				screenState = gameScreen;
				return;
			}

			// Jump to another random position
			this.bossSprite.power--;
			this.bossSprite.timer = 3;

			this.bossSprite.x = Math.abs(random.nextInt()
					% (screenWidth - objectTypes[this.bossSprite.kind][0]))
					+ cameraX;
			this.bossSprite.y = -Math.abs(random.nextInt()
					% (objectTypes[this.bossSprite.kind][1] >> 1))
					+ cameraY;
		}
	}

	/**
	 *
	 * Game
	 *
	 */
	private void updateGameplay() {

		// Input is an else-if chain, so one action per frame and no diagonal moves, and keys stay
		// set while held because this method never clears keyState.
		if ((keyState & (num2Bit)) != 0 // UP
				|| (keyState & (upBit)) != 0) {
			handleMove(2);
		} else if ((keyState & (num8Bit)) != 0 // DOWN
				|| (keyState & (downBit)) != 0) {
			handleMove(8);
		} else if ((keyState & (num4Bit)) != 0 // LEFT
				|| (keyState & (leftBit)) != 0) {
			handleMove(4);
		} else if ((keyState & (num6Bit)) != 0 // RIGHT
				|| (keyState & (rightBit)) != 0) {
			handleMove(6);
		} else if ((keyState & (num1Bit)) != 0 // key 1
		) {
			// Spend score to leave the full state
			if (player.score > 300) {
				// Costs 300 score; state becomes 0, which also ends state 11 early.
				player.animation = 1;
				player.state = 0;
				player.score -= 300;
			}
		} else if ((keyState & (num3Bit)) != 0) {
			// Spend score to refill power
			if (player.score > 300) {
				// Costs 300 score and fills power to the kind's maximum.
				player.power = objectTypes[player.kind][6];
				player.score -= 300;
			}

		} else if ((keyState & (leftSoftBit)) != 0) {
			stopMusic(0);
			this.optionIndex = 0;
			screenState = stopScreen;
		}

		// Order per frame: input, spawning, NPC moves and collisions, effects, then power
		// regeneration.
		spawnEnemies();
		spawnEffects(null);

		updateFish();
		updateEffects();

		// Add power
		if (System.currentTimeMillis() > nextGrowTime
				&& player.power < objectTypes[player.kind][6]) {
			// One power point per column-7 interval: 1000 ms for kinds 0 to 7 and 700 ms for kinds
			// 8 to 11.
			player.power++;
			nextGrowTime = System.currentTimeMillis()
					+ objectTypes[player.kind][7];
		}
	}

	/** Help screen input */
	private void updateHelp(int nextScreen) {

		// Right soft leaves to the screen the caller named, the title or the pause menu, and frees
		// the help images.
		if ((keyState & (rightSoftBit)) != 0) {
			// Leave the help screen
			helpImage = null;
            frameImage = null;
			if (nextScreen == mainScreen)
				screenState = mainScreen;
			else if (nextScreen == stopScreen)
				screenState = stopScreen;
			keyState = 0;
		}
	}

	/**
	 *
	 * Skip story screen
	 *
	 */
	private void updateStory() {
		// Skip on key press
		if ((keyState & (rightSoftBit)) != 0) {
			// Skipping leads to fish select at stage 0, as does reaching the end below.
			textLines = null;
			selectedFish = 3;
			toggleFrame = 0;
			stage = 0;
			screenState = selectScreen;
			keyState = 0;
		}
		// Play automatically; the end is tested only once drawIntroStory has laid out the text
		textY -= 3;
		// The story ends once the text's bottom rises above y 265.
		if (textLines != null && textY + textHeight < screenHeight - this.lineHeight - 40) {
           textLines = null;
			selectedFish = 3;
			toggleFrame = 0;
			stage = 0;
			
			screenState = selectScreen;
		}
	}

	/**
	 *
	 * Loading resources
	 *
	 */
	private void loadAssets() throws Exception {
		String[] fishImageNames = { "/own_fish1.png", "/own_fish2.png",
				"/own_fish3.png", "/own_fish4.png", "/own_penguin1.png",
				"/own_penguin2.png", "/own_penguin3.png", "/own_penguin4.png",
				"/own_tortoise1.png", "/own_tortoise2.png",
				"/own_tortoise3.png", "/own_tortoise4.png", };

		// One resource per frame, so the loading bar moves and each frame stays short; steps 1 to
		// 36 load or wait, and the 37th call sets up the map and starts play.
		loadStep++;

		switch (loadStep) {
		case 1:
			sprites[24] = Image.createImage("/npc_huang.png");
			loadProgress += 4;
			break;
		case 2:
			sprites[23] = Image.createImage("/npc_tortoise4.png");
			loadProgress += 4;
			break;
		case 3:
			sprites[22] = Image.createImage("/npc_tortoise3.png");
			loadProgress += 4;
			break;
		case 4:
			sprites[21] = Image.createImage("/npc_tortoise2.png");
			break;
		case 5:
			sprites[20] = Image.createImage("/npc_tortoise1.png");
			loadProgress += 4;
			break;
		case 6:
			sprites[19] = Image.createImage("/npc_penguin4.png");
			loadProgress += 4;
			break;
		case 7:
			sprites[18] = Image.createImage("/npc_penguin3.png");
			loadProgress += 4;
			break;
		case 8:
			sprites[17] = Image.createImage("/npc_penguin2.png");
			loadProgress += 4;
			break;
		case 9:
			sprites[16] = Image.createImage("/npc_penguin1.png");
			loadProgress += 4;
			break;
		case 10:
			sprites[15] = Image.createImage("/npc_fish4.png");
			loadProgress += 4;
			break;
		case 11:
			sprites[14] = Image.createImage("/npc_fish3.png");
			loadProgress += 4;
			break;
		case 12:
			sprites[13] = Image.createImage("/npc_fish2.png");
			loadProgress += 4;
			break;
		case 13:
			sprites[12] = Image.createImage("/npc_fish1.png");
			loadProgress += 4;
			break;
		case 14:
			kaImage = Image.createImage("/ka.png");
			loadProgress += 4;
			break;
		case 15:
			paoImage = Image.createImage("/pao.png");
			loadProgress += 4;
			break;
		case 16:
			gutouImage = Image.createImage("/gutou.png");
			loadProgress += 4;
			break;
		case 17:
			xiaoImage = Image.createImage("/xiao.png");
			loadProgress += 4;
			break;
		case 18:
			daImage = Image.createImage("/da.png");
			loadProgress += 4;
			break;
		case 19:
			sdImage = Image.createImage("/sd.png");
			loadProgress += 4;
			break;
		case 20:
			dgImage = Image.createImage("/dg.png");
			loadProgress += 4;
			break;
		case 21:
			wudiImage = Image.createImage("/wudi.png");
			loadProgress += 4;
			break;
		case 22:
			commandImage = Image.createImage("/command.png");
			loadProgress += 4;
			break;
		case 23:
			loadProgress += 4;
			break;
		case 24:
			pearlImage = Image.createImage("/pearl.png");
			loadProgress += 4;
			break;
		case 25:
			waikImage = Image.createImage("/waik.png");
			loadProgress += 4;
			break;
		case 26:
			infoImage = Image.createImage("/info.png");
			loadProgress += 4;
			break;
		case 27:
			lineImage = Image.createImage("/line.png");
			loadProgress += 4;
			break;
		case 28:
			numberImage = Image.createImage("/number.png");
			loadProgress += 4;
			break;
		case 29:
			levelImage = Image.createImage("/level.png");
			loadProgress += 4;
			break;
		case 30:
			mapImage = Image.createImage("/map" + stage + ".png");
			loadProgress += 4;
			break;
		case 31:
			// Steps 31 to 33 load the three lower growth sheets of the chosen family. With
			// selectedFish 3 that is own_fish3, 2 and 1 into sprites 2, 1 and 0, next to own_fish4
			// that the select screen loaded.
			sprites[selectedFish - 1] = Image
					.createImage(fishImageNames[selectedFish - 1]);
			loadProgress += 4;
			break;
		case 32:
			sprites[selectedFish - 2] = Image
					.createImage(fishImageNames[selectedFish - 2]);
			loadProgress += 4;
			break;
		case 33:
			sprites[selectedFish - 3] = Image
					.createImage(fishImageNames[selectedFish - 3]);
			loadProgress += 8;
			break;
		case 34:
			coinImage = Image.createImage("/coin.png");
			break;
		case 35:
			break;
		case 36:
			frameDelay = 200;
			break;
		default:

			// 1440 by 320 for every stage, since each row of stageSizes is 240, 320 and 6.
			mapWidth = this.stageSizes[stage][0] * this.stageSizes[stage][2];
			mapHeight = this.stageSizes[stage][1];

			if (soundOn)
				playMusic(0, -1);

			screenState = gameScreen;
			// Back to 100 ms frames for play.
			frameDelay = 100;

		} // end switch loadStep

	}

	/**
	 *
	 * Main Menu
	 *
	 */
	private void updateMainMenu() {
		// Rows 0 to 5, clamped at both ends.
		if ((keyState & (num2Bit)) != 0 // up
				|| (keyState & (upBit)) != 0) {
			menuIndex = (menuIndex == 0 ? 0 : menuIndex - 1);
		} else if ((keyState & (num8Bit)) != 0 // down
				|| (keyState & (downBit)) != 0) {
			menuIndex = (menuIndex == 5 ? 5 : menuIndex + 1);
		} else if ((keyState & (num5Bit)) != 0 // 5
				|| (keyState & (fireBit)) != 0) {

			// 开始
			if (menuIndex == 0) {
				// Start frees the title images and plays the story from a fresh layout.
				mainOverlay = null;
                mainBackground = null;
               textLines = null;
				screenState = storyScreen;
			}
			// 继续
			else if (menuIndex == 1) {
				mainOverlay = null;
                this.mainBackground = null;
				// Read the record
				readSaveRecord();

				// Continue goes to fish select with the stage read from the record; fish select
				// keeps stage, so play resumes at that stage.
				if (hasSave > 0) {
					selectedFish = 3;
					toggleFrame = 0;
					screenState = selectScreen;
				} else {
					screenState = noDataScreen;
				}
			}
			// 声音
			else if (menuIndex == 2) {
				screenState = musicScreen;
			}
			// 帮助
			else if (menuIndex == 3) {
				screenState = instructScreen;
			}
			// 关于
			else if (menuIndex == 4) {
				this.textLines = null;
				screenState = creditsScreen;
			}
			// 结束
			else if (menuIndex == 5) {
				stopMusic(0);
				// Ends run()'s loop after this frame.
				running = 0;
			}
		}
		keyState = 0;// Clear keys
	}

	/**
	 *
	 * Menu
	 *
	 */
	private void updatePauseMenu() {
		// UP
		if ((keyState & (num2Bit)) != 0 // 2
				|| (keyState & (upBit)) != 0) {
			optionIndex = (optionIndex == 0 ? 0 : optionIndex - 1);
		}
		// DOWN
		else if ((keyState & (num8Bit)) != 0 // 8
				|| (keyState & (downBit)) != 0) {
			// Rows 0 to 3, clamped at both ends.
			optionIndex = (optionIndex == 3 ? 3 : optionIndex + 1);
		}
		// 确认
		else if ((keyState & (num5Bit)) != 0 // 5
				|| (keyState & (fireBit)) != 0) {
			// 继续
			if (optionIndex == 0) {
				// Resume drops the menu image and restarts music if it is on.
				menuImage = null;
				if (soundOn)
					playMusic(0, -1);
				screenState = gameScreen;
			}
			// 声音
			else if (optionIndex == 1) {
				screenState = musicScreen2;
			}
			// 帮助
			else if (optionIndex == 2) {
				screenState = instructScreen2;
			}
			// 返回
			else if (optionIndex == 3) {
				// Record table
				saveProgress();

                // Returning to the title frees all stage images; loadAssets reloads them for the
                // next game.
                coinImage = null;
                daImage = null;
                xiaoImage = null;
                dgImage = null;
                gutouImage = null;
                paoImage = null;// 气泡
                kaImage = null;
                wudiImage = null;// 无敌
                mapImage = null;
                levelImage = null;
                infoImage = null;
                waikImage = null;// 外皮
                pearlImage = null;
                lineImage = null;
                numberImage = null;

				for (int i = sprites.length - 1; i >= 0; i--) {
					sprites[i] = null;
				}

				screenState = mainScreen;
			}
		}

		keyState = 0;// Clear keys
	}

	/**
	 *
	 * No data
	 *
	 */
	private void updateNoData() {
		// Left soft or fire returns to the title.
		if ((keyState & (leftSoftBit)) != 0
				|| (keyState & (fireBit)) != 0) {
			screenState = mainScreen;
			keyState = 0;
		}
	}

	/**
	 * Wait on the result banner, then move on
	 */
	private void updateResultBanner() {
		// Waits 2000 ms from when the result was set. Pass moves to the next stage through fish
		// select; winner and game over save the stage and return to the title.
		if (System.currentTimeMillis() > stateDeadline) {
			if (screenState == passScreen) {
				// The stage is not saved on pass; saves happen on winner, game over or leaving
				// through the pause menu.
				stage++;
				screenState = selectScreen;
			}
			// End game
			else if (screenState == winnerScreen) {
				// Save the stage
				saveProgress();
				screenState = mainScreen;
			}
			// Game over
			else if (screenState == gameOverScreen) {
				// Save the stage
				saveProgress();
				screenState = mainScreen;
			}
		} else {
			return;
		}

       // Release memory
       coinImage = null;
       // Frees the stage images after any of the three outcomes; the early return above keeps them
       // while the banner shows.
       daImage = null;
       xiaoImage = null;
       dgImage = null;
       gutouImage = null;
       paoImage = null;// 气泡
       kaImage = null;
       wudiImage = null;// 无敌
       mapImage = null;
       levelImage = null;
       infoImage = null;
       waikImage = null;// 外皮
       pearlImage = null;
       lineImage = null;
       numberImage = null;

		for (int i = sprites.length - 1; i >= 0; i--) {
			sprites[i] = null;
		}
	}

	/**
	 *
	 * Autowalk
	 *
	 */
	private void updateAutoWalk() {

		// After a respawn the fish sinks 4 px per frame from above the view until it is more than
		// 160 px into the view, then play resumes.
		player.y += 4;
		if (player.y > 160 + cameraY) {
			screenState = gameScreen;
		}
	}

	/**
	 * Select screen: left and right step selectedFish by 4 between 3 and 11. Confirming frees the
	 * other previews, resets the field, player and camera, and starts the loading screen.
	 */
	private void updateFishSelect() {
		// LEFT
		if ((keyState & (num4Bit)) != 0 // 4
				|| (keyState & (leftBit)) != 0) {
			selectedFish = (selectedFish == 3 ? 3 : selectedFish - 4);
		}
		// RIGHT
		else if ((keyState & (num6Bit)) != 0 // 6
				|| (keyState & (rightBit)) != 0) {
			selectedFish = (selectedFish == 11 ? 11 : selectedFish + 4);

		} else if ((keyState & (fireBit)) != 0
				|| (keyState & (num5Bit)) != 0
				|| (keyState & (leftSoftBit)) != 0) {

			// Free the images of the fish that were not chosen
			int[] ids = { 3, 7, 11 };
			for (int i = ids.length - 1; i >= 0; i--) {
				if (ids[i] != selectedFish) {
					sprites[ids[i]] = null;
				}
			}
			selectOverlay = null;
			selectBackground = null;

			clearSpawnCounts();
			fishList.removeAllElements();
			effects.removeAllElements();
			// 创建气泡
			int[][] shells = {
					{ 106, 283 }, { 358, 276 }, { 481, 247 },
					{ 568, 264 }, { 900, 276 }, { 1060, 286 }, };

			// Six shell positions in world coordinates; each pearl sits 5 px right and 4 px down
			// inside its shell, and the two point at each other through next.
			for (int i = 0; i < shells.length; i++) {
				Config pearl = new Config();
				pearl.kind = 33;
				pearl.x = shells[i][0] + 5;
				pearl.y = shells[i][1] + 4;

				pearl.timer = 5;
				pearl.frame = 0;
				pearl.animation = 1;

				Config shell = new Config();
				shell.kind = 34;
				shell.x = shells[i][0];
				shell.y = shells[i][1];
				shell.timer = 20;
				shell.frame = 0;

				pearl.next = shell;
				shell.next = pearl;

				effects.addElement(pearl);
				effects.addElement(shell);
			}

			// Player data
			if (player == null) {
				player = new Config();
			}
			player.score = 0;
			// selectedFish - 3 is the family's level-1 kind: 0, 4 or 8.
			player.kind = selectedFish - 3;
			player.animation = 1;
			player.frame = 0;
			player.power = objectTypes[player.kind][6];
			player.experience = 0;
			player.health = objectTypes[player.kind][5];
			// Lives, score and experience reset at every stage, while stage itself is kept.
			player.lives = livesLimit;
			player.x = 64;
			player.y = 96;
			catchCount = 0;
			cameraY = 0;
			cameraX = 0;

			if (hudIcon == null)
				hudIcon = new Config();
			hudIcon.kind = 35;
			hudIcon.frame = 0;
			hudIcon.x = 113;
			hudIcon.y = 2;

			loadProgress = 0;
			loadStep = 0;
			screenState = loadingScreen;
			// 50 ms frames while loading.
			frameDelay = 50;
		}

		keyState = 0;
	}

	/** Sound menu input */
	private void updateSound(int nextScreen) {
		// Up
		if ((keyState & (num2Bit)) != 0 // 2
				|| (keyState & (upBit)) != 0) {
			// Rows 0 to 1, clamped at both ends.
			soundOption = (soundOption == 0 ? 0 : soundOption - 1);
		}
		// Down
		else if ((keyState & (num8Bit)) != 0 // 8
				|| (keyState & (downBit)) != 0) {
			soundOption = (soundOption == 1 ? 1 : soundOption + 1);
		}
		// 发射
		else if ((keyState & (num5Bit)) != 0 // 5
				|| (keyState & (fireBit)) != 0) {
			if (soundOption == 0) {
				soundOn = true;
			} else if (soundOption == 1) {
				soundOn = false;
			}

			soundImage = null;
			frameImage = null;

			if (nextScreen == mainScreen) {
				screenState = mainScreen;
               // Only the title path frees coinImage, because the pause menu still draws coins.
               coinImage = null;
			} else if (nextScreen == stopScreen) {
				screenState = stopScreen;
			}
		}
		keyState = 0;
	}

	/**
	 *
	 * Game logo
	 *
	 */
	private void updateIntroSplash() {

		// Wait loading
		if (System.currentTimeMillis() > stateDeadline) {
			// After 1500 ms on the first splash, sets a new 1500 ms deadline for the second one.
			bbsOverlay = null;
			stateDeadline = System.currentTimeMillis() + 1500;
			// Prepare to load for the first sceen
			screenState = magicScreen;
		}
	}

	/** Save a record */
	private void saveProgress() {
		try {
			// Deletes the first live record, found the same way readSaveRecord finds it, then adds
			// one holding the stage byte, so a store that had one record still has one.
			RecordStore rs = RecordStore.openRecordStore("fish", true);
			byte[] dataBuffer;

			if (rs.getNumRecords() > 0) {

				for (int i = 0;;) {
					try {
						i++;
						dataBuffer = rs.getRecord(i);
					} catch (Exception e) {
						e.printStackTrace();
						continue;
					}
					// Remove the last Store
					rs.deleteRecord(i);
					break;
				}

			}
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
			DataOutputStream dataOutputStream = new DataOutputStream(
					byteArrayOutputStream);

			// One byte, read back by readSaveRecord with readByte.
			dataOutputStream.writeByte(stage);

			dataBuffer = byteArrayOutputStream.toByteArray();

			// Record the relevant data
			rs.addRecord(dataBuffer, 0, dataBuffer.length);

			rs.closeRecordStore();
			dataOutputStream.close();
			byteArrayOutputStream.close();

		} catch (Exception e) {
			e.printStackTrace();

		}

	}

	/**
	 * Restarts updates only on the screens where hideNotify stopped them.
	 */
	protected void showNotify() {
		if (screenState == storyScreen || screenState == loadingScreen) {
			visible = true;
		}
	}

	// Load music
	private void loadMusic() {

		try {
			for (int i = musicFiles.length - 1; i >= 0; i--) {

				// The leading slash makes the resource name absolute, so the class used for the
				// lookup does not change the path.
				InputStream is = Class.forName("java.util.Random")
						.getResourceAsStream(musicFiles[i]);
				players[i] = Manager.createPlayer(is, "audio/midi");
				// Prefetching lets playMusic start at once; playMusic starts only a player in the
				// PREFETCHED state.
				players[i].prefetch();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Play sound
	private void playMusic(int track, int round) {
		try {
			// A loop count of -1 repeats until stopped, and stopping a started player returns it
			// to PREFETCHED so it can start again.
			if (track >= musicFiles.length)
				return;

			if (players[track] == null)
				return;

			// If it is playing, stop it
			if (players[track].getState() == Player.STARTED)
				players[track].stop();

			// Start playing ready
			if (players[track].getState() == Player.PREFETCHED) {
				// 设置播放次数
				players[track].setLoopCount(round);
				players[track].start();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Stop sound
	private void stopMusic(int track) {
		try {
			// Out-of-range or unloaded tracks are ignored, and any player error is only printed.
			if (track >= musicFiles.length)
				return;

			if (players[track] == null)
				return;

			players[track].stop();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
