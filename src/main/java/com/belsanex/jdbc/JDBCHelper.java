/*
 * Turns short query descriptions into SQL over class-to-table mappings and runs them through JDBC.
 * A mapping (a table name plus parallel field, type and accessor arrays) is registered per class
 * or per string id in one of three ways: directly through bindTable or bindTableWithId, from
 * @MapTable/@MapTables annotations, or from a companion class named after the mapped class with a
 * TableMapper suffix. The create*Stmt methods parse a query of the form fields||condition, where
 * inserts may add ||returning, and build INSERT, UPDATE or SELECT text. They cache the result per
 * class or id and per raw query string. The insertOne, updateOne, select* and batch methods fetch
 * that cached statement, get a PreparedStatement for its SQL from a CachedDBConnection, bind
 * values from objects and map result rows back into new instances. A mapping has to be registered,
 * or be discoverable from the class, before the first statement is built for it.
 */
package com.belsanex.jdbc;

import com.belsanex.AssertionFailedException;
import com.belsanex.framework.am.annotation.Destroy;
import com.belsanex.framework.am.annotation.Init;

import java.lang.reflect.Method;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * 
 * <p>
 * 使用方法：
 * <ul>
 * <li/>可以提前设置,JDBCHelper.getTableFromClass(clazz),以支持对clazz的操作
 * <li/>可以提前设置,JDBCHelper.bindTable(clazz, table,
 * fieldArray),以支持对clazz的操作;
 * <li/>使用自定义注解,需要导入@MapTable 在@MapTable中缺省查找clazz名称上加上"TableMapper"后缀
 * </ul>
 * </p>
 * 
 */
public class JDBCHelper {
	// key : clazz,key,value: query语句,value为 "select field1, field2... from table where
	// condkey1=? and condkey2=?..." 的格式
	// condkey是cond中使用的变量名称
	static Map<Class<?>, Map<String, JDBCHelperCachedStmt>> selectStmtMap = new HashMap<Class<?>, Map<String, JDBCHelperCachedStmt>>();
	/**
	 * Same shape as selectStmtMap, but for UPDATE statements built by createUpdateStmt(Class,
	 * String); the inner key is the raw query text the caller passed, not the generated SQL.
	 */
	static Map<Class<?>, Map<String, JDBCHelperCachedStmt>> updateStmtMap = new HashMap<Class<?>, Map<String, JDBCHelperCachedStmt>>();
	/**
	 * Same shape again, for INSERT statements built by createInsertStmt(Class, String).
	 */
	static Map<Class<?>, Map<String, JDBCHelperCachedStmt>> insertStmtMap = new HashMap<Class<?>, Map<String, JDBCHelperCachedStmt>>();

	/**
	 * Class-to-mapping registry; the first binding for a class wins, because bindTable and
	 * getTableFromClass re-check it under this map's monitor and never replace an existing entry.
	 */
	static Map<Class<?>, JDBCHelperCachedTable> classToTableHelperMap = new HashMap<Class<?>, JDBCHelperCachedTable>();
	// 以上是通过class来查询表映射索引

	// 以下是配置的表映射索引，通过id来确定表映射
	static Map<String, JDBCHelperCachedTable> idToTableHelperMap = new HashMap<String, JDBCHelperCachedTable>();
	/**
	 * Statement caches keyed by mapping id instead of class; the *ById create methods fill them
	 * and resolve the mapping through idToTableHelperMap.
	 */
	static Map<String, Map<String, JDBCHelperCachedStmt>> selectStmtIdMap = new HashMap<String, Map<String, JDBCHelperCachedStmt>>();
	static Map<String, Map<String, JDBCHelperCachedStmt>> updateStmtIdMap = new HashMap<String, Map<String, JDBCHelperCachedStmt>>();
	static Map<String, Map<String, JDBCHelperCachedStmt>> insertStmtIdMap = new HashMap<String, Map<String, JDBCHelperCachedStmt>>();

	/**
	 * Separates the field list from the condition and, for inserts only, the condition from the
	 * returning column; the parsers skip exactly two characters past each match, so the separator
	 * has to stay two characters long.
	 */
	public static final String CONDITION_SEP = "||";

	// 扫描配置类，并注册字段哈希表
	public static void load(JDBCHelperConfig config) {
		// Each configured class is resolved eagerly; the first class name that cannot be loaded
		// stops the loop with AssertionFailedException, and classes already processed stay
		// registered.
		for (JDBCHelperMapperConfig cfg : config.getMappers()) {
			try {
				Class<?> clazz = Class.forName(cfg.getClassName());
				JDBCHelper.load(clazz);
			} catch (Exception e) {
				e.printStackTrace();
				throw new AssertionFailedException("加载JDBCHelper配置失败");
			}
		}
	}

	/**
	 * 绑定clazz到表字段映射，缺省依次对应，入参字段数组个数为 字段/(类型如"java.lang.String")/方法 3个为一组
	 * 
	 * @param id
	 * @param clazz
	 * @param table
	 * @param defaultFieldMapper
	 *            字段/类型/访问名称
	 */
	public static void bindTableWithId(String id, Class<?> clazz, String table,
			String[] defaultFieldMapper) {
		// Integer division drops a trailing incomplete triple: 7 entries give len 2, and the
		// seventh entry is ignored. With
		// {"id","java.lang.Integer","Id","name","java.lang.String","Name"} the fields become
		// [id,name], the types [java.lang.Integer,java.lang.String] and the methods [Id,Name].
		int len = defaultFieldMapper.length / 3;
		String[] fields = new String[len];
		String[] types = new String[len];
		String[] methods = new String[len];
		for (int i = 0; i < len; i++) {
			fields[i] = defaultFieldMapper[i * 3 + 0];
			types[i] = defaultFieldMapper[i * 3 + 1];
			methods[i] = defaultFieldMapper[i * 3 + 2];
		}
		bindTableWithId(id, clazz, table, fields, types, methods);
	}

	public static void bindTableWithId(String id, Class<?> clazz, String table,
			String[] fields, String[] types, String[] methods) {
		// If the class already has a class-keyed mapping, that mapping is reused for the id and
		// the table, fields, types and methods arguments are ignored; otherwise a new mapping is
		// built and registered only under the id, not under the class.
		JDBCHelperCachedTable tab = classToTableHelperMap.get(clazz);
		if (tab == null) {
			tab = new JDBCHelperCachedTable();
			tab.buildTable(clazz, table, fields, types, methods);
		}
		// Checked again under the map's monitor: an id that is already bound keeps its first
		// mapping, and the new one is dropped silently.
		synchronized (idToTableHelperMap) {
			JDBCHelperCachedTable oldTab = idToTableHelperMap.get(id);
			if (oldTab != null) {
				return;
			}
			idToTableHelperMap.put(id, tab);
		}
	}

