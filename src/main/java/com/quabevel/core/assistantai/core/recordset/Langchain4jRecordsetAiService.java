package com.quabevel.core.assistantai.core.recordset;

import com.quabevel.core.assistantai.api.RecordsetAiService;

/** The bound RecordsetAiService; it offers no operation because no caller asks for one. */
public class Langchain4jRecordsetAiService implements RecordsetAiService {
}
