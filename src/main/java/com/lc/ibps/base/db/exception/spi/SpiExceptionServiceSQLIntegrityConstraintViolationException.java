/*
 * Turns a database integrity-constraint exception into a user-facing message, and for the
 * WithState methods also a status code. All four analysis methods read the vendor error code from
 * the exception. Code 1048 is treated as a column-cannot-be-null case: the offending column name
 * is pulled from the driver message and combined with a localized message. Any other code falls
 * back to the exception's own message. The Exception and Throwable overloads have identical logic.
 */
package com.lc.ibps.base.db.exception.spi;

import cn.hutool.core.util.ReUtil;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.base.core.exception.spi.AbstractSpiExceptionService;
import com.lc.ibps.base.core.util.I18nUtil;

import java.sql.SQLIntegrityConstraintViolationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.util.Pair;

/**
 * 异常分析
 */
public class SpiExceptionServiceSQLIntegrityConstraintViolationException extends AbstractSpiExceptionService {
	
	private static final Logger logger  = LoggerFactory.getLogger(SpiExceptionServiceSQLIntegrityConstraintViolationException.class);

	/**
	 * Reports the fully qualified name of SQLIntegrityConstraintViolationException as the
	 * exception type this handler covers.
	 */
	@Override
	public String getClassName() {
		return SQLIntegrityConstraintViolationException.class.getName();
	}

	@Override
	public String doAnalysis(Exception exception) {
		StringBuilder message = new StringBuilder();
		// The unchecked cast throws ClassCastException if the argument is not a
		// SQLIntegrityConstraintViolationException, so callers must only pass that type.
		SQLIntegrityConstraintViolationException cause = (SQLIntegrityConstraintViolationException)exception;
		int errorCode = cause.getErrorCode();
		String state = cause.getSQLState();
		
		if(logger.isDebugEnabled()) {
			logger.debug("errorCode = {}, state = {}.", errorCode, state);
		}
		
		if(1048 == errorCode) {
	    	String error = cause.getMessage();
	    	// Takes the first single-quoted identifier, quotes included, from the message; "Column
	    	// 'user_name' cannot be null" yields "'user_name'". ReUtil returns null when nothing
	    	// matches, which is then appended as "null".
	    	String columName = ReUtil.get("'[a-zA-Z\\_]{1}[a-zA-Z\\d\\_]*'", error, 0);
			// The column name is concatenated after the localized text rather than substituted
			// into it.
			message.append(I18nUtil.getMessage("state." + StateEnum.EXCEPTION_SPI_EXCEPTION_TABLE_COLUM_CANNOT_BE_NULL.getCode())).append(columName);
		} else {
			// Any other error code gets the driver's message unchanged.
			message.append(exception.getMessage());
		}
		return message.toString();
	}
	
	/**
	 * Same steps as the Exception overload, applied to a Throwable.
	 */
	@Override
	public String doAnalysis(Throwable throwable) {
		StringBuilder message = new StringBuilder();
		SQLIntegrityConstraintViolationException cause = (SQLIntegrityConstraintViolationException)throwable;
		int errorCode = cause.getErrorCode();
		String state = cause.getSQLState();
		
		if(logger.isDebugEnabled()) {
			logger.debug("errorCode = {}, state = {}.", errorCode, state);
		}

		if(1048 == errorCode) {
	    	String error = cause.getMessage();
	    	String columName = ReUtil.get("'[a-zA-Z\\_]{1}[a-zA-Z\\d\\_]*'", error, 0);
			message.append(I18nUtil.getMessage("state." + StateEnum.EXCEPTION_SPI_EXCEPTION_TABLE_COLUM_CANNOT_BE_NULL.getCode())).append(columName);
		} else {
			message.append(throwable.getMessage());
		}
		return message.toString();
	}

	@Override
	public Pair<Integer, String> doAnalysisWithState(Exception exception) {
		StringBuilder message = new StringBuilder();
		SQLIntegrityConstraintViolationException cause = (SQLIntegrityConstraintViolationException)exception;
		int errorCode = cause.getErrorCode();
		String state = cause.getSQLState();
		
		if(logger.isDebugEnabled()) {
			logger.debug("errorCode = {}, state = {}.", errorCode, state);
		}
		
		int code = 500;
		if(1048 == errorCode) {
	    	String error = cause.getMessage();
	    	String columName = ReUtil.get("'[a-zA-Z\\_]{1}[a-zA-Z\\d\\_]*'", error, 0);

	    	code = StateEnum.EXCEPTION_SPI_EXCEPTION_TABLE_COLUM_CANNOT_BE_NULL.getCode();
			// Here the column name goes into the localized message as a format argument, and the
			// returned code is the same one used to build the message key.
			message.append(I18nUtil.getMessage("state." + code, new Object[]{columName}));
		} else {
			message.append(exception.getMessage());
			// Other constraint violations get the generic integrity-violation state code.
			code = StateEnum.EXCEPTION_SPI_EXCEPTION_SQL_INTEGRITY_CONSTRAINT_VIOLATION.getCode();
		}
		return Pair.of(code, message.toString());
	}

	/**
	 * Same steps as the Exception overload, for a Throwable.
	 */
	@Override
	public Pair<Integer, String> doAnalysisWithState(Throwable throwable) {
		StringBuilder message = new StringBuilder();
		SQLIntegrityConstraintViolationException cause = (SQLIntegrityConstraintViolationException)throwable;
		int errorCode = cause.getErrorCode();
		String state = cause.getSQLState();
		
		if(logger.isDebugEnabled()) {
			logger.debug("errorCode = {}, state = {}.", errorCode, state);
		}

		int code = 500;
		if(1048 == errorCode) {
	    	String error = cause.getMessage();
	    	String columName = ReUtil.get("'[a-zA-Z\\_]{1}[a-zA-Z\\d\\_]*'", error, 0);
	    	code = StateEnum.EXCEPTION_SPI_EXCEPTION_TABLE_COLUM_CANNOT_BE_NULL.getCode();
			message.append(I18nUtil.getMessage("state." + code, new Object[]{columName}));
		} else {
			message.append(throwable.getMessage());
			code = StateEnum.EXCEPTION_SPI_EXCEPTION_SQL_INTEGRITY_CONSTRAINT_VIOLATION.getCode();
		}
		
		return Pair.of(code, message.toString());
	}

}