	/**
	 * 绑定clazz到表字段映射，缺省依次对应，入参字段数组个数为 字段/(类型如"java.lang.String")/方法 3个为一组
	 * 
	 * @param clazz
	 * @param table
	 * @param defaultFieldMapper
	 *            字段/类型/方法
	 */
	public static void bindTable(Class<?> clazz, String table,
			String[] defaultFieldMapper) {
		// Splits the flat array into fields, types and methods the same way bindTableWithId does,
		// with the same truncation when the length is not a multiple of three.
		int len = defaultFieldMapper.length / 3;
		String[] fields = new String[len];
		String[] types = new String[len];
		String[] methods = new String[len];
		for (int i = 0; i < len; i++) {
			fields[i] = defaultFieldMapper[i * 3 + 0];
			types[i] = defaultFieldMapper[i * 3 + 1];
			methods[i] = defaultFieldMapper[i * 3 + 2];
		}
		bindTable(clazz, table, fields, types, methods);
	}

	public static void bindTable(Class<?> clazz, String table, String[] fields,
			String[] types, String[] methods) {
		// Unlocked fast path: a class that is already bound returns without building anything, so
		// a later call with a different table or field list has no effect.
		JDBCHelperCachedTable tab = classToTableHelperMap.get(clazz);
		if (tab != null) {
			return;
		}

		// The mapping is built outside the lock, so two racing callers may each build one; the
		// re-check under the lock keeps only the first to arrive.
		tab = new JDBCHelperCachedTable();
		tab.buildTable(clazz, table, fields, types, methods);

		synchronized (classToTableHelperMap) {
			JDBCHelperCachedTable oldTab = classToTableHelperMap.get(clazz);
			if (oldTab != null) {
				return;
			}
			classToTableHelperMap.put(clazz, tab);
		}
	}

	/**
	 * Two-level lookup for the id caches; it returns null both when the id has no statements yet
	 * and when this exact query string was never built for it.
	 */
	public static JDBCHelperCachedStmt getCachedStmtById(
			Map<String, Map<String, JDBCHelperCachedStmt>> map, String id,
			String query) {
		Map<String, JDBCHelperCachedStmt> mapStmt = map.get(id);
		if (mapStmt == null) {
			return null;
		}
		return mapStmt.get(query);
	}

	/**
	 * Creates the per-id inner map on first use; storing a second statement for the same id and
	 * query replaces the first.
	 */
	public static void addCachedStmtById(
			Map<String, Map<String, JDBCHelperCachedStmt>> map, String id,
			String query, JDBCHelperCachedStmt stmt) {
		Map<String, JDBCHelperCachedStmt> mapStmt = map.get(id);
		if (mapStmt == null) {
			mapStmt = new HashMap<String, JDBCHelperCachedStmt>();
			map.put(id, mapStmt);
		}
		mapStmt.put(query, stmt);
	}

	/**
	 * Class-keyed counterpart of getCachedStmtById; the whole two-level lookup runs while holding
	 * the outer map's monitor, the same monitor addCachedStmt takes.
	 */
	public static JDBCHelperCachedStmt getCachedStmt(
			Map<Class<?>, Map<String, JDBCHelperCachedStmt>> map, Class<?> clazz,
			String query) {
		synchronized (map) {
			Map<String, JDBCHelperCachedStmt> mapStmt = map.get(clazz);
			if (mapStmt == null) {
				return null;
			}
			return mapStmt.get(query);
		}
	}

	/**
	 * Both the inner-map creation and the put happen under the outer map's monitor, so two threads
	 * caching statements for a new class end up sharing one inner map.
	 */
	public static void addCachedStmt(
			Map<Class<?>, Map<String, JDBCHelperCachedStmt>> map, Class<?> clazz,
			String query, JDBCHelperCachedStmt stmt) {
		synchronized (map) {
			Map<String, JDBCHelperCachedStmt> mapStmt = map.get(clazz);
			if (mapStmt == null) {
				mapStmt = new HashMap<String, JDBCHelperCachedStmt>();
				map.put(clazz, mapStmt);
			}
			mapStmt.put(query, stmt);
		}
	}

	/**
	 * Returns the mapping registered under id by bindTableWithId or by an annotation with a
	 * non-empty id; nothing here discovers ids from annotations, so the id has to be bound
	 * beforehand.
	 */
	public static JDBCHelperCachedTable getTableById(String id) {
		JDBCHelperCachedTable table = idToTableHelperMap.get(id);
		if (table != null) {
			return table;
		}

		synchronized (idToTableHelperMap) {
			JDBCHelperCachedTable oldTab = idToTableHelperMap.get(id);
			if (oldTab != null) {
				return oldTab;
			}
			idToTableHelperMap.put(id, table);
		}
		return table;
	}

	/**
	 * Forces mapping discovery for clazz and ignores the returned mapping; both configuration
	 * paths, load(JDBCHelperConfig) and registerMappers, come through here.
	 */
	public static void load(Class<?> clazz) {
		getTableFromClass(clazz);
	}

	// 从自定注解中构建表
	public static boolean buildTableByAnnoation(Class<?> clazz,
			Class<?> annotionClass) {
		// Reads annotations from annotionClass but binds them to clazz, which lets
		// getTableFromClass take the mapping from either the class itself or its TableMapper
		// companion. It returns true when either annotation is present, even if binding registered
		// nothing new because the class or id was already bound.
		boolean built = false;
		MapTable mapTable = annotionClass.getAnnotation(MapTable.class);
		MapTables mapTables = annotionClass.getAnnotation(MapTables.class);

		if (mapTable != null) {
			built = true;
			bindTableByAnnoation(clazz, mapTable);
		}

		if (mapTables != null) {
			built = true;
			bindTableByAnnoation(clazz, mapTables);
		}
		return built;
	}

	public static void bindTableByAnnoation(Class<?> clazz, MapTables mapTables) {
		// Entries are bound in array order, so when several entries target the same id or class,
		// the earliest one wins.
		MapTable[] maps = mapTables.value();
		for (int i = 0; i < maps.length; i++) {
			bindTableByAnnoation(clazz, maps[i]);
		}
	}

	public static void bindTableByAnnoation(Class<?> clazz, MapTable mapTable) {
		// An empty fieldMap with a non-empty refId copies the field, raw type and method arrays of
		// the mapping already bound under refId, but keeps this annotation's own table name. The
		// referenced id has to be bound first, for example by an earlier entry in the same
		// MapTables.
		String tableName = mapTable.table();
		String id = mapTable.id();
		String[] fieldMap = mapTable.fieldMap();
		String refId = mapTable.refId();
		if (fieldMap == null || fieldMap.length == 0) {
			if (refId != null && !refId.isEmpty()) {

				JDBCHelperCachedTable refTable = idToTableHelperMap.get(refId);
				// A non-empty id registers the mapping by id through bindTableWithId, otherwise by
				// class; the same choice is made below for an explicit fieldMap.
				if (id != null && !id.isEmpty()) {
					bindTableWithId(id, clazz, tableName, refTable.fields,
							refTable.rawTypes, refTable.methods);
				} else {
					bindTable(clazz, tableName, refTable.fields,
							refTable.rawTypes, refTable.methods);
				}
				return;
			}
		}
		// Also reached with an empty fieldMap and no refId, which binds a mapping with zero
		// fields.
		if (fieldMap != null) {
			if (id != null && !id.isEmpty()) {
				bindTableWithId(id, clazz, tableName, fieldMap);
			} else {
				bindTable(clazz, tableName, fieldMap);
			}
		}
	}

