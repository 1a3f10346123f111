// Stand-in for the organisation's directory server (see DirectoryServer): the directory API, one
// endpoint whose action is the root element of the XML request ("xml" parameter).
package stubserver;

import java.time.Instant;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

import stubserver.Store.App;
import stubserver.Store.Attr;
import stubserver.Store.AttrType;
import stubserver.Store.Code;
import stubserver.Store.Contact;
import stubserver.Store.Favorite;
import stubserver.Store.Feature;
import stubserver.Store.Group;
import stubserver.Store.GroupStatus;
import stubserver.Store.Member;
import stubserver.Store.Named;
import stubserver.Store.Photo;
import stubserver.Store.Position;
import stubserver.Store.Rel;

/** Answers the directory actions. Element names follow the app's request builders and SAX handlers. */
final class DirectoryActions {
    private final Store store;

    DirectoryActions(Store store) {
        this.store = store;
    }

    String handle(String body) {
        Element req;
        try {
            req = Xml.parse(body);
        } catch (Exception e) {
            return error("response", "Malformed request: " + e.getMessage());
        }
        String action = req.getTagName();
        synchronized (store) {
            switch (action) {
                case "directoryAuthRequest": return authRequest(req);
                case "directoryAuthVerify": return authVerify(req);
                case "BadContentRequest": return badContent(req);
                default:
            }
            String root = responseRoot(action);
            if (root == null) return error("response", "Unknown action " + action);
            Contact me = store.contactForToken(Xml.text(req, "contactId"), Xml.text(req, "token"));
            if (me == null) return error(root, "Invalid token or contact");
            switch (action) {
                case "loginVerify": return loginVerify(me, req);
                case "directoryGroupListRequest": return groupList(me, req);
                case "directoryGetGroupStatuses": return statuses(me);
                case "directoryFavoritesRequest": return favorites(me);
                case "directoryFeaturesRequest": return features(me);
                case "directoryAttributeTypeRequest": return attributeTypes(me, req);
                case "directoryFindNewGroups": return findGroups(me);
                case "directoryJoinNewGroup": return joinGroup(me, req);
                case "directoryModifyFavoriteRequest": return modifyFavorite(me, req);
                case "directoryContactListRequest": return contactList(me, req);
                case "directoryChangesRequest": return changes(me, req);
                case "directoryProfileRequest": return profile(me, req);
                case "directoryContactsOnDemandRequest": return contactsOnDemand(me, req);
                case "notificationToken": return notificationToken(me, req);
                case "channelsSubscription": return channels(me, req);
                case "directoryApplicationHashRequest": return appHash(me, req);
                case "AppsHashRequest": return appsHashes(me, req);
                default: return error("response", "Unknown action " + action);
            }
        }
    }

    private static String responseRoot(String action) {
        switch (action) {
            case "loginVerify": return "loginVerifyResponse";
            case "directoryGroupListRequest": return "directoryGroupListResponse";
            case "directoryGetGroupStatuses": return "directoryGetGroupStatusesResponse";
            case "directoryFavoritesRequest": return "directoryFavoritesResponse";
            case "directoryFeaturesRequest": return "directoryFeaturesResponse";
            case "directoryAttributeTypeRequest": return "directoryAttributeTypeResponse";
            case "directoryFindNewGroups": return "directoryFindNewGroupsResponse";
            case "directoryJoinNewGroup": return "directoryAnonymousResponse";
            case "directoryModifyFavoriteRequest": return "directoryModifyFavoriteResponse";
            case "directoryContactListRequest": return "directoryContactListResponse";
            case "directoryChangesRequest": return "directoryChangesResponse";
            case "directoryProfileRequest": return "directoryProfileResponse";
            case "directoryContactsOnDemandRequest": return "directoryContactsOnDemandRequest";
            case "notificationToken": return "notificationTokenResponse";
            case "channelsSubscription": return "channelsSubscriptionResponse";
            case "directoryApplicationHashRequest":
            case "AppsHashRequest": return "directoryApplicationHashResponse";
            default: return null;
        }
    }

