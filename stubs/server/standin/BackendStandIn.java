// Stand-in for the app's backend server (the REST API under Backend.baseURL): a small HTTP server
// on 127.0.0.1 with a free port. Its state is held in memory, seeded from stubs/server/backend.json,
// and changed by the requests. Every answer is JSON (or none, a 204); a path with no route
// answers 404. Compiled with the tests and the start harness only, not into the app.
//
// State kept in `data` (the objects as the app reads them, plus the stand-in's own keys, which
// answers leave out):
// - customers: id, email, password, authentication_token, urban_airship_alias (device_token).
// - merchant_profiles: merchants with their services; "city" (matched by searches) and "week"
//   (7 lists of "HH:mm-HH:mm", Monday first); wizard URLs are stored as paths on this server.
// - appointments: without merchant_profile, but with customer_id, merchant_profile_id and
//   "minutes" (length, default 60, for the ics text); attachment urls as paths on this server.
// - uploads: images for GET /attachments/{id} (WizardStandIn), base64, seeded for attachments.
// - feedbacks: id, customer_id, merchant_profile_id, state requested|given|ignored, positive,
//   comment.
// - events: the app's events plus id and customer_id.
// In the data file an appointment's "in_days"/"at" and an event's "minutes_ago" stand for
// datetime and created_at relative to the start.
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Loads the seed JSON into one mutable tree, turns its relative seed times into absolute ones,
 * registers the routes and starts an HttpServer whose single "/" context hands every exchange to
 * dispatch. dispatch takes one exchange at a time, lets answer pick the first route whose method
 * and path pattern match, and writes the Reply as JSON with its extra headers. Routes wrapped by
 * withCustomer first map the Authorization token to a customer object, and their handlers filter
 * the state arrays by customer_id. Handlers change stored objects in place and answer with deep
 * copies that leave out the internal keys.
 */
public class BackendStandIn {
    /** The data file, relative to the project folder (Maven's working directory). */
    public static final File DATA = new File("stubs/server/backend.json");
    /**
     * Shared by every handler and by the nested Request; error and wrap build their bodies with it
     * too.
     */
    static final ObjectMapper JSON = new ObjectMapper();

    /** The server's state: the data file's content, changed by the requests. */
    public final ObjectNode data;
    /**
     * Tried in registration order, and the first route whose method and pattern match wins.
     */
    private final List<Route> routes = new ArrayList<>();
    private final HttpServer server;

    public BackendStandIn() throws IOException {
        // The cast needs the file's top level to be a JSON object; the constructor fails
        // otherwise.
        data = (ObjectNode) JSON.readTree(DATA);
        // Must come before any request is served, because answers parse datetime and created_at.
        // It needs each seeded appointment's and event's merchant to exist and to have a
        // time_zone.
        placeSeedTimes();
        route("POST", "/me", this::createCustomer);
        route("POST", "/me/authenticate", this::authenticate);
        // Registered before "/merchant_profiles/{id}" because "{id}" matches any one segment: in
        // the other order, GET /merchant_profiles/search would reach merchantProfile with id
        // "search" and answer 401 or 404.
        route("GET", "/merchant_profiles/search", this::search);
        // Only /me, /me/authenticate, search and open work without a token; each withCustomer
        // route answers 401 when the token names no customer.
        route("GET", "/merchant_profiles/{id}", withCustomer(this::merchantProfile));
        route("GET", "/merchant_profiles/{id}/open", this::open);
        route("GET", "/merchant_profiles/{id}/feedbacks", withCustomer(this::merchantFeedbacks));
        route("GET", "/merchant_profiles/{id}/events", withCustomer(this::events));
        route("POST", "/merchant_profiles/{id}/events", withCustomer(this::createEvent));
        route("GET", "/feedbacks/requested", withCustomer(this::requestedFeedbacks));
        route("POST", "/feedbacks/{id}/give", withCustomer(this::giveFeedback));
        route("POST", "/feedbacks/{id}/ignore", withCustomer(this::ignoreFeedback));
        route("GET", "/appointments", withCustomer(this::appointments));
        route("GET", "/appointments/{id}", withCustomer(this::appointment));
        route("POST", "/appointments/{id}/accept", withCustomer(this::acceptAppointment));
        route("POST", "/appointments/{id}/cancel", withCustomer(this::cancelAppointment));
        route("GET", "/event_threads", withCustomer(this::eventThreads));

        // Port 0 makes the system pick a free port, which baseUrl reads back; a backlog of 0 means
        // the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // One context for every path, so all routing, including the 404 for unknown paths, happens
        // in dispatch.
        server.createContext("/", this::dispatch);
        new WizardStandIn(this, server);
        // No executor is set, so the server's default one runs the handlers; dispatch is
        // synchronized in any case.
        server.start();
    }

