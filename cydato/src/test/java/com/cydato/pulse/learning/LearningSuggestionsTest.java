package com.cydato.pulse.learning;

import static org.junit.jupiter.api.Assertions.*;

import com.cydato.common.event.StreamEvent;
import com.cydato.pulse.config.PulseConfig;
import com.cydato.pulse.event.PulseEventBus;
import com.cydato.pulse.persistence.h2.H2PulseStore;
import com.cydato.pulse.persistence.stores.KnowledgeStore;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.DriverManager;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LearningSuggestionsTest {

    private static StreamEvent event(String payload) {
        return StreamEvent.builder().id(UUID.randomUUID().toString()).topic("posts").type("pulse.event").key("")
                .payload(payload.getBytes(StandardCharsets.UTF_8)).timestampEpochMillis(System.currentTimeMillis()).build();
    }

    @Test
    void learnedFactsBecomeSuggestionsFeedbackReweighsThemAndContentUsesThem(@TempDir Path dir) throws Exception {
        try (H2PulseStore db = H2PulseStore.open(dir.resolve("pulse").toString())) {
            KnowledgeStore knowledge = db.knowledge();
            LearningEngine learning = new LearningEngine(knowledge,
                    new PulseEventBus(DriverManager.getConnection("jdbc:h2:mem:learn-" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1")));
            learning.learn("a1", event("{\"country\":\"FR\",\"language\":\"fr\",\"linkedin_reach\":42}"));
            learning.learn("a1", event("Big launch today for #streaming and #analytics fans, see https://example.org"));

            SuggestionEngine suggestions = new SuggestionEngine(knowledge);
            List<Suggestion> before = suggestions.generateSuggestions("a1");
            Suggestion audience = before.stream().filter(s -> s.type().equals("audience")).findFirst().orElseThrow();
            assertEquals(0.7, audience.score(), 1e-9);
            assertTrue(before.stream().anyMatch(s -> s.type().equals("optimization") && s.title().contains("linkedin_reach")));
            assertTrue(before.stream().anyMatch(s -> s.type().equals("content")));
            assertTrue(suggestions.generateSuggestions("someone-else").isEmpty());

            for (int i = 0; i < 3; i++) suggestions.feedback("a1", audience.id(), false, "no");
            Suggestion after = suggestions.generateSuggestions("a1").stream()
                    .filter(s -> s.type().equals("audience")).findFirst().orElseThrow();
            assertEquals(0.35, after.score(), 1e-9);
            assertEquals("audience", after.toMap().get("type"));

            GeneratedContent content = new ContentGenerator(knowledge, new PulseConfig())
                    .generate("a1", "a post about streaming analytics");
            assertTrue(content.content().contains("streaming analytics"));
            assertEquals(List.of("linkedin"), content.suggestedPlatforms());
            assertTrue(content.suggestedHashtags().contains("#streaming"));
        }
    }

    @Test
    void onlyWholeWordAgeKeysAreAudienceData(@TempDir Path dir) throws Exception {
        try (H2PulseStore db = H2PulseStore.open(dir.resolve("pulse").toString())) {
            LearningEngine learning = new LearningEngine(db.knowledge(),
                    new PulseEventBus(DriverManager.getConnection("jdbc:h2:mem:learn-" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1")));
            learning.learn("a1", event("{\"message\":\"hi\",\"page\":\"home\",\"engagement\":5,\"age_group\":\"25-34\"}"));
            assertEquals(List.of("age_group"), db.knowledge().getKnowledge("a1", "audience").stream()
                    .map(KnowledgeStore.KnowledgeFact::key).toList());
            assertEquals("{\"age_group\":\"25-34\"}", db.knowledge().getProfile("a1", "audience").data());
        }
    }

    @Test
    void patternDataIsValidJsonUnderACommaDecimalLocale(@TempDir Path dir) throws Exception {
        Locale saved = Locale.getDefault();
        Locale.setDefault(Locale.FRANCE);
        try (H2PulseStore db = H2PulseStore.open(dir.resolve("pulse").toString())) {
            LearningEngine learning = new LearningEngine(db.knowledge(),
                    new PulseEventBus(DriverManager.getConnection("jdbc:h2:mem:learn-" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1")));
            for (int i = 0; i < 5; i++) learning.learn("a1", event("{\"likes\":" + i + "}"));
            KnowledgeStore.DetectedPattern peak = db.knowledge().getPatterns("a1").stream()
                    .filter(p -> p.description().startsWith("Events peak")).findFirst().orElseThrow();
            assertEquals(1.0, new ObjectMapper().readTree(peak.data()).path("fraction").asDouble(), 1e-9);
        } finally {
            Locale.setDefault(saved);
        }
    }
}