    static String error(String root, String message) {
        return Xml.doc().open(root).leaf("validRequest", "false").leaf("responseMessage", message).close(root).toString();
    }

    private static Xml ok(String root, String message) {
        return Xml.doc().open(root).leaf("validRequest", "true").leaf("responseMessage", message);
    }

    // ---- sign-in ----

    private static String address(Element req) {
        String a = Xml.text(req, "email");
        return a != null ? a : Xml.text(req, "phone");
    }

    private String authRequest(Element req) {
        String root = "directoryAuthResponse";
        String address = address(req);
        if (address == null) return error(root, "An e-mail address or phone number is required");
        if (store.contactsWithAddress(address).isEmpty()) return error(root, "No account found for " + address);
        address = address.replaceAll("##.*$", "");
        String code = store.issueCode(address);
        System.out.println("[stand-in directory server] sign-in code for " + address + ": " + code); // stands for the e-mail/SMS
        return ok(root, "A login code was sent to " + address).close(root).toString();
    }

    private String authVerify(Element req) {
        String root = "directoryAuthVerifyResponse";
        String address = address(req);
        String given = Xml.text(req, "authToken");
        if (address == null || given == null) return error(root, "Address and login code are required");
        String key = Store.normalizeAddress(address);
        Code code = store.codes.get(key);
        if (code == null || !code.code.equals(given)) return error(root, "Invalid login code");
        if (code.expires < System.currentTimeMillis()) {
            return Xml.doc().open(root).leaf("validRequest", "false").leaf("responseMessage", "Login code expired")
                    .leaf("expired", "true").close(root).toString();
        }
        List<Contact> matches = store.contactsWithAddress(address);
        Long chosen = Xml.number(req, "contactId");
        Contact me = null;
        if (chosen != null) {
            for (Contact c : matches) if (c.id == chosen) me = c;
            if (me == null) return error(root, "Contact " + chosen + " does not use " + address);
        } else if (matches.size() == 1) {
            me = matches.get(0);
        } else {
            // several contacts share the address: list them; the app asks again with the chosen one
            Xml x = ok(root, "Several contacts use " + address).leaf("expired", "false").open("accounts");
            for (Contact c : matches) {
                x.open("account").leaf("contactId", c.id).leaf("type", c.type).leaf("title", c.title)
                        .leaf("name", c.fullName()).leaf("firstName", c.first).leaf("middleName", c.middle)
                        .leaf("lastName", c.last).leaf("suffix", c.suffix).leaf("photoId", c.photoId).open("groups");
                for (Group g : store.ownGroups(c.id)) {
                    if (g.parent == null) {
                        x.open("group").leaf("gid", g.id).leaf("name", g.name).leaf("organizationId", store.organization)
                                .leaf("topLevelGroupId", g.top).close("group");
                    }
                }
                x.close("groups").close("account");
            }
            return x.close("accounts").close(root).toString();
        }
        store.codes.remove(key);
        return signedIn(root, me, store.issueToken(me.id));
    }

    private String loginVerify(Contact me, Element req) {
        return signedIn("loginVerifyResponse", me, store.issueToken(me.id));
    }

    /** Profile, then the contact's groups, then contactId and token last (the app keeps the last values). */
    private String signedIn(String root, Contact me, String token) {
        me.lastLogin = Store.stamp(Instant.now(), ZoneOffset.UTC);
        Xml x = ok(root, "OK").leaf("expired", "false");
        profile(x, me);
        x.open("groups");
        for (Group g : store.ownGroups(me.id)) group(x, g, me, true);
        x.close("groups");
        return x.leaf("contactId", me.id).leaf("token", token).close(root).toString();
    }

    // ---- groups ----

