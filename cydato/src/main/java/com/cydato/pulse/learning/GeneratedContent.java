package com.cydato.pulse.learning;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A piece of content that {@link ContentGenerator} produced, with the platforms, publish time,
 * hashtags, tone and engagement estimate suggested for it.
 */
public record GeneratedContent(String content, List<String> suggestedPlatforms,
                               String suggestedPublishTime, List<String> suggestedHashtags,
                               String tone, int estimatedEngagement) {

    /** The keys are the ones that ContentGenerator reads from the model's JSON answer. */
    public Map<String, Object> toMap() {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("content", content);
        m.put("suggestedPlatforms", suggestedPlatforms);
        m.put("suggestedPublishTime", suggestedPublishTime);
        m.put("suggestedHashtags", suggestedHashtags);
        m.put("tone", tone);
        m.put("estimatedEngagement", estimatedEngagement);
        return m;
    }
}
