/*
 * Pairs a template map with its intent keyword score so candidates sort highest first.
 */
package com.cydato.pulse.chat;

import java.util.Map;

record ScoredTemplate(double score, Map<String, Object> tpl) { }