    private String groupList(Contact me, Element req) {
        String root = "directoryGroupListResponse";
        Long only = Xml.number(req, "groupId");
        boolean skipApps = "true".equalsIgnoreCase(Xml.text(req, "skip_apps"));
        Xml x = ok(root, null);
        for (Group g : store.visibleGroups(me.id)) if (only == null || g.id == only) group(x, g, me, !skipApps);
        return x.close(root).toString();
    }

    /** GroupXml: fields first (group id first of all), then sections. */
    private void group(Xml x, Group g, Contact viewer, boolean withApps) {
        Member mine = store.member(viewer.id, g.id);
        x.open("group").leaf("groupId", g.id).leaf("syncRefNum", g.ext).leaf("name", g.name).leaf("description", g.description)
                .leaf("type", g.type).leaf("parentGroupId", g.parent).leaf("topLevelGroupId", g.top).leaf("photoId", g.photoId)
                .leaf("organizationId", store.organization).leaf("extUserId", store.extUserId(viewer.id, g.id))
                .leaf("homepage", g.homepage).leaf("status", mine != null || store.member(viewer.id, g.top) != null ? g.status : "Prospective")
                .leaf("menu_items", g.menu).leaf("priority", g.priority);
        x.open("attributeTypes");
        for (AttrType t : g.attributeTypes) {
            x.open("attributeType").leaf("attributeTypeId", t.id).leaf("groupId", t.group).leaf("name", t.name).leaf("type", t.type)
                    .leaf("subtype", t.subtype).leaf("allowedValues", t.allowed).leaf("category", t.category).close("attributeType");
        }
        x.close("attributeTypes");
        named(x, "accessTypes", "accessType", "accessTypeId", g.id, g.accessTypes);
        named(x, "relationshipTypes", "relationshipType", "relationshipTypeId", g.id, g.relationshipTypes);
        named(x, "statusTypes", "statusType", "statusTypeId", g.id, g.statusTypes);
        if (!g.positionGroups.isEmpty() || !g.positionTypes.isEmpty()) {
            x.open("positions").open("pgroups");
            for (Named n : g.positionGroups) x.open("pgroup").leaf("id", n.id).leaf("name", n.name).close("pgroup");
            x.close("pgroups").open("ptypes");
            for (Named n : g.positionTypes) x.open("ptype").leaf("id", n.id).leaf("name", n.name).close("ptype");
            x.close("ptypes").open("mappings");
            for (long[] m : g.positionMappings) x.open("m").leaf("mid", m[0]).leaf("pgid", m[1]).leaf("ptid", m[2]).close("m");
            x.close("mappings").close("positions");
        }
        if (withApps) {
            x.open("applications");
            String gid = g.ext;
            for (App a : g.apps) {
                String[] sig = store.sign(a.id, store.extUserId(viewer.id, g.id), gid);
                x.open("application").leaf("applicationId", a.id).leaf("applicationName", a.name).leaf("applicationType", a.type)
                        .leaf("applicationImage", a.image).leaf("applicationRegistrationUrl", store.registrationUrl(a))
                        .leaf("applicationViewerXmlUrl", store.viewerUrl(a)).leaf("hash", sig[0]).leaf("timestamp", sig[1])
                        .leaf("expirationTime", sig[2]).close("application");
            }
            x.close("applications");
        }
        List<Member> ms = store.membersIn(g.id);
        if (!ms.isEmpty()) {
            x.open("groupMembers");
            for (Member m : ms) member(x, m);
            x.close("groupMembers");
        }
        x.close("group");
    }

    private static void named(Xml x, String section, String item, String idName, long groupId, List<Named> list) {
        x.open(section);
        for (Named n : list) x.open(item).leaf(idName, n.id).leaf("groupId", groupId).leaf("name", n.name).close(item);
        x.close(section);
    }

