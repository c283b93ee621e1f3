/*
 * Backend stand-in for the app, for tests and tries on this machine. The real backend can't be
 * had here. Run it with `java stubs/Backend.java` from the project's root (it binds port 80, so
 * as root) and point www.eventhost.example at 127.0.0.1.
 *
 * Port 6930: the API that ApiClient posts forms to, answering with the typed elements that
 * TypedMapParser reads: a top-level "success" Map, or a top-level "error" String. The catalogue
 * (cities, categories, filters, providers with their headings, services, gallery and reviews)
 * comes from stubs/catalogue.txt; users, addresses, baskets, orders, reviews and queries live in
 * memory and change with the calls that change them.
 * Port 80: the gallery images that the catalogue names, each the placeholder stubs/placeholder.png.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class Backend {

    static final String AUTHORIZATION = "Basic "
            + Base64.getEncoder().encodeToString("API_USER:API_PASSWORD".getBytes(StandardCharsets.UTF_8));

    /** An answer that the backend refuses with: it becomes the reply's "error" String. */
    static class Refusal extends Exception {
        Refusal(String message) {
            super(message);
        }
    }

    final Map<Integer, Map<String, Object>> cities = new LinkedHashMap<>();
    final Map<Integer, Map<String, Object>> categories = new LinkedHashMap<>();
    final Map<Integer, Map<String, Object>> filters = new LinkedHashMap<>();
    final Map<Integer, Map<String, Object>> providers = new LinkedHashMap<>();
    final Map<Integer, Map<String, Object>> services = new LinkedHashMap<>();
    final List<String> galleryPaths = new ArrayList<>();
    final Map<String, Map<String, Object>> users = new LinkedHashMap<>();
    final byte[] placeholder;
    int nextId = 1;

    Backend(Path catalogue, Path placeholder) throws IOException {
        this.placeholder = Files.readAllBytes(placeholder);
        for (String line : Files.readAllLines(catalogue, StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\\|", -1);
            switch (f[0]) {
                case "city":
                    cities.put(Integer.valueOf(f[1]), map("city-id", Integer.valueOf(f[1]), "city-name", f[2]));
                    break;
                case "category":
                    categories.put(Integer.valueOf(f[1]), map("category-id", Integer.valueOf(f[1]), "category-name", f[2]));
                    break;
                case "filter":
                    filters.put(Integer.valueOf(f[1]), map("filter-id", Integer.valueOf(f[1]),
                            "category", Integer.valueOf(f[2]), "filter-name", f[3]));
                    break;
                case "provider":
                    providers.put(Integer.valueOf(f[1]), map("provider-id", Integer.valueOf(f[1]),
                            "category-id", Integer.valueOf(f[2]), "business-name", f[3], "contact-person", f[4],
                            "contact-number", f[5], "website", f[6], "address-description", f[7], "logo-url", f[8],
                            "provider-heading-map", new LinkedHashMap<>(), "provider-service-map", new LinkedHashMap<>(),
                            "provider-gallery-map", new LinkedHashMap<>(), "provider-review-map", new LinkedHashMap<>()));
                    break;
                case "heading":
                    add(provider(f[1]), "provider-heading-map", map("heading", f[2], "description", f[3]));
                    break;
                case "service":
                    Map<String, Object> service = map("provider-service-id", Integer.valueOf(f[1]),
                            "provider-id", Integer.valueOf(f[2]), "service-name", f[3],
                            "service-price", Double.valueOf(f[4]), "tax-rate", Double.valueOf(f[5]));
                    services.put(Integer.valueOf(f[1]), service);
                    add(provider(f[2]), "provider-service-map", service);
                    break;
                case "gallery":
                    add(provider(f[1]), "provider-gallery-map", map("image-url", f[2]));
                    galleryPaths.add(f[2]);
                    break;
                case "review":
                    add(provider(f[1]), "provider-review-map", map("name", f[2], "comment", f[3], "rating", Integer.valueOf(f[4])));
                    break;
                case "user":
                    users.put(f[1], newUser(f[1], f[2], f[3], f[4]));
                    break;
                default:
                    throw new IOException("Unknown record: " + line);
            }
        }
    }

    static Map<String, Object> map(Object... keysAndValues) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    @SuppressWarnings("unchecked")
    int add(Map<String, Object> owner, String listName, Map<String, Object> item) {
        int id = nextId++;
        ((Map<String, Object>) owner.get(listName)).put(String.valueOf(id), item);
        return id;
    }

    Map<String, Object> provider(String providerId) throws IOException {
        Map<String, Object> provider = providers.get(Integer.valueOf(providerId));
        if (provider == null) {
            throw new IOException("Unknown provider " + providerId);
        }
        return provider;
    }

    static Map<String, Object> newUser(String mobileNumber, String password, String name, String email) {
        return map("mobile-number", mobileNumber, "password", password, "user-name", name, "email-address", email,
                "user-address-map", new LinkedHashMap<>(), "user-basket-map", new LinkedHashMap<>(),
                "user-order-map", new LinkedHashMap<>(), "user-query-map", new LinkedHashMap<>());
    }

    // ---- the API ----

    synchronized Map<String, Object> answer(String path, Map<String, String> form) throws Refusal {
        switch (path) {
            case "category/categorys-map":
                return keyed(categories);
            case "city/citys-map":
                return keyed(cities);
            case "filter/filters-map":
                return keyed(filters);
            case "provider/get-provider":
                return knownProvider(form.get("provider-id"));
            case "user/user-login": {
                Map<String, Object> user = users.get(text(form, "mobile-number"));
                if (user == null) {
                    throw new Refusal("Mobile number is not registered");
                }
                if (!user.get("password").equals(text(form, "password"))) {
                    throw new Refusal("Invalid password");
                }
                return user;
            }
            case "user/user-signup": {
                String mobileNumber = text(form, "mobile-number");
                if (mobileNumber.isEmpty()) {
                    throw new Refusal("Mobile number is required");
                }
                if (users.containsKey(mobileNumber)) {
                    throw new Refusal("Mobile number is already registered");
                }
                String password = newPassword(form);
                if (password.isEmpty()) {
                    throw new Refusal("Password is required");
                }
                Map<String, Object> user = newUser(mobileNumber, password, text(form, "user-name"), text(form, "email-address"));
                users.put(mobileNumber, user);
                return user;
            }
            case "user/update-user": {
                Map<String, Object> user = user(form);
                String password = newPassword(form);
                user.put("user-name", text(form, "user-name"));
                user.put("email-address", text(form, "email-address"));
                if (!password.isEmpty()) {
                    user.put("password", password);
                }
                return user;
            }
            case "user/create-user-address": {
                Map<String, Object> user = user(form);
                Map<String, Object> city = known(cities, form, "city-id", "Please choose a city");
                String address = required(form, "address", "Please provide the address");
                Map<String, Object> item = map("contact-person", text(form, "contact-person"),
                        "contact-number", text(form, "contact-number"), "pincode", text(form, "pincode"),
                        "city-id", city.get("city-id"),
                        "address-description", address + ", " + city.get("city-name") + " " + text(form, "pincode"));
                item.put("user-address-id", add(user, "user-address-map", item));
                return user;
            }
            case "user/delete-user-address":
                return removeItem(user(form), "user-address-map", form.get("user-address-id"), "Address not found");
            case "user/create-user-basket": {
                Map<String, Object> user = user(form);
                Map<String, Object> service = known(services, form, "provider-service-id", "Service not found");
                LocalDate date;
                LocalTime time;
                try {
                    date = LocalDate.parse(text(form, "occasion-date"), DateTimeFormatter.ofPattern("d-M-yyyy"));
                    time = LocalTime.parse(text(form, "occasion-time"), DateTimeFormatter.ofPattern("hh:mm a", Locale.US));
                } catch (DateTimeParseException e) {
                    throw new Refusal("Please select the occasion date and time");
                }
                String attendant = text(form, "attendant");
                Map<String, Object> item = map("service", map("service-name", service.get("service-name")),
                        "provider-service", map("provider-service-id", service.get("provider-service-id"),
                                "net-amount", service.get("service-price")),
                        "occasion-date", date, "occasion-time", time,
                        "attendant", attendant.isEmpty() ? 0 : number(form, "attendant", "Please give the number of persons"));
                item.put("user-basket-id", add(user, "user-basket-map", item));
                return user;
            }
            case "user/delete-user-basket":
                return removeItem(user(form), "user-basket-map", form.get("user-basket-id"), "Basket item not found");
            case "user/checkout-cod": {
                Map<String, Object> user = user(form);
                return checkout(user, item(user, "user-address-map", form.get("user-address-id"), "Address not found"));
            }
            case "user/create-user-review": {
                Map<String, Object> provider = knownProvider(form.get("provider-id"));
                user(form);
                int rating = number(form, "rating", "Please give a rating");
                if (rating < 1 || rating > 5) {
                    throw new Refusal("Please give a rating from 1 to 5");
                }
                Map<String, Object> review = map("name", required(form, "name", "Please provide your name"),
                        "email-address", text(form, "email-address"),
                        "comment", required(form, "comment", "Please write a comment"), "rating", rating);
                review.put("user-review-id", add(provider, "provider-review-map", review));
                return review;
            }
            case "user/create-user-query": {
                Map<String, Object> user = user(form);
                Map<String, Object> query = map("people", text(form, "people"), "budget", text(form, "budget"),
                        "query", required(form, "query", "Please provide your requirements"));
                query.put("user-query-id", add(user, "user-query-map", query));
                return query;
            }
            default:
                throw new Refusal("Unknown request: " + path);
        }
    }

    Map<String, Object> checkout(Map<String, Object> user, Map<String, Object> address) throws Refusal {
        Map<String, Object> basket = children(user, "user-basket-map");
        if (basket.isEmpty()) {
            throw new Refusal("Basket is empty");
        }
        Map<String, Object> orderServices = new LinkedHashMap<>();
        double net = 0;
        double tax = 0;
        for (Object value : basket.values()) {
            @SuppressWarnings("unchecked")
            Map<String, Object> basketItem = (Map<String, Object>) value;
            @SuppressWarnings("unchecked")
            Map<String, Object> providerService = (Map<String, Object>) basketItem.get("provider-service");
            Map<String, Object> service = services.get(providerService.get("provider-service-id"));
            double price = (Double) service.get("service-price");
            double taxRate = (Double) service.get("tax-rate");
            double taxAmount = Math.round(price * taxRate) / 100.0;
            orderServices.put(String.valueOf(orderServices.size() + 1), map("service-name", service.get("service-name"),
                    "service-price", price, "tax-rate", taxRate, "tax-amount", taxAmount));
            net += price;
            tax += taxAmount;
        }
        Map<String, Object> order = map("order-date", LocalDate.now(), "order-service-map", orderServices,
                "contact-person", address.get("contact-person"), "contact-number", address.get("contact-number"),
                "address", address.get("address-description"), "payment-mode", "Cash on delivery",
                "order-net-amount", net, "order-tax-amount", tax, "order-amount", net + tax);
        order.put("user-order-id", add(user, "user-order-map", order));
        basket.clear();
        return order;
    }

    static Map<String, Object> keyed(Map<Integer, Map<String, Object>> items) {
        Map<String, Object> answer = new LinkedHashMap<>();
        items.forEach((id, item) -> answer.put(String.valueOf(id), item));
        return answer;
    }

    Map<String, Object> knownProvider(String providerId) throws Refusal {
        try {
            return provider(providerId);
        } catch (IOException | NumberFormatException e) {
            throw new Refusal("Provider not found");
        }
    }

    Map<String, Object> user(Map<String, String> form) throws Refusal {
        Map<String, Object> user = users.get(text(form, "mobile-number"));
        if (user == null) {
            throw new Refusal("User not found, please log in");
        }
        return user;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> children(Map<String, Object> owner, String listName) {
        return (Map<String, Object>) owner.get(listName);
    }

    static Map<String, Object> known(Map<Integer, Map<String, Object>> items, Map<String, String> form, String name,
            String missing) throws Refusal {
        Map<String, Object> item = items.get(number(form, name, missing));
        if (item == null) {
            throw new Refusal(missing);
        }
        return item;
    }

    static Map<String, Object> removeItem(Map<String, Object> user, String listName, String id, String missing) throws Refusal {
        if (children(user, listName).remove(id) == null) {
            throw new Refusal(missing);
        }
        return user;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> item(Map<String, Object> owner, String listName, String id, String missing) throws Refusal {
        Object item = children(owner, listName).get(id);
        if (item == null) {
            throw new Refusal(missing);
        }
        return (Map<String, Object>) item;
    }

    static String text(Map<String, String> form, String name) {
        String value = form.get(name);
        return value == null ? "" : value.trim();
    }

    static String required(Map<String, String> form, String name, String missing) throws Refusal {
        if (text(form, name).isEmpty()) {
            throw new Refusal(missing);
        }
        return text(form, name);
    }

    static int number(Map<String, String> form, String name, String wrong) throws Refusal {
        try {
            return Integer.parseInt(text(form, name));
        } catch (NumberFormatException e) {
            throw new Refusal(wrong);
        }
    }

    static String newPassword(Map<String, String> form) throws Refusal {
        if (!text(form, "new-password").equals(text(form, "confirm-password"))) {
            throw new Refusal("Passwords do not match");
        }
        return text(form, "new-password");
    }

    // ---- the reply format ----

    /** Writes one reply; every key is numbered, so it is unique within the reply. */
    static class Reply {
        private final StringBuilder xml = new StringBuilder();
        private int count;

        Reply element(String name, Object value) {
            String key = "k-" + (++count) + "-k-" + name;
            xml.append('<').append(key).append(" type=\"").append(type(value)).append("\">");
            if (value instanceof Map) {
                ((Map<?, ?>) value).forEach((childName, child) -> element(String.valueOf(childName), child));
            } else if (value instanceof LocalDate) {
                xml.append(((LocalDate) value).format(DateTimeFormatter.ofPattern("ddMMyyyy")));
            } else if (value instanceof LocalTime) {
                xml.append(((LocalTime) value).format(DateTimeFormatter.ofPattern("hhmmssa", Locale.US)));
            } else if (value != null) {
                xml.append(String.valueOf(value).replace("<", "&lt;"));
            }
            xml.append("</").append(key).append('>');
            return this;
        }

        static String type(Object value) {
            if (value instanceof Map) {
                return "Map";
            } else if (value instanceof Integer) {
                return "int";
            } else if (value instanceof Double) {
                return "double";
            } else if (value instanceof LocalDate) {
                return "Date";
            } else if (value instanceof LocalTime) {
                return "Time";
            }
            return "String";
        }

        byte[] bytes() {
            return xml.toString().getBytes(StandardCharsets.UTF_8);
        }
    }

    // ---- HTTP ----

    static Map<String, String> form(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                form.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    void api(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Reply reply = new Reply();
        try {
            if (!AUTHORIZATION.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                throw new Refusal("Not authorised");
            }
            reply.element("success", answer(path, form(body)));
        } catch (Refusal refusal) {
            reply.element("error", refusal.getMessage());
        }
        send(exchange, 200, "text/xml; charset=UTF-8", reply.bytes());
    }

    void images(HttpExchange exchange) throws IOException {
        exchange.getRequestBody().readAllBytes();
        if (galleryPaths.contains(exchange.getRequestURI().getPath().substring(1))) {
            send(exchange, 200, "image/png", placeholder);
        } else {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        Path folder = Path.of(args.length > 0 ? args[0] : "stubs");
        Backend backend = new Backend(folder.resolve("catalogue.txt"), folder.resolve("placeholder.png"));
        HttpServer api = HttpServer.create(new InetSocketAddress(6930), 0);
        api.createContext("/", backend::api);
        HttpServer images = HttpServer.create(new InetSocketAddress(80), 0);
        images.createContext("/", backend::images);
        api.start();
        images.start();
        System.out.println("Backend stand-in: API on port 6930, images on port 80");
    }
}
