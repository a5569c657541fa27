/*
 * Modal message box drawn over the game canvas for notices, two-way choices and text entry. The
 * static helpers store a new Dialog in canvas.dialog, block in runLoop (showWaiting blocks on a
 * worker thread instead), then clear that field, so it refers to the box only while a call is in
 * progress. The constructor fixes the geometry from the kind, wraps the message and decides
 * whether a scrollbar is needed. runLoop calls update on a fixed 80 ms step; update reads the
 * shared key tables in TeldariaCanvas, scrolls, and by mode sets result or ends the loop. Text
 * entry edits the shared TeldariaCanvas.inputBuffer, which paint and paintButtons also read.
 */
package teldaria;

import javax.microedition.lcdui.Graphics;

public final class Dialog
{

    /**
     * Set only in mode 1: 1 when the left key closed the box, 2 when slot 6 did; otherwise it
     * stays 0.
     */
    public int result;
    public static final int scrollStep;
    public String text;
    public String title;
    /**
     * 0 closes on a key, 1 records the closing key in result, 3 edits inputBuffer; mode 2 has no
     * soft-key bar and no key in update ends it.
     */
    public int mode;
    public int kind;
    public int width;
    public int x;
    public int height;
    public int y;
    public int textWidth;
    public int textX;
    public int textHeight;
    public int textY;
    public int scrollbarWidth;
    public int scrollbarX;
    public int scrollAreaHeight;
    public int scrollbarY;
    /**
     * Pixel offset, from 0 to (lines.length - visibleLines) times the line pitch lineHeight +
     * lineGap.
     */
    public int scrollOffset;
    public int visibleLines;
    public boolean scrollable;
    public NumericFont font;
    public int minLength;
    public int maxLength;
    public int backColor;
    public short lines[][];
    /**
     * Cleared by update to make runLoop return.
     */
    private boolean working;
    public TeldariaCanvas game;
    public boolean showLeftKey;
    public boolean showOkKey;
    public boolean showBackKey;

    public Dialog(String message, String caption, int dialogKind, int dialogMode, TeldariaCanvas canvas, boolean leftKey, boolean okKey, boolean backKey)
    {
        result = 0;
        text = "";
        title = "";
        mode = 0;
        kind = 0;
        width = 0;
        x = 0;
        height = 0;
        y = 0;
        textWidth = 0;
        textX = 0;
        textHeight = 0;
        textY = 0;
        scrollbarWidth = 0;
        scrollbarX = 0;
        scrollAreaHeight = 0;
        scrollbarY = 0;
        scrollOffset = 0;
        visibleLines = 0;
        scrollable = false;
        backColor = 0;
        text = message;
        title = caption;
        font = TeldariaCanvas.standardFont;
        kind = dialogKind;
        mode = dialogMode;
        game = canvas;
        showLeftKey = leftKey;
        showOkKey = okKey;
        showBackKey = backKey;
        // Kinds 0 and 3 share one background colour and 1 and 2 another; any other kind keeps 0.
        if(dialogKind == 0)
            backColor = 0xfffca3;
        else
        if(dialogKind == 3)
            backColor = 0xfffca3;
        else
        if(dialogKind == 1 || dialogKind == 2)
            backColor = 0xfcf4cc;
        // Kinds 0 and 3 start at y 125 in the game box and stop above the bottom bar, one font
        // line tall; screenHeight 320 and fontHeight 16 give a height of 179.
        if(dialogKind == 0 || dialogKind == 3)
        {
            width = game.boxWidth - 1;
            height = TeldariaCanvas.screenHeight - 125 - TeldariaCanvas.fontHeight;
            x = game.boxX;
            y = 125;
        } else
        if(dialogKind == 1)
        {
            // Kinds 1 and 2 span the screen width from the top-left corner; kind 1 ends up 125
            // pixels tall and kind 2 105.
            width = TeldariaCanvas.screenWidth;
            int l = (TeldariaCanvas.screenHeight - TeldariaCanvas.fontHeight - TeldariaCanvas.characterSprite.frameHeight(0)) - 10;
            if(125 < l)
                height = l;
            else
                height = 125;
            height = 125;
            x = 0;
            y = 0;
        } else
        if(dialogKind == 2)
        {
            width = TeldariaCanvas.screenWidth;
            height = 105;
            x = 0;
            y = 0;
        }
        // A 4-pixel border plus 2 pixels of padding per side make the text area 12 pixels narrower
        // and shorter than the box; width 239 gives textWidth 227.
        textX = (x + 4) + 2;
        textY = (y + 4) + 2;
        textWidth = (width - 8) - 4;
        textHeight = (height - 8) - 4;
        // A caption takes one font line at the top, so the text starts that much lower.
        if(!caption.equals(""))
        {
            textY += TeldariaCanvas.fontHeight;
            textHeight -= TeldariaCanvas.fontHeight;
        }
        // k is the wrapped text's height in pixels, one pitch of lineHeight + lineGap per line.
        lines = font.wrapText(message.toCharArray(), textWidth);
        int k = lines.length * (font.lineHeight + font.lineGap);
        // The 8-pixel scrollbar narrows the text, so the message is wrapped again because lines
        // may break at new places; the bar sits 4 pixels right of the text and is as tall as the
        // text area.
        if(k > textHeight)
        {
            scrollable = true;
            scrollbarWidth = 8;
            textWidth -= scrollbarWidth;
            if(dialogKind == 0)
                textX = game.boxX + (game.boxWidth - textWidth >> 1);
            lines = font.wrapText(message.toCharArray(), textWidth);
            scrollbarX = textX + textWidth + 4;
            scrollbarY = textY;
            scrollAreaHeight = textHeight;
        } else
        if(!caption.equals(""))
            textY = ((y + 4) + 2 + (textHeight >> 1)) - (k >> 1) + TeldariaCanvas.fontHeight;
        else
            textY = ((y + 4) + 2 + (textHeight >> 1)) - (k >> 1);
        // Whole lines that fit; it bounds scrolling in update and sets how many lines paint draws.
        visibleLines = textHeight / (font.lineHeight + font.lineGap);
    }

