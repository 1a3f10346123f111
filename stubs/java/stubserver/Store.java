// Stand-in for the organisation's directory server (see DirectoryServer): the in-memory state,
// loaded from seed.xml, with sign-in codes, tokens and the hashes that sign the apps' URLs.
package stubserver;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.w3c.dom.Element;

/** All data of the stand-in server. Callers synchronise on the store. */
final class Store {
    static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss", Locale.US);

    static final class Named {
        long id;
        String name;
        Named(long id, String name) { this.id = id; this.name = name; }
    }

    static final class AttrType {
        long id, group;
        String name, type, subtype, allowed, category;
    }

    static final class Feature {
        long id, group;
        String name, value;
        boolean enabled;
    }

    static final class App {
        long id, group;
        String type, name, image;
    }

    static final class Group {
        long id, top, priority, created;
        Long parent;
        String ext, name, description, type, homepage, status, menu;
        Long photoId;
        boolean joinable;
        final List<Named> accessTypes = new ArrayList<>(), statusTypes = new ArrayList<>(), relationshipTypes = new ArrayList<>(),
                positionGroups = new ArrayList<>(), positionTypes = new ArrayList<>();
        final List<long[]> positionMappings = new ArrayList<>(); // {id, positionGroupId, positionTypeId}
        final List<AttrType> attributeTypes = new ArrayList<>();
        final List<Feature> features = new ArrayList<>();
        final List<String> channels = new ArrayList<>();
        final List<App> apps = new ArrayList<>();
    }

    static final class Attr {
        long id, type;
        final String[] values = new String[10];
        boolean validated;
        String modified;
        final Set<Long> privateIn = new LinkedHashSet<>();
    }

    static final class Photo {
        long id;
        String url, uploaded;
    }

    static final class Position {
        long id, type;
        String start, end;
    }

    static final class Rel {
        long id, type, contact, related, group;
        boolean parent;
    }

    static final class Member {
        long id, group, contact, access, status, added, removed;
        String ext;
        boolean canPhoto, canFile, admin;
    }

    static final class Favorite {
        long id, contact;
        Long email, sms, phone;
    }

    static final class GroupStatus {
        long id, group, contact;
        String status;
    }

    static final class Contact {
        long id, modified;
        Long photoId;
        String type, title, preferred, first, middle, last, suffix, lastLogin;
        final List<Attr> attrs = new ArrayList<>();
        final List<Photo> photos = new ArrayList<>();
        final List<Position> positions = new ArrayList<>();
        final List<Rel> rels = new ArrayList<>();
        final List<Favorite> favorites = new ArrayList<>();
        final Map<String, String> hide = new LinkedHashMap<>();
        final Set<String> notificationTokens = new LinkedHashSet<>();
        final Set<String> unsubscribed = new LinkedHashSet<>();

        String fullName() {
            return (preferred != null ? preferred : first) + " " + last;
        }
    }

    static final class Comment {
        String id, text;
        long by;
        Instant when;
    }

    /** A feed or calendar item (the apps' "sub-items"). */
    static final class Item {
        String id, type, subType, name, description, url, image, extra, locationKey;
        long app, by, toGroup, lengthMinutes;
        Integer max;
        Instant when, opens; // opens: when registration opens (events)
        final Set<Long> likes = new LinkedHashSet<>(), registered = new LinkedHashSet<>();
        final List<Comment> comments = new ArrayList<>();
    }

    static final class CheckIn {
        long id, app, radius;
        String name, type, code;
        Instant start, end;
        Double lat, lon;
        boolean closed, gpsIn, gpsOut, beaconIn, beaconOut, autoBeacon, flex;
        int min, max;
        final Set<Long> registered = new LinkedHashSet<>(), admins = new LinkedHashSet<>(),
                checkedIn = new LinkedHashSet<>(), checkedOut = new LinkedHashSet<>();
        /** The codes an administrator scanned at this check-in, in the order they came. */
        final List<String> scans = new ArrayList<>();
    }

    static final class Tile {
        long group;
        int id;
        boolean top;
        String title, fa, iconUrl, url, browser, view;
        final List<Integer> submenu = new ArrayList<>();
    }

