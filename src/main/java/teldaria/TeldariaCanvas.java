/*
 * Runs a sum-based number puzzle on a full-screen MIDP Canvas, along with its splash, menus, pause
 * menu, saved progress and online score features. runLoop drives fixed 80 ms ticks. Each tick
 * drains key counts, calls updateGame, whose work depends on screenState, and repaints through
 * paint, which switches on the same state. Menus are rebuilt by buildMenu from the screenId that
 * enterScreen sets, and handleInput turns key presses into screen changes or board edits. The
 * board is a 1200-byte array of 10×10 cells: placeDigit and clearCell keep the clue cells' sums,
 * empty counts and digit masks current and redraw changed cells into an off-screen 221×221 image.
 * Progress, the in-progress board and the language go to record stores, and ranking requests run
 * ServerConnection on a thread while a waiting dialog blocks.
 */
package teldaria;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import z.playw.teldaria.TeldariaMIDlet;

/**
 * Most state is static and is shared by the static helpers and the instance methods, so a second
 * instance would share the board, fonts, key tables and screenId with the first.
 */
public final class TeldariaCanvas extends Canvas
{

    /**
     * One ranking row filled by readRankings. number is the rank shown, which is the row's
     * position except for a last row that can carry the player's own rank.
     */
    public static class RecordEntry
    {
        /**
         * Rank shown on the left of the row's first line.
         */
        public int number;
        /**
         * Three bytes from the response turned into a String, shown under the rank.
         */
        public String code;
        /**
         * Player name read with ServerConnection.readString and shown right-aligned on the first
         * line.
         */
        public String name;
        /**
         * Score shown right-aligned on the second line of the row.
         */
        public int score;
    }

    /**
     * Owner used for exitApp, platformRequest and the active flag when the game leaves.
     */
    private TeldariaMIDlet midlet;
    public static final int screenWidth = GameConstants.screenWidth;
    public static final int screenHeight = GameConstants.screenHeight;
    /**
     * Screen height relative to 208, in thousandths. A 208 px screen gives 1000 and a 320 px
     * screen gives 320000 / 208 = 1538.
     */
    public static final int scaleUnit = screenHeight * 1000 / 208;
    /**
     * Player ids for the menu track (index 0) and the game track (index 1), set by loadMusic. They
     * stay -1 until music is first switched on.
     */
    private static int musicIds[] = {
        -1, -1
    };
    /**
     * Set from the music menus. When false, updateMusic stops playback on every tick.
     */
    public static boolean musicEnabled;
    /**
     * Track now playing (0 menu, 1 game) or -1 for none. updateMusic sets it to -1 to force the
     * track to start again.
     */
    private static int currentMusic = -1;
    /**
     * Milliseconds since the current track was started, advanced by 80 on each tick.
     */
    private static long musicTimer;
    /**
     * Font for menu text, soft keys and the board's header and footer.
     */
    public static NumericFont standardFont;
    /**
     * Digit fonts drawn into the board image: clueFont for given cells, errorFont for digits with
     * any error flag, resultFont for digits with none, smallFont for clue sums and notes.
     */
    public static NumericFont clueFont;
    public static NumericFont errorFont;
    public static NumericFont resultFont;
    public static NumericFont smallFont;
    /**
     * Sprite whose frames 1, 2 and 3 are drawn as the left, right and back soft keys. Frame 1 also
     * sets softKeyWidth.
     */
    private static SpriteSheet ticksSprite;
    /**
     * Frames 0 and 1 are the left and right arrows drawn around the selected menu row.
     */
    private static SpriteSheet menuArrows;
    public static SpriteSheet characterSprite;
    /**
     * Board cell frames: 2 is drawn for entry and given cells and also serves as the blank used to
     * erase a cell. Frames 3 and 4 mark the across and down clues of the cursor's runs.
     */
    private static SpriteSheet cellsSprite;
    private static Image menuBackground;
    private static Image bannerImage;
    private static Image puzzleIcon;
    private static Image teldariaTickImage;
    /**
     * Index order matches languageNames and languageLabels. Language menu item n, counted from 1,
     * loads entry n - 1.
     */
    private static final String langFiles[] = {
        "lang_EN.dat", "lang_FR.dat", "lang_DE.dat", "lang_IT.dat", "lang_ES.dat"
    };
    private static final String highLangFiles[] = {
        "highlang_EN.dat", "highlang_FR.dat", "highlang_DE.dat", "highlang_IT.dat", "highlang_ES.dat"
    };
    /**
     * Text for the online and purchase features. It is loaded only when ServerConnection.premium
     * or trial is set, and it stays null otherwise.
     */
    private static String highLangStrings[];
    /**
     * Chosen language name as stored in the "kakurolang" record store. It is matched against
     * languageNames.
     */
    private static String langName;
    /**
     * Main text table. Menu code compares selectedItem with its entries by reference, so a menu
     * item works only if it is the very String object taken from this array.
     */
    private static String strings[];
    /**
     * 0 runs the splash, 1 loads menu resources, 2 runs menus, 3 runs the board, 4 runs the pause
     * menus over the board, and 5 loads a board. updateGame and paint both switch on it.
     */
    public byte screenState = 0;
    /**
     * During play, 0 accepts board input and 1 holds the solved board until a key is pressed or 3
     * seconds pass.
     */
    public static int subState;
    /**
     * gameTime at the last setSubStateValue. The 3-second wait after solving counts from here.
     */
    public long stateTime;
    /**
     * Set by runLoop and cleared to end it. updateGame and paint return at once while it is false.
     */
    private static boolean running;
    /**
     * keyPressed ignores presses until buildMenu enables input on a screen that sets this.
     */
    private boolean inputEnabled;
    /**
     * Also gates board input: handleInput returns early while it is false. moveCursorDir clears
     * it, and moveCursor sets it again when the cursor reaches its target.
     */
    private boolean needsRedraw;
    /**
     * Wall-clock milliseconds spent in state 3, added by runLoop. elapsed is measured from
     * timeMark against this, so time in the pause menu is not counted.
     */
    private static long totalTime;
    private static long lastFrameTime;
    /**
     * Sum of the 80 ms steps run by runLoop.
     */
    private static long accumulatedTime;
    /**
     * Time baseline for elapsedTick. It is also read by the splash phases and reset by updateGame
     * during play and board loading.
     */
    private long lastTick;
    /**
     * Real milliseconds not yet turned into 80 ms update steps.
     */
    private long tickAccumulator;
    /**
     * Sum of the deltas passed to updateGame. Screen timers and dialogs compare against it.
     */
    public long gameTime;
    /**
     * Slots shared by the three key arrays: 7 to 16 are the digit keys 0 to 9, and the rest come
     * from GameConstants.keyAction. handleInput uses 0 and 1 for up and down, 2 and 3 for column
     * right and left, 4 and 5 for select, 6 for back and 17 for clear, as it does slot 7.
     */
    public static boolean keysDown[] = new boolean[18];
    /**
     * Rebuilt on each tick from keyCounts by updateKeyCounts. Handlers only test whether a slot is
     * above zero.
     */
    public static byte keyPresses[] = new byte[18];
    /**
     * Incremented by handleKeyEvent on each press and drained once per tick, so a press between
     * ticks is seen by exactly one tick.
     */
    public static byte keyCounts[] = new byte[18];
    /**
     * Text typed by multi-tap while textInputMode is set. handleKeyEvent stops appending at
     * maxInputLength characters.
     */
    public static final StringBuffer inputBuffer = new StringBuffer();
    public static int maxInputLength = 8;
    public static boolean textInputMode = false;
    /**
     * Characters cycled by repeated presses of each digit key, indexed by the digit. Each row ends
     * with the digit itself, and key 0 has only '0'.
     */
    public static char keyChars[][] = {
        {
            '0'
        }, {
            '1', '.', '/'
        }, {
            'A', 'B', 'C', '2'
        }, {
            'D', 'E', 'F', '3'
        }, {
            'G', 'H', 'I', '4'
        }, {
            'J', 'K', 'L', '5'
        }, {
            'M', 'N', 'O', '6'
        }, {
            'P', 'Q', 'R', 'S', '7'
        }, {
            'T', 'U', 'V', '8'
        }, {
            'W', 'X', 'Y', 'Z', '9'
        }, new char[0], new char[0]
    };
    /**
     * Multi-tap state: the same key pressed again within 500 ms advances keyCycleIndex and
     * replaces the last character instead of appending.
     */
    public static long lastKeyTime;
    public static int keyCycleIndex;
    public static int lastKey;
    /**
     * Pixels the splash frame lines grow per tick: 3% of the screen width, rounded down.
     */
    public static final int splashLineStep = GameConstants.screenWidth * 3 / 100;
    /**
     * Logo position, centred on the screen by loadLogo.
     */
    public static int logoX;
    public static int logoY;
    public static int logoWidth;
    public static int logoHeight;
    /**
     * Splash counter: pixels the frame lines reach past the image in phase 2, then the number of
     * black rectangles shown, 0 to 8, in phase 3.
     */
    public static int splashStep;
    /**
     * lastTick when the current splash phase or phase-3 step began.
     */
    public static long phaseStart;
    /**
     * Splash phase, 0 to 7, advanced by markPhase. paintSplash and updateSplash both switch on it.
     */
    public static int paintPhase = 0;
    /**
     * First splash image, placed 63 px left of the screen centre. The phase drawings treat it as
     * 126 px wide.
     */
    public static int zedX;
    public static int zedY;
    public static int zedHeight;
    public static Image logoImage;
    public static Image zedImage;
    /**
     * Title of the language menu written in each language. fillLanguageMenu shows the one for the
     * entry under the cursor.
     */
    private static final String languageLabels[] = {
        "LANGUAGE", "LANGUE", "SPRACHE", "LINGUA", "IDIOMA"
    };
    private static final String languageNames[] = {
        "ENGLISH", "FRAN\u00c7AIS", "DEUTSCH", "ITALIANO", "ESPA\u00d1OL"
    };
    /**
     * Loading-bar paints expected for the current load. drawLoadingBar fills the bar as
     * loadingStep approaches this value.
     */
    private static byte loadingSteps = 0;
    /**
     * Bar sits 15 px above the bottom, half the screen wide and centred. On a 176 px screen its
     * width is 88 and its x is (176 - 88) >> 1 = 44, because the shift binds after the
     * subtraction.
     */
    private static final int progressY = screenHeight - 15;
    private static final int progressWidth = screenWidth >> 1;
    private static final int progressX = screenWidth - progressWidth >> 1;
    /**
     * The fill is inset 2 px inside the frame, so it can be at most 4 px narrower than the frame.
     */
    private static final int progressFillX = progressX + 2;
    private static final int progressFillY = progressY + 2;
    private static final int progressFillMaxWidth = progressWidth - 4;
    /**
     * Menu slide-in step per tick, 4% of the height. A 208 px screen gives 8 px.
     */
    private static final int scrollAmount = screenHeight * 4 / 100;
    /**
     * One flag per resource group, set by its loader. loadMenuResources, updateGame and the music
     * handlers check them so that each group loads once.
     */
    private boolean graphicsLoaded;
    private boolean menuLoaded;
    private boolean boardLoaded;
    private boolean musicLoaded;
    /**
     * Static because the static drawButton reads it.
     */
    public static byte screenId;
    /**
     * gameTime when the current screen was entered. updateMenus leaves screen 3 after 5000 ms from
     * here.
     */
    private long screenEnterTime;
    /**
     * The selected String from menuItems. Handlers compare it by reference with strings entries.
     */
    private String selectedItem;
    private int selectedIndex;
    /**
     * Index of the first menu item drawn. Items above it have scrolled out.
     */
    private int firstVisibleItem;
    /**
     * Slot 0 holds the title when hasTitle is set, and items follow from slot 1. Unused slots hold
     * "", and countItems counts the rest. Screen 9 fills slots 1 to 20 with puzzle numbers.
     */
    private String menuItems[];
    /**
     * Rows including the title row, as used for box height.
     */
    private int itemCount;
    /**
     * Item rows that fit in the box. buildMenu lowers it while the box is too tall.
     */
    private int visibleRows;
    /**
     * Screen for which menuItems was last built. buildMenu returns early when it equals screenId,
     * so setting any other value forces a rebuild. The move methods also read the value 0 as the
     * first language screen.
     */
    private byte lastScreenId;
    /**
     * Height of the banner image, used as the height of bars, text rows and the title button.
     */
    public static int fontHeight;
    public int softKeyWidth;
    public int boxX;
    public int boxY;
    /**
     * Remaining slide-in distance of a menu box. Key presses are ignored while it is above zero.
     */
    public int scrollOffset;
    /**
     * Current top of the menu box during slide-in, boxY once the slide ends.
     */
    public int listY;
    public int boxWidth;
    public int boxHeight;
    /**
     * x of the speech pointer, 10 px left of the character sprite.
     */
    public int rightX;
    /**
     * Puzzle-list row geometry for screen 9: the row box x and width, the icon offset inside it,
     * and the width of the widest number.
     */
    private int puzzleX;
    private int puzzleWidth;
    private int iconOffset;
    private int textWidth;
    private int rowY;
    private int rowHeight;
    /**
     * Which bar icons drawSoftKeys draws. When both are set, the back key takes the right corner.
     */
    private boolean showSoftLeft;
    private boolean showBackKey;
    private boolean showSoftRight;
    /**
     * Menu background image when true, plain black when false.
     */
    private boolean hasBackground;
    private boolean hasTitle;
    /**
     * Set by enterScreen when going from screen 3 to screen 2, so the main menu box slides up from
     * below.
     */
    private boolean scrollTop;
    /**
     * When a dialog is open in state 2, decides whether the menu is drawn under it.
     */
    public boolean showList;
    private boolean showCharacter;
    private byte loadingStep;
    private int loadingBarWidth;
    /**
     * Offset that centres the arrow sprite vertically in a row of fontHeight.
     */
    private int iconYOffset;
    /**
     * Six ints per puzzle: [0] status (0 new, 1 solved, 2 in progress), [1] played ms, [2] last
     * score, [3] times solved, [4] tested by updateMenus before offering score submission, [5]
     * best score.
     */
    public int puzzleRecords[][];
    /**
     * Picks which strings entry, from index 42, the score screen's dialog shows. enterScreen sets
     * it at random on entering screen 11.
     */
    private int iconIndex;
    public int characterY;
    /**
     * -1 draws frame 0 still. Any other value is the animation passed to drawAnimated: 0 is set
     * when a puzzle starts and 1 after a win.
     */
    public static int characterAnim = -1;
    /**
     * Once set, any key during play ends the puzzle as won, and recordWinScore lowers the maximum
     * score to 500.
     */
    public static boolean cheated = false;
    /**
     * Key slots matched one after another on the main menu. Through handleKeyEvent they are the
     * digit keys 1, 9, 8 and 0, and any other key resets cheatPos to 0.
     */
    public static int cheatCode[] = {
        8, 16, 15, 7
    };
    public int cheatPos;
    /**
     * 221×221 off-screen image of the grid (10 cells of 22 px plus a border line). Changed cells
     * are redrawn into it in place, and paint only blits it.
     */
    private static Image boardBuffer;
    private static Graphics boardGraphics;
    /**
     * Current scroll of the board image, zero or negative. moveCursor moves it 1 px per tick
     * toward the target offset.
     */
    private static int offsetX;
    private static int offsetY;
    /**
     * Scroll that moveCursorDir wants, clamped so the image edge never leaves the viewport.
     */
    private static int targetOffsetX;
    private static int targetOffsetY;
    /**
     * Set by initBoardLayout when the 221 px board does not fit. The viewport then loses 12 px on
     * that side for a scrollbar.
     */
    private static boolean verticalScroll;
    private static boolean horizontalScroll;
    /**
     * Whether the level header bar is shown at the top. initBoardLayout drops it on short screens,
     * and the time then moves to the footer.
     */
    private static boolean showHeader = true;
    /**
     * Board viewport on screen. paint clips to it before drawing boardBuffer.
     */
    private static int boardX = 0;
    private static int boardY = 0;
    private static int boardWidth;
    private static int boardHeight;
    /**
     * Puzzle number from 1. puzzleRecords uses index levelNo - 1, and loadBoard reads
     * "<levelNo>.dat".
     */
    private static int levelNo = 0;
    /**
     * Cleared when the player declines to replace another in-progress puzzle. updateGame then
     * returns to the puzzle list.
     */
    private static boolean continueFlag = true;
    /**
     * True until a puzzle with a nonzero status is found. The first start then shows the help text
     * before loading.
     */
    private static boolean noRecords = true;
    /**
     * Entry cells without a digit. placeDigit calls checkSolved when it reaches 0.
     */
    private static int emptyCells = 0;
    /**
     * Cell index 0 to 99, row × 10 + column, under the cursor.
     */
    private static byte cursorCell = 0;
    /**
     * Cursor pixel position inside the board image. It steps 4 px per tick toward targetCursorX
     * and targetCursorY.
     */
    private static int cursorX = 0;
    private static int cursorY = 0;
    /**
     * Cell the cursor is moving to. cursorCell takes this value on arrival.
     */
    private static byte targetCell = 0;
    private static int targetCursorX = 0;
    private static int targetCursorY = 0;
    /**
     * gameTime of the last diagonal snap. moveCursor waits 500 ms from it before taking input
     * again.
     */
    private static long moveStartTime = 0L;
    /**
     * Tick counter for the note-slot blink. blinkOn flips every 10 ticks, which is 800 ms.
     */
    private static int blinkCounter = 0;
    private static boolean blinkOn;
    /**
     * Note slot 1 to 4: 1 top-left, 2 top-right, 3 bottom-left, 4 bottom-right of the cell.
     */
    private static byte cursorSubCell = 1;
    /**
     * Which parts paint redraws on the next frame. Each is cleared once drawn.
     */
    private static boolean redrawBoard;
    private static boolean redrawHeader;
    private static boolean redrawFooter;
    public static boolean redrawAll;
    /**
     * While set, digit keys write pencil notes, direction keys move between note slots, and the
     * footer shows strings[16].
     */
    private static boolean noteMode = false;
    // Board cells take 12 bytes each; byte 0 holds the cell type.
    private static byte board[] = new byte[1200];
    /**
     * Vertical rail geometry. listWidth is the vertical thumb length, not a width.
     */
    private int listX;
    private int listHeight;
    private int listRowY;
    private int listWidth;
    /**
     * Horizontal rail length and start, and the horizontal thumb length.
     */
    private int railWidth;
    private int bottomRailX;
    private int bottomRailY;
    private int thumbWidth;
    /**
     * totalTime when the current board was first painted. elapsed counts from it.
     */
    private long timeMark;
    private boolean timeStamped;
    /**
     * Played milliseconds for the current puzzle: the saved time plus this session's time.
     */
    private int elapsed;
    /**
     * Score parts shown on screen 11 and computed by recordWinScore.
     */
    private static int scoreBase;
    private static int maxScore;
    private static int timePenalty;
    private static int hintPenalty;
    private static int finalScore;
    /**
     * Dialog drawn over the current screen. setState, enterScreen, setSubStateValue and
     * updateLayout drop it.
     */
    public Dialog dialog;
    /**
     * Byte tables passed unchanged into the alias, score and ranking calls.
     */
    public static final byte keyBytesA[] = {
        14, 0, 15, 11
    };
    public static final byte keyBytesB[] = {
        38, 0, 11, 10
    };
    public Image shareImage;
    /**
     * Ranking rows from the last readRankings. drawRecords indexes them with record numbers from
     * 1.
     */
    public RecordEntry records[];
    /**
     * Row number, from 1, highlighted in the ranking list: the player's own row.
     */
    public int selectedRecord;
    /**
     * Scrollbar rail of the ranking list, placed 2 px right of the box.
     */
    private int gridX;
    private int gridY;
    private int gridLineWidth;
    private int gridHeight;
    /**
     * Ranking scroll in pixels. Rows are 52 px, so scrollPos / 52 is roughly the first visible
     * row.
     */
    private int scrollPos;
    private int thumbY;
    private int thumbLength;
    private boolean scrolling;
    /**
     * Ranking rows shown, at most 6. totalScrollHeight is 52 times this.
     */
    private int recordCount;
    private int visibleRecords;
    private int firstRecord;
    private int lastRecord;
    private int recordY;
    private int totalScrollHeight;
    /**
     * Ranking type sent by writeRankingRequest. Only 1 and 2 go out.
     */
    public int requestKind;
    /**
     * Alias to register. handleServerStatus can replace it with a server suggestion before a
     * retry.
     */
    public String newAlias;
    // Key words for the XTEA cipher used by encrypt.
    public static int xteaKey[] = {
        0, 0, 0, 0
    };

    /**
     * Starts with input off and the cursor gate open. The 21 menu slots and 20 puzzle records
     * match the loops that fill them, and thumbY starts at the rail's 2 px inset.
     */
    public TeldariaCanvas(TeldariaMIDlet midlet)
    {
        inputEnabled = false;
        needsRedraw = true;
        gameTime = 0L;
        selectedIndex = 0;
        firstVisibleItem = 1;
        menuItems = new String[21];
        lastScreenId = -1;
        rowY = 0;
        rowHeight = 0;
        loadingStep = 0;
        iconYOffset = 0;
        puzzleRecords = new int[20][6];
        cheatPos = 0;
        listX = 0;
        listHeight = 0;
        listRowY = 0;
        listWidth = 0;
        railWidth = 0;
        bottomRailX = 0;
        bottomRailY = 0;
        thumbWidth = 0;
        elapsed = 0;
        gridX = 0;
        gridY = 0;
        gridLineWidth = 0;
        gridHeight = 0;
        scrollPos = 0;
        thumbY = 2;
        thumbLength = 0;
        // Full-screen mode removes the system bars, so screenWidth and screenHeight cover the
        // whole drawn area.
        super.setFullScreenMode(true);
        this.midlet = midlet;
    }

    /**
     * Hiding during active play opens the pause menu, so play does not go on unseen.
     */
    public final void hideNotify()
    {
        if(screenState == 3 && subState == 0)
        {
            setState((byte)4, gameTime);
            enterScreen((byte)10, gameTime);
            redrawAll = true;
        }
    }

