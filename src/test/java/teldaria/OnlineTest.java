/*
 * Runs the game through GameHarness against one of two servers: a separate process launched from
 * stubs/RankingServer.java, or an in-process HttpServer whose answer to each command byte a test
 * puts in replies beforehand. Each test starts fresh, marks the game premium before the main menu,
 * drives the menus by key presses, then checks dialog texts, fields read by reflection, and the
 * request bodies kept in requests. stopAll tears down whatever a test started, so the next test's
 * game and server run alone.
 */
package teldaria;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * The online jobs, against the stand-in server of stubs/ started on a free local port, or against a
 * scripted server that answers each command with set bytes.
 */
public class OnlineTest
{
    /**
     * Device id the requests are expected to carry; the first test makes another device's id from
     * it by turning each '1' into '2'.
     */
    private static final String ZEDID = "TELDARIA-DEVICE-0000000000000000001";
    /**
     * Both entries are reached from the top of the main menu with two DOWN presses: ONLINE - 1 in
     * askTopScores, and BUY - 2 in the buying test, which starts without premium.
     */
    private static final int ONLINE = 3, BUY = 4;
    private GameHarness game;
    private Process stub;
    private HttpServer scripted;
    /**
     * Keyed by the command byte: replies is filled by the test thread and read by the server's
     * handler, and requests keeps the last body seen for each command.
     */
    private final Map<Integer, byte[]> replies = new HashMap<Integer, byte[]>();
    private final Map<Integer, byte[]> requests = new HashMap<Integer, byte[]>();

    /**
     * Each field is checked for null because a test may fail before starting it, and the buying
     * test clears game once the game has ended by itself.
     */
    @After
    public void stopAll() throws Exception
    {
        if(game != null)
            game.stop();
        if(stub != null)
            stub.destroy();
        if(scripted != null)
            scripted.stop(0);
    }

    /**
     * Port 0 lets the system pick a free port; the socket is closed so the port can be handed to a
     * server, or, in the unreachable test, left with nothing listening.
     */
    private static int freePort() throws Exception
    {
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        return port;
    }

