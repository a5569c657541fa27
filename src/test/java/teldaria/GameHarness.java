package teldaria;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator's headless host, as the README's descriptor describes it,
 * and drives it by key codes through the host's display. Each start loads the game's classes anew,
 * so the fields of that start are read by name.
 */
public class GameHarness
{
    /**
     * These are the host's key codes for the device's arrow, fire, soft and clear keys. KEY_0 is
     * the character code of '0'.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7, CLEAR = -8;
    public static final int KEY_0 = 48;

    public final MIDlet midlet;

    private GameHarness(MIDlet midlet)
    {
        this.midlet = midlet;
    }

    /**
     * Starts the game with the record stores of the last start, or with none when fresh is set.
     */
    public static GameHarness start(boolean fresh) throws Exception
    {
        // Reads teldaria.jad from the working directory.
        return launch(fresh, "teldaria.jad");
    }

    /**
     * Starts the game from a copy of the descriptor whose pg_url is pageUrl.
     */
    public static GameHarness start(boolean fresh, String pageUrl) throws Exception
    {
        String jad = new String(Files.readAllBytes(Paths.get("teldaria.jad")), "ISO-8859-1");
        Path copy = Paths.get("target", "online.jad");
        // Replaces the whole pg_url line. ISO-8859-1 maps every byte to one character, so the rest
        // of the file comes through unchanged. The target folder must already exist.
        Files.write(copy, jad.replaceAll("pg_url: .*", "pg_url: " + pageUrl).getBytes("ISO-8859-1"));
        return launch(fresh, copy.toString());
    }

    private static GameHarness launch(boolean fresh, String jad) throws Exception
    {
        // The host keeps record stores under .microemulator in the home folder. Deleting it starts
        // the game with no saved state.
        File home = new File(System.getProperty("user.home"), ".microemulator");
        if(fresh)
            delete(home);
        // --rms file keeps the record stores on disk, so a start that is not fresh sees the last
        // start's stores.
        Headless.main(new String[] {"--rms", "file", "--resizableDevice", "240", "320",
            "--propertiesjad", jad, "z.playw.teldaria.TeldariaMIDlet"});
        await("the MIDlet to start", new Condition() {
            public boolean holds()
            {
                MIDlet current = MIDletBridge.getCurrentMIDlet();
                // The class is matched by name because each start loads it anew. The context check
                // waits until the host can reach the MIDlet's display.
                return current != null && current.getClass().getName().equals("z.playw.teldaria.TeldariaMIDlet")
                    && MIDletBridge.getMIDletContext(current) != null;
            }
        });
        return new GameHarness(MIDletBridge.getCurrentMIDlet());
    }

    /**
     * A fresh start taken to the main menu in English, with sound off.
     */
    public static GameHarness startAtMainMenu() throws Exception
    {
        return start(true).toMainMenu();
    }

    /**
     * From the first start's language list, picks English and no sound and skips the title.
     */
    public GameHarness toMainMenu() throws Exception
    {
        awaitScreen(0);
        press(FIRE);
        awaitScreen(1);
        // FIRE took English from the language list. SOFT_RIGHT turns down sound, and the next FIRE
        // skips the title to reach the main menu, screen 2.
        press(SOFT_RIGHT);
        awaitScreen(3);
        press(FIRE);
        awaitScreen(2);
        return this;
    }

    private static void delete(File file)
    {
        // listFiles gives null for a missing path or a plain file, so a fresh start works even
        // when the folder is missing.
        File children[] = file.listFiles();
        if(children != null)
            for(int i = 0; i < children.length; i++)
                delete(children[i]);
        file.delete();
    }

    /**
     * Ends the game's loop the way it ends after a purchase request, so that the next start runs
     * alone.
     */
    public void stop() throws Exception
    {
        // Sets the field on this start's own class, found through the MIDlet's loader.
        setStatic("teldaria.TeldariaCanvas", "running", Boolean.FALSE);
        await("the MIDlet to end", new Condition() {
            public boolean holds()
            {
                return MIDletBridge.getCurrentMIDlet() != midlet;
            }
        });
    }

    /**
     * The shown displayable, or null while the host has no context for the MIDlet.
     */
    public Object canvas()
    {
        return MIDletBridge.getMIDletContext(midlet) == null ? null : display().getCurrent();
    }

