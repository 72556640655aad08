/*
 * Runs a tile-map role-playing game on one full-screen canvas. The constructor starts a thread
 * that calls repaint and serviceRepaints about every 80 ms, and paint both draws the frame and
 * advances the game, choosing a routine from screenState and its sub-step stateStep. Game actions
 * such as dialog, map loading, tile edits, battles and item grants are queued as Command slots
 * through queueCommand. drawCurrentState then dispatches them one at a time, so most actions take
 * effect on a later frame than the code that requests them. Keys arrive through keyPressed into
 * pendingKey and are consumed inside paint, where 8888 stands for "no key". Hero stats, inventory,
 * story flags and the three map layers are shared fields, and saveGame and loadGame write and read
 * a fixed-order subset of them to a record store.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * Full-screen canvas that runs the whole game from paint. A single thread repaints about every 80
 * ms. Every state change and key reaction happens inside paint, chosen by screenState (one of
 * the MODE_ values) and by the sub-step stateStep.
 */
public class GameScreen extends FullCanvas implements Runnable {
	/**
	 * playMusic starts the player only while this is true. Both settings screens toggle it, but
	 * neither stops music that is already playing.
	 */
	public boolean soundEnabled = true;
	/**
	 * Set by loadMusic. If loading failed it stays null, and the try blocks in playMusic and
	 * stopMusic absorb the resulting exceptions.
	 */
	public Player musicPlayer;

	/**
	 * Realizes and prefetches the MIDI player once at construction so later start calls do not
	 * wait on resource loading. A loop count of -1 makes MMAPI repeat the track indefinitely. Any
	 * failure is swallowed and leaves sound off.
	 */
	public void loadMusic() {
		try {
			InputStream is = getClass().getResourceAsStream("/music.mid");
			musicPlayer = Manager.createPlayer(is, "audio/midi");
			musicPlayer.realize();
			musicPlayer.prefetch();
			musicPlayer.setLoopCount(-1);
		} catch (Exception ignore) {
		}
	}

	/**
	 * Called on every walking frame of the map screen. Under MMAPI, start on a player that is
	 * already started has no effect, so the repeated calls do not restart the track.
	 */
	public void playMusic() {
		if(soundEnabled){
			try {
				musicPlayer.start();
			} catch (Exception ignore) {
			}
		}
	}

	/**
	 * Called when the canvas is hidden and when the in-game menu opens. Exceptions, including
	 * those from a null player, are ignored.
	 */
	public void stopMusic() {
		try {
			musicPlayer.stop();
		} catch (Exception ignore) {
		}
	}
	/**
	 * Selects the drawing routine in drawCurrentState. Each switch of screenState also sets
	 * stateStep to 0, so the new mode starts at its first step.
	 */
	int screenState = MODE_SPLASH;
	/**
	 * The meaning depends on screenState: curtain, command and animation phases in battle, menu
	 * pages on the main menu, and load stages on the loading screen.
	 */
	int stateStep = 0;
	/**
	 * Holds the raw code from keyPressed until a handler consumes it by writing 8888, a value
	 * outside every key code used here. keyReleased also resets it, so a key that no handler
	 * clears stays active for every frame while it is held.
	 */
	int pendingKey = 0;
	// Key codes as keyPressed receives them; KEY_FIRE_ALT is the 5 key.
	public static final byte KEY_UP = -1;
	public static final byte KEY_DOWN = -2;
	public static final byte KEY_LEFT = -3;
	public static final byte KEY_RIGHT = -4;
	public static final byte KEY_SOFT_LEFT = -6;
	public static final byte KEY_SOFT_RIGHT = -7;
	public static final byte KEY_FIRE = -5;
	/**
	 * This has the same value as KEY_UP, so the two constants cannot both label cases in one
	 * switch.
	 */
	public static final byte KEY_UP_ALT = -1;
	public static final byte KEY_FIRE_ALT = 53;
	public static final byte MAX_FACINGS = 4;
	public static final byte MAX_STEPS = 4;
	public static final byte MAX_ACTORS = 20;
	/**
	 * The five values handled by drawCurrentState. Any other value draws nothing but still lets
	 * queued commands dispatch.
	 */
	static final int MODE_SPLASH = 0;
	static final int MODE_MENU = 1;
	static final int MODE_MAP = 2;
	static final int MODE_BATTLE = 3;
	static final int MODE_LOAD = 4;
	/**
	 * rowIndex and colIndex are shared loop counters used by menus, save, load and
	 * applyScriptActions. A method that loops on them must not call another method that also loops
	 * on them partway through.
	 */
	int rowIndex;
	int colIndex;
	/**
	 * Scratch value holding the result of outsideTileId for the current off-map tile.
	 */
	int outsideTile;
	/**
	 * A tile sheet of 16x16 cells read row by row. tilesPerRow converts a tile id into a cell
	 * position.
	 */
	Image mapImage;

	Image[] enemyImages;
	Image heroImage;
	Image titleImage;
	Image logoImage;
	Image mainImage;
	Image npcImage;
	Image frameImage;
	Image[] battleBackgrounds;
	Image fightSwordImage;
	Image norFightImage;
	Image standImage;
	Image swordImage;
	Image shadowImage;
	Image pointerImage;
	Image nameImage;
	/**
	 * Read as unsigned bytes from the first two bytes of the map file, so each dimension ranges
	 * from 0 to 255.
	 */
	short mapWidth = 0;
	short mapHeight = 0;
	/**
	 * Indexed [x][y]. Each value is a tile id into mapImage, and a negative value is drawn as a
	 * black square.
	 */
	byte[][] groundLayer = null;
	/**
	 * Indexed [x][y]. isWalkable allows a step only onto a 0 cell.
	 */
	byte[][] blockLayer = null;
	/**
	 * Indexed [x][y]. Each value is a 16-pixel column in npcImage drawn over the tile, and a
	 * negative value means no sprite.
	 */
	short[][] overlayLayer = null;
	/**
	 * Map to load, set by a type 1 command. drawLoadScreen reads it to choose the file and
	 * scripts, then sets it back to -1 when loading ends.
	 */
	public int mapIndex = -1;
	public int nextMapIndex = -1;
	/**
	 * Number of 16-pixel tile columns in mapImage, computed in the splash loader.
	 */
	int tilesPerRow;
	/**
	 * The player's tile position. It changes only when a walk step completes, or when a map load
	 * sets a spawn point.
	 */
	short playerTileX = 0;
	short playerTileY = 0;
	/**
	 * Position and map read by loadGame. They are passed on as a map-load command rather than
	 * applied directly.
	 */
	short savedX = -1;
	short savedY = -1;
	byte savedMap = -1;
	/**
	 * Spawn tile requested by the latest map-load command. A negative value makes drawLoadScreen
	 * use that map's default position.
	 */
	public int overrideX = -1;
	public int overrideY = -1;
	/**
	 * Pixel offset of a step in progress. It moves 4 pixels per frame over 4 frames, which adds up
	 * to one 16-pixel tile. drawMapView scrolls the map by it while the hero stays centred.
	 */
	byte moveOffsetX = 0;
	byte moveOffsetY = 0;
	/**
	 * 1 means standing and accepting direction keys. 2 means a step is under way.
	 */
	byte moveState = 1;
	/**
	 * 1 down, 2 up, 3 right, 4 left, as updateMovement moves. drawPlayerSprite also uses it to
	 * pick a 48-pixel band of the hero sheet.
	 */
	byte facing = 4;
	/**
	 * Frames into the current step, from 0 to 3. New direction input is read only at 0.
	 */
	byte stepCount = 0;
	/**
	 * Map actually loaded. It indexes encounterTable and is the map written by saveGame.
	 */
	byte currentMap = 0;
	/**
	 * Values 0 to 3 pick a 12-pixel sword frame, or a 25-pixel fight-sword frame, beside hero 0.
	 * Other values draw no sword.
	 */
	byte swordFrame = 0;
	/**
	 * One row per hero. Column 0 is 1 when in the party, 1 is level, 2 current HP, 3 current MP, 4
	 * max HP, 5 max MP, 6 attack damage, 7 a second combat value shown on the detail page, and 9
	 * experience toward the next level.
	 */
	short[][] heroStats = new short[3][13];
	String[] heroNames = new String[3];
	/**
	 * Per item id: [0] name and [1] description, both shown on the item page.
	 */
	String[][] itemNames = new String[6][2];
	String[][] skillNames = new String[9][2];
	/**
	 * Per item id: [0] kind (0 flat HP, 1 percent of max HP, 2 flat MP, 3 percent of max MP) and
	 * [1] amount.
	 */
	short[][] itemEffects = new short[6][2];
	/**
	 * Per skill id: [0] kind (0 heal HP, 1 restore MP, 2 damage), [1] amount per hero level and
	 * [2] MP cost per hero level.
	 */
	short[][] skillEffects = new short[9][3];
	// Inventory slots: item id and count
	int[][] itemCounts = new int[6][2];
	/**
	 * Per slot: [0] owning hero and [1] skill id. Each hero owns three consecutive slots, reached
	 * as heroCursor * 3 + skillIndex.
	 */
	short[][] skillSlots = new short[9][2];
	/**
	 * Per enemy type: 0 HP, 1 damage dealt per attack, 3 max HP, 4 experience given, 5 loot item
	 * id, 6 loot odds divisor, and 11 sprite index into enemyImages.
	 */
	short[][] enemyStats = new short[9][12];
	/**
	 * Indexed by map: [0] is the encounter divisor (0 means no random battles), and [1] and [2]
	 * are the two enemy types a random battle may field.
	 */
	int[][] encounterTable = new int[12][3];
	/**
	 * Index of the command currently being carried out, or -1 when idle. While it is set, no
	 * further command dispatches and map movement is ignored.
	 */
	int pendingCommand = -1;
	/**
	 * Fixed pool of ten slots. A slot is free when its active field is 0.
	 */
	public Command[] commands = new Command[10];
	/**
	 * Rebuilt on every map load. Only the first eventScriptCount entries are scanned.
	 */
	EventScript[] eventScripts = null;
	int eventScriptCount;
	/**
	 * Text of the dialog being shown. drawDialogBox empties it when the reader scrolls past the
	 * end.
	 */
	String dialogText;
	/**
	 * Set to 176x208 in the constructor rather than read from the canvas, and static, so it is
	 * shared by every instance.
	 */
	public static int screenWidth;
	public static int screenHeight;
	public static int tileColumns;
	public static int tileRows;
	/**
	 * Characters per dialog line before drawDialogBox and drawWrappedText break the line.
	 */
	public static int dialogLineWidth = 10;
	public Random random = new Random();
	/**
	 * Tiles from the left and top view edges to the player, so the hero is drawn at the same
	 * screen cell on every frame.
	 */
	public static int viewOffsetX;
	public static int viewOffsetY;
	/**
	 * The frame loop in run continues while this is true.
	 */
	public static boolean running;
	// Story flags; -1 marks a free slot
	public int[] flags;
	/**
	 * drawTextPage pages this by '\n' characters, 13 lines to a page. Empty lines still count
	 * toward a page.
	 */
	String introText = "游戏简介\n他,天资聪颖却又多情善\n感.一次偶然的邂逅,注定\n了一场刻骨鸣心的苦恋.\n使之坠入魔道江湖风波\n恶,武林儿女痴.他是沦为\n魔道荼炭生灵的工具,还\n是成为拯救武林于水火\n的救世主?\n\n\n\n\n操作说明\n右软键 游戏菜单\n左软键 系统菜单\n数字键5 确定";
	String aboutText = "\n[关于]\n\n示例工作室\n www.studio.example\n客服电话：000-0000\n客服邮箱:\nservice@studio.example";
	/**
	 * Measures characters for the wrapping in drawTextBlock. setSmallFont sets the same face on
	 * the Graphics.
	 */
	Font textFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	/**
	 * The order matters here. The command pool and the flags array must exist before the thread
	 * starts, so the Thread is started last. With a 176x208 screen, tileRows = 13, tileColumns =
	 * 11, viewOffsetX = 5 and viewOffsetY = 7.
	 */
	public GameScreen() {
		loadMusic();
		running = true;
		mapImage = null;
		heroImage = null;
		npcImage = null;
		// Starts with no key pending, so a key held at launch is not acted on.
		pendingKey = 8888;
		// The first logo shows until this time and the second until 3000 ms after it.
		splashEndTime = System.currentTimeMillis() + 3000L;
		mapWidth = 0;
		mapHeight = 0;
		groundLayer = null;
		blockLayer = null;
		overlayLayer = null;
		mapIndex = 0;
		playerTileX = 3;
		playerTileY = 3;
		moveOffsetX = 0;
		moveOffsetY = 0;
		moveState = 1;
		facing = 1;
		stepCount = 0;
		screenHeight = 208;
		screenWidth = 176;
		tileRows = screenHeight / 16;
		tileColumns = screenWidth / 16;
		viewOffsetX = tileColumns >> 1;
		viewOffsetY = (tileRows >> 1) + 1;
		for (int i = 0; i < commands.length; ++i)
			commands[i] = new Command();

		// Allocated before clearFlags, which writes -1 into every slot.
		flags = new int[200];
		clearFlags();
		initItems();
		enemyImages = new Image[8];
		battleBackgrounds = new Image[3];
		(new Thread(this)).start();
	}

	/**
	 * Sets up a new game. Only hero 0 starts in the party, because column 0 is 1 for that hero
	 * alone. The tables below also reset the inventory and the skill slots.
	 */
	private void initHeroes() {
		int h = 0;
		heroNames[h] = "南宫侠";
		heroStats[h][0] = 1;
		heroStats[h][1] = 1;
		heroStats[h][2] = 300;
		heroStats[h][3] = 100;
		heroStats[h][4] = 300;
		heroStats[h][5] = 100;
		heroStats[h][6] = 70;
		heroStats[h][7] = 40;
		heroStats[h][8] = 0;
		heroStats[h][9] = 0;
		heroStats[h][10] = 0;
		heroStats[h][11] = 0;
		heroStats[h][12] = 0;
		h = 1;
		heroNames[h] = "小师妹";
		heroStats[h][0] = 0;
		heroStats[h][1] = 30;
		heroStats[h][2] = 9999;
		heroStats[h][3] = 9999;
		heroStats[h][4] = 9999;
		heroStats[h][5] = 9999;
		heroStats[h][6] = 9999;
		heroStats[h][7] = 9999;
		heroStats[h][8] = 20;
		heroStats[h][9] = 0;
		heroStats[h][10] = 0;
		heroStats[h][11] = 0;
		heroStats[h][12] = 0;
		h = 2;
		heroNames[h] = "乞丐";
		heroStats[h][0] = 0;
		heroStats[h][1] = 30;
		heroStats[h][2] = 9999;
		heroStats[h][3] = 9999;
		heroStats[h][4] = 9999;
		heroStats[h][5] = 9999;
		heroStats[h][6] = 9999;
		heroStats[h][7] = 9999;
		heroStats[h][8] = 20;
		heroStats[h][9] = 0;
		heroStats[h][10] = 0;
		heroStats[h][11] = 0;
		heroStats[h][12] = 0;
		// Slot i holds item i with three of each. The item-grant commands rely on this, since they
		// pass item ids where a slot index is expected.
		for (int i = 0; i < 6; ++i) {
			itemCounts[i][0] = i;
			itemCounts[i][1] = 3;
		}

		// Three skill slots per hero in hero order, so slot h * 3 + k is hero h's k-th skill.
		skillSlots[0][0] = 0;
		skillSlots[0][1] = 0;
		skillSlots[1][0] = 0;
		skillSlots[1][1] = 1;
		skillSlots[2][0] = 0;
		skillSlots[2][1] = 2;
		skillSlots[3][0] = 1;
		skillSlots[3][1] = 3;
		skillSlots[4][0] = 1;
		skillSlots[4][1] = 4;
		skillSlots[5][0] = 1;
		skillSlots[5][1] = 5;
		skillSlots[6][0] = 2;
		skillSlots[6][1] = 6;
		skillSlots[7][0] = 2;
		skillSlots[7][1] = 7;
		skillSlots[8][0] = 2;
		skillSlots[8][1] = 8;
	}

	/**
	 * Fills the read-only tables for item names and effects, skill names and effects, enemy stats
	 * and random encounters. The constructor calls it once.
	 */
	private void initItems() {
		int i = 0;
		itemNames[i][0] = "跌打白药";
		itemNames[i][1] = "云南秘制，能恢复20点些血";
		itemEffects[i][0] = 0;
		itemEffects[i][1] = 20;
		i = 1;
		itemNames[i][0] = "潭烟溶络膏";
		itemNames[i][1] = "药膏，能恢复20%血";
		itemEffects[i][0] = 1;
		itemEffects[i][1] = 20;
		i = 2;
		itemNames[i][0] = "黄帝仙丹";
		itemNames[i][1] = "黄帝服用的丹药，能恢复50%的血";
		itemEffects[i][0] = 1;
		itemEffects[i][1] = 50;
		i = 3;
		itemNames[i][0] = "八仙培元膏";
		itemNames[i][1] = "能恢复20点气的药品";
		itemEffects[i][0] = 2;
		itemEffects[i][1] = 20;
		i = 4;
		itemNames[i][0] = "涅盘回凤丸";
		itemNames[i][1] = "能恢复20%的剑气的丸剂";
		itemEffects[i][0] = 3;
		itemEffects[i][1] = 20;
		i = 5;
		itemNames[i][0] = "紫阳融雪丸";
		itemNames[i][1] = "能恢复50%的剑气的药品";
		itemEffects[i][0] = 3;
		itemEffects[i][1] = 50;

		i = 0;
		skillNames[i][0] = "乾坤我用";
		skillNames[i][1] = "恢复血的招数";
		skillEffects[i][0] = 0;
		skillEffects[i][1] = 20;
		skillEffects[i][2] = 10;
		i = 1;
		skillNames[i][0] = "五华归元";
		skillNames[i][1] = "恢复魔法的招数";
		skillEffects[i][0] = 1;
		skillEffects[i][1] = 20;
		skillEffects[i][2] = 10;
		i = 2;
		skillNames[i][0] = "流云剑式";
		skillNames[i][1] = "冰冻得冷剑攻击敌人";
		skillEffects[i][0] = 2;
		skillEffects[i][1] = 30;
		skillEffects[i][2] = 20;
		i = 3;
		skillNames[i][0] = "归心决";
		skillNames[i][1] = "恢复血的招数";
		skillEffects[i][0] = 0;
		skillEffects[i][1] = 30;
		skillEffects[i][2] = 5;
		i = 4;
		skillNames[i][0] = "洗心决";
		skillNames[i][1] = "恢复魔法的招数";
		skillEffects[i][0] = 1;
		skillEffects[i][1] = 30;
		skillEffects[i][2] = 5;
		i = 5;
		skillNames[i][0] = "剑心决";
		skillNames[i][1] = "释放冰系剑花打击敌人";
		skillEffects[i][0] = 2;
		skillEffects[i][1] = 30;
		skillEffects[i][2] = 5;
		i = 6;
		skillNames[i][0] = "飞燕决";
		skillNames[i][1] = "恢复血的招数";
		skillEffects[i][0] = 0;
		skillEffects[i][1] = 20;
		skillEffects[i][2] = 5;
		i = 7;
		skillNames[i][0] = "唐心无极";
		skillNames[i][1] = "恢复魔法的招数";
		skillEffects[i][0] = 1;
		skillEffects[i][1] = 20;
		skillEffects[i][2] = 5;
		i = 8;
		skillNames[i][0] = "唐花乍现";
		skillNames[i][1] = "释放唐门暗器来攻击敌人";
		skillEffects[i][0] = 2;
		skillEffects[i][1] = 30;
		skillEffects[i][2] = 5;

		// The value in column 11 equals the row index, so each enemy type uses the sprite eN.png
		// loaded into enemyImages[N].
		i = 0;
		enemyStats[i][0] = 60;
		enemyStats[i][1] = 10;
		enemyStats[i][2] = 10;
		enemyStats[i][3] = 60;
		enemyStats[i][4] = 10;
		enemyStats[i][5] = 1;
		enemyStats[i][6] = 2;
		enemyStats[i][7] = 0;
		enemyStats[i][8] = 0;
		enemyStats[i][9] = 0;
		enemyStats[i][10] = 500;
		enemyStats[i][11] = (short)i;
		i = 1;
		enemyStats[i][0] = 150;
		enemyStats[i][1] = 15;
		enemyStats[i][2] = 15;
		enemyStats[i][3] = 150;
		enemyStats[i][4] = 30;
		enemyStats[i][5] = 1;
		enemyStats[i][6] = 2;
		enemyStats[i][7] = 0;
		enemyStats[i][8] = 0;
		enemyStats[i][9] = 0;
		enemyStats[i][10] = 500;
		enemyStats[i][11] = (short)i;
		i = 2;
		enemyStats[i][0] = 200;
		enemyStats[i][1] = 30;
		enemyStats[i][2] = 100;
		enemyStats[i][3] = 200;
		enemyStats[i][4] = 40;
		enemyStats[i][5] = 1;
		enemyStats[i][6] = 2;
		enemyStats[i][7] = 0;
		enemyStats[i][8] = 0;
		enemyStats[i][9] = 0;
		enemyStats[i][10] = 500;
		enemyStats[i][11] = (short)i;
		i = 3;
		enemyStats[i][0] = 400;
		enemyStats[i][1] = 35;
		enemyStats[i][2] = 120;
		enemyStats[i][3] = 400;
		enemyStats[i][4] = 35;
		enemyStats[i][5] = 2;
		enemyStats[i][6] = 4;
		enemyStats[i][7] = 0;
		enemyStats[i][8] = 0;
		enemyStats[i][9] = 0;
		enemyStats[i][10] = 500;
		enemyStats[i][11] = (short)i;
		i = 4;
		enemyStats[i][0] = 600;
		enemyStats[i][1] = 40;
		enemyStats[i][2] = 40;
		enemyStats[i][3] = 600;
		enemyStats[i][4] = 50;
		enemyStats[i][5] = 3;
		enemyStats[i][6] = 2;
		enemyStats[i][7] = 0;
		enemyStats[i][8] = 0;
		enemyStats[i][9] = 0;
		enemyStats[i][10] = 500;
		enemyStats[i][11] = (short)i;
		i = 5;
		enemyStats[i][0] = 800;
		enemyStats[i][1] = 60;
		enemyStats[i][2] = 100;
		enemyStats[i][3] = 800;
		enemyStats[i][4] = 60;
		enemyStats[i][5] = 4;
		enemyStats[i][6] = 2;
		enemyStats[i][7] = 0;
		enemyStats[i][8] = 0;
		enemyStats[i][9] = 0;
		enemyStats[i][10] = 500;
		enemyStats[i][11] = (short)i;
		i = 6;
		enemyStats[i][0] = 1000;
		enemyStats[i][1] = 100;
		enemyStats[i][2] = 100;
		enemyStats[i][3] = 1000;
		enemyStats[i][4] = 0;
		enemyStats[i][5] = 5;
		enemyStats[i][6] = 2;
		enemyStats[i][7] = 0;
		enemyStats[i][8] = 0;
		enemyStats[i][9] = 0;
		enemyStats[i][10] = 500;
		enemyStats[i][11] = (short)i;
		i = 7;
		enemyStats[i][0] = 10000;
		enemyStats[i][1] = 500;
		enemyStats[i][2] = 500;
		enemyStats[i][3] = 10000;
		enemyStats[i][4] = 0;
		enemyStats[i][5] = 5;
		enemyStats[i][6] = 2;
		enemyStats[i][7] = 0;
		enemyStats[i][8] = 0;
		enemyStats[i][9] = 0;
		enemyStats[i][10] = 500;
		enemyStats[i][11] = (short)i;
		// Each row is a map index. Rows 0, 5 and 10, and the untouched row 11, have divisor 0, so
		// updateMovement never starts random battles on those maps.
		i = 0;
		encounterTable[i][0] = 0;
		encounterTable[i][1] = 0;
		encounterTable[i][2] = 0;
		i = 1;
		encounterTable[i][0] = 20;
		encounterTable[i][1] = 0;
		encounterTable[i][2] = 0;
		i = 2;
		encounterTable[i][0] = 20;
		encounterTable[i][1] = 1;
		encounterTable[i][2] = 1;
		i = 3;
		encounterTable[i][0] = 20;
		encounterTable[i][1] = 1;
		encounterTable[i][2] = 1;
		i = 4;
		encounterTable[i][0] = 20;
		encounterTable[i][1] = 3;
		encounterTable[i][2] = 3;
		i = 5;
		encounterTable[i][0] = 0;
		encounterTable[i][1] = 0;
		encounterTable[i][2] = 0;
		i = 6;
		encounterTable[i][0] = 20;
		encounterTable[i][1] = 2;
		encounterTable[i][2] = 2;
		i = 7;
		encounterTable[i][0] = 20;
		encounterTable[i][1] = 5;
		encounterTable[i][2] = 5;
		i = 8;
		encounterTable[i][0] = 10;
		encounterTable[i][1] = 4;
		encounterTable[i][2] = 4;
		i = 9;
		encounterTable[i][0] = 10;
		encounterTable[i][1] = 5;
		encounterTable[i][2] = 5;
		i = 10;
		encounterTable[i][0] = 0;
		encounterTable[i][1] = 0;
		encounterTable[i][2] = 0;
	}

