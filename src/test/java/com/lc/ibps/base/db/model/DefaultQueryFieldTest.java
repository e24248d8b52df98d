/*
 * Checks the SQL fragments that DefaultQueryField builds from a column expression, a parameter
 * name, an operator and a value. The tests cover each QueryOP constant, list inputs, between
 * ranges, database-specific number and date forms, and the special-character settings. Most cases
 * go through the field helper and then read getSql or getJdbcSql. The last test changes flags on
 * the injected DatabaseCommonConfig and resets them in a finally block, so the defaults return
 * even if an assertion fails.
 */
package com.lc.ibps.base.db.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lc.ibps.AppTestBase;
import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.api.base.query.FieldRelation;
import com.lc.ibps.api.base.query.QueryOP;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.db.config.DatabaseCommonConfig;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.annotation.Resource;

import org.junit.jupiter.api.Test;

import cn.hutool.core.date.DateUtil;

/**
 * 查询条件 SQL。
 */
class DefaultQueryFieldTest extends AppTestBase {

	/**
	 * Settings bean whose special-character flags the last test toggles while it runs.
	 */
	@Resource
	private DatabaseCommonConfig databaseCommonConfig;

	/**
	 * Passes the same object as both value and origin value. The name "t.name" shows up in the
	 * expected SQL as #{name}, so the part before the dot is dropped from the placeholder.
	 */
	private static DefaultQueryField field(QueryOP op, Object value) {
		return new DefaultQueryField("t.name_", "t.name", op, value, value);
	}

	@Test
	void sqlForEveryOperator() {
		// Pairs of operator constant name and expected SQL, each built from the value "a,b".
		// Single-value operators ignore the comma and emit only a placeholder. The empty and null
		// checks emit no placeholder and end with a space. The three like forms give identical
		// text, so no wildcard shows in the fragment.
		String[][] expected = {
				{ "EQUAL", "t.name_ = #{name}" },
				{ "NOT_EQUAL", "t.name_ != #{name}" },
				{ "LESS", "t.name_ < #{name}" },
				{ "LESS_EQUAL", "t.name_ <= #{name}" },
				{ "GREAT", "t.name_ > #{name}" },
				{ "GREAT_EQUAL", "t.name_ >= #{name}" },
				{ "LIKE", "t.name_ like #{name}" },
				{ "NOTLIKE", "t.name_ not like #{name}" },
				{ "LEFT_LIKE", "t.name_ like #{name}" },
				{ "NOT_LEFT_LIKE", "t.name_ not like #{name}" },
				{ "RIGHT_LIKE", "t.name_ like #{name}" },
				{ "NOT_RIGHT_LIKE", "t.name_ not like #{name}" },
				{ "IS_EMPTY", "t.name_ = '' " },
				{ "NOTEMPTY", "t.name_ != '' " },
				{ "IS_NULL", "t.name_ is null " },
				{ "NOTNULL", "t.name_ is not null " },
				{ "IN", "t.name_ in ('a','b')" },
				{ "NOTIN", "t.name_ not in ('a','b')" },
				{ "INSTEAD_IN", "( t.name_ = 'a' OR t.name_ = 'b' )" },
				{ "INSTEAD_NOTIN", "( t.name_ != 'a' AND t.name_ != 'b' )" },
		};
		for (String[] sql : expected) {
			// The operator name is the assertion message, so a failure names the case.
			assertEquals(sql[1], field(QueryOP.valueOf(sql[0]), "a,b").getSql(), sql[0]);
		}

		// getJdbcSql uses a plain ? where getSql uses a named placeholder.
		assertEquals("t.name_ = ?", field(QueryOP.EQUAL, "a").getJdbcSql());
		assertEquals("t.name_ >= ?", new DefaultQueryField("t.name_", "name", QueryOP.GREAT_EQUAL, "1", "1", "S").getJdbcSql());
		// The sixth argument "S" adds jdbcType=VARCHAR to the named placeholder. getJdbcSql on the
		// line above still gives a bare ?.
		assertEquals("t.name_ = #{name,jdbcType=VARCHAR}", new DefaultQueryField("t.name_", "name", QueryOP.EQUAL, "1", "1", "S").getSql());
		// The trailing ^ is stripped from the column, and the name keeps its underscore.
		assertEquals("name_ = #{name_}", new DefaultQueryField("name_^", "name_", QueryOP.EQUAL, "a", "a").getSql());
		// A null operator renders as equality, and the OR relation does not change the fragment.
		assertEquals("t.name_ = #{name}", new DefaultQueryField("t.name_", "t.name", null, "a", "a", FieldRelation.OR).getSql());
	}