    /**
     * Starts the stand-in as the README does and returns its pg_url.
     */
    private String startStub() throws Exception
    {
        // Launches the java of the running JVM on the server's source file, with stderr merged
        // into stdout so the startup line comes out of one stream.
        int port = freePort();
        stub = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
            "stubs/RankingServer.java", String.valueOf(port)).redirectErrorStream(true).start();
        // Blocks on the first output line and goes on only if it says the server is listening, so
        // the game never connects before the server is up.
        assertTrue(new BufferedReader(new InputStreamReader(stub.getInputStream())).readLine().contains("listening"));
        return "localhost:" + port;
    }

    private static byte[] readAll(InputStream in) throws Exception
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        int value;
        while((value = in.read()) != -1)
            bytes.write(value);
        return bytes.toByteArray();
    }

    /**
     * Starts a server that keeps each request by its command byte and answers with the payload set
     * for it, framed after two stray bytes; returns its pg_url.
     */
    private String startScripted() throws Exception
    {
        // Binds the loopback address on a port the system picks, read back in the return value; a
        // backlog of 0 takes the system default.
        scripted = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        scripted.createContext("/pg/mi", new HttpHandler() {
            public void handle(HttpExchange exchange)
            {
                try
                {
                    byte request[] = readAll(exchange.getRequestBody());
                    // Byte 7 is the command: three lead bytes and a four-byte length come before
                    // it, as in the request built by the first test.
                    requests.put(Integer.valueOf(request[7]), request);
                    // A reply must be put for every command a test makes the game send.
                    byte payload[] = replies.get(Integer.valueOf(request[7]));
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    DataOutputStream out = new DataOutputStream(bytes);
                    // The answer is 5 framing bytes, the payload length as an int, then the
                    // payload; for payload {1} that is 5 + 4 + 1 = 10 bytes.
                    out.write(new byte[] {'X', 'Y', 5, 5, 5});
                    out.writeInt(payload.length);
                    out.write(payload);
                    // Passing the exact size gives a fixed-length body.
                    exchange.sendResponseHeaders(200, bytes.size());
                    OutputStream body = exchange.getResponseBody();
                    body.write(bytes.toByteArray());
                    body.close();
                }
                catch(Exception exception)
                {
                    exception.printStackTrace();
                }
            }
        });
        scripted.start();
        return "localhost:" + scripted.getAddress().getPort();
    }

    private void startPremium(String pageUrl) throws Exception
    {
        // The premium flag lives in the classes loaded for this start, so it can only be set once
        // the game is up, and it is set before the main menu is reached.
        game = GameHarness.start(true, pageUrl);
        game.awaitScreen(0);
        game.setStatic("teldaria.ServerConnection", "premium", Boolean.TRUE);
        game.toMainMenu();
    }

    private String[] texts() throws Exception
    {
        // Texts the online dialogs are compared with; for example entry 5 is the name prompt and
        // entry 2 the question whether to make a name.
        return (String[])game.getStatic("teldaria.TeldariaCanvas", "highLangStrings");
    }

    private void awaitPrompt() throws Exception
    {
        game.awaitDialog(texts()[5]);
    }

    /**
     * Types a name by multi-tap whose letters each take the first press of a different key.
     */
    private void typeName(String keys) throws Exception
    {
        // Each char is sent as its own code, which for digits is the keypad key code (KEY_0 is
        // 48); "232" gives ADA.
        for(int i = 0; i < keys.length(); i++)
            game.press(keys.charAt(i));
    }

    private String alias() throws Exception
    {
        return String.valueOf(game.getStatic("z.playw.teldaria.TeldariaMIDlet", "aliasBuffer"));
    }

    private Object[] records() throws Exception
    {
        return (Object[])GameHarness.get(game.canvas(), "records");
    }

    /**
     * Main menu, online, top scores, then yes to making a name.
     */
    private void askTopScores() throws Exception
    {
        game.press(GameHarness.DOWN, ONLINE - 1);
        game.press(GameHarness.FIRE);
        game.awaitScreen(12);
        game.press(GameHarness.FIRE);
        game.awaitDialog(texts()[2]);
        game.press(GameHarness.FIRE);
    }

    /**
     * Builds a code, a length byte and the text, e.g. (4, "zoe") gives {4, 3, 'z', 'o', 'e'}; the
     * copy takes text.length() bytes, so texts here are plain ASCII.
     */
    private static byte[] withString(int code, String text)
    {
        byte reply[] = new byte[2 + text.length()];
        reply[0] = (byte)code;
        reply[1] = (byte)text.length();
        System.arraycopy(text.getBytes(), 0, reply, 2, text.length());
        return reply;
    }

    @Test
    public void topScoresMakeANameThenShowTheRanking() throws Exception
    {
        // Registers ADA first under another device's id, so the game's own ADA is already taken.
        String pageUrl = startStub();
        // another player holds ADA
        ByteArrayOutputStream request = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(request);
        out.write(new byte[] {5, 5, 5});
        // The length covers the two command bytes, the id and the three name bytes.
        out.writeInt(2 + ZEDID.length() + 3);
        out.write(new byte[] {1, 0});
        out.write(ZEDID.replace('1', '2').getBytes());
        out.write("ADA".getBytes());
        HttpURLConnection connection = (HttpURLConnection)new URL("http://" + pageUrl + "/pg/mi").openConnection();
        connection.setDoOutput(true);
        connection.getOutputStream().write(request.toByteArray());
        // Byte 7 of the answer is the result code just after the frame head; 0 means the name was
        // taken for that device.
        assertEquals(0, readAll(connection.getInputStream())[7]);

        startPremium(pageUrl);
        askTopScores();
        awaitPrompt();
        // an empty name goes back to the main menu
        game.press(GameHarness.SOFT_RIGHT);
        game.awaitScreen(2);
        askTopScores();
        awaitPrompt();
        // A name is typed only on the second prompt, after the empty one was cancelled.
        typeName("232");
        game.press(GameHarness.FIRE);
        // The server offers ADA1 in place of the taken ADA; FIRE accepts it, the alias is stored,
        // and the ranking opens with no rows.
        game.awaitDialog(texts()[11] + " ADA1");
        game.press(GameHarness.FIRE);
        game.awaitScreen(13);
        assertEquals("ADA1", alias());
        assertEquals(0, records().length);
        game.press(GameHarness.SOFT_RIGHT);
        game.awaitScreen(12);
    }

    @Test
    public void afterAWinTheScoreIsSentWithThePlayTime() throws Exception
    {
        startPremium(startStub());
        game.press('1');
        game.press('9');
        game.press('8');
        game.press('0');
        game.press(GameHarness.UP);
        game.openPuzzle(1);
        // Waits over two seconds so the play time reaches at least 2, checked through totalSeconds
        // once screen 11 is shown.
        Thread.sleep(2200);
        game.press('1');
        game.press(GameHarness.FIRE);
        game.awaitScreen(11);
        assertTrue(((Number)game.getStatic("teldaria.ServerConnection", "totalSeconds")).longValue() >= 2);
        int score = ((Number)game.getStatic("teldaria.TeldariaCanvas", "finalScore")).intValue();
        game.press(GameHarness.FIRE);
        // FIRE moves through dialog 0, then dialog 2, then the name prompt, before the score is
        // sent with the new name.
        game.awaitDialog(texts()[0]);
        game.press(GameHarness.FIRE);
        game.awaitDialog(texts()[2]);
        game.press(GameHarness.FIRE);
        awaitPrompt();
        typeName("232");
        game.press(GameHarness.FIRE);
        game.awaitScreen(17);
        assertEquals(1, records().length);
        assertEquals("ADA", GameHarness.get(records()[0], "name"));
        assertEquals(Integer.valueOf(score), GameHarness.get(records()[0], "score"));
        // the reported time went with the score: the next report starts from 0
        assertEquals(Long.valueOf(0), game.getStatic("teldaria.ServerConnection", "totalSeconds"));
        assertEquals(Byte.valueOf((byte)1), game.getStatic("teldaria.ServerConnection", "sendCount"));
        game.press(GameHarness.FIRE);
        game.awaitScreen(2);
    }

    @Test
    public void anUnreachableServerShowsTheErrorWithRetryAndCancel() throws Exception
    {
        // Nothing listens on a port just freed, so the connection fails; the error shows code -5
        // with texts 7 and 14, FIRE retries into the same error and SOFT_RIGHT cancels.
        startPremium("localhost:" + freePort());
        askTopScores();
        String error = "-5: " + texts()[7] + ". " + texts()[14];
        game.awaitDialog(error);
        game.press(GameHarness.FIRE);
        game.awaitDialog(error);
        game.press(GameHarness.SOFT_RIGHT);
        game.awaitScreen(2);
    }

    @Test
    public void eachResultCodeTakesItsBranch() throws Exception
    {
        startPremium(startScripted());
        String texts[] = texts();
        // lookup answers: not available, refused, an error with its number, name no longer known
        byte answers[][] = {{1}, {5}, {6, 42}, {7}};
        // An error answer such as {6, 42} shows its second byte as the number: "42: " and then
        // texts 7 and 14.
        String shown[] = {texts[9], texts[12], "42: " + texts[7] + ". " + texts[14], texts[1]};
        for(int i = 0; i < answers.length; i++)
        {
            replies.put(Integer.valueOf(3), answers[i]);
            askTopScores();
            game.awaitDialog(shown[i]);
            // Codes 6 and 7 are left with SOFT_RIGHT and the others with FIRE; every branch ends
            // on the main menu.
            game.press(answers[i][0] >= 6 ? GameHarness.SOFT_RIGHT : GameHarness.FIRE);
            game.awaitScreen(2);
        }
        // registering: the name is not accepted, then taken with a suggestion that is declined
        replies.put(Integer.valueOf(3), new byte[] {0});
        // Lookup 0 leads to registration (command 1), whose code 2 shows texts 10.
        replies.put(Integer.valueOf(1), new byte[] {2});
        askTopScores();
        awaitPrompt();
        typeName("232");
        game.press(GameHarness.FIRE);
        game.awaitDialog(texts[10]);
        game.press(GameHarness.FIRE);
        // Code 3 brings a suggestion, shown in upper case; declining it returns to the prompt, and
        // cancelling that leaves the alias empty.
        replies.put(Integer.valueOf(1), withString(3, "kim"));
        awaitPrompt();
        typeName("232");
        game.press(GameHarness.FIRE);
        game.awaitDialog(texts[11] + " KIM");
        game.press(GameHarness.SOFT_RIGHT);
        awaitPrompt();
        game.press(GameHarness.SOFT_RIGHT);
        game.awaitScreen(2);
        assertEquals("", alias());
        // the lookup knows this device's name
        replies.put(Integer.valueOf(3), withString(4, "zoe"));
        // Ranking command 67 answers code 0 with zero rows.
        replies.put(Integer.valueOf(67), new byte[] {0, 0});
        askTopScores();
        game.awaitDialog(texts[13] + " ZOE");
        game.press(GameHarness.FIRE);
        game.awaitScreen(13);
        assertEquals("ZOE", alias());
    }

    @Test
    public void theRankingIsReadFramedBothWaysAndScrolls() throws Exception
    {
        startPremium(startScripted());
        replies.put(Integer.valueOf(3), withString(4, "ZOE"));
        // six rows, the player ninth and last
        ByteArrayOutputStream ranking = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(ranking);
        // Code 0, six rows, then the int 9; each row is a one-byte name length, the name, a
        // three-character code, the score and an int number.
        out.writeByte(0);
        out.writeByte(6);
        out.writeInt(9);
        for(int i = 1; i <= 6; i++)
        {
            out.writeByte(2);
            out.write(("P" + i).getBytes());
            out.write("00".getBytes());
            out.write('0' + i);
            out.writeInt(700 - 100 * i);
            out.writeInt(i);
        }
        replies.put(Integer.valueOf(67), ranking.toByteArray());
        askTopScores();
        game.awaitDialog(texts()[13] + " ZOE");
        game.press(GameHarness.FIRE);
        game.awaitScreen(13);

        // Expected ranking request: the same frame as a registration, with command 67 and the
        // three trailing bytes 2, 1, 5.
        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        out = new DataOutputStream(expected);
        out.write(new byte[] {5, 5, 5});
        out.writeInt(2 + ZEDID.length() + 3);
        out.write(new byte[] {67, 0});
        out.write(ZEDID.getBytes());
        out.write(new byte[] {2, 1, 5});
        assertArrayEquals(expected.toByteArray(), requests.get(Integer.valueOf(67)));

        Object records[] = records();
        assertEquals(6, records.length);
        assertEquals("P6", GameHarness.get(records[5], "name"));
        assertEquals("006", GameHarness.get(records[5], "code"));
        assertEquals(Integer.valueOf(100), GameHarness.get(records[5], "score"));
        // The sixth row is expected to carry 9, the int written before the rows, not the 6 written
        // in the row itself.
        assertEquals(Integer.valueOf(9), GameHarness.get(records[5], "number"));
        assertEquals(Integer.valueOf(6), GameHarness.get(game.canvas(), "selectedRecord"));
        assertEquals(Boolean.TRUE, GameHarness.get(game.canvas(), "scrolling"));
        game.press(GameHarness.DOWN);
        // With selectedRecord 6 and scrolling set, one DOWN press leaves scrollPos at 5.
        assertEquals(Integer.valueOf(5), GameHarness.get(game.canvas(), "scrollPos"));
    }

    @Test
    public void buyingSendsTheEncryptedPurchaseRequestAndEnds() throws Exception
    {
        final String url[] = new String[1];
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable)
            {
                if(text.indexOf("?dat=") > 0)
                    url[0] = text.substring(text.indexOf("http://"));
            }
        });
        game = GameHarness.startAtMainMenu();
        game.press(GameHarness.DOWN, BUY - 2);
        game.press(GameHarness.FIRE);
        game.awaitDialog(texts()[16]);
        game.press(GameHarness.FIRE);
        GameHarness.await("the purchase request", new GameHarness.Condition() {
            public boolean holds()
            {
                return url[0] != null;
            }
        });
        assertTrue(url[0].startsWith("http://localhost:8765/pg/gw?dat="));
        String hex = url[0].substring(url[0].indexOf('=') + 1);
        // Turns each pair of hex digits into one byte, so 32 digits give two 8-byte blocks.
        byte data[] = new byte[hex.length() / 2];
        for(int i = 0; i < data.length; i++)
            data[i] = (byte)Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        // Each 8-byte block is passed through the game's own xteaBlock with the flag true, called
        // by reflection on the classes of this start.
        Method block = game.midlet.getClass().getClassLoader().loadClass("teldaria.TeldariaCanvas").getDeclaredMethod("xteaBlock", byte[].class, int.class, boolean.class);
        block.setAccessible(true);
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        for(int i = 0; i < data.length; i += 8)
            payload.write((byte[])block.invoke(null, data, Integer.valueOf(i), Boolean.TRUE));
        // prefix 031 as a short, the number's digits as hex bytes, then 67, 1 and 1001, padded to 16
        assertArrayEquals(new byte[] {0, 31, 0x06, 0x12, 0x34, 0x56, 0x78, 67, 1, 0, 0, 0x03, (byte)0xe9, 0, 0, 0}, payload.toByteArray());
        GameHarness.await("the game to end", new GameHarness.Condition() {
            public boolean holds()
            {
                return org.microemu.MIDletBridge.getCurrentMIDlet() != game.midlet;
            }
        });
        // The game has already ended, so stopAll must not stop it again.
        game = null;
    }
}
