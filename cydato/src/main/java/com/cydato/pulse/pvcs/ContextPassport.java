package com.cydato.pulse.pvcs;

import com.cydato.pulse.exception.PulseSecurityException;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.spec.ECPoint;
import java.time.Instant;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Context Passport — context propagation between agents.
 *
 * <p>Every message carries its cognitive context stack: the message ID,
 * source agent hash, logic proof, and a chained context hash that allows
 * the reasoning lineage to be verified hop by hop.
 *
 * <h3>Context Hash Chain</h3>
 * <pre>
 * H_0 = SHA256("genesis" + SHA256(payload_0) + SHA256(agent_0))
 * H_n = SHA256(H_{n-1} + SHA256(payload_n) + SHA256(agent_n))
 * </pre>
 *
 * <p>Cognitive TTL prevents infinite reasoning loops:
 * <ul>
 *   <li>{@code maxHops} — max hops</li>
 *   <li>{@code maxTimeMs} — max total latency budget</li>
 *   <li>{@code maxAgents} — max agents consulted</li>
 * </ul>
 *
 * @param messageId      message ID (random UUID)
 * @param sourceAgentHash SHA-256 of the originating agent
 * @param contextStackHash H_n (chained hash)
 * @param ttlCognitif    Cognitive Time-To-Live budget
 * @param timestamp      when this passport was created
 * @param topic          topic where this message is declared
 * @param stateSnapshot  opaque state at this hop
 * @param logicProof     proof of logic (code hash, model ID)
 * @param guardianSeed   seed for guardian shuffle
 * @param guardianIds    list of guardians selected for this block
 * @param votes          vote hashes for consensus
 * @param hFinal         SHA-256 of all votes concatenated
 * @param vrfProof       VRF proof for seed verification
 */
