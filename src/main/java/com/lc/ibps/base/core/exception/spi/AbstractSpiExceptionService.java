/*
 * Contract for analysers that turn an exception of the class named by getClassName into a readable
 * message, or into a state code paired with that message. Each analysis has both an Exception and
 * a Throwable overload.
 */
package com.lc.ibps.base.core.exception.spi;

import org.springframework.data.util.Pair;

/**
 * 异常分析服务（SPI，通过 META-INF/services 注册，按异常类名查找）。
 */
public abstract class AbstractSpiExceptionService {

	/**
	 * 所分析的异常类名
	 */
	public abstract String getClassName();

	public abstract String doAnalysis(Exception exception);

	public abstract String doAnalysis(Throwable throwable);

	public abstract Pair<Integer, String> doAnalysisWithState(Exception exception);

	public abstract Pair<Integer, String> doAnalysisWithState(Throwable throwable);
}
