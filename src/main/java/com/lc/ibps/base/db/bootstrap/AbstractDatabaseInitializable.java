/*
 * Reads tenant schema rows from the platform database to build OperatorParamter arrays for
 * subclasses. The platform DataSource comes from YAML-bound config when the yml flag is true,
 * otherwise from a classpath XML file chosen by database type and active profile, with two
 * fallbacks. From the parsed DataSourceVo list, the entry flagged default has its validation query
 * adapted to its database type and its password optionally decrypted. IDataSourceDefService then
 * creates the DataSource from it. If no file or default entry is found, both load methods return
 * an empty array.
 */
package com.lc.ibps.base.db.bootstrap;

import com.lc.ibps.base.core.bootstrap.AbstractInitializable;
import com.lc.ibps.base.core.encrypt.EncryptUtil;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.FileUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.datasource.config.DataSourcePlatformInfoConfig;
import com.lc.ibps.base.datasource.config.IDataSourceDefService;
import com.lc.ibps.base.datasource.config.entity.DataSourceVo;
import com.lc.ibps.base.datasource.config.util.DataSourceXmlUtil;
import com.lc.ibps.base.datasource.config.util.DataSourceYmlUtil;
import com.lc.ibps.base.datasource.constants.DbConstant;
import com.lc.ibps.base.db.config.DataSourcePlatformConfig;
import com.lc.ibps.base.framework.model.OperatorParamter;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.sql.DataSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * 数据库初始化类。
 * 
 */
public abstract class AbstractDatabaseInitializable extends AbstractInitializable {

	private static final Logger logger = LoggerFactory.getLogger(AbstractDatabaseInitializable.class);
	private static final String DEFAULT_XML_PATH = "conf/dataSource-platform.xml";
	private static final String XML_PATH = "conf/dataSource-platform-%s.xml";
	private static final String XML_TYPE_PATH = "conf/dataSource-platform-%s-%s.xml";
	
	@Autowired
	private DataSourcePlatformConfig dataSourcePlatformConfig;
	@Autowired
	private DataSourcePlatformInfoConfig dataSourcePlatformInfoConfig;
	
	@Value("${com.lc.db.datasources.xml.enabled:true}")
	private boolean xmlEnabled;
	
	@Value("${com.lc.db.datasources.yml.enabled:false}")
	private boolean ymlEnabled;
	

	/**
	 * 加载配置文件中的表结构与tenantId 数据。
	 */
	protected OperatorParamter[] loadSchemas(){

		// With no resolvable platform data source, an empty array is returned rather than null.
		DataSource dataSource = loadPlatformDataSource();
		if (BeanUtils.isEmpty(dataSource)) {
			return OperatorParamter.Builder.create().build();
		}
		JdbcTemplate jdbcTemplate = new JdbcTemplate(dataSource);
		StringBuilder sqlBuilder = new StringBuilder();
		sqlBuilder.append("select ");
		sqlBuilder.append("tenant_id_,schema_,ds_alias_ ");
		sqlBuilder.append("from ibps_saas_tenant_schema ");
		// Only rows with status CREATED, a non-empty schema and provider_id_ equal to this
		// application's name are read.
		sqlBuilder.append("where schema_status_='CREATED' and schema_ is not null and schema_ not in ('') and provider_id_ = '" + AppUtil.getApplicationName() + "'");
		List<Map<String, Object>> datas = jdbcTemplate.queryForList(sqlBuilder.toString());
		if(BeanUtils.isNotEmpty(datas)){
			OperatorParamter.Builder builder = OperatorParamter.Builder.create();
			for (Map<String, Object> data : datas) {
				// Null columns become "", and rows with a blank schema are skipped; a blank
				// ds_alias_ is still passed as "".
				String schema =  Optional.ofNullable(data.get("schema_")).orElse("").toString();
				String dsAlias = Optional.ofNullable(data.get("ds_alias_")).orElse("").toString();
				if(StringUtil.isNotBlank(schema)){
					builder.add(dsAlias, schema);
				}
			}
			return builder.build();
		}
		return OperatorParamter.Builder.create().build();
	}

	/**
	 * 加载配置文件中的tenantId 数据。
	 */
	protected OperatorParamter[] loadTenantIds(){

		DataSource dataSource = loadPlatformDataSource();
		if (BeanUtils.isEmpty(dataSource)) {
			return OperatorParamter.Builder.create().build();
		}
		JdbcTemplate jdbcTemplate = new JdbcTemplate(dataSource);
		StringBuilder sqlBuilder = new StringBuilder();
		sqlBuilder.append("select ");
		sqlBuilder.append(" tenant_id_ ");
		sqlBuilder.append(" from ibps_saas_tenant_schema ");
		sqlBuilder.append(" where schema_status_='CREATED' and schema_ is not null and schema_ not in ('') and provider_id_ = '" + AppUtil.getApplicationName() + "'");
		List<Map<String, Object>> datas = jdbcTemplate.queryForList(sqlBuilder.toString());
		if(BeanUtils.isNotEmpty(datas)){
			OperatorParamter.Builder builder = OperatorParamter.Builder.create();
			for (Map<String, Object> data : datas) {

				String tenantId = Optional.ofNullable(data.get("tenant_id_")).orElse("").toString();
				if(StringUtil.isNotBlank(tenantId)){
					// The tenant id is used as both arguments of the pair.
					builder.add(tenantId, tenantId);
				}
			}
			return builder.build();
		}
		return OperatorParamter.Builder.create().build();
	}
	
