/*
 * Rewrites SQL text so table names carry a tenant schema, using a chain of case-insensitive regex
 * replacements applied in a fixed order. Each pattern captures a table name of word characters or
 * CJK ideographs after a keyword such as FROM, INSERT INTO or a JOIN, and the replacement puts the
 * schema and a dot before it. The three formatters differ only in the keywords they cover. The DML
 * one handles queries, inserts, updates and joins. The DDL one adds table, index and view
 * statements plus the {{schemaName}} placeholder. formatSchema covers both sets and adds DROP
 * INDEX and COMMENT ON. A blank schema returns the input untouched and untrimmed.
 */
package com.lc.ibps.base.db.util;

import com.lc.ibps.base.core.util.string.StringUtil;

/**
 *	Sql脚本多租户处理工具类
 *  <p>
 *	采用了正则替换方案（不是很完善，但基本满足业务需要）
 */
public class TenantSqlScriptUtil {


	/**
	 * 处理DML sql
	 * 了解更多请阅读：DDL与DML的区别
	 * 
	 * @param beforeSql	原始sql
	 * @param schemaName 租户库名
	 * @return 修改并可直接执行的修改后sql
	 */
	public static String formatSchemaForDML(String beforeSql, String schemaName ){
		
		if(StringUtil.isBlank(schemaName)) {
			return beforeSql;
		}
		
		// Template with %s for the keyword and $1 as the back-reference to the captured table
		// name. With schema s1, " FROM t1" becomes " FROM  s1.t1". The schema goes straight into
		// replacement text, so a $ or backslash in it would be read as replacement syntax by
		// replaceAll.
		String afterReplaceText = StringUtil.build("%s ", schemaName, ".$1");
		// FROM and JOIN patterns need whitespace before the keyword, so after trimming, a keyword
		// at the very start of the text is left as is.
		beforeSql = beforeSql.trim();
		// A name must start right after the keyword's whitespace, so "FROM (SELECT" is not
		// touched. The last step in this chain replaces the schema name, any one character and "("
		// with just "(", because the dot in that pattern is not escaped.
		String afterSql = beforeSql.replaceAll("(?i)\\s+FROM\\s+([\\u4e00-\\u9fa5\\w]+)", String.format(afterReplaceText, " FROM "))
				.replaceAll("(?i)INSERT\\s+INTO\\s+([\\u4e00-\\u9fa5\\w]+)", String.format(afterReplaceText, "INSERT INTO"))
				.replaceAll("(?i)UPDATE\\s+([\\u4e00-\\u9fa5\\w]+)\\s+SET", String.format(afterReplaceText + " SET", "UPDATE"))
				.replaceAll("(?i)\\s+INNER\\s+JOIN\\s+([\\u4e00-\\u9fa5\\w]+)", String.format(afterReplaceText, " INNER JOIN "))
				.replaceAll("(?i)\\s+LEFT\\s+JOIN\\s+([\\u4e00-\\u9fa5\\w]+)", String.format(afterReplaceText, " LEFT JOIN "))
				.replaceAll("(?i)\\s+RIGHT\\s+JOIN\\s+([\\u4e00-\\u9fa5\\w]+)", String.format(afterReplaceText, " RIGHT JOIN "))
				.replaceAll("(?i)\\s+FULL\\s+OUTER\\s+JOIN\\s+([\\u4e00-\\u9fa5\\w]+)", String.format(afterReplaceText, " FULL OUTER JOIN "))
				.replaceAll(String.format("%s.\\(", schemaName), "(");
		return afterSql;
	}
	
