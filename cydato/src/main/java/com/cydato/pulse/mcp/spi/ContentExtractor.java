package com.cydato.pulse.mcp.spi;

import java.util.Map;

/**
 * SPI contract for extracting text content from files and URLs.
 */
public interface ContentExtractor {

    /**
     * Extract textual content from a local file.
     *
     * @param filePath  path to the file on disk
     * @param fileName  original file name
     * @param mediaType MIME type (e.g. {@code application/pdf})
     * @return extraction result map
     * @throws Exception on extraction failure
     */
    Map<String, Object> extractFromFile(String filePath, String fileName, String mediaType) throws Exception;

    /**
     * Extract textual content from a remote URL.
     *
     * @param url the URL to extract from
     * @return extraction result map
     * @throws Exception on extraction failure
     */
    Map<String, Object> extractFromUrl(String url) throws Exception;
}
