// Stand-in for the organisation's directory server (see DirectoryServer): the groups' apps behind
// their viewer URLs (item lists in viewer XML, check-in, comments, likes, uploads, contact fields,
// contact update, home-page JSON and web pages).
package stubserver;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.w3c.dom.Element;

import stubserver.Store.App;
import stubserver.Store.Alert;
import stubserver.Store.Attr;
import stubserver.Store.AttrType;
import stubserver.Store.CheckIn;
import stubserver.Store.Comment;
import stubserver.Store.Contact;
import stubserver.Store.Feature;
import stubserver.Store.Group;
import stubserver.Store.Item;
import stubserver.Store.Member;
import stubserver.Store.Tile;

/** Requests under /apps/{appId}/... carrying the app's signature (uid, gid, timestamp, hash). */
final class AppEndpoints {
    static final class Reply {
        final int status;
        final String type, body;

        Reply(int status, String type, String body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }
    }

    private static final String XML = "text/xml; charset=UTF-8", JSON = "application/json; charset=UTF-8", HTML = "text/html; charset=UTF-8";
    private final Store store;

    AppEndpoints(Store store) {
        this.store = store;
    }

    Reply handle(String path, String method, Map<String, String> p) {
        String[] parts = path.split("/"); // "", "apps", id, rest...
        App a;
        try {
            a = store.apps.get(Long.parseLong(parts[2]));
        } catch (RuntimeException e) {
            a = null;
        }
        if (a == null) return new Reply(404, "text/plain", "No such app");
        String rest = parts.length > 3 ? parts[3] : "";
        synchronized (store) {
            String err = store.checkSignature(a.id, p.get("uid"), p.get("gid"), p.get("timestamp"), p.get("hash"));
            Contact me = store.contactByUid(p.get("uid"));
            if (err == null && me == null) err = "Unknown user " + p.get("uid");
            if (rest.equals("register")) return page(a, me, null, "Registration", "Sign-up for " + a.name + " is open to members of " + store.group(a.group).name + ".");
            if (rest.equals("event") && parts.length > 4) return event(a, store.items.get(parts[4]), me, err, p);
            switch (a.type) {
                case "feed": return err != null ? listError(err) : feed(a, me, p);
                case "calendar": return err != null ? listError(err) : calendar(a, me);
                case "comments": return err != null ? listError(err) : comments(a, me, p);
                case "upload": return err != null ? listError(err) : upload(a, me, p);
                case "checkin":
                case "checkin_admin":
                    if (p.containsKey("registration_id") || p.containsKey("position_id")) {
                        if (err != null) return checkInResult(false, err, null, null, null);
                        if (p.containsKey("action_type") || "scan".equals(p.get("mode"))) return checkInAction(a, me, p);
                        return attendance(a, me, p);
                    }
                    return err != null ? listError(err) : checkInList(a, me);
                case "contact_update": return err != null ? checkInResult(false, err, null, null, null) : contactUpdate(me, p);
                case "profile_update": return err != null ? listError(err) : contactFields(a, me);
                case "hierarchy_feed": return err != null ? jsonError(err) : groupData(a, me);
                case "user_config_feed": return err != null ? jsonError(err) : userData(a, me);
                case "profile_edit": return profileEdit(a, me, err, p);
                default: // plain web apps (html, shtml, facebook, apps) are public pages
                    return page(a, err == null ? me : null, null, a.name, "Welcome to " + a.name + " of " + store.group(a.group).name + ".");
            }
        }
    }

    // ---- viewer XML lists ----

    private static Reply xml(Xml x) {
        return new Reply(200, XML, x.toString());
    }

    private static Reply listError(String message) {
        return xml(Xml.doc().open("response").leaf("success", "false").leaf("message", message).close("response"));
    }