	/**
	 * The cache hit returns directly; discovery below runs only for classes that are not yet
	 * bound.
	 */
	public static JDBCHelperCachedTable getTableFromClass(Class<?> clazz) {
		JDBCHelperCachedTable table = classToTableHelperMap.get(clazz);
		if (table != null) {
			return table;
		}
		// Discovery order: annotations on clazz itself, then a class named clazz.getName() +
		// "TableMapper", so com.x.User looks for com.x.UserTableMapper.
		if (!buildTableByAnnoation(clazz, clazz)) {
			// 进行缺省映射，并把缺省映射设置到注册中，这时需要缺省映射类=${className}TableMapper
			// 从public static void mapTable()中载入映射表，该函数中实现映射设置
			String className = clazz.getName() + "TableMapper";
			try {
				Class<?> clazzMap = Class.forName(className);
				// A companion implementing JDBCHelperTableMapper must declare a public no-argument
				// mapTable() that does the binding itself; invoke(null) requires that method to be
				// static. Any other companion class is read for @MapTable/@MapTables.
				if (JDBCHelperTableMapper.class.isAssignableFrom(clazzMap)) {
					Method mapTableMethod = clazzMap.getMethod("mapTable");
					mapTableMethod.invoke(null);
				} else {
					buildTableByAnnoation(clazz, clazzMap);
				}
			} catch (Exception e) {
				// Any failure, including a missing companion class or an exception thrown by
				// mapTable(), returns null before anything is registered.
				return null;
			}
		}

		// When the discovery step bound the class through bindTable, this re-check finds that
		// entry and returns it.
		synchronized (classToTableHelperMap) {
			JDBCHelperCachedTable oldTab = classToTableHelperMap.get(clazz);
			if (oldTab != null) {
				return oldTab;
			}
			classToTableHelperMap.put(clazz, table);
		}
		return table;
	}

	/**
	 * Rewrites a condition so each #{field} becomes ? and returns, for each placeholder in order,
	 * the index of that field in table.fieldMap, or -1 for a bare ?. Example: with fieldMap {id:0,
	 * ver:2}, "WHERE id=#{id} AND ver=#{ver} OR x=?" writes "WHERE id=? AND ver=? OR x=?" into
	 * sbResult and returns [0,2,-1].
	 */
	public static int[] parseCondition(JDBCHelperCachedTable table,
			String cond, StringBuffer sbResult) {
		// A null or empty condition gives null, and so does a condition without any #{...};
		// callers then append the condition text unchanged.
		if (cond == null || cond.isEmpty())
			return null;
		List<String> list = new ArrayList<String>();
		char[] chars = cond.toCharArray();
		int fldCount = 0;
		for (int i = 0; i < chars.length;) {
			char ch = chars[i];
			if (ch == '#' && i + 1 < chars.length && chars[i + 1] == '{') {
				// 需要解析
				int end = -1;
				// Looks for the first closing brace after "#{"; a missing brace abandons the whole
				// parse with null and leaves sbResult partly filled, which callers discard.
				for (int j = i + 2; j < chars.length && end == -1; j++) {
					if (chars[j] == '}') {
						end = j;
					}
				}
				if (end == -1) {
					return null;
				}
				fldCount++;
				sbResult.append('?');
				// The name between the braces is taken verbatim without trimming, so "#{ id }"
				// looks up " id ".
				list.add(new String(chars, i + 2, end - (i + 2)));
				i = end + 1;
				continue;
			}
			if (ch == '?') {
				list.add("");
				sbResult.append('?');
				i++;
				continue;
			}
			sbResult.append(ch);
			i++;
		}
		if (fldCount == 0) {
			return null;
		}
		int[] ret = new int[list.size()];
		for (int i = 0; i < ret.length; i++) {
			String fld = list.get(i);
			if (!fld.isEmpty()) {
				// An unknown field name aborts with null, so the caller falls back to the original
				// condition text, #{...} included.
				Integer idx = table.fieldMap.get(fld);
				if (idx == null) {
					return null;
				}
				ret[i] = idx;
			} else {
				ret[i] = -1;
			}
		}
		return ret;
	}

	/**
	 * Expands the field list from the query. A single "*" copies all mapped fields; "*" followed
	 * by more entries starts from all fields, removes entries with a "-" prefix and appends the
	 * rest. Example: table fields [id,name,age] and "*,-age,note" give [id,name,note]. Any other
	 * list is used as given, with each entry trimmed.
	 */
	public static String[] buildFields(JDBCHelperCachedTable table,
			String[] fields) {
		String[] flds = null;
		// 如果是所有项目
		if (fields.length == 1 && fields[0].trim().equals("*")) {
			flds = new String[table.fields.length];
			for (int i = 0; i < table.fields.length; i++) {
				flds[i] = table.fields[i];
			}
			return flds;
		} else if (fields.length > 1 && fields[0].trim().equals("*")) {
			// 第一个为*表明以所有字段为基础，以下列表中"-"前缀的字段被移除，其余字段被追加
			List<String> list = new ArrayList<String>();
			for (int i = 0; i < table.fields.length; i++) {
				list.add(table.fields[i]);
			}
			for (int i = 1; i < fields.length; i++) {
				String str = fields[i].trim();
				if (str.startsWith("-")) {
					// List.remove drops only the first matching name, and a name that is not in
					// the list is ignored.
					list.remove(str.substring(1).trim());
				} else {
					list.add(str.trim());
				}
			}
			flds = list.toArray(new String[list.size()]);
		} else {
			flds = new String[fields.length];
			for (int i = 0; i < fields.length; i++) {
				flds[i] = fields[i].trim();
			}
		}
		return flds;
	}

	/**
	 * The raw query string is the cache key, so two spellings of the same statement (extra spaces,
	 * a different field order) are built and cached separately.
	 */
	public static JDBCHelperCachedStmt createInsertStmt(Class<?> clazz,
			String query) {
		JDBCHelperCachedStmt stmt = getCachedStmt(insertStmtMap, clazz, query);
		if (stmt != null) {
			return stmt;
		}

		// The mapping is resolved, and possibly discovered, only on a cache miss.
		JDBCHelperCachedTable table = getTableFromClass(clazz);
		stmt = createInsertStmt(table, query);
		addCachedStmt(insertStmtMap, clazz, query, stmt);
		return stmt;
	}

	public static JDBCHelperCachedStmt createInsertStmtById(String id,
			String query) {
		JDBCHelperCachedStmt stmt = getCachedStmtById(insertStmtIdMap, id,
				query);
		if (stmt != null) {
			return stmt;
		}

		// The id mapping has to be registered already; getTableById does not discover it.
		JDBCHelperCachedTable table = getTableById(id);
		stmt = createInsertStmt(table, query);
		addCachedStmtById(insertStmtIdMap, id, query, stmt);
		return stmt;
	}