    private DisplayAccess display()
    {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    public void press(int keyCode) throws InterruptedException
    {
        DisplayAccess display = display();
        display.keyPressed(keyCode);
        Thread.sleep(60);
        display.keyReleased(keyCode);
        Thread.sleep(200);
    }

    public void press(int keyCode, int times) throws InterruptedException
    {
        for(int i = 0; i < times; i++)
            press(keyCode);
    }

    public interface Condition
    {
        boolean holds() throws Exception;
    }

    public static void await(String what, Condition condition) throws Exception
    {
        // Each wait fails its assertion after 30 seconds and checks again every 50 ms.
        long end = System.currentTimeMillis() + 30000L;
        while(!condition.holds())
        {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    /**
     * Waits until the menus show screen id and its box has slid into place, so that keys count.
     */
    public void awaitScreen(final int id) throws Exception
    {
        await("screen " + id, new Condition() {
            public boolean holds() throws Exception
            {
                return canvas() != null && ((Number)getStatic("teldaria.TeldariaCanvas", "screenId")).intValue() == id
                    && ((Number)get(canvas(), "scrollOffset")).intValue() == 0
                    && ((Boolean)get(canvas(), "inputEnabled")).booleanValue();
            }
        });
        Thread.sleep(200);
    }

    /**
     * From the main menu, opens puzzle level from the list and waits for play; the help shown before
     * the very first puzzle is closed. It does not answer a question.
     */
    public void openPuzzle(int level) throws Exception
    {
        press(FIRE);
        awaitScreen(9);
        // The list starts on level 1, so level n takes n - 1 presses down.
        press(DOWN, level - 1);
        press(FIRE);
        await("play", new Condition() {
            public boolean holds() throws Exception
            {
                Object dialog = get(canvas(), "dialog");
                // FIRE is pressed during the wait whenever a dialog of kind 1 in mode 0 is up,
                // which closes the first-puzzle help.
                if(dialog != null && ((Number)get(dialog, "kind")).intValue() == 1 && ((Number)get(dialog, "mode")).intValue() == 0)
                    press(FIRE);
                return ((Number)get(canvas(), "screenState")).intValue() == 3 && ((Boolean)get(canvas(), "timeStamped")).booleanValue();
            }
        });
    }

    public byte[] board() throws Exception
    {
        return (byte[])getStatic("teldaria.TeldariaCanvas", "board");
    }

    public int cursor() throws Exception
    {
        return ((Number)getStatic("teldaria.TeldariaCanvas", "cursorCell")).intValue();
    }

    /**
     * Moves the cursor cell by cell with the arrow keys, waiting for each slide to end.
     */
    public void moveTo(int cell) throws Exception
    {
        while(cursor() != cell)
        {
            // Cells are numbered row * 10 + column on a 10 by 10 board, so cell 37 is row 3,
            // column 7.
            int row = cursor() / 10, column = cursor() % 10;
            final int next;
            // Columns are matched first, then rows, one press per wait.
            if(column != cell % 10)
            {
                next = column < cell % 10 ? cursor() + 1 : cursor() - 1;
                press(column < cell % 10 ? RIGHT : LEFT);
            } else
            {
                next = row < cell / 10 ? cursor() + 10 : cursor() - 10;
                press(row < cell / 10 ? DOWN : UP);
            }
            await("the cursor on " + next, new Condition() {
                public boolean holds() throws Exception
                {
                    return cursor() == next && ((Boolean)get(canvas(), "needsRedraw")).booleanValue();
                }
            });
        }
    }

    /**
     * The solution digit of each cell of a puzzle file, 0 where a cell takes none, read in the
     * format loadBoard reads.
     */
    public static int[] solution(int level) throws Exception
    {
        java.io.DataInputStream in = new java.io.DataInputStream(GameHarness.class.getResourceAsStream("/" + level + ".dat"));
        int digits[] = new int[100];
        for(int i = 0; i < 100; i++)
        {
            // Each cell is one byte, or two when it is 0 or less, in which case the second byte is
            // skipped. A value of 0 or less, or of 10, leaves the digit 0.
            byte value = in.readByte();
            if(value <= 0)
                in.readByte();
            else
            if(value != 10)
                digits[i] = value;
        }
        return digits;
    }

    /**
     * The text of the dialog the game shows, once one is up.
     */
    public String awaitDialog() throws Exception
    {
        await("a dialog", new Condition() {
            public boolean holds() throws Exception
            {
                return get(canvas(), "dialog") != null;
            }
        });
        Thread.sleep(200);
        return (String)get(get(canvas(), "dialog"), "text");
    }

    /**
     * Waits until the game shows a dialog with this text.
     */
    public void awaitDialog(final String text) throws Exception
    {
        await("the dialog \"" + text + "\"", new Condition() {
            public boolean holds() throws Exception
            {
                Object dialog = get(canvas(), "dialog");
                return dialog != null && text.equals(get(dialog, "text"));
            }
        });
        Thread.sleep(200);
    }

    public String[] strings() throws Exception
    {
        return (String[])getStatic("teldaria.TeldariaCanvas", "strings");
    }

    public Object getStatic(String className, String name) throws Exception
    {
        // Loaded through the MIDlet's own class loader, so this reads the class of the current
        // start rather than one the test loaded.
        return field(midlet.getClass().getClassLoader().loadClass(className), name).get(null);
    }

    public void setStatic(String className, String name, Object value) throws Exception
    {
        field(midlet.getClass().getClassLoader().loadClass(className), name).set(null, value);
    }

    public static Object get(Object object, String name) throws Exception
    {
        // Only fields declared on the object's own class are found, not inherited ones.
        return field(object.getClass(), name).get(object);
    }

    private static Field field(Class type, String name) throws NoSuchFieldException
    {
        Field field = type.getDeclaredField(name);
        // Needed because the fields read and set here are private.
        field.setAccessible(true);
        return field;
    }
}
