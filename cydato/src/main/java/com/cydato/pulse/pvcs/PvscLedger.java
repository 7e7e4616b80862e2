package com.cydato.pulse.pvcs;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.cydato.pulse.broker.LiteEventLog;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Append-only ledger with hash chain for PVSC commit records.
 * Each entry's chain hash is {@code sha256(hFinal + previousChainHash)} — tamper-evident.
 */
public final class PvscLedger {

    private static final Logger log = LoggerFactory.getLogger(PvscLedger.class);
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final LiteEventLog broker;
    /**
     * A single entry in the PVSC ledger.
     *
     * @param votes          guardian vote details
     * @param reason         consensus reason or outcome description
     */
    public record LedgerEntry(
            long sequenceNumber,
            String messageId,
            String hFinal,
            String previousChainHash,
            String chainHash,
            String outcome,
            long timestamp,
            // Enriched fields
            String topic,
            String executorId,
            List<VoteDetail> votes,
            String reason,
            long durationMs
    ) {
        /** Constructor with the seven core fields; enriched fields get defaults. */
        public LedgerEntry(long seq, String messageId, String hFinal, String prevChainHash,
                           String chainHash, String outcome, long timestamp) {
            this(seq, messageId, hFinal, prevChainHash, chainHash, outcome, timestamp,
                 null, null, List.of(), null, 0);
        }
    }

    /**
     * Guardian vote detail stored in each ledger entry.
     *
     * @param guardianId unique identifier of the guardian agent
     * @param accepted   {@code true} if the guardian voted to commit the cycle
     * @param reason     human-readable explanation of the guardian's decision
     */
    public record VoteDetail(
            String guardianId,
            boolean accepted,
            String reason
    ) {}

    /**
     * Result of a chain verification sweep.
     *
     * @param valid          {@code true} when every hash link is intact
     * @param entriesChecked total number of ledger entries verified
     * @param brokenLinks    number of broken hash links detected
     * @param brokenSequences sequence numbers where integrity was broken
     */
    public record VerificationResult(
            boolean valid,
            int entriesChecked,
            int brokenLinks,
            List<Long> brokenSequences
    ) {}

    /**
     * Appends are serialized by synchronized, while readers iterate a copy-on-write snapshot
     * without taking the lock.
     */
    private final CopyOnWriteArrayList<LedgerEntry> entries = new CopyOnWriteArrayList<>();
    /**
     * Starts at 0, so the first entry gets sequence number 1.
     */
    private final AtomicLong sequence = new AtomicLong(0);
    /**
     * The first entry links to this literal, and verifyChain starts from the same literal, so the
     * two must stay in step.
     */
    private volatile String lastChainHash = "GENESIS";

    public PvscLedger(LiteEventLog broker) {
        this.broker = broker;
    }

    /**
     * Appends a new entry to the ledger. The hash chain links it to the previous entry.
     * Stores minimal fields.
     */
    public synchronized LedgerEntry append(String messageId, String hFinal, String outcome) {
        return appendDetailed(messageId, hFinal, outcome, null, null, List.of(), null, 0);
    }

    /**
     * Appends an enriched ledger entry with full metadata.
     *
     * @param messageId       the message ID (cycleId) of the processed message
     * @param hFinal          the final content hash after consensus (may be null)
     * @param outcome         outcome string
     * @param topic           the source topic name
     * @param executorId      which executor agent handled the message
     * @param votes           individual guardian vote details
     * @param reason          consensus reasoning or rejection reason
     * @param durationMs      how long the PVSC cycle took (milliseconds)
     * @return the created ledger entry with hash chain link
     */
    public synchronized LedgerEntry appendDetailed(
            String messageId, String hFinal, String outcome,
            String topic, String executorId, List<VoteDetail> votes,
            String reason, long durationMs) {

        // The sequence, predecessor hash and lastChainHash update all happen under one lock, so
        // two appends never link to the same predecessor.
        long seq = sequence.incrementAndGet();
        String prevHash = lastChainHash;
        // A null hFinal is hashed as the text "null", and there is no separator before prevHash,
        // so null and the string "null" give the same chain hash.
        String chainHash = ContextPassport.sha256(
                (hFinal != null ? hFinal : "null") + prevHash);

        LedgerEntry entry = new LedgerEntry(
                seq, messageId, hFinal, prevHash, chainHash, outcome,
                System.currentTimeMillis(), topic, executorId,
                votes != null ? votes : List.of(), reason, durationMs);

        entries.add(entry);
        lastChainHash = chainHash;

        // Publish to broker
        publishLedgerEntry(entry);

        // The length check covers the first entry, whose previous hash is the 7-character
        // "GENESIS".
        log.debug("Ledger entry #{}: msg={}, chain={}...→{}...", seq, messageId,
                prevHash.length() >= 8 ? prevHash.substring(0, 8) : prevHash,
                chainHash.substring(0, 8));

        return entry;
    }

