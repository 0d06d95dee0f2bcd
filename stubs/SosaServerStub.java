// Stand-in for the record server and the HTTP endpoint that the client sends to. Neither is part
// of this project; this only receives and prints what arrives, so the client can be run here.
// Start: java stubs/SosaServerStub.java [tcpPort] [httpPort]   (defaults 2008 and 5080, on 127.0.0.1)

import com.sun.net.httpserver.HttpServer;
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;

public class SosaServerStub {

    private final static int STX = 0x02;
    private final static int ETX = 0x03;

    public static void main(String[] args) throws Exception {
        int tcpPort = args.length > 0 ? Integer.parseInt(args[0]) : 2008;
        int httpPort = args.length > 1 ? Integer.parseInt(args[1]) : 5080;

        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        http.createContext("/svp-server/sosapost", exchange -> {
            if (!exchange.getRequestMethod().equals("POST")) {
                exchange.sendResponseHeaders(405, -1);
                exchange.close();
                return;
            }
            String body = new String(exchange.getRequestBody().readAllBytes(), Charset.defaultCharset());
            System.out.printf("HTTP POST %s: %s\n", exchange.getRequestURI(), body);
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        http.start();
        System.out.printf("HTTP listening on 127.0.0.1:%d/svp-server/sosapost\n", httpPort);

        try (ServerSocket server = new ServerSocket()) {
            server.bind(new InetSocketAddress("127.0.0.1", tcpPort));
            System.out.printf("TCP listening on 127.0.0.1:%d\n", tcpPort);
            // One connection after another, so a client that reconnects finds the server again.
            while (true) {
                try (Socket client = server.accept()) {
                    System.out.printf("Connection from %s\n", client.getRemoteSocketAddress());
                    readRecords(new BufferedInputStream(client.getInputStream()));
                } catch (Exception e) {
                    System.out.printf("Connection error: %s\n", e.getMessage());
                }
                System.out.printf("Connection closed\n");
            }
        }
    }

    /** Prints every record framed by STX..ETX, numbered from 1 for each connection. */
    private static void readRecords(InputStream in) throws Exception {
        ByteArrayOutputStream record = null;
        int nRecord = 0;
        int b;
        while ((b = in.read()) != -1) {
            if (b == STX) {
                record = new ByteArrayOutputStream();
            } else if (b == ETX && record != null) {
                nRecord++;
                System.out.printf("Record %d: %s\n", nRecord, record.toString(Charset.defaultCharset()));
                record = null;
            } else if (record != null) {
                record.write(b);
            }
        }
    }
}
