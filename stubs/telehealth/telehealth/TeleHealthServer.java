/*
 * Stand-in for the telehealth server, which can't be had here: a small HTTP server on a loopback
 * port that takes the app's uploads (one POST of form fields per reading), keeps and prints what
 * each carried, and answers HTTP 200 with a result code of TDLinkEnum.UploadStatusEnum on the
 * first line and, on success, a data system id on the second. The answer is worked out from the
 * request: missing fields give 4006, a bad MeasureDate 2004, a DataType other than 8 (body
 * weight) 4004, and otherwise the code it was told to answer (200 unless told e.g. 2002).
 *
 * Start it: java stubs/telehealth/telehealth/TeleHealthServer.java [port [answerCode]]
 * and point the app's TELEHEALTH_URL at http://127.0.0.1:port/DeliverData/GatewayAPI.aspx
 */
package telehealth;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TeleHealthServer {

    private final HttpServer mServer;
    private final List<Map<String, String>> mReceived = Collections.synchronizedList(new ArrayList<>());
    private volatile String mAnswerCode;
    private int mNextDataSysId = 1;

    public TeleHealthServer(int port, String answerCode) throws IOException {
        mAnswerCode = answerCode;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    /**
     * The form fields of every upload received, in order.
     */
    public List<Map<String, String>> getReceived() {
        return mReceived;
    }

    public void setAnswerCode(String answerCode) {
        mAnswerCode = answerCode;
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            answer(exchange, 405, "");
            return;
        }
        Map<String, String> fields = new LinkedHashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        mReceived.add(fields);
        System.out.println("upload " + fields);

        String code = resultCode(fields);
        String dataSysId = "";
        if (code.equals("200") || code.equals("2000")) {
            synchronized (this) {
                dataSysId = "DS" + mNextDataSysId++;
            }
        }
        answer(exchange, 200, code + "\n" + dataSysId + "\n");
    }

    private String resultCode(Map<String, String> fields) {
        if (isBlank(fields.get("DataType")) || isBlank(fields.get("MeasureDate"))
                || isBlank(fields.get("Weight"))) {
            return "4006";
        }
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            format.setLenient(false);
            format.parse(fields.get("MeasureDate"));
        } catch (ParseException e) {
            return "2004";
        }
        if (!fields.get("DataType").equals("8")) {
            return "4004";
        }
        return mAnswerCode;
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    private static void answer(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        TeleHealthServer server = new TeleHealthServer(port, args.length > 1 ? args[1] : "200");
        System.out.println("telehealth stand-in on http://127.0.0.1:" + server.getPort()
                + "/DeliverData/GatewayAPI.aspx");
    }
}