    private void member(Xml x, Member m) {
        Contact c = store.contacts.get(m.contact);
        x.open("gm").leaf("groupMemberId", m.id).leaf("groupId", m.group).leaf("contactId", m.contact).leaf("extUserId", m.ext)
                .leaf("canUploadPhoto", m.canPhoto).leaf("canUploadFile", m.canFile).leaf("accessTypeId", m.access)
                .leaf("statusTypeId", m.status);
        List<Rel> rels = new ArrayList<>();
        for (Rel r : c.rels) if (r.group == m.group) rels.add(r);
        if (!rels.isEmpty()) {
            x.open("relationships");
            for (Rel r : rels) {
                x.open("relationship").leaf("relationshipId", r.id).leaf("relationshipTypeId", r.type).leaf("contactId", r.contact)
                        .leaf("groupId", r.group).leaf("relatedContactId", r.related).leaf("isParent", r.parent).close("relationship");
            }
            x.close("relationships");
        }
        if (!c.attrs.isEmpty()) {
            x.open("attributeGroups");
            for (Attr a : c.attrs) {
                AttrType t = store.attrType(a.type);
                if (t == null || store.group(t.group).top != store.group(m.group).top) continue;
                x.open("attributeGroup").leaf("attributeGroupId", a.id * 100_000 + m.group).leaf("attributeId", a.id)
                        .leaf("contactId", c.id).leaf("groupId", m.group).leaf("isPrivate", a.privateIn.contains(m.group)).close("attributeGroup");
            }
            x.close("attributeGroups");
        }
        x.close("gm");
    }

    private String statuses(Contact me) {
        String root = "directoryGetGroupStatusesResponse";
        Xml x = ok(root, null);
        List<Long> visible = new ArrayList<>();
        for (Group g : store.visibleGroups(me.id)) visible.add(g.id);
        for (GroupStatus s : store.statuses) {
            if (visible.contains(s.group)) {
                x.open("groupStatusType").leaf("groupStatusId", s.id).leaf("groupId", s.group).leaf("status", s.status)
                        .leaf("contactId", s.contact).close("groupStatusType");
            }
        }
        return x.close(root).toString();
    }

    private String attributeTypes(Contact me, Element req) {
        String root = "directoryAttributeTypeResponse";
        Long only = Xml.number(req, "groupId");
        Xml x = ok(root, null);
        for (Group g : store.visibleGroups(me.id)) {
            if (only != null && g.id != only) continue;
            for (AttrType t : g.attributeTypes) {
                x.open("attributeType").leaf("attributeTypeId", t.id).leaf("groupId", t.group).leaf("name", t.name)
                        .leaf("allowedValues", t.allowed).leaf("category", t.category).close("attributeType");
            }
        }
        return x.close(root).toString();
    }

    private String features(Contact me) {
        String root = "directoryFeaturesResponse";
        List<Feature> list = new ArrayList<>();
        for (Group g : store.visibleGroups(me.id)) list.addAll(g.features);
        Xml x = ok(root, list.isEmpty() ? "No features found" : null);
        for (Feature f : list) {
            x.open("feature").leaf("id", f.id).leaf("gid", f.group).leaf("name", f.name).leaf("enabled", f.enabled ? 1 : 0)
                    .leaf("value", f.value).close("feature");
        }
        return x.close(root).toString();
    }

    private String findGroups(Contact me) {
        String root = "directoryFindNewGroupsResponse";
        Xml x = ok(root, null);
        List<Long> accounts = new ArrayList<>();
        accounts.add(me.id);
        accounts.addAll(store.children(me.id));
        for (Group g : store.groups.values()) {
            if (!g.joinable) continue;
            for (long cid : accounts) {
                if (store.member(cid, g.id) != null) continue;
                x.open("group").leaf("groupId", g.id).leaf("groupName", g.name).leaf("contactId", cid)
                        .leaf("contactName", store.contacts.get(cid).fullName()).close("group");
            }
        }
        return x.close(root).toString();
    }