	/**
	 * 处理DDL sql
	 * 了解更多请阅读：DDL与DML的区别
	 * 
	 * @param beforeSql	原始sql
	 * @param schemaName 租户库名
	 * @return 修改并可直接执行的修改后sql
	 */
	public static String formatSchemaForDDL(String beforeSql, String schemaName ){
		
		if(StringUtil.isBlank(schemaName)) {
			return beforeSql;
		}
		// Trimmed before the placeholder step, so the returned text never has leading or trailing
		// whitespace.
		beforeSql = beforeSql.trim();
		String afterReplaceText = StringUtil.build("%s ", schemaName, ".$1");
		// String.format fills the UNIQUE prefix and the schema, and leaves $1 (index name) and $2
		// (table) for the regex. ON is always written in upper case, whatever case the input used.
		String replaceIndexFormatText = "CREATE %sINDEX $1 ON %s.$2";
		
		// The {{schemaName}} placeholder is swapped for the schema before any keyword rule runs.
		String afterSql = beforeSql.replaceAll("\\{\\{schemaName\\}\\}", schemaName)
				.replaceAll("(?i)\\s+FROM\\s+([\\u4e00-\\u9fa5\\w]+)", String.format(afterReplaceText, " FROM "))
				.replaceAll("(?i)INSERT\\s+INTO\\s+([\\u4e00-\\u9fa5\\w]+)", String.format(afterReplaceText, "INSERT INTO"))
				.replaceAll("(?i)CREATE\\s+TABLE\\s+([\\u4e00-\\u9fa5\\w]+)", String.format(afterReplaceText, "CREATE TABLE"))
				.replaceAll("(?i)ALTER\\s+TABLE\\s+([\\u4e00-\\u9fa5\\w]+)", String.format(afterReplaceText, "ALTER TABLE"))
				.replaceAll("(?i)DROP\\s+TABLE\\s+([\\u4e00-\\u9fa5\\w]+)", String.format(afterReplaceText, "DROP TABLE"))
				.replaceAll("(?i)CREATE\\s+INDEX\\s(.+)\\s+on\\s+([\\u4e00-\\u9fa5\\w]+)", String.format(replaceIndexFormatText, "", schemaName))
				.replaceAll("(?i)CREATE\\s+UNIQUE\\s+INDEX\\s(.+)\\s+on\\s+([\\u4e00-\\u9fa5\\w]+)", String.format(replaceIndexFormatText, "UNIQUE ", schemaName))
				.replaceAll("(?i)\\bVIEW\\s+([\\u4e00-\\u9fa5\\w]+)", String.format(afterReplaceText, "VIEW"))
				.replaceAll("(?i)\\s+INNER\\s+JOIN\\s+([\\u4e00-\\u9fa5\\w]+)", String.format(afterReplaceText, " INNER JOIN "))
				.replaceAll("(?i)\\s+LEFT\\s+JOIN\\s+([\\u4e00-\\u9fa5\\w]+)", String.format(afterReplaceText, " LEFT JOIN "))
				.replaceAll("(?i)\\s+RIGHT\\s+JOIN\\s+([\\u4e00-\\u9fa5\\w]+)", String.format(afterReplaceText, " RIGHT JOIN "))
				.replaceAll("(?i)\\s+FULL\\s+OUTER\\s+JOIN\\s+([\\u4e00-\\u9fa5\\w]+)", String.format(afterReplaceText, " FULL OUTER JOIN "));
		return afterSql;
	}

