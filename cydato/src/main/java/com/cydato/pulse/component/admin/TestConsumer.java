package com.cydato.pulse.component.admin;

import java.util.List;

/**
 * Test-consumer SPI — one-shot consume for ad-hoc inspection of a topic.
 *
 * <p>The call returns when {@link ConsumerOptions#maxMessages()} records
 * arrive or {@link ConsumerOptions#timeoutMillis()} elapses, whichever
 * comes first.
 */
public interface TestConsumer {

    /**
     * Consumes one-shot records from {@code topic}, subject to
     * {@code options} quotas.
     *
     * @param topic   target topic
     * @param options consumer options
     * @return records received (possibly empty)
     */
    List<ConsumedRecord> consume(String topic, ConsumerOptions options);
}
