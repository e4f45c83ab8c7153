/*
 * Removes the sql key from each playbook block when the reader is GUIDE. Every other reader, and
 * any metadata without a playbook map holding a blocks list, gets back the very same map instance.
 * When something is removed, new maps are built rather than the input being edited, so the stored
 * metadata is left unchanged. The new instance also lets GuideToolMiddleware's identity check
 * detect the change.
 */
package com.quabevel.core.assistantai.core.session;

import com.quabevel.core.assistantai.core.persona.AssistantPersonality;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Strips playbook block metadata down to what a GUIDE reader may see:
 * everything except {@code sql}.
 *
 * <p>Every other personality gets the metadata unchanged.
 */
public class GuideClientMetadataView implements ClientMetadataView {

    private static final String PLAYBOOK = "playbook";

    private static final String BLOCKS = "blocks";

    private static final String QUERY = "sql";

    @Override
    public Map<String, Object> forReader(AssistantPersonality reader, Map<String, Object> metadata) {
        if (reader != AssistantPersonality.GUIDE) {
            return metadata;
        }
        // A missing playbook, a non-map playbook, or a blocks value that is not a list leaves the
        // metadata untouched.
        if (!(metadata.get(PLAYBOOK) instanceof Map<?, ?> playbook)
                || !(playbook.get(BLOCKS) instanceof List<?> blocks)) {
            return metadata;
        }
        List<Object> shown = new ArrayList<>(blocks.size());
        // Map blocks lose their sql key, and other blocks are kept as they are. For example,
        // {"sql": "…", "label": "a"} becomes {"label": "a"}.
        blocks.forEach(block -> shown.add(block instanceof Map<?, ?> source ? withoutQuery(source) : block));
        Map<String, Object> shownPlaybook = new LinkedHashMap<>();
        // Keys are converted with String.valueOf, and LinkedHashMap keeps their original order;
        // only the blocks entry is then replaced.
        playbook.forEach((key, value) -> shownPlaybook.put(String.valueOf(key), value));
        shownPlaybook.put(BLOCKS, shown);
        Map<String, Object> shownMetadata = new LinkedHashMap<>(metadata);
        shownMetadata.put(PLAYBOOK, shownPlaybook);
        return shownMetadata;
    }

    private static Map<String, Object> withoutQuery(Map<?, ?> block) {
        Map<String, Object> kept = new LinkedHashMap<>();
        block.forEach((key, value) -> {
            // Only a key equal to the string "sql" is dropped; non-string keys never match.
            if (!QUERY.equals(key)) {
                kept.put(String.valueOf(key), value);
            }
        });
        return kept;
    }
}