	@Test
	void inListsFromStringListOrArray() {
		// IN-style operators take a list, a String array or an Object array as well as a comma
		// string, and each item becomes a quoted literal.
		assertEquals("t.name_ in ('a','b')", field(QueryOP.IN, List.of("a", "b")).getSql());
		assertEquals("t.name_ not in ('a','b')", field(QueryOP.NOTIN, new String[] { "a", "b" }).getSql());
		assertEquals("( t.name_ = 'a' OR t.name_ = 'b' )", field(QueryOP.INSTEAD_IN, new Object[] { "a", "b" }).getSql());
		assertEquals("( t.name_ != 'a' AND t.name_ != 'b' )", field(QueryOP.INSTEAD_NOTIN, List.of("a", "b")).getSql());
		// The Java literal "C:\\dir" is C:\dir, but the expected SQL holds C:\\dir. So each
		// backslash is doubled, and the quote in O'Brien is doubled too.
		assertEquals("t.name_ in ('O''Brien','C:\\\\dir')", field(QueryOP.IN, "O'Brien,C:\\dir").getSql());
		assertEquals("( t.name_ = 'O''Brien' )", field(QueryOP.INSTEAD_IN, List.of("O'Brien")).getSql());
		// The origin value keeps the list as it was passed, not the rendered text.
		assertEquals(List.of("a", "b"), field(QueryOP.IN, List.of("a", "b")).getOriginValue());
		// All four operators refuse both null and the Integer 12 with ERROR_DATA_NOT_STRING_ETC.
		// assertThrows wraps only the constructor, so the check happens when the field is built.
		for (QueryOP op : new QueryOP[] { QueryOP.IN, QueryOP.NOTIN, QueryOP.INSTEAD_IN, QueryOP.INSTEAD_NOTIN }) {
			for (Object value : new Object[] { null, 12 }) {
				BaseException e = assertThrows(BaseException.class, () -> field(op, value));
				assertEquals(StateEnum.ERROR_DATA_NOT_STRING_ETC.getCode(), e.getState());
			}
		}
	}

	@Test
	void betweenDatesAndPostgresNumbers() {
		List<Date> range = Arrays.asList(DateUtil.parse("2024-01-02 03:04:05"), DateUtil.parse("2024-02-03 04:05:06"));
		// With type "D" on mysql, each date is written as a quoted date-time literal.
		assertEquals("t.time_ between '2024-01-02 03:04:05' and '2024-02-03 04:05:06' ",
				new DefaultQueryField("t.time_", "time", QueryOP.BETWEEN, range, range, "mysql", "D").getSql());
		// On oracle each bound is wrapped in TO_DATE with a matching pattern, and NOTBETWEEN
		// leaves two spaces before between.
		assertEquals("t.time_ not  between TO_DATE('2024-01-02 03:04:05','YYYY-MM-DD HH24:MI:SS') and TO_DATE('2024-02-03 04:05:06','YYYY-MM-DD HH24:MI:SS') ",
				new DefaultQueryField("t.time_", "time", QueryOP.NOTBETWEEN, range, range, "oracle", "D").getSql());
		// With no db type, mixed items are quoted as text, the Integer 9 included, and the quote
		// in "1'" is doubled. A null origin value does not stop rendering.
		assertEquals("t.age_ between '1''' and '9' ", new DefaultQueryField("t.age_", "age", QueryOP.BETWEEN, List.of("1'", 9), null).getSql());

		// On postgres a number goes through to_number with a mask shaped like the value. 12.5
		// gives '99.9' and 125 gives '999': one 9 per digit, with the dot kept in place.
		assertEquals("age_ > to_number(#{age,jdbcType=NUMERIC},'99.9')", new DefaultQueryField("age_", "age", QueryOP.GREAT, "12.5", "12.5", "postgres", "N").getSql());
		assertEquals("age_ <= to_number(#{age,jdbcType=NUMERIC},'999')", new DefaultQueryField("age_", "age", QueryOP.LESS_EQUAL, "125", "125", "postgres", "N").getSql());
		// Type "DL" on postgres gives a TIMESTAMP placeholder with no conversion function.
		assertEquals("time_ < #{time,jdbcType=TIMESTAMP}", new DefaultQueryField("time_", "time", QueryOP.LESS, "2024-01-01", null, "postgres", "DL").getSql());
		// The same number on mysql gets only the NUMERIC placeholder.
		assertEquals("age_ > #{age,jdbcType=NUMERIC}", new DefaultQueryField("age_", "age", QueryOP.GREAT, "12.5", "12.5", "mysql", "N").getSql());
	}