	/**
	 * Query format is "fields||condition||returning". Example: "name,age||||id" leaves an empty
	 * condition, which becomes null, and returning "id", giving INSERT INTO t(name,age) VALUES
	 * (?,?).
	 */
	public static JDBCHelperCachedStmt createInsertStmt(
			JDBCHelperCachedTable table, String query) {
		int idxCond = query.indexOf(CONDITION_SEP);
		String cond = null;
		String returning = null;
		String fieldStr;
		int[] condVars = null;
		if (idxCond >= 0) {
			// Only the insert parser trims the parts and treats an empty condition or returning
			// segment as absent; the update and select parsers keep the raw text.
			cond = query.substring(idxCond + 2).trim();
			fieldStr = query.substring(0, idxCond).trim();
			if (cond.isEmpty()) {
				cond = null;
			} else {
				int idxRet = cond.indexOf(CONDITION_SEP);
				if (idxRet >= 0) {
					// 第二个分隔符之后为返回字段
					returning = cond.substring(idxRet + 2).trim();
					cond = cond.substring(0, idxRet).trim();
					if (returning.isEmpty()) {
						returning = null;
					}
					if (cond.isEmpty()) {
						cond = null;
					}
				}
			}
		} else {
			fieldStr = query.trim();
		}

		// Splitting on commas keeps surrounding spaces ("a, b" gives "a" and " b"); buildFields
		// trims them afterwards.
		String[] fields = fieldStr.split(",");
		StringBuffer sb = new StringBuffer();
		sb.append("INSERT INTO ");
		sb.append(table.table);
		sb.append("(");

		fields = buildFields(table, fields);

		for (int i = 0; i < fields.length; i++) {
			sb.append(fields[i]);
			if (i < fields.length - 1) {
				sb.append(',');
			}
		}
		sb.append(") VALUES (");
		for (int i = 0; i < fields.length; i++) {
			sb.append('?');
			if (i < fields.length - 1) {
				sb.append(',');
			}
		}
		sb.append(")");
		// When parseCondition finds no usable #{...}, it returns null and the condition is
		// appended exactly as written, so any ? in it are not recorded in conditionValues.
		if (cond != null) {
			StringBuffer sbCond = new StringBuffer();
			condVars = parseCondition(table, cond, sbCond);
			if (condVars != null) {
				cond = sbCond.toString();
			}
			sb.append(' ');
			sb.append(cond);
		}
		String finalQuery = sb.toString();
		JDBCHelperCachedStmt stmt = new JDBCHelperCachedStmt();
		stmt.fields = fields;
		stmt.statement = finalQuery;
		stmt.returning = returning;
		stmt.conditionValues = condVars;
		// Condition parameters are numbered after the value placeholders: with 3 inserted fields,
		// the first condition ? is parameter 4.
		stmt.conditionIndex = fields.length + 1;
		stmt.table = table;
		stmt.methods = new Method[fields.length];
		stmt.fieldTypes = new int[fields.length];
		// Each field's getter and numeric type are taken from the mapping by name; a listed field
		// that the mapping does not know gets a null getter and type 0.
		for (int i = 0; i < fields.length; i++) {
			Integer idx = table.fieldMap.get(fields[i]);
			stmt.nameToIndexMap.put(fields[i], i);
			if (idx != null) {
				stmt.methods[i] = table.getters[idx];
				stmt.fieldTypes[i] = table.types[idx];
			} else {
				stmt.methods[i] = null;
			}
		}
		return stmt;
	}

	public static JDBCHelperCachedStmt createUpdateStmt(Class<?> clazz,
			String query) {
		JDBCHelperCachedStmt stmt = getCachedStmt(updateStmtMap, clazz, query);
		if (stmt != null) {
			return stmt;
		}

		JDBCHelperCachedTable table = getTableFromClass(clazz);
		stmt = createUpdateStmt(table, query);
		addCachedStmt(updateStmtMap, clazz, query, stmt);
		return stmt;
	}

	public static JDBCHelperCachedStmt createUpdateStmtById(String id,
			String query) {
		JDBCHelperCachedStmt stmt = getCachedStmtById(updateStmtIdMap, id,
				query);
		if (stmt != null) {
			return stmt;
		}

		JDBCHelperCachedTable table = getTableById(id);
		stmt = createUpdateStmt(table, query);
		addCachedStmtById(updateStmtIdMap, id, query, stmt);
		return stmt;
	}

	/**
	 * Builds "UPDATE table SET f1=?,f2=? condition" from "fields||condition". Example:
	 * "name,age||WHERE id=#{id}", with id at mapping index 0, gives UPDATE t SET name=?,age=?
	 * WHERE id=?, conditionValues [0] and conditionIndex 3.
	 */
	public static JDBCHelperCachedStmt createUpdateStmt(
			JDBCHelperCachedTable table, String query) {
		int idxCond = query.indexOf(CONDITION_SEP);
		String cond = null;
		String fieldStr;
		int[] condVars = null;
		if (idxCond >= 0) {
			// No trimming here: the text after the separator keeps its leading space, and one more
			// space is added before it when appended.
			cond = query.substring(idxCond + 2);
			fieldStr = query.substring(0, idxCond);
		} else {
			fieldStr = query;
		}

		String[] fields = fieldStr.split(",");
		StringBuffer sb = new StringBuffer();
		sb.append("UPDATE ");
		sb.append(table.table);
		sb.append(" SET ");

		fields = buildFields(table, fields);

		for (int i = 0; i < fields.length; i++) {
			sb.append(fields[i]);
			sb.append("=?");
			if (i < fields.length - 1) {
				sb.append(',');
			}
		}

		if (cond != null) {
			StringBuffer sbCond = new StringBuffer();
			condVars = parseCondition(table, cond, sbCond);
			if (condVars != null) {
				cond = sbCond.toString();
			}
			sb.append(' ');
			sb.append(cond);
		}
		String finalQuery = sb.toString();
		JDBCHelperCachedStmt stmt = new JDBCHelperCachedStmt();
		stmt.fields = fields;
		stmt.statement = finalQuery;
		stmt.conditionIndex = fields.length + 1;
		stmt.table = table;
		stmt.methods = new Method[fields.length];
		stmt.fieldTypes = new int[fields.length];
		stmt.conditionValues = condVars;
		// As for inserts, getters are used, because the values to set come out of the object being
		// updated.
		for (int i = 0; i < fields.length; i++) {
			Integer idx = table.fieldMap.get(fields[i]);
			stmt.nameToIndexMap.put(fields[i], i);
			if (idx != null) {
				stmt.methods[i] = table.getters[idx];
				stmt.fieldTypes[i] = table.types[idx];
			}
		}
		return stmt;
	}

