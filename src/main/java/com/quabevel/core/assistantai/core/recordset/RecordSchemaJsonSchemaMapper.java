package com.quabevel.core.assistantai.core.recordset;

/** Bound by AssistantAiModule; no caller in this program maps a record schema yet. */
public class RecordSchemaJsonSchemaMapper {
}