	/**
	 * Adds experience to hero 0 only. A level-up needs more than level * level * 5 + 100: at level
	 * 1 that is more than 105, at level 2 more than 120. Any excess is discarded because the
	 * counter resets to 0, so one call raises at most one level.
	 */
	private void addExperience(int exp) {
		// At level 70 or above no experience is added, and a refusal message is queued instead.
		if (heroStats[0][1] + 1 <= 70) {
			heroStats[0][9] += exp;
			// On level-up, max HP and MP rise by 50 and columns 6 and 7 by 15. Current HP and MP
			// are then refilled to the new maxima.
			if (heroStats[0][9] > (heroStats[0][1] * heroStats[0][1]) * 5 + 100) {
				heroStats[0][9] = 0;
				heroStats[0][1] += 1;
				heroStats[0][4] += 50;
				heroStats[0][5] += 50;
				heroStats[0][6] += 15;
				heroStats[0][7] += 15;
				heroStats[0][2] = heroStats[0][4];
				heroStats[0][3] = heroStats[0][5];
				queueCommand(0, new StringBuffer().append("南宫侠现在是").append(
						heroStats[0][1]).append("级").toString(), "-1", "", "");
			}
		} else {
			queueCommand(0, "英雄级別不高于70级", "-1", "", "");
		}
	}

	/**
	 * Stores the flag in the first free slot unless it is already present. If all 200 slots are
	 * used, the flag is dropped without notice.
	 */
	void addFlag(int flag) {
		for (int i = 0; i < 200; ++i)
			if ((flags[i] == -1) && (!(hasFlag(flag)))) {
				flags[i] = flag;
				break;
			}
	}