    static final class Alert {
        long group;
        String id, kind, subtype, title, body, url, fa, ok, dismiss;
        Long interval;
        Instant start, end;
        boolean user;
    }

    static final class Upload {
        String handle, name, mime;
        byte[] data;
    }

    static final class Code {
        String code;
        long expires;
    }

    static final class Session {
        long contact, expires;
    }

    final Map<Long, Group> groups = new LinkedHashMap<>();
    final Map<Long, Contact> contacts = new LinkedHashMap<>();
    final Map<Long, Member> members = new LinkedHashMap<>();
    /** Memberships ended (their contact deleted), kept so the changes answer can report them. */
    final List<Member> removedMembers = new ArrayList<>();
    final Map<Long, App> apps = new LinkedHashMap<>();
    final Map<String, Item> items = new LinkedHashMap<>();
    final Map<Long, CheckIn> checkIns = new LinkedHashMap<>();
    final List<GroupStatus> statuses = new ArrayList<>();
    final List<Tile> tiles = new ArrayList<>();
    final List<Alert> alerts = new ArrayList<>();
    final Map<Long, String> homeItems = new HashMap<>(); // group id -> "1,2,6:7+8" (id, or id:submenu ids)
    final Map<String, Upload> uploads = new LinkedHashMap<>();
    final List<Map<String, String>> reports = new ArrayList<>();
    final Map<String, Code> codes = new HashMap<>();
    final Map<String, Session> sessions = new HashMap<>();
    final Map<String, String> greetings = new HashMap<>();
    String organization;
    String baseUrl;
    String secureBaseUrl; // https, where the feed's photos are
    boolean maintenance;
    String maintenanceMessage = "";
    long codeLifetime = 10 * 60_000L, tokenLifetime = 30L * 24 * 3600_000L, hashLifetime = 24 * 3600_000L;
    private long nextId = 900_000;
    private final SecureRandom random = new SecureRandom();
    private final byte[] secret = new byte[32];

    Store(String baseUrl) {
        this.baseUrl = baseUrl;
        random.nextBytes(secret);
    }

    long newId() {
        return nextId++;
    }

    // ---- seed ----

    void load(InputStream in) throws Exception {
        Element root = Xml.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        organization = root.getAttribute("organization");
        long now = System.currentTimeMillis();
        for (Element g : Xml.children(root, "group")) loadGroup(g, null, now);
        for (Element c : Xml.children(root, "contact")) loadContact(c, now);
        for (Element i : Xml.children(root, "item")) loadItem(i);
        for (Element e : Xml.children(root, "checkin")) loadCheckIn(e);
        for (Element e : Xml.children(root, "tile")) {
            Tile t = new Tile();
            t.group = lng(e, "group");
            t.id = (int) lng(e, "id");
            t.title = str(e, "title");
            t.fa = str(e, "fa");
            t.iconUrl = url(str(e, "icon"));
            t.url = url(str(e, "url"));
            t.browser = str(e, "browser");
            t.view = str(e, "view");
            t.top = "yes".equals(str(e, "top"));
            for (String s : list(str(e, "submenu"))) t.submenu.add(Integer.parseInt(s));
            tiles.add(t);
        }
        for (Element e : Xml.children(root, "alert")) {
            Alert a = new Alert();
            a.group = lng(e, "group");
            a.id = str(e, "id");
            a.kind = str(e, "kind");
            a.subtype = str(e, "subtype");
            a.title = str(e, "title");
            a.body = str(e, "body");
            a.url = url(str(e, "url"));
            a.fa = str(e, "fa");
            a.ok = str(e, "ok");
            a.dismiss = str(e, "dismiss");
            a.interval = str(e, "interval") == null ? null : lng(e, "interval");
            a.start = when(str(e, "start"));
            a.end = when(str(e, "end"));
            a.user = "user".equals(str(e, "feed"));
            alerts.add(a);
        }
        for (Element e : Xml.children(root, "home")) {
            homeItems.put(lng(e, "group"), str(e, "items"));
            if (str(e, "greeting") != null) greetings.put(String.valueOf(lng(e, "group")), str(e, "greeting"));
        }
        for (Element e : Xml.children(root, "file")) {
            Upload u = new Upload();
            u.handle = str(e, "handle");
            u.name = str(e, "name");
            u.mime = str(e, "mime");
            u.data = e.getTextContent().trim().getBytes(StandardCharsets.UTF_8);
            uploads.put(u.handle, u);
        }
    }

