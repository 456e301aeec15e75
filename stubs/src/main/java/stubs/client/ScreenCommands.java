/* The launcher's screen input and frame commands (mouse, click, drag, release, scroll, key, type, frame, screenshot). */
package stubs.client;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;

/**
 * Input goes to the open screen (Minecraft.gui.screen()). Mouse buttons: left 1, middle 2, right 3. `click` is a press and
 * a release; `drag` presses at the pointer if no button is held, then moves; `release` lets go. `type` sends each
 * character (letters, digits and spaces also as their key press first). `frame [full]` renders and prints the frame;
 * `screenshot <file.png>` renders and writes it. render() draws one frame into the recorder; the client loop calls it.
 */
public final class ScreenCommands {
	/** Key names for `key`; letters a-z and digits 0-9 are taken as they are. */
	private static final Map<String, Integer> KEYS = Map.ofEntries(Map.entry("escape", KeyEvent.ESCAPE),
			Map.entry("enter", KeyEvent.ENTER), Map.entry("tab", KeyEvent.TAB), Map.entry("backspace", KeyEvent.BACKSPACE),
			Map.entry("delete", KeyEvent.DELETE), Map.entry("left", KeyEvent.LEFT), Map.entry("right", KeyEvent.RIGHT),
			Map.entry("up", KeyEvent.UP), Map.entry("down", KeyEvent.DOWN), Map.entry("home", KeyEvent.HOME),
			Map.entry("end", KeyEvent.END), Map.entry("space", KeyEvent.SPACE));
	private static double mouseX, mouseY;
	private static int held;

	private ScreenCommands() {}

	/** Runs one command line on the client thread; false when the command is not one of these. */
	public static boolean run(String command, String args) {
		List<String> words = new ArrayList<>(List.of(args.isBlank() ? new String[0] : args.trim().split("\\s+")));
		Screen screen = Minecraft.getInstance().gui.screen();
		try {
			switch (command) {
				case "mouse" -> move(words);
				case "click" -> {
					move(words);
					int button = words.size() < 3 ? 1 : switch (words.get(2)) {
						case "left" -> 1;
						case "middle" -> 2;
						case "right" -> 3;
						default -> throw new IllegalArgumentException("button is left, right or middle");
					};
					if (screen == null) break;
					if (held != 0) screen.mouseReleased(new MouseButtonEvent(mouseX, mouseY, held));
					screen.mouseClicked(new MouseButtonEvent(mouseX, mouseY, button), false);
					screen.mouseReleased(new MouseButtonEvent(mouseX, mouseY, button));
					held = 0;
				}
				case "drag" -> {
					double fromX = mouseX, fromY = mouseY;
					move(words);
					if (screen == null) break;
					if (held == 0) {
						held = 1;
						screen.mouseClicked(new MouseButtonEvent(fromX, fromY, held), false);
					}
					screen.mouseDragged(new MouseButtonEvent(mouseX, mouseY, held), mouseX - fromX, mouseY - fromY);
				}
				case "release" -> {
					move(words);
					if (screen != null && held != 0) screen.mouseReleased(new MouseButtonEvent(mouseX, mouseY, held));
					held = 0;
				}
				case "scroll" -> {
					move(words);
					if (words.size() < 3) throw new IllegalArgumentException("scroll <x> <y> <amount>");
					if (screen != null) screen.mouseScrolled(mouseX, mouseY, 0, Double.parseDouble(words.get(2)));
				}
				case "key" -> {
					if (words.isEmpty()) throw new IllegalArgumentException("key <name> [ctrl] [shift]");
					String name = words.getFirst().toLowerCase(Locale.ROOT);
					Integer key = KEYS.get(name);
					if (key == null && name.matches("[a-z0-9]")) key = (int) Character.toUpperCase(name.charAt(0));
					if (key == null) throw new IllegalArgumentException("unknown key " + name + "; keys: a-z, 0-9, " + KEYS.keySet());
					int modifiers = (words.contains("ctrl") ? KeyEvent.CONTROL : 0) | (words.contains("shift") ? KeyEvent.SHIFT : 0);
					if (screen != null) screen.keyPressed(new KeyEvent(key, modifiers));
				}
				case "type" -> {
					if (screen == null) break;
					args.codePoints().forEach(c -> {
						if (c == ' ' || c < 128 && Character.isLetterOrDigit(c))
							screen.keyPressed(new KeyEvent(Character.toUpperCase(c), Character.isUpperCase(c) ? KeyEvent.SHIFT : 0));
						screen.charTyped(new CharacterEvent(c));
					});
				}
				case "frame" -> {
					render();
					System.out.print(FrameRecorder.dump(words.contains("full")));
					if (screen != null) System.out.println("  screen " + screen.getClass().getSimpleName() + ", mouse "
							+ (int) mouseX + "," + (int) mouseY + ", focus " + (screen.getFocused() == null ? "none"
							: screen.getFocused().getClass().getSimpleName() + " \"" + narration(screen) + "\""));
				}
				case "screenshot" -> {
					if (words.isEmpty()) throw new IllegalArgumentException("screenshot <file.png>");
					render();
					FrameRecorder.png(Path.of(words.getFirst()));
					System.out.println("screenshot written to " + words.getFirst());
				}
				default -> { return false; }
			}
			if (screen == null && !command.equals("mouse")) System.out.println(command + ": no screen is open");
		} catch (IllegalArgumentException | IOException error) {
			System.out.println(command + ": " + error.getMessage());
		}
		return true;
	}

	private static void move(List<String> words) {
		if (words.size() < 2) throw new IllegalArgumentException("needs <x> <y>");
		mouseX = Double.parseDouble(words.get(0));
		mouseY = Double.parseDouble(words.get(1));
		// The game draws frames while the pointer moves, so what is under it is known before it acts.
		render();
	}

	private static String narration(Screen screen) {
		StringBuilder text = new StringBuilder();
		screen.getFocused().updateNarration((type, part) -> text.append(text.isEmpty() ? "" : ", ").append(part.getString()));
		return text.toString();
	}

	/** Draws one frame of the open screen, with the pointer where the last mouse command left it, into the recorder. */
	public static void render() {
		Screen screen = Minecraft.getInstance().gui.screen();
		FrameRecorder.begin(Minecraft.getInstance().getWindow().getWidth(), Minecraft.getInstance().getWindow().getHeight());
		if (screen != null) screen.extractRenderState(new GuiGraphicsExtractor(), (int) mouseX, (int) mouseY, 0F);
		FrameRecorder.end();
	}
}
