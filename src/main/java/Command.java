/**
 * One of GameScreen's ten command slots. active is 1 while the slot waits to run and 0 when free;
 * type is 0 dialog, 1 map load, 2 tile edit, 3 battle or 4 item gain, with its arguments as
 * strings.
 */
public class Command {
	public int active = 0;
	public int type;
	/**
	 * A dialog passes its text in arg1, and map loads and item gains pass their numbers as decimal
	 * strings.
	 */
	public String arg1;
	public String arg2;
	public String arg3;
	public String arg4;
}
