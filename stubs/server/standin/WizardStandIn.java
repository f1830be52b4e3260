// Stand-in for the booking part of the app's backend (api.md sections 6 and 7): the wizard from a
// merchant's or a service's wizard URL to a created appointment, the bookable dates worked out from
// the merchant's opening hours, and the upload of an image for the booking. It reads and changes
// BackendStandIn's data (merchants, appointments); its settings and wording are in
// stubs/server/wizard.json. Compiled with the tests and the start harness only.
//
// GET /merchant_profiles/{id}/wizard or /services/{id}/wizard starts it; each group is sent to
// /wizard/{id}/steps/{step} (POST form or GET query): service_id, datetime, who, attachments,
// reminder, then the summary's "book". completed_parameters carries the values chosen so far.
// GET /wizard/{id}/bookable_dates answers the free slots; POST /attachments?oid= takes an image,
// GET /attachments/{id} gives it back.
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.BackendStandIn.Reply;
import standin.BackendStandIn.Request;

class WizardStandIn {
    static final File DATA = new File("stubs/server/wizard.json");
    /** The wizard's steps in order; after the last one comes the summary, then "book". */
    private static final List<String> STEPS = Arrays.asList("service_id", "datetime", "who", "attachments", "reminder");
    private static final List<String> CUSTOMER = Arrays.asList(
            "customer[first_name]", "customer[last_name]", "customer[email]", "customer[phone]");
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx");
    private static final DateTimeFormatter SHOWN = DateTimeFormatter.ofPattern("EE, dd.MM.yyyy, HH:mm 'Uhr'", Locale.GERMANY);
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    private static final Pattern PHONE = Pattern.compile("\\+?[0-9][0-9 /()-]{4,}");
    private static final Pattern HOURS = Pattern.compile("(\\d{1,2}):(\\d{2})\\s*-\\s*(\\d{1,2}):(\\d{2})");

    private final BackendStandIn backend;
    private final JsonNode config;
    private final Map<String, Upload> uploads = new HashMap<>();
    /** Appointment per booked wizard token, so a repeated booking answers the same appointment. */
    private final Map<String, ObjectNode> booked = new HashMap<>();

    private static class Upload {
        final String merchantId, filename, type;
        final byte[] bytes;

        Upload(String merchantId, String filename, String type, byte[] bytes) {
            this.merchantId = merchantId;
            this.filename = filename;
            this.type = type;
            this.bytes = bytes;
        }
    }

    WizardStandIn(BackendStandIn backend, HttpServer server) throws IOException {
        this.backend = backend;
        config = BackendStandIn.JSON.readTree(DATA);
        backend.route("GET", "/merchant_profiles/{id}/wizard", backend.withCustomer(
                (request, customer) -> start(merchant(request.params.get("id")), null)));
        backend.route("GET", "/services/{id}/wizard", backend.withCustomer(this::startWithService));
        // a step comes as a POST form or a GET query (api.md 6.2); a form's "+" is a space
        backend.route("POST", "/wizard/{id}/steps/{step}", backend.withCustomer((request, customer) ->
                submit(request, customer, BackendStandIn.query(request.body.replace("+", "%20")))));
        backend.route("GET", "/wizard/{id}/steps/{step}", backend.withCustomer((request, customer) ->
                submit(request, customer, request.query)));
        backend.route("GET", "/wizard/{id}/bookable_dates", this::bookableDates);
        // the upload needs the raw body, which the router's requests don't keep
        server.createContext("/attachments", this::attachments);
        // images seeded in backend.json ("uploads"), attached to seeded appointments
        for (JsonNode seed : backend.data.withArray("uploads")) {
            uploads.put(seed.get("id").asText(), new Upload(seed.get("merchant_profile_id").asText(),
                    seed.get("filename").asText(), seed.get("type").asText(), Base64.getDecoder().decode(seed.get("base64").asText())));
        }
    }

    // --- wizard

    // GET /services/{id}/wizard: the wizard of the service's merchant, the service chosen
    private Reply startWithService(Request request, ObjectNode customer) {
        String serviceId = request.params.get("id");
        for (JsonNode merchant : backend.data.withArray("merchant_profiles")) {
            if (service(merchant, serviceId) != null) {
                return start(merchant, serviceId);
            }
        }
        return BackendStandIn.error(404, "no service " + serviceId);
    }