    /**
     * Verifies the full hash chain integrity.
     */
    public VerificationResult verifyChain() {
        // An empty ledger counts as valid with nothing checked.
        if (entries.isEmpty()) return new VerificationResult(true, 0, 0, List.of());

        List<Long> brokenSequences = new java.util.ArrayList<>();
        String expectedPrevHash = "GENESIS";

        for (LedgerEntry entry : entries) {
            // Verify previous hash link
            if (!entry.previousChainHash().equals(expectedPrevHash)) {
                // An entry that fails both checks is listed twice, so brokenLinks counts failed
                // checks, not distinct entries.
                brokenSequences.add(entry.sequenceNumber());
            }

            // Verify chain hash
            String recomputed = ContextPassport.sha256(
                    (entry.hFinal() != null ? entry.hFinal() : "null") + entry.previousChainHash());
            if (!recomputed.equals(entry.chainHash())) {
                brokenSequences.add(entry.sequenceNumber());
            }

            // The next link is checked against this entry's stored hash, so one altered chainHash
            // is flagged here and again as a broken link on the following entry.
            expectedPrevHash = entry.chainHash();
        }

        return new VerificationResult(
                brokenSequences.isEmpty(),
                entries.size(),
                brokenSequences.size(),
                brokenSequences
        );
    }

    /** Finds a ledger entry by message ID. */
    public Optional<LedgerEntry> findByMessageId(String messageId) {
        // When several entries share a messageId, the oldest is returned.
        return entries.stream()
                .filter(e -> e.messageId().equals(messageId))
                .findFirst();
    }

    /** Returns recent entries up to limit. */
    public List<LedgerEntry> getRecentEntries(int limit) {
        int size = entries.size();
        // Returns the newest entries: with 10 entries and limit 3 this gives sequence numbers 8 to
        // 10, and limit 0 gives an empty list.
        if (size <= limit) return List.copyOf(entries);
        return List.copyOf(entries.subList(size - limit, size));
    }

    /** Returns all entries. */
    public List<LedgerEntry> getAllEntries() {
        // The copy keeps callers from changing the ledger.
        return List.copyOf(entries);
    }

    /** Returns the total number of entries. */
    public long size() { return entries.size(); }

    /** Returns the last chain hash. */
    public String getLastChainHash() { return lastChainHash; }

    private void publishLedgerEntry(LedgerEntry entry) {
        try {
            // Map.of rejects nulls, which is why a null hFinal is sent as ""; a failure here is
            // only logged, and the entry stays appended.
            broker.publish("pvsc.ledger",
                    MAPPER.writeValueAsBytes(Map.of(
                            "sequence", entry.sequenceNumber(),
                            "messageId", entry.messageId(),
                            "hFinal", entry.hFinal() == null ? "" : entry.hFinal(),
                            "chainHash", entry.chainHash(),
                            "previousChainHash", entry.previousChainHash(),
                            "outcome", entry.outcome(),
                            "timestamp", entry.timestamp()
                    )));
        } catch (Exception e) {
            log.debug("Failed to publish ledger entry: {}", e.getMessage());
        }
    }
}
