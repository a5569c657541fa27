package z.playw.teldaria;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import teldaria.ServerConnection;
import teldaria.TeldariaCanvas;

/**
 * Starts the game: reads the descriptor, shows the canvas and runs its loop on a thread of its own.
 */
public class TeldariaMIDlet extends MIDlet
    implements Runnable
{

    public static String versionName;
    /**
     * The player's online name, kept in the record store "Alias".
     */
    public static StringBuffer aliasBuffer = new StringBuffer();
    /**
     * Set while the game loop runs, so that a startApp after pauseApp starts no second loop.
     */
    public boolean active;
    private TeldariaCanvas canvas;

    protected void startApp()
    {
        if(active)
            return;
        active = true;
        ServerConnection.readAppProperties(this);
        // The server URL is built from pg_url, so the app properties must be read first.
        ServerConnection.serverUrl = ServerConnection.serverUrl(0);
        ServerConnection.deviceName = System.getProperty("microedition.platform");
        versionName = getAppProperty("MIDlet-Version");
        canvas = new TeldariaCanvas(this);
        Display.getDisplay(this).setCurrent(canvas);
        // The loop runs on its own thread so that startApp returns to the platform.
        new Thread(this).start();
    }

    /**
     * The loop returns only after the purchase request, which leaves the game.
     */
    public void run()
    {
        canvas.runLoop();
        exitApp();
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
    }

    public void exitApp()
    {
        // destroyApp does nothing, so this only tells the platform the MIDlet has ended.
        destroyApp(true);
        notifyDestroyed();
    }

    public static void storeAlias()
    {
        try
        {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // writeUTF puts a two-byte length before the text.
            new DataOutputStream(bytes).writeUTF(aliasBuffer.toString());
            saveRecord("Alias", bytes);
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Keeps bytes as the one record of the store name.
     */
    public static void saveRecord(String name, ByteArrayOutputStream bytes)
        throws RecordStoreException
    {
        // The store is created when missing. Every old record is deleted before the add, so the
        // store ends up holding exactly one record.
        RecordStore store = RecordStore.openRecordStore(name, true);
        RecordEnumeration records = store.enumerateRecords(null, null, false);
        while(records.hasNextElement())
            store.deleteRecord(records.nextRecordId());
        byte data[] = bytes.toByteArray();
        store.addRecord(data, 0, data.length);
        store.closeRecordStore();
    }
}