    /**
     * Also moves active play to the pause menu, so a return to the foreground lands on screen 10
     * with a full header redraw.
     */
    public final void showNotify()
    {
        if(screenState == 3 && subState == 0)
        {
            setState((byte)4, gameTime);
            enterScreen((byte)10, gameTime);
            redrawAll = true;
        }
    }

    /**
     * Draws every cell into boardBuffer from the board bytes and puts the cursor on the first
     * entry cell in row-major order. It then fits the 221 px board to the screen, dropping the
     * header or adding scrollbars as needed. loadBoard must have filled the board first.
     */
    private void initBoardLayout()
    {
        offsetX = 0;
        offsetY = 0;
        boardHeight = 0;
        boardWidth = 0;
        boardX = 0;
        boardY = 0;
        showHeader = true;
        boardGraphics.setClip(0, 0, 221, 221);
        boolean found = false;
        // Cells are 12 bytes apart, so i / 12 is the cell index and cellPixelX and cellPixelY
        // place each cell on a 22 px grid.
        for(int i = 0; i < board.length; i += 12)
        {
            // Given cells use the entry frame 2 as background, and their digit is added below with
            // clueFont.
            if(board[i] == 3)
            {
                cellsSprite.draw(boardGraphics, 2, cellPixelX(i), cellPixelY(i), (byte)0);
            } else
            {
                cellsSprite.draw(boardGraphics, board[i], cellPixelX(i), cellPixelY(i), (byte)0);
                // Only the first entry cell found takes the cursor, which places it at the
                // top-most, left-most entry cell.
                if(board[i] == 2 && !found)
                {
                    found = true;
                    cursorCell = (byte)(i / 12);
                    cursorX = pixelX(cursorCell);
                    cursorY = pixelY(cursorCell);
                    targetCell = cursorCell;
                    targetCursorX = cursorX;
                    targetCursorY = cursorY;
                    cursorSubCell = 1;
                }
            }
            // A clue draws its down sum at the bottom left and its across sum at the top right. A
            // zero sum means no run in that direction and draws nothing.
            if(board[i] == 1)
            {
                int x = cellPixelX(i);
                int y = cellPixelY(i);
                if(board[i + 1] != 0)
                    smallFont.drawAnchored(boardGraphics, String.valueOf(board[i + 1]), x + 2, y + 3 + 18, 68);
                if(board[i + 2] != 0)
                    smallFont.drawText(boardGraphics, String.valueOf(board[i + 2]), x + 3, y + 2, 18, 18, 24);
            } else
            if(board[i] == 3)
            {
                clueFont.drawText(boardGraphics, String.valueOf(board[i + 1]), cellPixelX(i), cellPixelY(i), 23, 23, 3);
            } else
            if(board[i] == 2 && board[i + 1] != 0)
            {
                // A placed digit with none of the four error flags is drawn in resultFont after
                // erasing. Any flag selects errorFont.
                if(board[i + 8] == 0 && board[i + 9] == 0 && board[i + 10] == 0 && board[i + 11] == 0)
                {
                    drawCellNumber(i, (byte)2);
                    boardGraphics.setClip(0, 0, 221, 221);
                    resultFont.drawText(boardGraphics, String.valueOf(board[i + 1]), cellPixelX(i), cellPixelY(i), 23, 23, 3);
                } else
                {
                    errorFont.drawText(boardGraphics, String.valueOf(board[i + 1]), cellPixelX(i), cellPixelY(i), 23, 23, 3);
                }
            } else
            if(board[i + 2] != 0 || board[i + 3] != 0)
            {
                drawCellNotes(i);
            }
        }

        redrawBoard = true;
        redrawFooter = true;
        // Fitting example, 176×208 screen with fontHeight 20: height 208 - 40 = 168 < 219 drops
        // the header and gives 188, still < 219, so vertical scroll takes 12 px and width becomes
        // 164 at boardX 2. Then 164 < 219 adds horizontal scroll and height becomes 176 at boardY
        // 2.
        boardWidth = screenWidth;
        boardHeight = screenHeight - (fontHeight << 1);
        if(219 > boardHeight)
        {
            showHeader = false;
            boardHeight += fontHeight;
            if(219 > boardHeight)
            {
                verticalScroll = true;
                // The 12 px are split as 4 for the gap and rail and 8 for a margin. boardX += 2
                // keeps the image off the left edge.
                boardWidth -= 4;
                boardWidth -= 8;
                boardX += 2;
            }
        } else
        {
            offsetY = 0;
        }
        if(219 > boardWidth)
        {
            horizontalScroll = true;
            boardHeight -= 4;
            boardHeight -= 8;
            boardY += 2;
            // Horizontal scroll costs height, so the header is checked again. If the board still
            // does not fit, vertical scroll is added as well.
            if(showHeader && 219 > boardHeight)
            {
                showHeader = false;
                boardHeight += fontHeight;
                if(!verticalScroll && 219 > boardHeight)
                {
                    verticalScroll = true;
                    boardWidth -= 4;
                    boardWidth -= 8;
                    boardX += 2;
                }
            }
        } else
        {
            offsetX = 0;
        }
        if(showHeader)
        {
            redrawHeader = true;
            boardY = fontHeight;
        } else
        {
            redrawHeader = false;
        }
        // When a direction fits, the board is centred in the spare space and the viewport becomes
        // 221 px. A 240 px wide area gives boardX += (240 - 221) >> 1 = 9.
        if(!verticalScroll && !horizontalScroll)
        {
            boardX += boardWidth - 221 >> 1;
            boardY += boardHeight - 221 >> 1;
            boardHeight = 221;
            boardWidth = 221;
        } else
        if(!verticalScroll)
        {
            boardY += boardHeight - 221 >> 1;
            boardHeight = 221;
        } else
        if(!horizontalScroll)
        {
            boardX += boardWidth - 221 >> 1;
            boardWidth = 221;
        }
        // The vertical thumb length is the visible fraction of the rail. With boardHeight 176:
        // listHeight 172, thumb (172 - 4) × 176 / 221 = 133.
        if(verticalScroll)
        {
            listX = boardX + boardWidth + 3;
            listRowY = boardY + 2;
            listHeight = boardHeight - 4;
            listWidth = (listHeight - 4) * boardHeight / 221;
        }
        if(horizontalScroll)
        {
            bottomRailX = boardX + 2;
            bottomRailY = boardY + boardHeight + 3;
            railWidth = boardWidth - 4;
            thumbWidth = (railWidth - 4) * boardWidth / 221;
        }
        resetHud();
        boardGraphics.setClip(0, 0, 221, 221);
        // The next state-3 paint takes timeMark from totalTime, so elapsed restarts from the saved
        // time.
        timeStamped = false;
    }

    /**
     * Loads only the groups not yet loaded and adds the matching number of steps to loadingSteps.
     * The progress bar then reaches its end exactly when loading finishes.
     */
    private void loadMenuResources()
    {
        if(!menuLoaded && !graphicsLoaded)
        {
            loadingSteps += 7;
            loadMenuGraphics();
            loadFonts();
        } else
        if(!graphicsLoaded)
        {
            loadingSteps += 2;
            loadFonts();
        } else
        if(!menuLoaded)
        {
            loadingSteps += 5;
            loadMenuGraphics();
        }
        // Runs after the loads because it needs ticksSprite for boxWidth. fontHeight and
        // softKeyWidth come from the loaded images, so buildMenu is called last.
        updateLayout();
        fontHeight = bannerImage.getHeight();
        iconYOffset = fontHeight - menuArrows.frameHeight(0) >> 1;
        softKeyWidth = ticksSprite.frameWidth(1) + 4;
        buildMenu();
    }

    /**
     * Changes the top-level state and clears any dialog. Leaving the pause menu resets the
     * selection to its first item.
     */
    public final void setState(byte state, long time)
    {
        if(dialog != null)
            dialog = null;
        if(screenState == 4)
        {
            selectedItem = menuItems[1];
            selectedIndex = 1;
        }
        // Entering play resets note mode and the HUD redraw flags.
        if(state == 3)
            resetHud();
        // Entering the pause menu sets lastScreenId to 0, which differs from the pause screen's
        // id, so buildMenu rebuilds it. redrawAll makes drawScreen repaint the header once.
        if(state == 4)
        {
            lastScreenId = 0;
            redrawAll = true;
        }
        screenState = state;
    }

    /**
     * Paints synchronously. The loaders call it between steps, and each paint in states 1 and 5
     * advances drawLoadingBar by one step.
     */
    public final void flushPaint()
    {
        repaint();
        serviceRepaints();
    }

    /**
     * Moves the selection up, stopping at item 1 and scrolling the window when the selection
     * reaches its first row. On the first language screen the title is relabelled for the new
     * entry.
     */
    private void moveSelectionUp()
    {
        selectedIndex--;
        if(selectedIndex <= 0)
            selectedIndex = 1;
        if(selectedIndex <= firstVisibleItem)
            firstVisibleItem--;
        if(firstVisibleItem < 1)
            firstVisibleItem = 1;
        selectedItem = menuItems[selectedIndex];
        if(lastScreenId == 0)
            fillLanguageMenu();
    }

    /**
     * Moves down and keeps the window full. Example: 6 items, 4 rows, window at 1: selecting 4
     * meets 4 >= 1 + 4 - 1 and scrolls to 2. Selecting 5 scrolls to 3, and because slot 7 is ""
     * the window is pinned at 6 - 4 + 1 = 3.
     */
    private void moveSelectionDown()
    {
        selectedIndex++;
        if(selectedIndex > countItems())
            selectedIndex = countItems();
        if(selectedIndex >= (firstVisibleItem + visibleRows) - 1)
            firstVisibleItem++;
        if(firstVisibleItem + visibleRows >= menuItems.length || menuItems[firstVisibleItem + visibleRows].equals(""))
            firstVisibleItem = (countItems() - visibleRows) + 1;
        selectedItem = menuItems[selectedIndex];
        if(lastScreenId == 0)
            fillLanguageMenu();
    }

    /**
     * Dispatches this tick's keyPresses by screenState and then screenId. Nothing runs while the
     * board cursor is moving, because needsRedraw is false then.
     */
    private void handleInput()
    {
        if(!needsRedraw)
            return;
        switch(screenState)
        {
        case 2:
            switch(screenId)
            {
            case 0:
            case 7:
                if(keyPresses[5] > 0 || keyPresses[4] > 0 || keyPresses[12] > 0)
                {
                    // Finds the chosen language by reference, saves it and reloads the text
                    // tables. Slot i maps to file i - 1 because slot 0 is the title.
                    for(int i = 1; i < itemCount; i++)
                    {
                        if(selectedItem != menuItems[i])
                            continue;
                        langName = menuItems[i];
                        saveLanguage();
                        strings = loadLines(langFiles[i - 1]);
                        if(ServerConnection.premium || ServerConnection.trial)
                            highLangStrings = loadLines(highLangFiles[i - 1]);
                        break;
                    }

                    // The first-run language screen (0) goes on to the music question. The options
                    // language screen (7) returns to options.
                    if(screenId == 0)
                        enterScreen((byte)1, gameTime);
                    else
                        enterScreen((byte)5, gameTime);
                } else
                if(keyPresses[1] > 0 || keyPresses[15] > 0)
                    moveSelectionDown();
                else
                if(keyPresses[0] > 0 || keyPresses[9] > 0)
                    moveSelectionUp();
                else
                if(keyPresses[6] > 0 && screenId == 7)
                    enterScreen((byte)5, gameTime);
                break;

            // Select turns music on, loading the tracks once, and back turns it off. Both go on to
            // screen 3.
            case 1:
                if(keyPresses[5] > 0 || keyPresses[4] > 0 || keyPresses[12] > 0)
                {
                    if(!musicLoaded)
                        loadMusic();
                    musicEnabled = true;
                    enterScreen((byte)3, gameTime);
                } else
                if(keyPresses[6] > 0)
                {
                    musicEnabled = false;
                    enterScreen((byte)3, gameTime);
                }
                break;

            case 2:
                if(!cheated)
                {
                    // pressed ends as the highest slot pressed this tick. It must equal the next
                    // cheatCode entry, or matching starts again from the beginning.
                    int pressed = -1;
                    for(int i = 0; i < keyPresses.length; i++)
                        if(keyPresses[i] > 0)
                            pressed = i;

                    if(pressed != -1)
                        if(cheatCode[cheatPos] == pressed)
                        {
                            cheatPos++;
                            if(cheatPos == cheatCode.length)
                            {
                                cheated = true;
                                System.out.println("Cheated");
                            }
                        } else
                        {
                            cheatPos = 0;
                        }
                }
                if(keyPresses[1] > 0 || keyPresses[15] > 0)
                {
                    moveSelectionDown();
                } else
                if(keyPresses[0] > 0 || keyPresses[9] > 0)
                {
                    moveSelectionUp();
                } else
                if(keyPresses[5] > 0 || keyPresses[4] > 0 || keyPresses[12] > 0)
                {
                    // Main menu actions. The items exist only when buildMenu added them, so the
                    // purchase entry appears only for trial users and rankings only for premium
                    // users.
                    if(selectedItem == strings[8])
                    {
                        characterAnim = -1;
                        enterScreen((byte)9, gameTime);
                    } else
                    if(selectedItem == strings[25])
                        enterScreen((byte)7, gameTime);
                    else
                    if(selectedItem == strings[10])
                        enterScreen((byte)5, gameTime);
                    else
                    if(selectedItem == strings[11])
                        enterScreen((byte)12, gameTime);
                    else
                    if(selectedItem == strings[12])
                    {
                        // Answer 1 opens the purchase request and stops the loop. Other answers
                        // stay on the menu.
                        if(Dialog.show(highLangStrings[16], "", 0, 1, this, true, true, false) == 1)
                            try
                            {
                                requestPurchase();
                                running = false;
                            }
                            catch(Exception exception)
                            {
                                exception.printStackTrace();
                            }
                    } else
                    if(selectedItem == strings[13])
                        enterScreen((byte)4, gameTime);
                    else
                    if(selectedItem == strings[17])
                        Dialog.show(String.valueOf(strings[6]) + "\nV." + TeldariaMIDlet.versionName + strings[22], strings[17], 0, 0, this, false, false, true);
                    else
                    if(selectedItem == strings[3])
                        midlet.exitApp();
                }
                break;

            // Screen 3 leaves early when any key is held. Otherwise updateMenus leaves it after 5
            // seconds.
            case 3:
                for(int i = 0; i < keysDown.length; i++)
                    if(keysDown[i])
                        enterScreen((byte)2, gameTime);

                break;

            case 4:
                if(keyPresses[1] > 0 || keyPresses[15] > 0)
                {
                    moveSelectionDown();
                } else
                if(keyPresses[0] > 0 || keyPresses[9] > 0)
                {
                    moveSelectionUp();
                } else
                if(keyPresses[5] > 0 || keyPresses[4] > 0 || keyPresses[12] > 0)
                {
                    // Both help entries show strings[23] or strings[21] as a dialog titled with
                    // the menu entry.
                    if(selectedItem == strings[7])
                        Dialog.show(strings[23], strings[13], 1, 0, this, false, false, true);
                    if(selectedItem == strings[14])
                        Dialog.show(strings[21], strings[14], 1, 0, this, false, false, true);
                } else
                if(keyPresses[6] > 0)
                {
                    enterScreen((byte)2, gameTime);
                }
                break;

            case 5:
                if(keyPresses[1] > 0 || keyPresses[15] > 0)
                {
                    moveSelectionDown();
                } else
                if(keyPresses[0] > 0 || keyPresses[9] > 0)
                {
                    moveSelectionUp();
                } else
                if(keyPresses[5] > 0 || keyPresses[4] > 0 || keyPresses[12] > 0)
                {
                    if(selectedItem == strings[18])
                        enterScreen((byte)8, gameTime);
                    else
                    if(selectedItem == strings[25])
                        enterScreen((byte)7, gameTime);
                } else
                if(keyPresses[6] > 0)
                {
                    enterScreen((byte)2, gameTime);
                }
                break;

            case 8:
                if(keyPresses[5] > 0 || keyPresses[4] > 0 || keyPresses[12] > 0)
                {
                    if(!musicLoaded)
                        loadMusic();
                    // Music is on only if the selected entry is strings[19]. Tracks load the first
                    // time music is chosen.
                    musicEnabled = selectedItem == strings[19];
                    if(screenId == 1)
                        enterScreen((byte)3, gameTime);
                    else
                        enterScreen((byte)5, gameTime);
                } else
                if(keyPresses[1] > 0 || keyPresses[15] > 0)
                    moveSelectionDown();
                else
                if(keyPresses[0] > 0 || keyPresses[9] > 0)
                    moveSelectionUp();
                else
                if(keyPresses[6] > 0 && screenId == 8)
                    enterScreen((byte)5, gameTime);
                break;

            case 9:
                if(keyPresses[1] > 0 || keyPresses[15] > 0)
                {
                    moveSelectionDown();
                } else
                if(keyPresses[0] > 0 || keyPresses[9] > 0)
                {
                    moveSelectionUp();
                } else
                if(keyPresses[5] > 0 || keyPresses[4] > 0 || keyPresses[12] > 0)
                {
                    // Menu slots 1 to 20 hold the puzzle numbers, so selectedIndex is the 1-based
                    // level.
                    levelNo = selectedIndex;
                    characterAnim = 0;
                    // noRecords stays true only while every puzzle has status 0. The first start
                    // then shows the help dialog before loading.
                    for(int i = 0; i < puzzleRecords.length && noRecords; i++)
                        if(puzzleRecords[i][0] != 0)
                            noRecords = false;

                    if(!noRecords)
                    {
                        setState((byte)5, gameTime);
                    } else
                    {
                        enterScreen((byte)16, gameTime);
                        Dialog.show(strings[23], strings[13], 1, 0, this, true, false, false);
                        noRecords = false;
                        setState((byte)5, gameTime);
                    }
                } else
                if(keyPresses[6] > 0)
                {
                    enterScreen((byte)2, gameTime);
                }
                break;

            // Up and down scroll the score dialog. Any other key leaves, to the score-submission
            // screen for premium users or the main menu otherwise.
            case 11:
                if(keyPresses[1] > 0 || keyPresses[15] > 0 || keyPresses[0] > 0 || keyPresses[9] > 0)
                {
                    dialog.update();
                } else
                {
                    for(int i = 0; i < keyPresses.length; i++)
                        if(keyPresses[i] > 0)
                            if(ServerConnection.premium)
                                enterScreen((byte)15, gameTime);
                            else
                                enterScreen((byte)2, gameTime);

                }
                break;

            case 12:
                if(keyPresses[1] > 0 || keyPresses[15] > 0)
                {
                    moveSelectionDown();
                } else
                if(keyPresses[0] > 0 || keyPresses[9] > 0)
                {
                    moveSelectionUp();
                } else
                if(keyPresses[5] > 0 || keyPresses[4] > 0 || keyPresses[12] > 0)
                {
                    // Each step can leave screen 12 on failure or cancel, so the ranking screen is
                    // entered only if the screen is still 12 afterwards.
                    if(selectedItem == strings[27])
                    {
                        // obtainAlias may move to another screen on failure or cancel. The
                        // screenId checks stop the flow in that case.
                        obtainAlias(TeldariaMIDlet.aliasBuffer, standardFont, 16777215, keyBytesA, keyBytesB, shareImage);
                        if(screenId == 12)
                        {
                            requestKind = 1;
                            fetchRankings(TeldariaMIDlet.aliasBuffer, highLangStrings, standardFont, 16777215, keyBytesA, keyBytesB, shareImage);
                            if(screenId == 12)
                                enterScreen((byte)13, gameTime);
                        }
                    } else
                    if(selectedItem == strings[28])
                    {
                        obtainAlias(TeldariaMIDlet.aliasBuffer, standardFont, 16777215, keyBytesA, keyBytesB, shareImage);
                        if(screenId == 12)
                        {
                            requestKind = 1;
                            fetchRankings(TeldariaMIDlet.aliasBuffer, highLangStrings, standardFont, 16777215, keyBytesA, keyBytesB, shareImage);
                            if(screenId == 12)
                                enterScreen((byte)14, gameTime);
                        }
                    }
                } else
                if(keyPresses[6] > 0)
                {
                    enterScreen((byte)2, gameTime);
                }
                break;

            // Ranking lists scroll 5 px per press, and only when the rows are taller than the box.
            // Screens 17 and 18 follow a score submission and return to the main menu. Screens 13
            // and 14 go back to the online menu.
            case 13:
            case 14:
            case 17:
            case 18:
                if(keyPresses[1] > 0 || keyPresses[15] > 0)
                {
                    if(scrolling)
                    {
                        scrollPos += 5;
                        // recordY shifts the rows up by the part of a 52 px row scrolled past.
                        // scrollPos 60 moves them up by 60 % 52 = 8 px.
                        recordY = (boxY + fontHeight) - scrollPos % 52;
                        // The thumb moves in proportion to the scroll. With 312 px of rows and a
                        // 200 px view, scrollPos 50 puts it at 200 × 50 / 312 = 32.
                        thumbY = ((boxHeight - fontHeight) * scrollPos) / totalScrollHeight;
                        // Clamps at the bottom so the last row ends at the box edge, and shows the
                        // last visibleRecords rows.
                        if(scrollPos > totalScrollHeight - (boxHeight - fontHeight))
                        {
                            scrollPos = totalScrollHeight - (boxHeight - fontHeight);
                            thumbY = ((boxHeight - fontHeight) * scrollPos) / totalScrollHeight;
                            firstRecord = (recordCount - visibleRecords) + 1;
                            recordY = (boxY + fontHeight) - scrollPos % 52;
                        }
                        // Passing a 52 px boundary moves the drawn row range down by one, with
                        // lastRecord capped at recordCount.
                        if(scrollPos >= firstRecord * 52)
                        {
                            firstRecord++;
                            lastRecord++;
                            if(lastRecord > recordCount)
                                lastRecord = recordCount;
                        }
                        if(thumbY + gridY + thumbLength > (gridY + gridHeight) - 2)
                            thumbY = (gridY + gridHeight) - 2 - thumbLength;
                    }
                } else
                if(keyPresses[0] > 0 || keyPresses[9] > 0)
                {
                    if(scrolling)
                    {
                        scrollPos -= 5;
                        thumbY = ((boxHeight - fontHeight) * scrollPos) / totalScrollHeight;
                        if(scrollPos < 0)
                        {
                            scrollPos = 0;
                            thumbY = 2;
                        }
                        // Scrolling back above the first row's top moves the range up by one,
                        // never above row 1.
                        if(scrollPos < (firstRecord - 1) * 52)
                        {
                            firstRecord--;
                            lastRecord = (firstRecord + visibleRecords) - 1;
                            if(firstRecord <= 0)
                            {
                                firstRecord = 1;
                                lastRecord = visibleRecords;
                            }
                        }
                        recordY = (boxY + fontHeight) - scrollPos % 52;
                        if(thumbY < 2)
                            thumbY = 2;
                    }
                } else
                if(keyPresses[5] > 0 || keyPresses[4] > 0 || keyPresses[12] > 0)
                {
                    if(screenId == 17 || screenId == 18)
                        enterScreen((byte)2, gameTime);
                } else
                if(keyPresses[6] > 0 && (screenId == 13 || screenId == 14))
                {
                    enterScreen((byte)12, gameTime);
                }
                break;

            default:
                break;
            }
            break;

        case 3:
            switch(subState)
            {
            case 0:
                // After the cheat, any key during play scores the puzzle as won and shows the
                // solved state.
                if(cheated)
                {
                    for(int i = 0; i < keyPresses.length && screenState == 3; i++)
                        if(keyPresses[i] > 0)
                        {
                            recordWinScore();
                            setSubStateValue((byte)1, gameTime);
                            return;
                        }

                    return;
                }
                // Select toggles note mode on entry cells only. The cell is redrawn so a placed
                // digit is hidden in note mode, where the notes show, and shown again with the
                // right font when note mode ends.
                if(keyPresses[5] > 0 || keyPresses[4] > 0)
                {
                    int cell = cellAddress(cursorCell);
                    if(board[cell] == 2)
                    {
                        noteMode = !noteMode;
                        redrawFooter = true;
                        if(noteMode)
                        {
                            cursorSubCell = 1;
                            if(board[cell + 1] != 0)
                            {
                                drawCellNumber(cell, (byte)2);
                                if(board[cell + 2] != 0 || board[cell + 3] != 0)
                                    drawNotes(cell);
                            }
                        } else
                        if(!noteMode && board[cell + 1] != 0)
                        {
                            drawCellNumber(cell, (byte)2);
                            boardGraphics.setClip(0, 0, 221, 221);
                            if(board[cell + 8] == 0 && board[cell + 9] == 0 && board[cell + 10] == 0 && board[cell + 11] == 0)
                            {
                                boardGraphics.setClip(0, 0, 221, 221);
                                resultFont.drawText(boardGraphics, String.valueOf(board[cell + 1]), cellPixelX(cell), cellPixelY(cell), 23, 23, 3);
                            } else
                            {
                                boardGraphics.setClip(0, 0, 221, 221);
                                errorFont.drawText(boardGraphics, String.valueOf(board[cell + 1]), cellPixelX(cell), cellPixelY(cell), 23, 23, 3);
                            }
                        } else
                        if(noteMode)
                        {
                            cursorSubCell = 1;
                        }
                    }
                    return;
                }
                // Back pauses play and opens the pause menu.
                if(keyPresses[6] > 0)
                {
                    setState((byte)4, gameTime);
                    enterScreen((byte)10, gameTime);
                    return;
                }
                // Slots 2, 3, 0 and 1 move the cursor one cell, or move the note slot while in
                // note mode.
                if(keyPresses[2] > 0)
                {
                    if(!noteMode)
                        moveCursorDir(2);
                    else
                        rotateSubCell(2);
                    return;
                }
                if(keyPresses[3] > 0)
                {
                    if(!noteMode)
                        moveCursorDir(3);
                    else
                        rotateSubCell(3);
                    return;
                }
                if(keyPresses[0] > 0)
                {
                    if(!noteMode)
                        moveCursorDir(0);
                    else
                        rotateSubCell(0);
                    return;
                }
                if(keyPresses[1] > 0)
                {
                    if(!noteMode)
                        moveCursorDir(1);
                    else
                        rotateSubCell(1);
                    return;
                }
                // Clear removes the digit, which brings the kept notes back into view, or in note
                // mode removes only the selected note.
                if(keyPresses[7] > 0 || keyPresses[17] > 0)
                {
                    int cell = cellAddress(cursorCell);
                    if(board[cell] == 2)
                        if(!noteMode)
                        {
                            if(board[cell + 1] != 0)
                            {
                                clearCell(cell);
                                if(board[cell + 2] != 0 || board[cell + 3] != 0)
                                    drawNotes(cell);
                            }
                        } else
                        {
                            clearSelectedNote(cell);
                        }
                    return;
                }
                // Slots 8 to 16 are the digit keys 1 to 9. Only one digit per tick is applied, the
                // lowest pressed.
                if(keyPresses[8] > 0)
                    applyDigit(1);
                else
                if(keyPresses[9] > 0)
                    applyDigit(2);
                else
                if(keyPresses[10] > 0)
                    applyDigit(3);
                else
                if(keyPresses[11] > 0)
                    applyDigit(4);
                else
                if(keyPresses[12] > 0)
                    applyDigit(5);
                else
                if(keyPresses[13] > 0)
                    applyDigit(6);
                else
                if(keyPresses[14] > 0)
                    applyDigit(7);
                else
                if(keyPresses[15] > 0)
                    applyDigit(8);
                else
                if(keyPresses[16] > 0)
                    applyDigit(9);
                return;

            case 1:
                // Once solved, any key goes to the score screen. clearKeys drops the press so it
                // does not act on the next screen.
                for(int i = 0; i < keyPresses.length && screenState == 3; i++)
                    if(keyPresses[i] > 0)
                    {
                        enterScreen((byte)11, gameTime);
                        setState((byte)2, gameTime);
                        clearKeys();
                    }

                return;

            default:
                break;
            }
            break;

        case 4:
            switch(screenId)
            {
            case 8:
                if(keyPresses[1] > 0 || keyPresses[15] > 0)
                {
                    moveSelectionDown();
                    return;
                }
                if(keyPresses[0] > 0 || keyPresses[9] > 0)
                {
                    moveSelectionUp();
                    return;
                }
                if(keyPresses[5] > 0 || keyPresses[4] > 0 || keyPresses[12] > 0)
                {
                    if(!musicLoaded)
                        loadMusic();
                    // Applied at once with updateMusic so the pause menu plays or stops the track
                    // before the screen changes.
                    musicEnabled = selectedItem == strings[19];
                    updateMusic();
                    enterScreen((byte)10, gameTime);
                    return;
                }
                if(keyPresses[6] > 0)
                {
                    enterScreen((byte)10, gameTime);
                    return;
                }
                break;

            case 10:
                if(keyPresses[1] > 0 || keyPresses[15] > 0)
                {
                    moveSelectionDown();
                    return;
                }
                if(keyPresses[0] > 0 || keyPresses[9] > 0)
                {
                    moveSelectionUp();
                    return;
                }
                // Back resumes play in subState 0.
                if(keyPresses[6] > 0)
                {
                    setState((byte)3, gameTime);
                    setSubStateValue((byte)0, gameTime);
                    return;
                }
                if(keyPresses[5] > 0 || keyPresses[4] > 0 || keyPresses[12] > 0)
                {
                    if(selectedItem == strings[2])
                    {
                        setState((byte)3, gameTime);
                        setSubStateValue((byte)0, gameTime);
                        return;
                    }
                    // Clears the cursor cell's digit and notes, then resumes. Given cells are left
                    // alone.
                    if(selectedItem == strings[34])
                    {
                        int cell = cellAddress(cursorCell);
                        if(board[cell] == 2)
                        {
                            if(board[cell + 1] != 0)
                                clearCell(cell);
                            if(board[cell + 2] != 0 || board[cell + 3] != 0)
                                clearPencilBits(cell);
                        }
                        setState((byte)3, gameTime);
                        setSubStateValue((byte)0, gameTime);
                        return;
                    }
                    // Clears every entry cell with a digit or notes, which resets the board to its
                    // givens, then resumes.
                    if(selectedItem == strings[33])
                    {
                        for(int i = 0; i < board.length; i += 12)
                            if(board[i] == 2 && (board[i + 1] != 0 || board[i + 2] != 0 || board[i + 3] != 0))
                            {
                                clearCell(i);
                                clearPencilBits(i);
                            }

                        setState((byte)3, gameTime);
                        setSubStateValue((byte)0, gameTime);
                        return;
                    }
                    if(selectedItem == strings[18])
                    {
                        enterScreen((byte)8, gameTime);
                        return;
                    }
                    // Saves the board and progress, then leaves to the main menu. The save must
                    // run before setState, which drops the pause state.
                    if(selectedItem == strings[35])
                    {
                        saveUserBoard();
                        saveInfo();
                        enterScreen((byte)2, gameTime);
                        setState((byte)2, gameTime);
                        return;
                    }
                }
                break;

            default:
                return;
            }
            break;

        default:
            break;
        }
    }

