/*
 * Runs the MIDlet end to end in a headless emulator. Before each test, a fresh temporary home gets
 * a file system with two roots, real pictures, a non-picture .asp and a text file. The tests act
 * through the current screen, key events and commands, and check results on screen and on disk.
 * The MIDlet fills its screens on its own thread, so helpers poll; rows() is the usual sync point,
 * waiting for a title and row count before reading. end() brings the emulator back to its launcher
 * after each test.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;
import org.microemu.log.Logger;
import org.microemu.log.LoggerAppender;

/**
 * Starts the MIDlet app in MicroEmulator without a window, on a file system made for each test, and
 * uses it through the phone's screen and keys.
 */
public class appTest {

    /**
     * The first root's folder on disk, kept so that copy tests can read source and target files
     * directly.
     */
    private File root1;

    @Before
    public void start() throws Exception {
        // A new temporary home per test means files copied by one test never show up in another
        // test's listings.
        File home = Files.createTempDirectory("phone").toFile();
        File fs = new File(home, ".microemulator/filesystem");
        root1 = new File(fs, "root1");
        new File(fs, "root2").mkdirs();
        new File(root1, "pics/sub").mkdirs();
        picture(new File(root1, "A.ASP"));
        // Has the .asp extension but is not an image, so it gets a plain white thumbnail and must
        // survive a refused overwrite.
        Files.write(new File(root1, "bad.asp").toPath(), "not a picture".getBytes());
        // Not .asp, so it is expected to stay out of listings: root1 shows 4 rows (.., pics/,
        // A.ASP, bad.asp), not 5.
        Files.write(new File(root1, "readme.txt").toPath(), "text".getBytes());
        // Eight pictures in pics give two pages, 5 on the first and 3 on the second, as
        // pagesThroughAspFiles checks.
        for (int i = 0; i < 8; i++) {
            picture(new File(root1, "pics/p" + i + ".asp"));
        }
        picture(new File(root1, "pics/sub/a.asp"));
        picture(new File(root1, "pics/sub/b.asp"));
        // Must be set before Headless.main, so that the emulator's file system resolves under the
        // temporary home.
        System.setProperty("user.home", home.getPath());
        Headless.main(new String[] {"--appclassloader", "system", "--impl",
                "org.microemu.cldc.file.FileSystem", "app"});
    }

    @After
    public void end() {
        // A null title while the phone switches MIDlets also counts as not the launcher, so the
        // MIDlet is destroyed then too.
        if (!"Launcher".equals(title())) {
            app.midlet.notifyDestroyed();
        }
    }

