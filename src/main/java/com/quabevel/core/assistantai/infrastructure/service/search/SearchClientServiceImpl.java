package com.quabevel.core.assistantai.infrastructure.service.search;

import com.quabevel.core.assistantai.core.SearchClientService;

/** The bound SearchClientService; it offers no operation because no caller asks for one. */
public class SearchClientServiceImpl implements SearchClientService {
}
