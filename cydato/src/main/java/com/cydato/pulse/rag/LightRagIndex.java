package com.cydato.pulse.rag;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.sql.DataSource;

/**
 * Light retrieval index for uploaded files: each file's text is cut into
 * overlapping chunks stored in {@code pulse_upload_chunks} (uploads concern),
 * and a search ranks one file's chunks with BM25.
 */
public final class LightRagIndex {

    static final int CHUNK_CHARS = 1_000;
    static final int OVERLAP_CHARS = 200;

    /** One search hit: the chunk's position in its file, its BM25 score and its text. */
    public record Hit(int chunkIndex, double score, String text) {}

    private final DataSource dataSource;

    public LightRagIndex(DataSource dataSource) {
        this.dataSource = Objects.requireNonNull(dataSource, "dataSource");
    }

    /** (Re)indexes {@code text} under {@code fileId}; returns the number of chunks. */
    public int index(String fileId, String text) throws SQLException {
        List<String> chunks = chunk(text);
        try (Connection c = dataSource.getConnection()) {
            boolean auto = c.getAutoCommit();
            c.setAutoCommit(false);
            try (PreparedStatement del = c.prepareStatement("DELETE FROM pulse_upload_chunks WHERE file_id = ?");
                 PreparedStatement ins = c.prepareStatement(
                         "INSERT INTO pulse_upload_chunks (file_id, chunk_index, content) VALUES (?, ?, ?)")) {
                del.setString(1, fileId);
                del.executeUpdate();
                for (int i = 0; i < chunks.size(); i++) {
                    ins.setString(1, fileId);
                    ins.setInt(2, i);
                    ins.setString(3, chunks.get(i));
                    ins.addBatch();
                }
                if (!chunks.isEmpty()) ins.executeBatch();
                c.commit();
            } catch (SQLException e) {
                c.rollback();
                throw e;
            } finally {
                c.setAutoCommit(auto);
            }
        }
        return chunks.size();
    }

    /** Drops every chunk of {@code fileId}. */
    public void delete(String fileId) throws SQLException {
        try (Connection c = dataSource.getConnection();
             PreparedStatement ps = c.prepareStatement("DELETE FROM pulse_upload_chunks WHERE file_id = ?")) {
            ps.setString(1, fileId);
            ps.executeUpdate();
        }
    }

    /**
     * The best {@code k} chunks of {@code fileId} for {@code query}; empty for an unknown file.
     *
     * @throws IllegalStateException when the chunks cannot be read
     */
    public List<Hit> search(String fileId, String query, int k) {
        List<String> chunks = new ArrayList<>();
        try (Connection c = dataSource.getConnection();
             PreparedStatement ps = c.prepareStatement(
                     "SELECT content FROM pulse_upload_chunks WHERE file_id = ? ORDER BY chunk_index")) {
            ps.setString(1, fileId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) chunks.add(rs.getString(1));
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Failed to read RAG chunks of " + fileId, e);
        }
        if (chunks.isEmpty()) return List.of();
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