    private void loadGroup(Element e, Group parent, long now) {
        Group g = new Group();
        g.id = lng(e, "id");
        g.parent = parent == null ? null : parent.id;
        g.top = parent == null ? g.id : parent.top;
        g.ext = str(e, "ext");
        g.name = str(e, "name");
        g.description = str(e, "description");
        g.type = str(e, "type");
        g.homepage = str(e, "homepage");
        g.status = str(e, "status");
        g.menu = str(e, "menu");
        g.priority = str(e, "priority") == null ? 0 : lng(e, "priority");
        g.photoId = str(e, "photo") == null ? null : lng(e, "photo");
        g.joinable = "true".equals(str(e, "joinable"));
        g.created = now - 365L * 24 * 3600_000L;
        groups.put(g.id, g);
        for (Element c : Xml.children(e, "accessType")) g.accessTypes.add(named(c));
        for (Element c : Xml.children(e, "statusType")) g.statusTypes.add(named(c));
        for (Element c : Xml.children(e, "relationshipType")) g.relationshipTypes.add(named(c));
        for (Element c : Xml.children(e, "positionGroup")) g.positionGroups.add(named(c));
        for (Element c : Xml.children(e, "positionType")) g.positionTypes.add(named(c));
        for (Element c : Xml.children(e, "positionMapping"))
            g.positionMappings.add(new long[]{lng(c, "id"), lng(c, "positionGroup"), lng(c, "positionType")});
        for (Element c : Xml.children(e, "attributeType")) {
            AttrType t = new AttrType();
            t.id = lng(c, "id");
            t.group = g.id;
            t.name = str(c, "name");
            t.type = str(c, "type");
            t.subtype = str(c, "subtype");
            t.allowed = str(c, "allowed");
            t.category = str(c, "category");
            g.attributeTypes.add(t);
        }
        for (Element c : Xml.children(e, "feature")) {
            Feature f = new Feature();
            f.id = lng(c, "id");
            f.group = g.id;
            f.name = str(c, "name");
            f.value = str(c, "value");
            f.enabled = !"0".equals(str(c, "enabled"));
            g.features.add(f);
        }
        for (Element c : Xml.children(e, "channel")) g.channels.add(str(c, "name"));
        for (Element c : Xml.children(e, "app")) {
            App a = new App();
            a.id = lng(c, "id");
            a.group = g.id;
            a.type = str(c, "type");
            a.name = str(c, "name");
            a.image = url(str(c, "image"));
            g.apps.add(a);
            apps.put(a.id, a);
        }
        for (Element c : Xml.children(e, "group")) loadGroup(c, g, now);
    }

