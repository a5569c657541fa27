/*
 * Runs the MIDlet in MicroEmulator through GameHarness. It walks the first-run language and sound
 * screens, a restart that keeps the chosen language, and each main menu item, checking screen ids
 * and canvas texts.
 */
package teldaria;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The jobs up to the main menu, each through the real MIDlet in MicroEmulator.
 */
public class StartTest
{
    private GameHarness game;

    @After
    public void stopGame() throws Exception
    {
        if(game != null)
            game.stop();
    }

    private String[] menuItems() throws Exception
    {
        String items[] = (String[])GameHarness.get(game.canvas(), "menuItems");
        // Entry 0 is the title, and entries past 1 + visibleRows are dropped before comparing.
        return (String[])Arrays.asList(items).subList(0, 1 + ((Number)GameHarness.get(game.canvas(), "visibleRows")).intValue()).toArray(new String[0]);
    }

    @Test
    public void firstStartAsksLanguageAndSoundThenShowsTheMainMenu() throws Exception
    {
        // start(true) begins on the language list (screen 0). DOWN picks French, so the sound
        // question is in French.
        game = GameHarness.start(true);
        game.awaitScreen(0);
        assertEquals("LANGUAGE", menuItems()[0]);
        game.press(GameHarness.DOWN);
        game.press(GameHarness.FIRE);
        game.awaitScreen(1);
        assertEquals("SON ?", game.strings()[0]);
        game.press(GameHarness.SOFT_RIGHT);
        game.awaitScreen(3);
        game.press(GameHarness.FIRE);
        game.awaitScreen(2);
        assertArrayEquals(new String[] {"MENU PRINCIPAL", "JOUER", "OPTIONS", "ACHETER LE JEU", "AIDE", "\u00c0 PROPOS", "QUITTER"}, menuItems());
    }

    @Test
    public void nextStartKeepsTheChosenLanguage() throws Exception
    {
        game = GameHarness.start(true);
        game.awaitScreen(0);
        // Two presses down pick German, and start(false) reopens straight on the sound question.
        game.press(GameHarness.DOWN, 2);
        game.press(GameHarness.FIRE);
        game.awaitScreen(1);
        game.stop();
        game = GameHarness.start(false);
        game.awaitScreen(1);
        assertEquals("TON?", game.strings()[0]);
    }

    @Test
    public void optionsReachSoundAndLanguage() throws Exception
    {
        game = GameHarness.startAtMainMenu();
        game.press(GameHarness.DOWN);
        game.press(GameHarness.FIRE);
        game.awaitScreen(5);
        game.press(GameHarness.FIRE);
        game.awaitScreen(8);
        // UP then FIRE turns music on. In options, the second item opens the language list (screen
        // 7), where DOWN three times picks Italian.
        assertEquals("OFF", GameHarness.get(game.canvas(), "selectedItem"));
        game.press(GameHarness.UP);
        game.press(GameHarness.FIRE);
        game.awaitScreen(5);
        assertEquals(Boolean.TRUE, game.getStatic("teldaria.TeldariaCanvas", "musicEnabled"));
        game.press(GameHarness.DOWN);
        game.press(GameHarness.FIRE);
        game.awaitScreen(7);
        game.press(GameHarness.DOWN, 3);
        game.press(GameHarness.FIRE);
        game.awaitScreen(5);
        assertEquals("OPZIONI", menuItems()[0]);
    }

    @Test
    public void helpShowsTheControlsAndTheRules() throws Exception
    {
        game = GameHarness.startAtMainMenu();
        game.press(GameHarness.DOWN, 3);
        game.press(GameHarness.FIRE);
        game.awaitScreen(4);
        game.press(GameHarness.FIRE);
        // The first help item shows strings[21] and the second shows the rules.
        assertEquals(game.strings()[21], game.awaitDialog());
        game.press(GameHarness.SOFT_RIGHT);
        game.awaitScreen(4);
        game.press(GameHarness.DOWN);
        game.press(GameHarness.FIRE);
        assertTrue(game.awaitDialog().startsWith("Fill every white cell"));
        game.press(GameHarness.SOFT_RIGHT);
        game.awaitScreen(4);
    }

    @Test
    public void aboutShowsTheVersion() throws Exception
    {
        game = GameHarness.startAtMainMenu();
        game.press(GameHarness.DOWN, 4);
        game.press(GameHarness.FIRE);
        assertTrue(game.awaitDialog().indexOf("\nV.1.0.0") > 0);
        game.press(GameHarness.SOFT_RIGHT);
        game.awaitScreen(2);
    }

    @Test
    public void exitEndsTheMidlet() throws Exception
    {
        game = GameHarness.startAtMainMenu();
        game.press(GameHarness.DOWN, 5);
        game.press(GameHarness.FIRE);
        // After the pause, the bridge no longer reports this MIDlet as current.
        Thread.sleep(1000);
        assertNotSame(game.midlet, MIDletBridge.getCurrentMIDlet());
        game = null;
    }
}