    // GET /merchant_profiles/{id}/wizard: the first step
    private Reply start(JsonNode merchant, String serviceId) {
        if (merchant == null) {
            return BackendStandIn.error(404, "no such merchant");
        }
        Map<String, String> chosen = new LinkedHashMap<>();
        if (serviceId == null) {
            return wizard(merchant, "service_id", chosen);
        }
        chosen.put("service_id", serviceId);
        return wizard(merchant, "datetime", chosen);
    }

    // POST|GET /wizard/{id}/steps/{step}: the step's values are checked and added to the token
    // (completed_parameters), then the next step follows; "book" makes the appointment
    private Reply submit(Request request, ObjectNode customer, Map<String, String> params) {
        JsonNode merchant = merchant(request.params.get("id"));
        String step = request.params.get("step");
        if (merchant == null) {
            return BackendStandIn.error(404, "no such merchant");
        }
        Map<String, String> chosen = decode(params.get("completed_parameters"));
        ObjectNode errors = BackendStandIn.JSON.createObjectNode();
        if (chosen == null) {
            addError(errors, "completed_parameters", "invalid");
            return invalid(errors);
        }
        switch (step) {
            case "service_id":
                takeServices(merchant, params.get("service_id"), chosen, errors);
                break;
            case "datetime":
                takeDatetime(merchant, params.get("datetime"), chosen, errors);
                break;
            case "who":
                for (String key : CUSTOMER) {
                    String value = params.getOrDefault(key, "").trim();
                    if (value.isEmpty()) {
                        addError(errors, key, "blank");
                    } else if ((key.equals("customer[email]") && !EMAIL.matcher(value).matches())
                            || (key.equals("customer[phone]") && !PHONE.matcher(value).matches())) {
                        addError(errors, key, "invalid");
                    }
                    chosen.put(key, value);
                }
                break;
            case "attachments":
                takeAttachments(merchant, params.get("customer_attachments"), chosen, errors);
                break;
            case "reminder":
                takeReminder(params.get("reminder"), chosen, errors);
                break;
            case "book":
                return book(merchant, chosen, params.get("completed_parameters"), customer);
            default:
                return BackendStandIn.error(404, "no step " + step);
        }
        if (errors.size() > 0) {
            return invalid(errors);
        }
        int next = STEPS.indexOf(step) + 1;
        return wizard(merchant, next < STEPS.size() ? STEPS.get(next) : null, chosen);
    }

    private void takeServices(JsonNode merchant, String value, Map<String, String> chosen, ObjectNode errors) {
        List<String> ids = list(value);
        if (ids == null) {
            addError(errors, "service_id", "invalid");
            return;
        }
        if (ids.isEmpty()) {
            addError(errors, "service_id", "blank");
            return;
        }
        for (String id : ids) {
            if (service(merchant, id) == null) {
                addError(errors, "service_id", "invalid");
                return;
            }
            for (String other : ids) {
                if (!other.equals(id) && !compatible(merchant, id, other)) {
                    addError(errors, "service_id", "incompatible");
                    return;
                }
            }
        }
        if (ids.size() > config.get("max_services_selected").asInt()) {
            addError(errors, "service_id", "too_many");
            return;
        }
        chosen.put("service_id", String.join(",", ids));
    }

    private void takeDatetime(JsonNode merchant, String value, Map<String, String> chosen, ObjectNode errors) {
        if (value == null || value.trim().isEmpty()) {
            addError(errors, "datetime", "blank");
            return;
        }
        ZonedDateTime time = parseTime(value, zone(merchant));
        if (time == null) {
            addError(errors, "datetime", "invalid");
        } else if (!bookable(merchant, chosen.get("service_id"), time)) {
            addError(errors, "datetime", "not_bookable");
        } else {
            chosen.put("datetime", ISO.format(time));
        }
    }