    /**
     * Runs one fixed step: music, input, then the current state's update. Any exception is shown
     * in a dialog instead of ending the loop.
     */
    private void updateGame(long delta)
    {
        try
        {
            if(!running)
                return;
            gameTime += delta;
            updateMusic();
            handleInput();
            switch(screenState)
            {
            case 0:
                updateSplash();
                break;

            // Frees the splash images before loading menus, restores progress and language, and
            // opens the language screen when no language could be loaded.
            case 1:
                flushPaint();
                freeLogo();
                loadInfo();
                if(loadSavedLanguage())
                    enterScreen((byte)1, gameTime);
                else
                    enterScreen((byte)0, gameTime);
                loadMenuResources();
                setState((byte)2, gameTime);
                break;

            case 2:
            case 4:
                updateMenus();
                break;

            case 3:
                if(subState == 1)
                {
                    // The solved board stays 3000 ms of game time before the score screen opens on
                    // its own.
                    if(gameTime > stateTime + 3000L)
                    {
                        enterScreen((byte)11, gameTime);
                        setState((byte)2, gameTime);
                    }
                    break;
                }
                // Resetting the baseline every tick keeps elapsedTick's delta short during play,
                // which limits the stall check in elapsedTick to time spent outside updateGame.
                lastTick = System.currentTimeMillis();
                // Saved time plus this session's time. Saved 60000 ms and 5000 ms since timeMark
                // give 65000, shown as "01:05".
                elapsed = (int)(puzzleRecords[levelNo - 1][1] + (totalTime - timeMark));
                moveCursor();
                if(noteMode)
                {
                    // The note-slot highlight blinks only in note mode.
                    blinkCounter++;
                    if(blinkCounter % 10 == 0)
                        blinkOn = !blinkOn;
                }
                break;

            case 5:
                flushPaint();
                if(!boardLoaded)
                    loadBoardGraphics();
                // Only one board can be stored in progress. When another puzzle is in progress,
                // the player is asked whether to start this one anyway: answer 1 goes on and 2
                // returns to the puzzle list.
                boolean askPending = true;
                for(int i = 0; i < puzzleRecords.length && askPending; i++)
                    if(puzzleRecords[i][0] == 2 && i != levelNo - 1)
                    {
                        askPending = false;
                        int answer = Dialog.show(strings[9], "", 1, 1, this, true, true, false);
                        if(answer == 1)
                            continueFlag = true;
                        else
                        if(answer == 2)
                            continueFlag = false;
                    }

                flushPaint();
                if(continueFlag)
                {
                    loadBoard();
                    initBoardLayout();
                    setState((byte)3, gameTime);
                    setSubStateValue((byte)0, gameTime);
                } else
                {
                    setState((byte)2, gameTime);
                    enterScreen((byte)9, gameTime);
                    continueFlag = true;
                }
                // Loading can take long, so lastTick is reset to keep elapsedTick from seeing a
                // stall and pausing the new game.
                if(boardLoaded)
                    lastTick = System.currentTimeMillis();
                break;

            default:
                break;
            }
        }
        catch(Exception exception)
        {
            Dialog.show("PROCESS \n" + exception.toString().toUpperCase(), "", 0, 1, this, true, true, false);
        }
    }

    /**
     * Draws the current state. Any exception is shown in a dialog with the screen id.
     */
    public final void paint(Graphics g)
    {
        try
        {
            if(!running)
                return;
            switch(screenState)
            {
            default:
                break;

            case 0:
                paintSplash(g);
                break;

            case 1:
            case 5:
                // During loads a dialog, such as the in-progress question, is drawn over the
                // background and bar. Otherwise the loading bar advances.
                if(dialog != null)
                {
                    clipToScreen(g);
                    hasBackground = true;
                    drawBackground(g);
                    drawBanner(g, 0, screenHeight - fontHeight, screenWidth);
                    drawLeftSoftKey(g);
                    drawRightSoftKey(g);
                    drawBarFrame(g, 0, screenHeight - fontHeight);
                    dialog.paint(g);
                } else
                {
                    drawLoadingBar(g);
                }
                break;

            case 2:
                if(dialog != null)
                {
                    if(showList)
                        drawScreen(g);
                    dialog.paint(g);
                } else
                {
                    drawScreen(g);
                }
                // The character is drawn lower on the score screen (top 125) than on other screens
                // (105), matching the box layouts in buildMenu.
                if(showCharacter)
                    if(screenId == 11)
                    {
                        drawCharacter(g, 125);
                        drawSpeechPointer(g, 125);
                    } else
                    {
                        drawCharacter(g, 105);
                        drawSpeechPointer(g, 105);
                    }
                break;

            case 3:
                g.setClip(0, 0, screenWidth, screenHeight);
                // The board area is cleared only when requested, and clipped to leave out the
                // header and footer.
                if(redrawBoard)
                {
                    if(!showHeader)
                        g.setClip(0, 0, screenWidth, screenHeight - fontHeight);
                    else
                        g.setClip(0, fontHeight, screenWidth, screenHeight - (fontHeight << 1));
                    g.setColor(293045);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                }
                if(redrawHeader && showHeader)
                {
                    g.setClip(0, 0, screenWidth, fontHeight);
                    drawBanner(g, 0, 0, screenWidth);
                    drawBarFrame(g, 0, 0);
                    standardFont.drawText(g, strings[7] + ": " + levelNo, 2, 0, screenWidth, fontHeight, 6);
                    redrawHeader = false;
                }
                // The time is redrawn on every frame on the right half of the header, or of the
                // footer when there is no header.
                String s = formatTime(elapsed);
                int timeY = !showHeader ? screenHeight - fontHeight : 0;
                drawBanner(g, screenWidth >> 1, timeY, screenWidth);
                standardFont.drawText(g, s, 0, timeY, screenWidth - 2, fontHeight, 10);
                drawBarFrame(g, 0, timeY);
                // The footer shows the mode hint, strings[16] in note mode or strings[15]
                // otherwise, and the tick icon on the right.
                if(redrawFooter)
                {
                    g.setClip(0, screenHeight - fontHeight, screenWidth, fontHeight);
                    drawBanner(g, 0, screenHeight - fontHeight, screenWidth);
                    drawBarFrame(g, 0, screenHeight - fontHeight);
                    g.setClip(0, screenHeight - fontHeight, screenWidth, fontHeight);
                    if(noteMode)
                        standardFont.drawText(g, strings[16], 2, screenHeight - fontHeight, screenWidth, fontHeight, 6);
                    else
                        standardFont.drawText(g, strings[15], 2, screenHeight - fontHeight, screenWidth, fontHeight, 6);
                    clipToScreen(g);
                    ticksSprite.drawAligned(g, 0, screenWidth - 2, screenHeight - (fontHeight >> 1), (byte)0, 10);
                    redrawFooter = false;
                }
                if(boardBuffer != null)
                {
                    g.setClip(boardX, boardY, boardWidth, boardHeight);
                    boardGraphics.setColor(0);
                    // The black border is drawn into the image before it is blitted, so it stays
                    // visible at the image's edges.
                    boardGraphics.drawRect(0, 0, 220, 220);
                    g.drawImage(boardBuffer, boardX + offsetX, boardY + offsetY, 20);
                    drawCursorOverlay(g);
                    if(verticalScroll)
                    {
                        g.setClip(listX, listRowY, 6, listHeight);
                        g.setColor(10835715);
                        g.fillRect(listX + 1, listRowY, 2, listHeight);
                        g.setColor(13017146);
                        g.fillRect(listX + 1 + 1, listRowY + 1, 1, listHeight);
                        g.fillRect(listX + 1, (listRowY + listHeight) - 1, 1, 1);
                        g.setColor(10835715);
                        // Thumb top scales the scroll offset by thumb length over the image
                        // height. offsetY -22 with thumb 133 gives 22 × 129 / 221 = 12, plus 2
                        // plus the rail top.
                        int thumbTop = (-1 * offsetY * (listWidth - 4)) / 221 + 2 + listRowY;
                        if(rowOf(cursorCell) == 9)
                            for(; (listRowY + listHeight) - (thumbTop + listWidth) > 2; thumbTop++);
                        g.drawRect(listX, thumbTop, 3, listWidth - 1);
                        g.setColor(16383641);
                        g.fillRect(listX + 1, thumbTop + 1, 2, listWidth - 2);
                    }
                    if(horizontalScroll)
                    {
                        g.setClip(bottomRailX, bottomRailY, railWidth, 10);
                        g.setColor(10835715);
                        g.fillRect(bottomRailX, bottomRailY + 1, railWidth, 2);
                        g.setColor(13017146);
                        g.fillRect(bottomRailX + 1, bottomRailY + 1 + 1, railWidth, 1);
                        clipToScreen(g);
                        g.fillRect((bottomRailX + railWidth) - 1, bottomRailY + 1, 1, 1);
                        g.setColor(10835715);
                        int thumbLeft = (-1 * offsetX * (thumbWidth - 4)) / 221 + 2 + bottomRailX;
                        if(columnOf(cursorCell) == 9)
                            for(; (bottomRailX + railWidth) - (thumbLeft + thumbWidth) > 2; thumbLeft++);
                        g.drawRect(thumbLeft, bottomRailY, thumbWidth - 1, 3);
                        g.setColor(16383641);
                        g.fillRect(thumbLeft + 1, bottomRailY + 1, thumbWidth - 2, 2);
                    }
                }
                // The first state-3 paint after initBoardLayout records timeMark, so elapsed
                // starts counting from that frame.
                if(!timeStamped)
                {
                    timeMark = totalTime;
                    timeStamped = true;
                }
                break;

            case 4:
                drawScreen(g);
                break;
            }
        }
        catch(Exception exception)
        {
            Dialog.show("PAINT: " + screenId + exception.toString().toUpperCase(), "", 0, 1, this, true, true, false);
        }
    }

    /**
     * Game loop: it turns real time into 80 ms update steps, repaints after a step, and sleeps 10
     * ms per pass. It ends when running is cleared.
     */
    public final void runLoop()
    {
        try
        {
            running = true;
            while(running)
            {
                tickAccumulator += elapsedTick();
                boolean ticked = false;
                // elapsedTick returns at most 80 and the leftover is at most 80, so one pass runs
                // at most one update. Frames of 30 ms give 30, 60, 90, which runs one step and
                // keeps 10.
                while(tickAccumulator > 80L)
                {
                    accumulatedTime += 80L;
                    updateKeyCounts();
                    updateGame(80L);
                    tickAccumulator -= 80L;
                    ticked = true;
                }
                long l1 = System.currentTimeMillis();
                // Real time is added to totalTime only in play, which is what stops the clock in
                // menus and the pause menu.
                if(screenState == 3)
                    totalTime += l1 - lastFrameTime;
                lastFrameTime = l1;
                // Repaints only after an update, so idle passes cost only the sleep.
                if(ticked)
                {
                    repaint();
                    serviceRepaints();
                }
                try
                {
                    Thread.sleep(10L);
                }
                catch(InterruptedException interruptedexception)
                {
                    interruptedexception.printStackTrace();
                }
            }

        }
        catch(Exception exception) { }
    }

    /**
     * Undoes the current translation, so the full screen is the clip whatever translate was
     * applied.
     */
    public static void clipToScreen(Graphics g)
    {
        g.setClip(-g.getTranslateX(), -g.getTranslateY(), GameConstants.screenWidth, GameConstants.screenHeight);
    }

    /**
     * Returns real ms since the last call, capped at 80. A gap above 2 seconds during active play,
     * such as after a suspend, opens the pause menu.
     */
    private final long elapsedTick()
    {
        long now = System.currentTimeMillis();
        long delta = now - lastTick;
        lastTick = now;
        if(delta > 2000L && screenState == 3 && screenId != 10 && subState != 1)
        {
            setState((byte)4, gameTime);
            enterScreen((byte)10, gameTime);
        }
        if(delta < 80L)
            return delta;
        else
            return 80L;
    }

    /**
     * Two flushPaint calls, matching the 2 loading steps that loadMenuResources adds for this
     * group.
     */
    private void loadFonts()
    {
        standardFont = NumericFont.load(ResourceLoader.getInstance().loadBytes("standardfont.nfont"));
        flushPaint();
        ticksSprite = new SpriteSheet(ResourceLoader.getInstance().loadBytes("ticks.ajo"));
        flushPaint();
        graphicsLoaded = true;
    }

    /**
     * Five flushPaint calls, matching the 5 steps added for this group. The character sprite is
     * kept when it is already loaded.
     */
    private void loadMenuGraphics()
    {
        menuBackground = ResourceLoader.getInstance().loadImage("menubackground.png");
        flushPaint();
        menuArrows = new SpriteSheet(ResourceLoader.getInstance().loadBytes("menuarrows.ajo"));
        flushPaint();
        bannerImage = ResourceLoader.getInstance().loadImage("banner.png");
        flushPaint();
        puzzleIcon = ResourceLoader.getInstance().loadImage("microkakuro.png");
        teldariaTickImage = ResourceLoader.getInstance().loadImage("kakurotick.png");
        flushPaint();
        if(characterSprite == null)
            characterSprite = new SpriteSheet(ResourceLoader.getInstance().loadBytes("character.ajo"));
        flushPaint();
        menuLoaded = true;
    }