	/**
	 * Linear scan of all 200 slots. A search for -1 returns true whenever a free slot exists, so
	 * callers test a required flag against -1 before calling this.
	 */
	boolean hasFlag(int flag) {
		for (int i = 0; i < 200; ++i) {
			if (flags[i] == flag) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Marks all 200 slots free. New game calls it, while loadGame overwrites the slots instead.
	 */
	void clearFlags() {
		for (int i = 0; i < 200; ++i) {
			flags[i] = -1;
		}
	}

	void idle() {
	}

	/**
	 * Returns the lowest-numbered active slot, not the oldest one. Because queueCommand reuses the
	 * lowest free slot, commands run in slot order, which matches queue order only while earlier
	 * slots stay busy.
	 */
	int findReadyCommand() {
		int cmd = -1;
		for (int i = 0; i < commands.length; ++i) {
			if (commands[i].active == 1) {
				cmd = i;
				break;
			}
		}
		return cmd;
	}

	/**
	 * Marks every slot free without touching pendingCommand.
	 */
	void clearCommands() {
		for (int i = 0; i < commands.length; ++i)
			commands[i].active = 0;
	}

	/**
	 * Draws and steps the current mode, then updates a frame counter. framesPerSecond receives the
	 * number of frames painted in each window of just over 3000 ms.
	 */
	protected void paint(Graphics g) {
		drawCurrentState(g);

		// fpsWindowStart starts at 0, so the first paint always closes a window.
		if (System.currentTimeMillis() - fpsWindowStart > 3000L) {
			fpsWindowStart = System.currentTimeMillis();
			framesPerSecond = framesThisWindow;
			System.out.println(System.currentTimeMillis() - fpsWindowStart);
			framesThisWindow = 0;
		}

		// Leaves the clip at full screen and the colour white after each frame.
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(16777215);

		++framesThisWindow;
	}

	int framesPerSecond = 0;
	long fpsWindowStart = 0L;
	int framesThisWindow = 0;
	long lastFrameTime;
	long frameDelay = 0L;

	/**
	 * Paces frames at about 80 ms. The sleep is 80 minus the time since the last wake-up, and it
	 * falls back to 15 ms when the frame ran over: a 30 ms frame sleeps 50 ms, a 95 ms frame
	 * sleeps 15 ms.
	 */
	public void run() {
		screenState = MODE_SPLASH;
		stateStep = 0;
		while (running) {
			try {
				repaintAll();
				// lastFrameTime is taken right after each sleep, so the elapsed time measures only
				// the repaint work. On the first pass it is 0, which makes the delay negative and
				// selects 15 ms.
				frameDelay = (80L - (System.currentTimeMillis() - lastFrameTime));
				if (frameDelay <= 0L)
					frameDelay = 15L;
				Thread.sleep(frameDelay);
				// An exception from a frame is printed and the loop carries on with the next
				// frame.
				lastFrameTime = System.currentTimeMillis();
			} catch (Exception exc) {
				exc.printStackTrace();
			}
		}

		// Reached once running turns false. It ends the application through the static instance
		// when that instance is set.
		if (nv2.instance != null)
			nv2.instance.destroyApp(true);
	}

	/**
	 * serviceRepaints blocks until paint has finished, so game updates made in paint never overlap
	 * the next sleep and frame.
	 */
	private void repaintAll() {
		repaint();
		serviceRepaints();
	}

	/**
	 * Draws and steps the current mode, then dispatches at most one queued command. Dialog (0),
	 * map load (1) and battle (3) leave pendingCommand set until the dialog closes, the load
	 * finishes or the battle ends. Tile edits (2) and item grants (4) finish at once and free it
	 * for the next frame.
	 */
	private void drawCurrentState(Graphics g) {
		switch (screenState) {
		case MODE_SPLASH:
			drawSplash(g);
			break;
		case MODE_MENU:
			drawMainMenu(g);
			break;
		case MODE_MAP:
			drawMapScreen(g);
			break;
		case MODE_BATTLE:
			drawBattle(g);
			break;
		case MODE_LOAD:
			drawLoadScreen(g);
		}

		// While a command is in progress, later ones wait in the pool.
		if (pendingCommand == -1) {
			pendingCommand = findReadyCommand();
			if (pendingCommand > -1)
				switch (commands[pendingCommand].type) {
				// The slot is freed as soon as it is read, but pendingCommand keeps its index.
				// drawDialogBox shows dialogText over the map until it is scrolled past.
				case 0:
					commands[pendingCommand].active = 0;
					dialogText = commands[pendingCommand].arg1;
					speakerId = Integer.parseInt(commands[pendingCommand].arg2);
					break;
				// arg1 is the map and arg2 and arg3 are the spawn tile. Switching to MODE_LOAD in
				// the same paint stops the new-game step on the main menu from queueing this
				// again.
				case 1:
					commands[pendingCommand].active = 0;
					mapIndex = Integer.parseInt(commands[pendingCommand].arg1);
					overrideX = Integer.parseInt(commands[pendingCommand].arg2);
					overrideY = Integer.parseInt(commands[pendingCommand].arg3);
					if (mapIndex > -1) {
						screenState = MODE_LOAD;
						stateStep = 0;
					}
					break;
				// arg1 picks the layer (0 ground, 1 overlay, 2 block), arg2 and arg3 give x and y,
				// and arg4 is the new value. Every value is narrowed to a byte, so the coordinates
				// and values range from -128 to 127.
				case 2:
					commands[pendingCommand].active = 0;
					// The layers must be loaded, because a tile edit writes straight into the
					// arrays.
					switch (Integer.parseInt(commands[pendingCommand].arg1)) {
					case 0:
						groundLayer[((byte) Integer
								.parseInt(commands[pendingCommand].arg2))][((byte) Integer
								.parseInt(commands[pendingCommand].arg3))] = ((byte) Integer
								.parseInt(commands[pendingCommand].arg4));
						break;
					case 1:
						overlayLayer[((byte) Integer
								.parseInt(commands[pendingCommand].arg2))][((byte) Integer
								.parseInt(commands[pendingCommand].arg3))] = ((byte) Integer
								.parseInt(commands[pendingCommand].arg4));
						break;
					case 2:
						blockLayer[((byte) Integer
								.parseInt(commands[pendingCommand].arg2))][((byte) Integer
								.parseInt(commands[pendingCommand].arg3))] = ((byte) Integer
								.parseInt(commands[pendingCommand].arg4));
					}

					pendingCommand = -1;
					break;
				// The four args are three enemy types and a background index. The battle begins at
				// its curtain step on the next frame.
				case 3:
					commands[pendingCommand].active = 0;
					startBattle(Integer.parseInt(commands[pendingCommand].arg1),
							Integer.parseInt(commands[pendingCommand].arg2),
							Integer.parseInt(commands[pendingCommand].arg3),
							Integer.parseInt(commands[pendingCommand].arg4));

					screenState = MODE_BATTLE;
					stateStep = 0;

					break;
				// arg1 is an itemCounts slot and arg2 the amount. The count is capped at 99, and a
				// sum of 99 or more also queues a notice: 97 + 3 stores 99 and shows it, and 96 +
				// 3 also shows it.
				case 4:
					commands[pendingCommand].active = 0;
					if (itemCounts[Integer
							.parseInt(commands[pendingCommand].arg1)][1]
							+ Integer.parseInt(commands[pendingCommand].arg2) < 99) {
						itemCounts[Integer
								.parseInt(commands[pendingCommand].arg1)][1] = Math
								.min(itemCounts[Integer
										.parseInt(commands[pendingCommand].arg1)][1]
										+ Integer
												.parseInt(commands[pendingCommand].arg2),
										99);
					} else {
						itemCounts[Integer
								.parseInt(commands[pendingCommand].arg1)][1] = Math
								.min(itemCounts[Integer
										.parseInt(commands[pendingCommand].arg1)][1]
										+ Integer
												.parseInt(commands[pendingCommand].arg2),
										99);
						queueCommand(0, "物品数量不能超过99顆", "-1", "", "");
					}
					pendingCommand = -1;
				}
		}
	}

	/**
	 * startBattle only adds to these two counters and resetBattleState zeroes them, so a reset
	 * must come between two battles.
	 */
	int partySize = 0;
	int enemyCount = 0;

	/**
	 * Counts the party members and the non-negative enemy arguments, then copies enemy rows from
	 * e1, e2 and e3 in that order. Negative arguments are therefore expected to come last. Column
	 * 12 of each copied row is set to 1 to mark the enemy alive. Positions are laid out by count
	 * as x,y pairs.
	 */
	private void startBattle(int e1, int e2, int e3, int bg) {
		for (int i = 0; i < 3; ++i)
			if (heroStats[i][0] == 1) {
				++partySize;
			}

		// A value of -1 leaves that enemy slot out of the count.
		if (e1 >= 0) {
			++enemyCount;
		}
		if (e2 >= 0) {
			++enemyCount;
		}
		if (e3 >= 0) {
			++enemyCount;
		}

		// Each layout writes one x,y pair per enemy into enemyPositions. With one enemy the sprite
		// stands at (100, 35).
		if (enemyCount == 1) {
			enemyPositions[0] = 100;
			enemyPositions[1] = 35;
			System.arraycopy(enemyStats[e1], 0, battleEnemyStats[0], 0, 12);
			battleEnemyStats[0][12] = 1;
		} else if (enemyCount == 2) {
			enemyPositions[0] = 70;
			enemyPositions[1] = 28;
			enemyPositions[2] = 100;
			enemyPositions[3] = 46;
			System.arraycopy(enemyStats[e1], 0, battleEnemyStats[0], 0, 12);
			battleEnemyStats[0][12] = 1;

			System.arraycopy(enemyStats[e2], 0, battleEnemyStats[1], 0, 12);

			battleEnemyStats[1][12] = 1;
		} else if (enemyCount == 3) {
			enemyPositions[0] = 50;
			enemyPositions[1] = 25;
			enemyPositions[2] = 100;
			enemyPositions[3] = 30;
			enemyPositions[4] = 140;
			enemyPositions[5] = 65;
			System.arraycopy(enemyStats[e1], 0, battleEnemyStats[0], 0, 12);

			System.arraycopy(enemyStats[e2], 0, battleEnemyStats[1], 0, 12);

			System.arraycopy(enemyStats[e3], 0, battleEnemyStats[2], 0, 12);

			battleEnemyStats[0][12] = 1;
			battleEnemyStats[1][12] = 1;
			battleEnemyStats[2][12] = 1;
		}

		// Party layouts mirror the enemy ones. A lone hero stands at (38, 115), and the attack
		// dashes move it from there.
		if (partySize == 1) {
			heroPositions[0] = 38;
			heroPositions[1] = 115;
		} else if (partySize == 2) {
			heroPositions[0] = 10;
			heroPositions[1] = 95;
			heroPositions[2] = 68;
			heroPositions[3] = 135;
		} else if (partySize == 3) {
			heroPositions[0] = 10;
			heroPositions[1] = 95;
			heroPositions[2] = 38;
			heroPositions[3] = 115;
			heroPositions[4] = 68;
			heroPositions[5] = 135;
		}
		for (int i = 0; i < 13; ++i) {
			System.out.println(new StringBuffer().append("HP")
					.append(battleEnemyStats[0][i]).toString());
		}

		// Narrowed to a byte and used to index battleBackgrounds. The loader fills entries 0 and
		// 1.
		battleBackground = (byte) bg;
	}

	/**
	 * Called by MIDP when the canvas leaves the screen. Music resumes at the next walking frame on
	 * the map, since playMusic is called there.
	 */
	public void hideNotify() {
		stopMusic();
	}

	/**
	 * Pixel x,y pairs for up to three heroes, moved in place during attack animations.
	 */
	short[] heroPositions = new short[6];
	short[] enemyPositions = new short[6];
	/**
	 * -1 until the first battle sets it. drawBackground indexes with it.
	 */
	byte battleBackground = -1;
	/**
	 * Counts curtain frames at the start of a battle, up to 12.
	 */
	byte introStep = 0;
	/**
	 * Battle copies of enemyStats rows plus column 12, the alive flag (1 alive, 0 defeated).
	 */
	short[][] battleEnemyStats = new short[3][13];
	// Chosen hero actions, five values per hero: hero, target, target mode, action type, skill or item
	short[] actionData = new short[15];
	/**
	 * One-based index of the hero choosing a command. Once it goes past partySize, the chosen
	 * actions play.
	 */
	int activeHero = 1;
	/**
	 * Highlighted command: 0 attack, 1 skill, 2 item, 3 step back. endHeroTurn also reads it to
	 * decide whether damage is dealt.
	 */
	int actionType = 0;

	/**
	 * Writes the five-value record for the hero before h. For example, h = 2 fills
	 * actionData[0..4].
	 */
	private void setAction(int h, int target, int targetType, int actionType,
			int value) {
		actionData[((h - 2) * 5 + 0)] = (short) (h - 2);
		actionData[((h - 2) * 5 + 1)] = (short) target;
		actionData[((h - 2) * 5 + 2)] = (short) targetType;
		actionData[((h - 2) * 5 + 3)] = (short) actionType;
		actionData[((h - 2) * 5 + 4)] = (short) value;
	}

	/**
	 * Battle sub-steps: 0 opening curtain, 1 command choice, 2 hero action, 3 enemy attack, 4 item
	 * page, 5 skill page, 6 target choice.
	 */
	private void drawBattle(Graphics g) {
		switch (stateStep) {
		case 0:
			if (introStep < 12) {
				drawBackground(g);
				drawActiveHeroMarker(g);
				drawHeroSprites(g);
				drawEnemySprites(g);
				drawHpBars(g);
				drawEnemyHpBars(g);
				drawCommandBar(g);
				g.setColor(0);
				// Two black halves slide apart by screenWidth / 20 = 8 pixels per frame. At
				// introStep 11 they have moved 88 pixels, half of 176, so the field is fully
				// uncovered before step 1.
				g.fillRect(0 - screenWidth / 20 * introStep, 0, screenWidth >> 1,
						screenHeight);
				g.fillRect((screenWidth >> 1) + screenWidth / 20 * introStep, 0,
						screenWidth >> 1, screenHeight);
				++introStep;
			} else {
				stateStep = 1;
			}
			break;
		case 1:
			drawBackground(g);
			drawActiveHeroMarker(g);
			drawHeroSprites(g);
			drawEnemySprites(g);
			drawHpBars(g);
			drawEnemyHpBars(g);
			drawCommandBar(g);
			handleCommandKey();
			break;
		case 2:
			drawHeroTurn(g);
			break;
		case 3:
			drawEnemyAttack(g);
			break;
		case 4:
			drawItemUse(g);
			break;
		case 5:
			// Points the skill page at the active hero's three skill slots: activeHero 1 shows
			// slots 0 to 2.
			heroCursor = (short) (activeHero - 1);
			drawMagicUse(g);
			break;
		case 6:
			// drawTargetMenu returns 1 after a confirm or a cancel. If heroes remain to choose,
			// control goes back to the command bar, otherwise to the action animation. A cancel
			// does not advance activeHero, so the same hero chooses again.
			if (drawTargetMenu(g) != 0) {
				if (activeHero <= partySize)
					stateStep = 1;
				else
					stateStep = 2;
			}
		}
	}

	/**
	 * phaseFrames and the two deltas describe a dash, and phaseStep counts its frames.
	 */
	int phaseFrames;
	int phaseStep;
	int stepDeltaY;
	int stepDeltaX;
	/**
	 * Set to 0 when a dash is set up and to 1 when an attack completes.
	 */
	byte phaseDone = -1;
	int effectValue = 0;

	/**
	 * Sets the dash toward enemy slot actionData[1] only when partySize is 1. For any other size
	 * the values from the previous dash remain. With target 2, 7 frames give 6 moves of (12, -6),
	 * taking the hero from (38, 115) to (110, 79).
	 */
	private void setupAttackPhase(Graphics g) {
		switch (partySize) {
		case 1:
			switch (actionData[currentActor * 5 + 1]) {
			case 0:
				phaseFrames = 10;
				stepDeltaX = 0;
				stepDeltaY = -7;
				phaseDone = 0;
				break;
			case 1:
				phaseFrames = 9;
				stepDeltaX = 5;
				stepDeltaY = -8;
				phaseDone = 0;
				break;
			case 2:
				phaseFrames = 7;
				stepDeltaX = 12;
				stepDeltaY = -6;
				phaseDone = 0;
			}
		}
	}

	/**
	 * Column 3 of the acting hero's record selects attack (0), skill (1) or item (2).
	 */
	private void drawHeroTurn(Graphics g) {
		switch (actionData[currentActor * 5 + 3]) {
		case 0:
			drawHeroAttack(g);
			break;
		case 1:
			drawMagicTurn(g);
			break;
		case 2:
			drawItemTurn(g);
		}
	}

	/**
	 * Plays an attack in four phases: setup, advance over phaseFrames - 1 frames, one frame in
	 * fight pose, and a retreat over the same number of frames. Then endHeroTurn applies the
	 * damage. Since the advance and the retreat use equal steps, the hero ends exactly where it
	 * started.
	 */
	private void drawHeroAttack(Graphics g) {
		if (phaseStep == 0) {
			setupAttackPhase(g);
			++phaseStep;
		} else if (phaseStep < phaseFrames) {
			drawBackground(g);
			drawEnemySprites(g);
			drawHeroSprites(g);
			drawCommandBar(g);
			heroPositions[0] += stepDeltaX;
			heroPositions[1] += stepDeltaY;
			++phaseStep;
		} else if (phaseStep == phaseFrames) {
			drawBackground(g);
			drawEnemySprites(g);
			drawHeroSprites(g);
			drawSelectedHero(g);
			drawCommandBar(g);
			++phaseStep;
		} else if ((phaseStep > phaseFrames)
				&& (phaseStep < phaseFrames + phaseFrames)) {
			drawBackground(g);
			drawEnemySprites(g);
			drawHeroSprites(g);
			drawCommandBar(g);
			heroPositions[0] -= stepDeltaX;
			heroPositions[1] -= stepDeltaY;
			++phaseStep;
			// Shows the attack value from column 6 at the target. The HP change itself happens
			// later, in endHeroTurn.
			drawDamageRed(g,
					enemyPositions[(actionData[(currentActor * 5 + 1)] * 2)],
					enemyPositions[(actionData[(currentActor * 5 + 1)] * 2 + 1)],
					-heroStats[currentActor][6]);
		} else {
			endHeroTurn(g);
			phaseDone = 1;
			phaseStep = 0;
		}
	}

	/**
	 * Column 2 of the action record is the target mode: 1 means an enemy was targeted, 2 a hero.
	 * The skill id is read from actionData[4], the skill field of row 0.
	 */
	private void drawMagicTurn(Graphics g) {
		switch (actionData[(currentActor * 5 + 2)]) {
		case 1:
			if (phaseStep == 0) {
				setupAttackPhase(g);
				// For a damage skill, the cost is paid up front and the damage is amount times
				// level. Skill 2 at level 1 gives 30 damage for 20 MP. A projectile then travels
				// with the dash deltas and the number stays for 4 frames.
				switch (skillEffects[actionData[4]][0]) {
				case 2:
					projectileX = heroPositions[0];
					projectileY = heroPositions[1];
					effectValue = (skillEffects[actionData[4]][1] * heroStats[0][1]);

					heroStats[0][3] -= skillEffects[actionData[4]][2]
							* heroStats[0][1];
				}

				++phaseStep;
			}

			else if (phaseStep < phaseFrames) {
				drawBackground(g);
				drawEnemySprites(g);
				drawHeroSprites(g);
				drawCommandBar(g);
				projectileX += stepDeltaX;
				projectileY += stepDeltaY;
				drawSwordTrail(g, projectileX, projectileY);
				++phaseStep;
			} else if ((phaseStep >= phaseFrames)
					&& (phaseStep < phaseFrames + 4)) {
				++phaseStep;
				drawDamageRed(g,
						enemyPositions[(actionData[(currentActor * 5 + 1)] * 2)],
						enemyPositions[(actionData[(currentActor * 5 + 1)] * 2 + 1)],
						-effectValue);
			} else {
				endHeroTurn(g);
				phaseStep = 0;
			}
			break;
		// For a healing skill, HP rises by amount times level up to the maximum, and the cost is
		// taken only when the heal applies. The number is shown above hero 0 for the rest of the
		// phase.
		case 2:
			if (phaseStep == 0) {
				setupAttackPhase(g);
				switch (skillEffects[actionData[4]][0]) {
				case 0:
					if ((heroStats[0][2] != heroStats[0][4])
							&& (heroStats[0][2] < 9999)) {
						heroStats[0][2] = (short) Math
								.min(skillEffects[actionData[4]][1]
										* heroStats[0][1] + heroStats[0][2],
										heroStats[0][4]);

						heroStats[0][3] -= skillEffects[actionData[4]][2]
								* heroStats[0][1];

						effectValue = (skillEffects[actionData[4]][1] * heroStats[0][1]);
					}

					break;
				// The MP gain is capped at the maximum before the cost is taken. With skill 1 (20,
				// cost 10) at level 1 and 50 of 100 MP: min(70, 100) = 70, then 70 - 10 = 60.
				case 1:
					if ((heroStats[0][3] != heroStats[0][5])
							&& (heroStats[0][3] < 9999)) {
						heroStats[0][3] = (short) Math
								.min(skillEffects[actionData[4]][1]
										* heroStats[0][1] + heroStats[0][3],
										heroStats[0][5]);

						heroStats[0][3] -= skillEffects[actionData[4]][2]
								* heroStats[0][1];

						effectValue = (skillEffects[actionData[4]][1] * heroStats[0][1]);
					}

				}

				++phaseStep;
			} else if (phaseStep < phaseFrames) {
				drawBackground(g);
				drawEnemySprites(g);
				drawHeroSprites(g);
				drawCommandBar(g);
				switch (skillEffects[actionData[4]][0]) {
				case 0:
					drawDamageRed(g, heroPositions[0], heroPositions[1],
							effectValue);
					break;
				case 1:
					drawDamageBlue(g, heroPositions[0], heroPositions[1],
							effectValue);
				}

				++phaseStep;
			} else {
				endHeroTurn(g);
				phaseStep = 0;
			}
		}
	}

	/**
	 * Draws three copies of sword frame 2 (source x 24), each 15 pixels right and 5 pixels lower
	 * than the previous one, as a trail behind the projectile.
	 */
	void drawSwordTrail(Graphics g, int x, int y) {
		drawClippedImage(g, x, y - 10, swordImage, 24, 0, 12, 13, 20);
		drawClippedImage(g, x + 15, y - 5, swordImage, 24, 0, 12, 13, 20);
		drawClippedImage(g, x + 30, y, swordImage, 24, 0, 12, 13, 20);
	}

	int projectileX;
	int projectileY;

	/**
	 * Applies the item chosen on the item page, using itemCursor and heroCursor rather than the
	 * action record. A count is used up only when the effect applies; on full HP or MP the shown
	 * value is 0.
	 */
	private void drawItemTurn(Graphics g) {
		if (phaseStep == 0) {
			setupAttackPhase(g);
			++phaseStep;
			// Percent kinds scale the hero's maximum. 20 percent of 300 max HP restores 60, and
			// the result is capped at the maximum.
			switch (itemEffects[itemCounts[itemCursor][0]][0]) {
			case 0:
				if ((heroStats[heroCursor][2] != heroStats[heroCursor][4])
						&& (heroStats[heroCursor][2] < 9999)) {
					heroStats[heroCursor][2] = (short) Math.min(
							heroStats[heroCursor][2]
									+ itemEffects[itemCounts[itemCursor][0]][1],
							heroStats[heroCursor][4]);

					--itemCounts[itemCursor][1];

					effectValue = itemEffects[itemCounts[itemCursor][0]][1];
				} else {
					effectValue = 0;
				}

				break;
			case 1:
				if ((heroStats[heroCursor][2] != heroStats[heroCursor][4])
						&& (heroStats[heroCursor][2] < 9999)) {
					heroStats[heroCursor][2] = (short) Math
							.min(heroStats[heroCursor][4]
									* itemEffects[itemCounts[itemCursor][0]][1]
									/ 100 + heroStats[heroCursor][2],
									heroStats[heroCursor][4]);

					--itemCounts[itemCursor][1];

					effectValue = (heroStats[heroCursor][4]
							* itemEffects[itemCounts[itemCursor][0]][1] / 100);
				} else {
					effectValue = 0;
				}

				break;
			case 2:
				if ((heroStats[heroCursor][3] != heroStats[heroCursor][5])
						&& (heroStats[heroCursor][3] < 9999)) {
					heroStats[heroCursor][3] = (short) Math.min(
							heroStats[heroCursor][3]
									+ itemEffects[itemCounts[itemCursor][0]][1],
							heroStats[heroCursor][5]);

					--itemCounts[itemCursor][1];

					effectValue = itemEffects[itemCounts[itemCursor][0]][1];
				} else {
					effectValue = 0;
				}

				break;
			case 3:
				if ((heroStats[heroCursor][3] != heroStats[heroCursor][5])
						&& (heroStats[heroCursor][3] < 9999)) {
					heroStats[heroCursor][3] = (short) Math
							.min(heroStats[heroCursor][5]
									* itemEffects[itemCounts[itemCursor][0]][1]
									/ 100 + heroStats[heroCursor][3],
									heroStats[heroCursor][5]);

					--itemCounts[itemCursor][1];
					effectValue = (heroStats[heroCursor][5]
							* itemEffects[itemCounts[itemCursor][0]][1] / 100);
				} else {
					effectValue = 0;
				}

			}

		} else if (phaseStep < phaseFrames) {
			drawBackground(g);
			drawEnemySprites(g);
			drawHeroSprites(g);
			drawCommandBar(g);
			switch (itemEffects[itemCounts[itemCursor][0]][0]) {
			case 0:
			case 1:
				drawDamageRed(g, heroPositions[0], heroPositions[1], effectValue);
				break;
			case 2:
			case 3:
				drawDamageBlue(g, heroPositions[0], heroPositions[1],
						effectValue);
			}

			++phaseStep;
		} else {
			endHeroTurn(g);
			phaseStep = 0;
		}
	}

	/**
	 * Applies the hero's damage, marks a defeated target, and either ends the battle with rewards
	 * or hands the turn to the enemies. Damage depends on actionType and skillIndex, which are the
	 * live command-bar values, and not on the stored record.
	 */
	private void endHeroTurn(Graphics g) {
		byte aliveEnemies = 0;
		int expTotal = 0;
		int lootCount = 0;
		short lootItem = 0;
		String lootText = "";

		// An attack subtracts column 6 of the acting hero from the target's HP.
		if (actionType == 0) {
			battleEnemyStats[actionData[(currentActor * 5 + 1)]][0] -= heroStats[currentActor][6];
		}

		// A skill deals damage only when the third slot (skillIndex 2) is selected.
		if ((actionType == 1) && (skillIndex == 2)) {
			battleEnemyStats[actionData[(currentActor * 5 + 1)]][0] -= skillEffects[actionData[4]][1]
					* heroStats[0][1];
		}

		if (battleEnemyStats[actionData[(currentActor * 5 + 1)]][0] <= 0) {
			battleEnemyStats[actionData[(currentActor * 5 + 1)]][12] = 0;
			// 21 is beyond every enemy animation (at most 2 × 10 frames), so drawEnemyAttack goes
			// straight to advanceEnemyTurn.
			phaseTimer = 21;
		}

		for (int i = 0; i < 3; ++i) {
			if (battleEnemyStats[i][12] != 1)
				continue;
			++aliveEnemies;
		}

		// Victory: experience is the sum of column 4. Each enemy drops loot when
		// randomBelow(column 6) equals 1, which is about one chance in two for a divisor of 2. If
		// several drop, the item id of the last one is used.
		if (aliveEnemies == 0) {
			pendingCommand = -1;
			for (int i = 0; i < enemyCount; ++i) {
				expTotal += battleEnemyStats[i][4];

				// Loot is rolled only over the first enemyCount rows, the ones filled by
				// startBattle.
				if (randomBelow(battleEnemyStats[i][6]) != 1)
					continue;
				++lootCount;
				lootItem = battleEnemyStats[i][5];
			}

			if (lootCount > 0) {
				lootText = new StringBuffer().append("和").append(lootCount)
						.append("顆").append(itemNames[lootItem][0]).toString();
			}
			// Must run before the next startBattle, because startBattle adds to the party and
			// enemy counters.
			resetBattleState();
			queueCommand(0,
					new StringBuffer().append("战斗结束，获得").append(expTotal)
							.append("点经验值,").append(lootText).toString(),
					"0", "", "");

			// The grant is queued after the summary dialog. Since it waits for a free
			// pendingCommand, it applies once the dialog has been read. lootItem is passed as an
			// itemCounts slot.
			queueCommand(4, new StringBuffer().append(lootItem).append("")
					.toString(), new StringBuffer().append(lootCount).append("")
					.toString(), "", "");

			// May queue a level-up message, which dispatches after the two commands above.
			addExperience(expTotal);

			screenState = MODE_MAP;
			stateStep = 0;
		} else {
			stateStep = 3;
		}
	}

	/**
	 * nextInt() % b lies strictly between -b and b, so the absolute value ranges from 0 to b - 1.
	 * A b of 0 throws ArithmeticException, which is why callers check the encounter divisor first.
	 */
	private int randomBelow(int b) {
		return Math.abs(random.nextInt() % b);
	}

	/**
	 * Clears the counters and cursors of one battle. It leaves battleEnemyStats, the positions and
	 * heroStats as they are.
	 */
	private void resetBattleState() {
		introStep = 0;
		activeHero = 1;
		actionType = 0;
		partySize = 0;
		enemyCount = 0;
		targetMode = 0;
		targetIndex = 0;
		currentActor = 0;
		enemyAttacker = 0;
		phaseStep = 0;
		phaseTimer = 0;
	}

	/**
	 * currentActor picks the action record and hero that the animations use. Only resetBattleState
	 * assigns it, always to 0. enemyAttacker is the enemy slot whose attack is playing.
	 */
	byte currentActor = 0;
	byte enemyAttacker = 0;
	/**
	 * Frame counter of the enemy attack, set to 21 to skip the animation of a defeated enemy.
	 */
	int phaseTimer;
	int attackFrames;
	int attackDx;
	int attackDy;

	/**
	 * Mirrors the hero dashes with the signs reversed, so each enemy lunges down and to the left
	 * toward the party.
	 */
	private void setupEnemyAttackPhase(Graphics g) {
		switch (enemyAttacker) {
		case 0:
			attackFrames = 10;
			attackDx = 0;
			attackDy = 7;
			break;
		case 1:
			attackFrames = 9;
			attackDx = -5;
			attackDy = 8;
			break;
		case 2:
			attackFrames = 7;
			attackDx = -12;
			attackDy = 6;
		}
	}

	/**
	 * Same four phases as drawHeroAttack: setup, lunge, one frame showing the attack half of the
	 * sprite sheet, and retreat while the damage shows. The HP change itself is made in
	 * advanceEnemyTurn.
	 */
	private void drawEnemyAttack(Graphics g) {
		if (phaseTimer == 0) {
			setupEnemyAttackPhase(g);
			++phaseTimer;
		} else if (phaseTimer < attackFrames) {
			drawBackground(g);
			drawEnemySprites(g);
			drawHeroSprites(g);
			drawCommandBar(g);
			enemyPositions[(enemyAttacker * 2)] += attackDx;
			enemyPositions[(enemyAttacker * 2 + 1)] += attackDy;
			++phaseTimer;
		} else if (phaseTimer == attackFrames) {
			drawBackground(g);
			// drawEnemyGroup draws the attacker from the right half of its sheet and every other
			// living enemy from the left half.
			drawEnemyGroup(g);
			drawHeroSprites(g);
			drawCommandBar(g);
			++phaseTimer;
		} else if ((phaseTimer > attackFrames)
				&& (phaseTimer < attackFrames + attackFrames)) {
			drawBackground(g);
			drawEnemySprites(g);
			drawHeroSprites(g);
			drawCommandBar(g);
			enemyPositions[(enemyAttacker * 2)] -= attackDx;
			enemyPositions[(enemyAttacker * 2 + 1)] -= attackDy;
			++phaseTimer;
			drawDamageRed(g, heroPositions[0], heroPositions[1],
					-battleEnemyStats[enemyAttacker][1]);
		} else {
			advanceEnemyTurn();
		}
	}

	/**
	 * Damage from a living enemy's column 1 lands on hero 0 only. HP below 0 ends the game and
	 * returns to the main menu; at exactly 0 the hero fights on. Otherwise the next living enemy
	 * attacks. After the last one, the first living enemy is set for the next round and input
	 * returns to hero 1.
	 */
	private void advanceEnemyTurn() {
		// Stays -1 unless a later living enemy exists.
		int nextAttacker = -1;
		if (battleEnemyStats[enemyAttacker][12] == 1)
			heroStats[0][2] -= battleEnemyStats[enemyAttacker][1];
		if (heroStats[0][2] < 0) {
			pendingKey = 8888;
			pendingCommand = -1;
			resetBattleState();
			screenState = MODE_MENU;
			stateStep = 0;
		} else {
			// Only higher slots are scanned, so each living enemy attacks once per round, in slot
			// order.
			for (int i = enemyAttacker + 1; i < 3; ++i) {
				if (battleEnemyStats[i][12] == 1) {
					nextAttacker = i;
					break;
				}
			}
			if (nextAttacker >= 0) {
				phaseTimer = 0;
				enemyAttacker = (byte) nextAttacker;
			} else {
				// Same rule as selectFirstTarget: the lowest living slot starts the next round.
				switch (enemyCount) {
				case 1:
					enemyAttacker = 0;
					break;
				case 2:
					if (battleEnemyStats[0][12] == 0)
						enemyAttacker = 1;
					else
						enemyAttacker = 0;
					break;
				case 3:
					if ((battleEnemyStats[0][12] == 0)
							&& (battleEnemyStats[1][12] == 0))
						enemyAttacker = 2;
					else if ((battleEnemyStats[0][12] == 0)
							&& (battleEnemyStats[1][12] == 1))
						enemyAttacker = 1;
					else
						enemyAttacker = 0;
				}

				phaseTimer = 0;
				stateStep = 1;
				activeHero = 1;
				actionType = 0;
				targetMode = 0;
				targetIndex = 0;
			}
		}
	}

	/**
	 * Draws dmg with an explicit sign in red. Anchor 20 is TOP|LEFT in MIDP, so (x, y) is the
	 * text's top-left corner.
	 */
	private void drawDamageRed(Graphics g, int x, int y, int dmg) {
		g.setColor(255, 0, 0);
		if (dmg >= 0)
			g.drawString(new StringBuffer().append("+").append(dmg).toString(),
					x, y, 20);
		else
			g.drawString(new StringBuffer().append("-").append(-dmg).toString(),
					x, y, 20);
	}

	/**
	 * Blue counterpart of drawDamageRed, used for MP changes.
	 */
	private void drawDamageBlue(Graphics g, int x, int y, int dmg) {
		g.setColor(0, 0, 255);
		if (dmg >= 0)
			g.drawString(new StringBuffer().append("+").append(dmg).toString(),
					x, y, 20);
		else
			g.drawString(new StringBuffer().append("-").append(-dmg).toString(),
					x, y, 20);
	}

	/**
	 * targetMode is 0 for no pointer, 1 for choosing an enemy and 2 for choosing a hero.
	 * targetIndex is the slot under the pointer.
	 */
	byte targetMode = 0;
	int targetIndex = 0;

	/**
	 * Draws the battle with a pointer over the chosen slot and reads one key. It returns 1 when
	 * the choice ends, by a soft-right cancel or by a confirm that records the action, and 0
	 * otherwise.
	 */
	byte drawTargetMenu(Graphics g) {
		drawBackground(g);
		drawActiveHeroMarker(g);
		drawHeroSprites(g);
		drawEnemySprites(g);
		drawCommandBar(g);
		if (targetMode == 1) {
			g.drawImage(pointerImage, enemyPositions[(targetIndex * 2)] + 5,
					enemyPositions[(targetIndex * 2 + 1)] - 17, 20);
		}
		if (targetMode == 2) {
			g.drawImage(pointerImage, heroPositions[(targetIndex * 2)] + 5,
					heroPositions[(targetIndex * 2 + 1)] - 17, 20);
		}

		// Arrow keys are not reset here, so a held arrow moves the pointer on every frame until it
		// is released.
		switch (pendingKey) {
		case KEY_SOFT_RIGHT:
			pendingKey = 8888;
			return 1;
		case KEY_SOFT_LEFT:
		case KEY_FIRE:
		case KEY_FIRE_ALT:
			// heroStats[activeHero] is the row of the next hero because activeHero is one-based. A
			// next hero with 0 HP or less is skipped. With three heroes where heroes 1 and 2 are
			// both down, activeHero goes from 1 to 4, so hero 0's choice is the last one.
			switch (partySize) {
			case 1:
				++activeHero;
				break;
			case 2:
				if (activeHero == 1) {
					if (heroStats[activeHero][2] <= 0)
						activeHero += 2;
					else
						++activeHero;
				} else
					++activeHero;
				break;
			case 3:
				if (activeHero == 1) {
					if (heroStats[activeHero][2] <= 0) {
						if (heroStats[(activeHero + 1)][2] <= 0)
							activeHero += 3;
						else
							activeHero += 2;
					} else
						++activeHero;
				} else if (activeHero == 2) {
					if (heroStats[activeHero][2] <= 0)
						activeHero += 2;
					else
						++activeHero;
				} else {
					++activeHero;
				}

			}

			// Recorded after advancing, which is why setAction subtracts 2 to reach the hero who
			// just chose.
			switch (actionType) {
			case 0:
				setAction(activeHero, targetIndex, targetMode, actionType, 0);
				break;
			case 1:
				setAction(activeHero, targetIndex, targetMode, actionType,
						skillIndex);
				break;
			case 2:
				setAction(activeHero, targetIndex, targetMode, actionType,
						itemCursor);
			}

			return 1;
		// Moves the pointer to the next living enemy, wrapping around. With three enemies, target
		// 0 and enemy 1 defeated, a living enemy 2 is chosen next.
		case KEY_RIGHT:
			if (targetMode == 1) {
				// With one enemy the index is always the last, so only this wrap branch ever runs
				// for it.
				if (targetIndex == enemyCount - 1) {
					switch (enemyCount) {
					case 1:
						targetIndex = 0;
						break;
					case 2:
						if (battleEnemyStats[0][12] == 0)
							targetIndex = 1;
						else
							targetIndex = 0;
						break;
					case 3:
						if ((battleEnemyStats[0][12] == 0)
								&& (battleEnemyStats[1][12] == 0))
							targetIndex = 2;
						else if ((battleEnemyStats[0][12] == 0)
								&& (battleEnemyStats[1][12] == 1))
							targetIndex = 1;
						else
							targetIndex = 0;
					}

				} else
					switch (enemyCount) {
					case 0:
						targetIndex = 0;
						break;
					case 2:
						if (targetIndex == 0) {
							if (battleEnemyStats[1][12] == 0)
								targetIndex = 0;
							else
								targetIndex = 1;
						} else if (battleEnemyStats[0][12] == 0)
							targetIndex = 1;
						else
							targetIndex = 0;
						break;
					case 3:
						if (targetIndex == 0) {
							if ((battleEnemyStats[1][12] == 0)
									&& (battleEnemyStats[2][12] == 0))
								targetIndex = 0;
							else if ((battleEnemyStats[1][12] == 0)
									&& (battleEnemyStats[2][12] == 1))
								targetIndex = 2;
							else
								++targetIndex;
						} else if (targetIndex == 1) {
							if ((battleEnemyStats[2][12] == 0)
									&& (battleEnemyStats[0][12] == 0))
								targetIndex = 1;
							else if ((battleEnemyStats[2][12] == 0)
									&& (battleEnemyStats[0][12] == 1))
								targetIndex = 0;
							else
								++targetIndex;
						} else if ((battleEnemyStats[0][12] == 0)
								&& (battleEnemyStats[1][12] == 0))
							targetIndex = 2;
						else if ((battleEnemyStats[0][12] == 0)
								&& (battleEnemyStats[1][12] == 1))
							targetIndex = 1;
						else
							++targetIndex;
					}

			}

			// Hero targets wrap over partySize without checking HP.
			if (targetMode == 2)
				if (targetIndex == partySize - 1)
					targetIndex = 0;
				else
					++targetIndex;
			break;
		case KEY_LEFT:
			// Mirror of the right-key logic. It moves to the previous living enemy and wraps from
			// slot 0 to the last living one.
			if (targetMode == 1) {
				if (targetIndex == 0) {
					switch (enemyCount) {
					case 1:
						targetIndex = 0;
						break;
					case 2:
						if (battleEnemyStats[1][12] == 0)
							targetIndex = 0;
						else
							targetIndex = 1;
						break;
					case 3:
						if ((battleEnemyStats[2][12] == 0)
								&& (battleEnemyStats[1][12] == 0))
							targetIndex = 0;
						else if ((battleEnemyStats[2][12] == 0)
								&& (battleEnemyStats[1][12] == 1))
							targetIndex = 1;
						else
							targetIndex = 2;
					}

				} else
					switch (enemyCount) {
					case 2:
						if (targetIndex == 0) {
							if (battleEnemyStats[1][12] == 0)
								targetIndex = 0;
							else
								targetIndex = 1;
						} else if (battleEnemyStats[0][12] == 0)
							targetIndex = 1;
						else
							targetIndex = 0;
						break;
					case 3:
						if (targetIndex == 0) {
							if ((battleEnemyStats[2][12] == 0)
									&& (battleEnemyStats[1][12] == 0))
								targetIndex = 0;
							else if ((battleEnemyStats[2][12] == 0)
									&& (battleEnemyStats[1][12] == 1))
								targetIndex = 1;
							else
								--targetIndex;
						} else if (targetIndex == 1) {
							if ((battleEnemyStats[0][12] == 0)
									&& (battleEnemyStats[2][12] == 0))
								targetIndex = 1;
							else if ((battleEnemyStats[0][12] == 0)
									&& (battleEnemyStats[2][12] == 1))
								targetIndex = 2;
							else
								--targetIndex;
						} else if ((battleEnemyStats[1][12] == 0)
								&& (battleEnemyStats[0][12] == 0))
							targetIndex = 2;
						else if ((battleEnemyStats[1][12] == 0)
								&& (battleEnemyStats[0][12] == 1))
							targetIndex = 0;
						else
							--targetIndex;
					}

			}

			if (targetMode == 2)
				if (targetIndex == 0)
					targetIndex = (partySize - 1);
				else
					--targetIndex;
			break;
		}

		return 0;
	}

	/**
	 * The fill width is 20 * current / max: 150 of 300 gives 10 pixels. Per MIDP, a current value
	 * of 0 or less yields a width of 0 or less, which draws nothing. A max of 0 throws
	 * ArithmeticException. The outline is always 20 pixels wide.
	 */
	void drawRedBar(Graphics g, int x, int y, int current, int max) {
		g.setColor(255, 30, 30);

		g.fillRect(x, y, 20 * current / max, 3);
		g.setColor(201, 201, 201);
		g.drawRect(x, y, 20 * max / max, 3);
	}

	void drawBlueBar(Graphics g, int x, int y, int current, int max) {
		g.setColor(52, 129, 214);

		g.fillRect(x, y, 20 * current / max, 3);
		g.setColor(201, 201, 201);
		g.drawRect(x, y, 20 * max / max, 3);
	}

	void drawBackground(Graphics g) {
		g.drawImage(battleBackgrounds[battleBackground], 0, 0, 20);
	}

	/**
	 * Draws the second 36x11 cell of shadowImage under the hero whose command is being chosen.
	 */
	void drawActiveHeroMarker(Graphics g) {
		switch (activeHero) {
		case 1:
			drawClippedImage(g, heroPositions[0] - 5, heroPositions[1] + 30,
					shadowImage, 36, 0, 36, 11, 20);
			break;
		case 2:
			drawClippedImage(g, heroPositions[2] - 5, heroPositions[3] + 30,
					shadowImage, 36, 0, 36, 11, 20);
			break;
		case 3:
			drawClippedImage(g, heroPositions[4] - 5, heroPositions[5] + 30,
					shadowImage, 36, 0, 36, 11, 20);
		}
	}

	/**
	 * Draws the HP bar 10 pixels and the MP bar 5 pixels above each party member's sprite.
	 */
	void drawHpBars(Graphics g) {
		switch (partySize) {
		case 1:
			System.out.println(new StringBuffer().append("HP")
					.append(heroStats[0][2]).toString());
			System.out.println(new StringBuffer().append("MP")
					.append(heroStats[0][4]).toString());
			drawRedBar(g, heroPositions[0], heroPositions[1] - 10,
					heroStats[0][2], heroStats[0][4]);
			drawBlueBar(g, heroPositions[0], heroPositions[1] - 5,
					heroStats[0][3], heroStats[0][5]);
			break;
		case 2:
			drawRedBar(g, heroPositions[0], heroPositions[1] - 10, heroStats[0][2],
					heroStats[0][4]);
			drawBlueBar(g, heroPositions[0], heroPositions[1] - 5,
					heroStats[0][3], heroStats[0][5]);
			drawRedBar(g, heroPositions[2], heroPositions[3] - 10,
					heroStats[1][2], heroStats[1][4]);
			drawBlueBar(g, heroPositions[2], heroPositions[3] - 5,
					heroStats[1][3], heroStats[1][5]);
			break;
		case 3:
			drawRedBar(g, heroPositions[0], heroPositions[1] - 10,
					heroStats[0][2], heroStats[0][4]);
			drawRedBar(g, heroPositions[2], heroPositions[3] - 10,
					heroStats[1][2], heroStats[1][4]);
			drawRedBar(g, heroPositions[4], heroPositions[5] - 10,
					heroStats[2][2], heroStats[2][4]);
			drawBlueBar(g, heroPositions[0], heroPositions[1] - 5,
					heroStats[0][3], heroStats[0][5]);
			drawBlueBar(g, heroPositions[2], heroPositions[3] - 5,
					heroStats[1][3], heroStats[1][5]);
			drawBlueBar(g, heroPositions[4], heroPositions[5] - 5,
					heroStats[2][3], heroStats[2][5]);
		}
	}

	/**
	 * Draws standing frames of 27x37 from standImage, one column per hero. Hero 0 also gets a
	 * sword frame offset by (17, 10).
	 */
	void drawHeroSprites(Graphics g) {
		for (int i = 0; i < partySize; ++i)
			if (heroStats[i][0] == 1) {
				switch (i) {
				case 0:
					switch (swordFrame) {
					case 0:
					case 1:
					case 2:
					case 3:
						drawClippedImage(g, heroPositions[0] + 17,
								heroPositions[1] + 10, swordImage,
								swordFrame * 12, 0, 12, 13, 20);
					}

					drawClippedImage(g, heroPositions[0], heroPositions[1],
							standImage, 0, 0, 27, 37, 20);
					break;
				case 1:
					drawClippedImage(g, heroPositions[2], heroPositions[3],
							standImage, 27, 0, 27, 37, 20);
					break;
				case 2:
					drawClippedImage(g, heroPositions[4], heroPositions[5],
							standImage, 54, 0, 27, 37, 20);
				}
			}
	}

	/**
	 * Like drawHeroSprites, but the hero equal to currentActor is drawn in a 46x38 fight pose from
	 * norFightImage.
	 */
	void drawSelectedHero(Graphics g) {
		for (int i = 0; i < partySize; ++i)
			if (i == currentActor) {
				if (heroStats[i][0] == 1)
					switch (i) {
					case 0:
						switch (swordFrame) {
						case 0:
						case 1:
						case 2:
						case 3:
							drawClippedImage(g, heroPositions[0] + 17,
									heroPositions[1] + 10, fightSwordImage,
									swordFrame * 25, 0, 25, 29, 20);
						}

						drawClippedImage(g, heroPositions[0], heroPositions[1],
								norFightImage, 0, 0, 46, 38, 20);
						break;
					case 1:
						drawClippedImage(g, heroPositions[2], heroPositions[3],
								norFightImage, 46, 0, 46, 38, 20);
						break;
					case 2:
						drawClippedImage(g, heroPositions[4], heroPositions[5],
								norFightImage, 92, 0, 46, 38, 20);
					}

			} else if (heroStats[i][0] == 1) {
				switch (i) {
				case 0:
					switch (swordFrame) {
					case 0:
					case 1:
					case 2:
					case 3:
						drawClippedImage(g, heroPositions[0] + 17,
								heroPositions[1] + 10, swordImage,
								swordFrame * 12, 0, 12, 13, 20);
					}

					drawClippedImage(g, heroPositions[0], heroPositions[1],
							standImage, 0, 0, 27, 37, 20);
					break;
				case 1:
					drawClippedImage(g, heroPositions[2], heroPositions[3],
							standImage, 27, 0, 27, 37, 20);
					break;
				case 2:
					drawClippedImage(g, heroPositions[4], heroPositions[5],
							standImage, 54, 0, 27, 37, 20);
				}
			}
	}

	/**
	 * With three enemies only living ones get bars, 8 pixels above. With one or two, bars are
	 * drawn 4 pixels above whatever their state.
	 */
	void drawEnemyHpBars(Graphics g) {
		switch (enemyCount) {
		case 1:
			drawRedBar(g, enemyPositions[0], enemyPositions[1] - 4,
					battleEnemyStats[0][0], battleEnemyStats[0][3]);
			break;
		case 2:
			drawRedBar(g, enemyPositions[0], enemyPositions[1] - 4,
					battleEnemyStats[0][0], battleEnemyStats[0][3]);
			drawRedBar(g, enemyPositions[2], enemyPositions[3] - 4,
					battleEnemyStats[1][0], battleEnemyStats[1][3]);
			break;
		case 3:
			if (battleEnemyStats[0][12] == 1) {
				drawRedBar(g, enemyPositions[0], enemyPositions[1] - 8,
						battleEnemyStats[0][0], battleEnemyStats[0][3]);
			}
			if (battleEnemyStats[1][12] == 1) {
				drawRedBar(g, enemyPositions[2], enemyPositions[3] - 8,
						battleEnemyStats[1][0], battleEnemyStats[1][3]);
			}
			if (battleEnemyStats[2][12] == 1)
				drawRedBar(g, enemyPositions[4], enemyPositions[5] - 8,
						battleEnemyStats[2][0], battleEnemyStats[2][3]);
		}
	}

	/**
	 * Each enemy sheet holds two frames side by side. The left half, the idle frame, is drawn for
	 * every living enemy.
	 */
	void drawEnemySprites(Graphics g) {
		switch (enemyCount) {
		case 1:
			if (battleEnemyStats[0][12] == 1)
				drawClippedImage(g, enemyPositions[0], enemyPositions[1],
						enemyImages[battleEnemyStats[0][11]], 0, 0,
						enemyImages[battleEnemyStats[0][11]].getWidth() >> 1,
						enemyImages[battleEnemyStats[0][11]].getHeight(), 20);
			break;
		case 2:
			if (battleEnemyStats[0][12] == 1)
				drawClippedImage(g, enemyPositions[0], enemyPositions[1],
						enemyImages[battleEnemyStats[0][11]], 0, 0,
						enemyImages[battleEnemyStats[0][11]].getWidth() >> 1,
						enemyImages[battleEnemyStats[0][11]].getHeight(), 20);
			if (battleEnemyStats[1][12] == 1)
				drawClippedImage(g, enemyPositions[2], enemyPositions[3],
						enemyImages[battleEnemyStats[1][11]], 0, 0,
						enemyImages[battleEnemyStats[1][11]].getWidth() >> 1,
						enemyImages[battleEnemyStats[1][11]].getHeight(), 20);
			break;
		case 3:
			if (battleEnemyStats[0][12] == 1)
				drawClippedImage(g, enemyPositions[0], enemyPositions[1],
						enemyImages[battleEnemyStats[0][11]], 0, 0,
						enemyImages[battleEnemyStats[0][11]].getWidth() >> 1,
						enemyImages[battleEnemyStats[0][11]].getHeight(), 20);
			if (battleEnemyStats[1][12] == 1)
				drawClippedImage(g, enemyPositions[2], enemyPositions[3],
						enemyImages[battleEnemyStats[1][11]], 0, 0,
						enemyImages[battleEnemyStats[1][11]].getWidth() >> 1,
						enemyImages[battleEnemyStats[1][11]].getHeight(), 20);
			if (battleEnemyStats[2][12] == 1)
				drawClippedImage(g, enemyPositions[4], enemyPositions[5],
						enemyImages[battleEnemyStats[2][11]], 0, 0,
						enemyImages[battleEnemyStats[2][11]].getWidth() >> 1,
						enemyImages[battleEnemyStats[2][11]].getHeight(), 20);
		}
	}

	/**
	 * Draws the frame where enemyAttacker strikes: the attacker uses the right half of its sheet
	 * and the others the left half. With one enemy only slot 0 is drawn.
	 */
	void drawEnemyGroup(Graphics g) {
		switch (enemyCount) {
		case 1:
			switch (enemyAttacker) {
			case 0:
				if (battleEnemyStats[0][12] == 1)
					drawClippedImage(
							g,
							enemyPositions[0],
							enemyPositions[1],
							enemyImages[battleEnemyStats[0][11]],
							enemyImages[battleEnemyStats[0][11]].getWidth() / 2,
							0,
							enemyImages[battleEnemyStats[0][11]].getWidth() / 2,
							enemyImages[battleEnemyStats[0][11]].getHeight(), 20);
			}

			break;
		case 2:
			switch (enemyAttacker) {
			case 0:
				if (battleEnemyStats[0][12] == 1)
					drawClippedImage(
							g,
							enemyPositions[0],
							enemyPositions[1],
							enemyImages[battleEnemyStats[0][11]],
							enemyImages[battleEnemyStats[0][11]].getWidth() / 2,
							0,
							enemyImages[battleEnemyStats[0][11]].getWidth() / 2,
							enemyImages[battleEnemyStats[0][11]].getHeight(), 20);
				if (battleEnemyStats[1][12] == 1)
					drawClippedImage(
							g,
							enemyPositions[2],
							enemyPositions[3],
							enemyImages[battleEnemyStats[1][11]],
							0,
							0,
							enemyImages[battleEnemyStats[1][11]].getWidth() / 2,
							enemyImages[battleEnemyStats[1][11]].getHeight(), 20);
				break;
			case 1:
				if (battleEnemyStats[0][12] == 1) {
					drawClippedImage(g, enemyPositions[0], enemyPositions[1],
							enemyImages[battleEnemyStats[0][11]], 0, 0,
							enemyImages[battleEnemyStats[0][11]].getWidth() / 2,
							enemyImages[battleEnemyStats[0][11]].getHeight(), 20);
				}
				if (battleEnemyStats[1][12] == 1)
					drawClippedImage(
							g,
							enemyPositions[2],
							enemyPositions[3],
							enemyImages[battleEnemyStats[1][11]],
							enemyImages[battleEnemyStats[1][11]].getWidth() / 2,
							0,
							enemyImages[battleEnemyStats[1][11]].getWidth() / 2,
							enemyImages[battleEnemyStats[1][11]].getHeight(), 20);
			}

			break;
		case 3:
			switch (enemyAttacker) {
			case 0:
				if (battleEnemyStats[0][12] == 1)
					drawClippedImage(
							g,
							enemyPositions[0],
							enemyPositions[1],
							enemyImages[battleEnemyStats[0][11]],
							enemyImages[battleEnemyStats[0][11]].getWidth() / 2,
							0,
							enemyImages[battleEnemyStats[0][11]].getWidth() / 2,
							enemyImages[battleEnemyStats[0][11]].getHeight(), 20);
				if (battleEnemyStats[1][12] == 1)
					drawClippedImage(
							g,
							enemyPositions[2],
							enemyPositions[3],
							enemyImages[battleEnemyStats[1][11]],
							0,
							0,
							enemyImages[battleEnemyStats[1][11]].getWidth() / 2,
							enemyImages[battleEnemyStats[1][11]].getHeight(), 20);
				if (battleEnemyStats[2][12] == 1)
					drawClippedImage(
							g,
							enemyPositions[4],
							enemyPositions[5],
							enemyImages[battleEnemyStats[2][11]],
							0,
							0,
							enemyImages[battleEnemyStats[2][11]].getWidth() / 2,
							enemyImages[battleEnemyStats[2][11]].getHeight(), 20);
				break;
			case 1:
				if (battleEnemyStats[0][12] == 1)
					drawClippedImage(
							g,
							enemyPositions[0],
							enemyPositions[1],
							enemyImages[battleEnemyStats[0][11]],
							0,
							0,
							enemyImages[battleEnemyStats[0][11]].getWidth() / 2,
							enemyImages[battleEnemyStats[0][11]].getHeight(), 20);
				if (battleEnemyStats[1][12] == 1)
					drawClippedImage(
							g,
							enemyPositions[2],
							enemyPositions[3],
							enemyImages[battleEnemyStats[1][11]],
							enemyImages[battleEnemyStats[1][11]].getWidth() / 2,
							0,
							enemyImages[battleEnemyStats[1][11]].getWidth() / 2,
							enemyImages[battleEnemyStats[1][11]].getHeight(), 20);
				if (battleEnemyStats[2][12] == 1)
					drawClippedImage(
							g,
							enemyPositions[4],
							enemyPositions[5],
							enemyImages[battleEnemyStats[2][11]],
							0,
							0,
							enemyImages[battleEnemyStats[2][11]].getWidth() / 2,
							enemyImages[battleEnemyStats[2][11]].getHeight(), 20);
				break;
			case 2:
				if (battleEnemyStats[0][12] == 1)
					drawClippedImage(
							g,
							enemyPositions[0],
							enemyPositions[1],
							enemyImages[battleEnemyStats[0][11]],
							0,
							0,
							enemyImages[battleEnemyStats[0][11]].getWidth() / 2,
							enemyImages[battleEnemyStats[0][11]].getHeight(), 20);
				if (battleEnemyStats[1][12] == 1)
					drawClippedImage(
							g,
							enemyPositions[2],
							enemyPositions[3],
							enemyImages[battleEnemyStats[1][11]],
							0,
							0,
							enemyImages[battleEnemyStats[1][11]].getWidth() / 2,
							enemyImages[battleEnemyStats[1][11]].getHeight(), 20);
				if (battleEnemyStats[2][12] == 1)
					drawClippedImage(
							g,
							enemyPositions[4],
							enemyPositions[5],
							enemyImages[battleEnemyStats[2][11]],
							enemyImages[battleEnemyStats[2][11]].getWidth() / 2,
							0,
							enemyImages[battleEnemyStats[2][11]].getWidth() / 2,
							enemyImages[battleEnemyStats[2][11]].getHeight(), 20);
			}

		}
	}

	/**
	 * Bottom strip from y 175, 33 pixels high, holding four labels 42 pixels apart. The highlight
	 * box sits at x = 3 + 42 * actionType, so item (2) is framed at x 87.
	 */
	void drawCommandBar(Graphics g) {
		g.setColor(0);
		g.setClip(0, 0, screenWidth, screenHeight);
		g.fillRect(0, 175, 176, 33);
		g.drawRect(0, 175, 176, 33);
		g.setColor(101, 97, 85);
		g.drawRect(0, 175, 176, 33);

		g.setColor(255, 255, 255);
		setSmallFont(g);
		g.drawString("攻击", 13, 185, 20);
		g.drawString("神技", 55, 185, 20);
		g.drawString("物品", 97, 185, 20);
		g.drawString("取消", 139, 185, 20);
		switch (actionType) {
		case 0:
		case 1:
		case 2:
		case 3:
			// Values outside 0 to 3 draw no highlight.
			g.drawRect(3 + actionType * 42, 180, 44, 25);
		}
	}

	/**
	 * Left and right wrap over the four commands. Confirm keys are consumed, while arrows repeat
	 * every frame for as long as they are held.
	 */
	void handleCommandKey() {
		switch (pendingKey) {
		// Step 3 goes to 0 and step 0 goes back to 3.
		case KEY_RIGHT:
			if (actionType == 3)
				actionType = 0;
			else
				++actionType;
			break;
		case KEY_LEFT:
			if (actionType == 0)
				actionType = 3;
			else
				--actionType;
			break;
		case KEY_SOFT_LEFT:
		case KEY_FIRE:
		case KEY_FIRE_ALT:
			confirmCommand();
			pendingKey = 8888;
		}
	}

	/**
	 * Points at the lowest living enemy. With three enemies and slot 0 alive it is 0, whatever the
	 * state of the others.
	 */
	private void selectFirstTarget() {
		switch (enemyCount) {
		case 1:
			targetIndex = 0;
			break;
		case 2:
			if (battleEnemyStats[0][12] == 0)
				targetIndex = 1;
			else
				targetIndex = 0;
			break;
		case 3:
			if ((battleEnemyStats[0][12] == 0)
					&& (battleEnemyStats[1][12] == 0))
				targetIndex = 2;
			else if ((battleEnemyStats[0][12] == 0)
					&& (battleEnemyStats[1][12] == 1))
				targetIndex = 1;
			else
				targetIndex = 0;
		}
	}

	/**
	 * Attack opens enemy target choice with the first living enemy selected. Skill and item open
	 * their pages. Step back returns the choice to the previous hero but does nothing for hero 1.
	 */
	private void confirmCommand() {
		switch (actionType) {
		case 0:
			stateStep = 6;
			targetMode = 1;
			if (targetMode == 1) {
				selectFirstTarget();
			}

			break;
		case 1:
			stateStep = 5;
			break;
		case 2:
			stateStep = 4;
			break;
		case 3:
			// The earlier hero's stored record stays until that hero confirms again.
			if (activeHero <= 1)
				return;
			--activeHero;
		}
	}

	/**
	 * Counts curtain frames, and gates the file read: it happens only while this is 0.
	 */
	byte loadFadeStep = 0;

	/**
	 * Load sequence over several frames: 0 frees the old map, 1 shows a loading screen for one
	 * frame, 2 reads the file and opens a curtain over 10 frames, and 3 hands control to the map.
	 * pendingCommand keeps the load command's index throughout, so queued commands wait until step
	 * 3.
	 */
	private void drawLoadScreen(Graphics g) {
		switch (stateStep) {
		case 0:
			clearLoadedMap();
			stateStep = 1;
			break;
		case 1:
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.setColor(16777215);
			setSmallFont(g);
			g.drawString("读入地图", 60, 84, 20);
			stateStep = 2;
			break;
		case 2:
			// The file and the scripts are processed on the first curtain frame only. Later frames
			// just redraw the curtain.
			if (loadFadeStep == 0) {
				InputStream mapStream = null;
				DataInputStream mapData = null;

				try {
					// Maps below 10 get a leading zero: map 3 reads /map03.dat and map 10 reads
					// /map10.dat.
					if (mapIndex < 10) {
						mapStream = nv2.instance
								.getClass()
								.getResourceAsStream(
										new StringBuffer()
												.append("/map0")
												.append(mapIndex)
												.append(".dat")
												.toString());
					} else {
						mapStream = nv2.instance
								.getClass()
								.getResourceAsStream(
										new StringBuffer()
												.append("/map")
												.append(mapIndex)
												.append(".dat")
												.toString());
					}
					mapData = new DataInputStream(mapStream);

					// The file starts with width and height as single bytes, then three bytes
					// (ground, block, overlay) for each cell, column by column. readByte is
					// signed, so 256 is added to negatives: a byte read as -56 means 200.
					mapWidth = mapData.readByte();
					if (mapWidth < 0) {
						mapWidth = (short) (256 + mapWidth);
					}
					mapHeight = mapData.readByte();
					if (mapHeight < 0) {
						mapHeight = (short) (256 + mapHeight);
					}
					// The collections before and after the allocation free the previous map's
					// arrays before space for the new ones is requested.
					System.gc();
					groundLayer = new byte[mapWidth][mapHeight];
					blockLayer = new byte[mapWidth][mapHeight];
					overlayLayer = new short[mapWidth][mapHeight];
					System.gc();

					// The overlay byte is read signed and widened to a short, so -1 stays -1,
					// meaning no sprite.
					for (int i = 0; i < mapWidth; ++i) {
						for (int j = 0; j < mapHeight; ++j) {
							groundLayer[i][j] = mapData.readByte();
							blockLayer[i][j] = mapData.readByte();
							overlayLayer[i][j] = mapData.readByte();
						}
					}
					mapData.close();
				} catch (Exception e) {
					e.printStackTrace();
				}

				// Each case places the player, using the map's default spawn unless the load
				// command gave one, and builds that map's event scripts. An unlisted index keeps
				// the old player position and leaves eventScripts null.
				currentMap = (byte) mapIndex;
				// The scripts use addDialog(text, speaker) for dialog, setTeleport(map, x, y) for
				// map changes, setBattle(e1, e2, e3, bg) for fights, and setRequiredFlag with
				// conditionInverted to gate a script on a story flag.
				switch (mapIndex) {
				case 0:
					if (overrideX >= 0)
						playerTileX = (short) overrideX;
					else
						playerTileX = 8;
					if (overrideY >= 0)
						playerTileY = (short) overrideY;
					else {
						playerTileY = 8;
					}
					eventScriptCount = 5;
					eventScripts = null;
					System.gc();
					eventScripts = new EventScript[eventScriptCount];

					// Each script's id is recorded as a flag when it runs, so other scripts, and
					// the tile replay below, can refer to it.
					EventScript map0Script0 = new EventScript();
					map0Script0.id = 11;
					map0Script0.triggerX = 8;
					map0Script0.triggerY = 3;
					map0Script0.addDialog("云垂子，你来仙云岛已经三年了吧", 2);
					map0Script0.addDialog("是的师父不多不少正三年", 0);
					map0Script0.addDialog("嗯，也应该去历练下了,你一直往北走，那里有座塔，里面有只玉灵龙，你去帮师傅捉来",
							2);
					map0Script0.addDialog("嘻嘻，我也可以看看我自创的流云剑式的威力了", 0);
					map0Script0.setRequiredFlag(11);
					map0Script0.conditionInverted = 1;
					map0Script0.addTileChange(22, 8, 3, -1, 0);
					map0Script0.addTileChange(22, 8, 2, -1, 0);
					eventScripts[0] = map0Script0;

					EventScript map0Script1 = new EventScript();
					map0Script1.id = 12;
					map0Script1.triggerX = 8;
					map0Script1.triggerY = 0;
					map0Script1.setTeleport(1, 5, 23);
					eventScripts[1] = map0Script1;

					// Scripts 13 and 14 share tile (5, 6). nextScriptIndex tries the later list
					// entry first, so script 14, which requires flag 41, is considered before
					// script 13.
					EventScript map0Script2 = new EventScript();
					map0Script2.id = 13;
					map0Script2.triggerX = 5;
					map0Script2.triggerY = 6;
					map0Script2.addDialog("师哥，赶紧去捉玉灵龙来，给我当宠物最好了", 1);
					eventScripts[2] = map0Script2;

					// Requires flag 41, which is the id of the map 3 script that starts a battle.
					EventScript map0Script3 = new EventScript();
					map0Script3.id = 14;
					map0Script3.triggerX = 5;
					map0Script3.triggerY = 6;
					map0Script3.addDialog("师哥，师傅已经到了金陵城，调查天师圣剑的事，你现在就上路吧,金陵城在仙灵岛的南边",
							1);
					map0Script3.setRequiredFlag(41);
					map0Script3.addTileChange(22, 7, 14, -1, 0);
					map0Script3.addTileChange(22, 7, 15, -1, 0);
					eventScripts[3] = map0Script3;

					EventScript map0Script4 = new EventScript();
					map0Script4.id = 15;
					map0Script4.triggerX = 7;
					map0Script4.triggerY = 15;
					map0Script4.setTeleport(4, 2, 2);
					eventScripts[4] = map0Script4;
					break;
				case 1:
					if (overrideX >= 0)
						playerTileX = (short) overrideX;
					else {
						playerTileX = 5;
					}
					if (overrideY >= 0)
						playerTileY = (short) overrideY;
					else {
						playerTileY = 23;
					}
					eventScriptCount = 2;
					eventScripts = null;
					System.gc();
					eventScripts = new EventScript[eventScriptCount];

					EventScript map1Script0 = new EventScript();
					map1Script0.id = 21;
					map1Script0.triggerX = 5;
					map1Script0.triggerY = 3;
					map1Script0.setTeleport(2, 9, 19);
					eventScripts[0] = map1Script0;

					EventScript map1Script1 = new EventScript();
					map1Script1.id = 22;
					map1Script1.triggerX = 5;
					map1Script1.triggerY = 23;
					map1Script1.setTeleport(0, 8, 0);
					eventScripts[1] = map1Script1;
					break;
				case 2:
					if (overrideX >= 0)
						playerTileX = (short) overrideX;
					else {
						playerTileX = 5;
					}
					if (overrideY >= 0)
						playerTileY = (short) overrideY;
					else {
						playerTileY = 23;
					}
					eventScriptCount = 2;
					eventScripts = null;
					System.gc();
					eventScripts = new EventScript[eventScriptCount];

					EventScript map2Script0 = new EventScript();
					map2Script0.id = 31;
					map2Script0.triggerX = 9;
					map2Script0.triggerY = 19;
					map2Script0.setTeleport(1, 5, 3);
					eventScripts[0] = map2Script0;

					EventScript map2Script1 = new EventScript();
					map2Script1.id = 32;
					map2Script1.triggerX = 9;
					map2Script1.triggerY = 8;
					map2Script1.setTeleport(3, 0, 0);
					eventScripts[1] = map2Script1;
					break;
				case 3:
					if (overrideX >= 0)
						playerTileX = (short) overrideX;
					else {
						playerTileX = 0;
					}
					if (overrideY >= 0)
						playerTileY = (short) overrideY;
					else {
						playerTileY = 0;
					}
					eventScriptCount = 2;
					eventScripts = null;
					System.gc();
					eventScripts = new EventScript[eventScriptCount];

					EventScript map3Script0 = new EventScript();
					map3Script0.id = 41;
					map3Script0.triggerX = 12;
					map3Script0.triggerY = 21;
					map3Script0.addDialog("恶龙休得伤人", 0);
					map3Script0.addTileChange(37, 12, 20, -1, 0);
					map3Script0.addTileChange(37, 12, 21, -1, 0);
					map3Script0.setBattle(1, 1, 1, 1);
					map3Script0.setRequiredFlag(41);
					map3Script0.conditionInverted = 1;
					eventScripts[0] = map3Script0;

					EventScript map3Script1 = new EventScript();
					map3Script1.id = 42;
					map3Script1.triggerX = 0;
					map3Script1.triggerY = 0;
					map3Script1.setTeleport(2, 9, 8);
					eventScripts[1] = map3Script1;
					break;
				case 4:
					if (overrideX >= 0)
						playerTileX = (short) overrideX;
					else {
						playerTileX = 2;
					}
					if (overrideY >= 0)
						playerTileY = (short) overrideY;
					else {
						playerTileY = 2;
					}
					eventScriptCount = 1;
					eventScripts = null;
					System.gc();
					eventScripts = new EventScript[eventScriptCount];

					EventScript map4Script0 = new EventScript();
					map4Script0.id = 51;
					map4Script0.triggerX = 6;
					map4Script0.triggerY = 6;
					map4Script0.setTeleport(5, 7, 0);
					eventScripts[0] = map4Script0;
					break;
				case 5:
					if (overrideX >= 0)
						playerTileX = (short) overrideX;
					else {
						playerTileX = 7;
					}
					if (overrideY >= 0)
						playerTileY = (short) overrideY;
					else {
						playerTileY = 0;
					}
					eventScriptCount = 3;
					eventScripts = null;
					System.gc();
					eventScripts = new EventScript[eventScriptCount];

					// Three scripts share tile (10, 13). Their order and required flags decide
					// which one runs on each visit.
					EventScript map5Script0 = new EventScript();
					map5Script0.id = 61;
					map5Script0.triggerX = 10;
					map5Script0.triggerY = 13;
					map5Script0.addDialog("皇上祭天的宝物“天师圣剑”被盗。天云观的所以道士被冤枉，都要被杀头，但据为师调查此乃天师派所为。他们的掌门法力无边，需蜘蛛心和天马血才能制住他。你现在速去取蜘蛛心",
							2);
					map5Script0.setTeleport(6, 0, 0);
					eventScripts[0] = map5Script0;

					EventScript map5Script1 = new EventScript();
					map5Script1.id = 62;
					map5Script1.triggerX = 10;
					map5Script1.triggerY = 13;
					map5Script1.addDialog("干的好，现在去取天马血", 2);
					map5Script1.setTeleport(7, 0, 0);
					map5Script1.setRequiredFlag(72);
					eventScripts[1] = map5Script1;

					EventScript map5Script2 = new EventScript();
					map5Script2.id = 62;
					map5Script2.triggerX = 10;
					map5Script2.triggerY = 13;
					map5Script2.addDialog("天师派的巢穴建于幽北之南的塔林里，为师就用法力送你过去", 2);
					map5Script2.setTeleport(8, 0, 8);
					map5Script2.setRequiredFlag(82);
					eventScripts[2] = map5Script2;
					break;
				case 6:
					if (overrideX >= 0)
						playerTileX = (short) overrideX;
					else {
						playerTileX = 0;
					}
					if (overrideY >= 0)
						playerTileY = (short) overrideY;
					else {
						playerTileY = 0;
					}
					eventScriptCount = 2;
					eventScripts = null;
					System.gc();
					eventScripts = new EventScript[eventScriptCount];

					EventScript map6Script0 = new EventScript();
					map6Script0.id = 71;
					map6Script0.triggerX = 0;
					map6Script0.triggerY = 0;
					map6Script0.setTeleport(5, 10, 14);
					eventScripts[0] = map6Script0;

					EventScript map6Script1 = new EventScript();
					map6Script1.id = 72;
					map6Script1.triggerX = 14;
					map6Script1.triggerY = 28;
					map6Script1.addDialog("救命呀，有妖怪", 0);
					map6Script1.addTileChange(29, 14, 28, -1, 0);
					map6Script1.addTileChange(29, 14, 28, -1, 0);
					map6Script1.setBattle(2, 2, 2, 0);
					map6Script1.setRequiredFlag(72);
					map6Script1.conditionInverted = 1;
					eventScripts[1] = map6Script1;
					break;
				case 7:
					if (overrideX >= 0)
						playerTileX = (short) overrideX;
					else {
						playerTileX = 0;
					}
					if (overrideY >= 0)
						playerTileY = (short) overrideY;
					else {
						playerTileY = 0;
					}
					eventScriptCount = 2;
					eventScripts = null;
					System.gc();
					eventScripts = new EventScript[eventScriptCount];

					EventScript map7Script0 = new EventScript();
					map7Script0.id = 81;
					map7Script0.triggerX = 0;
					map7Script0.triggerY = 0;
					map7Script0.setTeleport(5, 10, 14);
					eventScripts[0] = map7Script0;

					EventScript map7Script1 = new EventScript();
					map7Script1.id = 82;
					map7Script1.triggerX = 22;
					map7Script1.triggerY = 10;
					map7Script1.addDialog("我要为皇上捉到天马，我就能成为世上第一大富豪", 0);
					map7Script1.addTileChange(37, 22, 10, -1, 0);
					map7Script1.addTileChange(37, 22, 9, -1, 0);
					map7Script1.setBattle(5, 5, 5, 0);
					map7Script1.setRequiredFlag(82);
					map7Script1.conditionInverted = 1;
					eventScripts[1] = map7Script1;
					break;
				case 8:
					if (overrideX >= 0)
						playerTileX = (short) overrideX;
					else {
						playerTileX = 0;
					}
					if (overrideY >= 0)
						playerTileY = (short) overrideY;
					else {
						playerTileY = 8;
					}
					eventScriptCount = 1;
					eventScripts = null;
					System.gc();
					eventScripts = new EventScript[eventScriptCount];

					EventScript map8Script0 = new EventScript();
					map8Script0.id = 91;
					map8Script0.triggerX = 38;
					map8Script0.triggerY = 11;
					map8Script0.setTeleport(9, 8, 29);
					eventScripts[0] = map8Script0;
					break;
				case 9:
					if (overrideX >= 0)
						playerTileX = (short) overrideX;
					else {
						playerTileX = 8;
					}
					if (overrideY >= 0)
						playerTileY = (short) overrideY;
					else {
						playerTileY = 29;
					}
					eventScriptCount = 1;
					eventScripts = null;
					System.gc();
					eventScripts = new EventScript[eventScriptCount];

					EventScript map9Script0 = new EventScript();
					map9Script0.id = 101;
					map9Script0.triggerX = 8;
					map9Script0.triggerY = 11;
					map9Script0.setTeleport(10, 5, 0);
					eventScripts[0] = map9Script0;
					break;
				case 10:
					if (overrideX >= 0)
						playerTileX = (short) overrideX;
					else {
						playerTileX = 9;
					}
					if (overrideY >= 0)
						playerTileY = (short) overrideY;
					else {
						playerTileY = 0;
					}
					eventScriptCount = 1;
					eventScripts = null;
					System.gc();
					eventScripts = new EventScript[eventScriptCount];

					EventScript map10Script0 = new EventScript();
					map10Script0.id = 111;
					map10Script0.triggerX = 4;
					map10Script0.triggerY = 4;
					map10Script0.addDialog("你这魔头，盗了“天师圣剑”还危害人间，我们决不饶你。", 0);
					map10Script0.addDialog("多说无意，我们来试试吧", 9);
					map10Script0.setBattle(7, 7, 7, 1);
					map10Script0.addTileChange(22, 4, 4, -1, 0);
					map10Script0.addTileChange(22, 4, 3, -1, 0);
					map10Script0.setRequiredFlag(111);
					map10Script0.conditionInverted = 1;
					eventScripts[0] = map10Script0;
				}

				// Replay the tile changes of scripts that already ran on this map
				for (int i = 0; i < 200; ++i) {
					// For every set flag, any script with that id re-queues its tile changes, so
					// edits made on an earlier visit reappear after a reload.
					if (flags[i] == -1)
						continue;
					for (int j = 0; j < eventScriptCount; ++j) {
						System.out.println();
						if ((eventScripts[j] == null)
								|| (eventScripts[j].id != flags[i]))
							continue;
						System.out.println(new StringBuffer()
								.append("chu fa qi").append(flags[i])
								.toString());
						// Each change takes three of the ten command slots, one per layer, using
						// the same column order as applyScriptActions: x in 1, y in 2, and ground,
						// overlay and block values in 0, 3 and 4.
						for (int k = 0; k < eventScripts[j].tileChangeCount; ++k) {
							queueCommand(2, "0", new StringBuffer()
									.append(eventScripts[j].tileChanges[k][1])
									.append("").toString(), new StringBuffer()
									.append(eventScripts[j].tileChanges[k][2])
									.append("").toString(), new StringBuffer()
									.append(eventScripts[j].tileChanges[k][0])
									.append("").toString());

							queueCommand(2, "1", new StringBuffer()
									.append(eventScripts[j].tileChanges[k][1])
									.append("").toString(), new StringBuffer()
									.append(eventScripts[j].tileChanges[k][2])
									.append("").toString(), new StringBuffer()
									.append(eventScripts[j].tileChanges[k][3])
									.append("").toString());

							queueCommand(2, "2", new StringBuffer()
									.append(eventScripts[j].tileChanges[k][1])
									.append("").toString(), new StringBuffer()
									.append(eventScripts[j].tileChanges[k][2])
									.append("").toString(), new StringBuffer()
									.append(eventScripts[j].tileChanges[k][4])
									.append("").toString());
						}
					}
				}

			}

			// These run on every curtain frame, so the hero stands still facing down when the map
			// appears, and a key pressed during the curtain is discarded.
			moveOffsetX = 0;
			moveOffsetY = 0;
			moveState = 1;
			facing = 1;
			stepCount = 0;
			pendingKey = 8888;
			System.gc();
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0);
			// Opens the same curtain as a battle: 8 pixels per frame over 10 frames.
			g.fillRect(0 - screenWidth / 20 * loadFadeStep, 0, screenWidth >> 1,
					screenHeight);
			g.fillRect((screenWidth >> 1) + screenWidth / 20 * loadFadeStep, 0,
					screenWidth >> 1, screenHeight);
			++loadFadeStep;
			if (loadFadeStep >= 10)
				stateStep = 3;
			break;
		// Freeing pendingCommand here lets the queued tile edits dispatch in this same paint, once
		// the mode has become MODE_MAP.
		case 3:
			pendingCommand = -1;
			mapIndex = -1;
			nextMapIndex = -1;
			loadFadeStep = 0;
			screenState = MODE_MAP;
			stateStep = 0;
		}
	}

	/**
	 * Releases the map layers and scripts and resets the tile draw origin before the next map is
	 * allocated.
	 */
	void clearLoadedMap() {
		groundLayer = null;
		blockLayer = null;
		overlayLayer = null;
		drawX = 0;
		drawY = 0;
		eventScripts = null;
		System.gc();
	}

	short tileX;
	short tileY;
	short drawX = 0;
	short drawY = 0;
	int tileCol;
	int tileRow;
	short viewStartX;
	short viewStartY;
	short viewEndX;
	short viewEndY;
	short viewOriginX;
	short viewOriginY;
	long splashEndTime;

	/**
	 * Shows two logos, about 3000 ms each, centred on white, then loads every game image in one
	 * frame and opens the main menu. Image loading or drawing errors are ignored, so a missing
	 * logo leaves its screen blank and a failed image load skips the rest.
	 */
	private void drawSplash(Graphics g) {
		switch (stateStep) {
		case 0:
			if (System.currentTimeMillis() < splashEndTime) {
				if (logoImage == null) {
					try {
						System.gc();
						logoImage = Image.createImage("/logo1.png");
					} catch (Exception e) {
					}
				}
				try {
					g.setColor(16777215);
					g.fillRect(0, 0, screenWidth, screenHeight);
					// Shift has lower precedence than minus, so this centres the logo: a
					// 100-pixel-wide logo is drawn at (176 - 100) >> 1 = 38.
					g.drawImage(logoImage, screenWidth - logoImage.getWidth() >> 1,
							screenHeight - logoImage.getHeight() >> 1, 20);
				} catch (Exception e) {
				}
			} else {
				logoImage = null;
				System.gc();
				++stateStep;
			}
			break;
		case 1:
			if (System.currentTimeMillis() < splashEndTime + 3000L) {
				if (logoImage == null) {
					try {
						System.gc();
						logoImage = Image.createImage("/logo2.png");
					} catch (Exception e) {
					}
				}
				try {
					g.setColor(16777215);
					g.fillRect(0, 0, screenWidth, screenHeight);
					g.drawImage(logoImage, screenWidth - logoImage.getWidth() >> 1,
							screenHeight - logoImage.getHeight() >> 1, 20);
				} catch (Exception e) {
				}
			} else {
				logoImage = null;
				System.gc();
				++stateStep;
			}
			break;
		// An exception here skips the remaining images, but the menu still opens.
		case 2:
			try {
				mapImage = Image.createImage("/picmap1.png");

				// The number of tile columns in the sheet: a 128-pixel-wide sheet gives 8.
				tilesPerRow = (mapImage.getWidth() / 16);
				heroImage = Image.createImage("/role.png");
				frameImage = Image.createImage("/fram.png");
				battleBackgrounds[0] = Image.createImage("/fightbg.png");
				battleBackgrounds[1] = Image.createImage("/fightbg1.png");

				fightSwordImage = Image.createImage("/fightsword.png");
				norFightImage = Image.createImage("/norfight.png");
				standImage = Image.createImage("/stand.png");
				swordImage = Image.createImage("/sword.png");
				shadowImage = Image.createImage("/shadow.png");
				enemyImages[0] = Image.createImage("/e0.png");
				enemyImages[1] = Image.createImage("/e1.png");
				enemyImages[2] = Image.createImage("/e2.png");
				enemyImages[3] = Image.createImage("/e3.png");
				enemyImages[4] = Image.createImage("/e4.png");
				enemyImages[5] = Image.createImage("/e5.png");
				enemyImages[6] = Image.createImage("/e6.png");
				enemyImages[7] = Image.createImage("/e7.png");

				pointerImage = Image.createImage("/gb.png");

				nameImage = Image.createImage("/name.png");

				npcImage = Image.createImage("/npc.png");
				mainImage = Image.createImage("/main.png");
				System.out.println("xxxx");
			} catch (Exception e) {
			}
			screenState = MODE_MENU;
			stateStep = 0;
			menuCursor = 0;
		}
	}

	/**
	 * Selected main menu entry, from 0 to 5. Its step is entry + 1.
	 */
	byte menuCursor = 0;
	String[] mainMenuItems = { "开始游戏", "继续游戏", "游戏帮助", "关于游戏", "游戏设置", "退出游戏" };

	/**
	 * Step 0 draws the menu and moves the cursor. Confirm jumps to step cursor + 1: 1 new game, 2
	 * continue, 3 intro text, 4 about text, 5 settings, 6 exit.
	 */
	private void drawMainMenu(Graphics g) {
		switch (stateStep) {
		case 0:
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.setColor(0);
			g.drawImage(mainImage, 0, 0, 20);
			g.setClip(0, 0, screenWidth, screenHeight);
			setSmallFont(g);
			// Menu entries are drawn vertically, one character per line
			for(rowIndex = 0;rowIndex<6;rowIndex++)
			{
				g.setColor(16777215);
				if (rowIndex == menuCursor) {
					g.setColor(16711680);
				}
				// Each entry is drawn as four single characters in a column at x = 142 - 24 * row,
				// so entry 2 stands at x 94 with characters 12 pixels apart from y 145.
				for(int charIndex = 0;charIndex<4;charIndex++)
					g.drawString(mainMenuItems[rowIndex].substring(charIndex, charIndex+1), 142 - rowIndex* 24, 145+charIndex*12, 20);
			}

			// Entry 0 is drawn at x 142 and entry 5 at x 22, so the right key lowers the
			// cursor and the left key raises it.
			switch (pendingKey) {
			case KEY_RIGHT:
				if (menuCursor > 0)
					--menuCursor;
				else
					menuCursor = 5;

				pendingKey = 8888;
				break;
			case KEY_LEFT:
				if (menuCursor < 5)
					++menuCursor;
				else {
					menuCursor = 0;
				}
				pendingKey = 8888;
				break;
			case KEY_SOFT_LEFT:
			case KEY_FIRE:
			case KEY_FIRE_ALT:
				stateStep = (menuCursor + 1);

				pendingKey = 8888;
			}

			break;
		// The position set here is overridden by the map-0 load below, which spawns the player at
		// (8, 8).
		case 1:
			facing = 1;
			playerTileX = 3;
			playerTileY = 4;
			clearFlags();
			initHeroes();
			// Loads map 0 with the player at (8,8). The command is dispatched in this same paint
			// and sets screenState to MODE_LOAD, so this step does not queue it twice.
			queueCommand(1, "0", "8", "8", "");
			break;
		// 0 means no save exists, and the menu returns. On 1 a map-load command has been queued,
		// and it switches screenState in this same paint.
		case 2:
			if (loadGame() == 0)
				stateStep = 0;
			break;
		case 3:
			if (drawTextPage(g, introText) != 0)
				stateStep = 0;
			break;
		case 4:
			if (drawTextPage(g, aboutText) != 0)
				stateStep = 0;
			break;
		// Sound settings page. Soft left toggles soundEnabled and soft right goes back to the menu
		// list.
		case 5:
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(240, 229, 209);
			g.fillRect(0, 0, screenWidth, screenHeight);

			g.setColor(0);
			setSmallFont(g);
			g.setColor(0);
			g.drawString("更改", 5, 193, 20);
			g.drawString("返回", 143, 193, 20);
			g.setColor(0);
			g.drawString("声音：", 76, 85, 20);
			if(soundEnabled){
				g.drawString("开 ", 124, 85, 20);
			}else{
				g.drawString("关 ", 124, 85, 20);
			}
			// Only soft keys are read here, so arrow presses remain in pendingKey until released.
			switch (pendingKey) {
			case KEY_SOFT_RIGHT:
				stateStep = 0;
				screenState = MODE_MENU;
				stateStep = 0;

				pendingKey = 8888;
				break;
			case KEY_SOFT_LEFT:
				soundEnabled = !soundEnabled;

				pendingKey = 8888;
			}
			break;
		// Leaves the game through the application's exit routine.
		case 6:
			nv2.exitGame();
		}
	}

	/**
	 * Sub-steps: 0 walking, 1 in-game menu, 2 status pages, 3 sound settings, 5 intro text. Step 1
	 * and the status pages return to 0 to resume walking.
	 */
	private void drawMapScreen(Graphics g) {
		switch (stateStep) {
		case 0:
			// While a command is in progress, walking and menu keys are ignored, so the dialog box
			// gets the keys.
			if (pendingCommand == -1) {
				playMusic();
				updateMovement();
				// Menus open only between steps, never in the middle of a tile move.
				if (moveState == 1) {
					switch (pendingKey) {
					case KEY_SOFT_RIGHT:
						stateStep = 2;
						subPage = 0;
						pendingKey = 8888;
						break;
					case KEY_SOFT_LEFT:
						stopMusic();
						stateStep = 1;
						subPage = 0;
						pendingKey = 8888;
					}

				}

			}

			drawMapView(g);
			break;
		// The map is drawn first so a dialog over it can show. The menu list replaces the screen
		// only while no command is in progress.
		case 1:
			drawMapView(g);
			// A dialog queued from the menu, such as the save notice, is shown over the map.
			if (pendingCommand == -1)
				drawGameMenuList(g);
			break;
		case 2:
			drawStatusScreen(g);
			break;
		// Same sound page as on the main menu, but soft right returns to the in-game menu list.
		case 3:
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(240, 229, 209);
			g.fillRect(0, 0, screenWidth, screenHeight);

			g.setColor(0);
			setSmallFont(g);
			g.setColor(0);
			g.drawString("更改", 5, 193, 20);
			g.drawString("返回", 143, 193, 20);
			g.setColor(0);
			g.drawString("声音：", 76, 85, 20);
			if(soundEnabled){
				g.drawString("开", 124, 85, 20);
			}else{
				g.drawString("关 ", 124, 85, 20);
			}
			switch (pendingKey) {
			case KEY_SOFT_RIGHT:
				stateStep = 1;

				pendingKey = 8888;
				break;
			case KEY_SOFT_LEFT:
				soundEnabled = !soundEnabled;
				pendingKey = 8888;
			}
			break;
		// Help text. Leaving it returns to the in-game menu list.
		case 5:
			if (drawTextPage(g, introText) != 0)
				stateStep = 1;
		}
	}

	/**
	 * subPage chooses the status page. heroCursor is the selected hero; it also picks the target
	 * of map item use and the skill rows shown.
	 */
	byte subPage;
	/**
	 * In battle, step 5 sets heroCursor from activeHero, so it points at the hero choosing an
	 * action.
	 */
	short heroCursor = 0;

	/**
	 * subPage values: 0 list, 1 detail, 2 blank page, 3 and 4 items, 5 skills. The item and skill
	 * pages are shared with battle and tell the two apart by screenState == MODE_MAP.
	 */
	void drawStatusScreen(Graphics g) {
		switch (subPage) {
		case 0:
			drawHeroList(g);
			break;
		case 1:
			drawHeroDetail(g);
			break;
		case 2:
			drawSkillList(g);
			break;
		case 3:
		case 4:
			drawItemUse(g);
			break;
		case 5:
			drawMagicUse(g);
		}

		// The soft-key labels are drawn after the page so they sit on top of it.
		g.setColor(117, 58, 0);
		g.fillRect(0, 191, 36, 16);
		g.fillRect(139, 191, 36, 16);

		g.setColor(240, 229, 209);
		g.fillRect(3, 193, 31, 12);
		g.fillRect(141, 193, 31, 12);

		g.setColor(0);

		g.drawString("确定", 5, 193, 20);

		g.drawString("返回", 143, 193, 20);
	}

	/**
	 * Lists three hero rows 59 pixels apart. Party members show a portrait with HP and MP, the
	 * others are greyed. Up and down skip heroes outside the party. pendingKey is cleared every
	 * frame, so each press moves the cursor once.
	 */
	void drawHeroList(Graphics g) {
		setSmallFont(g);
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(240, 229, 209);
		g.fillRect(0, 0, screenWidth - 1, screenHeight - 1);
		g.setColor(117, 58, 0);
		g.drawRect(0, 0, screenWidth - 1, screenHeight - 1);
		g.drawRect(1, 1, screenWidth - 3, screenHeight - 3);
		g.drawRect(2, 2, screenWidth - 5, screenHeight - 5);

		g.setColor(156, 113, 68);
		g.drawRect(7, 7, 160, 188);
		g.drawRect(8, 8, 158, 186);

		short rowY = 14;
		rowIndex = 0;
		// rowY starts at 14 and rises by 59 per row, giving rows at 14, 73 and 132.
		while (rowIndex < 3) {
			if (heroCursor == rowIndex) {
				g.setColor(254, 199, 134);
				g.fillRect(12, rowY, 148, 55);
			}
			g.setColor(156, 113, 68);
			g.drawRect(12, rowY, 148, 55);
			g.drawRect(13, rowY + 1, 146, 53);
			// Column 0 equal to 1 marks a party member.
			if (heroStats[rowIndex][0] == 1) {
				switch (rowIndex) {
				case 0:
					drawClippedImage(g, 18, rowY + 9, heroImage, 0, 0, 16, 35, 20);
					break;
				case 1:
					drawClippedImage(g, 18, rowY + 9, npcImage, 0, 0, 16, 34, 20);
					break;
				case 2:
					drawClippedImage(g, 18, rowY + 9, npcImage, 112, 0, 16, 34, 20);
				}

				g.drawString(new StringBuffer().append("体力     ")
						.append(String.valueOf(heroStats[rowIndex][2])).append("/")
						.append(String.valueOf(heroStats[rowIndex][4])).toString(), 48,
						rowY + 14, 20);
				g.drawString(new StringBuffer().append("法力     ")
						.append(String.valueOf(heroStats[rowIndex][3])).append("/")
						.append(String.valueOf(heroStats[rowIndex][5])).toString(), 48,
						rowY + 30, 20);
			} else {
				g.setColor(183, 173, 163);
				g.fillRect(14, rowY + 2, 145, 52);
				g.setColor(156, 113, 68);
			}
			rowIndex++;
			rowY += 59;
		}

		// Soft right goes back to walking, and confirm opens the detail page of heroCursor.
		switch (pendingKey) {
		case KEY_SOFT_RIGHT:
			stateStep = 0;
			break;
		case KEY_SOFT_LEFT:
		case KEY_FIRE_ALT:
			subPage = 1;
			break;
		// From hero 0, down goes to the next party member. If heroes 1 and 2 are both absent the
		// cursor stays on 0.
		case KEY_DOWN:
			switch (heroCursor) {
			case 0:
				if (heroStats[1][0] == 1)
					heroCursor = 1;
				else if (heroStats[2][0] == 1)
					heroCursor = 2;
				break;
			case 1:
				if (heroStats[2][0] == 1)
					heroCursor = 2;
				else
					heroCursor = 0;
				break;
			case 2:
				heroCursor = 0;
			}
			break;
		case KEY_UP:
			switch (heroCursor) {
			case 0:
				if (heroStats[2][0] == 1)
					heroCursor = 2;
				else if (heroStats[1][0] == 1)
					heroCursor = 1;
				break;
			case 1:
				heroCursor = 0;
				break;
			case 2:
				if (heroStats[1][0] == 1)
					heroCursor = 1;
				else
					heroCursor = 0;
			}
		}

		// Cleared whatever the key, so a held key acts once per press.
		pendingKey = 8888;
	}

	short detailCursor = 0;

	/**
	 * Shows the selected hero's portrait and stats with two tabs at x 20 and 115. Left and right
	 * both toggle the tab, and confirm opens the item page (subPage 3) or the skill page (subPage
	 * 5).
	 */
	private void drawHeroDetail(Graphics g) {
		setSmallFont(g);

		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(240, 229, 209);
		g.fillRect(0, 0, screenWidth - 1, screenHeight - 1);
		g.setColor(117, 58, 0);
		g.drawRect(0, 0, screenWidth - 1, screenHeight - 1);
		g.drawRect(1, 1, screenWidth - 3, screenHeight - 3);
		g.drawRect(2, 2, screenWidth - 5, screenHeight - 5);

		g.setColor(156, 113, 68);
		g.drawRect(7, 7, 160, 188);
		g.drawRect(8, 8, 158, 186);

		int tabY = 80;
		for (rowIndex = 0; rowIndex < 2; ++rowIndex) {
			if (rowIndex == detailCursor) {
				g.setColor(255, 199, 134);
				g.fillRect(20 + 95 * rowIndex, tabY, 36, 19);
				g.setColor(156, 113, 68);
			}
			g.drawRect(20 + 95 * rowIndex, tabY, 36, 19);

			drawFrameBox(g, 20 + 95 * rowIndex + 1, tabY + 1, 34, 17);
		}

		int portraitY = 14;
		g.drawRect(12, portraitY, 148, 55);
		drawFrameBox(g, 13, portraitY + 1, 146, 53);

		int statsY = 73;
		g.drawRect(12, statsY, 148, 32);
		drawFrameBox(g, 13, statsY + 1, 146, 30);

		int buttonsY = 110;
		g.drawRect(12, buttonsY, 148, 77);
		drawFrameBox(g, 13, buttonsY + 1, 146, 75);

		// Limits the portrait to a 30x30 window. drawClippedImage sets and restores its own clip,
		// so this window does not clip its drawing.
		g.setClip(14, 16, 30, 30);

		switch (heroCursor) {
		case 0:
			drawClippedImage(g, 23, 24, heroImage, 0, 0, 16, 35, 20);
			break;
		case 1:
			drawClippedImage(g, 23, 24, npcImage, 0, 0, 16, 34, 20);
			break;
		case 2:
			drawClippedImage(g, 23, 24, npcImage, 112, 0, 16, 34, 20);
		}

		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(0);

		g.drawString(new StringBuffer().append("等级  ")
				.append(String.valueOf(heroStats[heroCursor][1])).toString(),
				55, 26, 20);
		g.drawString(new StringBuffer().append("经验  ")
				.append(String.valueOf(heroStats[heroCursor][9])).toString(),
				55, 48, 20);

		int itemsY = 84;
		g.drawString("物品", 26, itemsY, 20);
		g.drawString("神技", 121, itemsY, 20);

		int statRowY = 115;
		g.drawString(new StringBuffer().append("攻击  ")
				.append(String.valueOf(heroStats[heroCursor][6])).toString(),
				30, statRowY + 17, 20);
		g.drawString(new StringBuffer().append("防御  ")
				.append(String.valueOf(heroStats[heroCursor][7])).toString(),
				30, statRowY + 34, 20);
		g.drawString(new StringBuffer().append("体力  ")
				.append(String.valueOf(heroStats[heroCursor][2])).toString(),
				90, statRowY + 17, 20);
		g.drawString(new StringBuffer().append("法力  ")
				.append(String.valueOf(heroStats[heroCursor][3])).toString(),
				90, statRowY + 34, 20);

		switch (pendingKey) {
		case KEY_SOFT_RIGHT:
			subPage = 0;
			break;
		case KEY_SOFT_LEFT:
		case KEY_FIRE_ALT:
			switch (detailCursor) {
			case 0:
				subPage = 3;
				break;
			case 1:
				subPage = 5;
			}

			break;
		case KEY_RIGHT:
			switch (detailCursor) {
			case 0:
				detailCursor = 1;
				break;
			case 1:
				detailCursor = 0;
			}

			break;
		case KEY_LEFT:
			switch (detailCursor) {
			case 0:
				detailCursor = 1;
				break;
			case 1:
				detailCursor = 0;
			}

		}

		pendingKey = 8888;
	}

	/**
	 * A black placeholder page that only reads soft right. It returns to the detail page on the
	 * map, or to the command bar in battle.
	 */
	void drawSkillList(Graphics g) {
		setSmallFont(g);

		g.setColor(0);

		g.fillRect(0, 0, screenWidth, screenHeight);
		switch (pendingKey) {
		case KEY_SOFT_RIGHT:
			if (screenState == MODE_MAP)
				subPage = 1;
			else {
				stateStep = 1;
			}
		}

		pendingKey = 8888;
	}

	int skillIndex = 0;
	String itemMessage = "";
	String skillMessage = "";
	short itemCursor = 0;

	/**
	 * On the map, confirm applies the item to heroCursor at once. In battle it only moves to
	 * target choice (targetMode 2), and drawItemTurn applies it. Left moves forward and right back,
	 * both wrapping over the six slots.
	 */
	private void drawItemUse(Graphics g) {
		setSmallFont(g);

		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(240, 229, 209);

		g.fillRect(0, 0, screenWidth - 1, screenHeight - 1);
		g.setColor(156, 113, 68);

		// Shows the item in slot itemCursor and its count in a small box beside the name.
		drawTextBlock(itemNames[itemCounts[itemCursor][0]][0], g, 23, 8, 100,
				20, 3, 3, 0, textFont);
		drawTextBlock(new StringBuffer().append("").append(
				itemCounts[itemCursor][1]).toString(), g, 127, 8, 20, 20, 3, 3,
				0, textFont);

		g.setColor(156, 113, 68);
		g.fillArc(11, 12, 20, 8, 90, 180);
		g.fillArc(140, 12, 20, 8, 270, 180);

		drawTextBlock(itemNames[itemCounts[itemCursor][0]][1], g, 23, 46, 124,
				80, 3, 1, 0, textFont);

		g.setColor(117, 58, 0);
		g.fillRect(0, 191, 36, 16);
		g.fillRect(139, 191, 36, 16);

		g.setColor(240, 229, 209);
		g.fillRect(3, 193, 31, 12);
		g.fillRect(141, 193, 31, 12);

		g.setColor(0);

		g.drawString("确定", 5, 193, 20);

		g.drawString("返回", 143, 193, 20);

		drawTextBlock(itemMessage, g, 23, 146, 124, 30, 3, 3, 0, textFont);
		switch (pendingKey) {
		case KEY_SOFT_RIGHT:
			if (screenState == MODE_MAP) {
				subPage = 1;
				itemMessage = "";
			} else {
				stateStep = 1;
				itemMessage = "";
			}
			break;
		case KEY_SOFT_LEFT:
		case KEY_FIRE:
		case KEY_FIRE_ALT:
			// On the map, using an item needs a count above 0 and a stat that is neither full nor
			// at 9999 or more. Only then is it applied and one unit used.
			if (screenState == MODE_MAP)
				if (itemCounts[itemCursor][1] > 0) {
					switch (itemEffects[itemCounts[itemCursor][0]][0]) {
					case 0:
						if ((heroStats[heroCursor][2] != heroStats[heroCursor][4])
								&& (heroStats[heroCursor][2] < 9999)) {
							heroStats[heroCursor][2] = (short) Math.min(
									heroStats[heroCursor][2]
											+ itemEffects[itemCounts[itemCursor][0]][1],
									heroStats[heroCursor][4]);

							--itemCounts[itemCursor][1];
							itemMessage = "成功使用物品";
						} else {
							itemMessage = "血已满无需使用该物品";
						}

						break;
					case 1:
						if ((heroStats[heroCursor][2] != heroStats[heroCursor][4])
								&& (heroStats[heroCursor][2] < 9999)) {
							heroStats[heroCursor][2] = (short) Math
									.min(heroStats[heroCursor][4]
											* itemEffects[itemCounts[itemCursor][0]][1]
											/ 100 + heroStats[heroCursor][2],
											heroStats[heroCursor][4]);

							--itemCounts[itemCursor][1];
							itemMessage = "成功使用物品";
						} else {
							itemMessage = "血已满无需使用该物品";
						}

						break;
					case 2:
						if ((heroStats[heroCursor][3] != heroStats[heroCursor][5])
								&& (heroStats[heroCursor][3] < 9999)) {
							heroStats[heroCursor][3] = (short) Math.min(
									heroStats[heroCursor][3]
											+ itemEffects[itemCounts[itemCursor][0]][1],
									heroStats[heroCursor][5]);

							--itemCounts[itemCursor][1];
							itemMessage = "成功使用物品";
						} else {
							itemMessage = "魔法已满无需使用该物品";
						}

						break;
					case 3:
						if ((heroStats[heroCursor][3] != heroStats[heroCursor][5])
								&& (heroStats[heroCursor][3] < 9999)) {
							heroStats[heroCursor][3] = (short) Math
									.min(heroStats[heroCursor][5]
											* itemEffects[itemCounts[itemCursor][0]][1]
											/ 100 + heroStats[heroCursor][3],
											heroStats[heroCursor][5]);

							--itemCounts[itemCursor][1];
							itemMessage = "成功使用物品";
						} else {
							itemMessage = "魔法已满无需使用该物品";
						}

					}

				} else
					itemMessage = "沒有足够的物品";
			else if (itemCounts[itemCursor][1] > 0) {
				// In battle, confirm only opens hero target choice. drawItemTurn applies the item
				// once the actions play.
				targetMode = 2;
				skillMessage = "";
				stateStep = 6;
			} else {
				itemMessage = "沒有足夠的物品";
			}

			break;
		case KEY_RIGHT:
			if (itemCursor == 0) {
				itemCursor = 5;
				itemMessage = "";
			} else {
				--itemCursor;
				itemMessage = "";
			}
			break;
		case KEY_LEFT:
			if (itemCursor == 5) {
				itemCursor = 0;
				itemMessage = "";
			} else {
				++itemCursor;
				itemMessage = "";
			}
		}

		pendingKey = 8888;
	}

	/**
	 * Shows the skill in slot heroCursor * 3 + skillIndex, so heroCursor 1 with skillIndex 2 shows
	 * slot 5. On the map a healing skill is applied at once. In battle a skill opens hero targets
	 * for kinds 0 and 1, or enemy targets with the first living one selected for kind 2.
	 */
	private void drawMagicUse(Graphics g) {
		setSmallFont(g);

		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(240, 229, 209);
		g.fillRect(0, 0, screenWidth - 1, screenHeight - 1);

		g.setColor(156, 113, 68);

		// The skill id comes from column 1 of the slot.
		drawTextBlock(skillNames[skillSlots[(heroCursor * 3 + skillIndex)][1]][0],
				g, 23, 8, 124, 20, 3, 3, 0, textFont);
		drawTextBlock(skillNames[skillSlots[(heroCursor * 3 + skillIndex)][1]][1],
				g, 23, 46, 124, 80, 3, 3, 0, textFont);

		g.setColor(156, 113, 68);
		g.fillArc(11, 12, 20, 8, 90, 180);
		g.fillArc(140, 12, 20, 8, 270, 180);

		g.setColor(117, 58, 0);
		g.fillRect(0, 191, 36, 16);
		g.fillRect(139, 191, 36, 16);

		g.setColor(240, 229, 209);
		g.fillRect(3, 193, 31, 12);
		g.fillRect(141, 193, 31, 12);

		g.setColor(0);

		g.drawString("确定", 5, 193, 20);

		g.drawString("返回", 143, 193, 20);

		drawTextBlock(skillMessage, g, 23, 146, 124, 30, 3, 3, 0, textFont);
		switch (pendingKey) {
		case KEY_SOFT_RIGHT:
			if (screenState == MODE_MAP) {
				subPage = 1;
				skillMessage = "";
			} else {
				stateStep = 1;
				skillMessage = "";
			}
			break;
		case KEY_SOFT_LEFT:
		case KEY_FIRE_ALT:
			// The MP check subtracts the cost times hero 0's level from hero 0's MP: a cost of 10
			// at level 1 needs at least 10 MP.
			if (screenState == MODE_MAP)
				if (heroStats[0][3]
						- skillEffects[skillSlots[skillIndex][1]][2]
						* heroStats[0][1] >= 0) {
					switch (skillEffects[skillSlots[(heroCursor * 3 + skillIndex)][1]][0]) {
					case 0:
						if ((heroStats[heroCursor][2] != heroStats[heroCursor][4])
								&& (heroStats[heroCursor][2] < 9999)) {
							heroStats[0][2] = (short) Math
									.min(skillEffects[skillSlots[skillIndex][1]][1]
											* heroStats[0][1]
											+ heroStats[0][2],
											heroStats[0][4]);

							heroStats[0][3] -= skillEffects[skillSlots[skillIndex][1]][2]
									* heroStats[0][1];

							skillMessage = "使用魔法成功";
						} else {
							skillMessage = "血已满无需使用该物品";
						}

						break;
					case 1:
						if ((heroStats[heroCursor][3] != heroStats[heroCursor][5])
								&& (heroStats[heroCursor][3] < 9999)) {
							heroStats[0][3] = (short) Math
									.min(skillEffects[skillSlots[skillIndex][1]][1]
											* heroStats[0][1]
											+ heroStats[0][3],
											heroStats[0][5]);

							heroStats[0][3] -= (skillEffects[skillSlots[skillIndex][1]][2] * heroStats[0][1]);

							skillMessage = "使用魔法成功";
						} else {
							skillMessage = "魔法已满无需使用该物品";
						}

						break;
					case 2:
						skillMessage = "非状态下不能使用攻击性魔法";
					}

				} else
					skillMessage = "没有足够的魔法点数";
			else if (heroStats[0][3]
					- skillEffects[skillSlots[skillIndex][1]][2]
					* heroStats[0][1] >= 0) {
				// In battle the choice is only recorded later, by setAction in drawTargetMenu,
				// which passes skillIndex.
				switch (skillEffects[skillSlots[(heroCursor * 3 + skillIndex)][1]][0]) {
				case 0:
				case 1:
					targetMode = 2;
					if (targetMode == 1) {
						selectFirstTarget();
					}

					skillMessage = "";
					stateStep = 6;
					break;
				case 2:
					stateStep = 6;
					targetMode = 1;
					if (targetMode == 1) {
						selectFirstTarget();
					}

					skillMessage = "";
				}

			} else {
				skillMessage = "没有足够的魔法点数";
			}

			break;
		case KEY_RIGHT:
			// Right moves forward here, unlike the item page. Both directions wrap over three
			// slots.
			if (skillIndex == 2) {
				skillIndex = 0;
				skillMessage = "";
			} else {
				++skillIndex;
				skillMessage = "";
			}
			break;
		case KEY_LEFT:
			if (skillIndex == 0) {
				skillIndex = 2;
				skillMessage = "";
			} else {
				--skillIndex;
				skillMessage = "";
			}

		}

		pendingKey = 8888;
	}

	byte gameMenuCursor = 0;
	String[] gameMenuItems = { "继续游戏", "游戏帮助", "保存游戏", "读取游戏", "游戏设置", "返回选单" };

	/**
	 * Six entries 17 pixels apart from y 81. Up and down wrap. Confirm resumes walking (0), shows
	 * help (1), saves (2), loads (3), opens sound settings (4) or returns to the main menu (5).
	 */
	void drawGameMenuList(Graphics g) {
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(240, 229, 209);
		g.fillRect(0, 0, screenWidth, screenHeight);

		g.setColor(156, 113, 68);

		setSmallFont(g);
		rowIndex = 0;
		while (rowIndex < 6) {
			g.setColor(0);
			if (rowIndex == gameMenuCursor) {
				g.setColor(16711680);
			}
			g.drawString(gameMenuItems[rowIndex], 64, 81 + rowIndex * 17, 20);
			rowIndex += 1;
		}

		switch (pendingKey) {
		case KEY_SOFT_RIGHT:
			stateStep = 0;
			break;
		case KEY_DOWN:
			// (gameMenuCursor + 1) % 6 wraps 5 back to 0.
			gameMenuCursor = (byte) ((gameMenuCursor + 1) % 6);

			break;
		case KEY_UP:
			if (gameMenuCursor == 0)
				gameMenuCursor = 5;
			else
				--gameMenuCursor;

			break;
		case KEY_SOFT_LEFT:
		case KEY_FIRE_ALT:
			switch (gameMenuCursor) {
			case 0:
				stateStep = 0;
				break;
			case 1:
				stateStep = 5;
				break;
			case 2:
				// The menu stays open. The save notice is a dialog command, drawn over the map
				// while it is in progress.
				saveGame();
				break;
			case 3:
				if (loadGame() == 0)
					stateStep = 0;
				break;
			case 4:
				stateStep = 3;
				break;
			case 5:
				screenState = MODE_MENU;

				stateStep = 0;
			}

		}

		pendingKey = 8888;
	}

	/**
	 * Writes one record: map, x and y as three bytes, then 3 × 13 hero shorts, 6 × 2 inventory
	 * shorts and 200 flag shorts, 505 bytes in all. loadGame reads the same order, so any change
	 * here must be mirrored there. Errors are swallowed and no notice is queued.
	 */
	public void saveGame() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream output = new DataOutputStream(bytes);

			// Positions are stored as single bytes, so a tile position comes back from readByte
			// unchanged only within 0 to 127.
			output.writeByte(currentMap);
			output.writeByte(playerTileX);
			output.writeByte(playerTileY);

			// rowIndex and colIndex are shared fields, so no other routine that loops on them may
			// be called inside these loops.
			rowIndex = 0;
			while (rowIndex < 3) {
				colIndex = 0;
				while (colIndex < 13) {
					output.writeShort(heroStats[rowIndex][colIndex]);
					colIndex++;
				}
				rowIndex++;
			}

			rowIndex = 0;
			while (rowIndex < 6) {
				colIndex = 0;
				while (colIndex < 2) {
					output.writeShort(itemCounts[rowIndex][colIndex]);
					colIndex++;
				}
				rowIndex++;
			}

			rowIndex = 0;
			while (rowIndex < 200) {
				output.writeShort(flags[rowIndex]);
				rowIndex++;
			}

			// The array is taken before the streams are closed. ByteArrayOutputStream keeps its
			// contents after close in any case.
			byte[] payload = bytes.toByteArray();
			output.close();
			bytes.close();

			// The second argument creates the store if it is missing.
			RecordStore rs = RecordStore.openRecordStore("sunx_nirvana", true);

			// The first save adds a record, which gets id 1 in a new store. Later saves overwrite
			// record 1 in place.
			if (rs.getNumRecords() <= 0) {
				rs.addRecord(payload, 0, payload.length);
			} else {
				rs.setRecord(1, payload, 0, payload.length);
			}

			rs.closeRecordStore();

			payload = null;
			bytes = null;
			rs = null;

			System.gc();

			queueCommand(0, "保存成功", "-1", "", "");
		} catch (Exception e) {
		}
	}

	/**
	 * Reads record 1 in saveGame's order, overwriting heroes, inventory and flags right away, then
	 * queues a map load at the saved position. It returns 0 when no record exists and 1 when a
	 * load was queued. An exception also returns 1.
	 */
	public byte loadGame() {
		try {
			RecordStore rs = RecordStore.openRecordStore("sunx_nirvana", true);

			// The store is opened with create set to true, so a missing store becomes an empty one
			// and this returns 0.
			if (rs.getNumRecords() > 0) {
				byte[] payload = rs.getRecord(1);
				rs.closeRecordStore();
				ByteArrayInputStream bytes = new ByteArrayInputStream(payload);

				DataInputStream ins = new DataInputStream(bytes);
				// Signed bytes come back as written. A negative saved position makes the map load
				// fall back to its default spawn.
				savedMap = ins.readByte();
				savedX = ins.readByte();
				savedY = ins.readByte();

				rowIndex = 0;
				while (rowIndex < 3) {
					colIndex = 0;
					while (colIndex < 13) {
						heroStats[rowIndex][colIndex] = ins.readShort();
						colIndex++;
					}
					rowIndex++;
				}

				rowIndex = 0;
				while (rowIndex < 6) {
					colIndex = 0;
					while (colIndex < 2) {
						itemCounts[rowIndex][colIndex] = ins.readShort();
						colIndex++;
					}
					rowIndex++;
				}

				rowIndex = 0;
				while (rowIndex < 200) {
					flags[rowIndex] = ins.readShort();
					rowIndex++;
				}

				ins.close();
				bytes.close();
				payload = null;
				bytes = null;
				ins = null;

				System.gc();

				// The map change is deferred to drawCurrentState, which switches to MODE_LOAD when
				// it dispatches this command.
				queueCommand(1, new StringBuffer().append("").append(savedMap).toString(),
						new StringBuffer().append(savedX).append("").toString(),
						new StringBuffer().append(savedY).append("").toString(), "");
				return 1;
			}
			rs.closeRecordStore();
			rs = null;
			// The store stays on the device even when it is empty.
			return 0;
		} catch (Exception e) {
			return 1;
		}
	}

	/**
	 * Works out the visible tile window around the player, draws the tiles and then the hero, and
	 * adds the dialog box when a command with text is in progress.
	 */
	void drawMapView(Graphics g) {
		// The window starts one tile left of and above the screen, at -16 pixels, and is moved by
		// the step offset so the map scrolls under the fixed hero.
		drawX = (byte) (-moveOffsetX - 16);
		drawY = (byte) (-moveOffsetY - 16);
		viewOriginX = drawX;
		viewOriginY = drawY;

		// The window spans one extra tile on each side. With the player at (8, 8) it covers
		// columns 2 to 14 and rows 0 to 14.
		viewStartX = (short) (playerTileX - viewOffsetX - 1);

		viewStartY = (short) (playerTileY - viewOffsetY - 1);

		viewEndX = (short) (viewStartX + tileColumns + 2);

		viewEndY = (short) (viewStartY + tileRows + 2);

		drawMapTiles(g);
		drawPlayerSprite(g);
		// dialogText is compared by reference with "". drawDialogBox itself closes the dialog once
		// the text has been scrolled past.
		if ((pendingCommand > -1) && (dialogText != "") && (dialogText != null))
			drawDialogBox(g);
	}

	/**
	 * Draws the window row by row, clipping each cell to 16x16 and drawing the whole sheet offset
	 * so that only the wanted cell shows. Cells outside the map use outsideTileId, and negative
	 * ids become black squares.
	 */
	void drawMapTiles(Graphics g) {
		drawX = viewOriginX;
		drawY = viewOriginY;
		for (tileY = viewStartY; tileY < viewEndY; ++tileY) {
			for (tileX = viewStartX; tileX < viewEndX; ++tileX) {
				g.setClip(drawX, drawY, 16, 16);
				if ((tileX >= 0) && (tileY >= 0) && (tileX < mapWidth)
						&& (tileY < mapHeight)) {
					// With 8 tiles per row, tile 19 is row 2, column 3, so the sheet is drawn at
					// (drawX - 48, drawY - 32).
					tileRow = (groundLayer[tileX][tileY] / tilesPerRow);

					tileCol = (groundLayer[tileX][tileY] - tileRow
							* tilesPerRow);

					if (groundLayer[tileX][tileY] >= 0)
						g.drawImage(mapImage, drawX - (tileCol << 4), drawY
								- (tileRow << 4), 20);
					else {
						g.setColor(0);

						g.fillRect(drawX, drawY, 16, 16);
					}

					// The overlay sprite is 16x34 and is drawn 2 pixels left of and 14 pixels
					// above the cell, so it stands up into the row above.
					if (overlayLayer[tileX][tileY] >= 0) {
						drawClippedImage(g, drawX - 2, drawY - 14, npcImage,
								16 * overlayLayer[tileX][tileY], 0, 16, 34, 20);
					}
					drawX += 16;
				} else {
					// Computed once for each off-map cell in the window.
					outsideTile = outsideTileId();
					if (outsideTile >= 0) {
						tileRow = (outsideTile / tilesPerRow);

						tileCol = (outsideTile - tileRow * tilesPerRow);

						g.drawImage(mapImage, drawX - (tileCol << 4), drawY
								- (tileRow << 4), 20);
						drawX += 16;
					} else {
						g.setColor(0);

						g.fillRect(drawX, drawY, 16, 16);
						drawX += 16;
					}
				}
			}

			drawX = viewOriginX;
			drawY += 16;
		}
	}

	// A fill tile is picked per map but never returned, so tiles outside the map stay black
	byte outsideTileId() {
		int fillTile;

		switch (mapIndex) {
		case 1:
		case 2:
		case 4:
			fillTile = 30;
			break;
		case 3:
			fillTile = 76;
			break;
		}

		return -1;
	}

	/**
	 * Completes a step in progress, running the events and encounter roll when it lands, then
	 * reads direction and action keys while no step is under way.
	 */
	void updateMovement() {
		if (moveState == 2) {
			++stepCount;
			// The offset grows by 4 pixels per frame in the facing direction, and after 4 frames
			// the step covers one 16-pixel tile.
			switch (facing) {
			case 1:
				moveOffsetY += 4;
				break;
			case 2:
				moveOffsetY -= 4;
				break;
			case 3:
				moveOffsetX += 4;
				break;
			case 4:
				moveOffsetX -= 4;
			}

			// The tile position changes only now, so isWalkable and the events always see whole
			// tiles.
			if (stepCount >= 4) {
				stepCount = 0;
				moveState = 1;
				moveOffsetX = 0;
				switch (facing) {
				case 1:
					++playerTileY;
					moveOffsetY = 0;
					break;
				case 2:
					--playerTileY;
					moveOffsetY = 0;
					break;
				case 3:
					++playerTileX;
					moveOffsetX = 0;
					break;
				case 4:
					--playerTileX;
					moveOffsetX = 0;
				}

				// Scripts on the tile just entered run before the encounter roll. Both only queue
				// commands, so their order in the pool follows this call order.
				runEventScript(playerTileX, playerTileY);
				// Random encounter check after each completed step
				if (encounterTable[currentMap][0] > 0) {
					// A result of 0 or 1 out of the divisor leads to a second roll out of 3: 1
					// fields three copies of enemy [1], 2 fields three of enemy [2], and 0 gives
					// no battle. With a divisor of 20 a battle starts on about 1 step in 15.
					switch (randomBelow(encounterTable[currentMap][0])) {
					case 0:
					case 1:
						// Both encounter kinds use background 0.
						switch (randomBelow(3)) {
						case 1:
							queueCommand(
									3,
									new StringBuffer().append(
											encounterTable[currentMap][1]).append("").toString(),
									new StringBuffer().append(
											encounterTable[currentMap][1]).append("").toString(),
									new StringBuffer().append(
											encounterTable[currentMap][1]).append("").toString(),

									"0");

							break;
						case 2:
							queueCommand(
									3,
									new StringBuffer().append(
											encounterTable[currentMap][2]).append("").toString(),
									new StringBuffer().append(
											encounterTable[currentMap][2]).append("").toString(),
									new StringBuffer().append(
											encounterTable[currentMap][2]).append("").toString(),

									"0");
						}

					}

				}

			}

		}

		// Input is read only between steps. The hero turns to the pressed direction even when the
		// move is blocked.
		if (stepCount == 0)
			switch (pendingKey) {
			case KEY_RIGHT:
				if (isWalkable(playerTileX + 1, playerTileY)) {
					moveOffsetX = 0;
					moveState = 2;
				}
				// Direction keys are not cleared, so a held key keeps walking tile after tile
				// until it is released.
				facing = 3;
				break;
			case KEY_LEFT:
				if (isWalkable(playerTileX - 1, playerTileY)) {
					moveOffsetX = 0;
					moveState = 2;
				}
				facing = 4;
				break;
			case KEY_DOWN:
				if (isWalkable(playerTileX, playerTileY + 1)) {
					moveOffsetY = 0;
					moveState = 2;
				}
				facing = 1;
				break;
			case KEY_UP:
				if (isWalkable(playerTileX, playerTileY - 1)) {
					moveOffsetY = 0;
					moveState = 2;
				}
				facing = 2;
				break;
			// Fire runs the scripts of the tile the hero faces without moving. This is how talking
			// to a character on a blocked tile works.
			case KEY_FIRE:
			case KEY_FIRE_ALT:
				short nextX = playerTileX;
				short nextY = playerTileY;
				switch (facing) {
				case 1:
					++nextY;
					break;
				case 2:
					--nextY;
					break;
				case 3:
					++nextX;
					break;
				case 4:
					--nextX;
				}

				System.out.println(new StringBuffer().append("qiguai")
						.append(nextX).toString());
				System.out.println(new StringBuffer().append("qiguai")
						.append(nextY).toString());
				runEventScript(nextX, nextY);
				pendingKey = 8888;
			}
	}

	/**
	 * Only cells inside the map whose block value is exactly 0 can be entered.
	 */
	boolean isWalkable(int x, int y) {
		if ((x >= 0) && (x < mapWidth) && (y >= 0) && (y < mapHeight))
			return blockLayer[x][y] == 0;
		return false;
	}

	int heroScreenX;
	int heroScreenY;
	int heroShift;

	/**
	 * The hero stays at a fixed screen cell. Each facing owns a 48-pixel band of three 16-pixel
	 * frames: standing uses the first frame, and walking the second for stepCount 0 and 1 and the
	 * third for 2 and 3.
	 */
	void drawPlayerSprite(Graphics g) {
		// Shift binds looser than minus, so this is (tile - start - 1) * 16. With the window
		// starting at 2 for tile 8 that gives x 80, matching the cell drawn at -16 + 6 * 16.
		heroScreenX = playerTileX - viewStartX - 1 << 4;
		heroScreenY = (playerTileY - viewStartY - 1 << 4) - 14;
		g.setClip(heroScreenX, heroScreenY, 16, 35);

		// Facing 3 gives a shift of 96. A walking frame at stepCount 3 adds 32, which selects
		// sheet frame 8.
		heroShift = (facing - 1) * 16 * 3;
		switch (moveState) {
		case 1:
			g.drawImage(heroImage, heroScreenX - heroShift, heroScreenY, 20);

			break;
		case 2:
			// The clip set above limits the drawing to the one 16x35 frame.
			g.drawImage(heroImage, heroScreenX - heroShift
					- (stepCount < 2 ? 16 : 32), heroScreenY, 20);
		}
	}

	int dialogScroll;
	int speakerId;

	void drawWrappedText(Graphics g, String text, int x, int y, int start,
			int maxLines, int lineWidth) {
		String line = "";
		int lines = 0;
		int len = 0;
		for (int i = start; (i < text.length()) && (lines < maxLines); ++i) {
			if (text.charAt(i) != '\n')
				line = new StringBuffer().append(line).append(text.charAt(i))
						.toString();
			++len;
			// The last character always flushes, so a final partial line is drawn.
			if ((len >= lineWidth) || (text.charAt(i) == '\n')
					|| (i >= text.length() - 1)) {
				g.drawString(line, x, y + (lines << 4) + 2, 0);
				++lines;
				len = 0;
				line = "";
			}
		}
	}

	/**
	 * Indexes of scripts on the tile being checked, filled by collectTriggers, with -1 in unused
	 * entries.
	 */
	int[] triggerList = new int[10];
	/**
	 * Ends the search loop in runEventScript once a script has run. It is reset to false on
	 * return.
	 */
	boolean scriptFinished = false;
	/**
	 * Candidate script index carried between iterations of runEventScript.
	 */
	int scriptIndex = -1;

	/**
	 * Draws the 32-pixel dialog strip at y 170 with the speaker's portrait, two lines of text per
	 * page, and scrolling. Speaker 0 uses the hero image and 1 to 9 use npcImage frame speakerId -
	 * 1. Any other value shows no portrait.
	 */
	void drawDialogBox(Graphics g) {
		int lines = 2;
		int y = 170;
		int h = 32;
		int w = 176;
		int x = 44;
		g.setClip(0, 0, screenWidth, screenHeight);
		setSmallFont(g);

		g.setColor(240, 229, 209);
		g.fillRect(0, y, w, h);
		g.setColor(132, 97, 33);
		g.drawRect(0, y, w, h);
		g.drawLine(w - 2, y, w - 2, y + 2);
		g.drawLine(w - 2, y + h - 2, w - 2, y + h);
		g.drawLine(w - 2, y + 2, w, y + 2);
		g.drawLine(w - 2, y + h - 2, w, y + h - 2);

		g.setColor(0);
		g.drawLine(w - 4, y, w - 4, y + 2);
		g.drawLine(w - 4, y + h - 2, w - 4, y + h);
		g.drawLine(w - 4, y + 2, w - 3, y + 2);
		g.drawLine(w - 4, y + h - 2, w - 3, y + h - 2);

		g.drawLine(w - 2, y + 2, w - 2, y + 4);
		g.drawLine(w - 2, y + h - 4, w - 2, y + h - 2);
		g.drawLine(w - 2, y + 4, w - 1, y + 4);
		g.drawLine(w - 2, y + h - 4, w - 1, y + h - 4);

		// speakerId comes from arg2 of the dialog command, so "-1" gives a text-only box.
		switch (speakerId) {
		case 0:
			drawClippedImage(g, 0 + 9, y + 1, heroImage, 0, 0, 16, 35, 20);
			break;
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
			drawClippedImage(g, 0 + 9, y - 1, npcImage,
					16 * (speakerId - 1), 0, 16, 34, 20);
		}

		g.setClip(0, 0, screenWidth, screenHeight);
		int currentLine = 0;
		int chars = 0;
		int i;
		// Skip the lines already scrolled past
		for (i = 0; (i < dialogText.length())
				&& (currentLine / lines < dialogScroll); ++i) {
			++chars;
			if ((chars >= dialogLineWidth)
					|| (dialogText.charAt(i) == '\n')) {
				++currentLine;
				chars = 0;
			}
		}

		// Page n skips 2n lines. With 10-character lines and 25 characters, scroll 1 shows the
		// third line, and scroll 2 runs past the end and closes the box.
		if (i < dialogText.length())
			drawWrappedText(g, dialogText, x, y, i, lines, dialogLineWidth);
		else {
			// Closing frees pendingCommand, so the next queued command, such as a battle after a
			// dialog, dispatches on this frame.
			dialogScroll = 0;
			dialogText = "";
			pendingCommand = -1;
		}

		// Up goes back a page. Down and the fire keys go forward, and going past the end closes
		// the dialog.
		switch (pendingKey) {
		case KEY_UP:
			if (dialogScroll > 0)
				--dialogScroll;
			break;
		case KEY_DOWN:
		case KEY_FIRE:
		case KEY_FIRE_ALT:
			++dialogScroll;
		}

		pendingKey = 8888;
	}

	/**
	 * Fills the lowest free slot and marks it active. When all ten are busy the command is dropped
	 * without notice.
	 */
	void queueCommand(int type, String str1, String str2, String str3,
			String str4) {
		// Dispatch happens later in drawCurrentState. Queueing only records the strings.
		for (int i = 0; i < commands.length; ++i)
			if (commands[i].active == 0) {
				commands[i].type = type;
				commands[i].arg1 = str1;
				commands[i].arg2 = str2;
				commands[i].arg3 = str3;
				commands[i].arg4 = str4;
				commands[i].active = 1;
				handleEventType(type);
				break;
			}
	}

	/**
	 * A new dialog starts on its first page. This happens when it is queued, not when it is shown.
	 */
	void handleEventType(int type) {
		switch (type) {
		case 0:
			dialogScroll = 0;
		}
	}

	/**
	 * Lists, in script order, the indexes of scripts whose trigger tile is (x, y).
	 * Unused entries of triggerList stay -1, and at most ten matches fit.
	 */
	void collectTriggers(int x, int y) {
		// Entries are written from index 0 in script order, so a tile with more than ten scripts
		// would overrun triggerList.
		int count = 0;
		for (int i = 0; i < triggerList.length; ++i)
			triggerList[i] = -1;

		for (int i = 0; i < eventScriptCount; ++i) {
			if ((eventScripts[i] == null)
					|| (eventScripts[i].triggerX != x)
					|| (eventScripts[i].triggerY != y))
				continue;
			System.out.println(new StringBuffer().append("triger")
					.append(x).toString());
			System.out.println(new StringBuffer().append("triger")
					.append(y).toString());
			System.out.println(i);
			System.out.println(count);
			triggerList[count] = i;
			++count;
		}
	}

	/**
	 * With -1 it returns the last match. Otherwise it returns the match just before curIndex, or
	 * curIndex itself when curIndex is first. If curIndex requires a flag that is set, curIndex
	 * itself is returned. With triggerList [2, 3]: next(-1) = 3, next(3) = 2, next(2) = 2.
	 */
	int nextScriptIndex(int curIndex) {
		int nextIdx = -1;
		// Candidates are therefore tried from the last listed script back to the first.
		if (curIndex == -1) {
			for (int i = triggerList.length - 1; i >= 0; --i) {
				if (triggerList[i] < 0)
					continue;
				nextIdx = triggerList[i];
				break;
			}
		} else
			for (int i = triggerList.length - 1; i >= 0; --i) {
				if (triggerList[i] != curIndex)
					continue;
				// Returning curIndex unchanged tells runEventScript there is nothing earlier to
				// try.
				if (eventScripts[curIndex].requiredFlag != -1) {
					if (hasFlag(eventScripts[curIndex].requiredFlag)) {
						nextIdx = triggerList[i];
						break;
					}
					if (i - 1 >= 0) {
						nextIdx = triggerList[(i - 1)];
						break;
					}
					nextIdx = triggerList[i];
					break;
				}

				if (i - 1 >= 0) {
					nextIdx = triggerList[(i - 1)];
					break;
				}
				nextIdx = triggerList[i];

				break;
			}

		return nextIdx;
	}

	// A script with a required flag runs when the flag is set, or when it is missing if the condition is inverted
	private void runEventScript(int x, int y) {
		// Runs at most one script: the first candidate, from last to first, whose condition
		// passes. Its actions are queued and its id is recorded as a flag. A script whose required
		// flag is its own id, with the condition inverted, therefore runs only until its first run
		// records that id.
		collectTriggers(x, y);
		while (!(scriptFinished)) {
			System.out.println(new StringBuffer().append("item")
					.append(scriptIndex).toString());
			// scriptIndex is not reset on entry, so the search resumes from whatever index the
			// previous call left there.
			scriptIndex = nextScriptIndex(scriptIndex);
			System.out.println(scriptIndex);
			if (scriptIndex == -1)
				break;
			// A script without a required flag runs on every visit.
			if (eventScripts[scriptIndex].requiredFlag == -1) {
				applyScriptActions(scriptIndex);
				addFlag(eventScripts[scriptIndex].id);
				scriptIndex = -1;
				scriptFinished = true;
				continue;
			}
			// When the flag is set, a normal script runs and an inverted one is passed over.
			if (hasFlag(eventScripts[scriptIndex].requiredFlag)) {
				if (eventScripts[scriptIndex].conditionInverted == 0) {
					applyScriptActions(scriptIndex);
					addFlag(eventScripts[scriptIndex].id);
					scriptIndex = -1;
					scriptFinished = true;
					continue;
				}
				System.out.println(new StringBuffer().append("zhi xing")
						.append(x).toString());
				System.out.println(new StringBuffer().append("zhi xing")
						.append(scriptIndex).toString());
				// x is reused here to hold the next index.
				x = nextScriptIndex(scriptIndex);
				System.out.println(new StringBuffer()
						.append("zhi xing de").append(x).toString());
				System.out.println(new StringBuffer()
						.append("zhi xing de").append(scriptIndex)
						.toString());
				// x is computed here only to test whether an earlier entry exists. On continue,
				// the loop head recomputes that step from scriptIndex.
				if (x != scriptIndex)
					continue;
				scriptIndex = -1;
			} else {
				// When the flag is missing, an inverted script runs and a normal one is passed
				// over.
				if (eventScripts[scriptIndex].conditionInverted != 0) {
					applyScriptActions(scriptIndex);
					addFlag(eventScripts[scriptIndex].id);
					scriptIndex = -1;
					scriptFinished = true;
					continue;
				}
				x = nextScriptIndex(scriptIndex);
				if (x != scriptIndex)
					continue;
			}
			// Reached when there is no earlier candidate, and ends the search without running
			// anything.
			break;
		}

		// Reset so the next tile check can run a script.
		scriptFinished = false;
	}

	/**
	 * Queues, in this order, up to five dialog lines, three layer edits per tile change, at most
	 * one battle, a teleport and item grants. The pool has ten slots: map 0's opening script uses
	 * exactly ten (4 dialogs + 2 × 3 edits). Since slots dispatch in order, dialogs show before
	 * the battle or teleport.
	 */
	private void applyScriptActions(int scriptIdx) {
		// A null line marks an unused dialog entry.
		for (int i = 0; i < 5; ++i) {
			if (eventScripts[scriptIdx].dialogLines[i] != null) {
				queueCommand(
						0,
						eventScripts[scriptIdx].dialogLines[i],
						new StringBuffer().append(
								eventScripts[scriptIdx].dialogSpeakers[i]).append("").toString(),
						"", "");
			}

		}

		// Column 1 is x and column 2 is y, with the ground, overlay and block values in columns 0,
		// 3 and 4.
		for (int i = 0; i < eventScripts[scriptIdx].tileChangeCount; ++i) {
			queueCommand(
					2,
					"0",
					new StringBuffer()
							.append(eventScripts[scriptIdx].tileChanges[i][1])
							.append("").toString(),
					new StringBuffer()
							.append(eventScripts[scriptIdx].tileChanges[i][2])
							.append("").toString(),
					new StringBuffer()
							.append(eventScripts[scriptIdx].tileChanges[i][0])
							.append("").toString());
			queueCommand(
					2,
					"1",
					new StringBuffer()
							.append(eventScripts[scriptIdx].tileChanges[i][1])
							.append("").toString(),
					new StringBuffer()
							.append(eventScripts[scriptIdx].tileChanges[i][2])
							.append("").toString(),
					new StringBuffer()
							.append(eventScripts[scriptIdx].tileChanges[i][3])
							.append("").toString());
			queueCommand(
					2,
					"2",
					new StringBuffer()
							.append(eventScripts[scriptIdx].tileChanges[i][1])
							.append("").toString(),
					new StringBuffer()
							.append(eventScripts[scriptIdx].tileChanges[i][2])
							.append("").toString(),
					new StringBuffer()
							.append(eventScripts[scriptIdx].tileChanges[i][4])
							.append("").toString());
		}

		// One battle is queued if any of the first three setup entries is set. Its four arguments
		// are always entries 0 to 3.
		for (int i = 0; i < 3; ++i) {
			if (eventScripts[scriptIdx].battleSetup[i] != -1) {
				queueCommand(
						3,
						new StringBuffer().append(
								eventScripts[scriptIdx].battleSetup[0]).append("").toString(),
						new StringBuffer().append(
								eventScripts[scriptIdx].battleSetup[1]).append("").toString(),
						new StringBuffer().append(
								eventScripts[scriptIdx].battleSetup[2]).append("").toString(),
						new StringBuffer().append(
								eventScripts[scriptIdx].battleSetup[3]).append("").toString());

				break;
			}
		}

		// A targetMap of -1 means the script does not teleport.
		if (eventScripts[scriptIdx].targetMap != -1) {
			queueCommand(
					1,
					new StringBuffer().append(
							eventScripts[scriptIdx].targetMap).append("").toString(),
					new StringBuffer().append(
							eventScripts[scriptIdx].targetX).append("").toString(),
					new StringBuffer().append(
							eventScripts[scriptIdx].targetY).append("").toString(),

					"");
		}

		// Only the first five grant entries are checked, and only positive amounts are queued.
		rowIndex = 0;
		while (rowIndex < 5) {
			if (eventScripts[scriptIdx].itemAmounts[rowIndex] > 0) {
				queueCommand(
						4,
						new StringBuffer().append(
								eventScripts[scriptIdx].itemIds[rowIndex]).append("").toString(),
						new StringBuffer().append(
								eventScripts[scriptIdx].itemAmounts[rowIndex]).append("").toString(),
						"", "");
			}
			rowIndex++;
		}
	}

	/**
	 * Asks for the system font each call instead of reusing textFont, which has the same
	 * specification.
	 */
	void setSmallFont(Graphics g) {
		g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
	}

	/**
	 * Shows long text in pages of 13 lines counted by '\n', with lines up to 1000 characters, so
	 * lines break only at newlines. It returns 1 and resets the page when soft right is pressed,
	 * and 0 otherwise.
	 */
	byte drawTextPage(Graphics g, String content) {
		g.setClip(0, 0, screenWidth, screenHeight);
		g.setColor(242, 233, 192);
		g.fillRect(0, 0, screenWidth, screenHeight);

		g.setColor(0);
		drawFrameBox(g, 0, 0, screenWidth - 1, screenHeight - 1);

		int linesPerPage = 13;
		int startY = 2;
		int startX = 5;
		g.setClip(0, 0, screenWidth, screenHeight);
		setSmallFont(g);
		int lineIdx = 0;
		int i;
		// Skips the first 13 * dialogPage lines by counting newlines.
		for (i = 0; (i < content.length())
				&& (lineIdx / linesPerPage < dialogPage); ++i) {
			if (content.charAt(i) == '\n') {
				++lineIdx;
			}
		}

		// If the page starts past the end, the page number steps back, and the earlier page is
		// drawn on the next frame.
		if (i < content.length())
			drawWrappedText(g, content, startX, startY, i, linesPerPage, 1000);
		else
			--dialogPage;
		// Down and confirm advance only while text remains, and up stops at page 0. dialogPage is
		// shared by every page viewer and reset on exit.
		switch (pendingKey) {
		case KEY_SOFT_RIGHT:
			pendingKey = 8888;
			dialogPage = 0;
			return 1;
		case KEY_UP:
			if (dialogPage > 0)
				--dialogPage;
			break;
		case KEY_DOWN:
		case KEY_SOFT_LEFT:
		case KEY_FIRE_ALT:
			if (i < content.length())
				++dialogPage;
		}

		pendingKey = 8888;

		g.setColor(117, 58, 0);
		g.drawRect(150, 194, 25, 14);
		g.setColor(240, 229, 209);
		g.fillRect(151, 195, 24, 13);
		g.setColor(0);

		setSmallFont(g);

		g.drawString("返回", 151, 195, 20);
		return 0;
	}

	int dialogPage = 0;

	/**
	 * Draws the outline plus a 2x2 square on each corner. As with every MIDP drawRect, the frame
	 * spans w + 1 by h + 1 pixels.
	 */
	void drawFrameBox(Graphics g, int x, int y, int w, int h) {
		g.drawRect(x, y, w, h);

		g.drawRect(x, y, 2, 2);

		g.drawRect(x + w - 2, y, 2, 2);

		g.drawRect(x, y + h - 2, 2, 2);

		g.drawRect(x + w - 2, y + h - 2, 2, 2);
	}

	/**
	 * Draws a framed box, then lays out text one character at a time, wrapping when the next
	 * character would reach the right edge. Drawing stops when a wrapped line would pass the
	 * bottom. A tab advances by two space widths, and '\n' starts a new line without the bottom
	 * check.
	 */
	void drawTextBlock(String text, Graphics g, int x, int y, int w, int h,
			int padX, int padY, int color, Font font) {
		g.setColor(156, 113, 68);
		drawFrameBox(g, x, y, w, h);
		g.setColor(color);
		int textLen = text.length();
		int i = 0;
		int curX = x + padX;
		int curY = y + padY;
		int lineH = font.getHeight();
		// Characters are measured with the given font but drawn with the Graphics' current font.
		// Callers set both to the small system font.
		while (i < textLen) {
			char ch = text.charAt(i);
			if (ch == '\n') {
				curX = x + padX;
				curY += lineH;
				++i;
			} else {
				if (ch == '\t') {
					curX += font.charWidth(' ') * 2;
					++i;
					continue;
				}

				// The test is strict, so a character that would end exactly at x + w is moved to
				// the next line.
				if (curX + font.charWidth(ch) < x + w) {
					g.drawChar(ch, curX, curY, 20);
					++i;
					curX += font.charWidth(ch);
				} else {
					// A new line is allowed only while curY plus twice the baseline position stays
					// above y + h.
					if (curY + 2 * font.getBaselinePosition() >= y + h)
						break;
					curY += lineH;
					int nextX = x + padX;
					g.drawChar(ch, nextX, curY, 20);
					++i;
					curX = nextX + font.charWidth(ch);
				}
			}
		}
	}

	/**
	 * Builds a scalable frame from frameImage: 1-pixel-wide slices repeated along the four edges,
	 * then four 10x10 corners taken from (0,0), (38,0), (0,38) and (38,38) of the sheet.
	 */
	void drawCornerFrame(Graphics g, int x, int y, int w, int h) {
		for (int i = 0; i < w; ++i) {
			drawClippedImage(g, x + i, y, frameImage, 10, 0, 1, 4, 20);
			drawClippedImage(g, x + i, y + h - 4, frameImage, 10, 0, 1, 4, 20);
		}
		for (int i = 0; i < h; ++i) {
			drawClippedImage(g, x, y + i, frameImage, 0, 10, 4, 1, 20);
			drawClippedImage(g, x + w - 4, y + i, frameImage, 0, 10, 4, 1, 20);
		}

		drawClippedImage(g, x, y, frameImage, 0, 0, 10, 10, 20);
		drawClippedImage(g, x + w - 10, y, frameImage, 38, 0, 10, 10, 20);
		drawClippedImage(g, x, y + h - 10, frameImage, 0, 38, 10, 10, 20);
		drawClippedImage(g, x + w - 10, y + h - 10, frameImage, 38, 38, 10, 10,
				20);
	}

	/**
	 * Draws the (sx, sy, sw, sh) region of img by clipping to the destination and drawing the
	 * whole image offset by (sx, sy). The anchor values are MIDP sums: 20 TOP|LEFT, 17
	 * TOP|HCENTER, 24 TOP|RIGHT, 36 BOTTOM|LEFT, 33 BOTTOM|HCENTER, 40 BOTTOM|RIGHT, 6
	 * VCENTER|LEFT, 3 VCENTER|HCENTER, 10 VCENTER|RIGHT. Any other anchor draws nothing.
	 */
	public static void drawClippedImage(Graphics g, int dx, int dy,
			Image img, int sx, int sy, int sw, int sh, int anchor) {
		int[] pos = new int[4];
		pos[0] = g.getClipX();
		pos[1] = g.getClipY();
		pos[2] = g.getClipWidth();
		pos[3] = g.getClipHeight();
		// setClip replaces the caller's clip instead of intersecting with it, so an outer clip
		// does not limit this drawing. The saved clip is restored afterwards.
		switch (anchor) {
		case 36:
			g.setClip(dx, dy - sh, sw, sh);

			g.drawImage(img, dx - sx, dy - sy - sh, 20);
			break;
		case 33:
			g.setClip(dx - sw / 2, dy - sh, sw, sh);

			g.drawImage(img, dx - sx - sw / 2, dy - sy - sh, 20);
			break;
		case 40:
			g.setClip(dx - sw, dy - sh, sw, sh);

			g.drawImage(img, dx - sx - sw, dy - sy - sh, 20);
			break;
		case 6:
			g.setClip(dx, dy - sh / 2, sw, sh);

			g.drawImage(img, dx - sx, dy - sy - sh / 2, 20);
			break;
		case 3:
			g.setClip(dx - sw / 2, dy - sh / 2, sw, sh);

			g.drawImage(img, dx - sx - sw / 2, dy - sy - sh / 2, 20);
			break;
		case 10:
			g.setClip(dx - sw, dy - sh / 2, sw, sh);

			g.drawImage(img, dx - sx - sw, dy - sy - sh / 2, 20);
			break;
		case 20:
			g.setClip(dx, dy, sw, sh);

			g.drawImage(img, dx - sx, dy - sy, 20);
			break;
		case 17:
			g.setClip(dx - sw / 2, dy, sw, sh);

			g.drawImage(img, dx - sx - sw / 2, dy - sy, 20);
			break;
		case 24:
			g.setClip(dx - sw, dy, sw, sh);

			g.drawImage(img, dx - sx - sw, dy - sy, 20);
			break;
		}
		// The caller's clip comes back whichever anchor branch ran.
		g.setClip(pos[0], pos[1], pos[2], pos[3]);
	}

	/**
	 * Stores the raw key code. The next paint acts on it through the handler of the current
	 * screen.
	 */
	public void keyPressed(int key) {
		this.pendingKey = key;
	}

	/**
	 * Any release clears the pending key, so a press that is released before the next frame is
	 * never seen.
	 */
	public void keyReleased(int key) {
		pendingKey = 8888;
	}
}
