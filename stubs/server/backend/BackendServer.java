// Stand-in for the app's back end, which cannot be had: a small working replacement on a loopback
// port (JDK HTTP server), answering the app's SOAP 1.2 and form requests from in-memory state.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Routes:
 * POST .../mRechargeWSA/service.asmx (any case): a SOAP 1.2 envelope whose Body's first element
 * names the method and whose sRequest child holds the escaped MRREQ; the reply's METHODResult
 * holds the JSON.
 * POST .../mRechargeWSA/service.asmx/METHOD: form field sRequest holds the MRREQ; the reply is
 * {@code <string>JSON</string>}.
 * Every request is authenticated by MOBILENO and SMSPWD (the member's password) before its handler
 * runs; the few handlers registered with handleOpen also run without a session.
 */
public class BackendServer {

    /** One method of the back end: me is the authenticated member, req the MRREQ fields. */
    public interface Handler {
        Reply handle(State.Member me, Map<String, String> req);
    }

    /** STCODE and STMSG of a reply; STMSG is a string, a row (Map) or a list of rows. */
    public static class Reply {
        public final String code;
        public final Object message;

        public Reply(String code, Object message) {
            this.code = code;
            this.message = message;
        }

        public static Reply ok(Object message) { return new Reply("0", message); }

        public static Reply fail(String message) { return new Reply("1", message); }

        /** One row as an object, several as an array, none as a failure with emptyMessage. */
        public static Reply rows(List<Map<String, Object>> rows, String emptyMessage) {
            if (rows.isEmpty()) return fail(emptyMessage);
            return ok(rows.size() == 1 ? rows.get(0) : rows);
        }
    }

    /** The handler classes, each registering its methods. */
    static final List<Consumer<BackendServer>> MODULES = List.of(Handlers::register, ListHandlers::register, MoneyHandlers::register);

    private final State state;
    private final Map<String, Handler> handlers = new HashMap<>();
    private final Set<String> open = new HashSet<>();
    private HttpServer http;

    private BackendServer(State state) {
        this.state = state;
        for (Consumer<BackendServer> module : MODULES) module.accept(this);
    }

    /** Registers a method (matched without regard to case) that needs a valid MOBILENO and SMSPWD. */
    public void handle(String method, Handler handler) {
        handlers.put(method.toLowerCase(), handler);
    }

    /**
     * Registers a method that also runs without a session (me is then null); credentials that
     * are sent must still be valid.
     */
    public void handleOpen(String method, Handler handler) {
        handle(method, handler);
        open.add(method.toLowerCase());
    }

    public static BackendServer start() {
        return start("stubs/server/seed.txt");
    }

    /** Starts on a free 127.0.0.1 port, seeded from seedPath (relative to the working directory). */
    public static BackendServer start(String seedPath) {
        return start(seedPath, 0);
    }

    public static BackendServer start(String seedPath, int port) {
        try {
            Path seed = Paths.get(seedPath).toAbsolutePath();
            BackendServer server = new BackendServer(State.load(seed));
            server.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            server.http.createContext("/", server::serve);
            server.http.start();
            return server;
        } catch (IOException e) {
            throw new IllegalStateException("backend: cannot start: " + e, e);
        }
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/mRechargeWSA/";
    }

    public void stop() {
        http.stop(0);
    }

    public State state() {
        return state;
    }

    /** Starts the server (seed path and port may be given) and prints its base URL. */
    public static void main(String[] args) {
        BackendServer server = start(args.length > 0 ? args[0] : "stubs/server/seed.txt",
                args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println(server.baseUrl());
    }

    // ---- HTTP ----

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().toLowerCase();
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            int at = path.indexOf("/mrechargewsa/service.asmx");
            if (!"POST".equals(ex.getRequestMethod()) || at < 0) {
                send(ex, HttpURLConnection.HTTP_NOT_FOUND, "text/plain", "Not found");
                return;
            }
            String tail = path.substring(at + "/mrechargewsa/service.asmx".length());
            if (tail.isEmpty()) {
                soap(ex, body);
            } else if (tail.startsWith("/") && tail.indexOf('/', 1) < 0) {
                String json = Json.write(envelope(dispatch(tail.substring(1), form(body).get("sRequest"))));
                send(ex, HttpURLConnection.HTTP_OK, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                        + "<string xmlns=\"http://tempuri.org/\">" + escapeJson(json) + "</string>");
            } else {
                send(ex, HttpURLConnection.HTTP_NOT_FOUND, "text/plain", "Not found");
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, HttpURLConnection.HTTP_INTERNAL_ERROR, "text/plain", "Server error: " + e);
        } finally {
            ex.close();
        }
    }

    private void soap(HttpExchange ex, String body) throws IOException {
        Element method;
        String request = null;
        try {
            Element envelope = parse(body);
            Element soapBody = firstChild(envelope, "Body");
            method = firstChild(soapBody, null);
            Element sRequest = firstChild(method, "sRequest");
            if (sRequest != null) request = sRequest.getTextContent();
        } catch (Exception e) {
            send(ex, HttpURLConnection.HTTP_BAD_REQUEST, "text/plain", "Bad SOAP request: " + e.getMessage());
            return;
        }
        String name = method.getLocalName();
        String json = Json.write(envelope(dispatch(name, request)));
        send(ex, HttpURLConnection.HTTP_OK, "application/soap+xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\""
                + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">"
                + "<soap:Body><" + name + "Response xmlns=\"http://tempuri.org/\"><" + name + "Result>" + escapeJson(json)
                + "</" + name + "Result></" + name + "Response></soap:Body></soap:Envelope>");
    }

    /** Authenticates and runs the method; every failure becomes a reply with a message. */
    Reply dispatch(String method, String requestXml) {
        Handler handler = handlers.get(method.toLowerCase());
        if (handler == null) return new Reply("2", "Unknown method " + method);
        Map<String, String> req;
        try {
            req = mrreq(requestXml);
        } catch (Exception e) {
            return Reply.fail("Invalid request");
        }
        synchronized (state) {
            String mobile = req.getOrDefault("MOBILENO", ""), password = req.getOrDefault("SMSPWD", "");
            State.Member me = state.memberByMobile(mobile);
            boolean anonymous = mobile.isEmpty() && password.isEmpty() && open.contains(method.toLowerCase());
            if (!anonymous && (me == null || !me.password.equals(password))) {
                return Reply.fail("Invalid Mobile No or Password");
            }
            try {
                return handler.handle(anonymous ? null : me, req);
            } catch (State.Refused e) {
                return Reply.fail(e.getMessage());
            }
        }
    }

    private static Map<String, Object> envelope(Reply reply) {
        return Json.obj("MRRESP", Json.obj("STCODE", reply.code, "STMSG", reply.message));
    }

    /** Only &, < and > are escaped, so the app still finds the JSON braces and quotes as they are. */
    private static String escapeJson(String json) {
        return json.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static void send(HttpExchange ex, int status, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    // ---- parsing ----

    private static Map<String, String> form(String body) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    /** The MRREQ children by tag; the values trimmed. */
    static Map<String, String> mrreq(String xml) throws Exception {
        Map<String, String> fields = new LinkedHashMap<>();
        Element root = parse(xml);
        if (!"MRREQ".equals(root.getLocalName())) throw new IllegalArgumentException("no MRREQ");
        for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) fields.put(n.getLocalName(), n.getTextContent().trim());
        }
        return fields;
    }

    private static Element parse(String xml) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        DocumentBuilder builder = factory.newDocumentBuilder();
        builder.setErrorHandler(new org.xml.sax.helpers.DefaultHandler());
        return builder.parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
    }

    /** The first child element, with the given local name or (null) any. */
    private static Element firstChild(Element parent, String localName) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (localName == null || localName.equals(n.getLocalName()))) return (Element) n;
        }
        return null;
    }
}
