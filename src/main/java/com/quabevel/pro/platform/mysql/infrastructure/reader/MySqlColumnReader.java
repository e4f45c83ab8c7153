/*
 * Reads MySQL column metadata from information_schema.columns and turns each row into a
 * MySqlColumn. Both public readers run one query, filtered by schema and table names and ordered
 * by table then ordinal position. They map each row through toColumn, which parses column_type
 * with readDataType and rebuilds the default as SQL text with prepareDefaultText. The extra column
 * tells toColumn whether a default is a generated expression. The context's quoter must be a
 * MySqlSqlQuoter, because toColumn casts it to read the SQL modes.
 */
package com.quabevel.pro.platform.mysql.infrastructure.reader;

import com.quabevel.pro.common.utils.CommonStringUtils;
import com.quabevel.pro.platform.api.infrastructure.MetadataReaderContext;
import com.quabevel.pro.platform.api.infrastructure.reader.ProviderResultRowUtil;
import com.quabevel.pro.platform.api.model.fqn.DbObjectFqn;
import com.quabevel.pro.platform.api.sql.sqlgenerator.MetadataSqlUtil;
import com.quabevel.pro.platform.commonapi.datatype.BaseDataType;
import com.quabevel.pro.platform.commonapi.identifier.DbObjectNameUtil;
import com.quabevel.pro.platform.commonapi.identifier.SqlQuoter;
import com.quabevel.pro.platform.commonapi.metadatareader.ScriptBuilder;
import com.quabevel.pro.platform.commonapi.query.execution.model.ProviderResultSet;
import com.quabevel.pro.platform.mysql.core.datatype.MySqlDataTypeChecker;
import com.quabevel.pro.platform.mysql.core.datatype.MySqlDataTypeConverter;
import com.quabevel.pro.platform.mysql.core.identifier.MySqlSqlQuoter;
import com.quabevel.pro.platform.mysql.core.model.objectwithcolumns.MySqlColumn;
import com.quabevel.pro.platform.mysql.core.sql.MySqlLiteralUtil;
import com.quabevel.pro.platform.mysql.core.sql.MySqlScriptBuilder;
import com.quabevel.pro.platform.mysql.core.sql.MySqlSqlMode;
import com.google.common.annotations.VisibleForTesting;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.UnaryOperator;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

public final class MySqlColumnReader {
	/**
	 * Matches the whole default text CURRENT_TIMESTAMP in any letter case, with or without a
	 * precision such as CURRENT_TIMESTAMP(6).
	 */
	private static final Pattern CURRENT_TIMESTAMP_DEFAULT =
		Pattern.compile("CURRENT_TIMESTAMP(\\(\\d+\\))?", Pattern.CASE_INSENSITIVE);

	private MySqlColumnReader() {
	}

	public static List<MySqlColumn> readObjectColumns(DbObjectFqn objectFqn, MetadataReaderContext context) {
		MySqlFqnList fqnList = new MySqlFqnList(objectFqn.getParentFqnOrThrow(), objectFqn);
		return context.getProvider().getSingleResultRows(
				getQuery(sb -> appendWhere(sb, fqnList), context.getEscapeValue()),
				context.getAbortedSource()).stream()
			.map(row -> toColumn(objectFqn, row, context.getQuoter()))
			.toList();
	}

	public static Map<DbObjectFqn, List<MySqlColumn>> readColumnsForObjectList(
		List<DbObjectFqn> objectFqns,
		MetadataReaderContext context) {
		if (objectFqns.isEmpty()) {
			return Map.of();
		}

		// The database of the first fqn is used for the whole batch, so all requested objects must
		// share one database.
		DbObjectFqn first = objectFqns.get(0);
		MySqlFqnList fqnList = new MySqlFqnList(
			first.getParentFqnOrThrow(),
			first.getLastComponentOrThrow(),
			objectFqns);
		// Rows name their table only by its unquoted name, and this map leads back to the
		// requested fqn. Two fqns with the same unquoted name make toMap throw
		// IllegalStateException.
		Map<String, DbObjectFqn> fqnByUnquotedName = objectFqns.stream()
			.collect(Collectors.toMap(fqn -> fqn.getObjectNameOrThrow().getUnquotedName(), Function.identity()));

		LinkedHashMap<DbObjectFqn, List<MySqlColumn>> columnsByObject = new LinkedHashMap<>();
		context.getProvider()
			.getSingleResultRows(
				getQuery(sb -> appendWhere(sb, fqnList), context.getEscapeValue()),
				context.getAbortedSource())
			.forEach(row -> {
				// Rows for tables that were not requested are skipped, and a requested object with
				// no rows gets no entry. Because of the ORDER BY, each list stays in ordinal
				// order.
				DbObjectFqn objectFqn = fqnByUnquotedName.get(row.getByName("table_name"));
				if (objectFqn != null) {
					columnsByObject.computeIfAbsent(objectFqn, fqn -> new ArrayList<>())
						.add(toColumn(objectFqn, row, context.getQuoter()));
				}
			});
		return columnsByObject;
	}

