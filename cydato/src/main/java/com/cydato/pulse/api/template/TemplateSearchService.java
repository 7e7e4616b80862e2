package com.cydato.pulse.api.template;

import com.cydato.pulse.pvcs.BruteForceVectorIndex;
import com.cydato.pulse.pvcs.EmbeddingService;
import com.cydato.pulse.rag.BM25Ranker;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Embeds every pipeline template and serves free-text similarity queries
 * ("I'm building an RL control system", "I need PVCS index templates",
 * "I want a digital twin").
 *
 * <p>Two modes:</p>
 * <ul>
 *   <li><b>Semantic</b> — a non-null, available {@link EmbeddingService}
 *       was wired in. Templates get embedded on {@link #reindex()}, query
 *       strings embed at search time and are matched against the vector
 *       index.</li>
 *   <li><b>Textual fallback</b> — no embedding service, the active one
 *       reported itself unavailable, or embedding failed during reindex.
 *       Uses a {@link BM25Ranker} built over the same template text;
 *       ranking is purely keyword-based. Dims/vector ops are skipped
 *       entirely.</li>
 * </ul>
 */
public final class TemplateSearchService {

    private static final Logger log = LoggerFactory.getLogger(TemplateSearchService.class);
    /** Upper bound for the number of hits returned by a search. */
    private static final int MAX_K = 20;

    private final PipelineTemplateRegistry registry;
    private volatile EmbeddingService embedSvc;
    /** Vector index; null when no available embedding service is wired in,
     *  in which case the BM25 fallback serves every query. */
    private volatile BruteForceVectorIndex<Map<String, Object>> index;
    private volatile BM25Ranker bm25;
    /** True when the last {@link #reindex()} added at least one template
     *  to the vector index without aborting. */
    private final AtomicBoolean indexed = new AtomicBoolean(false);
    private final Object writeLock = new Object();

    /**
     * Result of a search call. The {@link Map} is the full pipeline template
     * structure; the score comes from the vector index or from BM25,
     * higher = better match.
     */
    public record SearchHit(
            String templateId,
            String name,
            String category,
            double score,
            Map<String, Object> template
    ) {}

    public TemplateSearchService(PipelineTemplateRegistry registry, EmbeddingService embedSvc) {
        this.registry = Objects.requireNonNull(registry, "registry");
        this.embedSvc = embedSvc;
        if (embedSvc != null && embedSvc.isAvailable()) {
            this.index = new BruteForceVectorIndex<>(embedSvc.dimensions());
        } else {
            this.index = null;
            if (embedSvc == null) {
                log.info("TemplateSearchService: no embedding service provided — BM25 fallback only");
            } else {
                log.info("TemplateSearchService: embedding service {} unavailable — BM25 fallback only",
                         embedSvc.providerName());
            }
        }
        // BM25 is ready straight after construction, while the vector index stays empty until
        // reindex() is called.
        rebuildBm25();
    }

    /**
     * Build/rebuild the search index from the current registry contents.
     * Also rebuilds the textual fallback index. If embedding any template
     * fails, the entries added so far are discarded and search
     * downgrades to BM25.
     */
    public void reindex() {
        // BM25 is rebuilt before the null-index check, so the fallback stays current even when
        // there is no semantic path.
        rebuildBm25();
        BruteForceVectorIndex<Map<String, Object>> current = index;
        if (current == null) return;
        // Entries go into a fresh index so templates no longer in the registry are dropped.
        BruteForceVectorIndex<Map<String, Object>> fresh = new BruteForceVectorIndex<>(embedSvc.dimensions());
        int added = 0;
        boolean aborted = false;
        for (var tpl : registry.all()) {
            // Templates without a String id are left out of both the vector index and the BM25
            // corpus.
            String id = tpl.get("id") instanceof String s ? s : null;
            if (id == null) continue;
            try {
                float[] vec = embedSvc.embed(buildIndexText(tpl));
                // A vector of the wrong length skips only this template, while an exception aborts
                // the whole semantic reindex.
                if (vec.length != embedSvc.dimensions()) {
                    log.warn("Embedding for template {} has {} dims (expected {}); skipping",
                             id, vec.length, embedSvc.dimensions());
                    continue;
                }
                fresh.add(id, vec, tpl);
                added++;
            } catch (Exception e) {
                log.warn("Embedding backend {} failed on template {} ({}). "
                                + "Aborting semantic reindex; search will use textual fallback.",
                         embedSvc.providerName(), id, e.getMessage());
                aborted = true;
                break;
            }
        }
        if (aborted) {
            // The partial fresh index is discarded, so queries fall through to BM25.
            indexed.set(false);
        } else {
            synchronized (writeLock) {
                if (index == current) index = fresh;
            }
            // An empty registry, or one where every template was skipped, leaves the semantic path
            // off.
            indexed.set(added > 0);
            log.info("TemplateSearchService indexed {} / {} template(s) via {}",
                     added, registry.size(), embedSvc.providerName());
        }
    }

    /**
     * Free-text search. Picks semantic when the embedding service is
     * indexed; otherwise, or when embedding the query fails, uses BM25.
     */
    public List<SearchHit> search(String query, int limit) {
        if (query == null) return List.of();
        String trimmed = query.trim();
        if (trimmed.isEmpty()) return List.of();
        // Clamps the limit to 1..MAX_K; for example, 0 gives 1 and 50 gives 20.
        int k = Math.min(Math.max(limit, 1), MAX_K);

        // Semantic search needs both a vector index and a completed reindex; until reindex() adds
        // at least one template, every query goes to BM25.
        BruteForceVectorIndex<Map<String, Object>> idx = index;
        EmbeddingService svc = embedSvc;
        if (idx != null && svc != null && indexed.get()) {
            try {
                float[] queryVec = svc.embed(trimmed);
                var results = idx.knn(queryVec, k);
                List<SearchHit> hits = new ArrayList<>(results.size());
                for (var r : results) {
                    hits.add(toHit(r.id(), r.item(), r.score()));
                }
                return hits;
            } catch (EmbeddingService.EmbeddingException e) {
                log.warn("Embedding search failed ({}), falling back to textual", e.getMessage());
            }
        }
        return textualSearch(trimmed, k);
    }

    /** Diagnostic — which embedding backend is wrapped. Returns
     *  "bm25-local" when the semantic path is currently inactive. */
    public String embeddingServiceName() {
        if (index != null && indexed.get()) return embedSvc.providerName();
        return "bm25-local";
    }

    /** True when the semantic path is currently active. */
    public boolean isSemantic() {
        return index != null && indexed.get();
    }

    /**
     * Swap the embedding backend at runtime.
     * Rebuilds the vector index against the new service's dimensions.
     */
    public void setEmbeddingService(EmbeddingService newSvc) {
        synchronized (writeLock) {
            this.embedSvc = newSvc;
            if (newSvc != null && newSvc.isAvailable()) {
                this.index = new BruteForceVectorIndex<>(newSvc.dimensions());
            } else {
                this.index = null;
            }
            // Clearing the flag sends searches to BM25 until the reindex below fills the new
            // index, which is empty.
            indexed.set(false);
        }
        reindex();
    }

    // ───────────────────────────────────────────────────────────────────────

    /**
     * Builds the text the embedding model / BM25 sees for one template.
     * Joins the string values of {@code name}, {@code description},
     * {@code category}, {@code industry}, {@code workflow} and each tag.
     */
    private static String buildIndexText(Map<String, Object> tpl) {
        StringBuilder sb = new StringBuilder();
        append(sb, tpl.get("name"));
        append(sb, tpl.get("description"));
        append(sb, tpl.get("category"));
        append(sb, tpl.get("industry"));
        append(sb, tpl.get("workflow"));
        if (tpl.get("tags") instanceof List<?> tags) {
            for (var tag : tags) append(sb, tag);
        }
        return sb.toString();
    }

    private static void append(StringBuilder sb, Object value) {
        if (value instanceof String s && !s.isBlank()) {
            // A separator goes only between non-blank values; "A", blank and "B" give "A B".
            if (sb.length() > 0) sb.append(' ');
            sb.append(s);
        }
    }

    // ───────────────────────────────────────────────────────────────────────
    //  Textual fallback (BM25)

    private List<SearchHit> textualSearch(String query, int k) {
        // A local copy keeps one ranker for the whole query even if rebuildBm25 swaps the field
        // meanwhile.
        BM25Ranker ranker = this.bm25;
        if (ranker == null) return List.of();
        List<BM25Ranker.ScoredDoc> scored = ranker.rank(query, k);
        if (scored.isEmpty()) return List.of();
        List<SearchHit> hits = new ArrayList<>(scored.size());
        for (BM25Ranker.ScoredDoc sd : scored) {
            // BM25 ids are resolved against the live registry, so templates removed since the last
            // rebuild are dropped and fewer than k hits may come back.
            Map<String, Object> tpl = registry.byId(sd.id());
            if (tpl == null) continue;
            // The BM25 score is narrowed to float to match the vector path before it is widened
            // into the record's double.
            hits.add(toHit(sd.id(), tpl, (float) sd.score()));
        }
        return hits;
    }

    private void rebuildBm25() {
        List<BM25Ranker.Document> corpus = new ArrayList<>();
        for (var tpl : registry.all()) {
            String id = tpl.get("id") instanceof String s ? s : null;
            if (id == null) continue;
            corpus.add(new BM25Ranker.Document(id, buildIndexText(tpl)));
        }
        // The ranker is replaced as a whole, so readers see either the old corpus or the new one,
        // never a partial one.
        this.bm25 = new BM25Ranker(corpus);
    }

    private static SearchHit toHit(String id, Map<String, Object> tpl, float score) {
        // The name falls back to the id and the category to an empty string, so a hit never
        // carries null for either.
        String name = tpl.get("name") instanceof String n ? n : id;
        String category = tpl.get("category") instanceof String c ? c : "";
        return new SearchHit(id, name, category, score, tpl);
    }

    /** Helper for the REST layer — JSON-safe projection of a hit
     *  (id, name, category and score; the template body is not included). */
    public static Map<String, Object> toJson(SearchHit hit) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("templateId", hit.templateId());
        out.put("name", hit.name());
        out.put("category", hit.category());
        out.put("score", hit.score());
        return out;
    }
}
