package com.cydato.pulse.mcp.spi;

/**
 * Implemented by components that can use a {@link ContentExtractor} for
 * handling files and URLs.
 */
public interface ContentExtractorAware {
    /**
     * Receives the ContentExtractor this component hands file and URL extraction to.
     */
    void setExtractor(ContentExtractor extractor);
}
