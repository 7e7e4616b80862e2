/*
 * Indexes a long text, searches it, deletes it, and separately checks BM25 ranking on three short
 * documents.
 */
package com.cydato.pulse.rag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cydato.pulse.persistence.PulseStore;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LightRagIndexTest {

    @TempDir
    Path dir;

    @Test
    void searchRanksTheStoredChunkThatHoldsTheQueryTerms() throws Exception {
        try (PulseStore store = PulseStore.open(dir.resolve("pulse").toString())) {
            LightRagIndex rag = new LightRagIndex(store.uploadsDataSource());
            // Forty repeats on each side make the text long enough to split into more than one
            // chunk, with the warranty sentence between the two runs.
            String text = "Invoices are paid within thirty days. ".repeat(40)
                    + "The warranty covers battery replacement for two years. "
                    + "Shipping is free above fifty euros. ".repeat(40);
            assertTrue(rag.index("f1", text) > 1);
            List<LightRagIndex.Hit> hits = rag.search("f1", "battery warranty", 3);
            assertTrue(hits.get(0).text().contains("battery"));
            assertTrue(hits.get(0).score() > 0);
            // A query with no matching term returns an empty list, not zero-scored hits; after
            // delete the same holds for a term that was indexed.
            assertEquals(List.of(), rag.search("f1", "zebra", 3));
            rag.delete("f1");
            assertEquals(List.of(), rag.search("f1", "battery", 3));
        }
    }

    @Test
    void bm25PrefersRareTermsAndHonoursK() {
        BM25Ranker ranker = new BM25Ranker(List.of(
                new BM25Ranker.Document("a", "kafka connector for postgres"),
                new BM25Ranker.Document("b", "postgres backup and restore"),
                new BM25Ranker.Document("c", "slack notification template")));
        // postgres is in a and b but restore only in b, so b scores highest and k of 1 keeps just
        // it.
        List<BM25Ranker.ScoredDoc> top = ranker.rank("postgres restore", 1);
        assertEquals(1, top.size());
        assertEquals("b", top.get(0).id());
    }
}
