/*
 * Stand-in for the program's login/info and quote servers and for the payment gateway.
 * One HTTP/1.1 server on a java.net.ServerSocket (one connection per request, Connection:
 * close). It reads the request line, the headers and a Content-Length body itself, so proxied
 * requests such as "POST http://203.0.113.10:80 HTTP/1.1" or "POST http://10.0.0.172:80/..."
 * with X-Online-Host arrive here as well as straight ones to 127.0.0.1:PORT.
 * Bodies with a 12-byte packet header (short magic 4386, int clientId, short command, int body
 * length; big-endian) go to Handlers; the reply carries command + 1. The gateway path
 * /szx_wap/wapgatewaypaydispatch.do takes a form-encoded body without a header and always
 * refuses the payment.
 */
package standin;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public final class StandinServer implements Runnable {
    static final int MAGIC = 4386;
    static final String GATEWAY_PATH = "/szx_wap/wapgatewaypaydispatch.do";

    private final ServerSocket socket;
    private final Handlers handlers;

    public StandinServer(int port, File data) throws IOException {
        Store store = new Store(data);
        socket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        handlers = new Handlers(store, "127.0.0.1:" + socket.getLocalPort());
    }

    public int port() {
        return socket.getLocalPort();
    }

    /** Starts the accept loop on a daemon thread. */
    public static StandinServer start() throws IOException {
        int port = Integer.getInteger("standin.port", 18080);
        File data = new File(System.getProperty("standin.data", "stubs/data"));
        StandinServer server = new StandinServer(port, data);
        Thread t = new Thread(server, "standin-accept");
        t.setDaemon(true);
        t.start();
        System.out.println("standin: serving " + data + " on 127.0.0.1:" + server.port());
        return server;
    }

    public static void main(String[] args) throws Exception {
        start();
        Thread.currentThread().join();
    }

    public void run() {
        while (true) {
            try {
                final Socket s = socket.accept();
                Thread t = new Thread(() -> serve(s), "standin-conn");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket s) {
        try (Socket sock = s) {
            sock.setSoTimeout(30000);
            InputStream in = new BufferedInputStream(sock.getInputStream());
            String requestLine = line(in);
            if (requestLine == null || requestLine.isEmpty()) return;
            Map<String, String> headers = new HashMap<>();
            for (String h = line(in); h != null && !h.isEmpty(); h = line(in)) {
                int c = h.indexOf(':');
                if (c > 0) headers.put(h.substring(0, c).trim().toLowerCase(), h.substring(c + 1).trim());
            }
            String[] parts = requestLine.split(" ");
            String target = parts.length > 1 ? parts[1] : "/";
            int length = headers.containsKey("content-length") ? Integer.parseInt(headers.get("content-length")) : 0;
            byte[] body = new DataInputStream(in).readNBytes(length);
            OutputStream out = sock.getOutputStream();
            if (target.contains(GATEWAY_PATH)) {
                // A CMWAP gateway hands the page on as WBXML; a straight request gets WML.
                boolean wap = headers.containsKey("x-online-host") || target.contains("10.0.0.172");
                respond(out, 200, wap ? "application/vnd.wap.wmlc" : "text/vnd.wap.wml", gateway(body, wap));
                return;
            }
            byte[] reply = packet(body);
            if (reply == null) respond(out, 400, "text/plain", "bad packet".getBytes(StandardCharsets.UTF_8));
            else respond(out, 200, "application/octet-stream", reply);
        } catch (Exception e) {
            System.err.println("standin: " + e);
        }
    }

    /** Header, then the body; answers with the reply header and the handler's body. */
    private byte[] packet(byte[] request) throws IOException {
        if (request.length < 12) return null;
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(request));
        int magic = in.readShort();
        int clientId = in.readInt();
        int command = in.readShort();
        int length = in.readInt();
        if (magic != MAGIC || length != request.length - 12) return null;
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(body);
        if (Boolean.getBoolean("standin.log")) System.out.println("standin: command " + command + ", " + length + " bytes");
        if (!handlers.handle(command, in, out)) {
            System.err.println("standin: no handler for command " + command);
            return null;
        }
        out.flush();
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        DataOutputStream r = new DataOutputStream(reply);
        r.writeShort(MAGIC);
        r.writeInt(clientId);
        r.writeShort(command + 1);
        r.writeInt(body.size());
        body.writeTo(r);
        return reply.toByteArray();
    }

    /**
     * The payment gateway refuses every card: the page names the order and the amount it was
     * asked for. WML carries the message between "<p>" and "<br/>"; the WBXML form carries it
     * as an inline string (0x03 ... 0x00) followed by the <br/> token 0x26.
     */
    static byte[] gateway(byte[] form, boolean wbxml) throws IOException {
        Map<String, String> f = new HashMap<>();
        for (String pair : new String(form, StandardCharsets.UTF_8).split("&")) {
            int e = pair.indexOf('=');
            if (e <= 0) continue;
            String value = pair.substring(e + 1);
            // The client posts its values unencoded; a stray '%' is kept as it came.
            try { value = URLDecoder.decode(value, "UTF-8"); } catch (IllegalArgumentException ignored) { }
            f.put(pair.substring(0, e), value);
        }
        String amount = f.getOrDefault("orderAmount", "0");
        int fen = amount.matches("\\d+") ? Integer.parseInt(amount) : 0;
        String card = f.getOrDefault("cardNumber", "");
        String msg = "支付失败：订单" + f.getOrDefault("orderId", "") + "（" + fen / 100 + "元）未能完成，"
                + (card.isEmpty() ? "未填写卡号" : "卡号" + card + "或密码无效") + "，本次未扣款。";
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        if (wbxml) {
            // WBXML 1.2, WML 1.3 public id, UTF-8, no string table; <wml><card><p>msg<br/></p></card></wml>
            b.write(new byte[] { 0x02, 0x0A, 0x6A, 0x00, 0x7F, 0x67, 0x60 });
            b.write(0x03);
            b.write(msg.getBytes(StandardCharsets.UTF_8));
            b.write(0x00);
            b.write(new byte[] { 0x26, 0x01, 0x01, 0x01 });
        } else {
            String page = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<wml><card id=\"pay\" title=\"支付结果\"><p>"
                    + msg + "<br/></p></card></wml>";
            b.write(page.getBytes(StandardCharsets.UTF_8));
        }
        return b.toByteArray();
    }

    private static void respond(OutputStream out, int status, String type, byte[] body) throws IOException {
        String head = "HTTP/1.1 " + status + (status == 200 ? " OK" : " Bad Request") + "\r\nContent-Type: " + type
                + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n";
        out.write(head.getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }

    private static String line(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) != -1 && c != '\n') if (c != '\r') sb.append((char) c);
        return c == -1 && sb.length() == 0 ? null : sb.toString();
    }
}
