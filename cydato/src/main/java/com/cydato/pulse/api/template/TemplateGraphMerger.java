package com.cydato.pulse.api.template;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Merges the graphs of one or more templates into a single unified
 * {@code {nodes, edges}} pair.
 *
 * <h2>Deterministic and non-destructive</h2>
 *
 * <ul>
 *   <li><b>Structural</b> — a pure transform; the same inputs always yield the same
 *       output.</li>
 *   <li><b>Non-destructive</b> — a node is copied <em>as-is</em>; only its {@code id} may
 *       be rewritten to stay unique and its {@code label} de-duplicated. No other node
 *       field is touched.</li>
 * </ul>
 *
 * <h2>Rules</h2>
 * <ol>
 *   <li>Preserve every node. The <b>first</b> template's node IDs are kept verbatim;
 *       subsequent templates' node IDs get a {@code -2}/{@code -3}/… suffix so they stay
 *       unique.</li>
 *   <li>Keep all edges. For each later template {@code i} (1-based, {@code i >= 2}) the IDs
 *       in its edges are rewritten with the same suffix applied to its node IDs so the
 *       re-written edges still point at the renamed nodes.</li>
 *   <li>De-duplicate labels. Labels of template {@code i >= 2} get a {@code " (i)"} suffix;
 *       any remaining collision gets {@code " (i.2)"}, {@code " (i.3)"}, ….</li>
 * </ol>
 */
public final class TemplateGraphMerger {

    private TemplateGraphMerger() { /* static utility */ }

    /**
     * The result of a merge: the unified graph plus a per-node origin map.
     *
     * @param nodes      the merged node list (never null, never mutated after construction).
     * @param edges      the merged edge list with rewritten source/target IDs.
     * @param nodeOrigin {@code nodeLabel -> originTemplateId} for nodes with a non-blank
     *                   label.
     */
    public record MergedGraph(
            List<Map<String, Object>> nodes,
            List<Map<String, Object>> edges,
            Map<String, String> nodeOrigin) {
        public MergedGraph {
            // List.copyOf and Map.copyOf reject nulls, so a null template id with a labelled node
            // fails here. Map.copyOf does not keep nodeOrigin's insertion order.
            nodes      = List.copyOf(Objects.requireNonNull(nodes, "nodes"));
            edges      = List.copyOf(Objects.requireNonNull(edges, "edges"));
            nodeOrigin = Map.copyOf(Objects.requireNonNull(nodeOrigin, "nodeOrigin"));
        }
    }

