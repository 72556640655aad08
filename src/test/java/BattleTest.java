/*
 * The tests run in name order on one shared screen, each starting where the last stopped: b and c
 * roll random battles near the dragon's tile on map 3, and d loses the battle c leaves open. Fire
 * (-5) chooses the shown command and right (-4) moves the command cursor. Fire is held while
 * stateStep is 6 so the round goes on to the next choice at step 1.
 */
import static org.junit.Assert.*;

import java.util.Random;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The dragon on map 3, random battles there, skills and items in battle, a lost battle and who
 * attacks in a round.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest extends GameDriver {
	static void waitForCommandChoice() {
		waitFor("the command choice", () -> screen.screenState == GameScreen.MODE_BATTLE && screen.stateStep == 1);
	}

	/** Attacks with every round until the battle ends. */
	static void winBattle() {
		while (screen.screenState == GameScreen.MODE_BATTLE) {
			waitFor("a choice or the end", () -> screen.screenState != GameScreen.MODE_BATTLE || screen.stateStep == 1);
			if (screen.screenState != GameScreen.MODE_BATTLE)
				break;
			press(-5);
			hold(-5, () -> screen.stateStep != 6);
			waitFor("the round to end", () -> screen.screenState != GameScreen.MODE_BATTLE || screen.stateStep == 1);
		}
	}

	@Test
	public void a_scriptedBattleWonGivesExperience() {
		newGame();
		loadMap(3, 11, 21);
		// From (11,21) the dragon's tile (12,21) lies to the right, so the hero turns to face 3
		// before fire talks to it.
		hold(-4, () -> screen.facing == 3);
		press(-5);
		assertEquals("恶龙休得伤人\n", readDialogs());
		waitForCommandChoice();
		assertEquals(3, screen.enemyCount);
		assertEquals(1, screen.battleBackground);
		// A stronger hero, so that each enemy falls to one blow.
		screen.heroStats[0][6] = 200;
		winBattle();
		assertTrue(readDialogs().startsWith("战斗结束，获得90点经验值,"));
		onMap(3);
		// One win's 90 points leave the hero at level 1, and b's second win brings the level-up.
		assertEquals(90, screen.heroStats[0][9]);
		assertEquals(1, screen.heroStats[0][1]);
		assertEquals(-1, screen.overlayLayer[12][21]);
		assertEquals(0, screen.blockLayer[12][21]);
	}

	@Test
	public void b_randomBattleWonLevelsUp() {
		// A seed whose first step rolls a battle.
		screen.random = new Random(5);
		step(-3, 10, 21);
		waitForCommandChoice();
		assertEquals(0, screen.battleBackground);
		winBattle();
		assertEquals("战斗结束，获得90点经验值,和1顆潭烟溶络膏\n南宫侠现在是2级\n", readDialogs());
		onMap(3);
		// The second 90 points make level 2 and reset experience to 0, and HP [0][2] ends equal to
		// [0][4] at 350.
		assertEquals(2, screen.heroStats[0][1]);
		assertEquals(0, screen.heroStats[0][9]);
		assertEquals(350, screen.heroStats[0][4]);
		assertEquals(350, screen.heroStats[0][2]);
		assertEquals(150, screen.heroStats[0][3]);
		assertEquals(215, screen.heroStats[0][6]);
	}

	@Test
	public void c_healingSkillAndItemInBattle() {
		screen.random = new Random(5);
		step(-4, 11, 21);
		waitForCommandChoice();
		screen.heroStats[0][2] = 100;
		// actionType 1 is the skill command: fire opens the skill list at step 5, and the left
		// soft key (-6) picks the skill.
		hold(-4, () -> screen.actionType == 1);
		press(-5);
		assertEquals(5, screen.stateStep);
		press(-6);
		assertEquals(6, screen.stateStep);
		hold(-5, () -> screen.stateStep != 6);
		waitForCommandChoice();
		// Level 2 heals 40 for 20 MP; then three enemies hit for 15 each.
		assertEquals(100 + 40 - 45, screen.heroStats[0][2]);
		assertEquals(150 - 20, screen.heroStats[0][3]);

		// actionType 2 opens the item list at step 4, and fire uses the first item, which heals
		// 20: 95 + 20 - 45 = 70.
		hold(-4, () -> screen.actionType == 2);
		press(-5);
		assertEquals(4, screen.stateStep);
		press(-5);
		hold(-5, () -> screen.stateStep != 6);
		waitForCommandChoice();
		assertEquals(95 + 20 - 45, screen.heroStats[0][2]);
		assertEquals(2, screen.itemCounts[0][1]);
	}

	@Test
	public void d_heroBelowZeroHpEndsInMainMenu() {
		screen.heroStats[0][2] = 1;
		press(-5);
		hold(-5, () -> screen.stateStep != 6);
		waitFor("the main menu", () -> screen.screenState == GameScreen.MODE_MENU && screen.stateStep == 0);
		assertTrue(screen.heroStats[0][2] < 0);
	}

	/** Attacks the first living enemy, then waits through the enemies' turn. */
	static int attackRound(int attack) {
		screen.heroStats[0][6] = (short) attack;
		press(-5);
		hold(-5, () -> screen.stateStep != 6);
		waitForCommandChoice();
		return screen.heroStats[0][2];
	}

	@Test
	public void e_everyLivingEnemyAttacksAndFallenOnesDoNot() {
		newGame();
		loadMap(1, 5, 23);
		screen.random = new Random(5);
		// Up from (5,23); with seed 5 this step starts a battle.
		step(-1, 5, 22);
		waitForCommandChoice();
		// Three enemies of 60 HP that hit for 10 each; the hero has 300 HP.
		assertEquals(280, attackRound(70));
		assertEquals(260, attackRound(0));
		assertEquals(250, attackRound(70));
	}
}
