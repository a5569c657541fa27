/*
 * Performs one HTTP POST exchange with the game server per instance, as a Runnable whose taskType
 * picks one of four operations. Each operation sends the prepared output bytes through post, which
 * frames them with a marker header and zedId, strips the framing from the reply and returns the
 * payload. The first payload byte is a result code: 0 is success, other codes go through
 * applyResponse, and failures leave status 6 with a one-byte detail in input. Static state holds
 * application properties, two logs of the last reply, and a send counter and time total persisted
 * in the record hmrms.
 */
package teldaria;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.midlet.MIDlet;

import z.playw.teldaria.TeldariaMIDlet;

public final class ServerConnection
    implements Runnable
{

    public int taskType;
    /**
     * Starts at 6, the value the failure paths also set; 0 is success and other values copy the
     * server's code.
     */
    public int status;
    public ByteArrayInputStream input;
    public ByteArrayOutputStream output;
    /**
     * Length of the unframed reply as received; readers take contentLength - 1 bytes because the
     * code byte is read first.
     */
    public long contentLength;
    public static String serverUrl;
    public static String zedId;
    public static String phoneNumber;
    public static String deviceName;
    public static String pageUrl;
    /**
     * Set to 1 before each score post and back to 0 only after success; persisted with sendCount
     * and totalSeconds.
     */
    public static byte sendState;
    public static byte sendCount;
    public static long totalSeconds;
    /**
     * Numeric and character dumps of the last reply, cleared at the start of each post.
     */
    public static StringBuffer log;
    public static StringBuffer textLog;
    public HttpConnection connection;
    public static boolean premium;
    public static boolean trial;

    public ServerConnection(int type, ByteArrayOutputStream data)
    {
        status = 6;
        connection = null;
        taskType = type;
        output = data;
    }

    public final void run()
    {
        // Types 0 to 3 select the four operations; any other value does nothing and status stays
        // 6.
        switch(taskType)
        {
        case 0:
            sendScore();
            return;

        case 1:
            fetchRankings();
            return;

        case 2:
            registerName();
            return;

        case 3:
            lookUpName();
            return;
        }
    }

    private void fetchRankings()
    {
        try
        {
            // Command 67, as in sendScore, but the persisted send state is left alone.
            DataInputStream in = post((byte)67, output);
            int code = in.read();
            if(code == 0)
            {
                byte payload[] = new byte[(int)contentLength - 1];
                for(int n = 0; n < payload.length; n++)
                    payload[n] = in.readByte();

                input = new ByteArrayInputStream(payload);
                status = 0;
            } else
            {
                // A failed connection is no exception here: post returns bytes 6 and -5, so code 6
                // reaches applyResponse, which sets status 6 and input to the byte -5.
                applyResponse(in, code);
            }
            in.close();
            return;
        }
        catch(Exception e)
        {
            // Each operation marks its own exceptions with a distinct byte: -1, -2, -3 or -4.
            status = 6;
            byte error[] = new byte[1];
            error[0] = -1;
            input = new ByteArrayInputStream(error);
        }
    }

    private void registerName()
    {
        try
        {
            // Command 1; success carries no payload, so input is left unchanged.
            DataInputStream in = post((byte)1, output);
            int code = in.read();
            if(code == 0)
            {
                status = 0;
            } else
            {
                applyResponse(in, code);
            }
            in.close();
            return;
        }
        catch(Exception e)
        {
            status = 6;
            byte error[] = new byte[1];
            error[0] = -2;
            input = new ByteArrayInputStream(error);
        }
    }

    private void lookUpName()
    {
        try
        {
            // Command 3; on success the bytes after the code become input.
            DataInputStream in = post((byte)3, output);
            int code = in.read();
            if(code == 0)
            {
                status = 0;
                byte payload[] = new byte[(int)contentLength - 1];
                for(int n = 0; n < payload.length; n++)
                    payload[n] = in.readByte();

                input = new ByteArrayInputStream(payload);
            } else
            {
                applyResponse(in, code);
            }
            in.close();
            return;
        }
        catch(Exception e)
        {
            status = 6;
            byte error[] = new byte[1];
            error[0] = -3;
            input = new ByteArrayInputStream(error);
        }
    }

    private void sendScore()
    {
        try
        {
            // Saving 1 before posting keeps the value 1 in storage if the send is cut off.
            sendState = 1;
            saveSendState();
            DataInputStream in = post((byte)67, output);
            int code = in.read();
            if(code == 0)
            {
                sendState = 0;
                // sendCount is a byte and wraps from 127 to -128; an increment landing on 0
                // becomes 1, so it is never 0 after a success.
                sendCount++;
                if(sendCount == 0)
                    sendCount = 1;
                totalSeconds = 0L;
                saveSendState();
                byte payload[] = new byte[(int)contentLength - 1];
                for(int n = 0; n < payload.length; n++)
                    payload[n] = in.readByte();

                input = new ByteArrayInputStream(payload);
                status = 0;
            } else
            {
                applyResponse(in, code);
            }
            in.close();
            return;
        }
        catch(Exception e)
        {
            status = 6;
            byte error[] = new byte[1];
            error[0] = -4;
            input = new ByteArrayInputStream(error);
        }
    }

    private DataInputStream post(byte command, ByteArrayOutputStream body)
    {
        log.delete(0, log.length());
        textLog.delete(0, textLog.length());
        textLog.append("TXT: ");
        DataOutputStream out = null;
        byte bodyBytes[] = body.toByteArray();
        try
        {
            // Connector mode 3 is READ_WRITE; the true flag asks for timeout exceptions.
            connection = (HttpConnection)Connector.open(serverUrl, 3, true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-type", "application/x-www-form-urlencoded");
            int reserved = 0;
            // The declared length counts 9 header bytes, a 35-byte zedId and the body; the header
            // int, length - 7, counts the bytes after itself, so a 20-byte body gives 64 and 57.
            int length = 44 + bodyBytes.length;
            connection.setRequestProperty("Content-length", String.valueOf(length));
            ByteArrayOutputStream packet = new ByteArrayOutputStream();
            out = new DataOutputStream(packet);
            // header: three 0x05 marker bytes followed by the remaining length
            out.writeByte(5);
            out.writeByte(5);
            out.writeByte(5);
            out.writeInt(length - 7);
            out.writeByte(command);
            out.writeByte(reserved);
            out.write(zedId.getBytes());
            out.write(bodyBytes);
            OutputStream requestStream = connection.openDataOutputStream();
            byte packetBytes[] = packet.toByteArray();
            requestStream.write(packetBytes, 0, packetBytes.length);
            out.close();
            packet.close();
            body.close();
            requestStream.flush();
            requestStream.close();
            int responseCode = connection.getResponseCode();
            // Only HTTP 200 is parsed; other statuses yield bytes 6 and -8, which callers read as
            // code 6 with detail -8.
            if(responseCode == 200)
            {
                contentLength = -1L;
                InputStream responseStream = connection.openInputStream();
                DataInputStream dataInput = new DataInputStream(responseStream);
                // Bytes are skipped until three consecutive 0x05 values, any other byte resetting
                // the count; the 4-byte big-endian length after the third is read through
                // dataInput, which wraps the same stream.
                int markerCount = 0;
label0:
                do
                {
                    do
                    {
                        if(markerCount == 3)
                            break label0;
                        int value = responseStream.read();
                        if(value == -1)
                            break label0;
                        log.append(value);
                        log.append(" ");
                        textLog.append(Character.toUpperCase((char)value));
                        if(value != 5)
                        {
                            markerCount = 0;
                            continue label0;
                        }
                        if(++markerCount == 3)
                            contentLength = dataInput.readInt();
                    } while(true);
                } while(true);
                log.append("-LEN " + contentLength + " ");
                if(contentLength != -1L)
                {
                    // A negative length throws and ends in the catch below.
                    if(contentLength < 0L)
                        throw new IOException();
                    ByteArrayOutputStream received = new ByteArrayOutputStream();
                    // Copies up to contentLength bytes, stopping early at end of stream;
                    // contentLength is then set to the count received, so a header of 10 with 10
                    // bytes arriving gives the code plus 9 bytes.
                    for(long n = 0L; n < contentLength; n++)
                    {
                        int value = responseStream.read();
                        if(value == -1)
                            break;
                        received.write(value);
                        log.append((byte)value);
                        log.append(" ");
                        textLog.append(Character.toUpperCase((char)(byte)value));
                    }

                    byte payload[] = received.toByteArray();
                    received.close();
                    contentLength = payload.length;
                    ByteArrayInputStream payloadStream = new ByteArrayInputStream(payload);
                    dataInput.close();
                    responseStream.close();
                    dataInput = new DataInputStream(payloadStream);
                    return dataInput;
                } else
                {
                    log.append("PWHEADER NOT FOUND");
                    ByteArrayOutputStream rest = new ByteArrayOutputStream();
                    int value;
                    while((value = responseStream.read()) != -1) 
                    {
                        rest.write(value);
                        log.append(value);
                        log.append(" ");
                        textLog.append(Character.toUpperCase((char)value));
                    }
                    dataInput.close();
                    responseStream.close();
                    ByteArrayInputStream restStream = new ByteArrayInputStream(rest.toByteArray());
                    dataInput = new DataInputStream(restStream);
                    return dataInput;
                }
            } else
            {
                status = 6;
                byte error[] = new byte[2];
                error[0] = 6;
                error[1] = -8;
                log.append("" + responseCode);
                input = new ByteArrayInputStream(error);
                return new DataInputStream(input);
            }
        }
        catch(Exception e)
        {
            // Any exception yields bytes 6 and -5, shaped like a server error.
            status = 6;
            byte error[] = new byte[2];
            error[0] = 6;
            error[1] = -5;
            input = new ByteArrayInputStream(error);
            try
            {
                if(out != null)
                    out.close();
                connection.close();
            }
            catch(IOException closeError)
            {
                status = 6;
            }
            return new DataInputStream(input);
        }
    }

    private void applyResponse(DataInputStream in, int code)
        throws Exception
    {
        // Codes 1, 2, 5 and 7 only set status; 3 and 4 also copy the remaining contentLength - 1
        // bytes into input; 6 reads one detail byte. Other codes, including -1 from an empty
        // reply, change nothing.
        switch(code)
        {
        case 1:
            status = 1;
            return;

        case 2:
            status = 2;
            return;

        case 3:
            status = 3;
            byte data[] = new byte[(int)contentLength - 1];
            for(int n = 0; n < data.length; n++)
                data[n] = in.readByte();

            input = new ByteArrayInputStream(data);
            return;

        case 4:
            status = 4;
            byte message[] = new byte[(int)contentLength - 1];
            for(int n = 0; n < message.length; n++)
                message[n] = in.readByte();

            input = new ByteArrayInputStream(message);
            return;

        case 5:
            status = 5;
            return;

        case 6:
            status = 6;
            byte error[] = new byte[1];
            error[0] = in.readByte();
            input = new ByteArrayInputStream(error);
            return;

        case 7:
            status = 7;
            return;
        }
    }

    public static String readString(ByteArrayInputStream source)
    {
        String s = null;
        try
        {
            DataInputStream in = new DataInputStream(source);
            // One unsigned length byte (0 to 255) precedes the bytes, decoded with the platform
            // default charset; a stream too short makes readByte throw and the method returns
            // null.
            int length = in.readUnsignedByte();
            byte bytes[] = new byte[length];
            for(int n = 0; n < length; n++)
                bytes[n] = in.readByte();

            s = new String(bytes);
            in.close();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        return s;
    }

    public static void reportTime(long millis)
    {
        // Truncates to whole seconds, so 1999 ms adds 1; the stored total is reloaded first so the
        // sum builds on the saved value.
        long seconds = millis / 1000L;
        loadSendState();
        totalSeconds += seconds;
        saveSendState();
    }

    private static void saveSendState()
    {
        try
        {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            // The record is 10 bytes: low byte of sendState, low byte of sendCount, then the
            // 8-byte total, read back in that order by loadSendState.
            out.write(sendState);
            out.write(sendCount);
            out.writeLong(totalSeconds);
            // DataOutputStream keeps no buffer of its own, so every byte is already in buffer when
            // it is saved before close.
            TeldariaMIDlet.saveRecord("hmrms", buffer);
            out.close();
            buffer.close();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    public static void loadSendState()
    {
        try
        {
            DataInputStream in = TeldariaCanvas.openRecordStream("hmrms");
            // A missing record or any read error resets the three values to 0 and stores them, so
            // the next load finds a record.
            if(in != null)
            {
                sendState = in.readByte();
                sendCount = in.readByte();
                totalSeconds = in.readLong();
            } else
            {
                sendState = 0;
                sendCount = 0;
                totalSeconds = 0L;
                saveSendState();
            }
        }
        catch(Exception e)
        {
            sendState = 0;
            sendCount = 0;
            totalSeconds = 0L;
            saveSendState();
        }
    }

    public static void readAppProperties(MIDlet midlet)
    {
        zedId = midlet.getAppProperty("zedid");
        pageUrl = midlet.getAppProperty("pg_url");
        if((phoneNumber = midlet.getAppProperty("pw_cu")) == null)
            phoneNumber = "NONE";
        // Flags are read only when both zedId and pg_url are set; the first character sets premium
        // and the second trial, so the value needs at least two characters.
        if(zedId != null && pageUrl != null)
        {
            String flags = midlet.getAppProperty("sflags");
            if(flags != null)
            {
                premium = flags.charAt(0) == '1';
                trial = flags.charAt(1) == '1';
            }
        }
    }

    public static String serverUrl(int i)
    {
        // Joins the http scheme, pageUrl and a fixed path; selector 0 or 1 appends one of two
        // suffixes, any other ends at the path. The serverUrl field, which post reads, is not
        // assigned here.
        StringBuffer url = new StringBuffer("http://");
        url.append(pageUrl);
        url.append("/pg/");
        switch(i)
        {
        case 0:
            url.append("mi");
            break;

        case 1:
            url.append("gw");
            break;
        }
        return url.toString();
    }


    static 
    {
        // The logs exist before any post clears them; the send state reads 0 until loadSendState
        // runs.
        sendState = 0;
        sendCount = 0;
        totalSeconds = 0L;
        log = new StringBuffer();
        textLog = new StringBuffer();
    }
}