public record ContextPassport(
        String messageId,
        String sourceAgentHash,
        String contextStackHash,
        CognitiveTTL ttlCognitif,
        Instant timestamp,
        String topic,
        byte[] stateSnapshot,
        LogicProof logicProof,
        // Consensus fields — populated during block finalization
        String guardianSeed,
        List<String> guardianIds,
        List<String> votes,
        String hFinal,
        // VRF verification data for the seed
        VrfProofData vrfProof
) {

    /**
     * Logic proof — hash of the code + model.
     */
    public record LogicProof(String codeHash, String modelId, String modelHash, String dataVersion) {
        public static LogicProof of(String codeHash, String modelId) {
            return new LogicProof(codeHash, modelId, null, null);
        }
        public static LogicProof full(String codeHash, String modelId, String modelHash, String dataVersion) {
            return new LogicProof(codeHash, modelId, modelHash, dataVersion);
        }
    }

    /**
     * VRF proof data in hex form — serializable form of a {@link VRF.Proof}.
     */
    public record VrfProofData(
            String gammaHex,     // encoded gamma point
            String cHex,         // challenge scalar
            String sHex,         // response scalar
            String betaHex       // beta output
    ) {
        /**
         * Create from a VRF Proof.
         */
        public static VrfProofData fromProof(VRF.Proof proof) {
            return new VrfProofData(
                    hexEncode(VRF.pointToBytes(proof.gamma())),
                    proof.c().toString(16),
                    proof.s().toString(16),
                    proof.betaHex()
            );
        }

        /**
         * Convert back to a VRF Proof.
         */
        public VRF.Proof toProof() {
            byte[] gammaBytes = hexDecode(gammaHex);
            BigInteger x = new BigInteger(1,
                    Arrays.copyOfRange(gammaBytes, 1, 33));
            BigInteger y = new BigInteger(1,
                    Arrays.copyOfRange(gammaBytes, 33, 65));
            ECPoint gamma =
                    new ECPoint(x, y);
            return new VRF.Proof(gamma,
                    new BigInteger(cHex, 16),
                    new BigInteger(sHex, 16),
                    hexDecode(betaHex));
        }

        private static byte[] hexDecode(String hex) {
            int len = hex.length();
            byte[] data = new byte[len / 2];
            for (int i = 0; i < len; i += 2) {
                data[i / 2] = (byte) ((Character.digit(hex.charAt(i), 16) << 4)
                        + Character.digit(hex.charAt(i + 1), 16));
            }
            return data;
        }
    }

    /**
     * Cognitive Time-To-Live — prevents infinite reasoning loops.
     */
    public record CognitiveTTL(
            int maxHops,
            long maxTimeMs,
            int maxAgents
    ) {
        public static CognitiveTTL defaults() {
            return new CognitiveTTL(5, 500, 10);
        }

        public boolean isExpired(int hopsUsed, long elapsedMs, int agentsConsulted) {
            return hopsUsed >= maxHops
                    || elapsedMs >= maxTimeMs
                    || agentsConsulted >= maxAgents;
        }

        public CognitiveTTL decrementHop() {
            return new CognitiveTTL(maxHops - 1, maxTimeMs, maxAgents);
        }
    }

    /**
     * Create a new Context Passport for a message.
     */
    public static ContextPassport create(
            String agentId,
            String topic,
            byte[] stateSnapshot,
            LogicProof logicProof,
            String previousContextHash,
            CognitiveTTL ttl) {

        String messageId = UUID.randomUUID().toString();
        String agentHash = sha256(agentId);

        // H_n = SHA256(H_{n-1} + SHA256(state) + SHA256(agent_id))
        String payloadHash = sha256Bytes(stateSnapshot);
        String prevHash = previousContextHash != null ? previousContextHash : "genesis";
        String contextStackHash = sha256(prevHash + payloadHash + agentHash);

        return new ContextPassport(
                messageId, agentHash, contextStackHash, ttl,
                Instant.now(), topic, stateSnapshot, logicProof,
                null, List.of(), List.of(), null, null
        );
    }

    /**
     * Finalize the passport with consensus data.
     */
    public ContextPassport withConsensus(
            String consensusSeed,
            List<String> guardianIds,
            List<String> votes,
            String hFinal) {
        return new ContextPassport(
                messageId, sourceAgentHash, contextStackHash, ttlCognitif,
                timestamp, topic, stateSnapshot, logicProof,
                consensusSeed, guardianIds, votes, hFinal, vrfProof
        );
    }

    /**
     * Attach VRF proof data and the seed to the passport.
     */
    public ContextPassport withVrfProof(VrfProofData proof, String consensusSeed) {
        return new ContextPassport(
                messageId, sourceAgentHash, contextStackHash, ttlCognitif,
                timestamp, topic, stateSnapshot, logicProof,
                consensusSeed, guardianIds, votes, hFinal, proof
        );
    }

    /**
     * Compute SHA-256 of the I/O contract (input schema + output schema + logic ID).
     */
    public static String contractHash(String inputSchema, String outputSchema, String logicId) {
        return sha256(inputSchema + outputSchema + logicId);
    }

    /**
     * Compute the VRF proof for the consensus seed over
     * {@code messageHash:walOffset:nonce}.
     *
     * @param senderKeys the proposer's VRF key pair
     * @param messageHash hex of the message being proposed
     * @param walOffset current WAL offset
     * @param nonce per-block nonce
     * @return VRF Proof containing gamma, c, s, beta
     */
    public static VRF.Proof vrfConsensusSeedProof(
            VRF.KeyPair senderKeys, String messageHash, long walOffset, String nonce) {
        String input = messageHash + ":" + walOffset + ":" + nonce;
        return VRF.prove(senderKeys, input.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Get the consensus seed for shuffle.
     *
     * <p>The seed is HMAC-SHA256 keyed by the WAL offset over
     * {@code messageHash:nonce}.
     *
     * @param messageHash hex of the message being proposed
     * @param walOffset current WAL offset
     * @param nonce per-block nonce
     * @return hex-encoded seed
     */
    public static String vrfConsensusSeed(String messageHash, long walOffset, String nonce) {
        String entropyKey = String.valueOf(walOffset);
        String input = messageHash + ":" + nonce;
        return hmacSha256(entropyKey, input);
    }

    /**
     * Compute HMAC-SHA256 of the data with the given key, return hex.
     */
    static String hmacSha256(String key, String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(
                    key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] hash = mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
            return hexEncode(hash);
        } catch (Exception e) {
            throw new PulseSecurityException("HMAC-SHA256 unavailable", e);
        }
    }

    /**
     * Compute the consensus proof: hash of all votes.
     */
    public static String consensusProof(List<String> voteHashes) {
        StringBuilder sb = new StringBuilder();
        for (String v : voteHashes) sb.append(v);
        return sha256(sb.toString());
    }

    /**
     * Compute the message hash for logging.
     */
    public String messageHash() {
        return sha256(messageId + sourceAgentHash + contextStackHash);
    }

    /**
     * Verify the context hash chain: H_n == SHA256(H_{n-1} + SHA256(state) + sourceAgentHash).
     */
    public boolean verifyChain(String expectedPreviousHash) {
        String prevHash = expectedPreviousHash != null ? expectedPreviousHash : "genesis";
        String payloadHash = sha256Bytes(stateSnapshot);
        String expected = sha256(prevHash + payloadHash + sourceAgentHash);
        return expected.equals(contextStackHash);
    }

    /**
     * Create the next hop in the chain (for agent-to-agent propagation).
     */
    public Optional<ContextPassport> nextHop(
            String nextAgentId,
            byte[] newState,
            LogicProof newLogicProof,
            int currentHops,
            long elapsedMs,
            int agentsUsed) {

        if (ttlCognitif.isExpired(currentHops, elapsedMs, agentsUsed)) {
            return Optional.empty();
        }

        return Optional.of(create(nextAgentId, topic, newState,
                newLogicProof, contextStackHash, ttlCognitif));
    }

    // ── Helpers ────────────────────────────────────────────────────

    /**
     * Compute SHA-256 of a string, return hex.
     */
    public static String sha256(String input) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] hash = md.digest(input.getBytes(StandardCharsets.UTF_8));
            return hexEncode(hash);
        } catch (Exception e) {
            throw new PulseSecurityException("SHA-256 unavailable", e);
        }
    }

    private static String sha256Bytes(byte[] input) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            return hexEncode(md.digest(input));
        } catch (Exception e) {
            throw new PulseSecurityException("SHA-256 unavailable", e);
        }
    }

    private static String hexEncode(byte[] bytes) {
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