    private String joinGroup(Contact me, Element req) {
        String root = "directoryAnonymousResponse";
        Long gid = Xml.number(req, "groupId");
        Group g = gid == null ? null : store.group(gid);
        if (g == null || !g.joinable) return error(root, "Group " + gid + " cannot be joined");
        Long who = Xml.number(req, "replaceContactId");
        long cid = who == null ? me.id : who;
        if (cid != me.id && !store.children(me.id).contains(cid)) return error(root, "Contact " + cid + " is not your account");
        if (store.member(cid, g.id) != null) return error(root, "Already a member of " + g.name);
        Member m = new Member();
        m.id = store.newId();
        m.group = g.id;
        m.contact = cid;
        m.ext = "U" + cid + "G" + g.id;
        m.access = g.accessTypes.isEmpty() ? 1 : g.accessTypes.get(0).id;
        m.status = g.statusTypes.isEmpty() ? 1 : g.statusTypes.get(0).id;
        m.canPhoto = true;
        m.added = System.currentTimeMillis();
        store.members.put(m.id, m);
        store.contacts.get(cid).modified = m.added;
        return ok(root, "Joined " + g.name).leaf("token", Xml.text(req, "token")).close(root).toString();
    }

    // ---- favourites ----

    private String favorites(Contact me) {
        String root = "directoryFavoritesResponse";
        Xml x = ok(root, me.favorites.isEmpty() ? "No favorites found" : null);
        for (Favorite f : me.favorites) {
            x.open("fav").leaf("id", f.id).leaf("fid", f.contact).leaf("defEmailAttrId", f.email).leaf("defSmsAttrId", f.sms)
                    .leaf("defPhoneAttrId", f.phone).close("fav");
        }
        return x.close(root).toString();
    }

    private Favorite favorite(Contact me, Long id) {
        if (id == null) return null;
        for (Favorite f : me.favorites) if (f.id == id) return f;
        for (Favorite f : me.favorites) if (f.contact == id) return f;
        return null;
    }

    private String modifyFavorite(Contact me, Element req) {
        String root = "directoryModifyFavoriteResponse";
        String action = Xml.text(req, "action");
        Long contactId = Xml.number(req, "favoriteContactId");
        Long email = Xml.number(req, "defaultEmailAttributeId"), sms = Xml.number(req, "defaultSMSAttributeId"),
                phone = Xml.number(req, "defaultPhoneAttributeId");
        if ("Add".equalsIgnoreCase(action)) {
            if (contactId == null || !store.contacts.containsKey(contactId)) return error(root, "Unknown contact " + contactId);
            Favorite f = null;
            for (Favorite o : me.favorites) if (o.contact == contactId) f = o;
            boolean existed = f != null;
            if (!existed) {
                f = new Favorite();
                f.id = store.newId();
                f.contact = contactId;
                me.favorites.add(f);
            }
            if (email != null) f.email = email;
            if (sms != null) f.sms = sms;
            if (phone != null) f.phone = phone;
            return ok(root, existed ? "Already a favorite" : "Favorite added").leaf("favoriteId", f.id).leaf("exists", existed).close(root).toString();
        }
        Favorite f = favorite(me, Xml.number(req, "favoriteId"));
        if ("Delete".equalsIgnoreCase(action)) {
            if (f != null) me.favorites.remove(f);
            return ok(root, f != null ? "Favorite deleted" : "No such favorite").leaf("exists", f != null).close(root).toString();
        }
        if ("Change".equalsIgnoreCase(action)) {
            if (f == null) return error(root, "No such favorite");
            f.email = email;
            f.sms = sms;
            f.phone = phone;
            return ok(root, "Favorite changed").leaf("favoriteId", f.id).leaf("exists", true).close(root).toString();
        }
        return error(root, "Unknown favorite action " + action);
    }

    // ---- contacts ----

