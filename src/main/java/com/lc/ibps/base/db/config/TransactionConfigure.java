/*
 * Wraps public methods in the listed packages in transactions chosen by method name, and is active
 * only when com.lc.db.datasources.dynamic.transaction.enabled is set to false. Lists bound under
 * com.lc.db.datasources (pointcut, ruleReadOnly, ruleRequired) replace the built-in default arrays
 * when they are non-empty. One transaction manager over DynamicDataSource serves both the
 * TransactionTemplate and the interceptor. defaultTxAdvice maps name patterns to a required or a
 * read-only attribute, and defaultTxAdviceAdvisor attaches that interceptor to every method
 * matched by the joined AspectJ expression.
 */
package com.lc.ibps.base.db.config;

import com.google.common.collect.Maps;
import com.lc.ibps.base.datasource.dynamic.DynamicDataSource;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.StringJoiner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.Advisor;
import org.springframework.aop.aspectj.AspectJExpressionPointcut;
import org.springframework.aop.support.DefaultPointcutAdvisor;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.jdbc.datasource.DataSourceTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionManager;
import org.springframework.transaction.interceptor.NameMatchTransactionAttributeSource;
import org.springframework.transaction.interceptor.RollbackRuleAttribute;
import org.springframework.transaction.interceptor.RuleBasedTransactionAttribute;
import org.springframework.transaction.interceptor.TransactionAttribute;
import org.springframework.transaction.interceptor.TransactionInterceptor;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * 事务配置
 */
@Configuration(proxyBeanMethods = false)
@ConfigurationProperties(prefix = "com.lc.db.datasources")
@ConditionalOnProperty(prefix = "com.lc.db.datasources.dynamic.transaction", name = "enabled", havingValue = "false")
public class TransactionConfigure  {
	private final static Logger LOGGER = LoggerFactory.getLogger(TransactionConfigure.class);


    public TransactionConfigure() {
        if(LOGGER.isInfoEnabled()) {
            LOGGER.info("{} init...", getClass().getSimpleName());
        }
    }

    /**
     * Template for programmatic transactions; it uses the same manager bean as the advisor, so
     * code run through it and advised methods work against the same data source.
     */
    @Bean
    public TransactionTemplate transactionTemplate(DataSourceTransactionManager transactionManager) {
        return new TransactionTemplate(transactionManager);
    }

    /**
     * Manages transactions on connections taken from DynamicDataSource; both the template and the
     * interceptor receive this bean.
     */
    @Bean
    public DataSourceTransactionManager transactionManager(DynamicDataSource dataSource){
        return new DataSourceTransactionManager(dataSource);
    }

    @Bean
    public TransactionInterceptor defaultTxAdvice(TransactionManager transactionManager) {
        NameMatchTransactionAttributeSource txAttributeSource = new NameMatchTransactionAttributeSource();
        RuleBasedTransactionAttribute requiredAttr = new RuleBasedTransactionAttribute();
        requiredAttr.setPropagationBehavior(TransactionDefinition.PROPAGATION_REQUIRED);
        // 任何异常都回滚
        requiredAttr.setRollbackRules(Collections.singletonList(new RollbackRuleAttribute(Exception.class)));

        // Read-only methods join a running transaction if there is one and otherwise run without
        // one; readOnly is handed to the manager as a hint.
        RuleBasedTransactionAttribute supportsAttr = new RuleBasedTransactionAttribute();
        supportsAttr.setPropagationBehavior(TransactionDefinition.PROPAGATION_SUPPORTS);
        supportsAttr.setReadOnly(true);

        Map<String, TransactionAttribute> txMethod = Maps.newHashMap();
        // Required patterns go in first, so a pattern that is also in the read-only list is
        // overwritten and ends up read-only. When a name has no exact entry, the attribute source
        // picks the longest matching pattern. With the defaults, findUser matches both "*" and
        // "find*" and gets the read-only attribute, while saveUser matches only "*" and gets
        // REQUIRED.
        putRequired(requiredAttr, txMethod);
        putReadOnly(supportsAttr, txMethod);
        txAttributeSource.setNameMap(txMethod);

        // A method matching no pattern gets no attribute, and this interceptor then runs it
        // without a transaction.
        return new TransactionInterceptor(transactionManager, txAttributeSource);
    }

    private void putReadOnly(RuleBasedTransactionAttribute supportsAttr, Map<String, TransactionAttribute> txMethod) {
        // [ReadOnly] 基于方法名的事务策略 -- 只读事务
        // 使用支持事务处理执行非事务性读取操作.
        // The * characters can be used to specify wild card
        String[] rules = DEF_READONLY;
        // A null or empty list falls back to DEF_READONLY; a configured list replaces the defaults
        // entirely rather than adding to them.
        if(Objects.nonNull(ruleReadOnly) && ruleReadOnly.size()>0) {
            rules = ruleReadOnly.toArray(new String[0]);
        }

        if(LOGGER.isInfoEnabled()){
            LOGGER.info("TX Aspect ReadOnly is '{}' .", Arrays.toString(rules));
        }

        for (String rule: rules) {
            txMethod.put(rule, supportsAttr);
        }
    }

