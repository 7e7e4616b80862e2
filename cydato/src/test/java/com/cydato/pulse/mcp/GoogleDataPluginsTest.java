package com.cydato.pulse.mcp;

import com.auth0.jwt.JWT;
import com.auth0.jwt.algorithms.Algorithm;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPublicKey;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** BigQuery and Firestore plug-ins (service-account sign-in) and Drive, created by the factory and called through the MCP server. */
class GoogleDataPluginsTest {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private final StandInHttpServer api = newServer();
    private final EmbeddedMcpServer server = new EmbeddedMcpServer(null);
    private final DefaultMcpPluginFactory factory = new DefaultMcpPluginFactory(null, null, null, server);
    private final KeyPair keys = rsa();

    private static StandInHttpServer newServer() {
        try { return new StandInHttpServer(); } catch (Exception e) { throw new IllegalStateException(e); }
    }

    private static KeyPair rsa() {
        try {
            KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
            g.initialize(2048);
            return g.generateKeyPair();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    private String serviceAccountJson() throws Exception {
        String pem = "-----BEGIN PRIVATE KEY-----\n"
                + Base64.getMimeEncoder().encodeToString(keys.getPrivate().getEncoded())
                + "\n-----END PRIVATE KEY-----\n";
        return MAPPER.writeValueAsString(Map.of("type", "service_account", "client_email", "bot@p.iam.gserviceaccount.com",
                "private_key", pem, "token_uri", api.url() + "/token"));
    }

    @AfterEach void stop() { api.close(); }

    @Test
    void bigQuerySignsInAsServiceAccountAndReturnsRowsByColumn() throws Exception {
        api.json("POST", "/token", "{\"access_token\":\"sa-token\",\"expires_in\":3600}")
           .json("POST", "/projects/proj-1/queries", "{\"jobComplete\":true,\"totalRows\":\"2\","
                   + "\"schema\":{\"fields\":[{\"name\":\"city\"},{\"name\":\"n\"}]},"
                   + "\"rows\":[{\"f\":[{\"v\":\"Paris\"},{\"v\":\"3\"}]},{\"f\":[{\"v\":\"Lyon\"},{\"v\":null}]}]}");
        server.installPlugin(factory.create("bigquery"), Map.of("projectId", "proj-1",
                "serviceAccountJson", serviceAccountJson(), "apiBaseUrl", api.url()));

        McpTool.ToolResult r = server.executeTool("bigquery.query",
                Map.of("sql", "SELECT city, n FROM t WHERE country = @c", "params", Map.of("c", "FR")));
        assertTrue(r.success(), r.error());
        JsonNode rows = MAPPER.readTree(r.output()).path("rows");
        assertEquals("Paris", rows.path(0).path("city").asText());
        assertTrue(rows.path(1).path("n").isNull());

        String assertion = URLDecoder.decode(api.last("/token").body().replaceAll(".*assertion=", ""), StandardCharsets.UTF_8);
        var jwt = JWT.require(Algorithm.RSA256((RSAPublicKey) keys.getPublic(), null)).build().verify(assertion);
        assertEquals("bot@p.iam.gserviceaccount.com", jwt.getIssuer());
        assertEquals("https://www.googleapis.com/auth/bigquery", jwt.getClaim("scope").asString());

        StandInHttpServer.Request q = api.last("/projects/proj-1/queries");
        assertEquals("Bearer sa-token", q.header("Authorization"));
        JsonNode body = MAPPER.readTree(q.body());
        assertEquals("NAMED", body.path("parameterMode").asText());
        assertEquals("FR", body.path("queryParameters").path(0).path("parameterValue").path("value").asText());
    }

    @Test
    void firestoreWritesTypedFieldsAndReadsThemBackAsPlainJson() throws Exception {
        String doc = "{\"name\":\"projects/p/databases/(default)/documents/users/u1\",\"fields\":{"
                + "\"name\":{\"stringValue\":\"Ada\"},\"age\":{\"integerValue\":\"36\"},"
                + "\"tags\":{\"arrayValue\":{\"values\":[{\"stringValue\":\"x\"}]}},"
                + "\"address\":{\"mapValue\":{\"fields\":{\"city\":{\"stringValue\":\"Paris\"}}}}}}";
        api.json("POST", "/token", "{\"access_token\":\"sa-token\",\"expires_in\":3600}")
           .json("PATCH", "/projects/p/databases/(default)/documents/users/u1", doc)
           .json("GET", "/projects/p/databases/(default)/documents/users/u1", doc);
        server.installPlugin(factory.create("firestore"), Map.of("projectId", "p",
                "serviceAccountJson", serviceAccountJson(), "apiBaseUrl", api.url()));

        McpTool.ToolResult w = server.executeTool("firestore.set_document", Map.of("collection", "users",
                "documentId", "u1", "data", Map.of("age", 36, "tags", List.of("x"), "address", Map.of("city", "Paris")),
                "merge", true));
        assertTrue(w.success(), w.error());
        StandInHttpServer.Request patch = api.last("/projects/p/databases/(default)/documents/users/u1");
        assertTrue(patch.query().contains("updateMask.fieldPaths=age"));
        JsonNode fields = MAPPER.readTree(patch.body()).path("fields");
        assertEquals("36", fields.path("age").path("integerValue").asText());
        assertEquals("Paris", fields.path("address").path("mapValue").path("fields").path("city").path("stringValue").asText());

        JsonNode read = MAPPER.readTree(server.executeTool("firestore.get_document",
                Map.of("collection", "users", "documentId", "u1")).output());
        assertEquals("u1", read.path("id").asText());
        assertEquals(36, read.path("data").path("age").asInt());
        assertEquals("Paris", read.path("data").path("address").path("city").asText());
        assertEquals("x", read.path("data").path("tags").path(0).asText());
    }

    @Test
    void firestoreQuerySendsANumberGivenAsTextAsANumber() throws Exception {
        String runQuery = "/projects/p/databases/(default)/documents:runQuery";
        api.json("POST", "/token", "{\"access_token\":\"sa-token\",\"expires_in\":3600}")
           .json("POST", runQuery, "[{\"readTime\":\"2027-01-01T00:00:00Z\"}]");
        server.installPlugin(factory.create("firestore"), Map.of("projectId", "p",
                "serviceAccountJson", serviceAccountJson(), "apiBaseUrl", api.url()));

        assertTrue(server.executeTool("firestore.query", Map.of("collection", "users", "field", "age",
                "op", ">=", "value", "36")).success());
        JsonNode value = MAPPER.readTree(api.last(runQuery).body()).at("/structuredQuery/where/fieldFilter/value");
        assertEquals("36", value.path("integerValue").asText(), value.toString());
        assertTrue(server.executeTool("firestore.query", Map.of("collection", "users", "field", "street",
                "value", "12 Main St")).success());
        value = MAPPER.readTree(api.last(runQuery).body()).at("/structuredQuery/where/fieldFilter/value");
        assertEquals("12 Main St", value.path("stringValue").asText(), value.toString());
    }

    @Test
    void driveSearchListsMatchingFiles() throws Exception {
        api.json("POST", "/oauth2/token", "{\"access_token\":\"drive-token\",\"expires_in\":3600}")
           .json("GET", "/drive/v3/files", "{\"files\":[{\"id\":\"f1\",\"name\":\"Q3 report\",\"mimeType\":\"text/plain\"}]}");
        server.installPlugin(factory.create("google-drive"), Map.of("clientId", "c", "clientSecret", "s",
                "refreshToken", "rt", "apiBaseUrl", api.url() + "/drive/v3"));

        McpTool.ToolResult r = server.executeTool("gdrive.search", Map.of("query", "report"));
        assertTrue(r.success(), r.error());
        assertTrue(r.output().contains("**Q3 report**"), r.output());
        assertEquals("Bearer drive-token", api.last("/drive/v3/files").header("Authorization"));
    }
}
