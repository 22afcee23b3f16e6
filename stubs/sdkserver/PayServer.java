// Stand-in for the SDK's pay server (pay.cyvarel.example:8702): keeps the orders it is sent; it
// takes no payment, so its pay page always leaves an order unpaid.
package sdkserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PayServer extends StandInServer {
    public static final int PORT = 8702;
    static final String BASE = "http://pay.cyvarel.example:" + PORT;

    private final Map<String, Map<String, String>> orders = new ConcurrentHashMap<>();

    public PayServer() throws IOException {
        super(PORT);
    }

    @Override
    void serve(HttpExchange ex, String path) throws IOException {
        Map<String, String> p = params(ex);
        Map<String, String> order = p.get("order_no") == null ? null : orders.get(p.get("order_no"));
        switch (path) {
            case "/pay/order":
                if (p.get("order_no") == null || p.get("amount") == null) {
                    answer(ex, "2000", "order_no and amount are required", null);
                } else if (order != null) {
                    answer(ex, "2001", "order " + p.get("order_no") + " exists", null);
                } else {
                    p.put("trade_status", "UNPAID");
                    orders.put(p.get("order_no"), p);
                    answer(ex, "0", null, json("order_no", p.get("order_no"), "approve_url",
                            BASE + "/pay/approve?order_no=" + URLEncoder.encode(p.get("order_no"), StandardCharsets.UTF_8)));
                }
                return;
            case "/pay/approve":
                if (order == null) {
                    send(ex, 404, "text/html", "<html><body>No such order.</body></html>");
                } else {
                    send(ex, 200, "text/html", "<html><body><h1>" + order.get("subject")
                            + "</h1><p>Payment is not available: the order stays unpaid.</p></body></html>");
                }
                return;
            case "/pay/return":
                send(ex, 200, "text/html", "<html><body>Payment complete.</body></html>");
                return;
            case "/pay/query":
                if (order == null) {
                    answer(ex, "2002", "order not found", null);
                } else {
                    answer(ex, "0", null, json("order_no", order.get("order_no"), "trade_status",
                            order.get("trade_status"), "amount", order.get("amount"), "currency", order.get("currency")));
                }
                return;
            default:
                send(ex, 404, "text/plain", "not found");
        }
    }
}
