/*
 * Stand-in for a SharePoint site's REST list service (<site>/_vti_bin/ListData.svc/), which can't
 * be had here. It serves lists from data files, one per list and named by it (Contacts.tsv is the
 * list "Contacts"): a tab-separated header row of field names, then one contact per row. Requests
 * sign in either with NTLM (jcifs checks the LMv2 or NTLM response) or with the session cookie
 * that the sign-in form at any other path under the site sets. It listens on 127.0.0.1 only.
 *
 * Alone: SharePointStub <port> <data folder> <user name> <password>
 */
package com.pelvetor.sharepointconnector.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import jcifs.ntlmssp.Type1Message;
import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;
import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.util.Base64;

public class SharePointStub implements HttpHandler {

    private static final String SERVICE = "/_vti_bin/ListData.svc/";
    private static final String COOKIE = "FedAuth";
    private static final String SIGN_IN_FORM = "<html><body><form method=\"post\">"
            + "<input name=\"username\"><input name=\"password\" type=\"password\">"
            + "<input type=\"submit\" value=\"Sign in\"></form></body></html>";
    private static final String SIGNED_IN = "<html><body>Signed in.</body></html>";

    private final File folder;
    private final String username;
    private final String password;
    private final HttpServer server;
    private final SecureRandom random = new SecureRandom();
    // NTLM challenges sent, by the connection (client address and port) they were sent on.
    private final Map<String, byte[]> challenges = new ConcurrentHashMap<String, byte[]>();
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();

    public SharePointStub(int port, File folder, String username, String password) throws IOException {
        this.folder = folder;
        this.username = username;
        this.password = password;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        SharePointStub stub = new SharePointStub(Integer.parseInt(args[0]), new File(args[1]), args[2], args[3]);
        System.out.println("SharePoint stand-in at " + stub.getUrl() + "/sites/demo, lists in " + args[1]);
    }