	/**
	 * 处理sql
	 * 
	 * @param beforeSql	原始sql
	 * @param schemaName 租户库名,如：schema_name.表名
	 * @return 修改并可直接执行的修改后sql
	 */
	public static String formatSchema(String beforeSql, String schemaName ){
		
		if(StringUtil.isBlank(schemaName)) {
			return beforeSql;
		}
		
		beforeSql = beforeSql.trim(); // 去除SQL语句首尾的空白
		String afterReplaceText = StringUtil.build("%s ", schemaName, ".$1");
		// Unlike the DML variant, this template ends with "SET ", and the original space after SET
		// is kept. So "UPDATE t SET a=1" becomes "UPDATE s1.t SET  a=1".
		String replaceUpdateFormatText = StringUtil.build("%s ", schemaName, ".$1 ", "SET ");
		String replaceIndexFormatText = "CREATE %sINDEX $1 ON %s.$2";
		// Covers "DROP INDEX ix ON t" forms. A DROP INDEX without ON is left as is.
		String replaceDropIndexFormatText = "DROP %sINDEX $1 ON %s.$2";
		String replaceTableCommentFormatText = "COMMENT ON TABLE %s.$1";
		String replaceColumnCommentFormatText = "COMMENT ON COLUMN %s.$1";
		
		// (?i) 意味大小写不敏感
		
		String afterSql = beforeSql.replaceAll("\\{\\{schemaName\\}\\}", schemaName)
				.replaceAll("(?i)\\s+FROM\\s+([\\u4e00-\\u9fa5\\w]+)", String.format(afterReplaceText, " FROM "))
				.replaceAll("(?i)INSERT\\s+INTO\\s+([\\u4e00-\\u9fa5\\w]+)", String.format(afterReplaceText, "INSERT INTO"))
				.replaceAll("(?i)UPDATE\\s+([\\u4e00-\\u9fa5\\w]+)\\s+SET", String.format(replaceUpdateFormatText, "UPDATE"))
				.replaceAll("(?i)CREATE\\s+TABLE\\s+([\\u4e00-\\u9fa5\\w]+)", String.format(afterReplaceText, "CREATE TABLE"))
				.replaceAll("(?i)ALTER\\s+TABLE\\s+([\\u4e00-\\u9fa5\\w]+)", String.format(afterReplaceText, "ALTER TABLE"))
				.replaceAll("(?i)DROP\\s+TABLE\\s+([\\u4e00-\\u9fa5\\w]+)", String.format(afterReplaceText, "DROP TABLE"))
				.replaceAll("(?i)CREATE\\s+INDEX\\s(.+)\\s+on\\s+([\\u4e00-\\u9fa5\\w]+)", String.format(replaceIndexFormatText, "", schemaName))
				.replaceAll("(?i)DROP\\s+INDEX\\s(.+)\\s+on\\s+([\\u4e00-\\u9fa5\\w]+)", String.format(replaceDropIndexFormatText, "", schemaName))
				.replaceAll("(?i)COMMENT\\s+ON\\s+TABLE\\s+([\\u4e00-\\u9fa5\\w]+)", String.format(replaceTableCommentFormatText, schemaName))
				.replaceAll("(?i)COMMENT\\s+ON\\s+COLUMN\\s+([\\u4e00-\\u9fa5\\w]+)", String.format(replaceColumnCommentFormatText, schemaName))
				.replaceAll("(?i)CREATE\\s+UNIQUE\\s+INDEX\\s(.+)\\s+on\\s+([\\u4e00-\\u9fa5\\w]+)", String.format(replaceIndexFormatText, "UNIQUE ", schemaName))
				.replaceAll("(?i)\\bVIEW\\s+([\\u4e00-\\u9fa5\\w]+)", String.format(afterReplaceText, "VIEW"))
				.replaceAll("(?i)\\s+INNER\\s+JOIN\\s+([\\u4e00-\\u9fa5\\w]+)", String.format(afterReplaceText, " INNER JOIN "))
				.replaceAll("(?i)\\s+LEFT\\s+JOIN\\s+([\\u4e00-\\u9fa5\\w]+)", String.format(afterReplaceText, " LEFT JOIN "))
				.replaceAll("(?i)\\s+RIGHT\\s+JOIN\\s+([\\u4e00-\\u9fa5\\w]+)", String.format(afterReplaceText, " RIGHT JOIN "))
				.replaceAll("(?i)\\s+FULL\\s+OUTER\\s+JOIN\\s+([\\u4e00-\\u9fa5\\w]+)", String.format(afterReplaceText, " FULL OUTER JOIN "));
		
		return afterSql;
	}