	public static JDBCHelperCachedStmt createSelectStmt(Class<?> clazz,
			String query) {
		JDBCHelperCachedStmt stmt = getCachedStmt(selectStmtMap, clazz, query);
		if (stmt != null) {
			return stmt;
		}

		JDBCHelperCachedTable table = getTableFromClass(clazz);
		stmt = createSelectStmt(table, query);
		addCachedStmt(selectStmtMap, clazz, query, stmt);
		return stmt;
	}

	public static JDBCHelperCachedStmt createSelectStmtById(String id,
			String query) {
		JDBCHelperCachedStmt stmt = getCachedStmtById(selectStmtIdMap, id,
				query);
		if (stmt != null) {
			return stmt;
		}

		JDBCHelperCachedTable table = getTableById(id);
		stmt = createSelectStmt(table, query);
		addCachedStmtById(selectStmtIdMap, id, query, stmt);
		return stmt;
	}

	/**
	 * Builds "SELECT f1,f2 FROM table condition". Example: "id,name||WHERE id=?" gives SELECT
	 * id,name FROM t WHERE id=? with conditionValues null, because there is no #{...}; this is the
	 * form the *BySimpleKey methods expect, binding one key at parameter 1.
	 */
	public static JDBCHelperCachedStmt createSelectStmt(
			JDBCHelperCachedTable table, String query) {
		int idxCond = query.indexOf(CONDITION_SEP);
		String cond = null;
		String fieldStr;
		int[] condVars = null;
		if (idxCond >= 0) {
			cond = query.substring(idxCond + 2);
			fieldStr = query.substring(0, idxCond);
		} else {
			fieldStr = query;
		}

		String[] fields = fieldStr.split(",");
		StringBuffer sb = new StringBuffer();
		sb.append("SELECT ");

		fields = buildFields(table, fields);

		for (int i = 0; i < fields.length; i++) {
			sb.append(fields[i]);
			if (i < fields.length - 1) {
				sb.append(',');
			}
		}

		sb.append(" FROM ");
		sb.append(table.table);

		if (cond != null) {
			StringBuffer sbCond = new StringBuffer();
			condVars = parseCondition(table, cond, sbCond);
			if (condVars != null) {
				cond = sbCond.toString();
			}
			sb.append(' ');
			sb.append(cond);
		}
		String finalQuery = sb.toString();
		JDBCHelperCachedStmt stmt = new JDBCHelperCachedStmt();
		stmt.fields = fields;
		stmt.statement = finalQuery;
		// No value placeholders come before the condition in a SELECT, so condition parameters
		// start at 1.
		stmt.conditionIndex = 1;
		stmt.table = table;
		stmt.methods = new Method[fields.length];
		stmt.fieldTypes = new int[fields.length];
		stmt.conditionValues = condVars;
		// Unlike insert and update, the methods array holds the mapping's setters for each
		// selected column.
		for (int i = 0; i < fields.length; i++) {
			Integer idx = table.fieldMap.get(fields[i]);
			stmt.nameToIndexMap.put(fields[i], i);
			if (idx != null) {
				stmt.methods[i] = table.setters[idx];
				stmt.fieldTypes[i] = table.types[idx];
			}
		}
		return stmt;
	}

	/**
	 * Id-keyed overload without an extra accessor.
	 */
	public static <T> JDBCHelperBatchStmt<T> batchInsert(
			CachedDBConnection conn, String id, String query)
			throws SQLException {
		return batchInsert(conn, id, query, null);
	}

	public static <T> JDBCHelperBatchStmt<T> batchInsert(
			CachedDBConnection conn, Class<T> clazz, String query)
			throws SQLException {
		return batchInsert(conn, clazz, query, null);
	}

	/**
	 * Nothing is executed here: the cached statement description, the PreparedStatement obtained
	 * from the connection for its SQL, the optional accessor and the connection are stored
	 * together in the returned batch object for later use.
	 */
	public static <T> JDBCHelperBatchStmt<T> batchInsert(
			CachedDBConnection conn, String id, String query,
			IJDBCObjectAccessHelper<T> extAccessor) throws SQLException {
		JDBCHelperBatchStmt<T> bstmt = new JDBCHelperBatchStmt<T>();
		bstmt.cstmt = JDBCHelper.createInsertStmtById(id, query);
		bstmt.stmt = conn.getPreparedStatmentForUpdate(bstmt.cstmt
				.getExecString());
		bstmt.extAccessor = extAccessor;
		bstmt.connection = conn;
		return bstmt;
	}

	public static <T> JDBCHelperBatchStmt<T> batchInsert(
			CachedDBConnection conn, Class<T> clazz, String query,
			IJDBCObjectAccessHelper<T> extAccessor) throws SQLException {
		JDBCHelperBatchStmt<T> bstmt = new JDBCHelperBatchStmt<T>();
		bstmt.cstmt = JDBCHelper.createInsertStmt(clazz, query);
		bstmt.stmt = conn.getPreparedStatmentForUpdate(bstmt.cstmt
				.getExecString());
		bstmt.extAccessor = extAccessor;
		bstmt.connection = conn;
		return bstmt;
	}

	/**
	 * Update counterpart of batchInsert; it uses the cached UPDATE statement and the same four
	 * stored parts.
	 */
	public static <T> JDBCHelperBatchStmt<T> batchUpdate(
			CachedDBConnection conn, String id, String query)
			throws SQLException {
		return batchUpdate(conn, id, query, null);
	}

	public static <T> JDBCHelperBatchStmt<T> batchUpdate(
			CachedDBConnection conn, Class<T> clazz, String query)
			throws SQLException {
		return batchUpdate(conn, clazz, query, null);
	}

	public static <T> JDBCHelperBatchStmt<T> batchUpdate(
			CachedDBConnection conn, String id, String query,
			IJDBCObjectAccessHelper<T> extAccessor) throws SQLException {
		JDBCHelperBatchStmt<T> bstmt = new JDBCHelperBatchStmt<T>();
		bstmt.cstmt = JDBCHelper.createUpdateStmtById(id, query);
		bstmt.stmt = conn.getPreparedStatmentForUpdate(bstmt.cstmt
				.getExecString());
		bstmt.extAccessor = extAccessor;
		bstmt.connection = conn;
		return bstmt;
	}

	public static <T> JDBCHelperBatchStmt<T> batchUpdate(
			CachedDBConnection conn, Class<T> clazz, String query,
			IJDBCObjectAccessHelper<T> extAccessor) throws SQLException {
		JDBCHelperBatchStmt<T> bstmt = new JDBCHelperBatchStmt<T>();
		bstmt.cstmt = JDBCHelper.createUpdateStmt(clazz, query);
		bstmt.stmt = conn.getPreparedStatmentForUpdate(bstmt.cstmt
				.getExecString());
		bstmt.extAccessor = extAccessor;
		bstmt.connection = conn;
		return bstmt;
	}

	/**
	 * Class-keyed overload without an extra accessor.
	 */
	public static <T> int insertOne(CachedDBConnection conn, String query,
			T obj) throws SQLException {
		return insertOne(conn, query, obj, null);
	}

