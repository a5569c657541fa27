/*
 * Reads a named resource from the root of the jar into a byte array, and builds images by decoding
 * those bytes; one shared instance is made on the first getInstance call.
 */
package teldaria;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Reads the game's resources from the root of its jar.
 */
public final class ResourceLoader
{

    private static ResourceLoader instance;

    public static ResourceLoader getInstance()
    {
        if(instance == null)
            instance = new ResourceLoader();
        return instance;
    }

    /**
     * The whole resource, or null when it cannot be read.
     */
    public final byte[] loadBytes(String name)
    {
        try
        {
            // The leading slash makes the name resolve from the jar root and not from this class's
            // package.
            InputStream in = getClass().getResourceAsStream("/" + name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte buffer[] = new byte[1024];
            int n;
            // Copies in chunks of up to 1024 bytes until read returns -1; the output stream grows
            // as needed, so the array holds exactly the resource's bytes.
            while((n = in.read(buffer)) != -1)
                out.write(buffer, 0, n);
            in.close();
            return out.toByteArray();
        }
        catch(IOException exception)
        {
            exception.printStackTrace();
            return null;
        }
    }

    public final Image loadImage(String name)
    {
        byte data[] = loadBytes(name);
        return Image.createImage(data, 0, data.length);
    }
}
