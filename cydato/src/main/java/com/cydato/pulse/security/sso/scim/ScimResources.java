package com.cydato.pulse.security.sso.scim;

import com.cydato.pulse.security.PulseUser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Builds SCIM 2.0 (RFC 7643/7644) JSON documents: User, Group, ListResponse and Error. */
public final class ScimResources {

    public static final String USER_SCHEMA = "urn:ietf:params:scim:schemas:core:2.0:User";
    public static final String GROUP_SCHEMA = "urn:ietf:params:scim:schemas:core:2.0:Group";
    public static final String LIST_SCHEMA = "urn:ietf:params:scim:api:messages:2.0:ListResponse";
    public static final String ERROR_SCHEMA = "urn:ietf:params:scim:api:messages:2.0:Error";

    private ScimResources() {
    }

    /** A SCIM User; {@code roles} become its groups, {@code externalId} is left out when null. */
    public static Map<String, Object> toScimUser(PulseUser user, List<String> roles, String externalId,
                                                 String basePath) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("schemas", List.of(USER_SCHEMA));
        m.put("id", user.id());
        if (externalId != null) m.put("externalId", externalId);
        m.put("userName", user.username());
        m.put("active", user.enabled());
        List<Map<String, Object>> groups = new ArrayList<>();
        for (String r : roles == null ? List.<String>of() : roles) {
            Map<String, Object> g = new LinkedHashMap<>();
            g.put("value", r);
            g.put("display", r);
            g.put("$ref", basePath + "/Groups/" + r);
            groups.add(g);
        }
        m.put("groups", groups);
        Map<String, Object> meta = new LinkedHashMap<>();
        meta.put("resourceType", "User");
        meta.put("created", user.createdAt());
        meta.put("location", basePath + "/Users/" + user.id());
        m.put("meta", meta);
        return m;
    }

    /** A SCIM Group for one role of an org; members pair {@code userIds} with {@code userNames}. */
    public static Map<String, Object> toScimGroup(String orgId, String roleName, List<String> userIds,
                                                  List<String> userNames, String basePath) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("schemas", List.of(GROUP_SCHEMA));
        m.put("id", roleName);
        m.put("displayName", roleName);
        List<Map<String, Object>> members = new ArrayList<>();
        for (int i = 0; i < userIds.size(); i++) {
            Map<String, Object> mem = new LinkedHashMap<>();
            mem.put("value", userIds.get(i));
            if (i < userNames.size()) mem.put("display", userNames.get(i));
            mem.put("$ref", basePath + "/Users/" + userIds.get(i));
            members.add(mem);
        }
        m.put("members", members);
        Map<String, Object> meta = new LinkedHashMap<>();
        meta.put("resourceType", "Group");
        meta.put("location", basePath + "/Groups/" + roleName);
        meta.put("orgId", orgId);
        m.put("meta", meta);
        return m;
    }

    /** A ListResponse carrying every resource on one page. */
    public static Map<String, Object> listResponse(List<? extends Map<String, ?>> resources) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("schemas", List.of(LIST_SCHEMA));
        m.put("totalResults", resources.size());
        m.put("startIndex", 1);
        m.put("itemsPerPage", resources.size());
        m.put("Resources", resources);
        return m;
    }

    /** An Error document; {@code scimType} is left out when null. */
    public static Map<String, Object> errorResponse(int status, String detail, String scimType) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("schemas", List.of(ERROR_SCHEMA));
        m.put("status", String.valueOf(status));
        if (scimType != null) m.put("scimType", scimType);
        m.put("detail", detail);
        return m;
    }
}