    private void takeAttachments(JsonNode merchant, String value, Map<String, String> chosen, ObjectNode errors) {
        List<String> ids = value == null ? new ArrayList<>() : list(value);
        if (ids == null) {
            addError(errors, "customer_attachments", "invalid");
            return;
        }
        for (String id : ids) {
            Upload upload = uploads.get(id);
            if (upload == null || !upload.merchantId.equals(merchant.get("id").asText())) {
                addError(errors, "customer_attachments", "invalid");
                return;
            }
        }
        chosen.remove("customer_attachments");
        if (!ids.isEmpty()) {
            chosen.put("customer_attachments", String.join(",", ids));
        }
    }

    private void takeReminder(String value, Map<String, String> chosen, ObjectNode errors) {
        value = value == null ? "" : value.trim();
        if (value.isEmpty()) {
            addError(errors, "reminder", "blank");
        } else if (reminderLabel(value) == null) {
            addError(errors, "reminder", "invalid");
        } else {
            chosen.put("reminder", value);
        }
    }

    /** The label of a listed reminder, or of a free number of minutes; null for anything else. */
    private String reminderLabel(String value) {
        for (JsonNode reminder : config.get("reminders")) {
            if (reminder.get("value").asText().equals(value) && !reminder.has("text")) {
                return reminder.get("label").asText();
            }
        }
        return value.matches("[1-9][0-9]{0,5}") ? value + " Minuten vorher" : null;
    }

    private Reply book(JsonNode merchant, Map<String, String> chosen, String token, ObjectNode customer) {
        if (booked.containsKey(token)) {
            return created(booked.get(token));
        }
        ObjectNode errors = BackendStandIn.JSON.createObjectNode();
        List<String> needed = new ArrayList<>(CUSTOMER);
        needed.addAll(Arrays.asList("service_id", "datetime", "reminder"));
        for (String key : needed) {
            if (!chosen.containsKey(key)) {
                addError(errors, key, "blank");
            }
        }
        ZonedDateTime start = errors.size() > 0 ? null : parseTime(chosen.get("datetime"), zone(merchant));
        if (start != null && !bookable(merchant, chosen.get("service_id"), start)) {
            addError(errors, "datetime", "not_bookable");
        }
        if (errors.size() > 0) {
            return invalid(errors);
        }
        ObjectNode appointment = appointment(merchant, chosen, start, customer.get("id").asText());
        backend.data.withArray("appointments").add(appointment);
        booked.put(token, appointment);
        return created(appointment);
    }

    /** The new appointment as the data keeps it (see BackendStandIn). */
    private ObjectNode appointment(JsonNode merchant, Map<String, String> chosen, ZonedDateTime start, String customerId) {
        List<String> names = new ArrayList<>();
        List<String> prices = new ArrayList<>();
        for (String id : chosen.get("service_id").split(",")) {
            names.add(service(merchant, id).path("name").asText());
            prices.add(service(merchant, id).path("price").asText());
        }
        int number = backend.data.withArray("appointments").size() + 1;
        while (backend.find("appointments", "id", "a" + number) != null) {
            number++;
        }
        ObjectNode appointment = BackendStandIn.JSON.createObjectNode()
                .put("id", "a" + number)
                .put("customer_id", customerId)
                .put("merchant_profile_id", merchant.get("id").asText())
                .put("datetime", ISO.format(start))
                .put("minutes", duration(merchant, chosen.get("service_id")))
                .put("headline", String.join(", ", names))
                .put("subheadline", SHOWN.format(start))
                .putNull("accepted")
                .put("action_required_by_customer", false);
        ArrayNode details = appointment.putArray("details");
        detail(details, "service", String.join(", ", names), 100);
        detail(details, "datetime", SHOWN.format(start), 100);
        detail(details, "customer", chosen.get("customer[first_name]") + " " + chosen.get("customer[last_name]"), 50);
        detail(details, "customer[email]", chosen.get("customer[email]"), 50);
        detail(details, "customer[phone]", chosen.get("customer[phone]"), 50);
        detail(details, "price", String.join(" + ", prices), 50);
        detail(details, "reminder", reminderLabel(chosen.get("reminder")), 10);
        ArrayNode attachments = appointment.putArray("attachments_info");
        for (String upload : chosen.getOrDefault("customer_attachments", "").split(",")) {
            if (!upload.isEmpty()) {
                attachments.addObject().put("attachment_label", label("attachment_label"))
                        .put("filename", uploads.get(upload).filename)
                        .put("url", backend.baseUrl() + "/attachments/" + upload);
            }
        }
        appointment.putArray("actions").addObject().put("key", "cancel").put("label", label("cancel"));
        return appointment;
    }