	@Test
	void specialCharactersRemovedRefusedOrEscaped() {
		// The column loses ";--" and the name loses its quote. The value keeps its quote because
		// value removal is off by default.
		DefaultQueryField removed = new DefaultQueryField("name_;--", "name'", QueryOP.EQUAL, "a'b", "a'b");
		assertEquals("name_ = #{name}", removed.getSql());
		assertEquals("a'b", removed.getValue());
		// The column is cleaned before INSTEAD_IN expansion too, and a single value gives one
		// term.
		assertEquals("( t.name_ = 'a' )", new DefaultQueryField("t.name_;--", "t.name", QueryOP.INSTEAD_IN, "a", "a").getSql());
		try {
			// With value removal on, the quote disappears from the value. The value is checked
			// after getSql has run.
			databaseCommonConfig.setSpecialValueEnable(true);
			DefaultQueryField value = new DefaultQueryField("name_", "name", QueryOP.EQUAL, "a'b", "a'b");
			value.getSql();
			assertEquals("ab", value.getValue());
			// Plain comma-separated IN letters render the same with value removal on.
			assertEquals("t.name_ in ('a','b')", field(QueryOP.IN, "a,b").getSql());
			databaseCommonConfig.setSpecialValueEnable(false);
			// With escaping on, a dot in the value gains a backslash instead of being removed.
			databaseCommonConfig.setEscapeEnable(true);
			DefaultQueryField escaped = new DefaultQueryField("name_", "name", QueryOP.EQUAL, "a.b", "a.b");
			escaped.getSql();
			assertEquals("a\\.b", escaped.getValue());
			// With the exception flag on, a column holding spaces and = is refused with
			// ERROR_SQL_QUERY_NOT_ALLOWED_SPECIAL_CHARACTER instead of being cleaned.
			databaseCommonConfig.setExpressionSpecialException(true);
			BaseException e = assertThrows(BaseException.class, () -> new DefaultQueryField("name_ or 1=1", "name", QueryOP.EQUAL, "a", "a").getSql());
			assertEquals(StateEnum.ERROR_SQL_QUERY_NOT_ALLOWED_SPECIAL_CHARACTER.getCode(), e.getState());
			// With special handling off, the column goes into the SQL untouched.
			databaseCommonConfig.setSpecialEnable(false);
			assertEquals("name_ or 1=1 = #{name}", new DefaultQueryField("name_ or 1=1", "name", QueryOP.EQUAL, "a", "a").getSql());
		} finally {
			// Resets the flags to the defaults the other tests assume: special handling on,
			// everything else off.
			databaseCommonConfig.setSpecialEnable(true);
			databaseCommonConfig.setExpressionSpecialException(false);
			databaseCommonConfig.setSpecialValueEnable(false);
			databaseCommonConfig.setEscapeEnable(false);
		}
	}
}