    /** The server's root, "http://127.0.0.1:port"; any path under it serves as a site. */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            int service = path.indexOf(SERVICE);
            if (service < 0) {
                signIn(exchange);
            } else if (hasSession(exchange) || signedInWithNtlm(exchange)) {
                serve(exchange, path.substring(service + SERVICE.length()));
            }
        } finally {
            exchange.close();
        }
    }

    private void serve(HttpExchange exchange, String list) throws IOException {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        if (list.isEmpty()) {
            xml.append("<service xmlns=\"http://www.w3.org/2007/app\" xmlns:atom=\"http://www.w3.org/2005/Atom\">")
                    .append("<workspace><atom:title>Default</atom:title>");
            String[] names = folder.list();
            Arrays.sort(names);
            for (String name : names) {
                if (name.endsWith(".tsv")) {
                    String title = escape(name.substring(0, name.length() - 4));
                    xml.append("<collection href=\"").append(title).append("\"><atom:title>")
                            .append(title).append("</atom:title></collection>");
                }
            }
            send(exchange, 200, "application/atomsvc+xml", xml.append("</workspace></service>").toString());
            return;
        }
        File file = new File(folder, list + ".tsv");
        if (list.contains("/") || !file.isFile()) {
            send(exchange, 404, "text/plain", "Not Found");
            return;
        }
        List<String> rows = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        String[] fields = rows.get(0).split("\t");
        int total = rows.size() - 1;
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
        // Only $skip, $top and $inlinecount are read here; other query options such as $filter,
        // $orderby and $select are ignored, while the OData list service applies them.
        int skip = query.containsKey("$skip") ? Integer.parseInt(query.get("$skip")) : 0;
        int top = query.containsKey("$top") ? Integer.parseInt(query.get("$top")) : total;

        // The feed has only a title and the entries, with no id, updated or link elements, which
        // an OData Atom feed from the list service also carries.
        xml.append("<feed xmlns=\"http://www.w3.org/2005/Atom\"")
                .append(" xmlns:d=\"http://schemas.microsoft.com/ado/2007/08/dataservices\"")
                .append(" xmlns:m=\"http://schemas.microsoft.com/ado/2007/08/dataservices/metadata\">")
                .append("<title type=\"text\">").append(escape(list)).append("</title>");
        if ("allpages".equals(query.get("$inlinecount"))) {
            xml.append("<m:count>").append(total).append("</m:count>");
        }
        for (int row = skip + 1; row <= Math.min(total, skip + top); row++) {
            String[] values = rows.get(row).split("\t", -1);
            xml.append("<entry><content type=\"application/xml\"><m:properties>");
            for (int i = 0; i < fields.length; i++) {
                String value = i < values.length ? escape(values[i]) : "";
                // Every value is written as plain text, with no m:type or m:null attribute, so an
                // empty cell becomes an empty element; the list service marks typed values with
                // m:type and empty ones with m:null.
                xml.append("<d:").append(fields[i]).append('>').append(value)
                        .append("</d:").append(fields[i]).append('>');
            }
            xml.append("</m:properties></content></entry>");
        }
        send(exchange, 200, "application/atom+xml;type=feed", xml.append("</feed>").toString());
    }

    // NTLM: no credentials or Type1 get a 401 and the next step; a Type3 passes when its LMv2 or
    // NTLM response answers the challenge sent on this connection with the server's password.
    private boolean signedInWithNtlm(HttpExchange exchange) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String connection = exchange.getRemoteAddress().toString();
        String answer = "NTLM";
        if (authorization != null && authorization.startsWith("NTLM ")) {
            byte[] message = Base64.decode(authorization.substring(5).trim());
            byte[] challenge = challenges.remove(connection);
            if (message.length > 8 && message[8] == 1) {
                challenge = new byte[8];
                random.nextBytes(challenge);
                challenges.put(connection, challenge);
                answer += " " + Base64.encode(new Type2Message(new Type1Message(message), challenge, null).toByteArray());
            } else if (message.length > 8 && message[8] == 3 && challenge != null) {
                Type3Message type3 = new Type3Message(message);
                byte[] lm = type3.getLMResponse();
                String domain = type3.getDomain() == null ? "" : type3.getDomain();
                if (username.equalsIgnoreCase(type3.getUser()) && lm != null && lm.length == 24
                        && (Arrays.equals(lm, NtlmPasswordAuthentication.getLMv2Response(domain,
                        type3.getUser(), password, challenge, Arrays.copyOfRange(lm, 16, 24)))
                        || Arrays.equals(type3.getNTResponse(),
                        NtlmPasswordAuthentication.getNTLMResponse(password, challenge)))) {
                    return true;
                }
            }
        }
        exchange.getResponseHeaders().add("WWW-Authenticate", answer);
        exchange.sendResponseHeaders(401, -1);
        return false;
    }

    private boolean hasSession(HttpExchange exchange) {
        List<String> cookies = exchange.getRequestHeaders().get("Cookie");
        if (cookies != null) {
            for (String header : cookies) {
                for (String cookie : header.split(";")) {
                    String[] pair = cookie.trim().split("=", 2);
                    if (pair.length == 2 && pair[0].equals(COOKIE) && sessions.contains(pair[1])) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    // The sign-in form: a POST of the right user name and password sets the session cookie.
    private void signIn(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            send(exchange, 200, "text/html", hasSession(exchange) ? SIGNED_IN : SIGN_IN_FORM);
            return;
        }
        Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        if (username.equals(form.get("username")) && password.equals(form.get("password"))) {
            String session = UUID.randomUUID().toString();
            sessions.add(session);
            exchange.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + session + "; Path=/");
            send(exchange, 200, "text/html", SIGNED_IN);
        } else {
            send(exchange, 401, "text/html", SIGN_IN_FORM);
        }
    }

    private static Map<String, String> parse(String encoded) {
        Map<String, String> pairs = new HashMap<String, String>();
        if (encoded != null) {
            for (String pair : encoded.split("&")) {
                String[] keyValue = pair.split("=", 2);
                pairs.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                        keyValue.length < 2 ? "" : URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8));
            }
        }
        return pairs;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", type + ";charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