    public final void paint(Graphics g)
    {
        TeldariaCanvas.clipToScreen(g);
        // In screenState 2 without the list, the scene behind the box is repainted first.
        if(game.screenState == 2 && !game.showList)
            game.drawBackground(g);
        g.setColor(backColor);
        g.fillRect(x, y, width, height);
        g.setColor(0xa35603);
        g.drawRect(x, y, width - 1, height);
        if(!title.equals(""))
            TeldariaCanvas.drawButton(g, x, y, width, TeldariaCanvas.fontHeight, title);
        // The clip covers the text area plus 6 pixels above it, so scrolled lines are cut at its
        // edges.
        g.setClip(textX, (textY - 2) - 4, textWidth, (textHeight + 2) + 4);
        font.drawLines(g, text.toCharArray(), lines, textX, textY - scrollOffset % (font.lineHeight + font.lineGap), textWidth, 1, scrollOffset / (font.lineHeight + font.lineGap), visibleLines + 2);
        // Typed text beyond maxInputLength is cut off before drawing; the rest is centred two line
        // pitches below textY.
        if(mode == 3)
        {
            if(TeldariaCanvas.inputBuffer.length() >= TeldariaCanvas.maxInputLength)
                TeldariaCanvas.inputBuffer.delete(TeldariaCanvas.maxInputLength, TeldariaCanvas.inputBuffer.length());
            g.setClip(0, 0, GameConstants.screenWidth, GameConstants.screenHeight);
            g.setColor(0xfffca3);
            font.drawAnchored(g, TeldariaCanvas.inputBuffer.toString(), textX + (textWidth >> 1), textY + 2 * (font.lineHeight + font.lineGap), 1);
        }
        if(scrollable)
        {
            g.setClip(0, 0, TeldariaCanvas.screenWidth, TeldariaCanvas.screenHeight);
            // Thumb length j is the visible share of the text, (i - 4) * textHeight / total
            // height, at least 3; i 98, textHeight 100 and 300 pixels of text give 31.
            int i = scrollAreaHeight - 2;
            g.setColor(0xa55703);
            g.fillRect(scrollbarX + 1, scrollbarY + 1, 2, i - 1);
            g.setColor(0xc6a03a);
            g.fillRect(scrollbarX + 1 + 1, scrollbarY + 1 + 1, 1, i - 1);
            g.fillRect(scrollbarX + 1, (scrollbarY + 1 + i) - 1, 2, 1);
            int j = ((i - 2 * 2) * textHeight) / (lines.length * (font.lineHeight + font.lineGap));
            if(j < 3)
                j = 3;
            g.setColor(0xa55703);
            // The thumb moves linearly with scrollOffset over its free travel i - 4 - j, reaching
            // the far end at the largest offset.
            g.fillRect(scrollbarX, ((scrollOffset * ((i - 2 * 2) - j)) / ((lines.length - visibleLines) * (font.lineHeight + font.lineGap)) + scrollbarY + 1) - 1 + 3, 4, j);
            g.setColor(0xf9fe99);
            g.fillRect(scrollbarX + 1, ((scrollOffset * ((i - 2 * 2) - j)) / ((lines.length - visibleLines) * (font.lineHeight + font.lineGap)) + scrollbarY + 1) - 1 + 3 + 1, 2, j - 2);
        }
        if(TeldariaCanvas.screenId != 9)
            paintButtons(g);
        // Kinds 1 and 2 also draw a speech pointer and the character, placed from the box height.
        if(kind == 1 || kind == 2)
        {
            game.drawSpeechPointer(g, height);
            game.drawCharacter(g, height);
        }
    }