    /** The base URL to give the app (its URL builders add "/path"). */
    public String baseUrl() {
        InetSocketAddress address = server.getAddress();
        return "http://" + address.getAddress().getHostAddress() + ":" + address.getPort();
    }

    public void stop() {
        // A delay of 0 stops at once, without waiting for exchanges still running.
        server.stop(0);
    }

    // POST /me {"device_token": ...}: the customer of this device, made on its first request, so a
    // retried request answers the same customer.
    private Reply createCustomer(Request request) throws IOException {
        // asText(null) gives null for both a missing and a JSON-null device_token, so either one
        // answers 422.
        String deviceToken = request.json().path("device_token").asText(null);
        if (deviceToken == null) {
            return error(422, "device_token missing");
        }
        ObjectNode customer = find("customers", "device_token", deviceToken);
        if (customer == null) {
            // The id counts the customers so far: with three stored, the new one is "c4" with
            // alias "customer-c4".
            String id = "c" + (data.withArray("customers").size() + 1);
            // A customer made here has no email or password, so authenticate can never find it; it
            // is reachable only through its token.
            customer = data.withArray("customers").addObject()
                    .put("id", id)
                    .put("device_token", deviceToken)
                    .put("authentication_token", UUID.randomUUID().toString())
                    .put("urban_airship_alias", "customer-" + id);
        }
        ObjectNode answer = JSON.createObjectNode();
        // The copy keeps the password in the stored customer while without() drops it from the
        // answer.
        answer.set("customer", customer.deepCopy().without("password"));
        return new Reply(200, answer);
    }

    // POST /me/authenticate {"email", "password"}: that customer, or 401.
    private Reply authenticate(Request request) throws IOException {
        JsonNode login = request.json();
        String email = login.path("email").asText("");
        for (JsonNode customer : data.withArray("customers")) {
            // Only customers with a non-null password can log in. The email compares ignoring
            // case, the password exactly, and a request without a password gives null, which
            // equals no stored password.
            if (customer.hasNonNull("password") && email.equalsIgnoreCase(customer.path("email").asText())
                    && customer.get("password").asText().equals(login.path("password").asText(null))) {
                return wrap("customer", ((ObjectNode) customer).deepCopy().without("password"));
            }
        }
        return error(401, "wrong e-mail or password");
    }

    // GET /merchant_profiles/search?location=<address or lat,lng>[&term=]&page=&per_page=
    private Reply search(Request request) {
        // Without a location the search runs as a text search for "muenchen".
        String location = request.query.getOrDefault("location", "muenchen");
        // An empty term filters nothing; otherwise it is normalized once here and compared with
        // normalized texts in matchesTerm.
        String term = normalize(request.query.getOrDefault("term", ""));
        // "48.1, 11.5" matches as coordinates. The class [\d.]+ also takes "1.2.3", which
        // parseDouble then rejects, and dispatch answers that with 500.
        Matcher point = Pattern.compile("\\s*(-?[\\d.]+)\\s*,\\s*(-?[\\d.]+)\\s*").matcher(location);
        boolean near = point.matches();
        List<ObjectNode> found = new ArrayList<>();
        for (JsonNode merchant : data.withArray("merchant_profiles")) {
            if (!term.isEmpty() && !matchesTerm(merchant, term)) {
                continue;
            }
            ObjectNode answer = merchantAnswer(merchant);
            if (near) {
                double km = distanceKm(Double.parseDouble(point.group(1)), Double.parseDouble(point.group(2)),
                        merchant.path("latitude").asDouble(), merchant.path("longitude").asDouble());
                // Rounded to two decimals: 3.14159 km gives 314.159, rounded 314, shown as 3.14.
                answer.put("distance_from_last_search", Math.round(km * 100) / 100.0);
            } else if (!normalize(location).contains(normalize(merchant.path("city").asText()))
                    && !normalize(merchant.path("address").asText()).contains(normalize(location))) {
                continue;
            }
            found.add(answer);
        }
        if (near) {
            // Only a coordinate search is sorted, nearest first; a text search keeps the data
            // file's order.
            found.sort(Comparator.comparingDouble(m -> m.get("distance_from_last_search").asDouble()));
        }
        return new Reply(200, page(request, "merchant_profiles", found));
    }

    private static boolean matchesTerm(JsonNode merchant, String term) {
        List<String> texts = new ArrayList<>();
        texts.add(merchant.path("name").asText());
        merchant.path("category_names").forEach(name -> texts.add(name.asText()));
        for (JsonNode service : merchant.path("services")) {
            texts.add(service.path("name").asText());
            texts.add(service.path("category_name").asText());
        }
        // Substring match after normalizing, so the term "friseur" finds a service named
        // "Friseursalon".
        return texts.stream().anyMatch(text -> normalize(text).contains(term));
    }

