// Stub of the partner web API that PdfPreviewActivity uploads to (a server, not a library): a small
// HTTP server on this machine, on the JDK's com.sun.net.httpserver. It takes the multipart POST to
// <base>/upload (parts company, driver_name, trip_id, path and file), refuses it without a bearer
// token, keeps the file in a folder and answers {"status":"success","message":...,"messageId":"200"}.
// Point the app at it with the system property upload.baseUrl=http://127.0.0.1:<port>/api/scan-docs/
// Run: java stubs/uploadserver/UploadServer.java [port, default 8080] [folder, default uploads]
package uploadserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UploadServer {

    /**
     * One upload taken: the token, the text parts by name and the kept file.
     */
    public static class Upload {
        public String token;
        public final Map<String, String> fields = new HashMap<>();
        public File file;
    }

    private static final String PATH = "/api/scan-docs/";
    private static final Pattern NAME = Pattern.compile("name=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");

    private final HttpServer server;
    private final File folder;
    private final List<Upload> uploads = new ArrayList<>();

    public UploadServer(InetSocketAddress address, File folder) throws IOException {
        this.folder = folder;
        folder.mkdirs();
        server = HttpServer.create(address, 0);
        server.createContext(PATH + "upload", this::handle);
        server.start();
    }

    /**
     * The base URL the app's Retrofit client takes.
     */
    public String baseUrl() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + PATH;
    }

    public synchronized List<Upload> uploads() {
        return new ArrayList<>(uploads);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (!"POST".equals(exchange.getRequestMethod())) {
            answer(exchange, 405, "error", "POST only", "405");
        } else if (authorization == null || !authorization.startsWith("Bearer ")
                || authorization.substring(7).trim().isEmpty() || authorization.substring(7).equals("null")) {
            // The app sends "Bearer null" when the partner app gave no token.
            answer(exchange, 401, "error", "Missing bearer token", "401");
        } else if (contentType == null || !contentType.contains("boundary=")) {
            answer(exchange, 400, "error", "Not a multipart upload", "400");
        } else {
            Upload upload = new Upload();
            upload.token = authorization.substring(7);
            // ISO-8859-1 maps every byte to one char and back, so the file bytes stay as sent.
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "");
            for (String part : body.split(Pattern.quote(boundary))) {
                int headerEnd = part.indexOf("\r\n\r\n");
                if (headerEnd < 0) continue;
                String headers = part.substring(0, headerEnd);
                String content = part.substring(headerEnd + 4, part.lastIndexOf("\r\n"));
                Matcher name = NAME.matcher(headers);
                if (!name.find()) continue;
                Matcher filename = FILENAME.matcher(headers);
                if (filename.find()) {
                    upload.file = new File(folder, new File(filename.group(1)).getName());
                    Files.write(upload.file.toPath(), content.getBytes(StandardCharsets.ISO_8859_1));
                } else {
                    upload.fields.put(name.group(1), new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
                }
            }
            if (upload.file == null) {
                answer(exchange, 400, "error", "No file part", "400");
                return;
            }
            synchronized (this) {
                uploads.add(upload);
            }
            System.out.println("upload: " + upload.fields + " -> " + upload.file);
            answer(exchange, 200, "success", "Document uploaded", "200");
        }
    }

    private static void answer(HttpExchange exchange, int code, String status, String message, String messageId) throws IOException {
        byte[] json = ("{\"status\":\"" + status + "\",\"message\":\"" + message + "\",\"messageId\":\"" + messageId + "\"}")
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, json.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(json);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File folder = new File(args.length > 1 ? args[1] : "uploads");
        UploadServer server = new UploadServer(new InetSocketAddress("127.0.0.1", port), folder);
        System.out.println("Upload stub at " + server.baseUrl() + ", files kept in " + folder.getAbsolutePath());
    }
}
