/*
 * Checks that TreeNodeIdMapper hands out one id per object, however its name is quoted, and maps
 * each id back to a path. The normalizer lambda given to the mapper decides which names count as
 * equal.
 */
package com.quabevel.pro.platform.api.dbtree.cache.nodeid;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.quabevel.pro.common.exceptions.QuabevelRuntimeException;
import com.quabevel.pro.platform.api.dbtree.cache.nodeid.treepath.TreePath;
import com.quabevel.pro.platform.api.dbtree.cache.nodeid.treepath.TreePathFqnComponent;
import com.quabevel.pro.platform.commonapi.identifier.DbObjectName;
import com.quabevel.pro.platform.commonapi.model.EntityCategory;

import java.util.List;

import org.junit.jupiter.api.Test;

class TreeNodeIdMapperTest {

    @Test
    void theQuotedAndThePlainNameOfAnObjectReachOneNode() {
        // The normalizer strips the surrounding backquotes, so "`select`" and "select" both become
        // select.
        var mapper = new TreeNodeIdMapper(name -> name.startsWith("`") ? name.substring(1, name.length() - 1) : name);
        var quoted = table(new DbObjectName("`select`", "select"));

        long id = mapper.getOrCreateId(quoted);

        // The plain name reaches the same id, while selects normalizes differently and gets its
        // own.
        assertEquals(id, mapper.getOrCreateId(table(new DbObjectName("select"))));
        assertNotEquals(id, mapper.getOrCreateId(table(new DbObjectName("selects"))));
        // The id maps back to the first path stored for it, which is the quoted one.
        assertEquals(quoted, mapper.getTreePathOrThrow(id));
        // An id fresh from createId has no path stored, so the lookup throws.
        assertThrows(QuabevelRuntimeException.class, () -> mapper.getTreePathOrThrow(mapper.createId()));
    }

    private static TreePath table(DbObjectName name) {
        return new TreePath(List.of()).append(EntityCategory.TABLES)
                .append(new TreePathFqnComponent(name, EntityCategory.TABLES, null));
    }
}