	public static <T> int insertOne(CachedDBConnection conn, String mapperId,
			String query, T obj) throws SQLException {
		return insertOne(conn, mapperId, query, obj, null);
	}

	public static <T> int insertOne(CachedDBConnection conn, String mapperId,
			String query, T obj, IJDBCObjectAccessHelper<T> extAccessor)
			throws SQLException {
		JDBCHelperCachedStmt cstmt = JDBCHelper.createInsertStmtById(mapperId,
				query);
		return insertOne(conn, cstmt, obj, extAccessor);
	}

	/**
	 * The mapping comes from obj's runtime class, so obj must not be null, and an instance of a
	 * subclass needs its own mapping.
	 */
	public static <T> int insertOne(CachedDBConnection conn, String query,
			T obj, IJDBCObjectAccessHelper<T> extAccessor) throws SQLException {
		JDBCHelperCachedStmt cstmt = JDBCHelper.createInsertStmt(
				obj.getClass(), query);
		return insertOne(conn, cstmt, obj, extAccessor);
	}

	/**
	 * Binding order is the mapped fields, then the condition values read from obj, then the
	 * accessor, which gets the statement last. It returns the executeUpdate count. On SQLException
	 * the connection is asked to close its statement for this SQL before the exception is
	 * rethrown.
	 */
	public static <T> int insertOne(CachedDBConnection conn,
			JDBCHelperCachedStmt cstmt, T obj,
			IJDBCObjectAccessHelper<T> extAccessor) throws SQLException {
		try {
			PreparedStatement stmt = conn
					.getPreparedStatmentForUpdate(cstmt.getExecString());
			cstmt.setFieldsToPreparedStatement(conn, stmt, obj);
			if (cstmt.conditionValues != null) {
				cstmt.setCondition(conn, stmt, obj);
			}
			if (extAccessor != null) {
				extAccessor.getFieldsFromObject(cstmt, stmt, obj);
			}
			return stmt.executeUpdate();
		} catch (SQLException e) {
			conn.closePreparedStatment(cstmt.getExecString());
			throw e;
		}
	}

	/**
	 * Class-keyed overload without an accessor; R is inferred from the caller's assignment.
	 */
	public static <T, R> R insertOneAndFetchReturing(CachedDBConnection conn,
			String query, T obj) throws SQLException {
		return insertOneAndFetchReturing(conn, query, obj, null);
	}

	public static <T, R> R insertOneAndFetchReturing(CachedDBConnection conn,
			String query, T obj, IJDBCObjectAccessHelper<T> extAccessor)
			throws SQLException {
		JDBCHelperCachedStmt cstmt = JDBCHelper.createInsertStmt(
				obj.getClass(), query);
		return insertOneAndFetchReturing(conn, cstmt, obj, extAccessor);
	}

	public static <T, R> R insertOneAndFetchReturing(CachedDBConnection conn,
			String mapperId, String query, T obj) throws SQLException {
		return insertOneAndFetchReturing(conn, mapperId, query, obj, null);
	}

	public static <T, R> R insertOneAndFetchReturing(CachedDBConnection conn,
			String mapperId, String query, T obj,
			IJDBCObjectAccessHelper<T> extAccessor) throws SQLException {
		JDBCHelperCachedStmt cstmt = JDBCHelper.createInsertStmtById(mapperId,
				query);
		return insertOneAndFetchReturing(conn, cstmt, obj, extAccessor);
	}

	/**
	 * The statement is obtained with an extra true flag. After executeUpdate, the first
	 * generated-key row is read by the column label from the query's third segment
	 * (cstmt.returning), and null is returned when there is no such row. The cast to R is
	 * unchecked, so a wrong R only fails where the caller uses the value.
	 */
	public static <T, R> R insertOneAndFetchReturing(CachedDBConnection conn,
			JDBCHelperCachedStmt cstmt, T obj,
			IJDBCObjectAccessHelper<T> extAccessor) throws SQLException {
		try {
			PreparedStatement stmt = conn
					.getPreparedStatmentForUpdate(cstmt.getExecString(), true);
			cstmt.setFieldsToPreparedStatement(conn, stmt, obj);
			if (cstmt.conditionValues != null) {
				cstmt.setCondition(conn, stmt, obj);
			}
			if (extAccessor != null) {
				extAccessor.getFieldsFromObject(cstmt, stmt, obj);
			}
			stmt.executeUpdate();
			ResultSet rs = stmt.getGeneratedKeys();
			if (rs.next()) {
				// With no returning segment in the query, the label passed here is null.
				R ret = (R) rs.getObject(cstmt.returning);
				rs.close();
				return ret;
			}
			rs.close();
			return null;
		} catch (SQLException e) {
			conn.closePreparedStatment(cstmt.getExecString());
			throw e;
		}
	}

	/**
	 * Class-keyed overload without an accessor; K is not used by this family.
	 */
	public static <T, K> int updateOne(CachedDBConnection conn, String query,
			T obj) throws SQLException {
		return updateOne(conn, query, obj, null);
	}

	public static <T, K> int updateOne(CachedDBConnection conn, String query,
			T obj, IJDBCObjectAccessHelper<T> extAccessor) throws SQLException {
		JDBCHelperCachedStmt cstmt = JDBCHelper.createUpdateStmt(
				obj.getClass(), query);
		return updateOne(conn, cstmt, obj, extAccessor);
	}

	public static <T, K> int updateOne(CachedDBConnection conn,
			String mapperId, String query, T obj) throws SQLException {
		return updateOne(conn, mapperId, query, obj, null);
	}

	public static <T, K> int updateOne(CachedDBConnection conn,
			String mapperId, String query, T obj,
			IJDBCObjectAccessHelper<T> extAccessor) throws SQLException {
		JDBCHelperCachedStmt cstmt = JDBCHelper.createUpdateStmtById(mapperId,
				query);
		return updateOne(conn, cstmt, obj, extAccessor);
	}

	/**
	 * Condition values are bound before the mapped fields here, the reverse of the order in
	 * insertOne; the accessor still runs last, and a failure closes the connection's statement for
	 * this SQL.
	 */
	public static <T, K> int updateOne(CachedDBConnection conn,
			JDBCHelperCachedStmt cstmt, T obj,
			IJDBCObjectAccessHelper<T> extAccessor) throws SQLException {
		try {
			PreparedStatement stmt = conn
					.getPreparedStatmentForUpdate(cstmt.getExecString());
			if (cstmt.conditionValues != null) {
				cstmt.setCondition(conn, stmt, obj);
			}
			cstmt.setFieldsToPreparedStatement(conn, stmt, obj);
			if (extAccessor != null) {
				extAccessor.getFieldsFromObject(cstmt, stmt, obj);
			}
			return stmt.executeUpdate();
		} catch (SQLException e) {
			conn.closePreparedStatment(cstmt.getExecString());
			throw e;
		}
	}

	public static <T, K> int updateOneBySimpleKey(CachedDBConnection conn,
			String query, T obj, K key) throws SQLException {
		return updateOneBySimpleKey(conn, query, obj, key, null);
	}

