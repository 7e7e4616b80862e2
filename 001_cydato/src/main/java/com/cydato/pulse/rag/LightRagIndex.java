package com.cydato.pulse.rag;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Light, in-memory retrieval index for uploaded files: each file's text is cut
 * into overlapping chunks, and a search ranks one file's chunks with BM25.
 */
public final class LightRagIndex {

    static final int CHUNK_CHARS = 1_000;
    static final int OVERLAP_CHARS = 200;

    /** One search hit: the chunk's position in its file, its BM25 score and its text. */
    public record Hit(int chunkIndex, double score, String text) {}

    private final Map<String, List<String>> chunksByFile = new ConcurrentHashMap<>();

    /** (Re)indexes {@code text} under {@code fileId}; returns the number of chunks. */
    public int index(String fileId, String text) {
        List<String> chunks = chunk(text);
        chunksByFile.put(fileId, List.copyOf(chunks));
        return chunks.size();
    }

    /** Drops every chunk of {@code fileId}. */
    public void delete(String fileId) {
        chunksByFile.remove(fileId);
    }

    /** The best {@code k} chunks of {@code fileId} for {@code query}; empty for an unknown file. */
    public List<Hit> search(String fileId, String query, int k) {
        List<String> chunks = chunksByFile.get(fileId);
        if (chunks == null || chunks.isEmpty()) return List.of();
        List<BM25Ranker.Document> docs = new ArrayList<>(chunks.size());
        for (int i = 0; i < chunks.size(); i++) docs.add(new BM25Ranker.Document(String.valueOf(i), chunks.get(i)));
        List<Hit> hits = new ArrayList<>();
        for (BM25Ranker.ScoredDoc sd : new BM25Ranker(docs).rank(query, k)) {
            int idx = Integer.parseInt(sd.id());
            hits.add(new Hit(idx, sd.score(), chunks.get(idx)));
        }
        return hits;
    }

    /** Fixed-size windows with overlap, cut back to the last whitespace where possible. */
    static List<String> chunk(String text) {
        List<String> out = new ArrayList<>();
        if (text == null || text.isBlank()) return out;
        int start = 0;
        int len = text.length();
        while (start < len) {
            int end = Math.min(len, start + CHUNK_CHARS);
            if (end < len) {
                int ws = text.lastIndexOf(' ', end);
                if (ws > start + CHUNK_CHARS / 2) end = ws;
            }
            String c = text.substring(start, end).trim();
            if (!c.isEmpty()) out.add(c);
            if (end >= len) break;
            start = Math.max(end - OVERLAP_CHARS, start + 1);
        }
        return out;
    }
}