    /**
     * Sets 7 steps: the five flushPaint calls here and the two in updateGame's state 5.
     */
    private void loadBoardGraphics()
    {
        loadingSteps = 7;
        boardBuffer = Image.createImage(221, 221);
        boardGraphics = boardBuffer.getGraphics();
        flushPaint();
        cellsSprite = new SpriteSheet(ResourceLoader.getInstance().loadBytes("cells.ajo"));
        flushPaint();
        clueFont = NumericFont.load(ResourceLoader.getInstance().loadBytes("numericclue.nfont"));
        flushPaint();
        errorFont = NumericFont.load(ResourceLoader.getInstance().loadBytes("numericerror.nfont"));
        flushPaint();
        resultFont = NumericFont.load(ResourceLoader.getInstance().loadBytes("numericresult.nfont"));
        flushPaint();
        smallFont = NumericFont.load(ResourceLoader.getInstance().loadBytes("numericsmall.nfont"));
        boardLoaded = true;
    }

    /**
     * Track ids go into musicIds in the order that updateMusic's track numbers expect.
     */
    private final void loadMusic()
    {
        musicIds[0] = MusicPlayer.getInstance().loadMusic("menu.mid");
        musicIds[1] = MusicPlayer.getInstance().loadMusic("game.mid");
        musicLoaded = true;
    }

    /**
     * Keeps the track matching the screen playing. Tracks loop, and a restart is also forced after
     * 28 s in menus or 56 s in play by clearing currentMusic.
     */
    private void updateMusic()
    {
        if(!musicEnabled)
        {
            MusicPlayer.getInstance().stop();
            currentMusic = -1;
            musicTimer = 0L;
            return;
        }
        if(musicEnabled)
        {
            if(musicTimer > 28000L && (screenState == 2 || screenState == 4 && screenId == 10))
                currentMusic = -1;
            else
            if(musicTimer > 56000L && screenState == 3)
                currentMusic = -1;
            int track = -1;
            // Menus and the pause menu use track 0 and play uses track 1. A track is started only
            // when it differs from currentMusic.
            if((screenState == 2 || screenState == 4 && screenId == 10) && currentMusic != 0)
                track = 0;
            else
            if(screenState == 3 && currentMusic != 1)
                track = 1;
            if(track != -1)
            {
                currentMusic = track;
                MusicPlayer.getInstance().stop();
                MusicPlayer.getInstance().looping = true;
                MusicPlayer.getInstance().play(musicIds[currentMusic], false);
                musicTimer = 0L;
            }
            musicTimer += 80L;
        }
    }

    /**
     * Replaces every occurrence of s1 with s2, and returns s as is when s or s1 is empty. "a¬b¬"
     * with "¬" → "\n" gives "a\n" + "b\n" + "" = "a\nb\n".
     */
    private static String replaceAll(String s, String s1, String s2)
    {
        if(s.length() == 0)
            return s;
        int i = s1.length();
        if(i == 0)
            return s;
        StringBuffer stringbuffer = new StringBuffer();
        int l;
        for(; (l = s.indexOf(s1)) != -1; s = s.substring(l + i))
            if(l != 0)
                stringbuffer.append(s.substring(0, l - i + s1.length()) + s2);
            else
                stringbuffer.append(s2);

        stringbuffer.append(s);
        return stringbuffer.toString();
    }

    /**
     * Reads a resource as ISO-8859-1 lines split at byte 10, strips a trailing '\r' and turns '¬'
     * into a line break. Bytes after the last newline are not added as a line. Returns null if
     * loading fails.
     */
    private static String[] loadLines(String s)
    {
        String as[] = null;
        try
        {
            byte abyte0[] = ResourceLoader.getInstance().loadBytes(s);
            Vector vector = new Vector();
            ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(abyte0);
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            int l;
            while((l = bytearrayinputstream.read()) != -1) 
            {
                if(l != 10)
                    bytearrayoutputstream.write(l);
                if(l == 10)
                {
                    vector.addElement(new String(bytearrayoutputstream.toByteArray(), "ISO-8859-1"));
                    bytearrayoutputstream.reset();
                }
            }
            as = new String[vector.size()];
            for(int i = 0; i < vector.size(); i++)
            {
                as[i] = (String)vector.elementAt(i);
                if(as[i].endsWith("\r"))
                    as[i] = as[i].substring(0, as[i].length() - 1);
                as[i] = replaceAll(as[i], "\u00ac", "\n");
            }

        }
        catch(Exception exception) { }
        return as;
    }

    /**
     * Presses are taken only once a screen has enabled input, and not while a menu box slides in.
     */
    public final void keyPressed(int i)
    {
        if(inputEnabled && scrollOffset <= 0)
            handleKeyEvent(i, true);
    }

    /**
     * Releases are recorded even with input disabled, so a key held across that time does not stay
     * marked as down.
     */
    public final void keyReleased(int i)
    {
        if(scrollOffset > 0)
            return;
        handleKeyEvent(i, false);
    }

    /**
     * Maps the standard key codes 48 to 57, the characters '0' to '9', to digits 0 to 9 and
     * returns -1 for any other key.
     */
    private static int digitValue(int key)
    {
        switch(key)
        {
        default:
            return -1;

        case 48:
            return 0;

        case 49:
            return 1;

        case 50:
            return 2;

        case 51:
            return 3;

        case 52:
            return 4;

        case 53:
            return 5;

        case 54:
            return 6;

        case 55:
            return 7;

        case 56:
            return 8;

        case 57:
            return 9;
        }
    }

    /**
     * Maps a raw key code to a slot, first through GameConstants.keyAction, then the digit keys 48
     * to 57 to slots 7 to 16. It records held state and press counts, and in text mode edits
     * inputBuffer by multi-tap.
     */
    private static void handleKeyEvent(int i, boolean flag)
    {
        int index = -1;
        switch(GameConstants.keyAction(i))
        {
        case 0:
            index = 5;
            break;

        case 1:
            index = 6;
            break;

        case 2:
            index = 4;
            break;

        case 3:
            index = 3;
            break;

        case 4:
            index = 2;
            break;

        case 5:
            index = 0;
            break;

        case 6:
            index = 1;
            break;

        case 9:
            index = 17;
            break;

        default:
            break;
        }
        if(index == -1)
            switch(i)
            {
            case 48:
                index = 7;
                break;

            case 49:
                index = 8;
                break;

            case 50:
                index = 9;
                break;

            case 51:
                index = 10;
                break;

            case 52:
                index = 11;
                break;

            case 53:
                index = 12;
                break;

            case 54:
                index = 13;
                break;

            case 55:
                index = 14;
                break;

            case 56:
                index = 15;
                break;

            case 57:
                index = 16;
                break;
            }
        if(index != -1)
            keysDown[index] = flag;
        if(flag)
        {
            if(index != -1)
                keyCounts[index]++;
            if(textInputMode)
            {
                // Key code 9 deletes the last typed character.
                if(i == 9 && inputBuffer.length() > 0)
                    inputBuffer.deleteCharAt(inputBuffer.length() - 1);
                int l = digitValue(i);
                if(l != -1)
                {
                    long l1 = System.currentTimeMillis();
                    char ac[] = keyChars[l];
                    if(ac.length != 0)
                    {
                        // Pressing '2' twice within 500 ms first appends 'A', then deletes it and
                        // appends 'B'. A third press gives 'C', and the cycle wraps back to 'A'
                        // after '2'.
                        if(l1 - lastKeyTime < 500L && lastKey == i)
                        {
                            keyCycleIndex = (keyCycleIndex + 1) % ac.length;
                            inputBuffer.deleteCharAt(inputBuffer.length() - 1);
                        } else
                        {
                            keyCycleIndex = 0;
                        }
                        if(inputBuffer.length() < maxInputLength)
                            inputBuffer.append(ac[keyCycleIndex]);
                        lastKeyTime = l1;
                        lastKey = i;
                    }
                }
            }
        }
    }

    /**
     * Copies pending presses into keyPresses. The loop adds the count and then lowers it, so a
     * count of 2 yields 2 + 1 = 3. Only whether the value is above zero matters.
     */
    public static void updateKeyCounts()
    {
        for(int i = 0; i < keyPresses.length; i++)
            keyPresses[i] = 0;

        for(int j = 0; j < keyCounts.length; j++)
            while(keyCounts[j] > 0) 
                keyPresses[j] += keyCounts[j]--;

    }

    /**
     * Drops pending, per-tick and held key state so one press does not act on two screens.
     */
    private static void clearKeys()
    {
        for(int i = 0; i < keyCounts.length; i++)
        {
            keyCounts[i] = 0;
            keyPresses[i] = 0;
            keysDown[i] = false;
        }

    }

    /**
     * Loads both splash images and centres them. The first image's x uses a fixed half width of
     * 63.
     */
    private static void loadLogo()
    {
        logoImage = ResourceLoader.getInstance().loadImage("playw.png");
        logoWidth = logoImage.getWidth();
        logoHeight = logoImage.getHeight();
        logoX = (GameConstants.screenWidth >> 1) - (logoWidth >> 1);
        logoY = (GameConstants.screenHeight >> 1) - (logoHeight >> 1);
        zedImage = ResourceLoader.getInstance().loadImage("zed.png");
        zedHeight = zedImage.getHeight();
        zedX = (GameConstants.screenWidth >> 1) - 63;
        zedY = (GameConstants.screenHeight >> 1) - (zedHeight >> 1);
    }

    /**
     * Drops the splash images and asks for garbage collection, pausing 200 ms before the menu
     * resources load.
     */
    private static void freeLogo()
    {
        logoImage = null;
        zedImage = null;
        System.gc();
        try
        {
            Thread.sleep(200L);
        }
        catch(InterruptedException interruptedexception)
        {
            interruptedexception.printStackTrace();
        }
    }

    /**
     * Starts the next splash phase, timed from the last tick.
     */
    private void markPhase()
    {
        phaseStart = lastTick;
        paintPhase++;
    }

    /**
     * Draws k horizontal lines, each one shorter and 1 px higher, all ending at x i + k. This
     * fills a right triangle. For k 3 the lines start at i, i + 1 and i + 2 on rows j, j - 1 and j
     * - 2.
     */
    private static void drawWedge(Graphics g, int i, int j, int k)
    {
        for(int l = 0; l < k; l++)
            g.drawLine(i + l, j - l, i + k, j - l);

    }

    private static void drawGridLines(Graphics g, int i, int j, int k, int l)
    {
        for(int i1 = 0; i1 < l >> 1; i1++)
            g.drawLine(i, j + (i1 << 1), i + k, j + (i1 << 1));

        for(int j1 = 0; j1 < k >> 1; j1++)
            g.drawLine(i + (j1 << 1), j, i + (j1 << 1), j + l);

    }