    private void detail(ArrayNode details, String key, String value, int importance) {
        details.addObject().put("key", key).put("label", label("detail:" + key)).put("value", value).put("importance", importance);
    }

    private Reply created(ObjectNode appointment) {
        ObjectNode answer = BackendStandIn.JSON.createObjectNode();
        ObjectNode wizard = answer.putObject("wizard");
        wizard.putArray("sections");
        wizard.putArray("next_input_groups");
        wizard.put("appointment_created", true);
        wizard.set("appointment", backend.appointmentAnswer(appointment));
        return new Reply(200, answer);
    }

    /** The wizard's answer with the group of this step, or, with none, the summary's booking target. */
    private Reply wizard(JsonNode merchant, String step, Map<String, String> chosen) {
        ObjectNode answer = BackendStandIn.JSON.createObjectNode();
        ObjectNode wizard = answer.putObject("wizard");
        wizard.set("sections", config.get("sections"));
        ArrayNode groups = wizard.putArray("next_input_groups");
        wizard.put("appointment_created", false);
        wizard.putNull("appointment");
        if (step != null) {
            groups.add(group(merchant, step, chosen));
            // the optional upload comes with the next group: the app passes a valid group that is
            // not the last one on (forceNext), and a lone upload group would need an upload
            if (step.equals("attachments")) {
                groups.add(group(merchant, "reminder", chosen));
            }
            wizard.putNull("submit_url").putNull("submit_method").putNull("submit_parameters");
        } else {
            wizard.put("submit_url", stepUrl(merchant, "book")).put("submit_method", "post");
            wizard.putObject("submit_parameters").put("completed_parameters", encode(chosen));
        }
        return new Reply(200, answer);
    }

    private ObjectNode group(JsonNode merchant, String step, Map<String, String> chosen) {
        ObjectNode group = BackendStandIn.JSON.createObjectNode();
        group.put("id", step).put("label", label(step));
        ArrayNode inputs = group.putArray("inputs");
        switch (step) {
            case "service_id": {
                ObjectNode select = input(inputs, "service_id", "service", true).putObject("service_select");
                select.put("multiple", true).put("horizontal", false)
                        .put("max_services_selected", config.get("max_services_selected").asInt());
                select.set("services", backend.merchantAnswer(merchant).get("services"));
                ObjectNode compatibility = select.putObject("service_compatibility");
                for (JsonNode service : merchant.withArray("services")) {
                    String id = service.get("id").asText();
                    ArrayNode with = compatibility.putArray(id);
                    for (JsonNode other : merchant.withArray("services")) {
                        if (compatible(merchant, id, other.get("id").asText())) {
                            with.add(other.get("id").asText());
                        }
                    }
                }
                break;
            }
            case "datetime":
                input(inputs, "datetime", "time", true).putObject("datetime_select")
                        .put("bookable_dates_url", backend.baseUrl() + "/wizard/" + merchant.get("id").asText() + "/bookable_dates")
                        .put("bookable_dates_method", "get")
                        .putObject("bookable_dates_parameters").put("service_id", chosen.get("service_id"));
                break;
            case "who":
                for (String key : CUSTOMER) {
                    String type = key.contains("email") ? "email" : key.contains("phone") ? "phone" : "name";
                    input(inputs, key, "customer", true).putObject("text")
                            .put("multiline", false).put("value_type", type);
                }
                break;
            case "attachments":
                input(inputs, "customer_attachments", "extras", false).putObject("file_upload")
                        .put("upload_url", backend.baseUrl() + "/attachments");
                break;
            default:
                input(inputs, "reminder", "extras", true).putObject("select").set("list", config.get("reminders"));
        }
        group.put("submit_url", stepUrl(merchant, step)).put("submit_method", "post");
        ObjectNode submit = group.putObject("submit_parameters");
        for (JsonNode input : inputs) {
            submit.put(input.get("parameter").asText(), "");
        }
        submit.put("completed_parameters", encode(chosen));
        return group;
    }

