package com.cydato.common.util;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import java.io.IOException;
import java.io.InputStream;

/** Shared Jackson mappers for JSON and YAML. */
public final class JsonUtil {

    private static final ObjectMapper YAML = new ObjectMapper(new YAMLFactory())
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private JsonUtil() {}

    /** Reads a YAML document into the given type. */
    public static <T> T fromYaml(InputStream in, Class<T> type) throws IOException {
        return YAML.readValue(in, type);
    }
}