    private void loadContact(Element e, long now) {
        Contact c = new Contact();
        c.id = lng(e, "id");
        c.type = str(e, "type") == null ? "person" : str(e, "type");
        c.title = str(e, "title");
        c.preferred = str(e, "preferred");
        c.first = str(e, "first");
        c.middle = str(e, "middle");
        c.last = str(e, "last");
        c.suffix = str(e, "suffix");
        c.modified = now - 30L * 24 * 3600_000L;
        for (String k : new String[]{"email", "name", "cell_phone", "work_phone", "home_phone", "address", "all"}) c.hide.put(k, "false");
        contacts.put(c.id, c);
        for (Element a : Xml.children(e, "attr")) {
            Attr at = new Attr();
            at.id = lng(a, "id");
            at.type = lng(a, "type");
            for (int i = 1; i <= 10; i++) at.values[i - 1] = str(a, "v" + i);
            at.validated = "yes".equals(str(a, "validated"));
            at.modified = STAMP.format(LocalDateTime.ofInstant(Instant.ofEpochMilli(c.modified), ZoneOffset.UTC));
            for (String g : list(str(a, "private"))) at.privateIn.add(Long.parseLong(g));
            c.attrs.add(at);
        }
        for (Element p : Xml.children(e, "photo")) {
            Photo ph = new Photo();
            ph.id = lng(p, "id");
            ph.url = url(str(p, "url"));
            ph.uploaded = stamp(when(str(p, "uploaded")), ZoneOffset.UTC);
            c.photos.add(ph);
            c.photoId = ph.id;
        }
        for (Element p : Xml.children(e, "position")) {
            Position pos = new Position();
            pos.id = lng(p, "id");
            pos.type = lng(p, "type");
            pos.start = str(p, "start");
            pos.end = str(p, "end");
            c.positions.add(pos);
        }
        for (Element m : Xml.children(e, "member")) {
            Member mb = new Member();
            mb.id = lng(m, "id");
            mb.group = lng(m, "group");
            mb.contact = c.id;
            mb.ext = str(m, "ext") != null ? str(m, "ext") : "U" + c.id + "G" + mb.group;
            mb.access = str(m, "access") == null ? 1 : lng(m, "access");
            mb.status = str(m, "status") == null ? 1 : lng(m, "status");
            mb.canPhoto = !"no".equals(str(m, "photo"));
            mb.canFile = "yes".equals(str(m, "file"));
            mb.admin = "yes".equals(str(m, "admin"));
            mb.added = c.modified;
            members.put(mb.id, mb);
            if (str(m, "status-text") != null) {
                GroupStatus s = new GroupStatus();
                s.id = mb.id;
                s.group = mb.group;
                s.contact = c.id;
                s.status = str(m, "status-text");
                statuses.add(s);
            }
        }
        for (Element r : Xml.children(e, "relationship")) {
            Rel rel = new Rel();
            rel.id = lng(r, "id");
            rel.type = lng(r, "type");
            rel.contact = c.id;
            rel.related = lng(r, "related");
            rel.group = lng(r, "group");
            rel.parent = "true".equals(str(r, "parent"));
            c.rels.add(rel);
        }
        for (Element f : Xml.children(e, "favorite")) {
            Favorite fav = new Favorite();
            fav.id = lng(f, "id");
            fav.contact = lng(f, "contact");
            fav.email = str(f, "email") == null ? null : lng(f, "email");
            fav.sms = str(f, "sms") == null ? null : lng(f, "sms");
            fav.phone = str(f, "phone") == null ? null : lng(f, "phone");
            c.favorites.add(fav);
        }
    }

    private void loadItem(Element e) {
        Item it = new Item();
        it.id = str(e, "id");
        it.app = lng(e, "app");
        it.type = str(e, "type");
        it.subType = str(e, "subtype");
        it.name = str(e, "name");
        it.description = str(e, "description");
        it.url = url(str(e, "url"));
        it.image = str(e, "image") == null ? null : secureBaseUrl + str(e, "image");
        it.extra = str(e, "extra");
        it.by = str(e, "by") == null ? 0 : lng(e, "by");
        it.toGroup = str(e, "group") == null ? apps.get(it.app).group : lng(e, "group");
        it.lengthMinutes = str(e, "minutes") == null ? 0 : lng(e, "minutes");
        it.max = str(e, "max") == null ? null : (int) lng(e, "max");
        it.when = when(str(e, "date"));
        it.opens = when(str(e, "opens"));
        for (String s : list(str(e, "likes"))) it.likes.add(Long.parseLong(s));
        for (String s : list(str(e, "registered"))) it.registered.add(Long.parseLong(s));
        for (Element ce : Xml.children(e, "comment")) {
            Comment cm = new Comment();
            cm.id = str(ce, "id");
            cm.by = lng(ce, "by");
            cm.when = when(str(ce, "date"));
            cm.text = ce.getTextContent().trim();
            it.comments.add(cm);
        }
        if ("event".equals(it.type) && it.url == null) it.url = baseUrl + "apps/" + it.app + "/event/" + it.id + "?app=" + it.app;
        items.put(it.id, it);
    }

