/*
 * Drives puzzle 1 through GameHarness, pressing keys and then reading the canvas fields and board
 * array by reflection to check run sums, error flags, notes, the pause menu, the timer, saving,
 * solving and scoring. Each test starts its own game, and stopGame ends it afterwards. The helpers
 * wrap common steps: at reads one of the 12 ints kept per cell, pauseAndPick and
 * restartToPuzzleList walk fixed screen sequences, and awaitPlay waits for the play state.
 */
package teldaria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Test;

/**
 * The play jobs on puzzle 1, through the real MIDlet and canvas with keys pressed as key codes. In
 * puzzle 1 the cursor starts on cell 16, whose across run (clue cell 14, sum 11) holds the given 6
 * of cell 15, and whose down run (clue cell 6, sum 15) is cells 16, 26 and 36.
 */
public class PlayTest
{
    /**
     * Cells are numbered row * 10 + column on a 10 by 10 grid, so cell 16 is row 1, column 6. Its
     * down clue 6 is directly above it, and its across clue 14 is two cells to the left.
     */
    private static final int CELL = 16, DOWN_CLUE = 6, ACROSS_CLUE = 14;
    private GameHarness game;

    @After
    public void stopGame() throws Exception
    {
        // The exit test sets game to null after the MIDlet has ended itself, so it is not stopped
        // twice.
        if(game != null)
            game.stop();
    }

    private void startPuzzle1() throws Exception
    {
        game = GameHarness.startAtMainMenu();
        game.openPuzzle(1);
        assertEquals(CELL, game.cursor());
    }

    private int at(int cell, int field) throws Exception
    {
        // Each cell takes 12 ints in the flat array, so field f of cell c is at c * 12 + f; field
        // 1 of cell 16, for example, is index 193.
        return game.board()[cell * 12 + field];
    }

    private void type(int digit) throws InterruptedException
    {
        game.press(GameHarness.KEY_0 + digit);
    }

    private int canvasInt(String name) throws Exception
    {
        return ((Number)GameHarness.get(game.canvas(), name)).intValue();
    }

    private int staticInt(String name) throws Exception
    {
        return ((Number)game.getStatic("teldaria.TeldariaCanvas", name)).intValue();
    }

    private int[] record(int level) throws Exception
    {
        // Levels count from 1 and the array from 0. Entry 0 is the status (2 for a save, 1 after a
        // win, 0 once a solved puzzle is started again), 1 the saved ms, 2 the score and 3 the win
        // count.
        return ((int[][])GameHarness.get(game.canvas(), "puzzleRecords"))[level - 1];
    }

    /**
     * Picks pause menu item index (1 is resume) with the back key, the arrows and select.
     */
    private void pauseAndPick(int item) throws Exception
    {
        // The right soft key opens the pause menu (screen 10), so item n needs n - 1 presses down.
        game.press(GameHarness.SOFT_RIGHT);
        game.awaitScreen(10);
        game.press(GameHarness.DOWN, item - 1);
        game.press(GameHarness.FIRE);
    }

    /**
     * Ends the game and starts it again with its record stores, then goes to the puzzle list.
     */
    private void restartToPuzzleList() throws Exception
    {
        game.stop();
        // start(false) keeps the record stores, so the language list is skipped. The sound
        // question (screen 1) is answered with the right soft key, and screen 3 and the main menu
        // (2) lead on to the list (9).
        game = GameHarness.start(false);
        game.awaitScreen(1);
        game.press(GameHarness.SOFT_RIGHT);
        game.awaitScreen(3);
        game.press(GameHarness.FIRE);
        game.awaitScreen(2);
        game.press(GameHarness.FIRE);
        game.awaitScreen(9);
    }

    private void awaitPlay() throws Exception
    {
        GameHarness.await("play", new GameHarness.Condition() {
            public boolean holds() throws Exception
            {
                return canvasInt("screenState") == 3;
            }
        });
    }

