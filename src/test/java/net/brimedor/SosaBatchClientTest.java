package net.brimedor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Each test runs SosaBatchClient.main against a listener of its own. */
public class SosaBatchClientTest {

    static final String OD = "<message><objectdata><devicename>0089ABC1DEF</devicename>"
            + "<tokenid>0089ABC1DEF2015-01-14T08:04:31.123</tokenid><timestamp>2015-01-14T08:04:31.123</timestamp>"
            + "<general oi=\"000042\"><timestamp>2015-01-14T08:04:31.123</timestamp></general>"
            + "<sortstate sortname=\"old\"/></objectdata></message>";
    static final String SA = "<message><devicename>0089ABC1DEF</devicename>"
            + "<tokenid>0089ABC1DEF2015-01-14T08:04:32.456</tokenid><timestamp>2015-01-14T08:04:32.456</timestamp>"
            + "<usermsg>SA20150114080432ABC1DEF000042 ALARM</usermsg><sortname>old</sortname></message>";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private PrintStream systemOut;
    private ServerSocket server;

    @Before
    public void setUp() throws IOException {
        systemOut = System.out;
        System.setOut(new PrintStream(out, true));
        server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        server.setSoTimeout(10000);
    }

    @After
    public void tearDown() throws IOException {
        System.setOut(systemOut);
        server.close();
    }

    @Test
    public void sendsEveryLineAsOneFrameInOrder() throws Exception {
        List<String> lines = Arrays.asList("<r>1</r>", "<r>2</r>", "<r>3</r>");
        long start = System.currentTimeMillis();
        assertEquals(lines, send(records(lines), "/IP", "127.0.0.1", "/DELAY", "150"));
        assertTrue(System.currentTimeMillis() - start >= 450);
    }

    @Test
    public void refusedConnectionIsPrinted() throws Exception {
        int port = server.getLocalPort();
        server.close();
        SosaBatchClient.main(new String[] {records(Arrays.asList(OD)).getPath(), "/PORT", "" + port});
        waitFor("Send File Thread Exception: ");
        assertTrue(out.toString().contains("Connecting to port " + port));
        assertFalse(out.toString().contains("Connected"));
    }

    @Test
    public void countStopsAfterNRecords() throws Exception {
        assertEquals(Arrays.asList("a", "b"), send(records(Arrays.asList("a", "b", "c")), "/COUNT", "2"));
    }

    @Test
    public void tunnelRewritesDeviceTokenAndSaUserMessage() throws Exception {
        List<String> frames = send(records(Arrays.asList(OD, SA)), "/TUNNEL", "0089SSB3CT1", "/NOTIME", "/NOSORT");
        assertEquals(OD.replace("0089ABC1DEF", "0089SSB3CT1"), frames.get(0));
        assertEquals(SA.replace("0089ABC1DEF", "0089SSB3CT1").replace("SA20150114080432ABC1DEF", "SA20150114080432SSB3CT1"),
                frames.get(1));
    }

    @Test
    public void timestampsReplacedUnlessNotime() throws Exception {
        File file = records(Arrays.asList(OD, SA));
        List<String> frames = send(file, "/NOSORT");
        String odTime = tag(frames.get(0), "timestamp");
        assertTrue(odTime.matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3}"));
        assertNotEquals("2015-01-14T08:04:31.123", odTime);
        assertTrue(frames.get(0).contains("<general oi=\"000042\"><timestamp>" + odTime + "<"));
        assertEquals("0089ABC1DEF" + odTime, tag(frames.get(0), "tokenid"));
        String saDate = odTime.substring(0, 19).replaceAll("[-T:]", "");
        assertEquals("SA" + saDate + "ABC1DEF000042 ALARM", tag(frames.get(1), "usermsg"));

        assertEquals(Arrays.asList(OD, SA), send(file, "/NOTIME", "/NOSORT"));
    }

    @Test
    public void sortNameSetDefaultedOrLeft() throws Exception {
        File file = records(Arrays.asList(OD, SA));
        List<String> frames = send(file, "/SORT", "night1", "/NOTIME");
        assertEquals(OD.replace("sortname=\"old\"", "sortname=\"night1\""), frames.get(0));
        assertEquals(SA.replace("<sortname>old<", "<sortname>night1<"), frames.get(1));

        assertTrue(tag(send(file, "/NOTIME").get(1), "sortname").matches("[A-Z][a-z]{2} \\d\\d \\d{4} \\d\\d:\\d\\d:\\d\\d"));
        assertEquals(Arrays.asList(OD, SA), send(file, "/NOTIME", "/NOSORT"));
    }