    void loadCheckIn(Element e) {
        CheckIn ci = new CheckIn();
        ci.id = lng(e, "id");
        ci.app = lng(e, "app");
        ci.name = str(e, "name");
        ci.type = str(e, "type");
        ci.code = str(e, "code");
        ci.start = when(str(e, "start"));
        ci.end = when(str(e, "end"));
        ci.lat = str(e, "lat") == null ? null : Double.valueOf(str(e, "lat"));
        ci.lon = str(e, "lon") == null ? null : Double.valueOf(str(e, "lon"));
        ci.radius = str(e, "radius") == null ? 0 : lng(e, "radius");
        ci.closed = "yes".equals(str(e, "closed"));
        ci.gpsIn = "yes".equals(str(e, "gps-in"));
        ci.gpsOut = "yes".equals(str(e, "gps-out"));
        ci.beaconIn = "yes".equals(str(e, "beacon-in"));
        ci.beaconOut = "yes".equals(str(e, "beacon-out"));
        ci.autoBeacon = "yes".equals(str(e, "auto-beacon"));
        ci.flex = "yes".equals(str(e, "flex"));
        ci.min = str(e, "min") == null ? 0 : (int) lng(e, "min");
        ci.max = str(e, "max") == null ? 0 : (int) lng(e, "max");
        for (String s : list(str(e, "registered"))) ci.registered.add(Long.parseLong(s));
        for (String s : list(str(e, "admins"))) ci.admins.add(Long.parseLong(s));
        checkIns.put(ci.id, ci);
    }

    private static Named named(Element e) {
        return new Named(lng(e, "id"), str(e, "name"));
    }

    private static String str(Element e, String attr) {
        return e.hasAttribute(attr) ? e.getAttribute(attr) : null;
    }

    private static long lng(Element e, String attr) {
        return Long.parseLong(e.getAttribute(attr).trim());
    }

    static List<String> list(String csv) {
        List<String> out = new ArrayList<>();
        if (csv == null) return out;
        for (String s : csv.split(",")) if (!s.trim().isEmpty()) out.add(s.trim());
        return out;
    }

    /** A seed URL: absolute as written, or relative to the server's base URL. */
    String url(String u) {
        if (u == null || u.startsWith("http://") || u.startsWith("https://")) return u;
        return baseUrl + u;
    }

    private static final Pattern RELATIVE = Pattern.compile("([+-]\\d+)([dhm])(?: (\\d\\d):(\\d\\d))?");

    /** Seed times: "yyyy-MM-dd HH:mm:ss" (local), or relative to today: "+2d 18:00", "-1d", "+3h", "-30m". */
    static Instant when(String s) {
        if (s == null) return null;
        Matcher m = RELATIVE.matcher(s.trim());
        if (m.matches()) {
            long n = Long.parseLong(m.group(1));
            if (m.group(2).equals("h")) return Instant.now().plus(n, ChronoUnit.HOURS).truncatedTo(ChronoUnit.MINUTES);
            if (m.group(2).equals("m")) return Instant.now().plus(n, ChronoUnit.MINUTES).truncatedTo(ChronoUnit.MINUTES);
            LocalTime t = m.group(3) == null ? LocalTime.NOON : LocalTime.of(Integer.parseInt(m.group(3)), Integer.parseInt(m.group(4)));
            return LocalDate.now().plusDays(n).atTime(t).atZone(ZoneId.systemDefault()).toInstant();
        }
        return LocalDateTime.parse(s.trim(), STAMP).atZone(ZoneId.systemDefault()).toInstant();
    }

    static String stamp(Instant i, ZoneId zone) {
        return i == null ? null : STAMP.format(LocalDateTime.ofInstant(i, zone));
    }

    /** The app's "yyyy-MM-dd HH:mm:ss" stamps (lastUpdated) are in the device's zone, which here is ours. */
    static long parseLocal(String s) {
        try {
            return LocalDateTime.parse(s.trim(), STAMP).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        } catch (Exception e) {
            return 0;
        }
    }

    // ---- test controls ----

    /** Deletes a contact: its memberships end now, and links to it from other contacts go. */
    void deleteContact(long contactId) {
        if (contacts.remove(contactId) == null) throw new IllegalArgumentException("No contact " + contactId);
        long now = System.currentTimeMillis();
        for (Member m : membersOf(contactId)) {
            members.remove(m.id);
            m.removed = now;
            removedMembers.add(m);
        }
        statuses.removeIf(s -> s.contact == contactId);
        sessions.values().removeIf(s -> s.contact == contactId);
        for (Contact c : contacts.values()) {
            c.favorites.removeIf(f -> f.contact == contactId);
            if (c.rels.removeIf(r -> r.related == contactId)) c.modified = now;
        }
    }