	private DataSource loadPlatformDataSource(){
		// YAML config wins when enabled; otherwise the XML path is always taken.
		if(ymlEnabled) {
			return loadPlatformYmlDataSource();
		} 
		return loadPlatformXmlDataSource();
	}
	
	private DataSource loadPlatformYmlDataSource(){
		List<DataSourceVo> dataSourceVos = DataSourceYmlUtil.toVos(dataSourcePlatformConfig, dataSourcePlatformInfoConfig);
		return getDataSource(dataSourceVos);
	}
	
	private DataSource loadPlatformXmlDataSource(){
		// These default to "mysql" and "dev" when unset.
		String dbType = AppUtil.getProperty("db.dbType", "mysql");
		String active = AppUtil.getProperty("spring.profiles.active", "dev");
		
		String xml = null;
		try{
			// dataSource-platform-mysql-dev.xml
			if (logger.isDebugEnabled()){
				logger.debug("Loading datasource xml from {}.",String.format(XML_TYPE_PATH, dbType, active));
			}
			// With dbType mysql and profile dev, conf/dataSource-platform-mysql-dev.xml is tried,
			// then conf/dataSource-platform-dev.xml, then conf/dataSource-platform.xml; any read
			// exception moves on to the next.
			xml = FileUtil.readByClassPath(String.format(XML_TYPE_PATH, dbType, active));
		}catch(Exception ex){
			if (logger.isDebugEnabled()){
				logger.debug("Don't exist datasource xml of {}.",String.format(XML_TYPE_PATH, dbType, active));
			}
			try{
				// dataSource-platform-dev.xml
				if (logger.isDebugEnabled()){
					logger.debug("Loading datasource xml from {}.",String.format(XML_PATH, active));
				}
				xml = FileUtil.readByClassPath(String.format(XML_PATH, active));
			}catch(Exception ex1){
				if (logger.isDebugEnabled()){
					logger.debug("Don't exist datasource xml of {}.",String.format(XML_PATH, active));
				}
				try{
					// dataSource-platform.xml
					if (logger.isDebugEnabled()){
						logger.debug("Loading datasource xml from {}.",DEFAULT_XML_PATH);
					}
					// If this last read also fails, the exception is dropped and xml stays null.
					xml = FileUtil.readByClassPath(DEFAULT_XML_PATH);
				}catch(Exception ex2){	}
			}
		}
		// A missing or blank file yields null, which the callers turn into an empty array.
		if(StringUtil.isBlank(xml)){
			return null;
		}
		List<DataSourceVo> dataSourceVos = DataSourceXmlUtil.toVos(xml, dataSourcePlatformConfig);
		return getDataSource(dataSourceVos);
	}

	private DataSource getDataSource(List<DataSourceVo> dataSourceVos) {
		DataSourceVo resultDataSourceVo = null;
		// Each entry is copied into a fresh DataSourceVo and processed, but only the default one
		// is used; if several are flagged default, the last wins.
		for (Object vo : dataSourceVos) {
			DataSourceVo dataSourceVo = new DataSourceVo();
			BeanUtils.copyProperties(dataSourceVo, vo);
			logger.info("Loading datasource of {}", dataSourceVo.getDriverUrl());
			// 处理spring.datasource.validationQuery
			String validationQuery = (String)dataSourceVo.getVariables().getOrDefault("validationQuery", "SELECT 'x'");
			validationQuery = DbConstant.getValidationQuerySQL(dataSourceVo.getDbType(), validationQuery);
			dataSourceVo.getVariables().put("validationQuery", validationQuery);
			if(dataSourceVo.getIsDefault()) {
				resultDataSourceVo = dataSourceVo;
			}
			String password = dataSourceVo.getPassword();
			//根据配置文件控制对密码的解密
			if(isEncrypt()) {
				password = EncryptUtil.decrypt(password);
			}
			dataSourceVo.setPassword(password);
		}
		if(BeanUtils.isNotEmpty(resultDataSourceVo)) {
			// The bean is looked up at call time rather than injected.
			IDataSourceDefService dataSourceDefService = AppUtil.getBean(IDataSourceDefService.class);
			return dataSourceDefService.createDataSource(resultDataSourceVo);
		}
		return null;
	}

	private boolean isEncrypt() {
		// Case-insensitive, so "TRUE" or "True" enable decryption, and any other value leaves
		// passwords as read.
		String encrypt = AppUtil.getProperty("db.encrypt", "false").toLowerCase();
		return Boolean.valueOf(encrypt);
	}
}