    @Test
    public void theListShowsTheStatusAndTheFirstPuzzleShowsTheHelpOnce() throws Exception
    {
        game = GameHarness.startAtMainMenu();
        game.press(GameHarness.FIRE);
        game.awaitScreen(9);
        // On the first visit, the list shows the status dialog strings[31], and the first entry
        // into puzzle 1 shows strings[23].
        assertEquals(game.strings()[31], game.awaitDialog());
        game.press(GameHarness.FIRE);
        game.awaitDialog(game.strings()[23]);
        game.press(GameHarness.FIRE);
        awaitPlay();
        // Item 5 leaves for the main menu, so reopening the puzzle is a second entry.
        pauseAndPick(5);
        game.awaitScreen(2);
        game.openPuzzle(1);
        // screen 16 is the help's
        assertEquals(9, staticInt("screenId"));
    }

    @Test
    public void digitsKeepTheRunSumsMasksAndEmptyCountsAndTheCursorWraps() throws Exception
    {
        startPuzzle1();
        // Typing 5 adds it to the down total (field 7) and drops the down empty count (field 9)
        // from 3 to 2. It also sets bit 5 of the mask whose high byte is in field 3 and low byte
        // in field 4. The across total (field 8) becomes 6 + 5 = 11, with 0 empty cells left
        // (field 10).
        type(5);
        assertEquals(5, at(CELL, 1));
        assertEquals(5, at(DOWN_CLUE, 7));
        assertEquals(2, at(DOWN_CLUE, 9));
        assertEquals(1 << 5, at(DOWN_CLUE, 3) << 8 | at(DOWN_CLUE, 4) & 0xff);
        assertEquals(11, at(ACROSS_CLUE, 8));
        assertEquals(0, at(ACROSS_CLUE, 10));
        game.press(GameHarness.CLEAR);
        assertEquals(0, at(CELL, 1));
        assertEquals(0, at(DOWN_CLUE, 7));
        assertEquals(3, at(DOWN_CLUE, 9));
        assertEquals(0, at(DOWN_CLUE, 4));
        assertEquals(6, at(ACROSS_CLUE, 8));
        assertEquals(1, at(ACROSS_CLUE, 10));
        // Typing 0 erases the 2, so the counts stay as they were after the clear.
        type(2);
        type(0);
        assertEquals(0, at(CELL, 1));
        assertEquals(3, at(DOWN_CLUE, 9));
        // up from row 0 comes back at row 9, right from column 9 at column 0
        game.moveTo(6);
        game.press(GameHarness.UP);
        assertEquals(96, game.cursor());
        game.moveTo(99);
        game.press(GameHarness.RIGHT);
        assertEquals(90, game.cursor());
    }

    @Test
    public void errorsShowUntilTheyAreMended() throws Exception
    {
        startPuzzle1();
        // a second 6 in the across run, which is also over its sum of 11
        type(6);
        // Field 11 of the cell flags the repeat and field 9 flags the sum being passed. Typing 5
        // over the 6 lifts both.
        assertEquals(1, at(CELL, 11));
        assertEquals(1, at(CELL, 9));
        type(5);
        assertEquals(0, at(CELL, 11));
        assertEquals(0, at(CELL, 9));
        // the down run full at 1 + 2 + 3, under its sum of 15
        type(1);
        game.moveTo(26);
        type(2);
        // Field 8 of a cell flags a wrong run total, but only once the run is full while still
        // under its sum.
        assertEquals(0, at(26, 8));
        game.moveTo(36);
        type(3);
        assertEquals(1, at(16, 8));
        assertEquals(1, at(26, 8));
        assertEquals(1, at(36, 8));
        // 5 + 2 + 8 = 15 lifts every flag in the run.
        type(8);
        game.moveTo(16);
        type(5);
        assertEquals(0, at(16, 8));
        assertEquals(0, at(26, 8));
        assertEquals(0, at(36, 8));
        // 9 + 2 + 8 is over 15, and so is 9 + 8 after the 2 is cleared
        type(9);
        game.moveTo(26);
        game.press(GameHarness.CLEAR);
        assertEquals(1, at(16, 8));
        assertEquals(1, at(36, 8));
    }

