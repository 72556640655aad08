/*
 * One new game continues across the three tests: a leaves the first item's count at 2, which b's
 * capped gain starts from, and c queues dialogs straight into GameScreen's command slots.
 */
import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The party screen on the map, and the item gains and dialogs that go through the command slots. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PartyTest extends GameDriver {
	@Test
	public void a_partyScreenUsesItemsAndRefusesAttackSkills() {
		newGame();
		// The right soft key opens the party screen, and the left soft key moves through its pages
		// and uses the item on the item page.
		press(-7);
		assertEquals(2, screen.stateStep);
		assertEquals(0, screen.subPage);
		press(-6);
		assertEquals(1, screen.subPage);
		press(-6);
		assertEquals(3, screen.subPage);

		// At full HP the item is refused and kept.
		press(-6);
		assertEquals("血已满无需使用该物品", screen.itemMessage);
		assertEquals(3, screen.itemCounts[0][1]);
		screen.heroStats[0][2] = 250;
		press(-6);
		assertEquals("成功使用物品", screen.itemMessage);
		assertEquals(270, screen.heroStats[0][2]);
		assertEquals(2, screen.itemCounts[0][1]);

		press(-7);
		assertEquals(1, screen.subPage);
		press(-4);
		press(-6);
		assertEquals(5, screen.subPage);
		// Right twice reaches an attack skill, which is refused outside battle, leaving MP
		// unchanged.
		press(-4);
		press(-4);
		press(-6);
		assertEquals("非状态下不能使用攻击性魔法", screen.skillMessage);
		assertEquals(100, screen.heroStats[0][3]);

		press(-7);
		press(-7);
		press(-7);
		onMap(0);
	}

	@Test
	public void b_itemGainsAreCappedAt99WithANotice() {
		// Item 1 goes from 3 to 8, and a gain under the cap shows no dialog.
		screen.queueCommand(4, "1", "5", "", "");
		waitFor("the gain", () -> screen.itemCounts[1][1] == 8);
		frames(2);
		assertFalse(dialogOpen());
		// 2 + 98 = 100 is more than 99, so the count stops at 99 and a notice opens.
		screen.queueCommand(4, "0", "98", "", "");
		assertEquals("物品数量不能超过99顆\n", readDialogs());
		assertEquals(99, screen.itemCounts[0][1]);
	}

	@Test
	public void c_commandsRunFromTheLowestSlotAndTheEleventhIsDropped() {
		screen.queueCommand(0, "first", "-1", "", "");
		waitFor("the first dialog", () -> "first".equals(screen.dialogText));
		// The open dialog holds the dispatch, and its slot is free again.
		StringBuffer expected = new StringBuffer("first\n");
		for (int i = 0; i <= 10; ++i) {
			screen.queueCommand(0, "line " + i, "-1", "", "");
			if (i < 10)
				expected.append("line " + i + "\n");
		}
		assertEquals(expected.toString(), readDialogs());
	}
}