    @Test
    public void reconnectsOnceAfterTheDelay() throws Exception {
        int port = server.getLocalPort();
        server.close();
        File file = records(Arrays.asList("a", "b"));
        SosaBatchClient.main(new String[] {file.getPath(), "/PORT", "" + port, "/RECONNECT", "3000"});
        Thread.sleep(500);
        server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        server.setSoTimeout(10000);
        assertEquals(Arrays.asList("a", "b"), receive());
        waitFor("Send File Complete");
    }

    @Test
    public void urlPostsFileLessFirstLineAndMessagesLines() throws Exception {
        AtomicReference<String> body = new AtomicReference<>();
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/svp-server/sosapost", exchange -> {
            body.set(exchange.getRequestMethod() + " " + new String(exchange.getRequestBody().readAllBytes()));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        http.start();
        File file = records(Arrays.asList("<?xml version=\"1.0\"?>", "<messages>", "<m>1</m>", "<m>\t2</m>", "</messages>"));
        String[] args = {file.getPath(), "/URL", "http://127.0.0.1:" + http.getAddress().getPort() + "/svp-server/sosapost"};
        try {
            SosaBatchClient.main(args);
        } finally {
            http.stop(0);
        }
        assertEquals("POST <m>1</m><m>  2</m>", body.get());
        assertTrue(out.toString().contains("HTTP Response OK\n"));

        out.reset();
        SosaBatchClient.main(args);
        assertTrue(out.toString(), out.toString().contains("HTTP Post threw an exception: "));
    }

    @Test
    public void usageForQuestionMarkOrNoFileName() throws Exception {
        SosaBatchClient.main(new String[] {"/?"});
        assertEquals(1, out.toString().split("Usage:", -1).length - 1);
        out.reset();
        SosaBatchClient.main(new String[] {"/NOTIME"});
        assertTrue(out.toString().contains("Usage:"));
    }

    @Test
    public void stopSendFileEndsTheSendEarly() throws Exception {
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < 50; i++) {
            lines.add("r" + i);
        }
        SendXmlFile sendFile = new SendXmlFile();
        sendFile.setPort(server.getLocalPort());
        sendFile.setDelay(100);
        sendFile.setSendFilename(records(lines).getPath());
        sendFile.sendFile();
        Thread.sleep(400);
        sendFile.stopSendFile();
        List<String> frames = receive();
        assertTrue(frames.size() > 0 && frames.size() < 50);
        assertEquals(lines.subList(0, frames.size()), frames);
        waitFor("Send thread terminated by user");
    }

    private File records(List<String> lines) throws IOException {
        File file = folder.newFile();
        Files.write(file.toPath(), lines, Charset.defaultCharset());
        return file;
    }

    private List<String> send(File file, String... flags) throws Exception {
        out.reset();
        List<String> args = new ArrayList<>(Arrays.asList(file.getPath(), "/PORT", "" + server.getLocalPort()));
        args.addAll(Arrays.asList(flags));
        SosaBatchClient.main(args.toArray(new String[0]));
        List<String> frames = receive();
        waitFor("Send File Complete");
        return frames;
    }

    /** Accepts the next connection and splits all that arrives on it into STX..ETX frames. */
    private List<String> receive() throws IOException {
        try (Socket socket = server.accept()) {
            socket.setSoTimeout(10000);
            String all = new String(socket.getInputStream().readAllBytes(), Charset.defaultCharset());
            List<String> frames = new ArrayList<>();
            for (int start = 0; start < all.length(); ) {
                int end = all.indexOf('\u0003', start);
                assertEquals('\u0002', all.charAt(start));
                assertTrue(end > start);
                frames.add(all.substring(start + 1, end));
                start = end + 1;
            }
            return frames;
        }
    }

    /** The send thread prints its last line after the socket closes: wait for it before the next send. */
    private void waitFor(String text) throws InterruptedException {
        for (int i = 0; i < 200 && !out.toString().contains(text); i++) {
            Thread.sleep(50);
        }
        assertTrue(out.toString(), out.toString().contains(text));
    }

    private static String tag(String record, String name) {
        Matcher m = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(record);
        assertTrue(m.find());
        return m.group(1);
    }
}