    private boolean hidden(Contact owner, Attr a, Contact viewer) {
        if (owner.id == viewer.id) return false;
        if ("true".equals(owner.hide.get("all"))) return true;
        AttrType t = store.attrType(a.type);
        if (t == null) return false;
        String what = (t.name + " " + t.subtype).toLowerCase();
        if ("email".equals(t.category)) return "true".equals(owner.hide.get("email"));
        if ("address".equals(t.category)) return "true".equals(owner.hide.get("address"));
        if ("phone".equals(t.category)) {
            if (what.contains("cell") || what.contains("mobile")) return "true".equals(owner.hide.get("cell_phone"));
            if (what.contains("work")) return "true".equals(owner.hide.get("work_phone"));
            if (what.contains("home")) return "true".equals(owner.hide.get("home_phone"));
        }
        return false;
    }

    /** Contact2 (&lt;c&gt;) as the contact list and the changes read it. */
    private void contact2(Xml x, Contact c, Contact viewer) {
        x.open("c").leaf("id", c.id).leaf("type", c.type).leaf("title", c.title).leaf("preferredName", c.preferred)
                .leaf("firstName", c.first).leaf("middleName", c.middle).leaf("lastName", c.last).leaf("suffix", c.suffix)
                .leaf("photoId", c.photoId).open("attrs");
        for (Attr a : c.attrs) {
            if (hidden(c, a, viewer)) continue;
            x.open("a").leaf("id", a.id).leaf("cid", c.id).leaf("typeId", a.type).leaf("vms_md", a.modified).leaf("validated", Xml.yesNo(a.validated));
            for (int i = 0; i < 10; i++) x.leaf("v" + (i + 1), a.values[i]);
            x.close("a");
        }
        x.close("attrs").open("photos");
        for (Photo p : c.photos) {
            x.open("photo").leaf("id", p.id).leaf("cid", c.id).leaf("uploadDateTime", p.uploaded).leaf("url", p.url)
                    .leaf("thumbUrl", p.url + (p.url.contains("?") ? "&" : "?") + "size=thumb").close("photo");
        }
        x.close("photos").open("positions");
        for (Position p : c.positions) {
            x.open("position").leaf("id", p.id).leaf("cid", c.id).leaf("type", p.type).leaf("startDate", p.start).leaf("endDate", p.end).close("position");
        }
        x.close("positions").close("c");
    }

    private String contactList(Contact me, Element req) {
        String root = "directoryContactListResponse";
        Long only = Xml.number(req, "requestContactId");
        List<Contact> list = new ArrayList<>();
        for (Contact c : store.visibleContacts(me.id)) if (only == null || c.id == only) list.add(c);
        if (list.isEmpty()) return ok(root, "No contacts found").close(root).toString();
        Xml x = ok(root, null).open("contacts");
        for (Contact c : list) contact2(x, c, me);
        return x.close("contacts").close(root).toString();
    }