	public static <T, K> int updateOneBySimpleKey(CachedDBConnection conn,
			String query, T obj, K key, IJDBCObjectAccessHelper<T> extAccessor)
			throws SQLException {
		JDBCHelperCachedStmt cstmt = JDBCHelper.createUpdateStmt(
				obj.getClass(), query);
		return updateOneBySimpleKey(conn, cstmt, obj, key, extAccessor);
	}

	public static <T, K> int updateOneBySimpleKey(CachedDBConnection conn,
			String mapperId, String query, T obj, K key) throws SQLException {
		return updateOneBySimpleKey(conn, mapperId, query, obj, key, null);
	}

	public static <T, K> int updateOneBySimpleKey(CachedDBConnection conn,
			String mapperId, String query, T obj, K key,
			IJDBCObjectAccessHelper<T> extAccessor) throws SQLException {
		JDBCHelperCachedStmt cstmt = JDBCHelper.createUpdateStmtById(mapperId,
				query);
		return updateOneBySimpleKey(conn, cstmt, obj, key, extAccessor);
	}

	/**
	 * The key is bound right after the SET placeholders, at getFieldsCount() + 1, so the query's
	 * condition needs a single bare ? for it, as in "name,age||WHERE id=?". The mapped fields and
	 * the accessor are bound afterwards.
	 */
	public static <T, K> int updateOneBySimpleKey(CachedDBConnection conn,
			JDBCHelperCachedStmt cstmt, T obj, K key,
			IJDBCObjectAccessHelper<T> extAccessor) throws SQLException {
		try {
			PreparedStatement stmt = conn
					.getPreparedStatmentForUpdate(cstmt.getExecString());
			stmt.setObject(cstmt.getFieldsCount() + 1, key);
			cstmt.setFieldsToPreparedStatement(conn, stmt, obj);
			if (extAccessor != null) {
				extAccessor.getFieldsFromObject(cstmt, stmt, obj);
			}
			return stmt.executeUpdate();
		} catch (SQLException e) {
			conn.closePreparedStatment(cstmt.getExecString());
			throw e;
		}
	}

	public static <T, K> T selectOneBySimpleKey(CachedDBConnection conn,
			Class<T> clazz, String query, K key) throws SQLException {
		return selectOneBySimpleKey(conn, clazz, query, key, null);
	}

	public static <T, K> T selectOneBySimpleKey(CachedDBConnection conn,
			Class<T> clazz, String query, K key,
			IJDBCObjectAccessHelper<T> extAccessor) throws SQLException {
		JDBCHelperCachedStmt cstmt = JDBCHelper.createSelectStmt(clazz, query);
		return selectOneBySimpleKey(conn, cstmt, key, extAccessor);
	}

	public static <T, K> T selectOneBySimpleKey(CachedDBConnection conn,
			String mapperId, String query, K key) throws SQLException {
		return selectOneBySimpleKey(conn, mapperId, query, key, null);
	}

	public static <T, K> T selectOneBySimpleKey(CachedDBConnection conn,
			String mapperId, String query, K key,
			IJDBCObjectAccessHelper<T> extAccessor) throws SQLException {
		JDBCHelperCachedStmt cstmt = JDBCHelper.createSelectStmtById(mapperId,
				query);
		return selectOneBySimpleKey(conn, cstmt, key, extAccessor);
	}

	/**
	 * Binds key at parameter 1, maps only the first row into a new instance of the mapped class,
	 * and returns null when the query yields no row; further rows are ignored. The mapped class
	 * needs an accessible no-argument constructor.
	 */
	public static <T, K> T selectOneBySimpleKey(CachedDBConnection conn,
			JDBCHelperCachedStmt cstmt, K key,
			IJDBCObjectAccessHelper<T> extAccessor) throws SQLException {
		ResultSet rs = null;
		try {
			PreparedStatement stmt = conn
					.getPreparedStatmentForQuery(cstmt.getExecString());
			stmt.setObject(1, key);
			rs = stmt.executeQuery();
			T obj = null;
			if (rs.next()) {
				try {
					obj = (T) cstmt.table.clazz.newInstance();
				} catch (Exception e) {
					// Turning the failure into SQLException routes it through the catch below,
					// which closes the connection's statement for this SQL.
					throw new SQLException("Cannot instantiate mapped class", e);
				}
				cstmt.getFieldsFromResultSet(rs, obj);
				if (extAccessor != null) {
					extAccessor.setFieldsToObject(cstmt, rs, obj);
				}
			}
			return obj;
		} catch (SQLException e) {
			conn.closePreparedStatment(cstmt.getExecString());
			throw e;
		} finally {
			// The result set is closed on every path, after the catch has already closed the
			// statement on failure.
			if (rs != null) {
				rs.close();
			}
		}
	}

	public static <T, K> List<T> selectBySimpleKey(CachedDBConnection conn,
			Class<T> clazz, String query, K key) throws SQLException {
		return selectBySimpleKey(conn, clazz, query, key, null);
	}

	public static <T, K> List<T> selectBySimpleKey(CachedDBConnection conn,
			Class<T> clazz, String query, K key,
			IJDBCObjectAccessHelper<T> extAccessor) throws SQLException {
		JDBCHelperCachedStmt cstmt = JDBCHelper.createSelectStmt(clazz, query);
		return selectBySimpleKey(conn, cstmt, key, extAccessor);
	}

	public static <T, K> List<T> selectBySimpleKey(CachedDBConnection conn,
			String mapperId, String query, K key) throws SQLException {
		return selectBySimpleKey(conn, mapperId, query, key, null);
	}

	public static <T, K> List<T> selectBySimpleKey(CachedDBConnection conn,
			String mapperId, String query, K key,
			IJDBCObjectAccessHelper<T> extAccessor) throws SQLException {
		JDBCHelperCachedStmt cstmt = JDBCHelper.createSelectStmtById(mapperId,
				query);
		return selectBySimpleKey(conn, cstmt, key, extAccessor);
	}

	/**
	 * Same binding as selectOneBySimpleKey, but every row becomes a new instance, added in result
	 * order; no rows give an empty list, never null.
	 */
	public static <T, K> List<T> selectBySimpleKey(CachedDBConnection conn,
			JDBCHelperCachedStmt cstmt, K key,
			IJDBCObjectAccessHelper<T> extAccessor) throws SQLException {
		ResultSet rs = null;
		try {
			PreparedStatement stmt = conn
					.getPreparedStatmentForQuery(cstmt.getExecString());
			stmt.setObject(1, key);
			rs = stmt.executeQuery();
			T obj = null;
			List<T> list = new LinkedList<T>();
			while (rs.next()) {
				try {
					obj = (T) cstmt.table.clazz.newInstance();
				} catch (Exception e) {
					throw new SQLException("Cannot instantiate mapped class", e);
				}
				cstmt.getFieldsFromResultSet(rs, obj);
				if (extAccessor != null) {
					extAccessor.setFieldsToObject(cstmt, rs, obj);
				}
				list.add(obj);
			}
			return list;
		} catch (SQLException e) {
			conn.closePreparedStatment(cstmt.getExecString());
			throw e;
		} finally {
			if (rs != null) {
				rs.close();
			}
		}
	}