    private void paintButtons(Graphics g)
    {
        if(mode == 2)
            return;
        TeldariaCanvas.clipToScreen(g);
        TeldariaCanvas.drawBanner(g, 0, TeldariaCanvas.screenHeight - TeldariaCanvas.fontHeight, TeldariaCanvas.screenWidth);
        if(showLeftKey)
            game.drawLeftSoftKey(g);
        // In text entry the right key shows as a clear key whenever text is typed, matching
        // update, where slot 6 then deletes instead of closing; outside it an OK key wins over a
        // back key.
        if(mode == 3)
        {
            if(TeldariaCanvas.inputBuffer.length() != 0)
                game.drawClearKey(g);
            else
            if(showOkKey)
                game.drawRightSoftKey(g);
        } else
        if(showOkKey)
            game.drawRightSoftKey(g);
        else
        if(showBackKey)
            game.drawBackKey(g);
        game.drawBarFrame(g, 0, TeldariaCanvas.screenHeight - TeldariaCanvas.fontHeight);
    }

    public static int show(String message, String caption, int dialogKind, int dialogMode, TeldariaCanvas canvas, boolean leftKey, boolean okKey, boolean backKey)
    {
        // The caller blocks until update ends the loop; the return value is 0 unless mode 1 set 1
        // or 2.
        canvas.dialog = new Dialog(message, caption, dialogKind, dialogMode, canvas, leftKey, okKey, backKey);
        canvas.dialog.runLoop();
        int k = canvas.dialog.result;
        canvas.dialog = null;
        System.gc();
        return k;
    }

    public static String prompt(String message, TeldariaCanvas canvas, int minLen, int maxLen, boolean leftKey, boolean okKey, boolean backKey)
    {
        // Text entry uses kind 0, no caption and mode 3; the limits are set before the loop so
        // update can check them on accept.
        canvas.dialog = new Dialog(message, "", 0, 3, canvas, leftKey, okKey, backKey);
        canvas.dialog.maxLength = maxLen;
        canvas.dialog.minLength = minLen;
        // The shared buffer is emptied first so earlier text is not returned.
        TeldariaCanvas.textInputMode = true;
        if(TeldariaCanvas.inputBuffer.length() > 0)
            TeldariaCanvas.inputBuffer.delete(0, TeldariaCanvas.inputBuffer.length());
        canvas.dialog.runLoop();
        TeldariaCanvas.textInputMode = false;
        canvas.dialog = null;
        System.gc();
        // Returns what is left in the shared buffer: the accepted text, or empty when slot 6
        // closed an empty field.
        return TeldariaCanvas.inputBuffer.toString();
    }

    public static void showWaiting(String message, String caption, int dialogKind, int dialogMode, TeldariaCanvas canvas, Thread thread, boolean leftKey, boolean okKey, boolean backKey)
        throws Exception
    {
        // No key loop runs: serviceRepaints paints the box once and it stays until the thread
        // finishes; an interrupt while joining reaches the caller.
        canvas.dialog = new Dialog(message, caption, dialogKind, dialogMode, canvas, leftKey, okKey, backKey);
        canvas.repaint();
        canvas.serviceRepaints();
        thread.join();
        canvas.dialog = null;
        System.gc();
    }

