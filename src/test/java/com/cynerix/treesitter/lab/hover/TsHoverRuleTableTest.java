/*
 * Checks the hover text that TsCompletePrompter gives for the database part of a three-part table
 * name. The provider offers one table with a database and one without, and the hover must name db1
 * and list only the schemas that db1's tables live in.
 */
package com.cynerix.treesitter.lab.hover;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cynerix.treesitter.csl.SqlDialect;
import com.cynerix.treesitter.lab.ontology.OntoCslIndex;
import com.quabevel.amp.platformplugin.parsing.TsCompletePrompter;
import com.quabevel.pro.platform.commonapi.sql.parsing.PlatformDbObject;
import com.quabevel.pro.platform.commonapi.sql.parsing.PlatformDbObjectProvider;

import java.util.List;

import org.junit.jupiter.api.Test;

class TsHoverRuleTableTest {

    @Test
    void aDatabasePartListsItsSchemasWhileOtherTablesHaveNoDatabase() {
        // Only items carries a database, so public, the schema of orders with its null database,
        // must not appear under db1.
        PlatformDbObjectProvider tables = new PlatformDbObjectProvider() {
            @Override
            public List<PlatformDbObject> getTables() {
                return List.of(new PlatformDbObject("orders", "public", null, "TABLE", 0),
                    new PlatformDbObject("items", "sales", "db1", "TABLE", 0));
            }

            @Override
            public List<PlatformDbObject> getColumns(String tableName) {
                return List.of();
            }
        };
        String src = "select * from db1.sales.items";
        // The cursor is src.indexOf("db1"), which is 14, the first character of db1, so the hover
        // is about the database part and not the schema or table.
        assertEquals("**database** db1\nSchemas:\n- sales", new TsCompletePrompter(SqlDialect.SNOWFLAKE)
            .getHover("f1", src, src.indexOf("db1"), tables, new OntoCslIndex(false)));
    }
}
