/*
 * A stand-in for the game's online server, so that the online jobs can be tried and tested on this
 * machine. It is not the real service: it keeps names, best scores and reported play time in memory
 * while it runs, and answers from them.
 *
 * Start:  java stubs/RankingServer.java <port>
 * It listens on this machine only, at http://localhost:<port>/pg/mi, the address the game builds
 * from the descriptor's pg_url.
 *
 * Framing, as ServerConnection.post writes and reads it: a request is 05 05 05, an int (the length
 * that follows), the command byte, a reserved byte, the 35-byte zedid, then the body; a reply is
 * 05 05 05, an int N and N bytes, the first of them the result code (0 is success).
 *   command 3   look up this zedid's name: 4 and the name, or 0 when it has none
 *   command 1   register the name in the body: 0; 3 and a free name when another zedid holds it;
 *               2 when it is empty or not letters and digits
 *   command 67  body type 1, a score: keep the best score of the level, 0 and the ranking;
 *               body type 2: 0 and the ranking; 7 when the zedid has no name, 5 for a bad body
 *   any other command: 1
 * A ranking is a count, the player's position (0 when unranked), then each entry's name (a length
 * byte and its bytes), a 3-digit code (the number of levels scored), the total of the best scores
 * and the seconds played; the first five, best first, and the player after them when lower.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpServer;

public class RankingServer
{
    static final int ZEDID_LENGTH = 35;
    static final int LEVELS = 20;

    final Map<String, String> names = new HashMap<>();
    final Map<String, int[]> bestScores = new HashMap<>();
    final Map<String, Long> playSeconds = new HashMap<>();

    public static void main(String[] args) throws IOException
    {
        int port = Integer.parseInt(args[0]);
        RankingServer state = new RankingServer();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/pg/mi", exchange -> {
            byte[] reply = state.frame(state.answer(exchange.getRequestBody().readAllBytes()));
            exchange.sendResponseHeaders(200, reply.length);
            try (OutputStream out = exchange.getResponseBody())
            {
                out.write(reply);
            }
        });
        server.start();
        System.out.println("RankingServer listening on localhost:" + port);
    }

    byte[] frame(byte[] payload) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(new byte[] {5, 5, 5});
        out.writeInt(payload.length);
        out.write(payload);
        return bytes.toByteArray();
    }

    synchronized byte[] answer(byte[] request) throws IOException
    {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(request));
        if (in.readByte() != 5 || in.readByte() != 5 || in.readByte() != 5)
            return new byte[] {5};
        int length = in.readInt();
        int command = in.readByte();
        in.readByte();
        byte[] zed = new byte[ZEDID_LENGTH];
        in.readFully(zed);
        String zedid = new String(zed, "ISO-8859-1");
        byte[] body = new byte[length - 2 - ZEDID_LENGTH];
        in.readFully(body);
        switch (command)
        {
        case 3:
            return names.containsKey(zedid) ? withString(4, names.get(zedid)) : new byte[] {0};
        case 1:
            return register(zedid, new String(body, "ISO-8859-1").toUpperCase());
        case 67:
            if (!names.containsKey(zedid))
                return new byte[] {7};
            try
            {
                return scoresAndRanking(zedid, new DataInputStream(new ByteArrayInputStream(body)));
            }
            catch (IOException badBody)
            {
                return new byte[] {5};
            }
        default:
            return new byte[] {1};
        }
    }

    byte[] register(String zedid, String name) throws IOException
    {
        if (name.isEmpty() || !name.chars().allMatch(Character::isLetterOrDigit))
            return new byte[] {2};
        if (names.containsValue(name) && !name.equals(names.get(zedid)))
            return withString(3, freeName(name));
        names.put(zedid, name);
        return new byte[] {0};
    }

    String freeName(String name)
    {
        for (int n = 1; ; n++)
        {
            String suffix = String.valueOf(n);
            String candidate = name.substring(0, Math.min(name.length(), 8 - suffix.length())) + suffix;
            if (!names.containsValue(candidate))
                return candidate;
        }
    }

    byte[] scoresAndRanking(String zedid, DataInputStream body) throws IOException
    {
        int type = body.readByte();
        if (type == 1)
        {
            body.readByte();
            body.readByte();
            long seconds = body.readLong();
            body.readByte();
            body.skipBytes(body.readByte());
            body.readByte();
            int score = body.readInt();
            body.readInt();
            int level = body.readByte();
            if (level < 1 || level > LEVELS)
                return new byte[] {5};
            int[] best = bestScores.computeIfAbsent(zedid, z -> new int[LEVELS]);
            best[level - 1] = Math.max(best[level - 1], score);
            playSeconds.merge(zedid, seconds, Long::sum);
        } else
        if (type != 2)
            return new byte[] {5};
        return ranking(zedid);
    }

    byte[] ranking(String zedid) throws IOException
    {
        List<String> players = new ArrayList<>(bestScores.keySet());
        players.sort((a, b) -> total(b) - total(a));
        int position = players.indexOf(zedid) + 1;
        List<String> shown = new ArrayList<>(players.subList(0, Math.min(5, players.size())));
        if (position > 5)
            shown.add(zedid);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(0);
        out.writeByte(shown.size());
        if (shown.isEmpty())
            return bytes.toByteArray();
        out.writeInt(position);
        for (String player : shown)
        {
            byte[] name = names.getOrDefault(player, "").getBytes("ISO-8859-1");
            out.writeByte(name.length);
            out.write(name);
            int levels = 0;
            for (int score : bestScores.get(player))
                if (score > 0)
                    levels++;
            out.write(String.format("%03d", levels).getBytes("ISO-8859-1"));
            out.writeInt(total(player));
            out.writeInt((int)(long)playSeconds.getOrDefault(player, 0L));
        }
        return bytes.toByteArray();
    }

    int total(String player)
    {
        int sum = 0;
        for (int score : bestScores.get(player))
            sum += score;
        return sum;
    }

    byte[] withString(int code, String text) throws IOException
    {
        byte[] bytes = text.getBytes("ISO-8859-1");
        byte[] reply = new byte[2 + bytes.length];
        reply[0] = (byte)code;
        reply[1] = (byte)bytes.length;
        System.arraycopy(bytes, 0, reply, 2, bytes.length);
        return reply;
    }
}
