/*
 * Parses a data source XML document into DataSourceVo objects, one per dataSource element under
 * the root. The Environment comes from AppUtil, so the Spring context must already be set. Each
 * object starts with the platform variables and then takes its child elements: the four connection
 * tags fill fields, and any other tag becomes a variable that overrides a platform variable of the
 * same name.
 */
package com.lc.ibps.base.datasource.config.util;

import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.datasource.config.entity.DataSourceVo;
import com.lc.ibps.base.db.config.DataSourcePlatformConfig;

import java.util.ArrayList;
import java.util.List;

import org.springframework.core.env.Environment;
import org.w3c.dom.Element;

import cn.hutool.core.util.XmlUtil;

/**
 * 解析数据源 XML：&lt;dataSources&gt;&lt;dataSource alias dbType isDefault&gt; 下的子元素为属性，
 * 其余子元素放入变量；值中的 ${...} 由应用配置替换。
 */
public class DataSourceXmlUtil {

	public static List<DataSourceVo> toVos(String xml, DataSourcePlatformConfig config) {
		Environment environment = AppUtil.getBean(Environment.class);
		List<DataSourceVo> vos = new ArrayList<>();
		for (Element element : XmlUtil.getElements(XmlUtil.parseXml(xml).getDocumentElement(), "dataSource")) {
			DataSourceVo vo = new DataSourceVo();
			vo.setAlias(element.getAttribute("alias"));
			vo.setDbType(element.getAttribute("dbType"));
			// Any value other than "true" (case ignored), or a missing attribute, gives false.
			vo.setIsDefault(Boolean.parseBoolean(element.getAttribute("isDefault")));
			vo.getVariables().putAll(config.getVariables());
			for (Element child : XmlUtil.getElements(element, null)) {
				// Text is trimmed before placeholder resolution. For example, <driverUrl>
				// ${db.url} </driverUrl> becomes the db.url value, and a placeholder with no
				// matching property is left as written.
				String value = environment.resolvePlaceholders(child.getTextContent().trim());
				switch (child.getTagName()) {
				case "driverClassName":
					vo.setDriverClassName(value);
					break;
				case "driverUrl":
					vo.setDriverUrl(value);
					break;
				case "userName":
					vo.setUserName(value);
					break;
				case "password":
					vo.setPassword(value);
					break;
				default:
					vo.getVariables().put(child.getTagName(), value);
				}
			}
			vos.add(vo);
		}
		return vos;
	}
}
