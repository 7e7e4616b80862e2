package com.cydato.connect.source;

import java.util.Map;

/** A source position to commit: the source partition and the offset reached in it. */
public record SourceOffset(Map<String, Object> partition, Map<String, Object> offset) {
}
