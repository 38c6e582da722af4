/*
 * Checks that lang.dat holds every text the game asks for and that labels fit the screen. Through
 * reflection it reads each public byte[] field of GameCanvas whose name starts with "menu" as rows
 * of four bytes, and checks the ids of each row. Soft key labels must be narrower than half the
 * display. Then fixed ranges and single ids are checked, along with four texts that must carry a
 * %0 placeholder.
 */
import java.lang.reflect.Field;

import org.junit.Test;

/** Every text the game asks lang.dat for is there, and the labels fit the screen. */
public class LangTest {
	@Test
	public void everyTextIdTheCodeUsesHasItsText() throws Throwable {
		Phone.run(LangTest.class, "texts");
	}

	public static void texts() throws Exception {
		Play.mainMenu();
		GameCanvas canvas = Play.canvas();
		// Menu labels must fit the display width less 12 pixels.
		int width = canvas.displayWidth - 12;
		for (Field field : GameCanvas.class.getFields()) {
			if (field.getName().startsWith("menu") && field.getType() == byte[].class) {
				byte[] menu = (byte[]) field.get(canvas);
				for (int row = 0; row < menu.length; row += 4) {
					byte type = menu[row + 1];
					int last = type == 2 ? menu[row + 2] : menu[row];
					// A row's first byte is its text id and its second its type; type 2 covers the
					// ids up to its third byte, types 5, 7 and 8 are skipped, and type 4 is exempt
					// from the width check.
					for (int id = menu[row]; id <= last && type != 5 && type != 7 && type != 8; id++) {
						text(id);
						Play.check(type == 4 || GameCanvas.font.stringWidth(Resources.getString((short) id)) <= width,
								"label " + id + " fits the screen");
					}
				}
			}
		}
		for (int state = 0; state < GameCanvas.keyMap.length; state++) {
			for (int key = 0; key < GameCanvas.keyMap[state].length; key++) {
				String label = Resources.getString((short) GameCanvas.keyMap[state][key]);
				Play.check(label != null && GameCanvas.font.stringWidth(label) < canvas.displayWidth / 2,
						"soft key of state " + state);
			}
		}
		// the texts picked by the level, the challenge, the mode, the car and the race's end
		range(-82, 12);
		range(-70, 12);
		range(-58, 4);
		range(-54, 4);
		range(-47, 3);
		range(-90, 4);
		range(-9, 11);
		range(-40, 11);
		range(-29, 3);
		int[] fixed = { -100, -92, -91, -23, -22, -21, -15, -10, -112, 2, 4, 5 };
		for (int i = 0; i < fixed.length; i++) {
			text(fixed[i]);
		}
		int[] filled = { -16, -43, -47, -10 };
		for (int i = 0; i < filled.length; i++) {
			Play.check(Resources.getString((short) filled[i]).indexOf("%0") >= 0, "text " + filled[i] + " has its %0");
		}
	}

	static void range(int first, int count) {
		// Checks count ids upward from first, so range(-47, 3) checks -47, -46 and -45.
		for (int id = first; id < first + count; id++) {
			text(id);
		}
	}

	static void text(int id) {
		String text = Resources.getString((short) id);
		// Only ids -128 and -13 may hold an empty text.
		Play.check(text != null && (text.length() > 0 || id == -128 || id == -13), "text " + id);
	}
}