    private ObjectNode input(ArrayNode inputs, String parameter, String section, boolean required) {
        return inputs.addObject()
                .put("parameter", parameter)
                .putNull("value")
                .put("label", label(parameter))
                .put("placeholder", label(parameter))
                .put("required", required)
                .put("section_id", section)
                .putNull("submitURL")
                .putNull("submit_parameters");
    }

    private String stepUrl(JsonNode merchant, String step) {
        return backend.baseUrl() + "/wizard/" + merchant.get("id").asText() + "/steps/" + step;
    }

    private String label(String key) {
        return config.get("labels").path(key).asText(key);
    }

    private void addError(ObjectNode errors, String parameter, String code) {
        errors.putObject(parameter).put(code, config.get("messages").path(code).asText(code));
    }

    /** 400 with the field errors (api.md 6.2). */
    private static Reply invalid(ObjectNode errors) {
        ObjectNode answer = BackendStandIn.JSON.createObjectNode();
        answer.putObject("wizard").putObject("appointment").set("errors", errors);
        return new Reply(400, answer);
    }

    /** The token of the values chosen so far: URL-safe Base64 of a form string, so no braces. */
    private static String encode(Map<String, String> chosen) {
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> entry : chosen.entrySet()) {
            form.append(form.length() == 0 ? "" : "&")
                    .append(URLEncoder.encode(entry.getKey(), StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(entry.getValue(), StandardCharsets.UTF_8).replace("+", "%20"));
        }
        return Base64.getUrlEncoder().withoutPadding().encodeToString(form.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The values of a token; null if it is not one. */
    private static Map<String, String> decode(String token) {
        try {
            String form = new String(Base64.getUrlDecoder().decode(token == null ? "" : token.trim()), StandardCharsets.UTF_8);
            return BackendStandIn.query(form);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** The strings of a JSON array as the app sends service_id and customer_attachments; null if none. */
    private static List<String> list(String json) {
        List<String> values = new ArrayList<>();
        try {
            JsonNode array = BackendStandIn.JSON.readTree(json == null ? "" : json);
            if (array == null || !array.isArray()) {
                return null;
            }
            for (JsonNode value : array) {
                // an empty upload input arrives as [null]
                if (!value.isNull() && !value.asText().trim().isEmpty()) {
                    values.add(value.asText().trim());
                }
            }
        } catch (IOException e) {
            return null;
        }
        return values;
    }

    // --- merchants, services, slots

    private JsonNode merchant(String id) {
        return backend.find("merchant_profiles", "id", id);
    }

    private static JsonNode service(JsonNode merchant, String id) {
        for (JsonNode service : merchant.path("services")) {
            if (service.path("id").asText().equals(id)) {
                return service;
            }
        }
        return null;
    }

    /** Two services can be booked together when they belong to different categories. */
    private static boolean compatible(JsonNode merchant, String a, String b) {
        return !a.equals(b) && !service(merchant, a).path("category_name").asText()
                .equals(service(merchant, b).path("category_name").asText());
    }

    private static ZoneId zone(JsonNode merchant) {
        return ZoneId.of(merchant.path("time_zone").asText("Europe/Berlin"));
    }

    /** Minutes the chosen services ("s1,s2") take together. */
    private int duration(JsonNode merchant, String serviceIds) {
        int minutes = 0;
        for (String id : serviceIds.split(",")) {
            minutes += config.get("durations").path(id).asInt(config.get("default_duration_minutes").asInt());
        }
        return minutes;
    }

    /** An ISO time as the app sends it ("+01:00", "+0100", with or without millis), null if none. */
    private static ZonedDateTime parseTime(String value, ZoneId zone) {
        // a "+" may have come as a space through a query string
        String iso = value.trim().replace(' ', '+').replaceFirst("([+-]\\d{2})(\\d{2})$", "$1:$2");
        try {
            return OffsetDateTime.parse(iso).atZoneSameInstant(zone);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private boolean bookable(JsonNode merchant, String serviceIds, ZonedDateTime time) {
        if (serviceIds == null) {
            return false;
        }
        LocalDate day = time.toLocalDate();
        return slots(merchant, duration(merchant, serviceIds), day, day).stream()
                .anyMatch(slot -> slot.toInstant().equals(time.toInstant()));
    }

    /**
     * The free starts from "from" to "to" (days in the merchant's zone): every slot_minutes within
     * the opening hours where the services fit before closing, not in the past and not overlapping
     * a booked appointment of the merchant.
     */
    private List<ZonedDateTime> slots(JsonNode merchant, int minutes, LocalDate from, LocalDate to) {
        ZoneId zone = zone(merchant);
        int step = config.get("slot_minutes").asInt();
        List<ZonedDateTime[]> busy = busy(merchant.get("id").asText(), zone);
        ZonedDateTime now = ZonedDateTime.now(zone);
        List<ZonedDateTime> slots = new ArrayList<>();
        for (LocalDate day = from; !day.isAfter(to); day = day.plusDays(1)) {
            for (int[] range : hours(merchant, day.getDayOfWeek())) {
                for (int m = range[0]; m + minutes <= range[1]; m += step) {
                    ZonedDateTime start = ZonedDateTime.of(day, LocalTime.ofSecondOfDay(m * 60L), zone);
                    ZonedDateTime end = start.plusMinutes(minutes);
                    boolean free = start.isAfter(now);
                    for (ZonedDateTime[] taken : busy) {
                        free &= !(start.isBefore(taken[1]) && taken[0].isBefore(end));
                    }
                    if (free) {
                        slots.add(start);
                    }
                }
            }
        }
        return slots;
    }

    /** Start and end of the merchant's appointments that are not declined. */
    private List<ZonedDateTime[]> busy(String merchantId, ZoneId zone) {
        List<ZonedDateTime[]> busy = new ArrayList<>();
        for (JsonNode appointment : backend.data.withArray("appointments")) {
            ZonedDateTime start = parseTime(appointment.path("datetime").asText(""), zone);
            if (merchantId.equals(appointment.path("merchant_profile_id").asText()) && start != null
                    && appointment.path("accepted").asBoolean(true)) {
                busy.add(new ZonedDateTime[]{start, start.plusMinutes(appointment.path("minutes").asInt(60))});
            }
        }
        return busy;
    }

    /** The opening ranges (minutes of the day) of a weekday; none when closed. */
    private static List<int[]> hours(JsonNode merchant, DayOfWeek day) {
        List<int[]> ranges = new ArrayList<>();
        for (JsonNode text : merchant.path("week").path(day.getValue() - 1)) {
            Matcher range = HOURS.matcher(text.asText());
            while (range.find()) {
                ranges.add(new int[]{
                        Integer.parseInt(range.group(1)) * 60 + Integer.parseInt(range.group(2)),
                        Integer.parseInt(range.group(3)) * 60 + Integer.parseInt(range.group(4))});
            }
        }
        return ranges;
    }

    // GET /wizard/{id}/bookable_dates?service_id=s1,s2&compact=true&start_date=…&end_date=…: the
    // free slots of those days
    private Reply bookableDates(Request request) {
        JsonNode merchant = merchant(request.params.get("id"));
        Map<String, String> query = request.query;
        if (merchant == null) {
            return BackendStandIn.error(404, "no such merchant");
        }
        List<String> services = query.containsKey("service_id") ? Arrays.asList(query.get("service_id").split(",")) : null;
        LocalDate from, to;
        try {
            from = LocalDate.parse(query.get("start_date"));
            to = LocalDate.parse(query.get("end_date"));
        } catch (RuntimeException e) {
            return BackendStandIn.error(400, "start_date and end_date needed as YYYY-MM-DD");
        }
        if (services == null || services.stream().anyMatch(id -> service(merchant, id) == null)) {
            return BackendStandIn.error(400, "unknown service_id");
        }
        ArrayNode dates = BackendStandIn.JSON.createArrayNode();
        for (ZonedDateTime slot : slots(merchant, duration(merchant, query.get("service_id")), from, to)) {
            dates.add(ISO.format(slot));
        }
        ObjectNode answer = BackendStandIn.JSON.createObjectNode();
        answer.set("bookable_dates", dates);
        answer.putObject("meta").put("total_count", dates.size());
        return new Reply(200, answer);
    }

    // --- upload

    // multipart/form-data with the file in the part "attachment", for the merchant oid
    private Reply upload(String merchantId, String contentType, byte[] body) {
        ArrayNode answer = BackendStandIn.JSON.createArrayNode();
        if (merchantId == null || merchant(merchantId) == null) {
            answer.addObject().put("error_keys", "unknown_merchant");
            return new Reply(404, answer);
        }
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType == null ? "" : contentType);
        Map<String, String> headers = new HashMap<>();
        byte[] file = boundary.find() ? part(body, boundary.group(1), "attachment", headers) : null;
        if (file == null) {
            answer.addObject().put("error_keys", "missing_file");
            return new Reply(400, answer);
        }
        if (file.length > config.get("max_upload_bytes").asInt()) {
            answer.addObject().put("error_keys", "file_too_large");
            return new Reply(413, answer);
        }
        String type = imageType(file);
        if (type == null) {
            answer.addObject().put("error_keys", "wrong_file_type");
            return new Reply(415, answer);
        }
        String id = "att" + (uploads.size() + 1);
        Matcher name = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers.getOrDefault("content-disposition", ""));
        uploads.put(id, new Upload(merchantId, name.find() ? name.group(1) : id, type, file));
        answer.addObject().put("id", id).put("url", backend.baseUrl() + "/attachments/" + id);
        return new Reply(201, answer);
    }

    /** The content of the named part (its headers, lower-cased, into headers); null if missing. */
    private static byte[] part(byte[] body, String boundary, String name, Map<String, String> headers) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            int headerStart = at + delimiter.length + 2;
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headerStart);
            int next = indexOf(body, delimiter, headerStart);
            if (headerEnd < 0 || next < 0) {
                return null;
            }
            headers.clear();
            for (String line : new String(body, headerStart, headerEnd - headerStart, StandardCharsets.UTF_8).split("\r\n")) {
                String[] header = line.split(":", 2);
                if (header.length == 2) {
                    headers.put(header[0].trim().toLowerCase(Locale.ROOT), header[1].trim());
                }
            }
            if (headers.getOrDefault("content-disposition", "").contains("name=\"" + name + "\"")) {
                // the content ends with the CRLF before the next delimiter
                return Arrays.copyOfRange(body, headerEnd + 4, next - 2);
            }
            at = next;
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** The image type by the file's first bytes (PNG, JPEG, GIF), null for anything else. */
    private static String imageType(byte[] file) {
        String head = new String(file, 0, Math.min(file.length, 8), StandardCharsets.ISO_8859_1);
        if (head.startsWith("\u0089PNG")) {
            return "image/png";
        } else if (head.startsWith("\u00ff\u00d8\u00ff")) {
            return "image/jpeg";
        } else if (head.startsWith("GIF8")) {
            return "image/gif";
        }
        return null;
    }

    // --- HTTP of the uploads

    // POST /attachments?oid=…: an upload; GET /attachments/{id}: an uploaded file
    private void attachments(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        String[] path = exchange.getRequestURI().getPath().split("/");
        Reply reply;
        synchronized (backend) {
            Upload upload = path.length == 3 ? uploads.get(path[2]) : null;
            if (exchange.getRequestMethod().equals("GET") && upload != null) {
                send(exchange, 200, upload.type, upload.bytes);
                return;
            } else if (exchange.getRequestMethod().equals("POST") && path.length == 2) {
                reply = upload(BackendStandIn.query(exchange.getRequestURI().getRawQuery()).get("oid"),
                        exchange.getRequestHeaders().getFirst("Content-Type"), body);
            } else {
                reply = BackendStandIn.error(404, "no such attachment");
            }
        }
        send(exchange, reply.status, "application/json; charset=utf-8", BackendStandIn.JSON.writeValueAsBytes(reply.body));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