    /**
     * Draws the splash phase selected by paintPhase. Phases 2 to 4 draw over the first image, and
     * phases 5 and 6 show the logo.
     */
    private void paintSplash(Graphics g)
    {
        switch(paintPhase)
        {
        default:
            break;

        case 1:
            g.setColor(-6369778);
            g.fillRect(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
            g.drawImage(zedImage, zedX, zedY, 20);
            break;

        // Lines along the image's four edges are extended by splashStep past each corner.
        case 2:
            g.setColor(0);
            drawWedge(g, (zedX + 126) - 24, zedY + zedHeight, 24);
            g.drawLine(zedX - splashStep, zedY, zedX + 126 + splashStep, zedY);
            g.drawLine(zedX - splashStep, zedY + zedHeight, zedX + 126 + splashStep, zedY + zedHeight);
            g.drawLine(zedX, zedY - splashStep, zedX, zedY + zedHeight + splashStep);
            g.drawLine(zedX + 126, zedY - splashStep, zedX + 126, zedY + zedHeight + splashStep);
            break;

        case 3:
            g.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
            g.setColor(0);
            // Each step draws one of eight black rectangles around the image, chosen by
            // splashStep.
            switch(splashStep)
            {
            case 0:
                g.fillRect(0, zedY + zedHeight, zedX, GameConstants.screenHeight - (zedY + zedHeight));
                break;

            case 1:
                g.fillRect(zedX, 0, 126, zedY);
                break;

            case 2:
                g.fillRect(zedX + 126, zedY + zedHeight, GameConstants.screenWidth - (zedX + 126), GameConstants.screenHeight - (zedY + zedHeight));
                break;

            case 3:
                g.fillRect(zedX + 126, 0, GameConstants.screenWidth - (zedX + 126), zedY);
                break;

            case 4:
                g.fillRect(0, zedY, zedX, zedHeight);
                break;

            case 5:
                g.fillRect(zedX, zedY + zedHeight, 126, GameConstants.screenHeight - (zedY + zedHeight));
                break;

            case 6:
                g.fillRect(0, 0, 126, zedY);
                break;

            case 7:
                g.fillRect(zedX + 126, zedY, GameConstants.screenWidth - (zedX + 126), zedHeight);
                break;
            }
            break;

        case 4:
            g.setColor(0);
            drawGridLines(g, zedX, zedY, zedImage.getWidth(), zedHeight);
            break;

        case 5:
            g.setColor(0);
            g.drawImage(logoImage, logoX, logoY, 20);
            drawGridLines(g, logoX, logoY, logoWidth, logoHeight);
            break;

        case 6:
            g.setColor(0);
            g.drawImage(logoImage, logoX, logoY, 20);
            break;
        }
    }

    /**
     * Advances the splash phases on time: 1.5 s for the first image, line growth until the lines
     * pass the image's x and y, eight 100 ms rectangles and a 1 s hold, three 100 ms frames, then
     * loading.
     */
    private void updateSplash()
    {
        switch(paintPhase)
        {
        default:
            break;

        case 0:
            loadLogo();
            markPhase();
            break;

        case 1:
            if(lastTick - phaseStart > 1500L)
                markPhase();
            break;

        case 2:
            splashStep += splashLineStep;
            // Growth ends when the lines reach past both the left and top margins, splashStep then
            // being reused as the rectangle counter.
            if(splashStep > zedX && splashStep > zedY)
            {
                markPhase();
                splashStep = 0;
            }
            break;

        case 3:
            if(lastTick - phaseStart > 100L && splashStep < 8)
            {
                splashStep++;
                phaseStart = lastTick;
            }
            if(splashStep >= 8 && lastTick - phaseStart > 1000L)
                markPhase();
            break;

        case 4:
            if(lastTick - phaseStart > 100L)
                markPhase();
            break;

        case 5:
            if(lastTick - phaseStart > 100L)
                markPhase();
            break;

        case 6:
            if(lastTick - phaseStart > 100L)
                markPhase();
            break;

        case 7:
            setState((byte)1, System.currentTimeMillis());
            break;
        }
    }

    /**
     * Replaces the language record with a single modified-UTF entry holding langName.
     */
    private static void saveLanguage()
    {
        try
        {
            RecordStore recordstore = RecordStore.openRecordStore("kakurolang", true);
            RecordEnumeration recordenumeration = recordstore.enumerateRecords(null, null, false);
            while(recordenumeration.hasNextElement()) 
                recordstore.deleteRecord(recordenumeration.nextRecordId());
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
            dataoutputstream.writeUTF(langName);
            byte abyte0[] = bytearrayoutputstream.toByteArray();
            recordstore.addRecord(abyte0, 0, abyte0.length);
            recordstore.closeRecordStore();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Loads the saved language and its text tables. It returns true only when both strings and
     * highLangStrings end up loaded. A missing record throws on the null stream and falls through
     * to the phone-number prefix choice.
     */
    private static boolean loadSavedLanguage()
    {
        try
        {
            DataInputStream datainputstream = openRecordStream("kakurolang");
            langName = datainputstream.readUTF();
            int index = -1;
            for(int i = 0; i < languageNames.length && index == -1; i++)
                if(langName.equals(languageNames[i]))
                {
                    strings = loadLines(langFiles[i]);
                    index = i;
                }

            // If the stored name matches no entry, index stays -1 and indexing highLangFiles
            // throws for premium or trial users, which also sends the choice to the catch branch.
            if(ServerConnection.premium || ServerConnection.trial)
                highLangStrings = loadLines(highLangFiles[index]);
            if(strings != null && highLangStrings != null)
                return true;
            else
                return false;
        }
        catch(Exception exception)
        {
            // Picks the language from the first three characters of the phone number. A prefix
            // that matches none leaves the tables as they were.
            if(ServerConnection.phoneNumber != null)
                if(ServerConnection.phoneNumber.startsWith("001") || ServerConnection.phoneNumber.startsWith("027") || ServerConnection.phoneNumber.startsWith("044") || ServerConnection.phoneNumber.startsWith("353"))
                {
                    strings = loadLines(langFiles[0]);
                    langName = languageNames[0];
                    if(ServerConnection.premium || ServerConnection.trial)
                        highLangStrings = loadLines(highLangFiles[0]);
                } else
                if(ServerConnection.phoneNumber.startsWith("033"))
                {
                    strings = loadLines(langFiles[1]);
                    langName = languageNames[1];
                    if(ServerConnection.premium || ServerConnection.trial)
                        highLangStrings = loadLines(highLangFiles[1]);
                } else
                if(ServerConnection.phoneNumber.startsWith("049"))
                {
                    strings = loadLines(langFiles[2]);
                    langName = languageNames[2];
                    if(ServerConnection.premium || ServerConnection.trial)
                        highLangStrings = loadLines(highLangFiles[2]);
                } else
                if(ServerConnection.phoneNumber.startsWith("039"))
                {
                    strings = loadLines(langFiles[3]);
                    langName = languageNames[3];
                    if(ServerConnection.premium || ServerConnection.trial)
                        highLangStrings = loadLines(highLangFiles[3]);
                } else
                if(ServerConnection.phoneNumber.startsWith("034"))
                {
                    strings = loadLines(langFiles[4]);
                    langName = languageNames[4];
                    if(ServerConnection.premium || ServerConnection.trial)
                        highLangStrings = loadLines(highLangFiles[4]);
                }
            if(strings != null && highLangStrings != null)
                return true;
            else
                return false;
        }
    }

    /**
     * Resets the default box width to the screen minus two soft keys and drops any dialog, because
     * a new screen's layout needs both.
     */
    private void updateLayout()
    {
        if(ticksSprite != null)
            boxWidth = screenWidth - (ticksSprite.frameWidth(1) + 4 << 1);
        if(dialog != null)
            dialog = null;
    }

    /**
     * Redraws the bottom bar and its soft keys. It returns without drawing when the current dialog
     * is of kind 2.
     */
    private void drawSoftKeys(Graphics g)
    {
        if(dialog != null && dialog.kind == 2)
            return;
        clipToScreen(g);
        drawBanner(g, 0, screenHeight - fontHeight, screenWidth);
        if(showSoftLeft || showSoftRight || showBackKey)
        {
            if(showSoftLeft)
                drawLeftSoftKey(g);
            // The back key and the right soft key share the right corner. The back key wins.
            if(showBackKey)
                drawBackKey(g);
            else
            if(showSoftRight)
                drawRightSoftKey(g);
        }
        drawBarFrame(g, 0, screenHeight - fontHeight);
    }

    /**
     * Tiles the banner image across a bar from x i to x k. k is the right edge, not a width, so
     * drawBanner(g, 88, y, 176) covers 88 to 176.
     */
    public static void drawBanner(Graphics g, int i, int j, int k)
    {
        g.setClip(i, j, k - i, fontHeight);
        int l = bannerImage.getWidth();
        for(int i1 = i; i1 < k; i1 += l)
            g.drawImage(bannerImage, i1, j, 20);

    }

    /**
     * Outlines a full-width bar fontHeight tall at the given position.
     */
    public final void drawBarFrame(Graphics g, int i, int j)
    {
        clipToScreen(g);
        g.setColor(10704387);
        g.drawRect(i, j, screenWidth - 1, fontHeight - 1);
    }

    /**
     * Screen 1 shows the text strings[19] in the left corner instead of the icon, and
     * drawRightSoftKey shows strings[20].
     */
    public final void drawLeftSoftKey(Graphics g)
    {
        clipToScreen(g);
        if(screenId != 1)
        {
            ticksSprite.drawAligned(g, 1, softKeyWidth >> 1, screenHeight - (fontHeight >> 1), (byte)0, 3);
        } else
        {
            int i = standardFont.textWidth(strings[19].toCharArray());
            standardFont.drawAnchored(g, strings[19], (i >> 1) + 2, screenHeight - (fontHeight >> 1), 3);
        }
    }

    public final void drawBackKey(Graphics g)
    {
        clipToScreen(g);
        ticksSprite.drawAligned(g, 3, screenWidth - (softKeyWidth >> 1), screenHeight - (fontHeight >> 1), (byte)0, 3);
    }

    public final void drawRightSoftKey(Graphics g)
    {
        clipToScreen(g);
        if(screenId != 1)
        {
            ticksSprite.drawAligned(g, 2, screenWidth - (softKeyWidth >> 1), screenHeight - (fontHeight >> 1), (byte)0, 3);
        } else
        {
            int i = standardFont.textWidth(strings[20].toCharArray());
            standardFont.drawAnchored(g, strings[20], screenWidth - (i >> 1) - 2, screenHeight - (fontHeight >> 1), 3);
        }
    }

    /**
     * Draws a "C" label where the right soft key sits.
     */
    public final void drawClearKey(Graphics g)
    {
        standardFont.drawAnchored(g, "C", screenWidth - (softKeyWidth >> 1), screenHeight - (fontHeight >> 1), 3);
    }

    /**
     * Switches screen and forces the next buildMenu to rebuild. scrollTop is computed before
     * screenId changes, since it depends on leaving screen 3 for screen 2.
     */
    public final void enterScreen(byte screen, long time)
    {
        lastScreenId = -1;
        if(dialog != null)
            dialog = null;
        scrollTop = screenId == 3 && screen == 2;
        screenId = screen;
        screenEnterTime = time;
        updateLayout();
        if(screenId == 11)
            iconIndex = RandomUtil.range(0, 2);
    }

    /**
     * Counts non-empty menu slots, not counting the title. menuItems[countItems() + 1] = x
     * therefore appends x after the last item.
     */
    private int countItems()
    {
        int i = 0;
        for(int j = 0; j < menuItems.length; j++)
            if(!menuItems[j].equals(""))
                i++;

        if(hasTitle)
            i--;
        return i;
    }

    private void clearMenuItems()
    {
        for(int i = 0; i < menuItems.length; i++)
            menuItems[i] = "";

    }

    /**
     * Relabels the title for the language under the cursor and refills slots 1 to 5.
     */
    private void fillLanguageMenu()
    {
        for(int i = 0; i < languageNames.length; i++)
        {
            if(selectedItem == languageNames[i])
                menuItems[0] = languageLabels[i];
            menuItems[i + 1] = languageNames[i];
        }

    }

    /**
     * Places the window after a rebuild. Item 1 shows from the top, the last item pins the window
     * so it ends there, and anything else scrolls until the selection is above the last visible
     * row.
     */
    private void updateScrollOffset()
    {
        if(selectedIndex == 1)
        {
            firstVisibleItem = 1;
            return;
        }
        if(menuItems[selectedIndex + 1].equals(""))
        {
            firstVisibleItem = (selectedIndex - visibleRows) + 1;
            return;
        }
        firstVisibleItem = 1;
        while(selectedIndex >= (visibleRows + firstVisibleItem) - 1)
            firstVisibleItem++;
    }

    /**
     * Builds the items, soft-key flags and box geometry for the current screen once per screen.
     * The pause state uses its own item sets for screens 8 and 10.
     */
    private void buildMenu()
    {
        if(lastScreenId == screenId)
            return;
        clearMenuItems();
        selectedItem = "";
        selectedIndex = -1;
        if(screenState == 4)
        {
            switch(screenId)
            {
            case 8:
                showSoftLeft = true;
                showBackKey = true;
                showSoftRight = false;
                hasBackground = false;
                scrollTop = false;
                showCharacter = false;
                showList = false;
                menuItems[0] = strings[0];
                hasTitle = true;
                // The music choice is preselected from musicEnabled. The selection search below
                // turns that into selectedIndex.
                menuItems[countItems() + 1] = strings[19];
                menuItems[countItems() + 1] = strings[20];
                if(musicEnabled)
                    selectedItem = strings[19];
                else
                    selectedItem = strings[20];
                break;

            case 10:
                showSoftLeft = true;
                showBackKey = false;
                showSoftRight = true;
                hasBackground = false;
                showCharacter = false;
                showList = false;
                inputEnabled = true;
                needsRedraw = true;
                menuItems[0] = strings[26];
                hasTitle = true;
                menuItems[countItems() + 1] = strings[2];
                menuItems[countItems() + 1] = strings[34];
                menuItems[countItems() + 1] = strings[33];
                menuItems[countItems() + 1] = strings[18];
                menuItems[countItems() + 1] = strings[35];
                break;

            default:
                break;
            }
        } else
        {
            switch(screenId)
            {
            case 0:
                hasBackground = false;
                showSoftLeft = true;
                showBackKey = false;
                showSoftRight = false;
                showCharacter = false;
                showList = false;
                menuItems[0] = languageLabels[0];
                hasTitle = true;
                for(int i = 0; i < languageNames.length; i++)
                    menuItems[i + 1] = languageNames[i];

                inputEnabled = true;
                break;

            case 1:
                hasBackground = false;
                showSoftLeft = true;
                showBackKey = false;
                showSoftRight = true;
                scrollTop = false;
                showCharacter = false;
                showList = false;
                inputEnabled = true;
                needsRedraw = true;
                menuItems[0] = strings[0];
                hasTitle = true;
                break;

            case 2:
                showSoftLeft = true;
                showBackKey = false;
                showSoftRight = false;
                hasBackground = true;
                showCharacter = false;
                showList = false;
                menuItems[0] = strings[30];
                hasTitle = true;
                // Each entry is appended at the next free slot, so the purchase and ranking
                // entries shift the items after them.
                menuItems[countItems() + 1] = strings[8];
                menuItems[countItems() + 1] = strings[10];
                if(ServerConnection.premium)
                    menuItems[countItems() + 1] = strings[11];
                if(ServerConnection.trial)
                    menuItems[countItems() + 1] = strings[12];
                menuItems[countItems() + 1] = strings[13];
                menuItems[countItems() + 1] = strings[17];
                menuItems[countItems() + 1] = strings[3];
                break;

            case 3:
                showSoftLeft = false;
                showBackKey = false;
                showSoftRight = false;
                hasBackground = true;
                showCharacter = false;
                showList = false;
                inputEnabled = true;
                needsRedraw = true;
                menuItems[0] = strings[24];
                hasTitle = true;
                break;

            case 4:
                rightX = (screenWidth - characterSprite.frameWidth(0)) - 10;
                showSoftLeft = true;
                showBackKey = true;
                showSoftRight = false;
                hasBackground = true;
                showCharacter = false;
                showList = false;
                menuItems[0] = strings[13];
                hasTitle = true;
                menuItems[countItems() + 1] = strings[14];
                menuItems[countItems() + 1] = strings[7];
                break;

            case 5:
                showSoftLeft = true;
                showBackKey = true;
                showSoftRight = false;
                hasBackground = true;
                showList = false;
                menuItems[0] = strings[10];
                hasTitle = true;
                menuItems[countItems() + 1] = strings[18];
                menuItems[countItems() + 1] = strings[25];
                break;

            case 7:
                hasBackground = true;
                showSoftLeft = true;
                showBackKey = true;
                showSoftRight = false;
                showCharacter = false;
                showList = false;
                for(int j = 0; j < languageNames.length; j++)
                {
                    menuItems[j + 1] = languageNames[j];
                    // The title becomes the label of the current language. langName must be one of
                    // languageNames for the title to be set.
                    if(menuItems[j + 1].equals(langName))
                    {
                        menuItems[0] = languageLabels[j];
                        hasTitle = true;
                    }
                }

                if(langName != null)
                    selectedItem = langName;
                break;

            case 8:
                hasBackground = true;
                showSoftLeft = true;
                showBackKey = false;
                showSoftRight = true;
                scrollTop = false;
                showCharacter = false;
                showList = false;
                menuItems[0] = strings[0];
                hasTitle = true;
                menuItems[countItems() + 1] = strings[19];
                menuItems[countItems() + 1] = strings[20];
                if(musicEnabled)
                    selectedItem = strings[19];
                else
                    selectedItem = strings[20];
                break;

            case 9:
                showSoftLeft = true;
                showBackKey = true;
                showSoftRight = false;
                hasBackground = true;
                hasTitle = false;
                showList = true;
                // Adds the puzzle numbers "1" to "20" at slots 1 to 20.
                for(int k = 0; k < puzzleRecords.length; k++)
                    menuItems[countItems() + 1] = String.valueOf(k + 1);

                break;

            case 11:
                showSoftLeft = true;
                showBackKey = false;
                showSoftRight = false;
                hasBackground = true;
                hasTitle = false;
                showCharacter = true;
                showList = true;
                // Labels for the level, maximum score, time penalty and repeat penalty rows.
                // drawScoreList adds the values in the same order.
                menuItems[countItems() + 1] = strings[7] + " " + levelNo + ":";
                menuItems[countItems() + 1] = strings[39] + ":";
                menuItems[countItems() + 1] = strings[40] + ":";
                menuItems[countItems() + 1] = strings[41] + ":";
                break;

            case 12:
                showSoftLeft = true;
                showBackKey = true;
                showSoftRight = false;
                hasBackground = true;
                scrollTop = false;
                showCharacter = false;
                showList = false;
                menuItems[0] = strings[11];
                hasTitle = true;
                menuItems[countItems() + 1] = strings[27];
                menuItems[countItems() + 1] = strings[28];
                break;

            case 13:
            case 14:
                showSoftLeft = false;
                showBackKey = true;
                showSoftRight = false;
                hasBackground = true;
                scrollTop = false;
                showCharacter = false;
                showList = false;
                menuItems[0] = highLangStrings[4];
                hasTitle = true;
                break;

            case 15:
                showSoftLeft = true;
                showBackKey = false;
                showSoftRight = true;
                hasBackground = true;
                hasTitle = false;
                showCharacter = false;
                showList = true;
                break;

            case 16:
                rightX = (screenWidth - characterSprite.frameWidth(0)) - 10;
                showSoftLeft = true;
                showBackKey = true;
                showSoftRight = false;
                hasBackground = true;
                showCharacter = false;
                showList = false;
                break;

            case 17:
            case 18:
                showSoftLeft = true;
                showBackKey = false;
                showSoftRight = false;
                hasBackground = true;
                scrollTop = false;
                showCharacter = false;
                showList = false;
                menuItems[0] = highLangStrings[4];
                hasTitle = true;
                break;

            default:
                break;
            }
        }
        // With no preset selection the first item is selected. Otherwise its slot is found by
        // value.
        if(selectedItem.equals(""))
        {
            selectedItem = menuItems[1];
            selectedIndex = 1;
        } else
        {
            for(int l = 0; l < menuItems.length && selectedIndex == -1; l++)
                if(selectedItem.equals(menuItems[l]))
                    selectedIndex = l;

        }
        visibleRows = countItems();
        itemCount = hasTitle ? visibleRows + 1 : visibleRows;
        lastScreenId = screenId;
        // Example for the puzzle list: with 21 rows (title counted, though screen 9 has none) the
        // box starts at 21 × 30 + 3 = 633 px and loses 30 px, and one row, until it ends above the
        // bottom bar. It is then centred between y 105 and the bar.
        if(screenId == 9)
        {
            rightX = (screenWidth - characterSprite.frameWidth(0)) - 10;
            boxWidth = (screenWidth - characterSprite.frameWidth(0)) - 10;
            boxX = 5;
            textWidth = standardFont.textWidth(String.valueOf(puzzleRecords.length).toCharArray());
            iconOffset = 3 + textWidth + 4;
            puzzleWidth = iconOffset + puzzleIcon.getWidth() + 3;
            puzzleX = boxX + (boxWidth - puzzleWidth >> 1);
            boxY = 107;
            boxHeight = itemCount * 30 + 3;
            for(; boxY + boxHeight >= (screenHeight - fontHeight) - 2; visibleRows--)
                boxHeight -= 30;

            boxY = 105 + ((screenHeight - 105) - boxHeight - fontHeight >> 1);
            scrollOffset = 0;
        } else
        if(screenId == 11)
        {
            boxWidth = (screenWidth - characterSprite.frameWidth(0)) - 10;
            boxX = (screenWidth - characterSprite.frameWidth(0)) - 5 - boxWidth >> 1;
            boxHeight = (screenHeight - 125) - fontHeight - 4;
            boxY = 127;
            rowHeight = boxHeight / 4;
            scrollOffset = 0;
        } else
        if(screenId == 13 || screenId == 14 || screenId == 17 || screenId == 18)
        {
            // Ranking boxes start at the height of all rows plus a title. The loop trims them
            // until they fit above the bar, and any trimming turns scrolling on.
            boxWidth = screenWidth - (softKeyWidth << 1);
            boxX = screenWidth - boxWidth >> 1;
            boxHeight = totalScrollHeight + fontHeight;
            for(; screenHeight - boxHeight - fontHeight <= 0; boxHeight--)
                scrolling = true;

            boxY = (screenHeight - boxHeight + 1) - fontHeight;
            scrollOffset = 0;
            if(scrolling)
            {
                gridX = boxX + boxWidth + 2;
                gridY = boxY + fontHeight + 2;
                gridHeight = boxHeight - fontHeight - 4;
                gridLineWidth = 2;
                // Thumb length is the visible part of the rail in proportion. A 200 px view of 312
                // px of rows on a 192 px rail gives 200 × 188 / 312 = 120.
                thumbLength = ((boxHeight - fontHeight) * (gridHeight - 4)) / totalScrollHeight;
                // Rows that fit plus two for partly shown rows at the top and bottom, lowered by
                // one when that exceeds the row count.
                visibleRecords = (boxHeight - fontHeight) / 52 + 2;
                if(visibleRecords > recordCount)
                    visibleRecords--;
                firstRecord = 1;
                scrollPos = 0;
                thumbY = 2;
                lastRecord = (firstRecord + visibleRecords) - 1;
            } else
            {
                firstRecord = 1;
                visibleRecords = recordCount;
                lastRecord = recordCount;
            }
            recordY = boxY + fontHeight;
            if(firstRecord < 1)
                firstRecord = 1;
            // Trims lastRecord to the rows actually received.
            for(; records.length < (lastRecord - firstRecord) + 1; recordY += 52)
                lastRecord--;

        } else
        if(screenId == 1)
        {
            boxWidth = screenWidth;
            boxHeight = (screenHeight - fontHeight) / 3 - fontHeight;
            boxX = screenWidth - boxWidth >> 1;
            boxY = screenHeight - fontHeight - boxHeight >> 1;
            scrollOffset = 0;
        } else
        {
            if(screenId == 3)
                boxWidth = screenWidth;
            else
            if(showSoftLeft || showSoftRight)
                boxWidth = screenWidth - (softKeyWidth << 1);
            boxX = screenWidth - boxWidth >> 1;
            // General menus are itemCount rows tall. In the pause menu they are trimmed to fit
            // between the header and footer. Elsewhere, except on screen 0, they keep at least 125
            // px above the box.
            boxHeight = itemCount * fontHeight;
            if(screenState == 4)
            {
                for(; screenHeight - boxHeight - (fontHeight << 1) <= 0; visibleRows--)
                    boxHeight -= fontHeight;

            } else
            if(screenId != 0)
            {
                for(; screenHeight - boxHeight - fontHeight <= 125; visibleRows--)
                    boxHeight -= fontHeight;

            }
            // The box ends just above the bottom bar. Screen 3 starts below the screen bottom.
            boxY = (screenId != 3 ? (screenHeight - boxHeight) + 1 : screenHeight) - fontHeight;
            // When sliding, the list starts one box height lower and updateListY raises it.
            scrollOffset = scrollTop ? boxHeight : 0;
        }
        updateScrollOffset();
    }

    /**
     * Moves a sliding box up by scrollAmount per tick. A 100 px box with 8 px steps takes 13
     * ticks.
     */
    private void updateListY()
    {
        if(scrollOffset > 0)
        {
            scrollOffset -= scrollAmount;
            if(scrollOffset < 0)
                scrollOffset = 0;
            listY = boxY + scrollOffset;
        } else
        if(scrollOffset == 0)
            listY = boxY;
    }

    /**
     * Per-tick menu update: rebuild when needed, slide, time out screen 3, and run the
     * score-submission flow on screen 15.
     */
    private void updateMenus()
    {
        buildMenu();
        updateListY();
        if(screenId == 3)
        {
            if(gameTime > screenEnterTime + 5000L)
                enterScreen((byte)2, gameTime);
            return;
        }
        if(screenId == 15)
        {
            if(ServerConnection.premium)
            {
                // A puzzle whose [4] record is 0 is offered for submission. Otherwise a new best
                // score updates [5] and is offered. Answer 1 gets an alias, submits, and shows the
                // result on screen 17. Any failure leaves screen 15, which ends the flow.
                if(puzzleRecords[levelNo - 1][4] == 0)
                {
                    int answer = Dialog.show(highLangStrings[0], "", 0, 1, this, true, true, false);
                    if(answer == 1)
                    {
                        obtainAlias(TeldariaMIDlet.aliasBuffer, standardFont, -9408400, keyBytesA, keyBytesB, shareImage);
                        if(screenId != 15)
                            return;
                        submitScore(TeldariaMIDlet.aliasBuffer, highLangStrings, standardFont, -9408400, keyBytesA, keyBytesB, shareImage);
                        if(screenId != 15)
                            return;
                        requestKind = 1;
                        enterScreen((byte)17, gameTime);
                    } else
                    if(answer == 2)
                    {
                        enterScreen((byte)2, gameTime);
                    }
                    return;
                }
                if(puzzleRecords[levelNo - 1][5] < finalScore)
                {
                    puzzleRecords[levelNo - 1][5] = finalScore;
                    int answer = Dialog.show(highLangStrings[3], "", 0, 1, this, true, true, false);
                    if(answer == 1)
                    {
                        obtainAlias(TeldariaMIDlet.aliasBuffer, standardFont, -9408400, keyBytesA, keyBytesB, shareImage);
                        if(screenId == 15)
                        {
                            submitScore(TeldariaMIDlet.aliasBuffer, highLangStrings, standardFont, -9408400, keyBytesA, keyBytesB, shareImage);
                            if(screenId == 15)
                            {
                                requestKind = 1;
                                enterScreen((byte)17, gameTime);
                            } else
                            {
                                enterScreen((byte)2, gameTime);
                            }
                        } else
                        {
                            enterScreen((byte)2, gameTime);
                        }
                    } else
                    if(answer == 2)
                    {
                        enterScreen((byte)2, gameTime);
                    }
                    return;
                }
            } else
            {
                enterScreen((byte)2, gameTime);
            }
        }
    }

    /**
     * Draws a 10 px triangle from the box toward the character. Column j is j px tall with an
     * outline pixel at its end, and the last column is all outline.
     */
    public final void drawSpeechPointer(Graphics g, int top)
    {
        clipToScreen(g);
        for(int j = 0; j < 10; j++)
            if(j == 9)
            {
                g.setColor(10704387);
                g.fillRect(rightX + j, top, 1, j);
            } else
            {
                g.setColor(16577740);
                g.fillRect(rightX + j, top, 1, j);
                g.setColor(10704387);
                g.fillRect(rightX + j, top + j, 1, 1);
            }

    }

    /**
     * Draws the character at the right edge, starting at top. When it would end above the bottom
     * bar it is moved down to sit on the bar.
     */
    public final void drawCharacter(Graphics g, int top)
    {
        int j = characterSprite.frameWidth(0);
        g.setClip(0, 0, screenWidth, screenHeight - fontHeight);
        characterY = top;
        if(characterSprite.frameHeight(0) < screenHeight - fontHeight - top)
            characterY = screenHeight - fontHeight - characterSprite.frameHeight(0);
        if(characterAnim == -1)
        {
            characterSprite.drawAligned(g, 0, screenWidth - j, characterY, (byte)0, 20);
            return;
        } else
        {
            characterSprite.drawAnimated(g, characterAnim, System.currentTimeMillis(), screenWidth - j, characterY, true);
            return;
        }
    }

    public final void drawBackground(Graphics g)
    {
        clipToScreen(g);
        if(!hasBackground)
        {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
        } else
        {
            g.drawImage(menuBackground, 0, 0, 20);
        }
    }

    /**
     * Draws a titled bar. Screen 1 uses a flat fill with two lines as a question box, and other
     * screens tile the banner and outline it.
     */
    public static void drawButton(Graphics g, int i, int j, int k, int l, String s)
    {
        g.setClip(i, j, k, l);
        if(screenId == 1)
        {
            g.setColor(16776355);
            g.fillRect(i, j, k, l);
            g.setColor(10704387);
            g.drawLine(0, j + 1, screenWidth, j + 1);
            g.drawLine(0, (j + l) - 2, screenWidth, (j + l) - 2);
            standardFont.drawText(g, s, i, j, k, l, 3);
        } else
        {
            for(int i1 = 0; bannerImage.getWidth() * i1 < k; i1++)
                g.drawImage(bannerImage, i + bannerImage.getWidth() * i1, j, 20);

            standardFont.drawText(g, s, i, j, k, l, 3);
            g.setColor(10704387);
            g.drawRect(i, j, k - 1, l - 1);
        }
    }

    /**
     * Draws the score rows with values right-aligned, then opens the score dialog once.
     */
    private void drawScoreList(Graphics g)
    {
        rowY = listY;
        clipToScreen(g);
        for(int i = firstVisibleItem; i < visibleRows + firstVisibleItem; i++)
        {
            standardFont.drawText(g, menuItems[i], boxX + 4, rowY, boxWidth, rowHeight, 6);
            switch(i)
            {
            case 1:
                standardFont.drawText(g, String.valueOf(maxScore), boxX, rowY, boxWidth - 4, rowHeight, 10);
                break;

            case 2:
                standardFont.drawText(g, String.valueOf(timePenalty), boxX, rowY, boxWidth - 4, rowHeight, 10);
                break;

            case 3:
                standardFont.drawText(g, String.valueOf(hintPenalty), boxX, rowY, boxWidth - 4, rowHeight, 10);
                break;

            case 4:
                standardFont.drawText(g, String.valueOf(puzzleRecords[levelNo - 1][2]), boxX, rowY, boxWidth - 4, rowHeight, 10);
                break;

            default:
                break;
            }
            rowY += rowHeight;
        }

        if(dialog == null)
            dialog = new Dialog(strings[42 + iconIndex], strings[38], 1, 0, this, true, false, false);
    }

    /**
     * Draws the 30 px puzzle rows with a number, an icon and a tick for solved puzzles. The
     * selected row gets arrows and a status dialog for its status.
     */
    private void drawPuzzleList(Graphics g)
    {
        rowY = listY + 3;
        for(int i = firstVisibleItem; i < visibleRows + firstVisibleItem; i++)
        {
            clipToScreen(g);
            g.setColor(16577740);
            g.fillRect(puzzleX, rowY, puzzleWidth, 21);
            g.setColor(10704387);
            g.drawRect(puzzleX, rowY, puzzleWidth - 1, 20);
            standardFont.drawText(g, menuItems[i], puzzleX + 3, rowY, textWidth, 21, 3);
            g.drawImage(puzzleIcon, puzzleX + iconOffset, rowY + 3, 20);
            if(puzzleRecords[i - 1][0] == 1)
            {
                clipToScreen(g);
                g.drawImage(teldariaTickImage, puzzleX + iconOffset + 5, rowY + 1, 20);
            }
            if(menuItems[i].equals(selectedItem))
            {
                int j = rowY + iconYOffset;
                // The arrow's x is made even, matching drawMenuOverlay.
                int k = boxX + (boxWidth - puzzleWidth >> 1);
                if(k % 2 != 0)
                    k++;
                int l = (k - 3) - menuArrows.frameWidth(0);
                int i1 = l + menuArrows.frameWidth(0) + 3 + puzzleWidth + 3;
                g.setClip(boxX + 3, listY, boxWidth - 6, boxHeight);
                menuArrows.drawAligned(g, 0, l, j, (byte)0, 20);
                menuArrows.drawAligned(g, 1, i1, j, (byte)0, 20);
                if(puzzleRecords[i - 1][0] == 0)
                    dialog = new Dialog(strings[31], strings[5], 2, 0, this, false, false, false);
                else
                if(puzzleRecords[i - 1][0] == 1)
                {
                    dialog = new Dialog(puzzleRecords[i - 1][2] + " " + strings[37], strings[5], 2, 0, this, false, false, false);
                } else
                if(puzzleRecords[i - 1][0] == 2)
                    dialog = new Dialog(strings[32], strings[5], 2, 0, this, false, false, false);
            }
            rowY += 30;
        }

    }

    /**
     * Draws the ranking scrollbar, then the visible 52 px rows from recordY, clipped to the box.
     * The player's row is highlighted and other rows alternate colours.
     */
    private void drawRecords(Graphics g)
    {
        rowY = listY + fontHeight;
        clipToScreen(g);
        g.setColor(10835715);
        g.fillRect(gridX + (4 - gridLineWidth >> 1), gridY, gridLineWidth, gridHeight - 2);
        g.setColor(13017146);
        g.fillRect(gridX + 1 + (4 - gridLineWidth >> 1), gridY + 1, gridLineWidth >> 1, gridHeight - 2 - 1);
        g.fillRect(gridX + (4 - gridLineWidth >> 1), (gridY + gridHeight) - 2, gridLineWidth, 1);
        g.setColor(10835715);
        g.drawRect(gridX, thumbY + gridY, 3, thumbLength);
        g.setColor(16383641);
        g.fillRect(gridX + 1, thumbY + gridY + 1, 2, thumbLength - 1);
        g.setClip(boxX, boxY, boxWidth, boxHeight);
        int i1 = recordY;
        for(int l1 = firstRecord; l1 <= lastRecord; l1++)
        {
            if(l1 == selectedRecord)
            {
                g.setColor(16577740);
                g.fillRect(boxX, i1, boxWidth, 52);
                g.setColor(10704387);
                if(l1 == 1)
                    g.drawLine(boxX, (i1 + 52) - 1, boxX + boxWidth, (i1 + 52) - 1);
                else
                    g.drawRect(boxX, i1, boxWidth - 1, 51);
            } else
            {
                g.setColor(l1 % 2 == 0 ? 14733434 : 16776355);
                g.fillRect(boxX, i1, boxWidth, 52);
            }
            standardFont.drawAnchored(g, String.valueOf(records[l1 - 1].number), boxX + 12, i1 + 4, 20);
            standardFont.drawAnchored(g, String.valueOf(records[l1 - 1].name), (boxX + boxWidth) - 12, i1 + 4, 24);
            standardFont.drawAnchored(g, String.valueOf(records[l1 - 1].code), boxX + 12, i1 + 30, 20);
            standardFont.drawAnchored(g, String.valueOf(records[l1 - 1].score), (boxX + boxWidth) - 12, i1 + 30, 24);
            i1 += 52;
        }

    }

    /**
     * Draws the visible item rows centred, with arrows on either side of the selected text. Its x
     * is made even before the arrows are placed 3 px away from it.
     */
    private void drawMenuOverlay(Graphics g)
    {
        clipToScreen(g);
        rowY = listY;
        if(hasTitle)
            rowY += fontHeight;
        for(int i = firstVisibleItem; i < visibleRows + firstVisibleItem; i++)
        {
            if(menuItems[i].equals(selectedItem))
            {
                int j = rowY + iconYOffset;
                int k = standardFont.textWidth(menuItems[i].toCharArray());
                int l = screenWidth - k >> 1;
                if(l % 2 != 0)
                    l++;
                int i1 = (l - 3) - menuArrows.frameWidth(0);
                int j1 = i1 + menuArrows.frameWidth(0) + 3 + k + 3;
                g.setClip(boxX + 3, listY, boxWidth - 6, boxHeight);
                menuArrows.draw(g, 0, i1, j, (byte)0);
                menuArrows.draw(g, 1, j1, j, (byte)0);
            }
            clipToScreen(g);
            standardFont.drawText(g, menuItems[i], boxX, rowY, boxWidth, fontHeight, 3);
            rowY += fontHeight;
        }

    }

    /**
     * Draws a menu screen. The pause menu paints over the board area and redraws the header only
     * when redrawAll is set. Other screens pick their layout by screenId.
     */
    private void drawScreen(Graphics g)
    {
        buildMenu();
        if(screenState == 4)
        {
            if(redrawAll)
            {
                String s = formatTime(elapsed);
                int i = standardFont.textWidth("99:99".toCharArray());
                drawBanner(g, 0, 0, screenWidth);
                drawBarFrame(g, 0, 0);
                // The time is placed by the width of "99:99", so it does not shift as the digits
                // change.
                standardFont.drawText(g, s, screenWidth - 20 - i, 0, standardFont.textWidth(s.toCharArray()), fontHeight, 3);
                standardFont.drawText(g, strings[7] + ": " + levelNo, 20, 0, standardFont.textWidth((strings[7] + ": " + levelNo).toCharArray()), fontHeight, 3);
                redrawAll = false;
            }
            g.setClip(0, fontHeight, screenWidth, screenHeight - (fontHeight << 1));
            g.setColor(293045);
            g.fillRect(0, fontHeight, screenWidth, screenHeight - (fontHeight << 1));
            clipToScreen(g);
            g.setColor(16776355);
            g.fillRect(boxX, listY, boxWidth, boxHeight);
            if(hasTitle)
                drawButton(g, boxX, listY, boxWidth, fontHeight, menuItems[0]);
            drawMenuOverlay(g);
            g.setColor(10704387);
            g.drawRect(boxX, listY, boxWidth - 1, boxHeight - 1);
            drawSoftKeys(g);
            return;
        }
        if(screenId == 3)
        {
            drawBackground(g);
            drawBanner(g, 0, screenHeight - fontHeight, screenWidth);
            drawButton(g, boxX, listY, boxWidth, fontHeight, menuItems[0]);
            drawBarFrame(g, 0, screenHeight - fontHeight);
            return;
        }
        if(screenId == 1)
        {
            drawBackground(g);
            drawBanner(g, 0, screenHeight - fontHeight, screenWidth);
            drawButton(g, boxX, listY, boxWidth, boxHeight, menuItems[0]);
            drawLeftSoftKey(g);
            drawRightSoftKey(g);
            drawBarFrame(g, 0, screenHeight - fontHeight);
            return;
        }
        if(screenId == 9)
        {
            drawBackground(g);
            clipToScreen(g);
            g.setColor(16776355);
            g.fillRect(boxX, listY, boxWidth, boxHeight);
            drawPuzzleList(g);
            clipToScreen(g);
            g.setColor(10704387);
            g.drawRect(boxX, listY, boxWidth - 1, boxHeight - 1);
            drawSoftKeys(g);
            return;
        }
        if(screenId == 11)
        {
            drawBackground(g);
            if(hasTitle)
                drawButton(g, boxX, listY, boxWidth, fontHeight, menuItems[0]);
            clipToScreen(g);
            g.setColor(16776355);
            g.fillRect(boxX, listY, boxWidth, boxHeight);
            drawScoreList(g);
            g.setColor(10704387);
            g.drawRect(boxX, listY, boxWidth - 1, boxHeight - 1);
            return;
        }
        drawBackground(g);
        if(screenId != 13 && screenId != 14 && screenId != 17 && screenId != 18)
        {
            clipToScreen(g);
            g.setColor(16776355);
            g.fillRect(boxX, listY, boxWidth, boxHeight);
            drawMenuOverlay(g);
        } else
        if(ServerConnection.premium)
        {
            drawRecords(g);
        }
        if(hasTitle)
            drawButton(g, boxX, listY, boxWidth, fontHeight, menuItems[0]);
        clipToScreen(g);
        g.setColor(10704387);
        if(boxHeight > 1)
            g.drawRect(boxX, listY, boxWidth - 1, boxHeight - 1);
        drawSoftKeys(g);
    }

    /**
     * Draws a loading bar. Each call advances one step toward loadingSteps.
     */
    private void drawLoadingBar(Graphics g)
    {
        clipToScreen(g);
        if(screenState == 5 && loadingStep == 0)
        {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
        }
        loadingStep++;
        if(loadingStep > loadingSteps)
            loadingStep = loadingSteps;
        g.setColor(16577740);
        g.fillRect(progressX, progressY, progressWidth, 6);
        g.setColor(10770179);
        g.drawRect(progressX, progressY, progressWidth, 6);
        if(loadingSteps > 0)
        {
            g.setColor(10770179);
            // Fill width grows with the step. A 84 px maximum, 7 steps and step 3 give 84 × 3 / 7
            // + 1 = 37.
            loadingBarWidth = (progressFillMaxWidth * loadingStep) / loadingSteps + 1;
            g.fillRect(progressFillX, progressFillY, loadingBarWidth, 3);
        } else
        {
            loadingStep = 0;
        }
        // At the last step the screen is blacked out and the counter reset for the next load.
        if(loadingStep == loadingSteps && loadingStep != 0)
        {
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            loadingStep = 0;
        }
    }

    /**
     * Sets the play sub-state and its start time and drops any dialog.
     */
    private void setSubStateValue(byte state, long time)
    {
        if(dialog != null)
            dialog = null;
        subState = state;
        stateTime = time;
    }

    /**
     * Saves the current board as the single stored in-progress board. Other puzzles marked in
     * progress drop to new, because their boards are overwritten.
     */
    private final void saveUserBoard()
    {
        for(int i = 0; i < puzzleRecords.length; i++)
            if(levelNo - 1 != i && puzzleRecords[i][0] == 2)
                puzzleRecords[i][0] = 0;

        try
        {
            RecordStore recordstore = RecordStore.openRecordStore("userkakuro", true);
            RecordEnumeration recordenumeration = recordstore.enumerateRecords(null, null, false);
            while(recordenumeration.hasNextElement()) 
                recordstore.deleteRecord(recordenumeration.nextRecordId());
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
            // Writes all 100 cells of 12 bytes raw, including flags and clue totals, so loadBoard
            // can restore them without working them out again.
            for(int j = 0; j < board.length; j += 12)
            {
                for(int k = 0; k < 12; k++)
                    dataoutputstream.writeByte(board[j + k]);

            }

            byte abyte0[] = bytearrayoutputstream.toByteArray();
            recordstore.addRecord(abyte0, 0, abyte0.length);
            recordstore.closeRecordStore();
            dataoutputstream.close();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * An unfinished puzzle is stored as in progress with its played time, which includes the time
     * of earlier sessions.
     */
    public final void saveInfo()
    {
        // A solved puzzle keeps its solving time. Anything else is marked in progress with the
        // current played time.
        if(puzzleRecords[levelNo - 1][0] != 1)
        {
            puzzleRecords[levelNo - 1][1] = elapsed;
            puzzleRecords[levelNo - 1][0] = 2;
        }
        try
        {
            RecordStore recordstore = RecordStore.openRecordStore("infokakuro", true);
            RecordEnumeration recordenumeration = recordstore.enumerateRecords(null, null, false);
            while(recordenumeration.hasNextElement()) 
                recordstore.deleteRecord(recordenumeration.nextRecordId());
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
            for(int i = 0; i < puzzleRecords.length; i++)
            {
                // Status and time are written only for the current and solved puzzles. Others are
                // stored as 0, because only the current board survives in the "userkakuro" store.
                if(levelNo - 1 == i)
                {
                    dataoutputstream.writeInt(puzzleRecords[i][0]);
                    dataoutputstream.writeInt(puzzleRecords[i][1]);
                } else
                if(puzzleRecords[i][0] == 1)
                {
                    dataoutputstream.writeInt(puzzleRecords[i][0]);
                    dataoutputstream.writeInt(puzzleRecords[i][1]);
                } else
                {
                    dataoutputstream.writeInt(0);
                    dataoutputstream.writeInt(0);
                }
                dataoutputstream.writeInt(puzzleRecords[i][2]);
                dataoutputstream.writeInt(puzzleRecords[i][3]);
                dataoutputstream.writeInt(puzzleRecords[i][4]);
                dataoutputstream.writeInt(puzzleRecords[i][5]);
            }

            byte abyte0[] = bytearrayoutputstream.toByteArray();
            recordstore.addRecord(abyte0, 0, abyte0.length);
            recordstore.closeRecordStore();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Reads 20 × 6 ints. A missing store gives a null stream, which throws into the empty catch
     * and leaves the records at zero.
     */
    private final void loadInfo()
    {
        try
        {
            DataInputStream datainputstream = openRecordStream("infokakuro");
            for(int i = 0; i < puzzleRecords.length; i++)
            {
                puzzleRecords[i][0] = datainputstream.readInt();
                puzzleRecords[i][1] = datainputstream.readInt();
                puzzleRecords[i][2] = datainputstream.readInt();
                puzzleRecords[i][3] = datainputstream.readInt();
                puzzleRecords[i][4] = datainputstream.readInt();
                puzzleRecords[i][5] = datainputstream.readInt();
            }

        }
        catch(Exception exception) { }
    }

    /**
     * Builds the board from the level file: cell types, clue sums, each entry cell's run links,
     * and run empty counts. It places the given digits and clears the rest, then restores a saved
     * board or clears an old solve depending on the level's status.
     */
    private final void loadBoard()
    {
        for(int i = 0; i < board.length; i++)
        {
            board[i] = 0;
            emptyCells = 0;
        }

        try
        {
            byte abyte0[] = ResourceLoader.getInstance().loadBytes(levelNo + ".dat");
            ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(abyte0);
            DataInputStream datainputstream = new DataInputStream(bytearrayinputstream);
            for(int j = 0; j < board.length; j += 12)
            {
                byte byte0 = datainputstream.readByte();
                // File byte per cell: 10 is a blank, zero or negative is a clue whose down sum is
                // its absolute value and is followed by the across-sum byte, and positive is an
                // entry cell's digit.
                if(byte0 == 10)
                {
                    board[j] = 0;
                } else
                if(byte0 <= 0)
                {
                    board[j] = 1;
                    if(byte0 == 0)
                        board[j + 1] = byte0;
                    else
                        board[j + 1] = (byte)Math.abs(byte0);
                    byte byte2 = datainputstream.readByte();
                    if(byte2 == 0)
                        board[j + 2] = 0;
                    else
                        board[j + 2] = (byte)Math.abs(byte2);
                } else
                if(byte0 > 0)
                {
                    board[j] = 2;
                    board[j + 1] = byte0;
                    // The cell above links the down run: a clue above is the run's clue, and an
                    // entry cell above passes on its own link. The cell to the left does the same
                    // for the across run.
                    if(board[j - 120] == 1)
                    {
                        board[j + 5] = (byte)gridColumn(j);
                        board[j + 4] = (byte)(gridRow(j) - 1);
                    } else
                    if(board[j - 120] == 2)
                    {
                        board[j + 5] = board[j - 120 + 5];
                        board[j + 4] = board[j - 120 + 4];
                    }
                    if(board[j - 12] == 1)
                    {
                        board[j + 7] = (byte)(gridColumn(j) - 1);
                        board[j + 6] = (byte)gridRow(j);
                    } else
                    if(board[j - 12] == 2)
                    {
                        board[j + 7] = board[j - 12 + 7];
                        board[j + 6] = board[j - 12 + 6];
                    }
                    // Each entry cell adds one to its down and across clue's empty counts, which
                    // placeDigit lowers as digits arrive.
                    board[downClue(j) + 9]++;
                    board[acrossClue(j) + 10]++;
                    emptyCells++;
                }
            }

            // A count byte, then cell indices of the givens. placeDigit adds each given's stored
            // digit to the run totals and masks.
            byte byte1 = datainputstream.readByte();
            for(int k = 0; k < byte1; k++)
            {
                byte byte3 = datainputstream.readByte();
                int l = cellAddress(byte3);
                board[byte3 * 12] = 3;
                placeDigit(l, board[l + 1]);
            }

            // Entry cells drop the digits read from the file, so only the givens keep a value.
            for(int i1 = 0; i1 < board.length; i1 += 12)
                if(board[i1] == 2)
                    board[i1 + 1] = 0;

            bytearrayinputstream.close();
            datainputstream.close();
        }
        catch(IOException ioexception)
        {
            ioexception.printStackTrace();
        }
        // A solved puzzle starts over: the saved board is deleted and its status and time return
        // to 0.
        if(puzzleRecords[levelNo - 1][0] == 1)
            try
            {
                RecordStore recordstore = RecordStore.openRecordStore("userkakuro", true);
                RecordEnumeration recordenumeration = recordstore.enumerateRecords(null, null, false);
                while(recordenumeration.hasNextElement()) 
                    recordstore.deleteRecord(recordenumeration.nextRecordId());
                recordstore.closeRecordStore();
                puzzleRecords[levelNo - 1][0] = 0;
                puzzleRecords[levelNo - 1][1] = 0;
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
                puzzleRecords[levelNo - 1][0] = 0;
                puzzleRecords[levelNo - 1][1] = 0;
            }
        else
        if(puzzleRecords[levelNo - 1][0] == 2)
            try
            {
                RecordStore recordstore1 = RecordStore.openRecordStore("userkakuro", false);
                RecordEnumeration recordenumeration1 = recordstore1.enumerateRecords(null, null, false);
                ByteArrayInputStream bytearrayinputstream1 = new ByteArrayInputStream(recordenumeration1.nextRecord());
                DataInputStream datainputstream1 = new DataInputStream(bytearrayinputstream1);
                for(int j1 = 0; j1 < board.length; j1 += 12)
                {
                    for(int l1 = 0; l1 < 12; l1++)
                        board[j1 + l1] = datainputstream1.readByte();

                    if(board[j1] == 2 && board[j1 + 1] != 0)
                        emptyCells--;
                }

                recordstore1.closeRecordStore();
                datainputstream1.close();
            }
            catch(Exception exception1) { }
    }

    /**
     * Ends note mode and asks for the footer, and the header when shown, to be redrawn.
     */
    private static void resetHud()
    {
        redrawFooter = true;
        noteMode = false;
        redrawHeader = showHeader;
    }

    /**
     * Animates one step per tick: the scroll offset by 1 px and the cursor by 4 px along one axis.
     * On arrival it reopens input and repeats a held direction.
     */
    private void moveCursor()
    {
        if(offsetX == targetOffsetX && offsetY == targetOffsetY && cursorX == targetCursorX && cursorY == targetCursorY && needsRedraw)
            return;
        if(offsetX < targetOffsetX)
            offsetX++;
        else
        if(offsetX > targetOffsetX)
            offsetX--;
        if(offsetY < targetOffsetY)
            offsetY++;
        else
        if(offsetY > targetOffsetY)
            offsetY--;
        if(cursorX < targetCursorX && cursorY == targetCursorY)
        {
            // Steps of 4 px overshoot the 22 px cell width, so the move clamps: 4, 8 … 20, 24
            // becomes 22 on the sixth tick.
            cursorX += 4;
            if(cursorX >= targetCursorX)
            {
                cursorX = targetCursorX;
                cursorCell = targetCell;
                needsRedraw = true;
            }
        } else
        if(cursorX > targetCursorX && cursorY == targetCursorY)
        {
            cursorX -= 4;
            if(cursorX <= targetCursorX)
            {
                cursorX = targetCursorX;
                cursorCell = targetCell;
                needsRedraw = true;
            }
        } else
        if(cursorY > targetCursorY && cursorX == targetCursorX)
        {
            cursorY -= 4;
            if(cursorY <= targetCursorY)
            {
                cursorY = targetCursorY;
                cursorCell = targetCell;
                needsRedraw = true;
            }
        } else
        if(cursorY < targetCursorY && cursorX == targetCursorX)
        {
            cursorY += 4;
            if(cursorY >= targetCursorY)
            {
                cursorY = targetCursorY;
                cursorCell = targetCell;
                needsRedraw = true;
            }
        } else
        {
            // A change on both axes is not animated: the cursor snaps there, and input waits 500
            // ms from moveStartTime.
            if(cursorY != targetCursorY && cursorX != targetCursorX)
            {
                cursorY = targetCursorY;
                cursorX = targetCursorX;
                cursorCell = targetCell;
                moveStartTime = gameTime;
            }
            if(gameTime >= moveStartTime + 500L)
                needsRedraw = true;
        }
        if(needsRedraw)
            if(keysDown[2])
                moveCursorDir(2);
            else
            if(keysDown[3])
                moveCursorDir(3);
            else
            if(keysDown[0])
                moveCursorDir(0);
            else
            if(keysDown[1])
                moveCursorDir(1);
    }

    /**
     * Marks the clues of the cursor cell's runs by drawing frames 4 and 3 over them with their
     * sums. It then draws the cursor frame, and in note mode the blinking slot.
     */
    private void drawCursorOverlay(Graphics g)
    {
        g.setClip(boardX, boardY, boardWidth, boardHeight);
        int i = cellAddress(cursorCell);
        if(board[i] == 2 || board[i] == 3)
        {
            int j = downClue(i);
            int k = acrossClue(i);
            int i1 = boardX + offsetX + cellPixelX(j);
            int j1 = boardY + offsetY + cellPixelY(j);
            cellsSprite.draw(g, 4, i1 + 2, j1 + 3, (byte)0);
            smallFont.drawAnchored(g, String.valueOf(board[j + 1]), i1 + 2, j1 + 3 + 18, 68);
            int k1 = boardX + offsetX + cellPixelX(k);
            int l1 = boardY + offsetY + cellPixelY(k);
            cellsSprite.draw(g, 3, k1 + 3, l1 + 2, (byte)0);
            smallFont.drawText(g, String.valueOf(board[k + 2]), k1 + 3, l1 + 2, 18, 18, 24);
        }
        int l = cursorX + boardX + offsetX;
        int i2 = cursorY + boardY + offsetY;
        // The cursor is a 23 px square with a darker corner-and-inner outline and a second ring 1
        // px outside.
        g.setColor(16187136);
        g.drawLine(l + 1, i2, l + 22, i2);
        g.drawLine(l, i2 + 1, l, i2 + 22);
        g.drawLine(l + 22, i2 + 1, l + 22, i2 + 22);
        g.drawLine(l + 1, i2 + 22, l + 22, i2 + 22);
        g.setColor(16711680);
        g.drawLine(l, i2, l, i2);
        g.drawLine(l + 22, i2, l + 22, i2);
        g.drawLine(l, i2 + 22, l, i2 + 22);
        g.drawLine(l + 22, i2 + 22, l + 22, i2 + 22);
        g.drawRect(l + 1, i2 + 1, 20, 20);
        g.drawLine(l + 1, i2 - 1, l + 22, i2 - 1);
        g.drawLine(l - 1, i2 + 1, l - 1, i2 + 22);
        g.drawLine(l + 22 + 1, i2 + 1, l + 22 + 1, i2 + 22);
        g.drawLine(l + 1, i2 + 22 + 1, l + 22, i2 + 22 + 1);
        if(noteMode && blinkOn && board[i] == 2)
        {
            int j2 = noteX(cursorSubCell, cursorCell) + boardX + offsetX;
            int k2 = noteY(cursorSubCell, cursorCell) + boardY + offsetY;
            g.setColor(10704387);
            g.fillRect(j2, k2, 5, 7);
        }
    }

    /**
     * Moves the note slot on the 2×2 layout with wrap. Up takes 2 away: 1 → -1 → 3, 2 → 0 → 4.
     * Down adds 2: 3 → 5 → 1. Right and left step by one from 1 to 4.
     */
    private static void rotateSubCell(int i)
    {
        switch(i)
        {
        case 0:
            cursorSubCell -= 2;
            if(cursorSubCell < 1)
                cursorSubCell = (byte)(4 + cursorSubCell);
            break;

        case 1:
            cursorSubCell += 2;
            if(cursorSubCell > 4)
                cursorSubCell = (byte)(cursorSubCell - 4);
            break;

        case 2:
            cursorSubCell++;
            if(cursorSubCell > 4)
                cursorSubCell = 1;
            break;

        case 3:
            cursorSubCell--;
            if(cursorSubCell < 1)
                cursorSubCell = 4;
            break;

        default:
            break;
        }
    }

    /**
     * Sets the target cell one step in a direction, wrapping within the row or column. It then
     * sets the scroll target and the cursor target pixels. A wrap jumps at once, while other moves
     * close input until moveCursor arrives.
     */
    private void moveCursorDir(int i)
    {
        boolean flag = false;
        switch(i)
        {
        case 0:
            if(rowOf(targetCell) != 0)
            {
                targetCell -= 10;
            } else
            {
                targetCell = (byte)cellIndex(columnOf(targetCell), 9);
                flag = true;
            }
            break;

        case 1:
            if(rowOf(targetCell) != 9)
            {
                targetCell += 10;
            } else
            {
                targetCell = (byte)cellIndex(columnOf(targetCell), 0);
                flag = true;
            }
            break;

        case 2:
            if(columnOf(targetCell) != 9)
            {
                targetCell++;
            } else
            {
                // Column 9 wraps to column 0 of the same row by subtracting 9, and column 0 wraps
                // forward by adding 9.
                targetCell = (byte)(targetCell - 9);
                flag = true;
            }
            break;

        case 3:
            if(columnOf(targetCell) != 0)
            {
                targetCell--;
            } else
            {
                targetCell = (byte)(targetCell + 9);
                flag = true;
            }
            break;

        default:
            break;
        }
        // Keeps the cursor at least two cells (44 px) from the viewport's edges and clamps to the
        // image. With boardHeight 176, cursorY 154 and offset 0: 176 - 176 = 0 < 44 sets -22,
        // within the -(221 - 176) = -45 limit.
        if(verticalScroll)
        {
            if(cursorY + offsetY < 44)
                targetOffsetY = offsetY + 22;
            if(targetOffsetY > 0)
                targetOffsetY = 0;
            if(boardHeight - (cursorY + offsetY + 22) < 44)
                targetOffsetY = offsetY - 22;
            if(Math.abs(targetOffsetY) + boardHeight > 221)
                targetOffsetY = -1 * (221 - boardHeight);
        }
        if(horizontalScroll)
        {
            if(cursorX + offsetX < 44)
                targetOffsetX = offsetX + 22;
            if(targetOffsetX > 0)
                targetOffsetX = 0;
            if(boardWidth - (cursorX + offsetX + 22) < 44)
                targetOffsetX = offsetX - 22;
            if(Math.abs(targetOffsetX) + boardWidth > 221)
                targetOffsetX = -1 * (221 - boardWidth);
        }
        // The first and last row or column scroll fully to that edge.
        if(horizontalScroll)
            if(columnOf(targetCell) == 9)
                targetOffsetX = -1 * (221 - boardWidth);
            else
            if(columnOf(targetCell) == 0)
                targetOffsetX = 0;
        if(verticalScroll)
            if(rowOf(targetCell) == 9)
                targetOffsetY = -1 * (221 - boardHeight);
            else
            if(rowOf(targetCell) == 0)
                targetOffsetY = 0;
        targetCursorX = pixelX(targetCell);
        targetCursorY = pixelY(targetCell);
        needsRedraw = false;
        if(flag)
        {
            cursorX = targetCursorX;
            cursorY = targetCursorY;
            offsetX = targetOffsetX;
            offsetY = targetOffsetY;
            needsRedraw = true;
            cursorCell = targetCell;
        }
    }

    /**
     * Erases a cell with the blank frame only if it has notes.
     */
    private void drawCellGlyph(int i, byte byte0)
    {
        if(board[i + 2] != 0 || board[i + 3] != 0)
            cellsSprite.draw(boardGraphics, byte0, cellPixelX(i), cellPixelY(i), (byte)0);
    }

    /**
     * Erases a cell with the blank frame only if it has a digit.
     */
    private void drawCellNumber(int i, byte byte0)
    {
        if(board[i + 1] != 0)
            cellsSprite.draw(boardGraphics, byte0, cellPixelX(i), cellPixelY(i), (byte)0);
    }

    private static int cellIndex(int i, int j)
    {
        return j * 10 + i;
    }

    /**
     * Byte offset of a cell from column i and row j: column 3, row 2 gives (2 × 10 + 3) × 12 =
     * 276.
     */
    private static int cellOffset(int i, int j)
    {
        return (j * 10 + i) * 12;
    }

    private static int cellAddress(int i)
    {
        return i * 12;
    }

    private static int columnOf(int i)
    {
        return i % 10;
    }

    private static int rowOf(int i)
    {
        return i / 10;
    }

    /**
     * Column and row from a byte offset: 276 / 12 = 23 gives column 3 and row 2.
     */
    private static int gridColumn(int i)
    {
        return i / 12 % 10;
    }

    private static int gridRow(int i)
    {
        return i / 12 / 10;
    }

    /**
     * Pixel position from a cell index: cell 23 gives x 66 and y 44.
     */
    private static int pixelX(int i)
    {
        return i % 10 * 22;
    }

    private static int pixelY(int i)
    {
        return i / 10 * 22;
    }

    /**
     * Note slot x inside the cell: 3 px for the left slots and 15 px for the right slots.
     */
    private int noteX(int i, int j)
    {
        switch(i)
        {
        default:
            return 0;

        case 1:
        case 3:
            return pixelX(j) + 3;

        case 2:
        case 4:
            return pixelX(j) + 15;
        }
    }

    /**
     * Note slot y inside the cell: 3 px for the top slots and 13 px for the bottom slots.
     */
    private int noteY(int i, int j)
    {
        switch(i)
        {
        default:
            return 0;

        case 1:
        case 2:
            return pixelY(j) + 3;

        case 3:
        case 4:
            return pixelY(j) + 13;
        }
    }

    private static int cellPixelX(int i)
    {
        return i / 12 % 10 * 22;
    }

    private static int cellPixelY(int i)
    {
        return i / 12 / 10 * 22;
    }

    /**
     * Clears bit j of the 16-bit mask held in board[i] (high byte) and board[i + 1] (low byte).
     */
    private static void clearMaskBit(int i, int j)
    {
        int k = (board[i] & 0xff) << 8 | board[i + 1] & 0xff;
        k &= ~(1 << j);
        board[i] = (byte)(k >> 8);
        board[i + 1] = (byte)(k & 0xff);
    }

    /**
     * Sets bit j of the same two-byte mask. Digit 9 on an empty mask gives 512, stored as 2 and 0.
     */
    private static void setMaskBit(int i, int j)
    {
        int k = (board[i] & 0xff) << 8 | board[i + 1] & 0xff;
        k |= 1 << j;
        board[i] = (byte)(k >> 8);
        board[i + 1] = (byte)(k & 0xff);
    }

    /**
     * Places a digit on the cursor's entry cell, clearing any old digit first so the run totals
     * stay right. In note mode it writes a note instead.
     */
    private void applyDigit(int i)
    {
        int j = cellAddress(cursorCell);
        if(board[j] == 2)
            if(!noteMode)
            {
                if(board[j + 1] != 0 || board[j + 2] != 0 || board[j + 3] != 0)
                    clearCell(j);
                placeDigit(j, (byte)i);
            } else
            {
                writeNote(j, (byte)i);
            }
    }

    /**
     * Erases the cell and sets both note bytes to zero, one nibble at a time. Clearing the high
     * nibble first leaves the low one for the second test.
     */
    private void clearPencilBits(int i)
    {
        drawCellGlyph(i, (byte)2);
        byte byte0 = board[i + 2];
        if(byte0 >> 4 != 0)
            board[i + 2] = (byte)(byte0 & 0xf);
        byte0 = board[i + 2];
        if((byte0 & 0xf) != 0)
            board[i + 2] = (byte)(byte0 >> 4 << 4);
        byte0 = board[i + 3];
        if(byte0 >> 4 != 0)
            board[i + 3] = (byte)(byte0 & 0xf);
        byte0 = board[i + 3];
        if((byte0 & 0xf) != 0)
            board[i + 3] = (byte)(byte0 >> 4 << 4);
    }

    /**
     * Erases only the selected slot's 5×7 area and zeroes that nibble, leaving the other notes in
     * place.
     */
    private void clearSelectedNote(int i)
    {
        byte byte0;
        switch(cursorSubCell)
        {
        case 1:
            byte0 = board[i + 2];
            if(byte0 >> 4 != 0)
            {
                boardGraphics.setClip(noteX(cursorSubCell, cursorCell), noteY(cursorSubCell, cursorCell), 5, 7);
                drawCellGlyph(i, (byte)2);
                board[i + 2] = (byte)(byte0 & 0xf);
            }
            break;

        case 2:
            byte0 = board[i + 2];
            if((byte0 & 0xf) != 0)
            {
                boardGraphics.setClip(noteX(cursorSubCell, cursorCell), noteY(cursorSubCell, cursorCell), 5, 7);
                drawCellGlyph(i, (byte)2);
                board[i + 2] = (byte)(byte0 >> 4 << 4);
            }
            break;

        case 3:
            byte0 = board[i + 3];
            if(byte0 >> 4 != 0)
            {
                boardGraphics.setClip(noteX(cursorSubCell, cursorCell), noteY(cursorSubCell, cursorCell), 5, 7);
                drawCellGlyph(i, (byte)2);
                board[i + 3] = (byte)(byte0 & 0xf);
            }
            break;

        case 4:
            byte0 = board[i + 3];
            if((byte0 & 0xf) != 0)
            {
                boardGraphics.setClip(noteX(cursorSubCell, cursorCell), noteY(cursorSubCell, cursorCell), 5, 7);
                drawCellGlyph(i, (byte)2);
                board[i + 3] = (byte)(byte0 >> 4 << 4);
            }
            break;

        default:
            break;
        }
    }

    /**
     * Removes the cell's digit and hides its notes, which stay in the board. It updates both runs:
     * sum, empty count, mask, and the error flags on the other cells. The error flags of this cell
     * are then cleared.
     */
    private void clearCell(int i)
    {
        if(board[i + 1] != 0)
            drawCellNumber(i, (byte)2);
        if(board[i + 2] != 0 || board[i + 3] != 0)
        {
            clipToScreen(boardGraphics);
            drawCellGlyph(i, (byte)2);
        }
        if(board[i + 1] != 0)
        {
            emptyCells++;
            byte value = board[i + 1];
            board[i + 1] = 0;
            int k = downClue(i);
            int l = acrossClue(i);
            // Must run before decrementAt, because it compares the run total minus the removed
            // digit with the clue.
            clearSumErrors(k, l, value, i);
            // Runs after the digit is zeroed, so the removed cell is not counted when looking for
            // repeats left in the runs.
            clearRunHighlight(k, l, value);
            decrementAt(k + 7, value);
            decrementAt(l + 8, value);
            board[k + 9]++;
            board[l + 10]++;
        }
        board[i + 10] = 0;
        board[i + 11] = 0;
        board[i + 8] = 0;
        board[i + 9] = 0;
    }

    /**
     * Sets a digit and updates both runs' totals and empty counts, then the error flags and the
     * masks. highlightRelated runs before setMaskBit so that it sees whether the digit was already
     * in a run.
     */
    private void placeDigit(int i, byte byte0)
    {
        emptyCells--;
        int j = downClue(i);
        int k = acrossClue(i);
        board[i + 1] = byte0;
        incrementAt(j + 7, byte0);
        incrementAt(k + 8, byte0);
        board[j + 9]--;
        board[k + 10]--;
        highlightRelated(j, k, byte0, i);
        setMaskBit(j + 3, byte0);
        setMaskBit(k + 5, byte0);
        if(emptyCells == 0)
            checkSolved();
    }

    /**
     * Redraws the cursor cell's notes. Nibble 9 stored high reads back through a signed shift: 9
     * << 4 is 144, the byte -112, and -112 >> 4 is -7, so -7 means 9 and -8 means 8.
     */
    private void drawNotes(int i)
    {
        for(int j = 1; j <= 4; j++)
        {
            switch(j)
            {
            case 1:
                int k = board[i + 2] >> 4;
                if(k != 0)
                {
                    if(k == -7)
                        k = 9;
                    else
                    if(k == -8)
                        k = 8;
                    boardGraphics.setClip(0, 0, 221, 221);
                    smallFont.drawText(boardGraphics, String.valueOf(k), noteX(j, cursorCell), noteY(j, cursorCell), 5, 7, 20);
                }
                break;

            case 2:
                byte byte1 = board[i + 2];
                if((byte1 & 0xf) != 0)
                {
                    boardGraphics.setClip(0, 0, 221, 221);
                    smallFont.drawText(boardGraphics, String.valueOf(byte1 & 0xf), noteX(j, cursorCell), noteY(j, cursorCell), 5, 7, 20);
                }
                break;

            case 3:
                int l = board[i + 3] >> 4;
                if(l != 0)
                {
                    if(l == -7)
                        l = 9;
                    else
                    if(l == -8)
                        l = 8;
                    boardGraphics.setClip(0, 0, 221, 221);
                    smallFont.drawText(boardGraphics, String.valueOf(l), noteX(j, cursorCell), noteY(j, cursorCell), 5, 7, 20);
                }
                break;

            case 4:
                byte byte3 = board[i + 3];
                if((byte3 & 0xf) != 0)
                {
                    boardGraphics.setClip(0, 0, 221, 221);
                    smallFont.drawText(boardGraphics, String.valueOf(byte3 & 0xf), noteX(j, cursorCell), noteY(j, cursorCell), 5, 7, 20);
                }
                break;

            default:
                break;
            }
        }

    }

    /**
     * Writes a digit into the selected note slot and draws it. The slot then moves right, and
     * filling slot 4 ends note mode.
     */
    private void writeNote(int i, byte byte0)
    {
        clearSelectedNote(i);
        switch(cursorSubCell)
        {
        case 1:
            // The high nibble was cleared just before, so OR adds the digit without mixing with an
            // old note.
            board[i + 2] = (byte)(byte0 << 4 | board[i + 2]);
            break;

        case 2:
            board[i + 2] = (byte)(board[i + 2] >> 4 << 4 | byte0);
            break;

        case 3:
            board[i + 3] = (byte)(byte0 << 4 | board[i + 3]);
            break;

        case 4:
            board[i + 3] = (byte)(board[i + 3] >> 4 << 4 | byte0);
            break;

        default:
            break;
        }
        boardGraphics.setClip(0, 0, 221, 221);
        smallFont.drawText(boardGraphics, String.valueOf(byte0), noteX(cursorSubCell, cursorCell), noteY(cursorSubCell, cursorCell), 5, 7, 20);
        if(cursorSubCell == 4)
        {
            redrawFooter = true;
            noteMode = false;
        } else
        {
            rotateSubCell(2);
        }
    }

    /**
     * Draws all four notes of a cell by its own index, used when painting the whole board.
     */
    private void drawCellNotes(int i)
    {
        byte byte0 = (byte)(i / 12);
        int k = board[i + 2] >> 4;
        if(k != 0)
        {
            if(k == -7)
                k = 9;
            else
            if(k == -8)
                k = 8;
            smallFont.drawText(boardGraphics, String.valueOf(k), noteX(1, byte0), noteY(1, byte0), 5, 7, 20);
        }
        int j = board[i + 2] & 0xf;
        if(j != 0)
            smallFont.drawText(boardGraphics, String.valueOf(j), noteX(2, byte0), noteY(2, byte0), 5, 7, 20);
        int l = board[i + 3] >> 4;
        if(l != 0)
        {
            if(l == -7)
                l = 9;
            else
            if(l == -8)
                l = 8;
            smallFont.drawText(boardGraphics, String.valueOf(l), noteX(3, byte0), noteY(3, byte0), 5, 7, 20);
        }
        int i1 = board[i + 3] & 0xf;
        if(i1 != 0)
            smallFont.drawText(boardGraphics, String.valueOf(i1), noteX(4, byte0), noteY(4, byte0), 5, 7, 20);
    }

    /**
     * On removing digit k, clears the down and across sum errors of a run that stops being wrong.
     * That happens when its total falls under the clue, or meets it when the run had no empties.
     * Cells left with no flags are drawn plain.
     */
    private void clearSumErrors(int i, int j, int k, int l)
    {
        int i1 = i + 120;
        if(board[l + 8] == 1 && (board[i + 7] - k < board[i + 1] || board[i + 7] - k == board[i + 1] && board[i + 9] == 0))
            for(; i1 < board.length && (board[i1] == 2 || board[i1] == 3); i1 += 120)
                if(board[i1] == 2)
                {
                    board[i1 + 8] = 0;
                    if(board[i1 + 1] != 0 && board[i1 + 8] == 0 && board[i1 + 9] == 0 && board[i1 + 10] == 0 && board[i1 + 11] == 0)
                    {
                        drawCellNumber(i1, (byte)2);
                        boardGraphics.setClip(0, 0, 221, 221);
                        resultFont.drawText(boardGraphics, String.valueOf(board[i1 + 1]), cellPixelX(i1), cellPixelY(i1), 23, 23, 3);
                    }
                }

        int j1 = j + 12;
        if(board[l + 9] == 1 && (board[j + 8] - k < board[j + 2] || board[j + 8] - k == board[j + 2] && board[j + 10] == 0))
            for(; j1 < board.length && (board[j1] == 2 || board[j1] == 3); j1 += 12)
                if(board[j1] == 2)
                {
                    board[j1 + 9] = 0;
                    if(board[j1 + 1] != 0 && board[j1 + 8] == 0 && board[j1 + 9] == 0 && board[j1 + 10] == 0 && board[j1 + 11] == 0)
                    {
                        drawCellNumber(j1, (byte)2);
                        boardGraphics.setClip(0, 0, 221, 221);
                        resultFont.drawText(boardGraphics, String.valueOf(board[j1 + 1]), cellPixelX(j1), cellPixelY(j1), 23, 23, 3);
                    }
                }

    }

    /**
     * After a digit is placed, flags the run cells of a run whose total is over its clue, or under
     * it with no empties, with sum errors. It also flags cells holding a repeated digit. The
     * placed cell is drawn plain if it has no flags.
     */
    private void highlightRelated(int i, int j, int k, int l)
    {
        int i1 = i + 120;
        int j1 = j + 12;
        if(board[i + 7] > board[i + 1] || board[i + 7] < board[i + 1] && board[i + 9] == 0)
            for(; i1 < board.length && (board[i1] == 2 || board[i1] == 3); i1 += 120)
                if(board[i1] == 2)
                {
                    board[i1 + 8] = 1;
                    if(board[i1 + 1] != 0)
                    {
                        drawCellNumber(i1, (byte)2);
                        boardGraphics.setClip(0, 0, 221, 221);
                        errorFont.drawText(boardGraphics, String.valueOf(board[i1 + 1]), cellPixelX(i1), cellPixelY(i1), 23, 23, 3);
                    }
                }

        if(board[j + 8] > board[j + 2] || board[j + 8] < board[j + 2] && board[j + 10] == 0)
            for(; j1 < board.length && (board[j1] == 2 || board[j1] == 3); j1 += 12)
                if(board[j1] == 2)
                {
                    board[j1 + 9] = 1;
                    if(board[j1 + 1] != 0)
                    {
                        drawCellNumber(j1, (byte)2);
                        boardGraphics.setClip(0, 0, 221, 221);
                        errorFont.drawText(boardGraphics, String.valueOf(board[j1 + 1]), cellPixelX(j1), cellPixelY(j1), 23, 23, 3);
                    }
                }

        int k1 = i + 120;
        int i2 = i + 3;
        int l2 = (board[i2] & 0xff) << 8 | board[i2 + 1] & 0xff;
        // The mask still holds the digits before this placement, so a set bit means digit k was
        // already in the down run.
        if((l2 & 1 << k) != 0)
            for(; k1 < board.length && (board[k1] == 2 || board[k1] == 3); k1 += 120)
                if(board[k1] == 2 && board[k1 + 1] == k)
                {
                    board[k1 + 10] = 1;
                    boardGraphics.setClip(0, 0, 221, 221);
                    errorFont.drawText(boardGraphics, String.valueOf(board[k1 + 1]), cellPixelX(k1), cellPixelY(k1), 23, 23, 3);
                }

        int l1 = j + 12;
        int j2 = j + 5;
        int i3 = (board[j2] & 0xff) << 8 | board[j2 + 1] & 0xff;
        if((i3 & 1 << k) != 0)
            for(; l1 < board.length && (board[l1] == 2 || board[l1] == 3); l1 += 12)
                if(board[l1] == 2 && board[l1 + 1] == k)
                {
                    board[l1 + 11] = 1;
                    boardGraphics.setClip(0, 0, 221, 221);
                    errorFont.drawText(boardGraphics, String.valueOf(board[l1 + 1]), cellPixelX(l1), cellPixelY(l1), 23, 23, 3);
                }

        if(board[l + 8] == 0 && board[l + 9] == 0 && board[l + 10] == 0 && board[l + 11] == 0)
        {
            drawCellNumber(l, (byte)2);
            boardGraphics.setClip(0, 0, 221, 221);
            resultFont.drawText(boardGraphics, String.valueOf(k), cellPixelX(l), cellPixelY(l), 23, 23, 3);
        }
    }

    /**
     * After digit k is removed: if no cell in the run still holds k, the mask bit is cleared. If
     * exactly one entry cell does, its repeat flag is cleared. Two or more keep their flags.
     */
    private void clearRunHighlight(int i, int j, int k)
    {
        int l = 0;
        int i1 = 0;
        for(int j1 = i + 120; j1 < board.length && (board[j1] == 2 || board[j1] == 3); j1 += 120)
            if(board[j1 + 1] == k)
            {
                l++;
                i1 = j1;
            }

        if(l == 0)
            clearMaskBit(i + 3, k);
        else
        if(l == 1 && board[i1] == 2)
        {
            board[i1 + 10] = 0;
            if(board[i1 + 8] == 0 && board[i1 + 9] == 0 && board[i1 + 10] == 0 && board[i1 + 11] == 0)
            {
                boardGraphics.setClip(0, 0, 221, 221);
                resultFont.drawText(boardGraphics, String.valueOf(board[i1 + 1]), cellPixelX(i1), cellPixelY(i1), 23, 23, 3);
            }
        }
        int k1 = 0;
        int l1 = 0;
        for(int i2 = j + 12; i2 < board.length && (board[i2] == 2 || board[i2] == 3); i2 += 12)
            if(board[i2 + 1] == k)
            {
                k1++;
                l1 = i2;
            }

        if(k1 == 0)
            clearMaskBit(j + 5, k);
        else
        if(k1 == 1 && board[l1] == 2)
        {
            board[l1 + 11] = 0;
            if(board[l1 + 8] == 0 && board[l1 + 9] == 0 && board[l1 + 10] == 0 && board[l1 + 11] == 0)
            {
                boardGraphics.setClip(0, 0, 221, 221);
                resultFont.drawText(boardGraphics, String.valueOf(board[l1 + 1]), cellPixelX(l1), cellPixelY(l1), 23, 23, 3);
            }
        }
    }

    /**
     * Byte offset of the down-run clue, from the row in byte 4 and the column in byte 5.
     */
    private int downClue(int i)
    {
        return cellOffset(board[i + 5], board[i + 4]);
    }

    /**
     * Byte offset of the across-run clue, from the row in byte 6 and the column in byte 7.
     */
    private int acrossClue(int i)
    {
        return cellOffset(board[i + 7], board[i + 6]);
    }

    private static void decrementAt(int i, int j)
    {
        board[i] -= j;
    }

    private static void incrementAt(int i, int j)
    {
        board[i] += j;
    }

    /**
     * Formats ms as mm:ss with zero padding. 125000 gives "02:05", over 99 minutes the minutes
     * take three digits, and negative values give "--:--".
     */
    private static String formatTime(long l)
    {
        if(l >= 0L)
        {
            int i = (int)l / 1000;
            int j = i / 60;
            int k = i % 60;
            String s;
            String s1;
            if(j > 9)
                s = Integer.toString(j);
            else
                s = "0" + j;
            if(k > 9)
                s1 = Integer.toString(k);
            else
                s1 = "0" + k;
            return s + ":" + s1;
        } else
        {
            return "--:--";
        }
    }

    /**
     * Runs once no entry cell is empty. The board counts as solved only if no entry or given cell
     * has an error flag, and it is then scored, saved and shown solved.
     */
    private void checkSolved()
    {
        boolean flag = true;
        for(int i = 0; i < board.length && flag; i += 12)
            if((board[i] == 2 || board[i] == 3) && (board[i + 8] == 1 || board[i + 9] == 1 || board[i + 10] == 1 || board[i + 11] == 1))
                flag = false;

        if(flag)
        {
            recordWinScore();
            saveInfo();
            setSubStateValue((byte)1, gameTime);
        }
    }

    /**
     * Scores a win and stores it. Example: 300000 ms gives a time penalty of -100 and a base of
     * 1900. The first solve has no repeat penalty and scores 1900. The second takes 20% (-380) and
     * scores 1520.
     */
    private boolean recordWinScore()
    {
        if(ServerConnection.premium)
            ServerConnection.reportTime(elapsed);
        maxScore = !cheated ? 2000 : 500;
        characterAnim = 1;
        scoreBase = maxScore;
        timePenalty = -1 * (elapsed / 3000);
        // Past 6000000 ms (100 minutes) the time penalty is capped at the maximum, and the score
        // is 0.
        if(Math.abs(timePenalty) > maxScore)
        {
            timePenalty = -1 * maxScore;
            scoreBase = 0;
        } else
        {
            scoreBase += timePenalty;
        }
        hintPenalty = -1 * (scoreBase * 20 * puzzleRecords[levelNo - 1][3] / 100);
        if(Math.abs(hintPenalty) > scoreBase)
            finalScore = 0;
        else
            finalScore = scoreBase + hintPenalty;
        puzzleRecords[levelNo - 1][2] = finalScore;
        puzzleRecords[levelNo - 1][1] = elapsed;
        puzzleRecords[levelNo - 1][0] = 1;
        // The solve count goes up after scoring, so the repeat penalty applies from the next
        // solve.
        puzzleRecords[levelNo - 1][3]++;
        if(puzzleRecords[levelNo - 1][5] < finalScore)
            return true;
        else
            return false;
    }

    /**
     * Returns to the main menu from any online flow.
     */
    private void returnToMainMenu()
    {
        setState((byte)2, gameTime);
        enterScreen((byte)2, gameTime);
    }

    private static void saveAlias()
    {
        TeldariaMIDlet.storeAlias();
    }

    /**
     * Asks for an alias up to maxInputLength characters and registers a non-empty one. An empty
     * answer returns to the main menu.
     */
    private void requestAlias(StringBuffer alias, String texts[], NumericFont font, int color, byte keysA[], byte keysB[], Image image)
    {
        newAlias = Dialog.prompt(texts[5], this, 3, maxInputLength, true, true, false);
        if(!newAlias.equals(""))
        {
            registerAlias(alias, texts, font, color, keysA, keysB, image);
            return;
        }
        returnToMainMenu();
    }

    /**
     * Score submit body: a type byte, the send state and the unsent play time, a device name with
     * its length, then the score, the time in seconds and the level.
     */
    private void writeScoreRequest(DataOutputStream out) throws IOException
    {
        out.writeByte(1);
        ServerConnection.loadSendState();
        out.writeByte(ServerConnection.sendState);
        out.writeByte(ServerConnection.sendCount);
        out.writeLong(ServerConnection.totalSeconds);
        out.writeByte(5);
        // The name length is written as one byte ahead of the name's bytes.
        out.writeByte(ServerConnection.deviceName.length());
        out.write(ServerConnection.deviceName.getBytes());
        out.writeByte(2);
        out.writeInt(finalScore);
        out.writeInt(elapsed / 1000);
        out.writeByte(levelNo);
    }

    /**
     * Ranking request: a type byte, the ranking kind, then a fixed byte 5.
     */
    private void writeRankingRequest(DataOutputStream out) throws IOException
    {
        out.writeByte(2);
        if(requestKind != 1 && requestKind != 2)
        {
            requestKind = 1;
            System.out.println("requestType err");
        }
        out.writeByte(requestKind);
        out.writeByte(5);
    }

    /**
     * Reads a ranking response: a row count, the player's position, then per row a name, 3 code
     * bytes, a score and an int that is skipped. A position past the rows replaces the last row's
     * rank and highlights it. At most 5 rows are kept, or 6 when the player ranks below fifth.
     */
    private void readRankings(DataInputStream in, ServerConnection request) throws IOException
    {
        byte count = in.readByte();
        if(count == 0)
            records = new RecordEntry[0];
        if(count != 0)
        {
            int position = in.readInt();
            selectedRecord = position;
            records = new RecordEntry[count];
            for(int i = 0; i < records.length; i++)
            {
                records[i] = new RecordEntry();
                records[i].number = i + 1;
                records[i].name = ServerConnection.readString(request.input);
                byte country[] = new byte[3];
                in.read(country);
                records[i].code = new String(country);
                records[i].score = in.readInt();
                in.readInt();
            }

            if(position > count)
            {
                records[count - 1].number = position;
                selectedRecord = count;
            }
            if(selectedRecord <= 5)
            {
                if(records.length > 5)
                    recordCount = 5;
                else
                    recordCount = records.length;
            } else
            if(records.length > 5)
                recordCount = 6;
            else
                recordCount = records.length;
            totalScrollHeight = recordCount * 52;
        }
    }

    /**
     * Returns a stream over the first record of a store, or null if it cannot be opened or read.
     */
    static DataInputStream openRecordStream(String name)
    {
        DataInputStream in = null;
        try
        {
            RecordStore recordstore = RecordStore.openRecordStore(name, false);
            byte data[] = recordstore.enumerateRecords(null, null, false).nextRecord();
            in = new DataInputStream(new ByteArrayInputStream(data));
            recordstore.closeRecordStore();
        }
        catch(Exception exception) { }
        return in;
    }

    /**
     * Loads the stored alias into aliasBuffer. When there is none it asks the player, then asks
     * the server (request type 3) and goes on to registration or to handleServerStatus.
     */
    private void obtainAlias(StringBuffer alias, NumericFont font, int color, byte keysA[], byte keysB[], Image image)
    {
        DataInputStream in = openRecordStream("Alias");
        if(in != null)
            try
            {
                TeldariaMIDlet.aliasBuffer = new StringBuffer(in.readUTF());
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
            }
        if(TeldariaMIDlet.aliasBuffer.toString().equals(""))
        {
            if(Dialog.show(highLangStrings[2], "", 0, 1, this, true, true, false) == 2)
            {
                returnToMainMenu();
                return;
            }
            try
            {
                boolean done = false;
                while(!done)
                {
                    ServerConnection request = new ServerConnection(3, new ByteArrayOutputStream());
                    Thread thread = new Thread(request);
                    thread.start();
                    Dialog.showWaiting(highLangStrings[8], "", 0, 2, this, thread, false, false, false);
                    // Status 0 means the player must pick a name: the buffer is emptied and
                    // requestAlias prompts and registers it.
                    if(request.status == 0)
                    {
                        done = true;
                        TeldariaMIDlet.aliasBuffer.delete(0, TeldariaMIDlet.aliasBuffer.length());
                        if(request.input != null)
                            request.input.close();
                        if(request.connection != null)
                            request.connection.close();
                        System.gc();
                        requestAlias(TeldariaMIDlet.aliasBuffer, highLangStrings, font, 16777215, keysA, keysB, shareImage);
                        continue;
                    }
                    done = handleServerStatus(alias, request, highLangStrings, font, color, keysA, keysB, image);
                    if(request.input != null)
                        request.input.close();
                    if(request.connection != null)
                        request.connection.close();
                    System.gc();
                }
            }
            catch(Exception exception)
            {
                Dialog.show("-6: " + highLangStrings[7], highLangStrings[7], 0, 0, this, true, true, false);
            }
        }
    }

    /**
     * Sends newAlias to the server (request type 2) until handleServerStatus ends the loop.
     * Success stores it as the alias.
     */
    private void registerAlias(StringBuffer alias, String texts[], NumericFont font, int color, byte keysA[], byte keysB[], Image image)
    {
        try
        {
            boolean done = false;
            while(!done)
            {
                ServerConnection request = new ServerConnection(2, new ByteArrayOutputStream());
                Thread thread = new Thread(request);
                request.output.write(newAlias.getBytes());
                thread.start();
                Dialog.showWaiting(texts[6], "", 0, 2, this, thread, false, false, false);
                if(request.status == 0)
                {
                    TeldariaMIDlet.aliasBuffer.delete(0, TeldariaMIDlet.aliasBuffer.length());
                    TeldariaMIDlet.aliasBuffer.insert(0, newAlias);
                    saveAlias();
                    done = true;
                } else
                {
                    done = handleServerStatus(alias, request, texts, font, color, keysA, keysB, image);
                }
                if(request.input != null)
                    request.input.close();
                if(request.connection != null)
                    request.connection.close();
                System.gc();
            }
        }
        catch(Exception exception)
        {
            Dialog.show("-6: " + texts[7], texts[7], 0, 0, this, true, true, false);
        }
    }

    /**
     * Sends the score (request type 0) and reads the returned rankings. On errors it retries until
     * handleServerStatus ends the loop, and an exception returns to the main menu.
     */
    private void submitScore(StringBuffer alias, String texts[], NumericFont font, int color, byte keysA[], byte keysB[], Image image)
    {
        try
        {
            boolean done = false;
            while(!done)
            {
                ServerConnection request = new ServerConnection(0, new ByteArrayOutputStream());
                Thread thread = new Thread(request);
                DataOutputStream out = new DataOutputStream(request.output);
                writeScoreRequest(out);
                thread.start();
                Dialog.showWaiting(texts[6], "", 0, 2, this, thread, false, false, false);
                out.close();
                if(request.status == 0)
                {
                    readRankings(new DataInputStream(request.input), request);
                    done = true;
                } else
                {
                    done = handleServerStatus(alias, request, texts, font, color, keysA, keysB, image);
                }
                if(request.input != null)
                    request.input.close();
                if(request.connection != null)
                    request.connection.close();
                System.gc();
            }
        }
        catch(Exception exception)
        {
            Dialog.show("-6: " + texts[7], texts[7], 0, 0, this, true, true, false);
            returnToMainMenu();
        }
    }

    /**
     * Requests the ranking kind in requestKind (request type 1) and reads the rows. Retries and
     * errors are handled as in submitScore.
     */
    private void fetchRankings(StringBuffer alias, String texts[], NumericFont font, int color, byte keysA[], byte keysB[], Image image)
    {
        try
        {
            boolean done = false;
            while(!done)
            {
                ServerConnection request = new ServerConnection(1, new ByteArrayOutputStream());
                Thread thread = new Thread(request);
                DataOutputStream out = new DataOutputStream(request.output);
                writeRankingRequest(out);
                thread.start();
                Dialog.showWaiting(texts[6], "", 0, 2, this, thread, false, false, false);
                out.close();
                if(request.status == 0)
                {
                    DataInputStream in = new DataInputStream(request.input);
                    if(request.status == 0)
                        readRankings(in, request);
                    else
                        handleServerStatus(alias, request, texts, font, color, keysA, keysB, image);
                    done = true;
                } else
                {
                    done = handleServerStatus(alias, request, texts, font, color, keysA, keysB, image);
                }
                if(request.input != null)
                    request.input.close();
                if(request.connection != null)
                    request.connection.close();
                System.gc();
            }
        }
        catch(Exception exception)
        {
            Dialog.show("-6: " + texts[7], texts[7], 0, 0, this, true, true, false);
            returnToMainMenu();
        }
    }

    /**
     * Handles a non-zero status. It returns true to end the caller's loop and false to retry.
     * Status 3 with an accepted suggestion, and 6 or an unknown status when the player chooses to
     * retry, come back false.
     */
    private boolean handleServerStatus(StringBuffer alias, ServerConnection request, String texts[], NumericFont font, int color, byte keysA[], byte keysB[], Image image)
        throws Exception
    {
        switch(request.status)
        {
        case 1:
            Dialog.show(texts[9], "", 0, 0, this, true, true, false);
            returnToMainMenu();
            return true;

        case 2:
            Dialog.show(texts[10], "", 0, 0, this, true, true, false);
            requestAlias(alias, texts, font, color, keysA, keysB, image);
            return true;

        case 3:
            // The server offered a name. Accepting it makes it the alias for the retry.
            String suggestion = ServerConnection.readString(request.input).toUpperCase();
            if(Dialog.show(texts[11] + " " + suggestion, "", 0, 1, this, true, true, false) == 2)
            {
                requestAlias(alias, texts, font, color, keysA, keysB, image);
                return true;
            }
            newAlias = suggestion;
            break;

        case 4:
            String name = ServerConnection.readString(request.input).toUpperCase();
            Dialog.show(texts[13] + " " + name, "", 0, 0, this, true, false, false);
            TeldariaMIDlet.aliasBuffer.delete(0, TeldariaMIDlet.aliasBuffer.length());
            TeldariaMIDlet.aliasBuffer.insert(0, name);
            saveAlias();
            return true;

        case 5:
            Dialog.show(texts[12], "", 0, 0, this, true, true, false);
            newAlias = "";
            returnToMainMenu();
            return true;

        case 6:
            // Status 6 puts the next response byte before the error text.
            if(Dialog.show((byte)request.input.read() + ": " + texts[7] + ". " + texts[14], texts[7], 0, 1, this, true, true, false) == 2)
            {
                newAlias = "";
                returnToMainMenu();
                return true;
            }
            break;

        case 7:
            if(Dialog.show(texts[1], "", 0, 1, this, true, true, false) == 1)
            {
                TeldariaMIDlet.aliasBuffer.delete(0, TeldariaMIDlet.aliasBuffer.length());
                saveAlias();
                requestAlias(alias, texts, font, color, keysA, keysB, image);
            } else
            {
                newAlias = "";
                TeldariaMIDlet.aliasBuffer.delete(0, TeldariaMIDlet.aliasBuffer.length());
                saveAlias();
                returnToMainMenu();
            }
            return true;

        default:
            if(Dialog.show(texts[7] + ". " + texts[14], texts[7], 0, 1, this, true, true, false) == 2)
            {
                newAlias = "";
                returnToMainMenu();
                return true;
            }
            break;
        }
        return false;
    }

    /**
     * Builds a purchase request: the first 3 phone-number digits as a short, the rest read as hex
     * pairs, then 3 fixed fields. It encrypts the body, opens it as a URL query, and stops the
     * game and the MIDlet.
     */
    private void requestPurchase() throws Exception
    {
        try
        {
            int prefix = Integer.parseInt(ServerConnection.phoneNumber.substring(0, 3));
            byte number[] = hexToBytes(ServerConnection.phoneNumber.substring(3));
            ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream();
            DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
            dataoutputstream.writeShort(prefix);
            dataoutputstream.write(number);
            dataoutputstream.write(67);
            dataoutputstream.write(1);
            dataoutputstream.writeInt(1001);
            String payload = toHex(encrypt(bytearrayoutputstream.toByteArray()), false);
            midlet.platformRequest(ServerConnection.serverUrl(1) + "?dat=" + payload);
            running = false;
            midlet.active = false;
        }
        catch(IOException ioexception)
        {
            ioexception.printStackTrace();
        }
    }

    /**
     * Parses hex pairs into bytes: "0A1F" gives {10, 31}. An odd final character is ignored.
     */
    private static byte[] hexToBytes(String s)
    {
        byte abyte0[] = new byte[s.length() / 2];
        for(int i = 0; i < abyte0.length; i++)
        {
            int j = i * 2;
            abyte0[i] = (byte)Integer.parseInt(s.substring(j, j + 2), 16);
        }

        return abyte0;
    }

    /**
     * Encrypts with zero padding to whole 8-byte blocks: 13 bytes become 2 blocks and 16 output
     * bytes.
     */
    private static byte[] encrypt(byte data[])
    {
        int blocks = data.length / 8;
        if(data.length % 8 > 0)
            blocks++;
        byte padded[] = new byte[blocks * 8];
        byte result[] = new byte[padded.length];
        System.arraycopy(data, 0, padded, 0, data.length);
        for(int i = 0; i < blocks; i++)
            System.arraycopy(xteaBlock(padded, i * 8, false), 0, result, i * 8, 8);

        return result;
    }

    /**
     * Runs 32 XTEA rounds on one 8-byte block, read and written as two little-endian ints.
     * Decryption starts the sum at 32 times the delta, modulo 2^32, so it undoes the rounds in
     * reverse order.
     */
    private static byte[] xteaBlock(byte data[], int offset, boolean decrypt)
    {
        int v0 = data[offset++] & 0xff | (data[offset++] & 0xff) << 8 | (data[offset++] & 0xff) << 16 | data[offset++] << 24;
        int v1 = data[offset++] & 0xff | (data[offset++] & 0xff) << 8 | (data[offset++] & 0xff) << 16 | data[offset] << 24;
        int rounds = 32;
        if(!decrypt)
        {
            int sum = 0;
            while(rounds-- > 0)
            {
                v0 += (v1 << 4 ^ v1 >> 5) + v1 ^ sum + xteaKey[sum & 3];
                sum -= 1640531527;
                v1 += (v0 << 4 ^ v0 >> 5) + v0 ^ sum + xteaKey[sum >> 11 & 3];
            }
        } else
        {
            int sum = -957401312;
            while(rounds-- > 0)
            {
                v1 -= (v0 << 4 ^ v0 >> 5) + v0 ^ sum + xteaKey[sum >> 11 & 3];
                sum += 1640531527;
                v0 -= (v1 << 4 ^ v1 >> 5) + v1 ^ sum + xteaKey[sum & 3];
            }
        }
        byte out[] = new byte[8];
        out[0] = (byte)v0;
        out[1] = (byte)(v0 >>> 8);
        out[2] = (byte)(v0 >>> 16);
        out[3] = (byte)(v0 >>> 24);
        out[4] = (byte)v1;
        out[5] = (byte)(v1 >>> 8);
        out[6] = (byte)(v1 >>> 16);
        out[7] = (byte)(v1 >>> 24);
        return out;
    }

    /**
     * Writes each byte as two upper-case hex digits, with a space after each when spaced is set.
     * {10, -1} gives "0AFF".
     */
    private static String toHex(byte data[], boolean spaced)
    {
        StringBuffer stringbuffer = new StringBuffer(data.length * 2);
        for(int i = 0; i < data.length; i++)
        {
            int j = data[i] & 0xff;
            if(j < 16)
                stringbuffer.append('0');
            stringbuffer.append(Integer.toHexString(j));
            if(spaced)
                stringbuffer.append(' ');
        }

        return stringbuffer.toString().toUpperCase();
    }

}