	@VisibleForTesting
	static BaseDataType readDataType(String columnType) {
		if (CommonStringUtils.isBlank(columnType)) {
			return null;
		}
		String declared = columnType.trim();
		String lower = declared.toLowerCase(Locale.ENGLISH);
		// ENUM and SET keep their full declaration, because their value list may hold commas and
		// parentheses that the parameter split below would break.
		if (lower.startsWith("enum(") || lower.startsWith("set(")) {
			return MySqlDataTypeConverter.DATA_TYPE_CONVERTER.getDataType(declared, null, null);
		}
		int open = declared.indexOf('(');
		if (open < 0) {
			return MySqlDataTypeConverter.DATA_TYPE_CONVERTER.getDataType(declared, null, null);
		}
		int close = declared.indexOf(')', open);
		// Drops the parenthesised part but keeps any text after it. For decimal(10,2) unsigned,
		// open is 7 and close is 12, giving the name decimal unsigned and the parameters 10 and 2.
		String name = (declared.substring(0, open) + declared.substring(close + 1)).trim();
		String[] parameters = declared.substring(open + 1, close).split(",");
		Long first = Long.valueOf(parameters[0].trim());
		// For time, datetime and timestamp types the single parameter goes in as the third
		// argument, so datetime(3) gives getDataType(datetime, null, 3).
		if (MySqlDataTypeChecker.MYSQL_DATA_TYPE_CHECKER.isTimeDataType(name)
			|| MySqlDataTypeChecker.MYSQL_DATA_TYPE_CHECKER.isDatetimeDataType(name)
			|| MySqlDataTypeChecker.MYSQL_DATA_TYPE_CHECKER.isTimestampDataType(name)) {
			return MySqlDataTypeConverter.DATA_TYPE_CONVERTER.getDataType(name, null, Integer.valueOf(first.intValue()));
		}
		// Other types pass the first parameter and, if present, the second as the numeric
		// arguments, so varchar(255) gives getDataType(varchar, 255, null).
		Integer second = parameters.length > 1 ? Integer.valueOf(parameters[1].trim()) : null;
		return MySqlDataTypeConverter.DATA_TYPE_CONVERTER.getDataType(name, first, second);
	}

	private static String getQuery(Consumer<ScriptBuilder> whereSupplier, UnaryOperator<String> escapeValue) {
		return new MySqlScriptBuilder(escapeValue)
			.append("SELECT").nwLine("    table_name")
			.nwLine("    , column_name").nwLine("    , ordinal_position").nwLine("    , column_type")
			.nwLine("    , is_nullable").nwLine("    , column_default").nwLine("    , extra").nwLine("    , column_comment")
			.nwLine("FROM").nwLine("    information_schema.columns")
			.nwLine("WHERE").nwLine(whereSupplier)
			.nwLine("ORDER BY").nwLine("    table_name").nwLine("    , ordinal_position")
			.toString();
	}

	private static void appendWhere(ScriptBuilder sb, MySqlFqnList fqnList) {
		sb.append("    table_schema = ").literal(fqnList.getDatabaseFqn());
		// Without object fqns only the schema filter applies, so every column in the database is
		// returned.
		if (fqnList.hasFqns()) {
			sb.nwLine(sb1 -> MetadataSqlUtil.appendNameFilter(sb1, "    AND table_name", fqnList.getObjectNames()));
		}
	}

	private static MySqlColumn toColumn(
		DbObjectFqn parentFqn,
		ProviderResultSet.ProviderResultRow row,
		SqlQuoter quoter) {
		BaseDataType dataType = readDataType((String) row.getByName("column_type"));
		boolean defaultGenerated = isDefaultGenerated((String) row.getByName("extra"));
		return new MySqlColumn(
			MySqlColumn.fqn(parentFqn, DbObjectNameUtil.readDbObjectNameOrThrow(row, "column_name", quoter)),
			(String) row.getByName("column_comment"),
			ProviderResultRowUtil.readIntOrThrow(row, "ordinal_position"),
			dataType,
			MySqlMetadataReaderUtil.readMySqlStringBoolean(row, "is_nullable"),
			prepareDefaultText((String) row.getByName("column_default"), defaultGenerated, dataType,
				(MySqlSqlQuoter) quoter),
			defaultGenerated);
	}

	private static boolean isDefaultGenerated(String extra) {
		return extra != null && extra.contains("DEFAULT_GENERATED");
	}

	/**
	 * Turns information_schema's column_default into SQL default text. Null stays null.
	 */
	@VisibleForTesting
	static String prepareDefaultText(
		String rawDefault,
		boolean defaultGenerated,
		@Nullable BaseDataType dataType,
		MySqlSqlQuoter quoter) {
		if (rawDefault == null) {
			return null;
		}
		if (defaultGenerated) {
			// Timestamp defaults come back unchanged, for example CURRENT_TIMESTAMP(3).
			if (CURRENT_TIMESTAMP_DEFAULT.matcher(rawDefault).matches()) {
				return rawDefault;
			}
			// Other generated expressions are wrapped in parentheses, so uuid() becomes (uuid()).
			// Text that already starts with ( and ends with ) is left as it is.
			return rawDefault.startsWith("(") && rawDefault.endsWith(")")
				? rawDefault
				: "(%s)".formatted(rawDefault);
		}
		// Numeric, YEAR and BIT defaults are written bare, so a default of 0 on an int column
		// stays 0. A null data type falls through to the string literal.
		if (dataType != null && isBareLiteralType(dataType.getName())) {
			return rawDefault;
		}
		// Everything else becomes a quoted string literal. The NO_BACKSLASH_ESCAPES flag from the
		// quoter's SQL modes tells the formatter whether backslashes may be used as escapes.
		return MySqlLiteralUtil.formatMySqlStringLiteral(
			rawDefault,
			quoter.getSqlModes().contains(MySqlSqlMode.NO_BACKSLASH_ESCAPES));
	}

	private static boolean isBareLiteralType(String typeName) {
		return MySqlDataTypeChecker.MYSQL_DATA_TYPE_CHECKER.isNumericDataType(typeName)
			|| MySqlDataTypeChecker.MYSQL_DATA_TYPE_CHECKER.isYearDataType(typeName)
			|| MySqlDataTypeChecker.MYSQL_DATA_TYPE_CHECKER.isBitDataType(typeName);
	}
}