    public final void update()
    {
        // Entries 1 or 15 of keysDown scroll down and 0 or 9 up, by scrollStep per tick, clamped
        // to 0 and the largest offset; down wins when both are set.
        if(TeldariaCanvas.keysDown[1] || TeldariaCanvas.keysDown[15])
        {
            if(scrollable)
            {
                scrollOffset += scrollStep;
                if(scrollOffset >= (lines.length - visibleLines) * (font.lineHeight + font.lineGap))
                    scrollOffset = (lines.length - visibleLines) * (font.lineHeight + font.lineGap);
            }
        } else
        if((TeldariaCanvas.keysDown[0] || TeldariaCanvas.keysDown[9]) && scrollable)
        {
            scrollOffset -= scrollStep;
            if(scrollOffset < 0)
                scrollOffset = 0;
        }
        switch(mode)
        {
        // Slots 5, 4 or 12 close the box when the left key is shown, slot 6 when an OK or back key
        // is; result stays 0.
        case 0:
            if(showLeftKey && (TeldariaCanvas.keyPresses[5] > 0 || TeldariaCanvas.keyPresses[4] > 0 || TeldariaCanvas.keyPresses[12] > 0))
            {
                working = false;
                return;
            }
            if((showBackKey || showOkKey) && TeldariaCanvas.keyPresses[6] > 0)
            {
                working = false;
                return;
            }
            break;

        // result is written through game.dialog, which is this box while show runs; slot 6 gives 2
        // even when no right key is shown.
        case 1:
            if(showLeftKey && (TeldariaCanvas.keyPresses[5] > 0 || TeldariaCanvas.keyPresses[4] > 0 || TeldariaCanvas.keyPresses[12] > 0))
            {
                working = false;
                game.dialog.result = 1;
            } else
            if(TeldariaCanvas.keyPresses[6] > 0)
            {
                working = false;
                game.dialog.result = 2;
                return;
            }
            break;

        // Accept works only when the length lies within minLength and maxLength inclusive; with
        // limits 3 and 8, accepting "ab" leaves the box open.
        case 3:
            if(showLeftKey && (TeldariaCanvas.keyPresses[5] > 0 || TeldariaCanvas.keyPresses[4] > 0))
            {
                if(TeldariaCanvas.inputBuffer.length() >= minLength && TeldariaCanvas.inputBuffer.length() <= maxLength)
                    working = false;
                return;
            }
            if(showBackKey || showOkKey)
                if(TeldariaCanvas.keyPresses[6] > 0)
                {
                    // Slot 6 removes one character per press and closes the box only once the
                    // buffer is empty.
                    if(TeldariaCanvas.inputBuffer.length() > 0)
                    {
                        TeldariaCanvas.inputBuffer.deleteCharAt(TeldariaCanvas.inputBuffer.length() - 1);
                        return;
                    }
                    working = false;
                    return;
                }
            break;

        default:
            break;
        }
    }

    private void runLoop()
    {
        working = true;
        // Each pass runs one tick per 80 ms elapsed since lastTick, then paints once and sleeps 10
        // ms.
        long start = System.currentTimeMillis();
        long skipped = 0L;
        long lastTick = start;
        do
        {
            if(!working)
                break;
            // now excludes all time skipped so far, so dropped lag stays dropped on later passes.
            long now = System.currentTimeMillis() - skipped;
            // drop lag beyond 6.4 seconds instead of catching up on it
            if(now - lastTick > 6400L)
            {
                // After a 10000 ms stall, 3600 ms is skipped and this pass runs 80 ticks.
                skipped += (now - lastTick) - 6400L;
                now -= (now - lastTick) - 6400L;
            }
            for(; lastTick < now && working; lastTick += 80L)
                tick();

            game.flushPaint();
            try
            {
                Thread.sleep(10L);
            }
            catch(InterruptedException e) { }
        } while(true);
    }

    private void tick()
    {
        // Key counters are refreshed before update reads keyPresses.
        TeldariaCanvas.updateKeyCounts();
        update();
    }

    static
    {
        // A scaleUnit of 2000 gives a step of 10 pixels.
        scrollStep = (5 * TeldariaCanvas.scaleUnit) / 1000;
    }
}
