/*
 * Builds the triggers group for a table: one child node per trigger, placed under the table's tree
 * path. Each trigger node carries the droppable action tag, extra text from the generator and its
 * definition as a tooltip. It also gets an expanded "Characteristics" group listing the trigger
 * properties. The SQL mode in that group is built with no baseline, so its flags keep their stored
 * order and get no "+" or "-" markers.
 */
package com.quabevel.pro.platform.mysql.core.dbtree.helper;

import static com.quabevel.pro.platform.api.dbtree.node.KeyValueNode.kv;
import static com.quabevel.pro.platform.mysql.core.dbtree.helper.MySqlSqlModeNodeUtil.sqlModeNode;
import static com.quabevel.pro.platform.mysql.core.dbtree.treepath.MySqlFqnTreePathUtil.appendMySqlTreePath;

import com.quabevel.pro.platform.api.dbtree.cache.nodeid.treepath.TreePath;
import com.quabevel.pro.platform.api.dbtree.node.DbObjectNode;
import com.quabevel.pro.platform.api.dbtree.node.GroupNode;
import com.quabevel.pro.platform.api.dbtree.node.NodeBuilder;
import com.quabevel.pro.platform.commonapi.dbtree.action.NodeActionGroup;
import com.quabevel.pro.platform.commonapi.model.EntityCategory;
import com.quabevel.pro.platform.mysql.core.dbtree.treeview.MySqlExtraTextGenerator;
import com.quabevel.pro.platform.mysql.core.model.objectwithcolumns.trigger.MySqlTrigger;
import com.quabevel.pro.platform.mysql.core.model.objectwithcolumns.trigger.property.MySqlTriggerProperties;

import java.util.List;

public final class MySqlTriggerViewBuilderHelper {

    /**
     * Built once and shared by every trigger node, so each trigger gets the droppable action
     * group.
     */
    private static final List<Object> DROPPABLE_TAGS = List.of(NodeActionGroup.DROPPABLE);

    private final MySqlExtraTextGenerator extraTextGenerator;

    public MySqlTriggerViewBuilderHelper(MySqlExtraTextGenerator extraTextGenerator) {
        this.extraTextGenerator = extraTextGenerator;
    }

    /**
     * A counted group under the parent's category, with children in the order of the given list.
     * An empty list gives an empty `TRIGGERS` group.
     */
    public NodeBuilder triggers(EntityCategory parentCategory, List<MySqlTrigger> triggers, TreePath tableTreePath) {
        return GroupNode.withParentGroupWithCount(EntityCategory.TRIGGERS, parentCategory,
                triggers.stream()
                        .map(trigger -> trigger(trigger, tableTreePath))
                        .toArray(NodeBuilder[]::new)
        );
    }

    /**
     * The trigger path is the table path plus the trigger, so trigger nodes sit under the table
     * that owns them.
     */
    private NodeBuilder trigger(MySqlTrigger trigger, TreePath tableTreePath) {
        var triggerNode = DbObjectNode.builder()
                .dbObject(trigger)
                .extraTagKeys(DROPPABLE_TAGS)
                .extraText(extraTextGenerator.getTriggerExtraText(trigger))
                .treePath(appendMySqlTreePath(tableTreePath, trigger))
                .tooltip(trigger.getProperties().getDefinition())
                .build();
        triggerNode.add(triggerCharacteristics(trigger));
        return triggerNode;
    }

    /**
     * The group is placed under `TRIGGERS` rather than under the table category. `sqlModeNode`
     * returns null when the trigger's SQL mode is blank, and that null is passed on as a child.
     */
    private static GroupNode triggerCharacteristics(MySqlTrigger trigger) {
        MySqlTriggerProperties props = trigger.getProperties();
        return GroupNode.withParentGroupExpandedByDefaultWithoutCount("Characteristics", EntityCategory.TRIGGERS,
                kv("Definition", props.getDefinition()),
                kv("Timing", props.getTiming()),
                kv("Event", props.getEvent()),
                kv("Action order", props.getActionOrder()),
                kv("Definer", props.getDefiner()),
                kv("Created", props.getCreated()),
                sqlModeNode(props.getSqlMode()),
                kv("Character set client", props.getCharacterSetClient()),
                kv("Collation connection", props.getCollationConnection()),
                kv("Database collation", props.getDatabaseCollation())
        );
    }

}
