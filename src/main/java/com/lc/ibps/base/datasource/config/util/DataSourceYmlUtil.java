/*
 * Copies each configured data source into a fresh DataSourceVo, merging variables so that
 * per-source values win over platform defaults.
 */
package com.lc.ibps.base.datasource.config.util;

import com.lc.ibps.base.datasource.config.DataSourcePlatformInfoConfig;
import com.lc.ibps.base.datasource.config.entity.DataSourceVo;
import com.lc.ibps.base.db.config.DataSourcePlatformConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * 由 YAML 配置（com.lc.db.datasources.platform-info.datasources）得到数据源定义。
 */
public class DataSourceYmlUtil {

	public static List<DataSourceVo> toVos(DataSourcePlatformConfig config, DataSourcePlatformInfoConfig infoConfig) {
		List<DataSourceVo> vos = new ArrayList<>();
		for (DataSourceVo info : infoConfig.getDatasources()) {
			DataSourceVo vo = new DataSourceVo();
			// variables is excluded so the copy keeps its own map rather than sharing the
			// configured one.
			org.springframework.beans.BeanUtils.copyProperties(info, vo, "variables");
			vo.getVariables().putAll(config.getVariables());
			// Put after the platform variables, so a source's own validationQuery, for example,
			// replaces the platform one.
			vo.getVariables().putAll(info.getVariables());
			vos.add(vo);
		}
		return vos;
	}
}
