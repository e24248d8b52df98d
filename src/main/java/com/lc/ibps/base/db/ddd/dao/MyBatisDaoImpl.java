/*
 * Gives concrete DAOs shared MyBatis create, update and delete operations, each running the
 * statement namespace + "." + sqlKey, where subclasses supply the namespace. Before an insert or
 * update, an AbstractPo entity gets its audit fields filled and the unique-property validator
 * checks the parameters. The MDC "operation" key is also set for logging. Single-row calls go
 * through the Spring SqlSessionTemplate, while the batch methods open their own BATCH session from
 * the SqlSessionFactory, commit it once after all statements and close it in finally.
 * Collaborators are fetched lazily through AppUtil and cached in fields, so code should call the
 * getters rather than read the fields.
 */
package com.lc.ibps.base.db.ddd.dao;

import com.lc.ibps.api.base.context.CurrentContext;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.exception.NotRequiredI18nException;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.base.core.util.LogUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.datasource.dynamic.DbContextHolder;
import com.lc.ibps.base.framework.persistence.dao.AbstractDao;
import com.lc.ibps.base.framework.persistence.entity.AbstractPo;
import com.lc.ibps.base.framework.persistence.entity.PO;
import com.lc.ibps.base.framework.validation.ValidationErrors;
import com.lc.ibps.base.framework.validation.impl.UniquePropertyValidator;
import com.lc.ibps.base.saas.context.TenantContext;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.apache.ibatis.session.ExecutorType;
import org.apache.ibatis.session.SqlSession;
import org.apache.ibatis.session.SqlSessionFactory;
import org.mybatis.spring.SqlSessionTemplate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Lazy;

/**
 * PK is the id type and T the persistent object; the audit-field handling applies only when T is
 * also an AbstractPo.
 */
public abstract class MyBatisDaoImpl<PK extends Serializable, T extends PO<PK>> extends AbstractDao<PK, T>  implements Serializable {

	private static final long serialVersionUID = -873563920756807144L;
	
	/**
	 * Named after this class, so every subclass logs under the same category and debug output
	 * switches on for all DAOs together.
	 */
	protected final static Logger logger = LoggerFactory.getLogger(MyBatisDaoImpl.class);
	
	/**
	 * Injected lazily; sqlSessionTemplate() looks the bean up through AppUtil if injection left
	 * this null, so subclasses should call that method.
	 */
	@Resource
	@Lazy
	protected SqlSessionTemplate sqlSessionTemplate;
	/**
	 * Not injected; only the batch methods use it, and it is filled on their first call.
	 */
	private SqlSessionFactory sqlSessionFactory;
	
	/** 上下文对象 */
	private CurrentContext currentContext;

	/** 唯一值验证服务类. */
	private UniquePropertyValidator uniquePropertyValidator;

	/**
	 * SQL语句的命名空间
	 */
	public abstract String getNamespace();

	private SqlSessionFactory sqlSessionFactory(){
		if(sqlSessionFactory == null) {
			sqlSessionFactory = AppUtil.getBean(SqlSessionFactory.class);
		}
		return sqlSessionFactory;
	}

	protected SqlSessionTemplate sqlSessionTemplate(){
		if(sqlSessionTemplate == null) {
			sqlSessionTemplate = AppUtil.getBean(SqlSessionTemplate.class);
		}
		return sqlSessionTemplate;
	}
	
	private CurrentContext currentContext(){
		if(currentContext == null) {
			currentContext = AppUtil.getBean(CurrentContext.class);
		}
		return currentContext;
	}

	/**
	 * One validator is held per DAO instance; each validating method calls processAfterInvoke on
	 * it in finally, even when it fails.
	 */
	@Override
	public UniquePropertyValidator uniquePropertyValidator() {
		if(uniquePropertyValidator == null) {
			uniquePropertyValidator = AppUtil.getBean(UniquePropertyValidator.class);
		}
		return uniquePropertyValidator;
	}

