/*
 * The tests run in name order on one shared screen, each from where the last stopped: b walks from
 * the start (8,8) up to face the master at (8,3), c talks to him, d walks through his cleared tile
 * to the door into map 1, and e walks back to map 0.
 */
import static org.junit.Assert.*;

import java.util.Random;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A new game on map 0: walking, the talk with the master, the door, and the story scripts. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapTest extends GameDriver {
	@Test
	public void a_newGameOpensMap0() {
		newGame();
		assertEquals(8, screen.playerTileX);
		assertEquals(8, screen.playerTileY);
		assertEquals(9, screen.mapWidth);
		assertEquals(16, screen.mapHeight);
	}

	@Test
	public void b_arrowsWalkOneTileAndStopAtEdgesAndBlocks() {
		// (8,8) is on the map's right edge: the player turns right but stays.
		hold(-4, () -> screen.facing == 3);
		frames(6);
		assertEquals(8, screen.playerTileX);
		assertEquals(1, screen.moveState);
		step(-1, 8, 7);
		frames(6);
		assertEquals("one tile a press", 7, screen.playerTileY);
		step(-1, 8, 6);
		step(-1, 8, 5);
		step(-1, 8, 4);
		step(-3, 7, 4);
		step(-4, 8, 4);
		// The master blocks (8,3).
		hold(-1, () -> screen.facing == 2);
		frames(6);
		assertEquals(4, screen.playerTileY);
	}

	@Test
	public void c_talkWithMasterRunsHisScriptOnce() {
		// Layers are indexed [x][y]; the master's tile blocks movement and carries an overlay.
		assertEquals(1, screen.blockLayer[8][3]);
		assertEquals(1, screen.overlayLayer[8][3]);
		press(-5);
		assertEquals("云垂子，你来仙云岛已经三年了吧\n是的师父不多不少正三年\n"
				+ "嗯，也应该去历练下了,你一直往北走，那里有座塔，里面有只玉灵龙，你去帮师傅捉来\n"
				+ "嘻嘻，我也可以看看我自创的流云剑式的威力了\n", readDialogs());
		// The script's tile changes follow its dialog, and (8,2) opening shows they have run.
		waitFor("the tile changes", () -> screen.blockLayer[8][2] == 0);
		assertEquals(0, screen.blockLayer[8][3]);
		assertEquals(-1, screen.overlayLayer[8][3]);
		assertEquals(22, screen.groundLayer[8][3]);
		assertTrue(screen.hasFlag(11));
		// Flag 11 is now set, so fire toward the same tile starts nothing.
		press(-5);
		frames(3);
		assertFalse("the talk runs once", dialogOpen());
		assertEquals(-1, screen.pendingCommand);
	}

	@Test
	public void d_doorLoadsMap1() {
		step(-1, 8, 3);
		step(-1, 8, 2);
		step(-1, 8, 1);
		// Stepping up from (8,1) onto the door loads map 1 at (5,23).
		hold(-1, () -> screen.moveState == 2);
		onMap(1);
		assertEquals(5, screen.playerTileX);
		assertEquals(23, screen.playerTileY);
	}

	@Test
	public void e_tileChangesOfRunScriptsReplayAfterLoad() {
		// A seed whose first rolls start no random battle on map 1.
		screen.random = new Random(117);
		step(-1, 5, 22);
		// Down from (5,22) leads back to map 0 at (8,0).
		hold(-2, () -> screen.moveState == 2);
		onMap(0);
		assertEquals(8, screen.playerTileX);
		assertEquals(0, screen.playerTileY);
		// After the load, the scripts whose flags are set apply their tile changes again.
		waitFor("the replayed changes", () -> screen.blockLayer[8][2] == 0);
		assertEquals(0, screen.blockLayer[8][3]);
		assertEquals(-1, screen.overlayLayer[8][3]);
		// The sister's script has not run: her door stays shut.
		assertEquals(1, screen.blockLayer[7][14]);
		assertEquals(1, screen.blockLayer[7][15]);
	}

	@Test
	public void f_laterStoryScriptsOnATileRunFirstOnceTheirFlagIsSet() {
		String[] firstLines = { "皇上祭天的宝物“天师圣剑”被盗。", "干的好，现在去取天马血",
				"天师派的巢穴建于幽北之南的塔林里，为师就用法力送你过去" };
		int[] nextMaps = { 6, 7, 8 };
		// Flags 72 and then 82 are added and kept, and each time fire at (10,12) on map 5 runs the
		// newest story script, which teleports to map 6, 7 or 8.
		for (int stage = 0; stage < 3; ++stage) {
			if (stage == 1)
				screen.addFlag(72);
			if (stage == 2)
				screen.addFlag(82);
			loadMap(5, 10, 12);
			press(-5);
			assertTrue(readDialogs().startsWith(firstLines[stage]));
			onMap(nextMaps[stage]);
		}
	}
}