    /** A 64x64 picture, red on its left half and blue on its right. */
    private static void picture(File file) throws Exception {
        BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 64; y++) {
                // The thumbnail test checks this split: a corner on the left must be red and a
                // corner on the right must be blue.
                img.setRGB(x, y, x < 32 ? 0xFF0000 : 0x0000FF);
            }
        }
        ImageIO.write(img, "png", file);
    }

    private static DisplayAccess phone() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    private static Displayable screen() {
        return phone().getCurrent();
    }

    /** The title on screen, or null while the phone changes MIDlets. */
    private static String title() {
        try {
            return screen().getTitle();
        } catch (NullPointerException e) {
            return null;
        }
    }

    private static void waitFor(BooleanSupplier done) throws Exception {
        // Waits at most 100 times 50 ms, about 5 seconds, and returns without failing; callers
        // assert afterwards, so a timeout shows as a clear mismatch.
        for (int wait = 0; wait < 100 && !done.getAsBoolean(); wait++) {
            Thread.sleep(50);
        }
    }

    /** Waits until the screen is a list with this title and this many rows, then returns its rows. */
    private static java.util.List<String> rows(String title, int count) throws Exception {
        // The row count is part of the condition because the title can appear before the listing
        // thread has added every row.
        waitFor(() -> title.equals(title()) && ((List) screen()).size() == count);
        // The listing thread takes the folder as its own once the last row is in.
        Thread.sleep(200);
        List list = (List) screen();
        java.util.List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.size(); i++) {
            rows.add(list.getString(i));
        }
        // Puts the title and rows in the message, so a timeout shows what was on screen instead of
        // just the counts.
        assertEquals(title() + " " + rows, count, rows.size());
        return rows;
    }

    private static java.util.List<String> openRoot1() throws Exception {
        // The roots list has 3 rows: CANCEL, root1/ and root2/.
        rows("file:///", 3);
        select("root1/");
        return rows("file:///root1/", 4);
    }

    private static long asp(java.util.List<String> rows) {
        // Lower-cases the row first, so A.ASP counts as well as p0.asp.
        return rows.stream().filter(row -> row.toLowerCase().endsWith(".asp")).count();
    }

    /** Selects the row and presses the centre key. */
    private static void select(String row) {
        List list = (List) screen();
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(row)) {
                list.setSelectedIndex(i, true);
                // The press may end the MIDlet, and with it the phone() that the release would look up.
                DisplayAccess phone = phone();
                phone.keyPressed(-5);
                phone.keyReleased(-5);
                return;
            }
        }
        fail("no row " + row);
    }

    /** Presses the screen's command with this label, as its soft key would. */
    private static void press(String label) {
        Vector commands = phone().getCurrentUI().getCommandsUI();
        for (int i = 0; i < commands.size(); i++) {
            CommandUI ui = (CommandUI) commands.elementAt(i);
            if (ui.getCommand().getLabel().equals(label)) {
                // Calls commandAction directly with the current screen, the same path a soft-key
                // press would take.
                phone().commandAction(ui.getCommand(), screen());
                return;
            }
        }
        fail("no command " + label);
    }

    private static Form copyForm() throws Exception {
        select("A.ASP");
        waitFor(() -> screen() instanceof Form);
        return (Form) screen();
    }

    private static String result(Form form, String expected) throws Exception {
        // The result text sits at index 2, after the source field at 0 and the name field at 1.
        StringItem res = (StringItem) form.get(2);
        // Returns the text even after a timeout, so the caller's assertEquals reports the text
        // that was actually there.
        waitFor(() -> res.getText().equals(expected));
        return res.getText();
    }

    private static void assertLauncher() throws Exception {
        waitFor(() -> "Launcher".equals(title()));
        assertEquals("Launcher", title());
    }

    @Test
    public void listsTheRoots() throws Exception {
        java.util.List<String> rows = rows("file:///", 3);
        assertEquals("CANCEL", rows.get(0));
        assertTrue(rows.containsAll(Arrays.asList("root1/", "root2/")));
    }

    @Test
    public void opensFoldersAndGoesBack() throws Exception {
        java.util.List<String> rows = openRoot1();
        assertEquals("..", rows.get(0));
        assertTrue(rows.containsAll(Arrays.asList("pics/", "A.ASP", "bad.asp")));
        select("pics/");
        rows("file:///root1/pics/", 8);
        select("..");
        rows("file:///root1/", 4);
        select("..");
        rows("file:///", 3);
    }

    @Test
    public void drawsThumbnails() throws Exception {
        Vector<String> log = new Vector<String>();
        LoggerAppender logger = event -> log.add(event.getMessage());
        Logger.addAppender(logger);
        openRoot1();
        List list = (List) screen();
        // Each thumbnail is 32x32. Index 32*31 is pixel (0,31), bottom-left, which is red for a
        // picture, and index 31 is pixel (31,0), top-right, which is blue. The masks include the
        // opaque alpha byte.
        int[] rgb = new int[32 * 32];
        for (int i = 0; i < list.size(); i++) {
            Image icon = list.getImage(i);
            if (!list.getString(i).toLowerCase().endsWith(".asp")) {
                assertNull(icon);
                continue;
            }
            assertEquals(32, icon.getWidth());
            assertEquals(32, icon.getHeight());
            icon.getRGB(rgb, 0, 32, 0, 0, 32, 32);
            boolean picture = list.getString(i).equals("A.ASP");
            // bad.asp cannot be decoded, so its icon is expected to be entirely opaque white.
            assertEquals(picture ? 0xFFFF0000 : 0xFFFFFFFF, rgb[32 * 31]);
            assertEquals(picture ? 0xFF0000FF : 0xFFFFFFFF, rgb[31]);
        }
        // On leaving, the phone warns of file connections still open.
        app.midlet.notifyDestroyed();
        Logger.removeAppender(logger);
        // Checks that the listing and thumbnail work closed every file connection it opened.
        assertFalse(log.toString(), log.toString().contains("open file connections"));
        assertLauncher();
    }

    @Test
    public void pagesThroughAspFiles() throws Exception {
        openRoot1();
        select("pics/");
        java.util.List<String> first = rows("file:///root1/pics/", 8);
        // 5 of the 8 pictures go on the first page, together with the 次のページ >> row.
        assertEquals(5, asp(first));
        assertTrue(first.contains("次のページ >>"));
        assertFalse(first.contains("<< 前のページ"));
        select("次のページ >>");
        java.util.List<String> second = rows("file:///root1/pics/", 6);
        assertEquals(3, asp(second));
        // On the second page, index 1 holds the back row and index 0 holds a row this test does
        // not check.
        assertEquals("<< 前のページ", second.get(1));
        assertTrue(second.contains("sub/"));
        // The two pages must not share a picture, so each of the 8 appears only once.
        for (String row : first) {
            assertFalse(row, row.endsWith(".asp") && second.contains(row));
        }
        select("<< 前のページ");
        // Going back must rebuild the first page exactly, in the same order.
        assertEquals(first, rows("file:///root1/pics/", 8));
        select("次のページ >>");
        rows("file:///root1/pics/", 6);
        select("sub/");
        java.util.List<String> sub = rows("file:///root1/pics/sub/", 3);
        assertTrue(sub.containsAll(Arrays.asList("..", "a.asp", "b.asp")));
    }

    @Test
    public void opensTheCopyForm() throws Exception {
        openRoot1();
        Form form = copyForm();
        assertEquals("ファイルコピー", form.getTitle());
        assertEquals("コピー元", form.get(0).getLabel());
        assertEquals("file:///root1/A.ASP", ((TextField) form.get(0)).getString());
        assertEquals("out.jpg", ((TextField) form.get(1)).getString());
    }

    @Test
    public void copiesUnderANewName() throws Exception {
        openRoot1();
        Form form = copyForm();
        TextField name = (TextField) form.get(1);
        // An empty name must not start a copy: after half a second the result line is still blank.
        name.setString("");
        press("OK");
        Thread.sleep(500);
        assertEquals("", ((StringItem) form.get(2)).getText());
        // Reuses the form's default name, so the copy lands at root1/out.jpg and must be
        // byte-identical to A.ASP.
        name.setString("out.jpg");
        press("OK");
        assertEquals("コピー完了", result(form, "コピー完了"));
        assertArrayEquals(Files.readAllBytes(new File(root1, "A.ASP").toPath()),
                Files.readAllBytes(new File(root1, "out.jpg").toPath()));
        name.setString("bad.asp");
        press("OK");
        assertEquals("同名ファイルは上書きできません", result(form, "同名ファイルは上書きできません"));
        // The refused overwrite must leave the existing file's contents untouched.
        assertEquals("not a picture", new String(Files.readAllBytes(new File(root1, "bad.asp").toPath())));
    }

    @Test
    public void leavesWithCancelOrEnd() throws Exception {
        rows("file:///", 3);
        select("CANCEL");
        assertLauncher();
        // Restarts the emulator inside this test so that both ways out can be checked; JUnit still
        // runs end() again afterwards.
        end();
        start();
        openRoot1();
        copyForm();
        press("終了");
        assertLauncher();
    }
}
