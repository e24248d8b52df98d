/*
 * Tests the SPI analyzer for SQL integrity constraint violations using real exceptions from
 * MariaDB. violation runs a failing statement and unwraps the driver exception that Spring wraps
 * in DataIntegrityViolationException. A not-null violation becomes a message that names the
 * column, with its own state code. Other violations, such as a duplicate id, keep the driver
 * message under the general code.
 */
package com.lc.ibps.base.db.exception.spi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lc.ibps.AppTestBase;
import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.exception.spi.AbstractSpiExceptionService;

import java.sql.SQLIntegrityConstraintViolationException;
import java.util.ServiceLoader;
import java.util.stream.StreamSupport;

import javax.annotation.Resource;

import org.junit.jupiter.api.Test;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.data.util.Pair;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * SQL 完整性约束异常的分析，异常来自本机 MariaDB。
 */
class SpiExceptionServiceSQLIntegrityConstraintViolationExceptionTest extends AppTestBase {

	@Resource
	private JdbcTemplate jdbcTemplate;

	private SQLIntegrityConstraintViolationException violation(String sql) {
		DataIntegrityViolationException e = assertThrows(DataIntegrityViolationException.class, () -> jdbcTemplate.update(sql));
		return (SQLIntegrityConstraintViolationException) e.getCause();
	}

	@Test
	void foundByClassNameAndNamesTheNullColumn() {
		// Finds the service among those registered through ServiceLoader by the exception class
		// name it reports, which shows that it is registered for that class.
		AbstractSpiExceptionService service = StreamSupport.stream(ServiceLoader.load(AbstractSpiExceptionService.class).spliterator(), false)
				.filter(s -> SQLIntegrityConstraintViolationException.class.getName().equals(s.getClassName())).findFirst().get();
		SQLIntegrityConstraintViolationException notNull = violation("insert into ibps_demo (id_, name_) values ('spi-null', null)");
		// 1048 is the MySQL/MariaDB error for a null written into a NOT NULL column, the case that
		// the analyzer turns into a column message.
		assertEquals(1048, notNull.getErrorCode());
		int code = StateEnum.EXCEPTION_SPI_EXCEPTION_TABLE_COLUM_CANNOT_BE_NULL.getCode();
		assertEquals("表字段不能为空：'name_'", service.doAnalysis(notNull));
		// The Throwable overloads must give the same result as the typed ones.
		assertEquals("表字段不能为空：'name_'", service.doAnalysis((Throwable) notNull));
		assertEquals(Pair.of(code, "表字段不能为空：'name_'"), service.doAnalysisWithState(notNull));
		assertEquals(Pair.of(code, "表字段不能为空：'name_'"), service.doAnalysisWithState((Throwable) notNull));
	}

	@Test
	void otherViolationsKeepTheirMessage() {
		// Deleting first lets the seed insert succeed on repeated runs; the following insert with
		// the same id then violates the constraint.
		jdbcTemplate.update("delete from ibps_demo where id_ = 'spi-dup'");
		jdbcTemplate.update("insert into ibps_demo (id_, name_) values ('spi-dup', 'a')");
		SQLIntegrityConstraintViolationException duplicate = violation("insert into ibps_demo (id_, name_) values ('spi-dup', 'b')");
		// Constructed directly, because only the analysis is under test here.
		SpiExceptionServiceSQLIntegrityConstraintViolationException service = new SpiExceptionServiceSQLIntegrityConstraintViolationException();
		int code = StateEnum.EXCEPTION_SPI_EXCEPTION_SQL_INTEGRITY_CONSTRAINT_VIOLATION.getCode();
		assertEquals(duplicate.getMessage(), service.doAnalysis(duplicate));
		assertEquals(duplicate.getMessage(), service.doAnalysis((Throwable) duplicate));
		assertEquals(Pair.of(code, duplicate.getMessage()), service.doAnalysisWithState(duplicate));
		assertEquals(Pair.of(code, duplicate.getMessage()), service.doAnalysisWithState((Throwable) duplicate));
	}
}
