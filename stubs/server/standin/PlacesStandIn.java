// Stand-in for the Google Places web service (maps.googleapis.com/maps/api/place/...), the two
// calls the app makes: autocomplete and details. A small HTTP server on 127.0.0.1 with a free
// port, answering from the places in stubs/server/places.json; the test and start harness
// (AppHost) routes the app's https://maps.googleapis.com URLs here. Compiled with the tests and
// the start harness only, not into the app.
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Map;
import java.util.function.Function;

public class PlacesStandIn {
    /** The data file, relative to the project folder (Maven's working directory). */
    public static final File DATA = new File("stubs/server/places.json");
    /** The places' zone, for opening_hours.open_now. */
    private static final ZoneId ZONE = ZoneId.of("Europe/Berlin");

    private final JsonNode places;
    private final HttpServer server;

    public PlacesStandIn() throws IOException {
        places = BackendStandIn.JSON.readTree(DATA).get("places");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/maps/api/place/autocomplete/json", exchange -> answer(exchange, this::autocomplete));
        server.createContext("/maps/api/place/details/json", exchange -> answer(exchange, this::details));
        server.start();
    }

    /** Where the harness sends https://maps.googleapis.com (the path stays). */
    public String baseUrl() {
        InetSocketAddress address = server.getAddress();
        return "http://" + address.getAddress().getHostAddress() + ":" + address.getPort();
    }

    public void stop() {
        server.stop(0);
    }

    // autocomplete/json?key=&input=[&types=]: places whose description holds the input
    private ObjectNode autocomplete(Map<String, String> query) {
        ObjectNode answer = BackendStandIn.JSON.createObjectNode();
        ArrayNode predictions = answer.putArray("predictions");
        String input = BackendStandIn.normalize(query.getOrDefault("input", ""));
        String type = query.get("types");
        for (JsonNode place : places) {
            boolean typed = type == null;
            for (JsonNode each : place.path("types")) {
                typed |= each.asText().equals(type);
            }
            if (typed && !input.isEmpty() && predictions.size() < 5
                    && BackendStandIn.normalize(place.get("description").asText()).contains(input)) {
                predictions.addObject()
                        .put("description", place.get("description").asText())
                        .put("place_id", place.get("place_id").asText())
                        .set("types", place.get("types"));
            }
        }
        return answer.put("status", input.isEmpty() ? "INVALID_REQUEST" : predictions.isEmpty() ? "ZERO_RESULTS" : "OK");
    }

    // details/json?key=&placeid=: name, address, location and, for a business, phone and opening hours
    private ObjectNode details(Map<String, String> query) {
        ObjectNode answer = BackendStandIn.JSON.createObjectNode();
        for (JsonNode place : places) {
            if (place.get("place_id").asText().equals(query.get("placeid"))) {
                ObjectNode result = answer.putObject("result");
                result.put("place_id", place.get("place_id").asText())
                        .put("name", place.get("name").asText())
                        .put("formatted_address", place.get("formatted_address").asText());
                result.set("geometry", place.get("geometry"));
                result.set("types", place.get("types"));
                if (place.has("formatted_phone_number")) {
                    result.put("formatted_phone_number", place.get("formatted_phone_number").asText());
                }
                if (place.has("periods")) {
                    ObjectNode hours = result.putObject("opening_hours").put("open_now", openNow(place.get("periods")));
                    hours.set("periods", place.get("periods"));
                }
                return answer.put("status", "OK");
            }
        }
        return answer.put("status", query.containsKey("placeid") ? "NOT_FOUND" : "INVALID_REQUEST");
    }

    /** Whether now lies in one of the periods (day 0 = Sunday, time "hhmm"; may pass midnight). */
    private static boolean openNow(JsonNode periods) {
        int week = 7 * 24 * 60;
        ZonedDateTime now = ZonedDateTime.now(ZONE);
        int minute = (now.getDayOfWeek().getValue() % 7) * 24 * 60 + now.getHour() * 60 + now.getMinute();
        for (JsonNode period : periods) {
            int open = minuteOfWeek(period.get("open"));
            int close = minuteOfWeek(period.get("close"));
            if (close <= open) {
                close += week;
            }
            if ((open <= minute && minute < close) || (open <= minute + week && minute + week < close)) {
                return true;
            }
        }
        return false;
    }

    private static int minuteOfWeek(JsonNode dayTime) {
        String time = dayTime.get("time").asText();
        return dayTime.get("day").asInt() * 24 * 60 + Integer.parseInt(time.substring(0, 2)) * 60
                + Integer.parseInt(time.substring(2));
    }

    // Like Google: always 200 and JSON; a request without key is denied.
    private void answer(HttpExchange exchange, Function<Map<String, String>, ObjectNode> handler) throws IOException {
        ObjectNode answer;
        Map<String, String> query = BackendStandIn.query(exchange.getRequestURI().getRawQuery());
        if (query.getOrDefault("key", "").isEmpty()) {
            answer = BackendStandIn.JSON.createObjectNode().put("status", "REQUEST_DENIED")
                    .put("error_message", "The provided API key is invalid.");
        } else {
            answer = handler.apply(query);
        }
        byte[] body = BackendStandIn.JSON.writeValueAsBytes(answer);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