    @Test
    public void notesFillTheFourSlotsInTurn() throws Exception
    {
        startPuzzle1();
        // FIRE toggles noteMode. Notes pack two per byte, first in the high nibble, so 1, 2, 3, 4
        // give 0x12 and 0x34, and the fourth note ends note mode.
        game.press(GameHarness.FIRE);
        assertEquals(Boolean.TRUE, game.getStatic("teldaria.TeldariaCanvas", "noteMode"));
        type(1);
        type(2);
        type(3);
        type(4);
        assertEquals(0x12, at(CELL, 2));
        assertEquals(0x34, at(CELL, 3));
        assertEquals(Boolean.FALSE, game.getStatic("teldaria.TeldariaCanvas", "noteMode"));
        // The next note goes back to the first slot, and 0 empties it, turning 0x12 into 0x02.
        game.press(GameHarness.FIRE);
        type(0);
        assertEquals(0x02, at(CELL, 2));
        assertEquals(0, at(CELL, 1));
    }

    @Test
    public void thePauseMenuClearsAndResumes() throws Exception
    {
        startPuzzle1();
        type(5);
        pauseAndPick(2);
        awaitPlay();
        assertEquals(0, at(CELL, 1));
        type(5);
        game.moveTo(26);
        type(2);
        // a note in cell 36
        game.moveTo(36);
        game.press(GameHarness.FIRE);
        type(1);
        // Item 3 wipes every entered digit and note but keeps the given 6 of cell 15.
        pauseAndPick(3);
        awaitPlay();
        assertEquals(0, at(16, 1));
        assertEquals(0, at(26, 1));
        assertEquals(0, at(36, 2));
        assertEquals(6, at(15, 1));
        // Item 4 opens screen 8, whose right soft key returns to the pause menu, where FIRE
        // resumes.
        pauseAndPick(4);
        game.awaitScreen(8);
        game.press(GameHarness.SOFT_RIGHT);
        game.awaitScreen(10);
        game.press(GameHarness.FIRE);
        awaitPlay();
    }

    @Test
    public void theTimerCountsOnlyInPlay() throws Exception
    {
        startPuzzle1();
        int start = canvasInt("elapsed");
        Thread.sleep(1200);
        assertTrue(canvasInt("elapsed") >= start + 1000);
        game.press(GameHarness.SOFT_RIGHT);
        game.awaitScreen(10);
        // While paused, elapsed (in ms) stays frozen, and after resuming it grows again from the
        // frozen value.
        int paused = canvasInt("elapsed");
        Thread.sleep(1200);
        assertEquals(paused, canvasInt("elapsed"));
        game.press(GameHarness.FIRE);
        awaitPlay();
        Thread.sleep(1200);
        assertTrue(canvasInt("elapsed") >= paused + 1000);
    }

    @Test
    public void aSavedPuzzleComesBackWithItsTimeAndAnotherAsksFirst() throws Exception
    {
        startPuzzle1();
        type(5);
        Thread.sleep(1500);
        pauseAndPick(5);
        game.awaitScreen(2);
        assertEquals(2, record(1)[0]);
        int saved = record(1)[1];
        assertTrue(saved >= 1500);
        restartToPuzzleList();
        // With a save, the list asks strings[32] first. FIRE restores the 5, and the timer
        // continues from the saved ms.
        assertEquals(game.strings()[32], game.awaitDialog());
        game.press(GameHarness.FIRE);
        awaitPlay();
        assertEquals(5, at(CELL, 1));
        Thread.sleep(1500);
        assertTrue(canvasInt("elapsed") >= saved + 1500);
        pauseAndPick(5);
        game.awaitScreen(2);
        assertTrue(record(1)[1] >= saved + 1500);

        game.press(GameHarness.FIRE);
        game.awaitScreen(9);
        // Picking puzzle 2 while puzzle 1 holds a save asks strings[9]. The right soft key backs
        // out and leaves the save in place.
        game.press(GameHarness.DOWN);
        game.press(GameHarness.FIRE);
        game.awaitDialog(game.strings()[9]);
        game.press(GameHarness.SOFT_RIGHT);
        game.awaitScreen(9);
        assertEquals(2, record(1)[0]);
    }

