import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

/**
 * Test helper: answers the programs' modal dialogs as a user would, a second after each appears so
 * that the reports they post can go out first, and prints each as "DIALOG <title>: <text>". It
 * presses the button named by the system property autodismiss.click (or the field click), else OK,
 * else closes the dialog. As a main class it runs another program under it, and closes the windows
 * that program leaves open once its main returns: java AutoDismiss App.
 */
public class AutoDismiss {
	static final List<String> dialogs = Collections.synchronizedList(new ArrayList<>());
	static volatile String click = System.getProperty("autodismiss.click", "OK");
	private static Thread watcher;

	public static void main(String[] args) throws Exception {
		start();
		Class.forName(args[0]).getMethod("main", String[].class).invoke(null, (Object) Arrays.copyOfRange(args, 1, args.length));
		Thread.sleep(1500L);
		SwingUtilities.invokeAndWait(() -> {
			for (Frame frame : Frame.getFrames()) {
				if (frame.isShowing()) {
					frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
				}
			}
		});
	}

	static synchronized void start() {
		if (watcher != null) {
			return;
		}
		watcher = new Thread(() -> {
			Map<Window, Long> firstSeen = new WeakHashMap<>();
			while (true) {
				try {
					Thread.sleep(100L);
					for (Window window : Window.getWindows()) {
						if (window instanceof JDialog && window.isShowing()) {
							long seenAt = firstSeen.computeIfAbsent(window, w -> System.currentTimeMillis());
							if (System.currentTimeMillis() - seenAt >= 1000L) {
								SwingUtilities.invokeAndWait(() -> answer((JDialog) window));
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}, "auto-dismiss");
		watcher.setDaemon(true);
		watcher.start();
	}

	private static void answer(JDialog dialog) {
		if (!dialog.isShowing()) {
			return;
		}
		StringBuilder text = new StringBuilder(dialog.getTitle()).append(':');
		collectText(dialog.getContentPane(), text);
		dialogs.add(text.toString());
		System.out.println("DIALOG " + text.toString().replace('\n', ' '));

		AbstractButton button = findButton(dialog.getContentPane(), click);
		if (button == null) {
			button = findButton(dialog.getContentPane(), "OK");
		}
		if (button != null) {
			button.doClick();
		} else {
			dialog.dispose();
		}
	}

	private static void collectText(Container container, StringBuilder text) {
		for (Component component : container.getComponents()) {
			if (component instanceof JLabel) {
				text.append('\n').append(((JLabel) component).getText());
			} else if (component instanceof JTextComponent) {
				text.append('\n').append(((JTextComponent) component).getText());
			}
			if (component instanceof Container) {
				collectText((Container) component, text);
			}
		}
	}

	static AbstractButton findButton(Container container, String label) {
		for (Component component : container.getComponents()) {
			if (component instanceof AbstractButton && label.equals(((AbstractButton) component).getText())) {
				return (AbstractButton) component;
			}
			if (component instanceof Container) {
				AbstractButton button = findButton((Container) component, label);
				if (button != null) {
					return button;
				}
			}
		}
		return null;
	}
}
