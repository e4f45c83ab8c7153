/*
 * Renders the key-part list and the trailing key options that fill the keyParts and keyOptions
 * slots of the key templates in MySqlMenuSqlGenerator. keyParts joins one fragment per index
 * column. keyOptions builds a suffix whose clauses each start with a space, so the suffix can
 * follow a closing parenthesis directly or be empty.
 */
package com.quabevel.pro.platform.mysql.core.sql.customscript;

import com.quabevel.pro.common.utils.CommonStringUtils;
import com.quabevel.pro.platform.api.infrastructure.reader.MetadataReader;
import com.quabevel.pro.platform.commonapi.model.OrderType;
import com.quabevel.pro.platform.mysql.core.identifier.MySqlSqlQuoter;
import com.quabevel.pro.platform.mysql.core.model.objectwithcolumns.index.MySqlIndexColumn;
import com.quabevel.pro.platform.mysql.core.model.objectwithcolumns.index.property.MySqlIndexProperties;
import com.quabevel.pro.platform.mysql.core.sql.MySqlLiteralUtil;
import com.quabevel.pro.platform.mysql.core.sql.MySqlSqlMode;
import com.quabevel.pro.platform.mysql.infrastructure.reader.MySqlMetadataReader;

import java.util.List;
import java.util.stream.Collectors;

public final class MySqlKeyDdlUtil {

    private static final String USING_CLAUSE = " USING ";
    private static final String COMMENT_CLAUSE = " COMMENT ";
    private static final String INVISIBLE_CLAUSE = " INVISIBLE";

    private MySqlKeyDdlUtil() {
    }

    /**
     * Fragments are joined in list order with a comma and a space, and an empty list gives an
     * empty string.
     */
    public static String keyParts(List<MySqlIndexColumn> keyParts) {
        return keyParts.stream()
                       .map(MySqlKeyDdlUtil::keyPart)
                       .collect(Collectors.joining(", "));
    }

    /**
     * Clauses appear in the fixed order USING, COMMENT, INVISIBLE, and each one is skipped when it
     * does not apply. For example, type BTREE with no description on an invisible index gives "
     * USING BTREE INVISIBLE". The comment literal is formatted according to the backslash mode of
     * the connection.
     */
    public static String keyOptions(MySqlIndexProperties properties, String description, MetadataReader metadataReader) {
        StringBuilder options = new StringBuilder();
        if (!CommonStringUtils.isBlank(properties.getIndexType())) {
            options.append(USING_CLAUSE).append(properties.getIndexType());
        }
        if (!CommonStringUtils.isBlank(description)) {
            options.append(COMMENT_CLAUSE)
                   .append(MySqlLiteralUtil.formatMySqlStringLiteral(description, noBackslashEscapes(metadataReader)));
        }
        if (!properties.isVisible()) {
            options.append(INVISIBLE_CLAUSE);
        }
        return options.toString();
    }

    /**
     * An expression is wrapped in parentheses. Otherwise the column name gets an optional prefix
     * length and a DESC suffix, so column name, prefix 10 and DESC give "name(10) DESC", while
     * ascending order adds nothing.
     */
    private static String keyPart(MySqlIndexColumn keyPart) {
        if (keyPart.isExpression()) {
            return "(%s)".formatted(keyPart.getExpression());
        }
        String text = keyPart.getPrefixLength() == null
                ? keyPart.getColumnName().getName()
                : "%s(%d)".formatted(keyPart.getColumnName().getName(), keyPart.getPrefixLength());
        return keyPart.getOrderType() == OrderType.DESC ? "%s %s".formatted(text, OrderType.DESC.name()) : text;
    }

    /**
     * Returns true only when the reader is a MySqlMetadataReader whose quoter is a MySqlSqlQuoter
     * with NO_BACKSLASH_ESCAPES among its modes. Any other reader, including null, yields false.
     */
    private static boolean noBackslashEscapes(MetadataReader metadataReader) {
        return metadataReader instanceof MySqlMetadataReader mySqlMetadataReader
                && mySqlMetadataReader.getConnectionSqlQuoter() instanceof MySqlSqlQuoter quoter
                && quoter.getSqlModes().contains(MySqlSqlMode.NO_BACKSLASH_ESCAPES);
    }
}
