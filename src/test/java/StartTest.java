/*
 * Loads the game to the main menu and checks its rows and soft-key labels.
 */
import org.junit.Test;

public class StartTest {
	@Test
	public void loadsToTheMainMenu() throws Throwable {
		Phone.run(StartTest.class, "mainMenu");
	}

	public static void mainMenu() {
		Play.reach(0);
		Play.check(GameCanvas.gameState == 3, "menus shown");
		// currentMenu holds four entries per row with the label string id first, so 7 * 4 entries
		// means a title and six rows.
		Play.check(GameCanvas.currentMenu.length == 7 * 4, "title and six rows");
		for (int row = 0; row < 7; row++) {
			String label = Resources.getString(GameCanvas.currentMenu[row * 4]);
			Play.check(label.length() > 0, "row " + row + " has a label");
		}
		Play.check(Resources.getString(GameCanvas.keyMap[0][0]).length() > 0, "left soft key label");
		Play.check(Resources.getString(GameCanvas.keyMap[0][1]).length() > 0, "right soft key label");
	}
}