	@Override
	public UniquePropertyValidator getUniquePropertyValidator() {
		return uniquePropertyValidator();
	}
	
	/* (non-Javadoc)
	 * @see com.lc.ibps.base.framework.persistence.dao.AbstractDao#create(com.lc.ibps.base.framework.persistence.entity.PO)
	 */
	@Override
	public void create(T entity) {
		// 设置固定值.
		setCreateFix(entity);

		createByKey("create", entity);
	}
	
	/**
	 * 新增记录<br>
	 * 调用方法：dao.sqlkey对应的语句。
	 *
	 * @param sqlKey
	 * @param params
	 */
	public void createByKey(String sqlKey, Object params) {
		UniquePropertyValidator uniquePropertyValidator = uniquePropertyValidator();

		try {
			// Validation runs before the insert, so a rejected value stops the statement; the
			// NotRequiredI18nException thrown here is caught below and rethrown wrapped in
			// BaseException.
			ValidationErrors errors = uniquePropertyValidator.validate(params);
			if (null != errors && errors.hasError()) {
				throw new NotRequiredI18nException(errors.getState(), errors.toString());
			}

			Map<String, String> outContextMap = new HashMap<>();
			outContextMap.put("operation", StringUtil.build(OP_DATA, OP_CREATE));
			LogUtil.setMDC(outContextMap);
			
			if (logger.isDebugEnabled()) {
				logger.debug("{}", JacksonUtil.toJsonString(params));
			}
			
			// The statement id is the namespace, '.', then sqlKey, e.g. namespace "x.UserDao" with
			// "create" gives "x.UserDao.create"; through the template it runs in the
			// Spring-managed session of the current transaction, if any.
			sqlSessionTemplate().insert(StringUtil.build(this.getNamespace(), ".", sqlKey), params);
		} catch (Exception e) {
			throw new BaseException(e);
		} finally {
			uniquePropertyValidator.processAfterInvoke();
		}
	}
	
	public void createMybatisBatch(List<T> entitys) {
		UniquePropertyValidator uniquePropertyValidator = uniquePropertyValidator();
		
		//mybatis必须把SqlSession作为变量传递下来，如果在createByKey中openSession一直是报错，Connection is closed
		SqlSession sqlSession = sqlSessionFactory().openSession(ExecutorType.BATCH); //批量提交，提交的时候只负责更新缓存，提交的时候才生成只执行一次的update语句，然后提交。

		// The session is opened before this try, so if opening fails the exception is not wrapped
		// and neither finally step runs.
		try {
			// The whole list is validated once before any insert, so one rejected entity blocks
			// the entire batch.
			ValidationErrors errors = uniquePropertyValidator.validate(entitys);
			if (null != errors && errors.hasError()) {
				throw new NotRequiredI18nException(errors.getState(), errors.toString());
			}
			
			// Fixed fields are set just before each insert; with the BATCH executor the inserts
			// are queued and flushed at commit, so an empty list commits nothing.
			int sz = entitys.size();
			for(int i=0;i<sz;i++) {
				T entity = entitys.get(i);
				setCreateFix(entity);
				createByKey(sqlSession, "create", entity);
			}
			sqlSession.commit();//mybatis提交的是默认以批量方式提交
		} catch (Exception e) {
			throw new BaseException(e);
		} finally {
			sqlSession.close();
			uniquePropertyValidator.processAfterInvoke();
		}
	}
	
	/**
	 * 新增记录<br>
	 * 调用方法：dao.sqlkey对应的语句。
	 *
	 * @param sqlKey
	 * @param params
	 */
	private void createByKey(SqlSession sqlSession, String sqlKey, Object params) {
		// Unlike the public overload, this does no validation or exception wrapping; the batch
		// caller has already validated and wraps failures.
		Map<String, String> outContextMap = new HashMap<>();
		outContextMap.put("operation", StringUtil.build(OP_DATA, OP_CREATE));
		LogUtil.setMDC(outContextMap);
		
		if (logger.isDebugEnabled()) {
			logger.debug("{}", JacksonUtil.toJsonString(params));
		}
		
		sqlSession.insert(StringUtil.build(this.getNamespace(), ".", sqlKey), params);
	}
	