    private String changes(Contact me, Element req) {
        String root = "directoryChangesResponse";
        long since = Store.parseLocal(String.valueOf(Xml.text(req, "lastUpdated")));
        List<Contact> changed = new ArrayList<>();
        for (Contact c : store.visibleContacts(me.id)) if (c.modified > since) changed.add(c);
        List<Member> added = new ArrayList<>();
        List<Group> visible = store.visibleGroups(me.id);
        for (Group g : visible) for (Member m : store.membersIn(g.id)) if (m.added > since) added.add(m);
        List<Group> newGroups = new ArrayList<>();
        for (Group g : visible) {
            boolean joinedLately = false;
            for (Member m : store.membersOf(me.id)) if (store.group(m.group).top == g.top && m.added > since) joinedLately = true;
            if (g.created > since || joinedLately) newGroups.add(g);
        }
        List<Member> deleted = new ArrayList<>();
        for (Member m : store.removedMembers) {
            Group g = store.group(m.group);
            if (m.removed > since && g != null && visible.contains(g)) deleted.add(m);
        }
        if (changed.isEmpty() && added.isEmpty() && deleted.isEmpty() && newGroups.isEmpty()) {
            return ok(root, "No changes found").close(root).toString();
        }
        Xml x = ok(root, null);
        if (!changed.isEmpty()) {
            x.open("changedContacts");
            for (Contact c : changed) contact2(x, c, me);
            x.close("changedContacts");
        }
        if (!added.isEmpty() || !deleted.isEmpty()) {
            x.open("changedGroupMembers");
            if (!added.isEmpty()) {
                x.open("addedMembers");
                for (Member m : added) member(x, m);
                x.close("addedMembers");
            }
            if (!deleted.isEmpty()) {
                // a deleted member is named by its fields only: its contact is gone
                x.open("deletedMembers");
                for (Member m : deleted) {
                    x.open("gm").leaf("groupMemberId", m.id).leaf("groupId", m.group).leaf("contactId", m.contact)
                            .leaf("extUserId", m.ext).close("gm");
                }
                x.close("deletedMembers");
            }
            x.close("changedGroupMembers");
        }
        if (!newGroups.isEmpty()) {
            x.open("changedGroups").open("addedGroups");
            for (Group g : newGroups) group(x, g, me, true);
            x.close("addedGroups").close("changedGroups");
        }
        return x.close(root).toString();
    }

    /** The signed-in contact's own profile (&lt;profile&gt;, ProfileParser). */
    private void profile(Xml x, Contact c) {
        x.open("profile").leaf("cid", c.id).leaf("preferredName", c.preferred).leaf("firstName", c.first).leaf("middleName", c.middle)
                .leaf("lastName", c.last).leaf("suffix", c.suffix).leaf("photoid", c.photoId).open("photos");
        for (Photo p : c.photos) x.open("photo").leaf("pid", p.id).leaf("url", p.url).leaf("uploadDateTime", p.uploaded).close("photo");
        x.close("photos").open("attrs");
        for (Attr a : c.attrs) {
            AttrType t = store.attrType(a.type);
            x.open("attr").leaf("aid", a.id).leaf("typeId", a.type).leaf("typeName", t == null ? null : t.name)
                    .leaf("typeCategory", t == null ? null : t.category).leaf("vms_md", a.modified).leaf("validated", Xml.yesNo(a.validated));
            for (int i = 0; i < 10; i++) x.leaf("v" + (i + 1), a.values[i]);
            x.close("attr");
        }
        x.close("attrs").open("positions");
        for (Position p : c.positions) x.open("position").leaf("id", p.id).leaf("type", p.type).leaf("startDate", p.start).leaf("endDate", p.end).close("position");
        x.close("positions").close("profile");
    }

    private String profile(Contact me, Element req) {
        String root = "directoryProfileResponse";
        List<Element> settings = Xml.children(req, "settings");
        for (Element s : settings) {
            Element hide = Xml.find(s, "hide");
            if (hide == null) continue;
            for (String k : me.hide.keySet()) {
                String v = Xml.text(hide, k);
                if (v != null) me.hide.put(k, String.valueOf(Boolean.parseBoolean(v)));
            }
        }
        if (!settings.isEmpty()) me.modified = System.currentTimeMillis();
        Xml x = ok(root, null);
        profile(x, me);
        x.open("hide");
        for (Map.Entry<String, String> e : me.hide.entrySet()) x.leaf(e.getKey(), e.getValue());
        return x.close("hide").close(root).toString();
    }

