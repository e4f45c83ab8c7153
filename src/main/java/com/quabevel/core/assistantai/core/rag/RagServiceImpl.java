package com.quabevel.core.assistantai.core.rag;

import com.quabevel.core.assistantai.core.rag.api.RagService;

/** The bound RagService; it offers no operation because no caller asks for one. */
public class RagServiceImpl implements RagService {
}