	private void setCreateFix(T entity){
		if (entity instanceof AbstractPo) {
			AbstractPo<PK> po = (AbstractPo<PK>) entity;

			// 生成id.
			if (po.getId() == null || (po.getId() instanceof String && StringUtil.isBlank(String.valueOf(po.getId())))) {
				po.setId(idGenerator().getId());
			}
			// 时间及操作人的设置.
			if (po.getCreateTime() == null) {
				// Create and update times come from two separate Date calls, so they can differ
				// slightly; values already set are kept.
				po.setCreateTime(new Date());
			}
			if (po.getUpdateTime() == null) {
				po.setUpdateTime(new Date());
			}

			// Only blank fields are filled, so values the caller set survive; without a
			// CurrentContext bean the user fields stay blank.
			if (StringUtil.isBlank(po.getCreateBy()) && currentContext() != null) {
				po.setCreateBy(currentContext().getCurrentUserId());
			}

			if (StringUtil.isBlank(po.getUpdateBy()) && currentContext() != null) {
				po.setUpdateBy(currentContext().getCurrentUserId());
			}

			// 操作用户IP的设置.
			if (StringUtil.isBlank(po.getIp()) && currentContext() != null) {
				po.setIp(currentContext().getCurrentUserIp());
			}

			// 设置租户id
			if (StringUtil.isBlank(po.getTenantId()) && currentContext() != null) {
				// The tenant id comes from TenantContext, yet this step is still skipped when no
				// CurrentContext bean is found.
				po.setTenantId(TenantContext.getCurrentTenantId());
			}

			// dbType is written only for "postgres"; for any other db type the field keeps
			// whatever it already held.
			String dbtype = DbContextHolder.getDbType();
			if(dbtype.equals("postgres")){
				po.setDbType(dbtype);
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.lc.ibps.base.framework.persistence.dao.AbstractDao#update(com.lc.ibps.base.framework.persistence.entity.PO)
	 */
	@Override
	public void update(T entity) {
		// 设置固定值.
		setUpdateFix(entity);
		
		updateByKey("update", entity);
	}
	
	/**
	 * 更新记录<br>
	 * 调用方法：dao.sqlkey对应的语句。
	 *
	 * @param sqlKey
	 * @param params
	 */
	public void updateByKey(String sqlKey, Object params) {
		UniquePropertyValidator uniquePropertyValidator = uniquePropertyValidator();

		try {
			// The update flag is set before validation so the validator works in update mode; the
			// create paths never set it.
			uniquePropertyValidator.setUpdate(true);
			ValidationErrors errors = uniquePropertyValidator.validate(params);
			if (null != errors && errors.hasError()) {
				throw new NotRequiredI18nException(errors.getState(), errors.toString());
			}

			Map<String, String> outContextMap = new HashMap<>();
			outContextMap.put("operation", StringUtil.build(OP_DATA, OP_UPDTE));
			LogUtil.setMDC(outContextMap);

			if (logger.isDebugEnabled()) {
				logger.debug("after:{}", JacksonUtil.toJsonString(params));
			}
			
			sqlSessionTemplate().update(StringUtil.build(this.getNamespace(), ".", sqlKey), params);
		} catch (Exception e) {
			throw new BaseException(e);
		} finally {
			uniquePropertyValidator.processAfterInvoke();
		}
	}
	
	public void updateMybatisBatch(List<T> entitys) {
		UniquePropertyValidator uniquePropertyValidator = uniquePropertyValidator();
		
		//mybatis必须把SqlSession作为变量传递下来，如果在updateByKey中openSession一直是报错，Connection is closed
		SqlSession sqlSession = sqlSessionFactory().openSession(ExecutorType.BATCH); //批量提交，提交的时候只负责更新缓存，提交的时候才生成只执行一次的update语句，然后提交。

		try {
			uniquePropertyValidator.setUpdate(true);
			ValidationErrors errors = uniquePropertyValidator.validate(entitys);
			if (null != errors && errors.hasError()) {
				throw new NotRequiredI18nException(errors.getState(), errors.toString());
			}
			
			for(T entity:entitys) {
				setUpdateFix(entity);
				updateByKey(sqlSession,"update", entity);
			}

			sqlSession.commit();
		} catch (Exception e) {
			throw new BaseException(e);
		} finally {
			sqlSession.close();
			uniquePropertyValidator.processAfterInvoke();
		}
	}

	/**
	 * 更新记录<br>
	 * 调用方法：dao.sqlkey对应的语句。
	 *
	 * @param sqlKey
	 * @param params
	 */
	private void updateByKey(SqlSession sqlSession, String sqlKey, Object params) {
		Map<String, String> outContextMap = new HashMap<>();
		outContextMap.put("operation", StringUtil.build(OP_DATA, OP_UPDTE));
		LogUtil.setMDC(outContextMap);

		if (logger.isDebugEnabled()) {
			logger.debug("after:{}", JacksonUtil.toJsonString(params));
		}

		sqlSession.update(StringUtil.build(this.getNamespace(), ".", sqlKey), params);
	}
	
	/**
	 * Unlike setCreateFix, this overwrites updateTime, updateBy and ip even when set, and leaves
	 * id, createTime, createBy and tenantId untouched; entities that are not AbstractPo pass
	 * through unchanged.
	 */
	private void setUpdateFix(T entity){
		if (entity instanceof AbstractPo) {
			AbstractPo<PK> po = (AbstractPo<PK>) entity;
			// 时间及操作人的设置.
			po.setUpdateTime(new Date());
			
			if (currentContext() != null) {
				po.setUpdateBy(currentContext().getCurrentUserId());
			}

			// 操作用户IP的设置.
			if (currentContext() != null) {
				po.setIp(currentContext().getCurrentUserIp());
			}

			String dbtype = DbContextHolder.getDbType();
			if(dbtype.equals("postgres")){
				po.setDbType(dbtype);
			}
		}
	}
	
	@Override
	public void delete(PK id) {
		Map<String, String> outContextMap = new HashMap<>();
		outContextMap.put("operation", StringUtil.build(OP_DATA, OP_DELETE));
		LogUtil.setMDC(outContextMap);
		
		if (logger.isDebugEnabled()) {
			logger.debug("{}", JacksonUtil.toJsonString(id));
		}
		
		// deleteByKey sets the same MDC tag and logs the id again, so at debug level each id
		// appears twice.
		deleteByKey("remove", id);
	}

	@Override
	public void deleteByIds(PK... ids) {
		// A null array is ignored; each id is removed by its own statement through delete, not in
		// a batch.
		if (ids == null) return;

		for (PK id : ids) {
			delete(id);
		}
	}

	/**
	 * 删除记录<br>
	 * 调用方法：dao.sqlkey对应的语句。
	 *
	 * @param sqlKey
	 * @param params
	 */
	public void deleteByKey(String sqlKey, Object params) {
		Map<String, String> outContextMap = new HashMap<>();
		outContextMap.put("operation", StringUtil.build(OP_DATA, OP_DELETE));
		LogUtil.setMDC(outContextMap);
		
		if (logger.isDebugEnabled()) {
			logger.debug("{}", JacksonUtil.toJsonString(params));
		}
		
		// Deletes skip uniqueness validation, and MyBatis exceptions reach the caller unwrapped
		// rather than as BaseException.
		sqlSessionTemplate().delete(StringUtil.build(this.getNamespace(), ".", sqlKey), params);
	}

	/**
	 * Placed ahead of one of the operation names below to form the MDC "operation" value.
	 */
	protected static final String OP_DATA = "data.";
	protected static final String OP_DELETE = "remove";
	protected static final String OP_UPDTE = "update";
	protected static final String OP_CREATE = "create";
}