    private String contactsOnDemand(Contact me, Element req) {
        String root = "directoryContactsOnDemandRequest";
        Xml x = ok(root, null).open("contacts");
        for (Element g : Xml.children(Xml.find(req, "request"), "group")) {
            Long gid = Xml.number(g, "gid");
            if (gid == null) continue;
            for (String ext : Store.list(Xml.text(g, "ext_cids"))) {
                Contact c = null;
                for (Member m : store.membersIn(gid)) if (ext.equals(m.ext)) c = store.contacts.get(m.contact);
                if (c == null) continue;
                x.open("contact").leaf("ext_cid", ext).leaf("preferredName", c.preferred).leaf("firstName", c.first)
                        .leaf("middleName", c.middle).leaf("lastName", c.last).leaf("photoUrl", store.photoUrl(c)).leaf("contactId", c.id)
                        .leaf("title", c.title).open("groups").open("group").leaf("gid", gid).close("group").close("groups").close("contact");
            }
        }
        return x.close("contacts").close(root).toString();
    }

    // ---- notifications, reports, hashes ----

    private String notificationToken(Contact me, Element req) {
        String root = "notificationTokenResponse";
        String ntoken = Xml.text(req, "ntoken");
        if (ntoken == null) return error(root, "No notification token");
        if ("delete".equals(Xml.text(req, "act"))) {
            me.notificationTokens.remove(ntoken);
            return ok(root, "Notification token removed").close(root).toString();
        }
        me.notificationTokens.add(ntoken);
        return ok(root, "Notification token registered").close(root).toString();
    }

    private String channels(Contact me, Element req) {
        String root = "channelsSubscriptionResponse";
        Map<String, Long> all = new LinkedHashMap<>();
        for (Group g : store.visibleGroups(me.id)) for (String ch : g.channels) all.put(ch, g.id);
        Element list = Xml.find(req, "channels");
        if (list != null) {
            me.unsubscribed.clear();
            List<String> wanted = new ArrayList<>();
            for (Element ch : Xml.children(list, "channel")) wanted.add(ch.getTextContent().trim());
            for (String name : all.keySet()) if (!wanted.contains(name)) me.unsubscribed.add(name);
        }
        Xml x = ok(root, all.isEmpty() ? "No channels found" : null);
        for (Map.Entry<String, Long> e : all.entrySet()) {
            x.open("channel").leaf("name", e.getKey()).leaf("gid", e.getValue()).leaf("removed", me.unsubscribed.contains(e.getKey()) ? 1 : 0).close("channel");
        }
        return x.close(root).toString();
    }

    private String badContent(Element req) {
        String root = "BadContentResponse";
        if (store.contactForToken(Xml.text(req, "contactId"), Xml.text(req, "token")) == null) return error(root, "Invalid token or contact");
        Map<String, String> report = new LinkedHashMap<>();
        for (String k : new String[]{"contactId", "groupId", "appId", "itemId", "itemType", "utcDate", "createdById", "reportType", "content"}) {
            report.put(k, Xml.text(req, k));
        }
        store.reports.add(report);
        return ok(root, "Report received").close(root).toString();
    }

    private String appHash(Contact me, Element req) {
        String root = "directoryApplicationHashResponse";
        Long appId = Xml.number(req, "applicationID");
        App a = appId == null ? null : store.apps.get(appId);
        if (a == null) return error(root, "Unknown application " + appId);
        String[] sig = store.sign(a.id, Xml.text(req, "externalUserID"), Xml.text(req, "externalGroupID"));
        return ok(root, null).leaf("hash", sig[0]).leaf("timestamp", sig[1]).leaf("expirationtime", sig[2]).leaf("result", "ok")
                .close(root).toString();
    }

    private String appsHashes(Contact me, Element req) {
        String root = "directoryApplicationHashResponse";
        Xml x = ok(root, null);
        for (Element it : Xml.children(req, "item")) {
            Long id = Xml.number(it, "id");
            if (id == null || !store.apps.containsKey(id)) continue;
            String[] sig = store.sign(id, Xml.text(it, "euid"), Xml.text(it, "egid"));
            x.open("app").leaf("id", id).leaf("hash", sig[0]).leaf("timestamp", sig[1]).leaf("exp", sig[2]).close("app");
        }
        return x.close(root).toString();
    }
}
