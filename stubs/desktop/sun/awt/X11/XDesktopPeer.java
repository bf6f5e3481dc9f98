/*
 * Stand-in for the JDK's Linux desktop peer (sun.awt.X11.XDesktopPeer), the platform's Trash, file
 * manager and browser. Not part of the product: it lets the programs run on a machine without a
 * desktop.
 * Compile with javac --patch-module java.desktop=stubs/desktop and load with
 * java --patch-module java.desktop=<its classes>. MOVE_TO_TRASH moves the item into
 * <user.home>/.local/share/Trash/files, OPEN prints the path, BROWSE prints the URI; every other
 * action is unsupported.
 */
package sun.awt.X11;

import java.awt.Desktop.Action;
import java.awt.peer.DesktopPeer;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;

public class XDesktopPeer implements DesktopPeer {

	XDesktopPeer() {
	}

	static boolean isDesktopSupported() {
		return true;
	}

	@Override
	public boolean isSupported(Action action) {
		return action == Action.MOVE_TO_TRASH || action == Action.OPEN || action == Action.BROWSE;
	}

	@Override
	public void open(File file) throws IOException {
		System.out.println("Desktop open: " + file.getAbsolutePath());
	}

	@Override
	public boolean moveToTrash(File file) {
		try {
			Path trash = Paths.get(System.getProperty("user.home"), ".local", "share", "Trash", "files");
			Files.createDirectories(trash);
			// An item of the same name already in the Trash is kept: the newcomer gets a suffix.
			String name = file.getName();
			Path target = trash.resolve(name);
			for (int i = 2; Files.exists(target, LinkOption.NOFOLLOW_LINKS); i++) {
				target = trash.resolve(name + "." + i);
			}
			Files.move(file.toPath(), target);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	public void edit(File file) {
		throw new UnsupportedOperationException("edit");
	}

	@Override
	public void print(File file) {
		throw new UnsupportedOperationException("print");
	}

	@Override
	public void mail(URI uri) {
		throw new UnsupportedOperationException("mail");
	}

	@Override
	public void browse(URI uri) {
		System.out.println("Desktop browse: " + uri);
	}
}
