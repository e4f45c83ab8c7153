package com.quabevel.core.assistantai.infrastructure.session;

import com.quabevel.core.assistantai.agentv2.api.Message;
import com.quabevel.core.assistantai.agentv2.api.Part;
import com.quabevel.pro.jdbi.api.encryption.EncryptedBytes;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

import org.jdbi.v3.core.qualifier.QualifiedType;
import org.jdbi.v3.core.result.RowReducer;
import org.jdbi.v3.core.result.RowView;

/**
 * Reduces the flat (message, part) rows into {@link Message}s: one builder per message id, one emitted
 * message per builder, in encounter order.
 */
public class MessageRowReducer implements RowReducer<Map<String, MessageBuilder>, Message> {
  @Override
  public Map<String, MessageBuilder> container() {
    // LinkedHashMap keeps messages in the order their first row arrives, so the output follows the
    // query's row order.
    return new LinkedHashMap<>();
  }

  @Override
  public void accumulate(Map<String, MessageBuilder> container, RowView rowView) {
    MessageBuilder builder =
        container.computeIfAbsent(
            rowView.getColumn("message_id", String.class), id -> new MessageBuilder(id, rowView));
    // A message without parts arrives as one row with null part columns. It still gets a builder,
    // just no part.
    String partType = rowView.getColumn("part_type", String.class);
    if (partType != null) {
      builder.add(toPart(partType, rowView));
    }
  }

  @Override
  public Stream<Message> stream(Map<String, MessageBuilder> container) {
    return container.values().stream().map(MessageBuilder::build);
  }

  private static Part toPart(String type, RowView rowView) {
    // The part payload is stored encrypted; its type depends on the part type.
    var payloadType =
        QualifiedType.of(AgenticPartPayload.payloadTypeOf(type)).with(EncryptedBytes.class);
    // payloadTypeOf must return an AgenticPartPayload subtype, or this cast fails.
    return ((AgenticPartPayload) rowView.getColumn("part_data", payloadType)).toPart();
  }
}