	/**
	 * Manual demo that prints the rewritten UPDATE and CREATE TABLE statements to standard output.
	 */
	public static void main(String[] args) {
     
		String schemaName = "ibps_saas_saas_test_tjcszh_ibps_business_provider";
		String beforeSql0 = "UPDATE T_KFCSZHYWDX001 SET dff = 'xx'";
		String afterSql0 = TenantSqlScriptUtil.formatSchema(beforeSql0, schemaName);
		System.out.println(afterSql0);
		
        String beforeSql1 = "CREATE TABLE R_TRANSFORMATION  (\r\n" + 
        		"  ID_TRANSFORMATION BIGINT(20) NOT NULL,\r\n" + 
        		"  ID_DIRECTORY INT(11) NULL DEFAULT NULL,\r\n" + 
        		"  NAME VARCHAR(255) NULL DEFAULT NULL,\r\n" + 
        		"  DESCRIPTION LONGTEXT NULL,\r\n" + 
        		"  EXTENDED_DESCRIPTION LONGTEXT NULL,\r\n" + 
        		"  TRANS_VERSION VARCHAR(255) NULL DEFAULT NULL,\r\n" + 
        		"  TRANS_STATUS INT(11) NULL DEFAULT NULL,\r\n" + 
        		"  ID_STEP_READ INT(11) NULL DEFAULT NULL,\r\n" + 
        		"  ID_STEP_WRITE INT(11) NULL DEFAULT NULL,\r\n" + 
        		"  ID_STEP_INPUT INT(11) NULL DEFAULT NULL,\r\n" + 
        		"  ID_STEP_OUTPUT INT(11) NULL DEFAULT NULL,\r\n" + 
        		"  ID_STEP_UPDATE INT(11) NULL DEFAULT NULL,\r\n" + 
        		"  ID_DATABASE_LOG INT(11) NULL DEFAULT NULL,\r\n" + 
        		"  TABLE_NAME_LOG VARCHAR(255) NULL DEFAULT NULL,\r\n" + 
        		"  USE_BATCHID VARCHAR(5) NULL DEFAULT NULL,\r\n" + 
        		"  USE_LOGFIELD VARCHAR(5) NULL DEFAULT NULL,\r\n" + 
        		"  ID_DATABASE_MAXDATE INT(11) NULL DEFAULT NULL,\r\n" + 
        		"  TABLE_NAME_MAXDATE VARCHAR(255) NULL DEFAULT NULL,\r\n" + 
        		"  FIELD_NAME_MAXDATE VARCHAR(255) NULL DEFAULT NULL,\r\n" + 
        		"  OFFSET_MAXDATE DECIMAL(14, 2) NULL DEFAULT NULL,\r\n" + 
        		"  DIFF_MAXDATE DECIMAL(14, 2) NULL DEFAULT NULL,\r\n" + 
        		"  CREATED_USER VARCHAR(255) NULL DEFAULT NULL,\r\n" + 
        		"  CREATED_DATE DATETIME NULL DEFAULT NULL,\r\n" + 
        		"  MODIFIED_USER VARCHAR(255) NULL DEFAULT NULL,\r\n" + 
        		"  MODIFIED_DATE DATETIME NULL DEFAULT NULL,\r\n" + 
        		"  SIZE_ROWSET INT(11) NULL DEFAULT NULL,\r\n" + 
        		"  TENANT_ID VARCHAR(50) NULL DEFAULT NULL,\r\n" + 
        		"  SCHEDULER_ID VARCHAR(50) NULL DEFAULT NULL\r\n" + 
        		")";
        // Only the CREATE TABLE name gains the schema. The column lines hold none of the matched
        // keywords and come out unchanged.
        String afterSql1 = TenantSqlScriptUtil.formatSchema(beforeSql1, schemaName);
        System.out.println(afterSql1);
        
	}
	
}
