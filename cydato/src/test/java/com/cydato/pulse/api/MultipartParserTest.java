/*
 * Checks that the multipart parser returns one form-data part when the boundary parameter is
 * quoted and followed by a charset, and the disposition gives filename before name. The body is
 * built by hand with CRLF line ends and ends with the closing boundary marker.
 */
package com.cydato.pulse.api;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

class MultipartParserTest {

    @Test
    void quotedBoundaryWithCharsetAndFilenameBeforeNameParse() throws Exception {
        String body = "--abc\r\nContent-Disposition: form-data; filename=\"m.onnx\"; name=\"file\"\r\n\r\n"
                + "bytes\r\n--abc--\r\n";
        List<MultipartParser.Part> parts = MultipartParser.parse("multipart/form-data; boundary=\"abc\"; charset=UTF-8",
                new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)), 1024);
        assertEquals(1, parts.size());
        assertEquals("file", parts.get(0).name());
        assertEquals("m.onnx", parts.get(0).filename());
        assertEquals("bytes", parts.get(0).asString());
    }
}
