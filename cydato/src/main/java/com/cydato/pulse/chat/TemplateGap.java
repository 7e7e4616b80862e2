/*
 * Holds an intent-matching template, the plugin ids it needs but lacks, and its score.
 */
package com.cydato.pulse.chat;

import java.util.Map;
import java.util.Set;

record TemplateGap(Map<String, Object> tpl, Set<String> missing, double score) { }
