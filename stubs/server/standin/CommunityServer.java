// Stand-in for the community's servers (DNS-over-HTTPS and the file host),
// for tests and the start on this machine. Listens on 127.0.0.1 only.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Master;
import org.xbill.DNS.Message;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.Type;

public class CommunityServer {

    private static final String DNS_MESSAGE = "application/dns-message";
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    /** When true, Range headers are ignored and whole files are sent with 200. */
    public volatile boolean ignoreRange;

    /** One line per HTTP request: "METHOD path-with-query range-or-dash". */
    public final List<String> log = Collections.synchronizedList(new ArrayList<>());

    private final int port;
    private final File zoneFile;
    private final Path wwwRoot;
    private HttpServer server;
    private ExecutorService executor;

    public CommunityServer(int port, File zoneFile, File wwwDir) {
        this.port = port;
        this.zoneFile = zoneFile;
        this.wwwRoot = wwwDir.toPath().toAbsolutePath().normalize();
    }

    public CommunityServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newFixedThreadPool(4);
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            String query = exchange.getRequestURI().getRawQuery();
            String range = exchange.getRequestHeaders().getFirst("Range");
            log.add(method + " " + exchange.getRequestURI().getRawPath()
                    + (query == null ? "" : "?" + query) + " " + (range == null ? "-" : range));
            try {
                if (path.equals("/dns-query")) {
                    handleDns(exchange, method, query);
                } else {
                    handleFile(exchange, method, path, range);
                }
            } catch (IOException | RuntimeException e) {
                if (exchange.getResponseCode() == -1) {
                    sendStatus(exchange, 500);
                }
                throw e;
            }
        }
    }

    // DNS-over-HTTPS (RFC 8484)

    private void handleDns(HttpExchange exchange, String method, String query) throws IOException {
        byte[] wire;
        if (method.equals("GET")) {
            String dns = queryParameter(query, "dns");
            if (dns == null) {
                sendStatus(exchange, 400);
                return;
            }
            try {
                wire = Base64.getUrlDecoder().decode(dns);
            } catch (IllegalArgumentException e) {
                sendStatus(exchange, 400);
                return;
            }
        } else if (method.equals("POST")) {
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            if (type == null || !type.startsWith(DNS_MESSAGE)) {
                sendStatus(exchange, 415);
                return;
            }
            try (InputStream in = exchange.getRequestBody()) {
                wire = in.readAllBytes();
            }
        } else {
            sendStatus(exchange, 405);
            return;
        }

        Message request;
        try {
            request = new Message(wire);
        } catch (IOException e) {
            sendStatus(exchange, 400);
            return;
        }
        Record question = request.getQuestion();
        if (question == null) {
            sendStatus(exchange, 400);
            return;
        }

        Message response = new Message(request.getHeader().getID());
        response.getHeader().setFlag(Flags.QR);
        response.getHeader().setFlag(Flags.RA);
        if (request.getHeader().getFlag(Flags.RD)) {
            response.getHeader().setFlag(Flags.RD);
        }
        response.addRecord(question, Section.QUESTION);

        boolean nameExists = false;
        try (Master master = new Master(zoneFile.getPath())) {
            Record record;
            while ((record = master.nextRecord()) != null) {
                if (!record.getName().equals(question.getName())) {
                    continue;
                }
                nameExists = true;
                // Only TXT records are ever put in the answer: a query of another type for a name
                // in the zone gets NOERROR with an empty answer even when the zone holds such
                // records, whereas a real DNS server returns them.
                if (record.getType() == Type.TXT && record.getType() == question.getType()) {
                    response.addRecord(record, Section.ANSWER);
                }
            }
        }
        if (!nameExists) {
            response.getHeader().setRcode(Rcode.NXDOMAIN);
        }

        byte[] body = response.toWire();
        exchange.getResponseHeaders().set("Content-Type", DNS_MESSAGE);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String queryParameter(String query, String name) {
        if (query == null) {
            return null;
        }
        for (String pair : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return pair.substring(name.length() + 1);
            }
        }
        return null;
    }

    // File host

    private void handleFile(HttpExchange exchange, String method, String path, String range)
            throws IOException {
        boolean head = method.equals("HEAD");
        if (!head && !method.equals("GET")) {
            sendStatus(exchange, 405);
            return;
        }
        Path file = wwwRoot.resolve(path.replaceFirst("^/+", "")).normalize();
        if (Files.isDirectory(file)) {
            file = file.resolve("index.html");
        }
        if (path.contains("..") || !file.startsWith(wwwRoot) || !Files.isRegularFile(file)) {
            sendStatus(exchange, 404);
            return;
        }

        long total = Files.size(file);
        long start = 0;
        long end = total - 1;
        int status = 200;
        Matcher matcher = range == null ? null : RANGE.matcher(range.trim());
        if (!head && !ignoreRange && matcher != null && matcher.matches()) {
            start = Long.parseLong(matcher.group(1));
            if (!matcher.group(2).isEmpty()) {
                end = Math.min(end, Long.parseLong(matcher.group(2)));
            }
            if (start >= total) {
                exchange.getResponseHeaders().set("Content-Range", "bytes */" + total);
                sendStatus(exchange, 416);
                return;
            }
            if (start <= end) {
                status = 206;
                exchange.getResponseHeaders().set("Content-Range",
                        "bytes " + start + "-" + end + "/" + total);
            } else {
                start = 0;
                end = total - 1;
            }
        }

        long length = end - start + 1;
        exchange.getResponseHeaders().set("Content-Type", contentType(file.getFileName().toString()));
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (head) {
            exchange.getResponseHeaders().set("Content-Length", Long.toString(length));
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        exchange.sendResponseHeaders(status, length == 0 ? -1 : length);
        try (RandomAccessFile in = new RandomAccessFile(file.toFile(), "r");
                OutputStream out = exchange.getResponseBody()) {
            in.seek(start);
            byte[] buffer = new byte[8192];
            long left = length;
            while (left > 0) {
                int n = in.read(buffer, 0, (int) Math.min(buffer.length, left));
                if (n < 0) {
                    break;
                }
                out.write(buffer, 0, n);
                left -= n;
            }
        }
    }

    private static String contentType(String name) {
        String extension = name.substring(name.lastIndexOf('.') + 1).toLowerCase();
        switch (extension) {
            case "html":
                return "text/html";
            case "js":
                return "application/javascript";
            case "json":
                return "application/json";
            case "jpeg":
            case "jpg":
                return "image/jpeg";
            case "apk":
                return "application/vnd.android.package-archive";
            default:
                return "application/octet-stream";
        }
    }

    private static void sendStatus(HttpExchange exchange, int status) throws IOException {
        byte[] body = (status + "\n").getBytes(StandardCharsets.US_ASCII);
        exchange.getResponseHeaders().set("Content-Type", "text/plain");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
        File zoneFile = new File(args.length > 1 ? args[1] : "stubs/server/data/zone.txt");
        File wwwDir = new File(args.length > 2 ? args[2] : "stubs/server/data/www");
        CommunityServer server = new CommunityServer(port, zoneFile, wwwDir).start();
        System.out.println("Community stand-in listening on http://127.0.0.1:" + server.port()
                + "/ (zone " + zoneFile + ", files " + wwwDir + ")");
    }
}
