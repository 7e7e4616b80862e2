package com.cydato.pulse.agent.builtin;

import com.cydato.pulse.agent.PulseAgentConfig;
import com.cydato.pulse.config.PulseConfig;

import java.util.Map;

/**
 * Static factory for creating a pre-configured email triage agent. Consumes messages from {@code
 * pulse.email.incoming} and uses an LLM to categorize, prioritize, and draft responses.
 *
 * <p>The agent's output is routed to {@code pulse.email.actions} for downstream consumption.
 */
public final class EmailTriageAgent {

  private EmailTriageAgent() {}

  /**
   * Creates an email triage agent config wired to the given LLM provider.
   *
   * @param config the Pulse configuration (used to get LLM provider settings)
   * @return a fully configured PulseAgentConfig
   */
  public static PulseAgentConfig create(PulseConfig config) {
    // The JSON field names and the action values ignore, notify and queue exist only in this
    // prompt text. Renaming them changes what the model is asked to return.
    String systemPrompt =
        """
        You are an email triage assistant. For each email, you must:
        1. Categorize it as one of: support, sales, billing, spam, personal, urgent
        2. Assign a priority from 1 (lowest) to 10 (highest)
        3. For spam: recommend action 'ignore'
        4. For common FAQ questions: draft a brief auto-response
        5. For urgent emails: recommend action 'notify'
        6. For all others: recommend action 'queue'

        Respond in JSON format with fields: category, priority, suggestedResponse, action""";

    // Map.of throws NullPointerException on a null value, so each nullable String falls back to
    // "echo" or "". The int port and interval are boxed and need no fallback. The IMAP password is
    // not placed in this map.
    return new PulseAgentConfig(
        "pulse-email",
        "llm",
        "pulse.email.incoming",
        "pulse.email.actions",
        "Monitors email inbox, categorizes and drafts responses",
        1,
        0.0,
        Map.of(
            "systemPrompt",
            systemPrompt,
            "provider",
            config.getLlmProvider() != null ? config.getLlmProvider() : "echo",
            "model",
            config.getLlmModel() != null ? config.getLlmModel() : "",
            "imapHost",
            config.getImapHost() != null ? config.getImapHost() : "",
            "imapPort",
            config.getImapPort(),
            "imapUsername",
            config.getImapUsername() != null ? config.getImapUsername() : "",
            "imapPollIntervalSeconds",
            config.getImapPollIntervalSeconds()));
  }
}