    /** Adds a sub-group under a group, created now; returns it. */
    Group addGroup(long parentId, String name) {
        Group parent = groups.get(parentId);
        if (parent == null) throw new IllegalArgumentException("No group " + parentId);
        Group g = new Group();
        g.id = newId();
        g.parent = parent.id;
        g.top = parent.top;
        g.ext = "G" + g.id;
        g.name = name;
        g.type = parent.type;
        g.status = parent.status;
        g.created = System.currentTimeMillis();
        groups.put(g.id, g);
        return g;
    }

    // ---- queries ----

    Group group(long id) {
        return groups.get(id);
    }

    List<Member> membersOf(long contactId) {
        List<Member> out = new ArrayList<>();
        for (Member m : members.values()) if (m.contact == contactId) out.add(m);
        return out;
    }

    List<Member> membersIn(long groupId) {
        List<Member> out = new ArrayList<>();
        for (Member m : members.values()) if (m.group == groupId) out.add(m);
        return out;
    }

    Member member(long contactId, long groupId) {
        for (Member m : members.values()) if (m.contact == contactId && m.group == groupId) return m;
        return null;
    }

    Set<Long> topGroupsOf(long contactId) {
        Set<Long> tops = new LinkedHashSet<>();
        for (Member m : membersOf(contactId)) tops.add(groups.get(m.group).top);
        return tops;
    }

    /** Every group in the trees of the contact's top-level groups. */
    List<Group> visibleGroups(long contactId) {
        Set<Long> tops = topGroupsOf(contactId);
        List<Group> out = new ArrayList<>();
        for (Group g : groups.values()) if (tops.contains(g.top)) out.add(g);
        return out;
    }

    /** The groups a contact belongs to, with the top-level group of each. */
    List<Group> ownGroups(long contactId) {
        Set<Long> ids = new LinkedHashSet<>();
        for (Member m : membersOf(contactId)) {
            ids.add(groups.get(m.group).top);
            ids.add(m.group);
        }
        List<Group> out = new ArrayList<>();
        for (long id : ids) out.add(groups.get(id));
        return out;
    }

    /** Contacts sharing a top-level group with the viewer (the viewer included). */
    List<Contact> visibleContacts(long viewerId) {
        Set<Long> tops = topGroupsOf(viewerId);
        List<Contact> out = new ArrayList<>();
        for (Contact c : contacts.values()) {
            for (long t : topGroupsOf(c.id)) {
                if (tops.contains(t)) {
                    out.add(c);
                    break;
                }
            }
        }
        return out;
    }

    AttrType attrType(long id) {
        for (Group g : groups.values()) for (AttrType t : g.attributeTypes) if (t.id == id) return t;
        return null;
    }

    /** The contact's external user id for a group: its membership there, else in the group's tree. */
    String extUserId(long contactId, long groupId) {
        Member m = member(contactId, groupId);
        if (m != null) return m.ext;
        Group g = groups.get(groupId);
        for (Member o : membersOf(contactId)) if (g != null && groups.get(o.group).top == g.top) return o.ext;
        return null;
    }