    /**
     * Merges the graphs of the given templates. Order is preserved (first input = winner for
     * unsuffixed IDs). Pure, no I/O.
     *
     * @param templateIds the selected template ids, same order as {@code templates}.
     * @param templates   each selected template's map carrying {@code nodes} and
     *                    {@code edges} lists, same order as {@code templateIds}.
     * @throws IllegalArgumentException when the two lists are sized differently or empty — a
     *         merge needs at least one template.
     */
    @SuppressWarnings("unchecked")
    public static MergedGraph merge(List<String> templateIds, List<Map<String, Object>> templates) {
        Objects.requireNonNull(templateIds, "templateIds");
        Objects.requireNonNull(templates,   "templates");
        // Ids and templates are paired by index, and the first pair's node ids are kept verbatim.
        if (templateIds.size() != templates.size()) {
            throw new IllegalArgumentException(
                    "templateIds and templates must have the same length");
        }
        if (templateIds.isEmpty()) {
            throw new IllegalArgumentException("at least one template is required");
        }

        List<Map<String, Object>> mergedNodes = new ArrayList<>();
        List<Map<String, Object>> mergedEdges = new ArrayList<>();

        Set<String> seenNodeIds = new LinkedHashSet<>();
        Set<String> seenLabels  = new LinkedHashSet<>();
        // Only non-blank labels get an origin entry.
        Map<String, String> nodeOrigin = new LinkedHashMap<>();

        for (int tIdx = 0; tIdx < templates.size(); tIdx++) {
            Map<String, Object> tpl = templates.get(tIdx);
            String tplId = templateIds.get(tIdx);
            // Suffix for every template after the first (first template is unsuffixed).
            String suffix = (tIdx == 0) ? "" : ("-" + (tIdx + 1));

            // ── nodes ────────────────────────────────────────────────────────────────────
            Object nodesObj = tpl.get("nodes");
            // A missing or non-list nodes value counts as no nodes. Elements are cast to maps
            // unchecked.
            List<Map<String, Object>> nodes = nodesObj instanceof List<?> ln
                    ? (List<Map<String, Object>>) ln
                    : List.of();

            // old id -> new id, so this template's edges can be rewritten consistently.
            Map<String, String> idRewrite = new LinkedHashMap<>();

            for (Map<String, Object> node : nodes) {
                // Shallow copy — we may replace "id"/"label" but must never mutate the input.
                Map<String, Object> copy = new LinkedHashMap<>(node);

                Object rawId = copy.get("id");
                String origId = rawId instanceof String s ? s : null;
                // A node without a string id keeps whatever id it had. It is neither suffixed nor
                // tracked for uniqueness.
                final String newId = origId == null ? null : (origId + suffix);
                if (newId != null) {
                    // Defensive: guarantee uniqueness even if an input already carries a
                    // suffix-shaped id (e.g. a source node literally named "x-2").
                    String finalId = newId;
                    // An already emitted "x-2" turns a second "x-2" into "x-2-dup2", then the next
                    // into "x-2-dup3".
                    if (seenNodeIds.contains(finalId)) {
                        int dup = 2;
                        while (seenNodeIds.contains(finalId + "-dup" + dup)) dup++;
                        finalId = finalId + "-dup" + dup;
                    }
                    copy.put("id", finalId);
                    seenNodeIds.add(finalId);
                    // If one template repeats an id, the later node wins, so that template's edges
                    // point at the last one.
                    if (origId != null) idRewrite.put(origId, finalId);
                }

                // ── label de-dup ─────────────────────────────────────────────────────────
                Object label = copy.get("label");
                String resolvedLabel = null;
                if (label instanceof String lbl && !lbl.isBlank()) {
                    // Start from the original label; de-dup against what this merge has
                    // emitted so far.
                    String baseLabel = lbl;
                    resolvedLabel = baseLabel;
                    if (tIdx > 0) {
                        // Later templates' labels always carry the template's 1-based
                        // position, e.g. "Filter (2)".
                        resolvedLabel = baseLabel + " (" + (tIdx + 1) + ")";
                    }
                    // A second template's "Filter" becomes "Filter (2)", and "Filter (2.2)" on a
                    // clash. A repeat inside the first template becomes "Filter (1.2)".
                    int labelSuffix = 2;
                    while (seenLabels.contains(resolvedLabel)) {
                        resolvedLabel = baseLabel + " (" + (tIdx + 1) + "." + labelSuffix++ + ")";
                    }
                    seenLabels.add(resolvedLabel);
                    copy.put("label", resolvedLabel);
                }
                if (resolvedLabel != null) {
                    // Keys are resolved labels, unique through seenLabels, so no entry is
                    // overwritten.
                    nodeOrigin.put(resolvedLabel, tplId);
                }

                mergedNodes.add(copy);
            }

            // ── edges ────────────────────────────────────────────────────────────────────
            Object edgesObj = tpl.get("edges");
            // Non-map edge entries are skipped, and a source or target that is not a string is
            // left as is.
            if (edgesObj instanceof List<?> edgeList) {
                for (Object edgeObj : edgeList) {
                    if (!(edgeObj instanceof Map<?, ?> em)) continue;
                    Map<String, Object> edge = new LinkedHashMap<>((Map<String, Object>) em);
                    Object src = edge.get("source");
                    Object dst = edge.get("target");
                    if (src instanceof String s) {
                        // An id with no node in this template still gets the plain suffix, e.g.
                        // "a" in template 2 becomes "a-2"; in the first template it stays
                        // unchanged. Ids renamed with "-dup" resolve through idRewrite.
                        edge.put("source", idRewrite.getOrDefault(s, s + suffix));
                    }
                    if (dst instanceof String s) {
                        edge.put("target", idRewrite.getOrDefault(s, s + suffix));
                    }
                    mergedEdges.add(edge);
                }
            }
        }

        return new MergedGraph(mergedNodes, mergedEdges, nodeOrigin);
    }
}
