package com.cydato.agent.reasoning.llm;

import java.util.function.Consumer;

/** An {@link LlmClient} that can hand over the reply in chunks while it is generated. */
public interface StreamingLlmClient extends LlmClient {

    /** Streams the reply to {@code onChunk} and returns the complete response. */
    LlmResponse chatCompletionStream(LlmRequest request, Consumer<Chunk> onChunk);

    /** A piece of streamed text; the last chunk has {@code finished} set. */
    record Chunk(String text, boolean finished) {}
}