    /** The contact behind an external user id (or a plain contact id). */
    Contact contactByUid(String uid) {
        if (uid == null) return null;
        for (Member m : members.values()) if (uid.equals(m.ext)) return contacts.get(m.contact);
        try {
            return contacts.get(Long.parseLong(uid));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    Group groupByExt(String ext) {
        for (Group g : groups.values()) if (g.ext.equals(ext)) return g;
        return null;
    }

    List<Long> children(long contactId) {
        List<Long> out = new ArrayList<>();
        for (Rel r : contacts.get(contactId).rels) if (r.parent) out.add(r.related);
        return out;
    }

    App appOf(long groupId, String type) {
        Group g = groups.get(groupId);
        while (g != null) {
            for (App a : g.apps) if (a.type.equals(type)) return a;
            g = g.parent == null ? null : groups.get(g.parent);
        }
        return null;
    }

    /** The app's item-list (viewer XML / JSON / page) URL; it already carries a query, as the app expects. */
    String viewerUrl(App a) {
        // The JSON feeds' path ends in "/": the app hands their URL to Retrofit as its base URL.
        return baseUrl + "apps/" + a.id + "/" + a.type + (a.type.endsWith("_feed") ? "/" : "") + "?app=" + a.id;
    }

    String registrationUrl(App a) {
        return baseUrl + "apps/" + a.id + "/register?app=" + a.id;
    }

    String photoUrl(Contact c) {
        return c.photos.isEmpty() ? null : c.photos.get(c.photos.size() - 1).url;
    }

    // ---- sign-in codes and tokens ----

    static String normalizeAddress(String address) {
        String a = address.replaceAll("##.*$", "").trim().toLowerCase(Locale.ROOT);
        if (a.contains("@")) return a;
        String digits = a.replaceAll("[^0-9]", "");
        return digits.length() > 10 ? digits.substring(digits.length() - 10) : digits;
    }

    /** Contacts whose e-mail or phone attribute matches the address. */
    List<Contact> contactsWithAddress(String address) {
        String wanted = normalizeAddress(address);
        List<Contact> out = new ArrayList<>();
        for (Contact c : contacts.values()) {
            for (Attr a : c.attrs) {
                AttrType t = attrType(a.type);
                if (t == null || a.values[0] == null) continue;
                boolean match = ("email".equals(t.category) || "phone".equals(t.category))
                        && normalizeAddress(a.values[0]).equals(wanted) && !wanted.isEmpty();
                if (match) {
                    out.add(c);
                    break;
                }
            }
        }
        return out;
    }

    String issueCode(String address) {
        Code c = new Code();
        c.code = String.format(Locale.ROOT, "%06d", random.nextInt(1_000_000));
        c.expires = System.currentTimeMillis() + codeLifetime;
        codes.put(normalizeAddress(address), c);
        return c.code;
    }

    String issueToken(long contactId) {
        byte[] b = new byte[16];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder("T");
        for (byte x : b) sb.append(String.format("%02x", x));
        Session s = new Session();
        s.contact = contactId;
        s.expires = System.currentTimeMillis() + tokenLifetime;
        sessions.put(sb.toString(), s);
        return sb.toString();
    }

    /** The contact owning a live token, provided the contact id matches (when given). */
    Contact contactForToken(String contactId, String token) {
        if (token == null) return null;
        Session s = sessions.get(token);
        if (s == null || s.expires < System.currentTimeMillis()) return null;
        if (contactId != null && !contactId.equals(String.valueOf(s.contact))) return null;
        return contacts.get(s.contact);
    }

    // ---- app hashes ----

    private static String norm(String s) {
        return s == null || s.equals("null") ? "" : s;
    }

    String hash(long appId, String uid, String gid, String timestamp) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret, "HmacSHA256"));
            byte[] h = mac.doFinal((appId + "|" + norm(uid) + "|" + norm(gid) + "|" + timestamp).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : Arrays.copyOf(h, 16)) sb.append(String.format("%02x", b));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** {hash, timestamp, expiration time} for an app, an external user id and an external group id. */
    String[] sign(long appId, String uid, String gid) {
        String ts = String.valueOf(System.currentTimeMillis() / 1000);
        String exp = stamp(Instant.ofEpochMilli(System.currentTimeMillis() + hashLifetime), ZoneOffset.UTC);
        return new String[]{hash(appId, uid, gid, ts), ts, exp};
    }

    /** Null when the signature is good, else the reason. */
    String checkSignature(long appId, String uid, String gid, String timestamp, String hash) {
        if (timestamp == null || hash == null) return "Missing hash";
        long ts;
        try {
            ts = Long.parseLong(timestamp);
        } catch (NumberFormatException e) {
            return "Invalid timestamp";
        }
        if (!hash(appId, uid, gid, timestamp).equals(hash)) return "Invalid hash";
        if (ts * 1000 + hashLifetime < System.currentTimeMillis()) return "Hash expired";
        return null;
    }
}