    private static String enc(String s) {
        return s == null ? null : URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static String local(Instant i) {
        return Store.stamp(i, ZoneId.systemDefault());
    }

    private static String utc(Instant i) {
        return Store.stamp(i, ZoneOffset.UTC);
    }

    private List<Item> itemsOf(App a) {
        List<Item> out = new ArrayList<>();
        for (Item it : store.items.values()) if (it.app == a.id) out.add(it);
        out.sort(Comparator.comparing((Item it) -> it.when).reversed());
        return out;
    }

    private void poster(Xml x, long contactId, long groupId) {
        Contact c = store.contacts.get(contactId);
        if (c == null) return;
        x.leaf("posted_by_id", store.extUserId(c.id, groupId)).leaf("posted_by_name", c.fullName()).leaf("posted_by_photo", store.photoUrl(c));
    }

    private Reply feed(App a, Contact me, Map<String, String> p) {
        Contact blocked = store.contactByUid(p.get("block_account_id"));
        Xml x = Xml.doc().open("response").leaf("success", "true").open("items");
        for (Item it : itemsOf(a)) {
            if (blocked != null && it.by == blocked.id) continue;
            Group g = store.group(it.toGroup);
            x.open("item").leaf("id", it.id).leaf("name", enc(it.name)).leaf("type", it.type).leaf("sub_type", it.subType)
                    .leaf("date", local(it.when)).leaf("date_utc", utc(it.when)).leaf("url", it.url).leaf("image", it.image)
                    .leaf("description", enc(it.description));
            poster(x, it.by, it.toGroup);
            List<String> likers = new ArrayList<>();
            for (long l : it.likes) likers.add(store.contacts.get(l).fullName());
            Comment last = it.comments.isEmpty() ? null : it.comments.get(it.comments.size() - 1);
            x.leaf("posted_to_group_name", g.name).leaf("posted_to_group_id", g.ext).leaf("extra", it.extra)
                    .leaf("filebucket_item_id", it.id).leaf("filebucket_last_comment", last == null ? null : last.text)
                    .leaf("filebucket_like_names", String.join(", ", likers)).leaf("filebucket_i_like", Xml.yesNo(it.likes.contains(me.id)))
                    .leaf("filebucket_likes", it.likes.size()).leaf("filebucket_comment_count", it.comments.size()).close("item");
        }
        return xml(x.close("items").close("response"));
    }

    private static String eventStatus(Item it, Contact me) {
        Instant end = it.when.plus(it.lengthMinutes, ChronoUnit.MINUTES);
        if (end.isBefore(Instant.now())) return "past";
        if (it.registered.contains(me.id)) return "registered";
        if (it.opens != null && Instant.now().isBefore(it.opens))
            return "opens_on: " + DateTimeFormatter.ofPattern("MMM d, HH:mm", Locale.US).format(it.opens.atZone(ZoneId.systemDefault()));
        if (it.max != null && it.registered.size() >= it.max) return "full";
        return "register";
    }

    private Reply calendar(App a, Contact me) {
        Xml x = Xml.doc().open("response").leaf("success", "true").open("items");
        List<Item> list = itemsOf(a);
        list.sort(Comparator.comparing((Item it) -> it.when));
        for (Item it : list) {
            boolean registered = it.registered.contains(me.id);
            x.open("item").leaf("id", it.id).leaf("name", enc(it.name)).leaf("type", it.type).leaf("sub_type", it.subType)
                    .leaf("date", local(it.when)).leaf("date_utc", utc(it.when)).leaf("length_minutes", it.lengthMinutes)
                    .leaf("url", it.url).leaf("image", it.image).leaf("description", enc(it.description))
                    .leaf("is_registered", Xml.yesNo(registered)).leaf("status", eventStatus(it, me))
                    .leaf("reminder_time_utc", registered ? utc(it.when.minus(1, ChronoUnit.HOURS)) : null)
                    .leaf("has_options", Xml.yesNo(it.max != null)).leaf("extra", it.extra);
            Group g = store.group(it.toGroup);
            x.leaf("posted_to_group_name", g.name).leaf("posted_to_group_id", g.ext).close("item");
        }
        return xml(x.close("items").close("response"));
    }

    /** The comments of one feed item (filebucket_item_id). */
    private Reply comments(App a, Contact me, Map<String, String> p) {
        Item it = store.items.get(String.valueOf(p.get("filebucket_item_id")));
        if (it == null) return listError("Unknown item " + p.get("filebucket_item_id"));
        Contact blocked = store.contactByUid(p.get("block_account_id"));
        Member m = store.member(me.id, a.group);
        Xml x = Xml.doc().open("response").leaf("success", "true").leaf("user_role", m != null && m.admin ? "admin" : "member").open("items");
        for (Comment c : it.comments) {
            if (blocked != null && c.by == blocked.id) continue;
            x.open("item").leaf("id", c.id).leaf("comment", c.text);
            poster(x, c.by, a.group);
            x.leaf("contact_id", c.by).leaf("date_utc", utc(c.when)).close("item");
        }
        return xml(x.close("items").close("response"));
    }

    private boolean featureOn(long groupId, String name) {
        Group g = store.group(groupId);
        for (Group h = g; h != null; h = h.parent == null ? null : store.group(h.parent)) {
            for (Feature f : h.features) if (f.name.equals(name)) return f.enabled;
        }
        return false;
    }

    /** Comments, likes and new posts (item_type comment, like, unlike, post, photo, file). */
    private Reply upload(App a, Contact me, Map<String, String> p) {
        String type = String.valueOf(p.get("item_type"));
        Item it = store.items.get(String.valueOf(p.get("filebucket_item_id")));
        switch (type) {
            case "comment": {
                if (it == null) return listError("Unknown item " + p.get("filebucket_item_id"));
                String text = p.get("comments");
                if (text == null || text.trim().isEmpty()) return listError("Empty comment");
                Comment c = new Comment();
                c.id = "C" + store.newId();
                c.by = me.id;
                c.text = text.trim();
                c.when = Instant.now();
                it.comments.add(c);
                return uploaded(it.id);
            }
            case "like":
            case "unlike": {
                if (it == null) return listError("Unknown item " + p.get("filebucket_item_id"));
                boolean changed = type.equals("like") ? it.likes.add(me.id) : it.likes.remove(me.id);
                if (!changed) {
                    return xml(Xml.doc().open("response").leaf("success", "false").leaf("exists", "yes")
                            .leaf("message", "Already exists").close("response"));
                }
                return uploaded(it.id);
            }
            case "post":
            case "photo":
            case "file": {
                Member m = store.member(me.id, a.group);
                if (m == null) m = store.member(me.id, store.group(a.group).top);
                if (m == null) return listError("Not a member of " + store.group(a.group).name);
                String feature = type.equals("post") ? "activityfeedallowposts" : type.equals("photo") ? "activityfeedallowphotos" : "activityfeedallowfiles";
                if (!featureOn(a.group, feature) || (type.equals("photo") && !m.canPhoto) || (type.equals("file") && !m.canFile)) {
                    return listError("Posting a " + type + " is not allowed in " + store.group(a.group).name);
                }
                App feed = store.appOf(a.group, "feed");
                if (feed == null) return listError("No feed in " + store.group(a.group).name);
                Item n = new Item();
                n.id = "F" + store.newId();
                n.app = feed.id;
                n.type = type;
                n.name = p.get("item_name") != null ? p.get("item_name") : type;
                n.description = p.get("item_description");
                n.by = me.id;
                n.toGroup = a.group;
                n.when = Instant.now();
                n.locationKey = p.get("item_location_key");
                // the file's CDN URL names its handle, which this server's file store serves (photos over https)
                if (type.equals("photo")) n.image = store.secureBaseUrl + "files/" + n.locationKey;
                if (type.equals("file")) n.url = store.baseUrl + "files/" + n.locationKey;
                store.items.put(n.id, n);
                return uploaded(n.id);
            }
            default:
                return listError("Unknown item_type " + type);
        }
    }

    private static Reply uploaded(String itemId) {
        return xml(Xml.doc().open("response").leaf("success", "true").leaf("filebucket_item_id", itemId).close("response"));
    }

    // ---- check-in ----

    /** Check-in items of the app: the app's own; for the admin app, those of its group's check-in apps that the user runs. */
    private List<CheckIn> checkInsOf(App a, Contact me) {
        List<CheckIn> out = new ArrayList<>();
        for (CheckIn ci : store.checkIns.values()) {
            App owner = store.apps.get(ci.app);
            if (a.type.equals("checkin") ? ci.app == a.id : owner.group == a.group && ci.admins.contains(me.id)) out.add(ci);
        }
        out.sort(Comparator.comparing((CheckIn ci) -> ci.start));
        return out;
    }

    private Reply checkInList(App a, Contact me) {
        Xml x = Xml.doc().open("response").leaf("success", "true").open("items");
        for (CheckIn ci : checkInsOf(a, me)) {
            boolean admin = ci.admins.contains(me.id);
            Instant opens = ci.start.minus(30, ChronoUnit.MINUTES);
            x.open("item").leaf("registration_id", ci.id).leaf("name", enc(ci.name)).leaf("type", ci.type)
                    .leaf("date", local(ci.start)).leaf("date_utc", utc(ci.start))
                    .leaf("check_in_time", local(opens)).leaf("check_in_time_utc", utc(opens))
                    .leaf("check_in_end_time", local(ci.end)).leaf("check_in_end_time_utc", utc(ci.end))
                    .leaf("check_in_closed", Xml.yesNo(ci.closed || ci.end.isBefore(Instant.now())))
                    .leaf("reminder_zone", ZoneId.systemDefault().getId())
                    .leaf("reminder_time_utc", utc(ci.start.minus(15, ChronoUnit.MINUTES)) + ".000")
                    .leaf("check_out_time_utc", utc(ci.end)).leaf("reminder_out_time_utc", utc(ci.end.minus(5, ChronoUnit.MINUTES)))
                    .leaf("is_registered", Xml.yesNo(ci.registered.contains(me.id)))
                    .leaf("latitude", ci.lat).leaf("longitude", ci.lon).leaf("radius", ci.radius)
                    .leaf("automatic_beacon", Xml.yesNo(ci.autoBeacon))
                    .leaf("require_check_in_gps", Xml.yesNo(ci.gpsIn)).leaf("require_check_out_gps", Xml.yesNo(ci.gpsOut))
                    .leaf("require_check_in_beacon", Xml.yesNo(ci.beaconIn)).leaf("require_check_out_beacon", Xml.yesNo(ci.beaconOut))
                    .leaf("code", admin ? ci.code : null)
                    .leaf("is_checked_in", Xml.yesNo(ci.checkedIn.contains(me.id) && !ci.checkedOut.contains(me.id)))
                    .leaf("is_checked_out", Xml.yesNo(ci.checkedOut.contains(me.id)))
                    .leaf("attendee_min", ci.min).leaf("attendee_max", ci.max).leaf("attendee_count", ci.checkedIn.size())
                    .leaf("is_flex_shift", Xml.yesNo(ci.flex)).leaf("is_admin", Xml.yesNo(admin))
                    .leaf("is_end_user", Xml.yesNo(ci.registered.contains(me.id))).close("item");
        }
        return xml(x.close("items").close("response"));
    }

    private Reply checkInResult(boolean ok, String message, List<Contact> accounts, Boolean in, Boolean out) {
        Xml x = Xml.doc().open("response").leaf("validRequest", String.valueOf(ok)).leaf("responseMessage", message);
        if (accounts != null) {
            x.open("relatedAccounts");
            for (Contact c : accounts) {
                x.open("account").leaf("accountId", c.id).leaf("accountName", enc(c.fullName())).leaf("accountRequired", "no").close("account");
            }
            x.close("relatedAccounts");
        }
        if (in != null) x.leaf("checkedIn", Xml.yesNo(in)).leaf("checkedOut", Xml.yesNo(out));
        return xml(x.close("response"));
    }

    private static double metres(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6_371_000 * Math.asin(Math.sqrt(h));
    }

    private Reply checkInAction(App a, Contact me, Map<String, String> p) {
        CheckIn ci = checkInOf(p);
        if (ci == null) return checkInResult(false, "Unknown check-in", null, null, null);
        if (ci.closed || ci.end.isBefore(Instant.now())) return checkInResult(false, "Check-in for " + ci.name + " is closed", null, null, null);
        if (Instant.now().isBefore(ci.start.minus(30, ChronoUnit.MINUTES))) {
            return checkInResult(false, "Check-in for " + ci.name + " opens at " + local(ci.start.minus(30, ChronoUnit.MINUTES)), null, null, null);
        }
        if ("scan".equals(p.get("mode"))) {
            ci.scans.add(p.get("scanned_id"));
            if (!ci.admins.contains(me.id)) return checkInResult(false, "Only an administrator of " + ci.name + " can scan", null, null, null);
            Contact who = store.contactByUid(p.get("scanned_id"));
            if (who == null) return checkInResult(false, "Unknown code " + p.get("scanned_id"), null, null, null);
            // a card whose holder has children registered here: the admin chooses the accounts, then each chosen one is toggled
            List<Contact> family = new ArrayList<>();
            if (p.get("account_list") != null) {
                for (String id : Store.list(p.get("account_list"))) {
                    long cid = Long.parseLong(id);
                    if (cid != who.id && !store.children(who.id).contains(cid)) return checkInResult(false, "Account " + cid + " is not " + who.fullName() + "'s", null, null, null);
                    family.add(store.contacts.get(cid));
                }
            } else {
                for (long cid : store.children(who.id)) if (ci.registered.contains(cid)) family.add(store.contacts.get(cid));
                if (!family.isEmpty()) {
                    family.add(0, who);
                    return checkInResult(false, "Choose the accounts of " + who.fullName(), family,
                            ci.checkedIn.contains(who.id) && !ci.checkedOut.contains(who.id), ci.checkedOut.contains(who.id));
                }
                family.add(who);
            }
            for (Contact c : family) {
                boolean present = ci.checkedIn.contains(c.id) && !ci.checkedOut.contains(c.id);
                if (ci.checkedIn.contains(c.id) && !(present && "in_out".equals(ci.type))) return checkInResult(false, c.fullName() + " is already checked in", null, true, false);
            }
            StringBuilder done = new StringBuilder();
            boolean out = false;
            for (Contact c : family) {
                out = ci.checkedIn.contains(c.id) && "in_out".equals(ci.type);
                if (out) ci.checkedOut.add(c.id);
                else ci.checkedIn.add(c.id);
                done.append(done.length() > 0 ? ", " : "").append(c.fullName()).append(out ? " checked out" : " checked in");
            }
            return checkInResult(true, done.toString(), null, !out, out);
        }
        String action = String.valueOf(p.get("action_type"));
        boolean auto = action.equals("auto") || action.equals("autocheckin");
        boolean in = action.equals("checkin") || (auto && !(ci.checkedIn.contains(me.id) && !ci.checkedOut.contains(me.id)));
        if (!in && !"in_out".equals(ci.type)) return checkInResult(false, ci.name + " has no check-out", null, null, null);
        String code = p.get("code");
        if (code != null) {
            if (!code.equalsIgnoreCase(ci.code)) return checkInResult(false, "Wrong code", null, null, null);
        } else {
            if ((in ? ci.gpsIn : ci.gpsOut) && ci.lat != null) {
                if (p.get("latitude") == null || p.get("longitude") == null) return checkInResult(false, "Your location is needed", null, null, null);
                double d = metres(ci.lat, ci.lon, Double.parseDouble(p.get("latitude")), Double.parseDouble(p.get("longitude")));
                if (d > ci.radius) return checkInResult(false, "You are not in range of " + ci.name + " (" + Math.round(d) + " m away)", null, null, null);
            }
            if ((in ? ci.beaconIn : ci.beaconOut) && !"Yes".equalsIgnoreCase(p.get("beacon")) && !"Auto".equalsIgnoreCase(p.get("beacon"))) {
                return checkInResult(false, "The beacon of " + ci.name + " is required", null, null, null);
            }
        }
        List<Contact> accounts = new ArrayList<>();
        List<Long> mine = new ArrayList<>(store.children(me.id));
        if (p.get("account_list") != null) {
            for (String id : Store.list(p.get("account_list"))) {
                long cid = Long.parseLong(id);
                if (cid != me.id && !mine.contains(cid)) return checkInResult(false, "Account " + cid + " is not yours", null, null, null);
                accounts.add(store.contacts.get(cid));
            }
        } else {
            List<Contact> related = new ArrayList<>();
            for (long cid : mine) if (ci.registered.contains(cid)) related.add(store.contacts.get(cid));
            if (!related.isEmpty() && !auto) {
                related.add(0, me);
                return checkInResult(false, "Choose the accounts for " + ci.name, related, null, null);
            }
            accounts.add(me);
        }
        for (Contact c : accounts) {
            boolean present = ci.checkedIn.contains(c.id) && !ci.checkedOut.contains(c.id);
            if (in && present) return checkInResult(false, c.fullName() + " is already checked in", null, true, false);
            if (!in && !present) return checkInResult(false, c.fullName() + " is not checked in", null, false, ci.checkedOut.contains(c.id));
        }
        for (Contact c : accounts) {
            if (in) {
                ci.checkedIn.add(c.id);
                ci.checkedOut.remove(c.id);
            } else {
                ci.checkedOut.add(c.id);
            }
        }
        return checkInResult(true, (in ? "Checked in to " : "Checked out of ") + ci.name, null, in, !in);
    }

    private CheckIn checkInOf(Map<String, String> p) {
        try {
            return store.checkIns.get(Long.parseLong(p.containsKey("registration_id") ? p.get("registration_id") : p.get("position_id")));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private Reply attendance(App a, Contact me, Map<String, String> p) {
        CheckIn ci = checkInOf(p);
        if (ci == null || !ci.admins.contains(me.id)) return page(a, me, "Not an administrator of this check-in", null, null);
        StringBuilder sb = new StringBuilder("<ul>");
        for (long cid : ci.registered) {
            Contact c = store.contacts.get(cid);
            String state = ci.checkedOut.contains(cid) ? "checked out" : ci.checkedIn.contains(cid) ? "checked in" : "absent";
            sb.append("<li>").append(Xml.escape(c.fullName())).append(": ").append(state).append("</li>");
        }
        return page(a, me, null, "Attendance: " + ci.name, sb.append("</ul>").toString());
    }

    // ---- contact fields and contact update ----

    private Reply contactFields(App a, Contact me) {
        Xml x = Xml.doc().open("response").leaf("success", "true").leaf("photoUrl", store.photoUrl(me));
        for (String cat : new String[]{"address", "phone", "email"}) {
            String section = cat.equals("address") ? "addresses" : cat + "s";
            x.open(section);
            for (Attr at : me.attrs) {
                AttrType t = store.attrType(at.type);
                if (t == null || !cat.equals(t.category) || store.group(t.group).top != store.group(a.group).top) continue;
                x.open(cat).leaf("type", t.subtype != null ? t.subtype : t.name).leaf("privacy", at.privateIn.contains(a.group) ? "private" : "public");
                if (cat.equals("address")) {
                    for (int i = 0; i < 5; i++) x.leaf("address" + (i + 1), at.values[i]);
                    x.leaf("country", at.values[5]);
                } else {
                    x.leaf(cat.equals("phone") ? "number" : "email", at.values[0]);
                }
                x.close(cat);
            }
            x.close(section);
        }
        return xml(x.close("response"));
    }

    private Reply contactUpdate(Contact me, Map<String, String> p) {
        Element c;
        try {
            c = Xml.parse(String.valueOf(p.get("xml")));
        } catch (Exception e) {
            return checkInResult(false, "Malformed contact update", null, null, null);
        }
        Long cid = Xml.number(c, "cid");
        if (cid == null || cid != me.id) return checkInResult(false, "Contact " + cid + " does not match the signature", null, null, null);
        Element hide = Xml.find(c, "hide");
        if (hide != null) {
            String[][] keys = {{"email", "email"}, {"name", "name"}, {"cellPhone", "cell_phone"}, {"workPhone", "work_phone"},
                    {"homePhone", "home_phone"}, {"address", "address"}, {"all", "all"}};
            for (String[] k : keys) {
                String v = Xml.text(hide, k[0]);
                if (v != null) me.hide.put(k[1], String.valueOf(v.equalsIgnoreCase("yes") || v.equalsIgnoreCase("true")));
            }
            me.modified = System.currentTimeMillis();
        }
        String login = Xml.text(c, "lastLoginTime");
        if (login != null) me.lastLogin = login;
        return checkInResult(true, "Contact updated", null, null, null);
    }

    // ---- home page JSON ----

    private static Reply jsonError(String message) {
        return new Reply(403, JSON, Json.write(Map.of("error", message)));
    }

    private Map<String, Object> alert(Alert al) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", al.id);
        m.put("title", al.title);
        m.put("body", al.body);
        m.put("start_date", utc(al.start));
        m.put("end_date", utc(al.end));
        Map<String, Object> config = new LinkedHashMap<>();
        config.put("type", al.kind);
        config.put("subtype", al.subtype);
        config.put("interval", al.interval == null ? null : String.valueOf(al.interval));
        config.put("ok_button", al.ok);
        config.put("dis_button", al.dismiss);
        m.put("config", config);
        if (al.url != null) m.put("action", Map.of("url", al.url));
        Map<String, Object> icon = new LinkedHashMap<>();
        icon.put("fa_name", al.fa);
        m.put("icon", icon);
        return m;
    }

    private List<Object> alertsFor(Group g, boolean user) {
        List<Object> out = new ArrayList<>();
        for (Alert al : store.alerts) {
            if (al.group == g.id && al.user == user && (al.end == null || al.end.isAfter(Instant.now()))) out.add(alert(al));
        }
        return out;
    }

    /** The hierarchy feed: the group data (greeting, tiles, slider alerts) of the app's group and its sub-groups. */
    private Reply groupData(App a, Contact me) {
        List<Object> groupData = new ArrayList<>();
        for (Group g : store.groups.values()) {
            if (g.id != a.group && (g.parent == null || g.parent != a.group)) continue;
            List<Object> items = new ArrayList<>();
            List<Integer> top = new ArrayList<>();
            for (Tile t : store.tiles) {
                if (t.group != g.id) continue;
                Map<String, Object> tile = new LinkedHashMap<>();
                tile.put("id", t.id);
                tile.put("title", t.title);
                Map<String, Object> icon = new LinkedHashMap<>();
                icon.put("fa_name", t.fa);
                icon.put("url", t.iconUrl);
                tile.put("icon", icon);
                Map<String, Object> action = new LinkedHashMap<>();
                action.put("url", t.url);
                action.put("browserType", t.browser);
                action.put("view", t.view);
                if (!t.submenu.isEmpty()) action.put("submenu", Map.of("idList", t.submenu));
                tile.put("action", action);
                items.add(tile);
                if (t.top) top.add(t.id);
            }
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", g.ext);
            m.put("name", g.name);
            String greeting = store.greetings.get(String.valueOf(g.id));
            m.put("greeting", greeting == null ? null : greeting.replace("{first}", me.preferred != null ? me.preferred : me.first));
            m.put("bgHomeUrl", store.baseUrl + "photos/group-" + g.id + ".png");
            m.put("alerts", alertsFor(g, false));
            m.put("home", Map.of("items", items, "topLevelIds", top));
            groupData.add(m);
        }
        return new Reply(200, JSON, Json.write(Map.of("api_ver", 1, "groupData", groupData)));
    }

    /** The user config feed: the user's own home items and popup alerts per group. */
    private Reply userData(App a, Contact me) {
        List<Object> groupData = new ArrayList<>();
        for (Group g : store.groups.values()) {
            if (g.id != a.group && (g.parent == null || g.parent != a.group)) continue;
            if (store.member(me.id, g.id) == null && store.member(me.id, g.top) == null) continue;
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", g.ext);
            m.put("name", g.name);
            String home = store.homeItems.get(g.id);
            if (home != null) {
                List<Object> ids = new ArrayList<>();
                for (String entry : Store.list(home)) {
                    String[] idAndSub = entry.split(":");
                    Map<String, Object> item = new LinkedHashMap<>();
                    item.put("id", Integer.parseInt(idAndSub[0]));
                    if (idAndSub.length > 1) {
                        List<Integer> sub = new ArrayList<>();
                        for (String s : idAndSub[1].split("\\+")) sub.add(Integer.parseInt(s));
                        item.put("submenuItemIds", sub);
                    }
                    ids.add(item);
                }
                m.put("homeItemIds", ids);
            }
            m.put("alerts", alertsFor(g, true));
            groupData.add(m);
        }
        return new Reply(200, JSON, Json.write(Map.of("api_ver", 1, "groupData", groupData)));
    }

    // ---- web pages ----

    private Reply page(App a, Contact me, String err, String title, String bodyHtml) {
        if (err != null) {
            return new Reply(403, HTML, "<html><head><title>Error</title></head><body><h1>Error</h1><p>" + Xml.escape(err) + "</p></body></html>");
        }
        String who = me == null ? "" : "<p>Signed in as " + Xml.escape(me.fullName()) + "</p>";
        return new Reply(200, HTML, "<html><head><title>" + Xml.escape(title) + "</title></head><body><h1>" + Xml.escape(title)
                + "</h1>" + who + bodyHtml + "</body></html>");
    }

    private Reply event(App a, Item it, Contact me, String err, Map<String, String> p) {
        if (it == null || it.app != a.id) return page(a, me, "No such event", null, null);
        if (err != null) return page(a, me, err, null, null);
        String act = p.get("action");
        String note = "";
        if ("register".equals(act)) {
            if (!"register".equals(eventStatus(it, me))) note = "<p>Registration is not possible: " + eventStatus(it, me) + "</p>";
            else {
                it.registered.add(me.id);
                // the app showing the page hears of the registration through its JS interface (AppSubItemWebFragment)
                note = "<p>You are registered.</p><script>if (window.MobileInterface) MobileInterface.notifyEvent('registered');</script>";
            }
        } else if ("unregister".equals(act) && it.registered.remove(me.id)) {
            note = "<p>Your registration was cancelled.</p>";
        }
        return page(a, me, null, it.name, note + "<p>" + Xml.escape(local(it.when)) + ", " + it.lengthMinutes + " minutes</p><p>"
                + Xml.escape(it.description == null ? "" : it.description) + "</p><p>Status: " + eventStatus(it, me) + "</p>"
                + ("register".equals(eventStatus(it, me)) ? "<form method=\"post\"><input type=\"hidden\" name=\"action\" value=\"register\"/><button>Register</button></form>" : ""));
    }

    /** The profile-edit web app: shows the profile; first_name, last_name, preferred_name, title parameters change it. */
    private Reply profileEdit(App a, Contact me, String err, Map<String, String> p) {
        if (err != null) return page(a, me, err, null, null);
        boolean changed = false;
        if (p.get("first_name") != null) { me.first = p.get("first_name"); changed = true; }
        if (p.get("last_name") != null) { me.last = p.get("last_name"); changed = true; }
        if (p.get("preferred_name") != null) { me.preferred = p.get("preferred_name"); changed = true; }
        if (p.get("title") != null) { me.title = p.get("title"); changed = true; }
        if (changed) me.modified = System.currentTimeMillis();
        return page(a, me, null, a.name, (changed ? "<p>Saved.</p>" : "") + "<form method=\"post\"><input name=\"first_name\" value=\""
                + Xml.escape(String.valueOf(me.first)) + "\"/><input name=\"last_name\" value=\"" + Xml.escape(String.valueOf(me.last))
                + "\"/><button>Save</button></form>");
    }

    /** Minimal JSON writer for maps, lists, strings, numbers, booleans and null. */
    static final class Json {
        static String write(Object o) {
            StringBuilder sb = new StringBuilder();
            write(sb, o);
            return sb.toString();
        }

        private static void write(StringBuilder sb, Object o) {
            if (o == null) sb.append("null");
            else if (o instanceof Number || o instanceof Boolean) sb.append(o);
            else if (o instanceof Map) {
                sb.append('{');
                boolean first = true;
                for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
                    if (!first) sb.append(',');
                    first = false;
                    write(sb, String.valueOf(e.getKey()));
                    sb.append(':');
                    write(sb, e.getValue());
                }
                sb.append('}');
            } else if (o instanceof List) {
                sb.append('[');
                boolean first = true;
                for (Object v : (List<?>) o) {
                    if (!first) sb.append(',');
                    first = false;
                    write(sb, v);
                }
                sb.append(']');
            } else {
                sb.append('"');
                for (char c : o.toString().toCharArray()) {
                    if (c == '"' || c == '\\') sb.append('\\').append(c);
                    else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                    else sb.append(c);
                }
                sb.append('"');
            }
        }
    }
}
