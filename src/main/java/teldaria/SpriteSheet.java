package teldaria;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frames cut from one image, read from a .ajo file: a frame count and each frame's x, y, width and
 * height (shorts); an animation count and, for each, a step count and each step's frame (byte) and
 * time in ms (short); then the PNG that holds the frames.
 */
public final class SpriteSheet
{

    private short frames[][];
    /**
     * Each animation as pairs of frame and duration.
     */
    private short animations[][];
    private Image image;

    public SpriteSheet(byte data[])
    {
        try
        {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            // Counts and frame indexes are signed bytes, so each must be 0 to 127. A byte of 128
            // or more gives a negative array size.
            frames = new short[in.readByte()][4];
            for(int i = 0; i < frames.length; i++)
                for(int j = 0; j < 4; j++)
                    frames[i][j] = in.readShort();

            animations = new short[in.readByte()][];
            for(int i = 0; i < animations.length; i++)
            {
                animations[i] = new short[in.readByte() * 2];
                for(int j = 0; j < animations[i].length; j += 2)
                {
                    animations[i][j] = in.readByte();
                    animations[i][j + 1] = in.readShort();
                }
            }

            // Whatever the reader has not consumed is the PNG. With 200 bytes and 150 still
            // available, the image starts at offset 50.
            int offset = data.length - in.available();
            image = Image.createImage(data, offset, data.length - offset);
        }
        catch(IOException exception)
        {
            exception.printStackTrace();
        }
    }

    public final int frameWidth(int frame)
    {
        return frames[frame][2];
    }

    public final int frameHeight(int frame)
    {
        return frames[frame][3];
    }

    public final void draw(Graphics g, int frame, int x, int y, byte transform)
    {
        drawAligned(g, frame, x, y, transform, Graphics.TOP | Graphics.LEFT);
    }

    public final void drawAligned(Graphics g, int frame, int x, int y, byte transform, int anchor)
    {
        short f[] = frames[frame];
        g.drawRegion(image, f[0], f[1], f[2], f[3], transform, x, y, anchor);
    }

    /**
     * Draws the frame that animation shows at time ms. A looping animation starts over after its
     * last step; otherwise the last step stays.
     */
    public final void drawAnimated(Graphics g, int animation, long time, int x, int y, boolean loop)
    {
        short steps[] = animations[animation];
        long total = 0L;
        for(int i = 1; i < steps.length; i += 2)
            total += steps[i];

        // total must be above 0, or the modulo divides by zero. For step times 100, 100 and 200,
        // total is 400. Time 450 loops to 50, the first step; without looping it is held at 399,
        // the last step.
        long t = loop ? time % total : Math.min(time, total - 1L);
        int step = 0;
        // step + 2 < steps.length stops at the last step, so a time past the end stays there.
        while(t >= steps[step + 1] && step + 2 < steps.length)
        {
            t -= steps[step + 1];
            step += 2;
        }
        draw(g, steps[step], x, y, (byte)0);
    }
}
