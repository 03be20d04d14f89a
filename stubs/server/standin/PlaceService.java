/*
 * Stands in for the map and place services: ws.geonames.org (findNearbyJSON, findNearestIntersectionJSON,
 * answered from the small table of places and street intersections below), the Google static map image
 * (maps.googleapis.com/maps/api/staticmap: a generated PNG of the asked size with its markers placed by
 * the Web Mercator projection) and the Google Maps page maps.google.com/maps?q= (a small HTML page).
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

import standin.StandInServer.Exchange;

final class PlaceService implements StandInServer.Handler {
    private static final String[] HOST_NAMES = {"ws.geonames.org", "maps.googleapis.com", "maps.google.com"};
    /** name, countryName, countryCode, adminName1, adminCode1, feature code, lat, lng, population */
    private static final String[][] PLACES = {
            {"San Francisco", "United States", "US", "California", "CA", "PPL", "37.77493", "-122.41942", "864816"},
            {"Oakland", "United States", "US", "California", "CA", "PPL", "37.80437", "-122.2708", "419267"},
            {"Berkeley", "United States", "US", "California", "CA", "PPL", "37.87159", "-122.27275", "120972"},
            {"Daly City", "United States", "US", "California", "CA", "PPL", "37.70577", "-122.46192", "106094"},
            {"New York City", "United States", "US", "New York", "NY", "PPL", "40.71427", "-74.00597", "8175133"},
            {"Brooklyn", "United States", "US", "New York", "NY", "PPL", "40.6501", "-73.94958", "2300664"},
            {"Jersey City", "United States", "US", "New Jersey", "NJ", "PPL", "40.72816", "-74.07764", "264290"},
            {"London", "United Kingdom", "GB", "England", "ENG", "PPLC", "51.50853", "-0.12574", "7556900"},
            {"Berlin", "Germany", "DE", "Berlin", "16", "PPLC", "52.52437", "13.41053", "3426354"},
            {"Paris", "France", "FR", "Île-de-France", "11", "PPLC", "48.85341", "2.3488", "2138551"},
            {"Tokyo", "Japan", "JP", "Tokyo", "40", "PPLC", "35.6895", "139.69171", "8336599"}};
    /** street1, street2, placename, adminCode1, adminName1, postalcode, lat, lng */
    private static final String[][] INTERSECTIONS = {
            {"Market St", "Van Ness Ave", "San Francisco", "CA", "California", "94103", "37.77515", "-122.41929"},
            {"Market St", "4th St", "San Francisco", "CA", "California", "94103", "37.78545", "-122.40588"},
            {"Mission St", "16th St", "San Francisco", "CA", "California", "94103", "37.76500", "-122.41966"},
            {"Broadway", "W 42nd St", "New York", "NY", "New York", "10036", "40.75630", "-73.98656"},
            {"5th Ave", "E 34th St", "New York", "NY", "New York", "10118", "40.74844", "-73.98448"},
            {"Broadway", "Chambers St", "New York", "NY", "New York", "10007", "40.71427", "-74.00597"}};
    private static final Map<String, Integer> COLORS = Map.of("black", 0x000000, "brown", 0x8b4513, "green", 0x00a000,
            "purple", 0x800080, "yellow", 0xffd700, "blue", 0x1e64e6, "gray", 0x808080, "orange", 0xff8c00, "red", 0xe83030,
            "white", 0xffffff);

    void register(Map<String, StandInServer.Handler> hosts) {
        for (String h : HOST_NAMES) {
            hosts.put(h, this);
        }
    }

    @Override
    public void handle(Exchange ex) throws IOException {
        switch (ex.host + ex.path) {
            case "ws.geonames.org/findNearbyJSON":
                nearby(ex);
                return;
            case "ws.geonames.org/findNearestIntersectionJSON":
                intersection(ex);
                return;
            case "maps.googleapis.com/maps/api/staticmap":
                staticMap(ex);
                return;
            case "maps.google.com/maps":
                page(ex);
                return;
            default:
                ex.send(404, "text/plain", "Not found");
        }
    }

    /** Great-circle distance in km. */
    static double km(double lat1, double lng1, double lat2, double lng2) {
        double p = Math.toRadians(lat2 - lat1) / 2, q = Math.toRadians(lng2 - lng1) / 2;
        double a = Math.sin(p) * Math.sin(p) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(q) * Math.sin(q);
        return 2 * 6371.0 * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    /** {lat, lng} of "lat,lng" or of a place name of the table; null if neither. */
    static double[] point(String s) {
        if (s == null) {
            return null;
        }
        String[] p = s.trim().split("\\s*,\\s*");
        try {
            if (p.length == 2) {
                return new double[] {Double.parseDouble(p[0]), Double.parseDouble(p[1])};
            }
        } catch (NumberFormatException e) {
            // a name
        }
        for (String[] place : PLACES) {
            if (place[0].equalsIgnoreCase(p[0])) {
                return new double[] {Double.parseDouble(place[6]), Double.parseDouble(place[7])};
            }
        }
        return null;
    }

    /** The rows of the table within radius km of the point, nearest first, each with its distance appended. */
    private static List<String[]> nearest(String[][] table, int latCol, double lat, double lng, double radius) {
        List<String[]> out = new ArrayList<>();
        for (String[] r : table) {
            double d = km(lat, lng, Double.parseDouble(r[latCol]), Double.parseDouble(r[latCol + 1]));
            if (d <= radius) {
                String[] withDistance = Arrays.copyOf(r, r.length + 1);
                withDistance[r.length] = String.format(Locale.ROOT, "%.5f", d);
                out.add(withDistance);
            }
        }
        out.sort(Comparator.comparingDouble(r -> Double.parseDouble(r[r.length - 1])));
        return out;
    }

    /** geonames error object: {"status": {"message", "value"}}. */
    private static void status(Exchange ex, String message, int value) throws IOException {
        JsonObject o = new JsonObject(), s = new JsonObject();
        s.addProperty("message", message);
        s.addProperty("value", value);
        o.add("status", s);
        ex.json(200, o);
    }

    private static double[] latLng(Exchange ex) {
        try {
            return new double[] {Double.parseDouble(ex.param("lat")), Double.parseDouble(ex.param("lng"))};
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** findNearbyJSON: the places (featureClass/featureCode filters, radius km, maxRows) nearest first. */
    private void nearby(Exchange ex) throws IOException {
        double[] p = latLng(ex);
        if (p == null) {
            status(ex, "missing or invalid parameter lat/lng", 14);
            return;
        }
        List<String> codes = new ArrayList<>();
        for (String[] q : ex.query) {
            if (q[0].equals("featureCode")) {
                codes.add(q[1]);
            }
        }
        String fcl = ex.param("featureClass"), radius = ex.param("radius"), rows = ex.param("maxRows");
        JsonArray list = new JsonArray();
        for (String[] r : nearest(PLACES, 6, p[0], p[1], radius == null ? 300 : Math.min(300, Double.parseDouble(radius)))) {
            if ((fcl != null && !fcl.equals("P")) || (!codes.isEmpty() && !codes.contains(r[5]))
                    || list.size() >= (rows == null ? 10 : Integer.parseInt(rows))) {
                continue;
            }
            JsonObject o = new JsonObject();
            o.addProperty("name", r[0]);
            o.addProperty("toponymName", r[0]);
            o.addProperty("countryName", r[1]);
            o.addProperty("countryCode", r[2]);
            o.addProperty("adminName1", r[3]);
            o.addProperty("adminCode1", r[4]);
            o.addProperty("fcl", "P");
            o.addProperty("fcode", r[5]);
            o.addProperty("lat", r[6]);
            o.addProperty("lng", r[7]);
            o.addProperty("population", Long.parseLong(r[8]));
            o.addProperty("distance", r[9]);
            list.add(o);
        }
        JsonObject out = new JsonObject();
        out.add("geonames", list);
        ex.json(200, out);
    }

    /** findNearestIntersectionJSON: the nearest street intersection within 2 km (or radius). */
    private void intersection(Exchange ex) throws IOException {
        double[] p = latLng(ex);
        if (p == null) {
            status(ex, "missing or invalid parameter lat/lng", 14);
            return;
        }
        String radius = ex.param("radius");
        List<String[]> found = nearest(INTERSECTIONS, 6, p[0], p[1], radius == null ? 2 : Double.parseDouble(radius));
        if (found.isEmpty()) {
            status(ex, "no intersection found", 15);
            return;
        }
        String[] r = found.get(0);
        JsonObject o = new JsonObject(), out = new JsonObject();
        String[] names = {"street1", "street2", "placename", "adminCode1", "adminName1", "postalcode", "lat", "lng", "distance"};
        for (int i = 0; i < names.length; i++) {
            o.addProperty(names[i], r[i]);
        }
        o.addProperty("countryCode", "US");
        out.add("intersection", o);
        ex.json(200, out);
    }

    /** World pixel coordinates {x, y} of a point at a zoom level (Web Mercator, 256 px tiles). */
    private static double[] pixel(double[] p, int zoom) {
        double size = 256 * Math.pow(2, zoom), s = Math.sin(Math.toRadians(Math.max(-85, Math.min(85, p[0]))));
        return new double[] {(p[1] + 180) / 360 * size, (0.5 - Math.log((1 + s) / (1 - s)) / (4 * Math.PI)) * size};
    }

    /** staticmap: center, zoom, size=WxH (at most 640 each), markers=style|point|point...; a PNG. */
    private void staticMap(Exchange ex) throws IOException {
        String size = ex.param("size");
        if (size == null || !size.matches("\\d+x\\d+")) {
            ex.send(400, "text/plain", "The Google Maps API server rejected your request. Invalid request. Missing the 'size' parameter.");
            return;
        }
        int w = Math.max(1, Math.min(640, Integer.parseInt(size.split("x")[0])));
        int h = Math.max(1, Math.min(640, Integer.parseInt(size.split("x")[1])));
        List<double[]> marks = new ArrayList<>();
        List<Integer> colors = new ArrayList<>();
        for (String[] q : ex.query) {
            if (q[0].equals("markers")) {
                int color = COLORS.get("red");
                for (String part : q[1].split("\\|")) {
                    if (part.startsWith("color:")) {
                        String c = part.substring(6).toLowerCase(Locale.ROOT);
                        color = c.startsWith("0x") ? Integer.parseInt(c.substring(2, Math.min(8, c.length())), 16) : COLORS.getOrDefault(c, color);
                    } else if (!part.contains(":") && point(part) != null) {
                        marks.add(point(part));
                        colors.add(color);
                    }
                }
            }
        }
        double[] center = point(ex.param("center"));
        if (center == null && !marks.isEmpty()) {
            center = marks.get(0);
        }
        if (center == null) {
            ex.send(400, "text/plain", "The Google Maps API server rejected your request. Invalid request. Missing the 'center' parameter.");
            return;
        }
        int zoom;
        try {
            zoom = Math.max(0, Math.min(21, Integer.parseInt(ex.param("zoom"))));
        } catch (NumberFormatException e) {
            zoom = 14;
        }
        System.setProperty("java.awt.headless", "true");
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        double[] c = pixel(center, zoom);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // plain land colour with a light grid of "streets" every 64 world pixels
                boolean street = Math.floorMod((long) (c[0] - w / 2.0 + x), 64) == 0 || Math.floorMod((long) (c[1] - h / 2.0 + y), 64) == 0;
                img.setRGB(x, y, street ? 0xffffff : 0xebe6dc);
            }
        }
        for (int i = 0; i < marks.size(); i++) {
            double[] m = pixel(marks.get(i), zoom);
            int mx = (int) Math.round(m[0] - c[0] + w / 2.0), my = (int) Math.round(m[1] - c[1] + h / 2.0);
            for (int y = my - 8; y <= my + 8; y++) {
                for (int x = mx - 8; x <= mx + 8; x++) {
                    int d = (x - mx) * (x - mx) + (y - my) * (y - my);
                    if (x >= 0 && y >= 0 && x < w && y < h && d <= 64) {
                        img.setRGB(x, y, d > 42 ? 0x202020 : colors.get(i));
                    }
                }
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        ex.send(200, "image/png", out.toByteArray());
    }

    /** maps.google.com/maps?q=: a page naming the point (nearest place of the table) with its map image. */
    private void page(Exchange ex) throws IOException {
        String q = ex.param("q") == null ? "" : ex.param("q").trim();
        double[] p = point(q);
        String where = q;
        if (p != null) {
            List<String[]> near = nearest(PLACES, 6, p[0], p[1], 300);
            if (!near.isEmpty()) {
                where = q + " (near " + near.get(0)[0] + ", " + near.get(0)[1] + ")";
            }
        }
        String img = p == null ? "" : "<img src=\"http://maps.googleapis.com/maps/api/staticmap?center=" + p[0] + "," + p[1]
                + "&amp;zoom=14&amp;size=600x300&amp;sensor=false&amp;markers=" + URLEncoder.encode("color:red|" + p[0] + "," + p[1], StandardCharsets.UTF_8)
                + "\" width=\"600\" height=\"300\"/>";
        ex.send(p == null && !q.isEmpty() ? 404 : 200, "text/html", "<html><head><title>" + LinkService.esc(q) + " - Google Maps</title></head><body><h1>"
                + LinkService.esc(where) + "</h1>" + (p == null ? "<p>No results for " + LinkService.esc(q) + "</p>" : img) + "</body></html>");
    }
}