	public static <T> List<T> select(CachedDBConnection conn, Class<T> clazz,
			String query) throws SQLException {
		return select(conn, clazz, query, null);
	}

	public static <T> List<T> select(CachedDBConnection conn, Class<T> clazz,
			String query, IJDBCObjectAccessHelper<T> extAccessor)
			throws SQLException {
		JDBCHelperCachedStmt cstmt = JDBCHelper.createSelectStmt(clazz, query);
		return select(conn, cstmt, extAccessor);
	}

	public static <T> List<T> select(CachedDBConnection conn, String mapperId,
			String query) throws SQLException {
		return select(conn, mapperId, query, null);
	}

	public static <T> List<T> select(CachedDBConnection conn, String mapperId,
			String query, IJDBCObjectAccessHelper<T> extAccessor)
			throws SQLException {
		JDBCHelperCachedStmt cstmt = JDBCHelper.createSelectStmtById(mapperId,
				query);
		return select(conn, cstmt, extAccessor);
	}

	/**
	 * Binds no parameters, so it fits queries whose condition has none; each row becomes a new
	 * instance of the mapped class, filled from the row and then by the accessor, and the list is
	 * empty when nothing matches.
	 */
	public static <T> List<T> select(CachedDBConnection conn,
			JDBCHelperCachedStmt cstmt, IJDBCObjectAccessHelper<T> extAccessor)
			throws SQLException {
		ResultSet rs = null;
		try {
			PreparedStatement stmt = conn
					.getPreparedStatmentForQuery(cstmt.getExecString());
			rs = stmt.executeQuery();
			List<T> list = new LinkedList<T>();
			while (rs.next()) {
				T obj = null;
				try {
					obj = (T) cstmt.table.clazz.newInstance();
				} catch (InstantiationException e) {
					throw new SQLException("Cannot instantiate mapped class", e);
				} catch (IllegalAccessException e) {
					throw new SQLException("Cannot instantiate mapped class", e);
				}
				cstmt.getFieldsFromResultSet(rs, obj);
				if (extAccessor != null) {
					extAccessor.setFieldsToObject(cstmt, rs, obj);
				}
				list.add(obj);
			}
			return list;
		} catch (SQLException e) {
			conn.closePreparedStatment(cstmt.getExecString());
			throw e;
		} finally {
			if (rs != null) {
				rs.close();
			}
		}
	}

	public static <T> T selectOne(CachedDBConnection conn, Class<T> clazz,
			String query) throws SQLException {
		return selectOne(conn, clazz, query, (IJDBCObjectAccessHelper<T>) null);
	}

	public static <T> T selectOne(CachedDBConnection conn, Class<T> clazz,
			String query, IJDBCObjectAccessHelper<T> extAccessor)
			throws SQLException {
		JDBCHelperCachedStmt cstmt = JDBCHelper.createSelectStmt(clazz, query);
		return selectOne(conn, cstmt, extAccessor);
	}

	public static <T> T selectOne(CachedDBConnection conn, String mapperId,
			String query) throws SQLException {
		return selectOne(conn, mapperId, query, (IJDBCObjectAccessHelper<T>) null);
	}

	public static <T> T selectOne(CachedDBConnection conn, String mapperId,
			String query, IJDBCObjectAccessHelper<T> extAccessor)
			throws SQLException {
		JDBCHelperCachedStmt cstmt = JDBCHelper.createSelectStmtById(mapperId,
				query);
		return selectOne(conn, cstmt, extAccessor);
	}

	/**
	 * Like select, binds no parameters; it maps only the first row and returns null when there is
	 * none.
	 */
	public static <T> T selectOne(CachedDBConnection conn,
			JDBCHelperCachedStmt cstmt, IJDBCObjectAccessHelper<T> extAccessor)
			throws SQLException {
		ResultSet rs = null;
		try {
			PreparedStatement stmt = conn
					.getPreparedStatmentForQuery(cstmt.getExecString());
			rs = stmt.executeQuery();
			T obj = null;
			if (rs.next()) {
				try {
					obj = (T) cstmt.table.clazz.newInstance();
				} catch (InstantiationException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
				cstmt.getFieldsFromResultSet(rs, obj);
				if (extAccessor != null) {
					extAccessor.setFieldsToObject(cstmt, rs, obj);
				}
			}
			return obj;
		} catch (SQLException e) {
			conn.closePreparedStatment(cstmt.getExecString());
			throw e;
		} finally {
			if (rs != null) {
				rs.close();
			}
		}

	}

	public static <T> T selectOne(CachedDBConnection conn, T objRef, String query)
			throws SQLException {
		return selectOne(conn, objRef, query, null);
	}

	/**
	 * objRef serves as a template: its class selects the mapping and the cached statement, and its
	 * mapped field values fill the #{...} condition parameters. The row goes into a fresh instance
	 * of the same class, not into objRef. Example: "*||WHERE id=#{id}" with objRef holding id 5
	 * binds 5 as parameter 1.
	 */
	public static <T> T selectOne(CachedDBConnection conn, T objRef,
			String query, IJDBCObjectAccessHelper<T> extAccessor)
			throws SQLException {
		ResultSet rs = null;
		JDBCHelperCachedStmt cstmt = JDBCHelper.createSelectStmt(
				objRef.getClass(), query);
		try {
			PreparedStatement stmt = conn
					.getPreparedStatmentForQuery(cstmt.getExecString());
			if (cstmt.conditionValues != null) {
				cstmt.setCondition(conn, stmt, objRef);
			}
			rs = stmt.executeQuery();
			T obj = null;
			if (rs.next()) {
				try {
					obj = (T) objRef.getClass().newInstance();
				} catch (InstantiationException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
				cstmt.getFieldsFromResultSet(rs, obj);
				if (extAccessor != null) {
					extAccessor.setFieldsToObject(cstmt, rs, obj);
				}
			}
			return obj;
		} catch (SQLException e) {
			conn.closePreparedStatment(cstmt.getExecString());
			throw e;
		} finally {
			if (rs != null) {
				rs.close();
			}
		}

	}

	private List<String> classNameList;

	public void setMapperClassList(List<String> classNameList) {
		this.classNameList = classNameList;
	}

	/**
	 * Loads and maps each listed class in order, letting ClassNotFoundException propagate, and
	 * then drops the list so a second call returns at once.
	 */
	@Init
	public void registerMappers() throws Exception {
		if (classNameList == null) {
			return;
		} else {
			for (String className : classNameList) {
				Class<?> clazz = Class.forName(className);
				JDBCHelper.load(clazz);
			}
		}
		// Reached only after every class loaded; an exception above leaves the list set.
		classNameList = null;
	}

	@Destroy
	public void unregisterMappers() {
	}
}
