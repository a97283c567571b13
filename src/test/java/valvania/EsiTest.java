/*
 * Runs the real esi window on a display and checks its report, its saving and its exits. Each test
 * builds the frame on the event thread, then drives the OK button and the save dialog through
 * queued events. The test thread polls with await until a trapped exit status or a showing
 * component appears. ExitTrap's status is written on the event thread and read by the test thread.
 * tearDown uninstalls the trap and disposes every window so the next test starts fresh.
 */
package valvania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Drives the real esi window on a display: start, report, save, close and the error paths of
 * saving. System.exit is trapped by a security manager that records the status.
 */
public class EsiTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final ExitTrap trap = new ExitTrap();
    private esi frame;

    private static class ExitTrap extends SecurityManager {
        /**
         * Volatile because checkExit sets it on the event thread while await reads it from the
         * test thread; null means no exit has been attempted yet.
         */
        volatile Integer status;

        @Override
        public void checkExit(int status) {
            this.status = status;
            // Throwing makes System.exit fail, so the test JVM keeps running and only the status
            // is recorded.
            throw new SecurityException("exit " + status);
        }

        /**
         * Left empty so that every other permission is granted and file writes, logging and window
         * work go on as usual under the trap.
         */
        @Override
        public void checkPermission(Permission perm) {
        }
    }

    @After
    public void tearDown() throws Exception {
        // Uninstalled first so the next test's constructor runs with no manager, as build
        // requires.
        System.setSecurityManager(null);
        SwingUtilities.invokeAndWait(() -> {
            for (Window window : Window.getWindows()) {
                window.dispose();
            }
        });
    }

    @Test
    public void mainShowsTheWindowUnderNimbus() throws Exception {
        esi.main(new String[0]);
        // Lets any work that main left on the event queue run before the window is looked up.
        SwingUtilities.invokeAndWait(() -> { });
        assertNotNull(showing(esi.class));
        assertEquals("Nimbus", UIManager.getLookAndFeel().getName());
    }

    @Test
    public void reportListsTheMachineAndTheWorkingDirectoryOneLevelDeep() throws Exception {
        // Unreadable unless the tests run with root's rights over files, which .ci/run drops.
        File locked = new File("locked");
        // With &&, setReadable is skipped if mkdir fails, for example when a "locked" directory is
        // left over in the working directory.
        assertTrue(locked.mkdir() && locked.setReadable(false, false));
        String report;
        try {
            // The leading newline lets the first report line also match the "\n" + line + "\n"
            // pattern checked below.
            report = "\n" + find(build(), JTextArea.class, area -> true).getText();
        } finally {
            locked.setReadable(true, false);
            locked.delete();
        }
        // "In Directory locked:" is expected even though the directory cannot be read.
        String[] lines = {
            "Available processors (cores): " + Runtime.getRuntime().availableProcessors(),
            "Name of the OS: " + System.getProperty("os.name"),
            "Version of the OS: " + System.getProperty("os.version"),
            "Architecture of The OS: " + System.getProperty("os.arch"),
            "Current Directory: " + new File("").getAbsolutePath(),
            "File pom.xml", "Directory src", "In Directory src:", "Directory main", "In Directory locked:"};
        for (String line : lines) {
            assertTrue(line, report.contains("\n" + line + "\n"));
        }
        // src/main/java lies two levels down and is not listed.
        assertFalse(report.contains("\nDirectory java\n"));
        assertTrue(report.endsWith("\nEnd"));
    }

    @Test
    public void okSavesTheReportAsTxtAppendingEachTimeAndExits() throws Exception {
        String report = find(build(), JTextArea.class, area -> true).getText();
        for (int save = 0; save < 2; save++) {
            // Reset so that the second save's awaitExit cannot return the status left over from
            // the first exit.
            trap.status = null;
            choose(new File(tmp.getRoot(), "report"), true);
            assertEquals(0, awaitExit());
        }
        byte[] saved = Files.readAllBytes(new File(tmp.getRoot(), "report.txt").toPath());
        // Two copies of the report show that the second save appended, and that ".txt" was added
        // to the chosen name "report".
        assertEquals(report + report, new String(saved, Charset.defaultCharset()));
    }

    @Test
    public void closingTheWindowExitsWithoutSaving() throws Exception {
        build();
        // Queued with invokeLater rather than invokeAndWait, so the trap's SecurityException stays
        // on the event thread instead of being rethrown to the test thread.
        SwingUtilities.invokeLater(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
        assertEquals(0, awaitExit());
        // No chooser is showing, so closing went straight to exit without offering a save.
        assertNull(showing(JFileChooser.class));
    }

    @Test
    public void cancelKeepsTheWindowAndAFailedWriteIsLoggedAndShownThenExits() throws Exception {
        build();
        File cancelled = new File(tmp.getRoot(), "cancelled");
        choose(cancelled, false);
        // OK's handler has returned once a later event has run.
        SwingUtilities.invokeAndWait(() -> { });
        assertNull(trap.status);
        assertTrue(frame.isShowing());
        assertFalse(new File(cancelled + ".txt").exists());

        List<LogRecord> logged = new ArrayList<>();
        Logger logger = Logger.getLogger(esi.class.getName());
        // The filter lets each record through and keeps it.
        logger.setFilter(logged::add);
        // The "missing" directory is never created, so writing report.txt beneath it fails with an
        // IOException.
        File missing = new File(tmp.getRoot(), "missing/report");
        try {
            choose(missing, true);
            JOptionPane message = await(() -> showing(JOptionPane.class), "no error message");
            SwingUtilities.invokeLater(find(message, JButton.class, button -> true)::doClick);
            assertEquals(0, awaitExit());
        } finally {
            // Cleared in finally because the named Logger is shared beyond this test and would
            // otherwise keep collecting records.
            logger.setFilter(null);
        }
        assertFalse(new File(missing + ".txt").exists());
        assertTrue(logged.get(0).getThrown() instanceof IOException);
    }

    private esi build() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            frame = new esi();
            frame.setVisible(true);
        });
        // Installed after the frame is built: setDefaultCloseOperation(EXIT_ON_CLOSE) checks exit.
        System.setSecurityManager(trap);
        return frame;
    }

    /** Presses OK, waits for the save dialog, then approves or cancels it with the given file. */
    private void choose(File file, boolean approve) throws Exception {
        JButton ok = find(frame, JButton.class, button -> "OK".equals(button.getText()));
        // Queued and not awaited, because the click returns only after the save dialog is closed,
        // and this thread is the one that closes it.
        SwingUtilities.invokeLater(ok::doClick);
        JFileChooser dialog = await(() -> showing(JFileChooser.class), "no save dialog");
        SwingUtilities.invokeAndWait(() -> {
            dialog.setSelectedFile(file);
            if (approve) {
                dialog.approveSelection();
            } else {
                dialog.cancelSelection();
            }
        });
    }

    private int awaitExit() throws InterruptedException {
        return await(() -> trap.status, "no exit");
    }

    /** Polls for up to ten seconds until the value is there. */
    private static <T> T await(Supplier<T> value, String failure) throws InterruptedException {
        T found = value.get();
        // Returns at once if the value is already there. Otherwise it samples every 50 ms until a
        // ten-second deadline passes, after which the assertion fails with the given message.
        for (long end = System.currentTimeMillis() + 10000; found == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
            found = value.get();
        }
        assertNotNull(failure, found);
        return found;
    }

    private static <T extends Component> T showing(Class<T> type) {
        for (Window window : Window.getWindows()) {
            // Windows that are not showing are skipped, such as disposed dialogs that still appear
            // in getWindows.
            T found = window.isShowing() ? find(window, type, component -> true) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static <T extends Component> T find(Component component, Class<T> type, Predicate<T> match) {
        // Checks the component itself before its children, depth first, and returns the first
        // match in that order or null.
        if (type.isInstance(component) && match.test(type.cast(component))) {
            return type.cast(component);
        }
        if (component instanceof Container) {
            for (Component child : ((Container) component).getComponents()) {
                T found = find(child, type, match);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
