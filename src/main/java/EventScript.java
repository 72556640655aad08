/**
 * A map script, run when the player steps on or faces (triggerX, triggerY). requiredFlag -1
 * means no condition; with conditionInverted 1 the script runs while the flag is missing. Unused
 * dialog lines stay null, and a -1 in battleSetup or targetMap means no battle or no teleport.
 */
public class EventScript {
	public int id;
	public int triggerX;
	public int triggerY;
	public int requiredFlag = -1;
	public int conditionInverted = 0;
	public String[] dialogLines = new String[5];
	/**
	 * Speaker of the dialog line at the same index; addDialog writes both together.
	 */
	public int[] dialogSpeakers = new int[5];
	// Columns: ground value, x, y, overlay value, block value
	public int[][] tileChanges = new int[5][5];
	/**
	 * Rows below this count are live, and addTileChange writes row tileChangeCount and then raises
	 * it, so the changes keep call order.
	 */
	public int tileChangeCount = 0;
	// Three enemy template ids and the battle background
	public int[] battleSetup = { -1, -1, -1, -1 };
	public int targetMap = -1;
	public int targetX;
	public int targetY;
	public int[] itemIds = new int[5];
	public int[] itemAmounts = new int[5];

	/**
	 * Fills the first null line, so lines play in the order they were added; once all five hold
	 * text, further calls change nothing.
	 */
	public void addDialog(String text, int speaker) {
		for (int i = 0; i < dialogLines.length; ++i)
			if (dialogLines[i] == null) {
				dialogLines[i] = text;
				dialogSpeakers[i] = speaker;
				break;
			}
	}

	public void setRequiredFlag(int flag) {
		requiredFlag = flag;
	}

	/**
	 * Takes the values in the column order of tileChanges, with the position in the middle rather
	 * than first.
	 */
	public void addTileChange(int ground, int x, int y, int overlay, int block) {
		tileChanges[tileChangeCount][0] = ground;
		tileChanges[tileChangeCount][1] = x;
		tileChanges[tileChangeCount][2] = y;
		tileChanges[tileChangeCount][3] = overlay;
		tileChanges[tileChangeCount][4] = block;
		++tileChangeCount;
	}

	/**
	 * Map 0 is a valid target; only -1 leaves the script without a teleport.
	 */
	public void setTeleport(int map, int x, int y) {
		targetMap = map;
		targetX = x;
		targetY = y;
	}

	/**
	 * The first three values are enemy template ids and the fourth is the background.
	 */
	public void setBattle(int enemy1, int enemy2, int enemy3, int background) {
		battleSetup[0] = enemy1;
		battleSetup[1] = enemy2;
		battleSetup[2] = enemy3;
		battleSetup[3] = background;
	}
}
