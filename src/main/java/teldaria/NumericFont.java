package teldaria;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A text font read from a .nfont file: three bytes of RGB colour, then the size and the style of
 * the MIDP system font that draws it. Anchors are the MIDP Graphics anchors; VCENTER is allowed for
 * text too.
 */
public final class NumericFont
{

    public int lineHeight;
    public int lineGap;
    private int color;
    private Font font;

    public static NumericFont load(byte data[])
    {
        NumericFont numericFont = new NumericFont();
        // Bytes 0 to 2 make 0xRRGGBB. The 0xff masks stop bytes of 128 and up from sign-extending
        // over the higher channels.
        numericFont.color = (data[0] & 0xff) << 16 | (data[1] & 0xff) << 8 | data[2] & 0xff;
        // Font.getFont takes face, style, size, so byte 4 is the style and byte 3 the size.
        numericFont.font = Font.getFont(Font.FACE_SYSTEM, data[4], data[3]);
        numericFont.lineHeight = numericFont.font.getHeight();
        return numericFont;
    }

    public final int textWidth(char text[])
    {
        return font.charsWidth(text, 0, text.length);
    }

    /**
     * Splits text into lines no wider than width, at line breaks and spaces. Each line is its start
     * and end index in text.
     */
    public final short[][] wrapText(char text[], int width)
    {
        Vector lines = new Vector();
        int start = 0;
        int space = -1;
        // The loop runs one past the end so that the last line is closed the same way as at a line
        // break.
        for(int i = 0; i <= text.length; i++)
            if(i == text.length || text[i] == '\n')
            {
                // Indices are stored as shorts, so text must stay within 32767 characters.
                lines.addElement(new short[] {(short)start, (short)i});
                start = i + 1;
                space = -1;
            } else
            {
                if(text[i] == ' ')
                    space = i;
                // The i > start test keeps at least one character on each line, so even one
                // character wider than width still moves start forward.
                if(i > start && font.charsWidth(text, start, (i + 1) - start) > width)
                {
                    // A word wider than the line is cut where it overflows.
                    int end = space > start ? space : i;
                    lines.addElement(new short[] {(short)start, (short)end});
                    // After a break at a space, the next line starts after it and the space itself
                    // is dropped. With no space, the next line starts at the overflowing
                    // character.
                    start = space > start ? space + 1 : i;
                    space = -1;
                }
            }

        short result[][] = new short[lines.size()][];
        lines.copyInto(result);
        return result;
    }

    /**
     * Draws count lines from first, one under the other from y, each placed across width by the
     * horizontal part of anchor.
     */
    public final void drawLines(Graphics g, char text[], short lines[][], int x, int y, int width, int anchor, int first, int count)
    {
        g.setFont(font);
        g.setColor(color);
        for(int i = first; i < lines.length && i < first + count; i++)
        {
            int length = lines[i][1] - lines[i][0];
            int left = placeX(x, width, font.charsWidth(text, lines[i][0], length), anchor);
            // Each line sits lineHeight + lineGap below the one before it, counted from first.
            g.drawChars(text, lines[i][0], length, left, y + (i - first) * (lineHeight + lineGap), Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws text inside the box at (x, y) of width by height, placed by anchor.
     */
    public final void drawText(Graphics g, String text, int x, int y, int width, int height, int anchor)
    {
        int top = y;
        if((anchor & Graphics.VCENTER) != 0)
            top = y + (height - lineHeight >> 1);
        else
        if((anchor & Graphics.BOTTOM) != 0)
            top = (y + height) - lineHeight;
        else
        if((anchor & Graphics.BASELINE) != 0)
            top = (y + height) - font.getBaselinePosition();
        g.setFont(font);
        g.setColor(color);
        g.drawString(text, placeX(x, width, font.stringWidth(text), anchor), top, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws text with its anchor point at (x, y).
     */
    public final void drawAnchored(Graphics g, String text, int x, int y, int anchor)
    {
        // With no width or height the box is a point. HCENTER centres the text on x, RIGHT ends it
        // at x, and BOTTOM puts its bottom at y.
        drawText(g, text, x, y, 0, 0, anchor);
    }

    private static int placeX(int x, int width, int textWidth, int anchor)
    {
        if((anchor & Graphics.HCENTER) != 0)
            return x + (width - textWidth >> 1);
        if((anchor & Graphics.RIGHT) != 0)
            return (x + width) - textWidth;
        return x;
    }
}
