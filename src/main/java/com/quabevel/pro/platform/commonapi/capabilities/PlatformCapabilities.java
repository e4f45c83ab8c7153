package com.quabevel.pro.platform.commonapi.capabilities;

import com.quabevel.pro.platform.commonapi.capabilities.csl.CslCapabilities;
import com.quabevel.pro.platform.commonapi.capabilities.explain.ExplainCapabilities;
import com.quabevel.pro.platform.commonapi.capabilities.scheduling.SchedulingCapabilities;
import com.quabevel.pro.platform.commonapi.dataimport.bulkload.BulkLoadCapabilities;
import com.quabevel.pro.platform.commonapi.dataimport.datainsert.DataInsertCapabilities;
import com.quabevel.pro.platform.commonapi.datatype.descriptor.PlatformTypeRepresentation;
import com.quabevel.pro.platform.commonapi.dbtree.action.DbTreeNodeActionManager.NodeAction;

import java.util.List;
import java.util.Set;

/**
 * What the UI may offer for a platform.
 */
public record PlatformCapabilities(BulkLoadCapabilities bulkLoad,
                                   DataInsertCapabilities dataInsert,
                                   List<PlatformTypeRepresentation> supportedTypes,
                                   PlatformDateTimeFormatDefinition dateTimeFormat,
                                   List<NodeAction> treeActions,
                                   Set<PlatformFeatures> features,
                                   CslCapabilities csl,
                                   ExplainCapabilities explain,
                                   SchedulingCapabilities scheduling) {
}
