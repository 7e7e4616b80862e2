/*
 * One class covers all three JSON-RPC shapes, and each static factory sets only the fields its
 * shape uses. NON_NULL inclusion drops null fields when writing, so a response never carries
 * method or params and a notification never carries an id. The no-argument constructor and field
 * annotations let Jackson build instances when reading, and unknown incoming properties are
 * ignored.
 */
package com.cydato.mcp.server.protocol;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;

/**
 * A JSON-RPC 2.0 message: a request (method and id), a notification (method, no id) or a
 * response (id with result or error). Serialised with Jackson.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class JsonRpcMessage {

    /**
     * The value stays 2.0 for factory-built messages and for incoming JSON that omits it.
     * Otherwise deserialisation overwrites it with whatever the sender sent.
     */
    @JsonProperty("jsonrpc")
    private String jsonrpc = "2.0";
    /**
     * The id is an Object because JSON-RPC ids may be strings or numbers. Jackson keeps the type
     * that arrived, and replies echo it back unchanged.
     */
    @JsonProperty("id")
    private Object id;
    @JsonProperty("method")
    private String method;
    @JsonProperty("params")
    private Map<String, Object> params;
    @JsonProperty("result")
    private Object result;
    @JsonProperty("error")
    private Error error;

    public JsonRpcMessage() {
    }

    private JsonRpcMessage(Object id, String method, Map<String, Object> params, Object result, Error error) {
        this.id = id;
        this.method = method;
        this.params = params;
        this.result = result;
        this.error = error;
    }

    public static JsonRpcMessage request(Object id, String method, Map<String, Object> params) {
        return new JsonRpcMessage(id, method, params, null, null);
    }

    public static JsonRpcMessage notification(String method, Map<String, Object> params) {
        return new JsonRpcMessage(null, method, params, null, null);
    }

    public static JsonRpcMessage response(Object id, Object result) {
        return new JsonRpcMessage(id, null, null, result, null);
    }

    public static JsonRpcMessage error(Object id, int code, String message) {
        return error(id, code, message, null);
    }

    /**
     * The data argument is optional. When it is null, the Error record's own NON_NULL setting
     * drops it from the error object.
     */
    public static JsonRpcMessage error(Object id, int code, String message, Object data) {
        return new JsonRpcMessage(id, null, null, null, new Error(code, message, data));
    }

    @JsonIgnore
    public boolean isRequest() {
        return method != null && id != null;
    }

    @JsonIgnore
    public boolean isNotification() {
        return method != null && id == null;
    }

    public String getJsonrpc() { return jsonrpc; }
    public Object getId() { return id; }
    public String getMethod() { return method; }
    public Map<String, Object> getParams() { return params; }
    public Object getResult() { return result; }
    public Error getError() { return error; }

    /** The error member of a JSON-RPC response. */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public record Error(@JsonProperty("code") int code,
                        @JsonProperty("message") String message,
                        @JsonProperty("data") Object data) {
    }
}