    /**
     * Haversine distance on a sphere of radius 6371 km; two equal points give a = 0 and so 0 km.
     */
    private static double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    // GET /merchant_profiles/{id}
    private Reply merchantProfile(Request request, ObjectNode customer) {
        ObjectNode merchant = find("merchant_profiles", "id", request.params.get("id"));
        return merchant == null ? error(404, "no such merchant") : wrap("merchant_profile", merchantAnswer(merchant));
    }

    // GET /merchant_profiles/{id}/open: {"open":{...}} only, Expires = the next change of open_then
    private Reply open(Request request) {
        ObjectNode merchant = find("merchant_profiles", "id", request.params.get("id"));
        if (merchant == null) {
            return error(404, "no such merchant");
        }
        JsonNode week = merchant.path("week");
        // The merchant's time_zone sets both the "at" text and which weekday and clock time isOpen
        // checks; seconds are truncated so "at" shows no fraction.
        ZonedDateTime now = ZonedDateTime.now(ZoneId.of(merchant.path("time_zone").asText())).truncatedTo(ChronoUnit.SECONDS);
        boolean openNow = isOpen(week, now);
        // the first opening or closing time ahead at which the state turns; none in a week: a day
        ZonedDateTime until = now.plusDays(1);
        ahead:
        for (int day = 0; day <= 7; day++) {
            LocalDate date = now.toLocalDate().plusDays(day);
            List<ZonedDateTime> times = new ArrayList<>();
            for (JsonNode range : week.path(date.getDayOfWeek().getValue() - 1)) {
                for (String time : range.asText().split("-")) {
                    // Both ends of each range become candidate times, e.g. "09:00-12:00" gives
                    // 09:00 and 12:00 of that date.
                    times.add(ZonedDateTime.of(date, LocalTime.parse(time.trim()), now.getZone()));
                }
            }
            // A null comparator sorts by natural order, which for ZonedDateTime is by instant
            // first.
            times.sort(null);
            for (ZonedDateTime time : times) {
                // A candidate is taken only if the state after it differs. Monday 10:00 with
                // "09:00-12:00","12:00-14:00" skips 12:00, where the shop is still open, and
                // returns 14:00.
                if (time.isAfter(now) && isOpen(week, time) != openNow) {
                    until = time;
                    break ahead;
                }
            }
        }
        // Monday first, matching week's index order and isOpen's getValue() - 1.
        String[] days = {"Mo", "Di", "Mi", "Do", "Fr", "Sa", "So"};
        ObjectNode open = JSON.createObjectNode()
                .put("merchant_profile_id", merchant.get("id").asText())
                .put("open_then", openNow)
                .put("at", now.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME));
        ArrayNode hours = open.putArray("hours");
        for (int day = 0; day < 7; day++) {
            ArrayNode ranges = hours.addObject().put("day", days[day]).putArray("hours");
            // "09:00-12:00" is shown as "09:00 - 12:00"; a day without ranges gets the single
            // entry "geschlossen".
            week.path(day).forEach(range -> ranges.add(range.asText().replace("-", " - ")));
            if (ranges.isEmpty()) {
                ranges.add("geschlossen");
            }
        }
        Reply reply = new Reply(200, JSON.createObjectNode().set("open", open));
        // HTTP date format in GMT; Locale.US keeps the day and month names in English whatever the
        // default locale is.
        reply.headers.put("Expires", DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US)
                .format(until.withZoneSameInstant(ZoneOffset.UTC)));
        return reply;
    }

    private static boolean isOpen(JsonNode week, ZonedDateTime time) {
        LocalTime clock = time.toLocalTime();
        for (JsonNode range : week.path(time.getDayOfWeek().getValue() - 1)) {
            String[] fromTo = range.asText().split("-");
            // The start is inclusive and the end exclusive: with "09:00-12:00", 09:00 is open and
            // 12:00 is closed.
            if (!clock.isBefore(LocalTime.parse(fromTo[0].trim())) && clock.isBefore(LocalTime.parse(fromTo[1].trim()))) {
                return true;
            }
        }
        return false;
    }

    // GET /merchant_profiles/{id}/feedbacks?per_page=: the customer's feedbacks for the merchant,
    // open ones first; none for an id that is no merchant (the app sends Google place ids too)
    private Reply merchantFeedbacks(Request request, ObjectNode customer) {
        List<ObjectNode> feedbacks = new ArrayList<>();
        for (ObjectNode feedback : owned("feedbacks", customer)) {
            // An id that is no merchant simply matches nothing, giving an empty page rather than a
            // 404.
            if (feedback.path("merchant_profile_id").asText().equals(request.params.get("id"))) {
                feedbacks.add(feedback);
            }
        }
        // The key is false for "requested", and false sorts first; List.sort is stable, so each
        // group keeps the data order.
        feedbacks.sort(Comparator.comparing(feedback -> !"requested".equals(feedback.path("state").asText())));
        List<ObjectNode> answers = new ArrayList<>();
        feedbacks.forEach(feedback -> answers.add(feedbackAnswer(feedback)));
        return new Reply(200, page(request, "feedbacks", answers));
    }

    // GET /feedbacks/requested: the customer's feedbacks still open
    private Reply requestedFeedbacks(Request request, ObjectNode customer) {
        ObjectNode answer = JSON.createObjectNode();
        ArrayNode feedbacks = answer.putArray("feedbacks");
        for (ObjectNode feedback : owned("feedbacks", customer)) {
            if ("requested".equals(feedback.path("state").asText())) {
                feedbacks.add(feedbackAnswer(feedback));
            }
        }
        return new Reply(200, answer);
    }

    // POST /feedbacks/{id}/give {"positive":"true"|"false","comment":...}; a repeated one keeps
    // the first
    private Reply giveFeedback(Request request, ObjectNode customer) throws IOException {
        // A feedback of another customer is not found either, so it gets the same 404 as an
        // unknown id.
        ObjectNode feedback = ownedById("feedbacks", customer, request.params.get("id"));
        if (feedback == null) {
            return error(404, "no such feedback");
        }
        // Only a requested feedback takes the body. Jackson's asBoolean reads the text "true" as
        // true, and a missing comment is stored as null, which feedbackAnswer then leaves out.
        if ("requested".equals(feedback.path("state").asText())) {
            JsonNode body = request.json();
            feedback.put("state", "given").put("positive", body.path("positive").asBoolean());
            feedback.put("comment", body.path("comment").asText(null));
        } else if (!"given".equals(feedback.path("state").asText())) {
            return error(422, "feedback was ignored");
        }
        return wrap("feedback", feedbackAnswer(feedback));
    }

    // POST /feedbacks/{id}/ignore: 204, no body (the app reads the answer as a String, which
    // Jackson can't make of an object)
    private Reply ignoreFeedback(Request request, ObjectNode customer) {
        ObjectNode feedback = ownedById("feedbacks", customer, request.params.get("id"));
        if (feedback == null) {
            return error(404, "no such feedback");
        }
        // requested becomes ignored, and ignoring again answers 204 once more, but a given
        // feedback is refused.
        if ("requested".equals(feedback.path("state").asText())) {
            feedback.put("state", "ignored");
        } else if (!"ignored".equals(feedback.path("state").asText())) {
            return error(422, "feedback was given");
        }
        // A null body makes dispatch send the status with no body and no Content-Type.
        return new Reply(204, null);
    }

    private ObjectNode feedbackAnswer(ObjectNode feedback) {
        ObjectNode answer = JSON.createObjectNode().put("id", feedback.get("id").asText());
        answer.set("merchant_profile", merchantAnswer(find("merchant_profiles", "id",
                feedback.path("merchant_profile_id").asText())));
        // A feedback without "positive", such as one still requested, reads as false.
        answer.put("positive", feedback.path("positive").asBoolean());
        if (feedback.hasNonNull("comment")) {
            answer.put("comment", feedback.get("comment").asText());
        }
        ArrayNode actions = answer.putArray("actions");
        // Only open feedbacks offer actions; given and ignored ones answer an empty array.
        if ("requested".equals(feedback.path("state").asText())) {
            actions.addObject().put("key", "give").put("label", "Bewerten");
            actions.addObject().put("key", "ignore").put("label", "Ausblenden");
        }
        return answer;
    }

    // GET /appointments?per_page=&page=: the customer's appointments by time
    private Reply appointments(Request request, ObjectNode customer) {
        List<ObjectNode> appointments = owned("appointments", customer);
        // Sorted by instant, so times with different offsets still order correctly.
        appointments.sort(Comparator.comparing(appointment -> OffsetDateTime.parse(appointment.path("datetime").asText())));
        List<ObjectNode> answers = new ArrayList<>();
        appointments.forEach(appointment -> answers.add(appointmentAnswer(appointment)));
        return new Reply(200, page(request, "appointments", answers));
    }

    // GET /appointments/{id}
    private Reply appointment(Request request, ObjectNode customer) {
        ObjectNode appointment = ownedById("appointments", customer, request.params.get("id"));
        return appointment == null ? error(404, "no such appointment") : wrap("appointment", appointmentAnswer(appointment));
    }

    // POST /appointments/{id}/accept: accepted, the accept action gone; again: the same answer
    private Reply acceptAppointment(Request request, ObjectNode customer) {
        return decide(request, customer, "accept", true);
    }

    // POST /appointments/{id}/cancel: declined, no actions left; again: the same answer
    private Reply cancelAppointment(Request request, ObjectNode customer) {
        return decide(request, customer, "cancel", false);
    }

    private Reply decide(Request request, ObjectNode customer, String action, boolean accepted) {
        ObjectNode appointment = ownedById("appointments", customer, request.params.get("id"));
        if (appointment == null) {
            return error(404, "no such appointment");
        }
        // A missing or non-boolean "accepted" never counts as decided, so the first accept or
        // cancel always checks the actions.
        JsonNode state = appointment.path("accepted");
        // Already in the asked state: nothing changes and the same answer is given again.
        if (!(state.isBoolean() && state.asBoolean() == accepted)) {
            ArrayNode actions = appointment.withArray("actions");
            ArrayNode left = JSON.createArrayNode();
            boolean allowed = false;
            for (JsonNode entry : actions) {
                if (action.equals(entry.path("key").asText())) {
                    allowed = true;
                } else if (accepted) {
                    left.add(entry);
                }
            }
            if (!allowed) {
                return error(422, "appointment can't be " + (accepted ? "accepted" : "cancelled"));
            }
            // Changes the stored appointment, so later GETs see the decision.
            appointment.put("accepted", accepted).put("action_required_by_customer", false);
            appointment.set("actions", left);
        }
        return wrap("appointment", appointmentAnswer(appointment));
    }

    /** The appointment as the app gets it: with its merchant and an ics text. */
    ObjectNode appointmentAnswer(ObjectNode appointment) {
        // Changes go to the copy only; the stored appointment keeps its internal keys and its
        // attachment paths.
        ObjectNode answer = appointment.deepCopy();
        answer.remove(List.of("customer_id", "merchant_profile_id", "minutes"));
        // A merchant_profile_id wins; without one, the id of an embedded merchant_profile is used.
        String merchantId = appointment.path("merchant_profile_id").asText(appointment.path("merchant_profile").path("id").asText());
        ObjectNode merchant = find("merchant_profiles", "id", merchantId);
        answer.set("merchant_profile", merchantAnswer(merchant));
        answer.path("attachments_info").forEach(attachment -> absolute((ObjectNode) attachment, "url"));
        // A stored ics is passed through, and one is built only when none is stored and a datetime
        // exists.
        if (!appointment.hasNonNull("ics") && appointment.hasNonNull("datetime")) {
            DateTimeFormatter ics = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss");
            ZonedDateTime start = OffsetDateTime.parse(appointment.get("datetime").asText())
                    .atZoneSameInstant(ZoneId.of(merchant.path("time_zone").asText()));
            // Lines end with CRLF as iCalendar requires; the trailing "" adds the final CRLF.
            answer.put("ics", String.join("\r\n", "BEGIN:VCALENDAR", "VERSION:2.0", "PRODID:-//standin//DE",
                    "BEGIN:VEVENT",
                    "DTSTART;TZID=" + start.getZone().getId() + ":" + start.format(ics),
                    "DTEND;TZID=" + start.getZone().getId() + ":" + start.plusMinutes(appointment.path("minutes").asInt(60)).format(ics),
                    "SUMMARY:" + appointment.path("headline").asText() + " – " + merchant.path("name").asText(),
                    "DESCRIPTION:" + appointment.path("subheadline").asText(),
                    "LOCATION:" + merchant.path("address").asText(),
                    "END:VEVENT", "END:VCALENDAR", ""));
        }
        return answer;
    }

    // GET /event_threads: per merchant the customer wrote with, its newest event; newest first
    private Reply eventThreads(Request request, ObjectNode customer) {
        Map<String, ObjectNode> last = new LinkedHashMap<>();
        for (ObjectNode event : owned("events", customer)) {
            // One entry per merchant, keeping the later created_at; on a tie the event seen first
            // in the data stays.
            last.merge(event.path("merchant_profile_id").asText(), event,
                    (a, b) -> createdAt(b).isAfter(createdAt(a)) ? b : a);
        }
        List<ObjectNode> newest = new ArrayList<>(last.values());
        // The threads sort by their last events' times, newest first, whatever the insertion order
        // was.
        newest.sort(Comparator.comparing(BackendStandIn::createdAt).reversed());
        ObjectNode answer = JSON.createObjectNode();
        ArrayNode threads = answer.putArray("event_threads");
        for (ObjectNode event : newest) {
            ObjectNode thread = threads.addObject();
            thread.set("merchant_profile", merchantAnswer(find("merchant_profiles", "id",
                    event.get("merchant_profile_id").asText())));
            thread.set("last_event", event.deepCopy().without("customer_id"));
        }
        return new Reply(200, answer);
    }

    // GET /merchant_profiles/{id}/events?per_page=: the thread newest first; the customer has
    // read it then
    private Reply events(Request request, ObjectNode customer) {
        String merchantId = request.params.get("id");
        // Unlike the feedbacks list, an unknown merchant answers 404 here.
        if (find("merchant_profiles", "id", merchantId) == null) {
            return error(404, "no such merchant");
        }
        List<ObjectNode> thread = new ArrayList<>();
        for (ObjectNode event : owned("events", customer)) {
            if (merchantId.equals(event.path("merchant_profile_id").asText())) {
                thread.add(event);
            }
        }
        thread.sort(Comparator.comparing(BackendStandIn::createdAt).reversed());
        List<ObjectNode> answers = new ArrayList<>();
        // The copies are taken before the marking below, so this answer still shows which events
        // were unread.
        thread.forEach(event -> answers.add(event.deepCopy().without("customer_id")));
        ObjectNode answer = page(request, "events", answers);
        // Marks the whole thread read, not only the page that was returned.
        thread.forEach(event -> event.put("read", true));
        return new Reply(200, answer);
    }

    // POST /merchant_profiles/{id}/events {Event}: the customer's message; a repeated one (same
    // content and created_at) is kept once
    private Reply createEvent(Request request, ObjectNode customer) throws IOException {
        ObjectNode merchant = find("merchant_profiles", "id", request.params.get("id"));
        if (merchant == null) {
            return error(404, "no such merchant");
        }
        JsonNode body = request.json();
        if (body.path("content").asText("").isBlank()) {
            return error(422, "content missing");
        }
        JsonNode sent = body.path("created_at");
        // Epoch milliseconds are placed in the merchant's zone, ISO text keeps its own offset, and
        // anything else takes the current time in the system's default zone.
        ZonedDateTime createdAt = sent.isNumber()
                ? ZonedDateTime.ofInstant(java.time.Instant.ofEpochMilli(sent.asLong()), ZoneId.of(merchant.path("time_zone").asText()))
                : sent.isTextual() ? OffsetDateTime.parse(sent.asText()).toZonedDateTime() : ZonedDateTime.now();
        String when = createdAt.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
        // isEqual compares instants, so a retry that gives the same moment with another offset,
        // e.g. "Z" against "+01:00", counts as the same message and returns the stored one.
        for (ObjectNode event : owned("events", customer)) {
            if (event.path("merchant_profile_id").asText().equals(merchant.get("id").asText())
                    && event.path("content").asText().equals(body.get("content").asText())
                    && createdAt(event).isEqual(createdAt.toOffsetDateTime())) {
                return wrap("event", event.deepCopy().without("customer_id"));
            }
        }
        // Counts all events, e.g. 12 stored makes "e13".
        String id = "e" + (data.withArray("events").size() + 1);
        ObjectNode event = data.withArray("events").addObject()
                .put("id", id)
                .put("customer_id", customer.get("id").asText())
                .put("merchant_profile_id", merchant.get("id").asText())
                .put("content", body.get("content").asText())
                .put("created_at", when)
                .put("sent_by_customer", true)
                .put("type_is_message", body.path("type_is_message").asBoolean(true))
                .put("read", true);
        return wrap("event", event.deepCopy().without("customer_id"));
    }

    private static OffsetDateTime createdAt(JsonNode event) {
        return OffsetDateTime.parse(event.path("created_at").asText());
    }

    /** The merchant as the app gets it: wizard paths made URLs of this server, own keys left out. */
    ObjectNode merchantAnswer(JsonNode merchant) {
        ObjectNode answer = ((ObjectNode) merchant).deepCopy();
        // city and week serve only searches and open, so they are left out of every merchant
        // answer.
        answer.remove(List.of("city", "week"));
        absolute(answer, "appointment_wizard_url");
        answer.path("services").forEach(service -> absolute((ObjectNode) service, "appointment_wizard_url"));
        return answer;
    }

    private void absolute(ObjectNode node, String key) {
        String path = node.path(key).asText("");
        // Only stored paths are prefixed; full URLs and missing values stay as they are.
        if (path.startsWith("/")) {
            // baseUrl is asked on each call, so answers carry the port the server actually got.
            node.put(key, baseUrl() + path);
        }
    }

    /** The objects of the state's array that belong to the customer. */
    List<ObjectNode> owned(String array, ObjectNode customer) {
        // The stored objects themselves, not copies, so callers such as decide and giveFeedback
        // change the state through them.
        List<ObjectNode> owned = new ArrayList<>();
        for (JsonNode node : data.withArray(array)) {
            if (customer.get("id").asText().equals(node.path("customer_id").asText())) {
                owned.add((ObjectNode) node);
            }
        }
        return owned;
    }

    private ObjectNode ownedById(String array, ObjectNode customer, String id) {
        for (ObjectNode node : owned(array, customer)) {
            if (id.equals(node.path("id").asText())) {
                return node;
            }
        }
        return null;
    }

    /** {key: a page of the items, "meta": ...} by the query's page (from 1) and per_page (0: all). */
    private static ObjectNode page(Request request, String key, List<ObjectNode> items) {
        // A page below 1 or not a number becomes 1.
        int page = Math.max(1, intParam(request, "page", 1));
        int perPage = intParam(request, "per_page", 20);
        // per_page 0 or less means everything on one page; max(…, 1) keeps size above 0 for the
        // division below even with no items.
        int size = perPage > 0 ? perPage : Math.max(items.size(), 1);
        // 45 items, per_page 20, page 3: from 40, items 40 to 44, total_pages (45 + 19) / 20 = 3;
        // page 4 starts at 45 and is empty.
        int from = Math.min((page - 1) * size, items.size());
        ObjectNode answer = JSON.createObjectNode();
        answer.putArray(key).addAll(items.subList(from, Math.min(from + size, items.size())));
        answer.putObject("meta").put("page", page).put("per_page", perPage).put("total_count", items.size())
                .put("total_pages", (items.size() + size - 1) / size);
        return answer;
    }

    private static int intParam(Request request, String name, int otherwise) {
        try {
            // A missing parameter becomes "", which fails to parse and so gives the default.
            return Integer.parseInt(request.query.getOrDefault(name, "").trim());
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    /** Lower case, umlauts spelled out: "München" and "muenchen" compare equal. */
    static String normalize(String text) {
        // "  München " gives "muenchen" and "Straße" gives "strasse"; search and matchesTerm
        // compare only such results.
        return text.toLowerCase(Locale.GERMAN).trim()
                .replace("ä", "ae").replace("ö", "oe").replace("ü", "ue").replace("ß", "ss");
    }

    private static Reply wrap(String key, JsonNode value) {
        return new Reply(200, JSON.createObjectNode().set(key, value));
    }

    /** Seed times relative to now: an appointment's in_days/at, an event's minutes_ago. */
    private void placeSeedTimes() {
        for (JsonNode node : data.withArray("appointments")) {
            ObjectNode appointment = (ObjectNode) node;
            if (appointment.has("in_days")) {
                // A seeded appointment whose merchant is missing makes find return null, and the
                // constructor fails here.
                ZoneId zone = ZoneId.of(find("merchant_profiles", "id", appointment.path("merchant_profile_id").asText())
                        .path("time_zone").asText());
                // Today's date in the merchant's zone plus in_days, at the local time "at":
                // in_days 2 and "14:30" give 14:30 two days ahead, with that zone's offset.
                ZonedDateTime time = ZonedDateTime.of(LocalDate.now(zone).plusDays(appointment.get("in_days").asInt()),
                        LocalTime.parse(appointment.path("at").asText()), zone);
                appointment.put("datetime", time.format(DateTimeFormatter.ISO_OFFSET_DATE_TIME));
                // The helper keys go, so the stored appointment looks like one the app created.
                appointment.remove(List.of("in_days", "at"));
            }
        }
        for (JsonNode node : data.withArray("events")) {
            ObjectNode event = (ObjectNode) node;
            if (event.has("minutes_ago")) {
                ZoneId zone = ZoneId.of(find("merchant_profiles", "id", event.path("merchant_profile_id").asText())
                        .path("time_zone").asText());
                // Truncated to seconds, like "at" in open, so the stored text has no fraction;
                // minutes_ago 30 gives half an hour before the start.
                event.put("created_at", ZonedDateTime.now(zone).truncatedTo(ChronoUnit.SECONDS)
                        .minusMinutes(event.get("minutes_ago").asInt()).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME));
                event.remove("minutes_ago");
            }
        }
    }

    /** The customer of the request's "Authorization: Token token=<t>", or null. */
    ObjectNode customer(Request request) {
        String authorization = request.headers.getFirst("Authorization");
        String prefix = "Token token=";
        // Any other scheme or a missing header gives null, which withCustomer answers with 401.
        if (authorization == null || !authorization.startsWith(prefix)) {
            return null;
        }
        // The token is trimmed and must equal a stored authentication_token exactly.
        return find("customers", "authentication_token", authorization.substring(prefix.length()).trim());
    }

    /** Answers a request of a known customer. */
    interface CustomerHandler {
        Reply handle(Request request, ObjectNode customer) throws IOException;
    }

    /** A handler that answers 401 unless the request's token names a customer. */
    Handler withCustomer(CustomerHandler handler) {
        return request -> {
            ObjectNode customer = customer(request);
            // The customer is looked up on every request, so a token works as soon as its customer
            // is stored.
            return customer == null ? error(401, "unknown token") : handler.handle(request, customer);
        };
    }

    /** The first object in the state's array whose key has this text value, or null. */
    ObjectNode find(String array, String key, String value) {
        for (JsonNode node : data.withArray(array)) {
            // asText(null) makes a missing key give null, which never equals the value; value
            // itself must be non-null.
            if (value.equals(node.path(key).asText(null))) {
                return (ObjectNode) node;
            }
        }
        return null;
    }

    // --- the router

    /** Answers a request that matched a route. */
    interface Handler {
        Reply handle(Request request) throws IOException;
    }

    static class Request {
        /** The path's "{name}" parts. */
        final Map<String, String> params;
        /** The query string's values, decoded ("+" stays "+"). */
        final Map<String, String> query;
        final Headers headers;
        final String body;

        Request(Map<String, String> params, Map<String, String> query, Headers headers, String body) {
            this.params = params;
            this.query = query;
            this.headers = headers;
            this.body = body;
        }

        JsonNode json() throws IOException {
            // An empty body becomes an empty object so handlers' path() calls give missing nodes;
            // a body that is not JSON throws, and dispatch answers 500.
            return body.isEmpty() ? JSON.createObjectNode() : JSON.readTree(body);
        }
    }

    static class Reply {
        final int status;
        /** Null: no body. */
        final JsonNode body;
        /** Headers besides Content-Type. */
        final Map<String, String> headers = new HashMap<>();

        Reply(int status, JsonNode body) {
            this.status = status;
            this.body = body;
        }
    }

    static Reply error(int status, String message) {
        // Every error body has the same shape: {"error": message}.
        return new Reply(status, JSON.createObjectNode().put("error", message));
    }

    private static class Route {
        final String method;
        final Pattern pattern;
        final List<String> names = new ArrayList<>();
        final Handler handler;

        Route(String method, String path, Handler handler) {
            this.method = method;
            this.handler = handler;
            // Each "{name}" becomes a ([^/]+) group and each literal part is quoted, so
            // "/feedbacks/{id}/give" matches "/feedbacks/f1/give" with id "f1", and names holds
            // the names in group order.
            Matcher name = Pattern.compile("\\{(\\w+)\\}").matcher(path);
            StringBuilder regex = new StringBuilder();
            int last = 0;
            while (name.find()) {
                regex.append(Pattern.quote(path.substring(last, name.start()))).append("([^/]+)");
                names.add(name.group(1));
                last = name.end();
            }
            this.pattern = Pattern.compile(regex.append(Pattern.quote(path.substring(last))).toString());
        }
    }

    /** Adds a route; a "{name}" part of the path matches one path segment. */
    void route(String method, String path, Handler handler) {
        routes.add(new Route(method, path, handler));
    }

    /**
     * Synchronized, so only one exchange runs at a time and handlers change data without further
     * locking.
     */
    private synchronized void dispatch(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            reply = answer(exchange);
        } catch (Exception e) {
            // Any failure, handler errors included, becomes a 500 whose error text is the
            // exception's toString.
            reply = error(500, e.toString());
        }
        // Must come before sendResponseHeaders, after which the response headers are fixed.
        reply.headers.forEach(exchange.getResponseHeaders()::set);
        if (reply.body == null) {
            // A length of -1 sends no body; close ends the exchange since no body stream is closed
            // here.
            exchange.sendResponseHeaders(reply.status, -1);
            exchange.close();
            return;
        }
        // Serialized first because sendResponseHeaders needs the length in bytes, not in
        // characters.
        byte[] body = JSON.writeValueAsBytes(reply.body);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(reply.status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private Reply answer(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        // "/a/b/" is "/a/b"
        if (path.length() > 1 && path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        for (Route route : routes) {
            Matcher match = route.pattern.matcher(path);
            // The method must match exactly; a path that fits only another method's route falls
            // through to the 404 below.
            if (route.method.equals(method) && match.matches()) {
                Map<String, String> params = new HashMap<>();
                for (int i = 0; i < route.names.size(); i++) {
                    params.put(route.names.get(i), match.group(i + 1));
                }
                String body;
                // The body is read only once a route matched, and decoded as UTF-8.
                try (InputStream in = exchange.getRequestBody()) {
                    body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
                // The raw query is used so query() can keep "+" and decode the rest itself.
                return route.handler.handle(new Request(params, query(exchange.getRequestURI().getRawQuery()),
                        exchange.getRequestHeaders(), body));
            }
        }
        return error(404, "no route for " + method + " " + path);
    }

    /** A raw query string's values, decoded; "+" is kept, not taken for a space. */
    static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            // Empty pairs are skipped, a key without "=" gets "", and a repeated key keeps its
            // last value: "term=a+b&page=2&page=3" gives term "a+b", page "3".
            for (String pair : raw.split("&")) {
                int equals = pair.indexOf('=');
                if (!pair.isEmpty()) {
                    query.put(decode(equals < 0 ? pair : pair.substring(0, equals)),
                            equals < 0 ? "" : decode(pair.substring(equals + 1)));
                }
            }
        }
        return query;
    }

    private static String decode(String text) {
        // Turning "+" into "%2B" first makes URLDecoder give back "+" rather than a space, while
        // "%20" still decodes to a space; a malformed escape throws and so ends in a 500.
        return URLDecoder.decode(text.replace("+", "%2B"), StandardCharsets.UTF_8);
    }
}