    private void putRequired(RuleBasedTransactionAttribute requiredAttr, Map<String, TransactionAttribute> txMethod) {
        // [Required] 基于方法名的事务策略 -- 全局事务
        // 如果存在一般事务，则支持该事务。
        // 如果没有，则开始一个新的事务.
        // The * characters can be used to specify wild card
        String[] rules = DEF_REQUIRED;
        // Same fallback as the read-only rules. Configured patterns replace "*", so a method
        // matching none of them gets no transaction.
        if(Objects.nonNull(ruleRequired) && ruleRequired.size()>0){
            rules = ruleRequired.toArray(new String[0]);
        }

        if(LOGGER.isInfoEnabled()){
            LOGGER.info("TX Aspect Required is '{}' .", Arrays.toString(rules));
        }

        for (String rule : rules) {
            txMethod.put(rule, requiredAttr);
        }
    }

    @Bean
    public Advisor defaultTxAdviceAdvisor(TransactionInterceptor defaultTxAdvice) {
        AspectJExpressionPointcut pointcut = new AspectJExpressionPointcut();
        String pointcuts = createPointcut();

        if(LOGGER.isInfoEnabled()){
            LOGGER.info("TX Aspect JExpression Pointcut is '{}' .", pointcuts);
        }

        pointcut.setExpression(pointcuts);
        return new DefaultPointcutAdvisor(pointcut, defaultTxAdvice);
    }

    /**
     * 创建 Pointcut
     *
     * @return Pointcut 格式
     */
    private String createPointcut() {
        // With two expressions A and B the result is "A || B", so a method is advised if it
        // matches any one of them.
        StringJoiner includesJoiner = new StringJoiner(" || ");
        String[] pointcuts = DEF_EXPRESSION;
        if(Objects.nonNull(pointcut) && pointcut.size()>0){
            pointcuts = pointcut.toArray(new String[0]);
        }

        for(String pointcut: pointcuts){
            includesJoiner.add(pointcut);
        }
        return includesJoiner.toString();
    }

    /**
     * Pointcut Expression
     */
    private List<String> pointcut;
    /**
     * Each entry matches public methods of any return type; the '..' lets the package part match
     * at any depth below the given prefix.
     */
    private static final String[] DEF_EXPRESSION = new String[]{
            "execution(public * com.lc.ibps..domain..*(..))",
            "execution(public * com.lc.ibps..service..*(..))",
            "execution(public * com.lc.ibps.common.system.strategy.impl..*(..))",
            "execution(public * com.lc.ibps.base.db.table.impl..*(..))",
            "execution(public * com.lc.ibps.bpmn.job..*(..))",
            "execution(public * com.lc.ibps.bpmn.core.engine..*(..))",
            "execution(public * com.lc.ibps.bpmn.listener..*(..))",
            "execution(public * com.lc.ibps.platform.script.script..*(..))",
            "execution(public * com.lc.ibps.saas.process.callback..*(..))",
            "execution(public * com.lc.ibps.saas.base.db.tenant.operator.impl..*(..))",
            "execution(public * com.lc.ibps.saas.base.db.tenant.process.impl..*(..))",
            "execution(public * com.lc.ibps.saas.base.db.tenant.process.callback.impl..*(..))"
    };
    /**
     * 只读事务策略
     */
    private List<String> ruleReadOnly;
    /**
     * Prefix patterns, each stored with the read-only SUPPORTS attribute.
     */
    private static final String[] DEF_READONLY = new String[]{
            "is*", "get*", "find*", "query*", "select*", "read*", "check*", "exist*"
    };
    /**
     * 全局事务策略
     */
    private List<String> ruleRequired;
    /**
     * The single catch-all pattern gives every advised method REQUIRED unless a longer read-only
     * pattern also matches.
     */
    private static final String[] DEF_REQUIRED = new String[]{// 必须的
            "*",
    };

    // ------------------------------ Getter/Setter ------------------------------

    public void setPointcut(List<String> pointcut) {
        // Filled by property binding under the class prefix and read when defaultTxAdviceAdvisor
        // builds its pointcut.
        this.pointcut = pointcut;
    }

    public void setRuleReadOnly(List<String> ruleReadOnly) {
        this.ruleReadOnly = ruleReadOnly;
    }

    public void setRuleRequired(List<String> ruleRequired) {
        this.ruleRequired = ruleRequired;
    }
}
