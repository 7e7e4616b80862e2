package com.cydato.core.replication;

import java.util.List;
import java.util.concurrent.CompletableFuture;

/** Network side of Raft replication: sends AppendEntries to one peer. */
public interface RaftTransport {

    CompletableFuture<AppendEntriesResponse> appendEntries(String peerId, long term, String leaderId,
                                                           long prevLogIndex, long prevLogTerm,
                                                           List<RaftLogEntry> entries, long leaderCommit);

    /** A follower's answer to AppendEntries. */
    record AppendEntriesResponse(long term, boolean success, long matchIndex) {}
}