    @Test
    public void solvingScoresAndIsRemembered() throws Exception
    {
        startPuzzle1();
        int solution[] = GameHarness.solution(1);
        java.util.Vector cells = new java.util.Vector();
        for(int row = 1; row < 10; row++)
            for(int i = 1; i < 10; i++)
            {
                // Cells are visited in a snake through rows 1 to 9: odd rows run left to right,
                // even rows right to left. Row 1 gives 11 to 19, and row 2 starts at 29.
                int cell = row * 10 + (row % 2 == 1 ? i : 10 - i);
                if(solution[cell] != 0 && at(cell, 0) == 2)
                    cells.addElement(Integer.valueOf(cell));
            }

        int last = ((Integer)cells.lastElement()).intValue();
        for(int i = 0; i < cells.size(); i++)
        {
            int cell = ((Integer)cells.elementAt(i)).intValue();
            game.moveTo(cell);
            // the last cell first takes a wrong digit: a full board with an error is not won
            type(cell == last ? solution[cell] % 9 + 1 : solution[cell]);
        }

        assertEquals(0, staticInt("subState"));
        type(solution[last]);
        assertEquals(1, staticInt("subState"));
        game.press(GameHarness.FIRE);
        game.awaitScreen(11);
        int score = record(1)[2];
        // One point is lost per 3000 ms, so 300000 ms gives 1900.
        assertEquals(2000 - canvasInt("elapsed") / 3000, score);
        game.press(GameHarness.FIRE);
        game.awaitScreen(2);
        restartToPuzzleList();
        // After a win, the list shows the score with strings[37], and starting again gives a fresh
        // board with status 0.
        assertEquals(score + " " + game.strings()[37], game.awaitDialog());
        game.press(GameHarness.FIRE);
        awaitPlay();
        assertEquals(0, at(CELL, 1));
        assertEquals(0, record(1)[0]);
    }

    @Test
    public void theCheatSequenceWinsOnTheNextKeyWithTheLowerMaximum() throws Exception
    {
        game = GameHarness.startAtMainMenu();
        // Typing 1, 9, 8, 0 on the main menu sets cheated, so the next digit typed in a puzzle
        // wins it.
        type(1);
        type(9);
        type(8);
        type(0);
        assertEquals(Boolean.TRUE, game.getStatic("teldaria.TeldariaCanvas", "cheated"));
        game.press(GameHarness.UP);
        game.openPuzzle(1);
        type(1);
        assertEquals(1, staticInt("subState"));
        assertEquals(500, staticInt("maxScore"));
    }

    @Test
    public void theScoreTakesTheTimeAndHintPenalties() throws Exception
    {
        game = GameHarness.startAtMainMenu();
        // recordWinScore is invoked directly, with levelNo and elapsed set beforehand, so scoring
        // is checked without playing.
        Method win = game.canvas().getClass().getDeclaredMethod("recordWinScore");
        win.setAccessible(true);
        game.setStatic("teldaria.TeldariaCanvas", "levelNo", Integer.valueOf(1));
        java.lang.reflect.Field elapsed = game.canvas().getClass().getDeclaredField("elapsed");
        elapsed.setAccessible(true);

        elapsed.setInt(game.canvas(), 300000);
        win.invoke(game.canvas());
        // 300000 / 3000 is a penalty of 100, leaving 1900.
        assertEquals(-100, staticInt("timePenalty"));
        assertEquals(0, staticInt("hintPenalty"));
        assertEquals(1900, record(1)[2]);
        assertEquals(1, record(1)[0]);
        assertEquals(1, record(1)[3]);
        // each earlier win of the puzzle takes 20% of what the time leaves
        win.invoke(game.canvas());
        // One earlier win takes 20% of 1900, which is 380, leaving 1520.
        assertEquals(-380, staticInt("hintPenalty"));
        assertEquals(1520, record(1)[2]);
        // the penalties never take the score below 0
        elapsed.setInt(game.canvas(), 7000000);
        win.invoke(game.canvas());
        // 7000000 / 3000 is 2333, but the time penalty stops at 2000.
        assertEquals(-2000, staticInt("timePenalty"));
        assertEquals(0, record(1)[2]);
        elapsed.setInt(game.canvas(), 0);
        // Six earlier wins take 120% of 2000.
        record(1)[3] = 6;
        win.invoke(game.canvas());
        assertEquals(0, record(1)[2]);
    }
}
