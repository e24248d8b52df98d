/*
 * Holds one condition of a dynamic SQL WHERE clause (column, placeholder name, operator and value)
 * and renders it as a #{...} placeholder fragment or, through getJdbcSql, a '?' fragment.
 * Constructors that take an operator call parseValue. For IN, NOTIN and the two substitute forms,
 * parseValue turns the value into finished SQL text with each item quoted as a literal, and
 * realValue keeps the caller's input. getSql first runs special(), which filters or escapes field,
 * param and value according to DatabaseCommonConfig, and then joins field, operator and
 * placeholder. The database type comes from dbtype or, when that is blank, from DbContextHolder,
 * and it decides quoting, Oracle date literals and Postgres numeric casts.
 */
package com.lc.ibps.base.db.model;

import cn.hutool.core.util.ReUtil;

import com.lc.ibps.api.base.constants.StateEnum;
import com.lc.ibps.api.base.query.FieldRelation;
import com.lc.ibps.api.base.query.QueryField;
import com.lc.ibps.api.base.query.QueryOP;
import com.lc.ibps.api.base.query.QueryOperation;
import com.lc.ibps.base.core.exception.BaseException;
import com.lc.ibps.base.core.util.AppUtil;
import com.lc.ibps.base.core.util.BeanUtils;
import com.lc.ibps.base.core.util.JacksonUtil;
import com.lc.ibps.base.core.util.string.StringUtil;
import com.lc.ibps.base.core.util.time.DateFormatUtil;
import com.lc.ibps.base.datasource.dynamic.DbContextHolder;
import com.lc.ibps.base.db.config.DatabaseCommonConfig;

import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.StringTokenizer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 数据库查询条件的默认实现类。
 *
 */
public class DefaultQueryField implements QueryField {
    private static final long serialVersionUID = -8408909508824782264L;
    private static Logger logger = LoggerFactory.getLogger(DefaultQueryField.class);
    /**
     * Relation used to join this condition with its neighbours; stays AND unless a constructor or
     * the setter supplies another.
     */
    private FieldRelation fieldRelation = FieldRelation.AND;
    private String field;
    /**
     * Placeholder name; when blank, getParam falls back to field, and a dotted name such as t.name
     * keeps only the part after the first dot inside the placeholder.
     */
    private String param;
    /**
     * May stay null; getSql then treats it as EQUAL and stores that back.
     */
    private QueryOP compare;

    /**
     * QueryOP.IN,QueryOP.NOTIN,QueryOP.INSTEAD_IN,QueryOP.INSTEAD_NOTIN会全部解析到value字段
     */
    private Object value;
    /**
     * 真实的传入值，这个值拿不到拼接以后的sql语句。
     */
    private Object realValue;
    //数据库类型
    private String dbtype;
    //字段类型
    private String coltype;

    public FieldRelation getFieldRelation() {
        return this.fieldRelation;
    }

    public void setFieldRelation(FieldRelation fieldRelation) {
        this.fieldRelation = fieldRelation;
    }

    public String getColtype() {
        return coltype;
    }

    public void setColtype(String coltype) {
        this.coltype = coltype;
    }

    /**
     * Reads the context database type on every call while dbtype is blank, so the result can
     * differ between threads or data-source switches.
     */
    public String getDbtype() {
        if (StringUtil.isBlank(dbtype)) {
            return DbContextHolder.getDbType();
        }
        return dbtype;
    }

    public void setDbtype(String dbtype) {
        this.dbtype = dbtype;
    }

    public DefaultQueryField() {

    }

    /**
     * These plain constructors store the value unchanged in both value and realValue and leave
     * compare null, so getSql will render an equality.
     */
    public DefaultQueryField(String field, Object value) {
        this.field = field;
        this.value = value;
        this.realValue = value;
    }

    public DefaultQueryField(String field, Object value, FieldRelation fieldRelation) {
        this.field = field;
        this.value = value;
        this.realValue = value;
        this.fieldRelation = fieldRelation;
    }

    /**
     * Operator-taking constructors set field, param, compare and the type fields before
     * parseValue, because the substitute branches read field and param through special() and
     * quote() reads the database type.
     */
    public DefaultQueryField(String field, QueryOP compare, Object value, Object realValue) {
        this.field = field;
        this.compare = compare;
        parseValue(field, compare, value, realValue);
    }

    public DefaultQueryField(String field, QueryOP compare, Object value, Object realValue, FieldRelation fieldRelation) {
        this.field = field;
        this.compare = compare;
        this.fieldRelation = fieldRelation;
        parseValue(field, compare, value, realValue);
    }

    public DefaultQueryField(String field, String param, QueryOP compare, Object value, Object realValue) {
        this.field = field;
        this.param = param;
        this.compare = compare;
        parseValue(field, compare, value, realValue);
    }

    public DefaultQueryField(String field, String param, QueryOP compare, Object value, Object realValue, FieldRelation fieldRelation) {
        this.field = field;
        this.param = param;
        this.compare = compare;
        this.fieldRelation = fieldRelation;
        parseValue(field, compare, value, realValue);
    }

    public DefaultQueryField(String field, String param, QueryOP compare, Object value, Object realValue, FieldRelation fieldRelation, String coltype) {
        this.field = field;
        this.param = param;
        this.compare = compare;
        this.fieldRelation = fieldRelation;
        this.coltype = coltype;
        parseValue(field, compare, value, realValue);
    }

    public DefaultQueryField(String field, String param, QueryOP compare, Object value, Object realValue, String coltype) {
        this.field = field;
        this.param = param;
        this.compare = compare;
        this.coltype = coltype;
        parseValue(field, compare, value, realValue);
    }

    /**
     * dbtype is assigned before parseValue so quote() applies the mysql backslash rule for this
     * condition's database rather than the context's.
     */
    public DefaultQueryField(String field, String param, QueryOP compare, Object value, Object realValue, String dbtype, String coltype) {
        this.field = field;
        this.param = param;
        this.compare = compare;
        this.dbtype = dbtype;
        this.coltype = coltype;
        parseValue(field, compare, value, realValue);
    }

    public DefaultQueryField(String field, String param, QueryOP compare, Object value, Object realValue, String dbtype, String coltype, FieldRelation fieldRelation) {
        this.field = field;
        this.param = param;
        this.compare = compare;
        this.dbtype = dbtype;
        this.coltype = coltype;
        this.fieldRelation = fieldRelation;
        parseValue(field, compare, value, realValue);
    }

    /**
     * 特殊的操作符需要对值进行处理。
     *
     * @param field
     * @param compare
     * @param value
     * @param realValue
     */
    private void parseValue(String field, QueryOP compare, Object value, Object realValue) {
        // IN,NOTIN IN ('a','b',....)
        if (QueryOP.IN.equals(compare) || QueryOP.NOTIN.equals(compare)) {
            // value becomes finished list text such as "('a','b')"; realValue keeps the caller's
            // input, which getOriginValue returns.
            this.value = getInValueSql(value);
            this.realValue = realValue;
        }
        // 替代IN,替代NOTIN
        else if (QueryOP.INSTEAD_IN.equals(compare)) {
            // Filtering runs first so the field name repeated in every term is already stripped;
            // the value part of special() is skipped here because isSqlValue is already true for
            // this operator.
            special();
            // Passes this.field rather than the constructor argument, because special() may have
            // just rewritten it.
            this.value = getInsteadInValueSql(this.field, value);
            this.realValue = realValue;
        } else if (QueryOP.INSTEAD_NOTIN.equals(compare)) {
            special();
            this.value = getInsteadNotInValueSql(this.field, value);
            this.realValue = realValue;
        } else {
            // Every other operator keeps the value as given; it is bound through the placeholder
            // later.
            this.value = value;
            this.realValue = realValue;
        }
    }

    /* IN,NOTIN IN ('a','b',....) */
    private String getInValueSql(Object value) {
        // The empty check also protects the trim below: with zero items, setLength(length - 1)
        // would remove the opening parenthesis instead of a comma.
        if (isEmptyValue(value)) {
            throw new BaseException(StateEnum.ERROR_DATA_NOT_STRING_ETC.getCode(),
                    StateEnum.ERROR_DATA_NOT_STRING_ETC.getText(), new Object[0]);
        }
        StringBuilder valueBuilder = new StringBuilder();
        // 如果纯字符串，则需要按逗号拆分,
        if (value instanceof String) {
            valueBuilder.append("(");
            // StringTokenizer skips empty tokens and keeps spaces, so "a,,b" gives ('a','b') and
            // "a, b" gives ('a',' b').
            StringTokenizer st = new StringTokenizer(value.toString(), ",");
            while (st.hasMoreTokens()) {
                valueBuilder.append(quote(st.nextToken())).append(",");
            }

            // Drops the last comma; "a,b" traces as "('a'," then "('a','b'," and ends as
            // "('a','b')".
            valueBuilder.setLength(valueBuilder.length() - 1);
            valueBuilder.append(")");

            return valueBuilder.toString();
        }
        // 如果是List
        else if (value instanceof List) {
            // Each element is turned into a literal through its toString, so numbers become quoted
            // strings too.
            List<Object> objList = (List<Object>) value;
            valueBuilder.append("(");
            for (Object obj : objList) {
                valueBuilder.append(quote(obj)).append(",");
            }

            valueBuilder.setLength(valueBuilder.length() - 1);
            valueBuilder.append(")");

            return valueBuilder.toString();
        }
        // 如果数组
        else if (value instanceof Object[]) {
            Object[] objList = (Object[]) value;
            valueBuilder.append("(");
            for (Object obj : objList) {
                valueBuilder.append(quote(obj)).append(",");
            }

            valueBuilder.setLength(valueBuilder.length() - 1);
            valueBuilder.append(")");

            return valueBuilder.toString();
        }

        // Any other value type, such as a single number, is rejected with the same error code as
        // empty input.
        throw new BaseException(StateEnum.ERROR_DATA_NOT_STRING_ETC.getCode(),
                StateEnum.ERROR_DATA_NOT_STRING_ETC.getText(), new Object[0]);
    }

    /* 替代IN    (Code = 'aa' OR Code = 'bb') */
    private String getInsteadInValueSql(String field, Object value) {
        if (isEmptyValue(value)) {
            throw new BaseException(StateEnum.ERROR_DATA_NOT_STRING_ETC.getCode(),
                    StateEnum.ERROR_DATA_NOT_STRING_ETC.getText(), new Object[0]);
        }
        StringBuilder sqlSegment = new StringBuilder();
        // Each term ends with a space plus the relation text, and only the final relation is cut
        // off by its length, leaving a trailing space before the closing parenthesis.
        String relation = FieldRelation.OR.value();
        // 如果纯字符串，则需要按逗号拆分,
        if (value instanceof String) {
            sqlSegment.append("(");
            StringTokenizer st = new StringTokenizer(value.toString(), ",");
            while (st.hasMoreTokens()) {
                // With field Code and "aa,bb" this yields "( Code = 'aa' R Code = 'bb' )", where R
                // is the OR relation text.
                sqlSegment.append(" ").append(field).append(" = ").append(quote(st.nextToken())).append(" ").append(relation);
            }

            sqlSegment.setLength(sqlSegment.length() - relation.length());
            sqlSegment.append(")");

            return sqlSegment.toString();
        }
        // 如果是List
        else if (value instanceof List) {
            List<Object> objList = (List<Object>) value;
            sqlSegment.append("(");
            for (Object obj : objList) {
                sqlSegment.append(" ").append(field).append(" = ").append(quote(obj)).append(" ").append(relation);
            }

            sqlSegment.setLength(sqlSegment.length() - relation.length());
            sqlSegment.append(")");

            return sqlSegment.toString();
        }
        // 如果数组
        else if (value instanceof Object[]) {
            Object[] objList = (Object[]) value;
            sqlSegment.append("(");
            for (Object obj : objList) {
                sqlSegment.append(" ").append(field).append(" = ").append(quote(obj)).append(" ").append(relation);
            }
            sqlSegment.setLength(sqlSegment.length() - relation.length());
            sqlSegment.append(")");

            return sqlSegment.toString();
        }

        throw new BaseException(StateEnum.ERROR_DATA_NOT_STRING_ETC.getCode(),
                StateEnum.ERROR_DATA_NOT_STRING_ETC.getText(), new Object[0]);
    }

    /* 替代NOTIN    (Code != 'aa' AND Code != 'bb') */
    private String getInsteadNotInValueSql(String field, Object value) {
        if (isEmptyValue(value)) {
            throw new BaseException(StateEnum.ERROR_DATA_NOT_STRING_ETC.getCode(),
                    StateEnum.ERROR_DATA_NOT_STRING_ETC.getText(), new Object[0]);
        }
        StringBuilder sqlSegment = new StringBuilder();
        // NOT IN is expressed with AND, so the column must differ from every listed item.
        String relation = FieldRelation.AND.value();
        // 如果纯字符串，则需要按逗号拆分,
        if (value instanceof String) {
            sqlSegment.append("(");
            StringTokenizer st = new StringTokenizer(value.toString(), ",");
            while (st.hasMoreTokens()) {
                // With field Code and "aa,bb" this yields "( Code != 'aa' R Code != 'bb' )", where
                // R is the AND relation text.
                sqlSegment.append(" ").append(field).append(" != ").append(quote(st.nextToken())).append(" ").append(relation);
            }

            sqlSegment.setLength(sqlSegment.length() - relation.length());
            sqlSegment.append(")");

            return sqlSegment.toString();
        }
        // 如果是List
        else if (value instanceof List) {
            List<Object> objList = (List<Object>) value;
            sqlSegment.append("(");
            for (Object obj : objList) {
                sqlSegment.append(" ").append(field).append(" != ").append(quote(obj)).append(" ").append(relation);
            }

            sqlSegment.setLength(sqlSegment.length() - relation.length());
            sqlSegment.append(")");

            return sqlSegment.toString();
        }
        // 如果数组
        else if (value instanceof Object[]) {
            Object[] objList = (Object[]) value;
            sqlSegment.append("(");
            for (Object obj : objList) {
                sqlSegment.append(" ").append(field).append(" != ").append(quote(obj)).append(" ").append(relation);
            }

            sqlSegment.setLength(sqlSegment.length() - relation.length());
            sqlSegment.append(")");

            return sqlSegment.toString();
        }

        throw new BaseException(StateEnum.ERROR_DATA_NOT_STRING_ETC.getCode(),
                StateEnum.ERROR_DATA_NOT_STRING_ETC.getText(), new Object[0]);
    }

    /* 没有任何值：null、空集合、空数组或没有值的字符串 */
    private static boolean isEmptyValue(Object value) {
        if (value instanceof String) {
            // A string counts as empty when it holds no non-comma token, such as "" or ",,", which
            // matches how the builders tokenize it.
            return !new StringTokenizer(value.toString(), ",").hasMoreTokens();
        }
        return BeanUtils.isEmpty(value);
    }

    /* 值作为 SQL 字符串常量：单引号加倍，mysql 中反斜杠也加倍 */
    private String quote(Object obj) {
        // Doubling single quotes keeps the literal closed: it's becomes 'it''s'.
        String text = obj.toString().replace("'", "''");
        // Only an exact lowercase "mysql" type doubles backslashes, so a\b becomes 'a\\b' there
        // and stays 'a\b' elsewhere.
        if ("mysql".equals(getDbtype())) {
            text = text.replace("\\", "\\\\");
        }
        return StringUtil.build("'", text, "'");
    }

    @Override
    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    @Override
    public String getParam() {
        // Stores the fallback in param, so later reads of the field inside getSql and getJdbcSql
        // see the column name.
        if (StringUtil.isBlank(param)) {
            param = field;
        }
        return param;
    }

    public void setParam(String param) {
        this.param = param;
    }

    @Override
    public Object getValue() {
        return value;
    }

    private String getValueStr() {
        // Null-safe string form, used for the Postgres numeric mask and for the substitute IN/NOT
        // IN text.
        return Objects.isNull(value) ? null : value.toString();
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public Object getRealValue() {
        return realValue;
    }

    public void setRealValue(Object realValue) {
        this.realValue = realValue;
    }

    @Override
    public QueryOP getCompare() {
        return compare;
    }

    public void setCompare(QueryOP compare) {
        this.compare = compare;
    }

    /**
     * 特殊处理
     */
    private void special() {
        // Needs a DatabaseCommonConfig bean in the application context. This method rewrites
        // field, param and value in place, and it runs from the substitute-operator constructors
        // and again on every getSql call.
        final DatabaseCommonConfig databaseCommonConfig = AppUtil.getBean(DatabaseCommonConfig.class);

        // 特殊是否启用
        if (databaseCommonConfig.isSpecialEnable()) {
            final String special = databaseCommonConfig.getExpressionSpecial();
            final boolean specialException = databaseCommonConfig.isExpressionSpecialException();

            // 字段
            boolean has = ReUtil.contains(special, field);
            // The configured expression is used as a regex; a match throws only when the exception
            // flag is set, otherwise every match is deleted, and deletion also runs when nothing
            // matched.
            if (has && specialException) {
                throw new BaseException(StateEnum.ERROR_SQL_QUERY_NOT_ALLOWED_SPECIAL_CHARACTER.getCode(),
                        StateEnum.ERROR_SQL_QUERY_NOT_ALLOWED_SPECIAL_CHARACTER.getText(), new Object[0]);
            }
            if (logger.isDebugEnabled()) {
                logger.debug("查询条件字段自动过滤特殊字符==========>.");
                logger.debug("<========原字段{}.", field);
            }
            field = ReUtil.delAll(special, field);
            if (logger.isDebugEnabled()) {
                logger.debug("<========新字段{}.", field);
            }

            // key
            has = ReUtil.contains(special, param);
            // The same rule applies to param, which may still be unset here if no constructor or
            // setter supplied it.
            if (has && specialException) {
                throw new BaseException(StateEnum.ERROR_SQL_QUERY_NOT_ALLOWED_SPECIAL_CHARACTER.getCode(),
                        StateEnum.ERROR_SQL_QUERY_NOT_ALLOWED_SPECIAL_CHARACTER.getText(), new Object[0]);
            }
            if (logger.isDebugEnabled()) {
                logger.debug("查询条件Key自动过滤特殊字符==========>.");
                logger.debug("<========原Key{}.", param);
            }
            param = ReUtil.delAll(special, param);
            if (logger.isDebugEnabled()) {
                logger.debug("<========新Key{}.", param);
            }
        }

        // 字符串值特殊是否启用
        boolean specialValueEnable = databaseCommonConfig.isSpecialValueEnable();
        if (specialValueEnable) {
            final String special = databaseCommonConfig.getExpressionSpecial();
            final boolean specialException = databaseCommonConfig.isExpressionSpecialException();

            // 值
            if (value instanceof String && !isSqlValue()) {
                // Only plain string values of non-list operators are filtered; lists, arrays and
                // prebuilt IN text are left alone so the quotes they contain survive.
                boolean has = ReUtil.contains(special, value.toString());
                if (has && specialException) {
                    throw new BaseException(StateEnum.ERROR_SQL_QUERY_NOT_ALLOWED_SPECIAL_CHARACTER.getCode(),
                            StateEnum.ERROR_SQL_QUERY_NOT_ALLOWED_SPECIAL_CHARACTER.getText(), new Object[0]);
                }
                if (logger.isDebugEnabled()) {
                    logger.debug("查询条件自动过滤特殊字符==========>.");
                    logger.debug("<========原参数{}.", value.toString());
                }
                value = ReUtil.delAll(special, value.toString());
                if (logger.isDebugEnabled()) {
                    logger.debug("<========新参数{}.", value);
                }
            }
        }

        // 自动转义特殊字符是否启用
        boolean escapeEnable = databaseCommonConfig.isEscapeEnable();
        if (escapeEnable) {
            if (value instanceof String && !isSqlValue()) {
                // 自动转义特殊字符
                if (logger.isDebugEnabled()) {
                    logger.debug("查询条件自动转义特殊字符=========>.");
                    logger.debug("<==========原参数{}.", value);
                }

                // Escaping runs after the special-character deletion above, so it works on the
                // already filtered string.
                value = ReUtil.escape(value.toString());

                if (logger.isDebugEnabled()) {
                    logger.debug("<==========新参数{}.", value);
                }
            }
        }
    }

    public String getSql() {
        if (this.compare == null) {
            // The default is written back, so later getCompare calls also return EQUAL.
            this.compare = QueryOP.EQUAL;
        }

        // Filtering runs before the placeholder is built, so the field and param used below are
        // the filtered ones.
        special();

        String fieldParam;
        String jdbcType = "";
        // coltype selects a QueryOperation whose jdbcType suffix goes inside the placeholder; with
        // no match the suffix is empty and the placeholder is just #{param}.
        QueryOperation queryOperation = QueryOperation.ofNullable(coltype);
        if (BeanUtils.isNotEmpty(queryOperation)) {
            jdbcType = queryOperation.jdbcType();
        }
        if (StringUtil.isEmpty(param)) {
            fieldParam = "";
        } else if (param.indexOf(".") > -1) {
            // Only the text after the first dot is kept: "t.name" gives #{name}, and "a.b.c" gives
            // #{b.c}.
            fieldParam = StringUtil.build("#{", param.substring(param.indexOf(".") + 1), jdbcType, "}");
        } else {
            fieldParam = StringUtil.build("#{", param, jdbcType, "}");
        }

        StringBuilder sql = new StringBuilder(this.field);
        // 替代IN,替代NOTIN
        if (QueryOP.INSTEAD_IN.equals(this.compare) || QueryOP.INSTEAD_NOTIN.equals(this.compare)) {
            // 因为在parseValue方法中，已经对sql拼接完成，所以此处应该做剔除。
            sql.setLength(0);
        }
        //排除字段附加符号'^'
        if (sql.lastIndexOf("^") != -1) {
            // Cuts the column at its last caret: "NAME^2" becomes "NAME" and "A^B^C" becomes
            // "A^B".
            int lastIndex = sql.lastIndexOf("^");
            String tempSql = sql.substring(0, lastIndex);
            sql.setLength(0);
            sql.append(tempSql);
        }
        // 等于
        if (QueryOP.EQUAL.equals(this.compare)) {
            sql.append(" ").append(QueryOP.EQUAL.op()).append(" ").append(fieldParam);
        }
        // 小于
        else if (QueryOP.LESS.equals(this.compare)) {
            // Only the four range comparisons can wrap the placeholder in a Postgres to_number
            // cast.
            fieldParam = colIsNumComparePostgres(fieldParam, getValueStr(), getDbtype(), coltype);
            sql.append(" ").append(QueryOP.LESS.op()).append(" ").append(fieldParam);
        }
        // 小于等于
        else if (QueryOP.LESS_EQUAL.equals(this.compare)) {
            fieldParam = colIsNumComparePostgres(fieldParam, getValueStr(), getDbtype(), coltype);
            sql.append(" ").append(QueryOP.LESS_EQUAL.op()).append(" ").append(fieldParam);
        }
        // 大于
        else if (QueryOP.GREAT.equals(this.compare)) {
            fieldParam = colIsNumComparePostgres(fieldParam, getValueStr(), getDbtype(), coltype);
            sql.append(" ").append(QueryOP.GREAT.op()).append(" ").append(fieldParam);
        }
        // 大于等于
        else if (QueryOP.GREAT_EQUAL.equals(this.compare)) {
            fieldParam = colIsNumComparePostgres(fieldParam, getValueStr(), getDbtype(), coltype);
            sql.append(" ").append(QueryOP.GREAT_EQUAL.op()).append(" ").append(fieldParam);
        }
        // 不等于
        else if (QueryOP.NOT_EQUAL.equals(this.compare)) {
            sql.append(" ").append(QueryOP.NOT_EQUAL.op()).append(" ").append(fieldParam);
        }
        // 左像
        else if (QueryOP.LEFT_LIKE.equals(this.compare)) {
            sql.append(" ").append(QueryOP.LEFT_LIKE.op()).append(" ").append(fieldParam);
        }
        //  左不像
        else if (QueryOP.NOT_LEFT_LIKE.equals(this.compare)) {
            sql.append(" ").append(QueryOP.NOT_LEFT_LIKE.op()).append(" ").append(fieldParam);
        }
        // 右像
        else if (QueryOP.RIGHT_LIKE.equals(this.compare)) {
            sql.append(" ").append(QueryOP.RIGHT_LIKE.op()).append(" ").append(fieldParam);
        }
        // 右不像
        else if (QueryOP.NOT_RIGHT_LIKE.equals(this.compare)) {
            sql.append(" ").append(QueryOP.NOT_RIGHT_LIKE.op()).append(" ").append(fieldParam);
        }
        // 像
        else if (QueryOP.LIKE.equals(this.compare)) {
            sql.append(" ").append(QueryOP.LIKE.op()).append(" ").append(fieldParam);
        }
        // 不相像
        else if (QueryOP.NOTLIKE.equals(this.compare)) {
            sql.append(" ").append(QueryOP.NOTLIKE.op()).append(" ").append(fieldParam);
        }
        // 为空
        else if (QueryOP.IS_EMPTY.equals(this.compare)) {
            // The emptiness and null checks take no placeholder, so getJdbcSql leaves no '?' for
            // them.
            sql.append(" ").append(QueryOP.IS_EMPTY.op()).append(" ");
        } else if (QueryOP.NOTEMPTY.equals(this.compare)) {
            sql.append(" ").append(QueryOP.NOTEMPTY.op()).append(" ");
        } else if (QueryOP.IS_NULL.equals(this.compare)) {
            sql.append(" ").append(QueryOP.IS_NULL.op()).append(" ");
        } else if (QueryOP.NOTNULL.equals(this.compare)) {
            sql.append(" ").append(QueryOP.NOTNULL.op()).append(" ");
        }
        // IN,NOTIN, IN ('a','b')
        else if (QueryOP.IN.equals(this.compare)) {
            // IN and NOT IN append the prebuilt literal list directly, so these conditions have no
            // bound parameter.
            sql.append(" ").append(QueryOP.IN.op()).append(" ").append(this.value);
        } else if (QueryOP.NOTIN.equals(this.compare)) {
            sql.append(" ").append(QueryOP.NOTIN.op()).append(" ").append(this.value);
        }
        // 替代IN，替代NOTIN
        else if (QueryOP.INSTEAD_IN.equals(this.compare) || QueryOP.INSTEAD_NOTIN.equals(this.compare)) {
            // The builder was cleared above, because the prebuilt parenthesised chain already
            // contains the field in every term.
            sql.append(getValueStr());
        }
        // 区间
        else if (QueryOP.BETWEEN.equals(this.compare)) {
            // Range bounds are written inline as literals taken from a List value.
            sql.append(getBetweenSql(false));
        } else if (QueryOP.NOTBETWEEN.equals(this.compare)) {
            sql.append(getBetweenSql(true));
        } else {
            // Any operator not handled above falls back to equality with the placeholder.
            sql.append(" ").append(QueryOP.EQUAL.op()).append(" ").append(fieldParam);
        }

        return sql.toString();
    }

    @Override
    public String getJdbcSql() {
        // getSql runs first, so special() has already filtered param before the pattern below is
        // built from it.
        String sql = getSql();

        String fieldParam = null;
        String jdbcType = "";
        QueryOperation queryOperation = QueryOperation.ofNullable(coltype);
        if (BeanUtils.isNotEmpty(queryOperation)) {
            jdbcType = queryOperation.jdbcType();
        }
        // 参数占位符的正则表达式
        if (StringUtil.isEmpty(param)) {
            fieldParam = "";
        } else if (param.indexOf(".") > -1) {
            // Regex form of the same placeholder with #, { and } escaped; replaceAll turns each
            // occurrence into '?', even inside a cast, so "to_number(#{x},'99')" becomes
            // "to_number(?,'99')".
            fieldParam = StringUtil.build("\\#\\{", param.substring(param.indexOf(".") + 1), jdbcType, "\\}");
        } else {
            fieldParam = StringUtil.build("\\#\\{", param, jdbcType, "\\}");
        }

        // With no param there is nothing to replace, and the SQL from getSql is returned
        // unchanged.
        if (StringUtil.isNotBlank(fieldParam)) {
            sql = sql.replaceAll(fieldParam, "?");

            return sql;
        }

        return sql;
    }

    private String getBetweenSql(Boolean notBetween) {
        StringBuilder sqlBuilder = new StringBuilder();

        // 非区间
        if (notBetween) {
            // NOT BETWEEN is produced by putting "not" in front of the shared between text.
            sqlBuilder.append(" not ");
        }

        sqlBuilder.append(" between ");

        // Only a List value supplies bounds: element 0 is written first and " and " is inserted
        // before element 1; any other value leaves just the keyword.
        if (value instanceof List) {
            List<Object> objList = (List<Object>) value;
            for (int i = 0; i < objList.size(); i++) {
                Object obj = objList.get(i);

                if (i == 1) {
                    sqlBuilder.append(" and ");
                }

                if (obj instanceof Date) {
                    // Dates are formatted to second precision instead of going through quote.
                    String dateString = DateFormatUtil.format((Date) obj, "yyyy-MM-dd HH:mm:ss");

                    // Only an exact lowercase "oracle" type wraps the date in TO_DATE with a
                    // matching mask; other databases get the formatted text as a plain quoted
                    // literal.
                    if (!StringUtil.isBlank(getDbtype()) && getDbtype().equals("oracle")) {
                        sqlBuilder.append("TO_DATE('").append(dateString).append("',").append("'YYYY-MM-DD HH24:MI:SS'").append(")");
                    } else {
                        sqlBuilder.append("'").append(dateString).append("'");
                    }
                } else {
                    // Non-date bounds go through quote, so ["10","20"] gives " between '10' and
                    // '20' ".
                    sqlBuilder.append(quote(obj));
                }
            }
        }
        sqlBuilder.append(" ");

        return sqlBuilder.toString();
    }

    @Override
    public String toString() {
        return JacksonUtil.toJsonString(this);
    }

    private static String colIsNumComparePostgres(String col, String val, String dbtype, String coltype) {
        // The cast is used only when the type is exactly "postgres"; every other database keeps
        // the plain placeholder.
        if (StringUtil.isBlank(dbtype) || !dbtype.equals("postgres")) {
            return col;
        }
        // Applies only when coltype is set and is none of D, DL or DG.
        if (!StringUtil.isBlank(coltype) && (!"D".equals(coltype) && !"DL".equals(coltype) && !"DG".equals(coltype))) {
            StringBuilder numericFormat = new StringBuilder();
            String[] vals = new String[0];
            // The split keeps empty trailing parts, so "12." gives ["12",""] and the mask "99.";
            // with more dots only the first two parts count, so "1.2.3" gives "9.9".
            if (val.indexOf(".") != -1) {
                vals = val.split("\\.", -1);
            }
            if (vals.length > 0) {
                for (int i = 0; i < vals[0].length(); i++) {
                    numericFormat.append("9");
                }
                numericFormat.append(".");
                for (int i = 0; i < vals[1].length(); i++) {
                    numericFormat.append("9");
                }
            } else {
                for (int i = 0; i < val.length(); i++) {
                    numericFormat.append("9");
                }
            }
            // One 9 per character on each side of the dot: value "123.45" gives
            // to_number(#{x},'999.99'), and "42" gives '99'.
            return StringUtil.build("to_number(", col, ",'" , numericFormat.toString(), "')");
        } else {
            return col;
        }
    }
    
    public Object getOriginValue() {
        // For the list operators value holds quoted SQL text, so the caller's original input is
        // returned from realValue instead.
        if (isSqlValue()) {
            return realValue;
        }
        return this.value;
    }

    /* IN,NOTIN,替代IN,替代NOTIN 的 value 是拼接好的 SQL（其中的值已转义），不按参数值处理 */
    private boolean isSqlValue() {
        return QueryOP.IN.equals(this.compare) || QueryOP.NOTIN.equals(this.compare)
            || QueryOP.INSTEAD_IN.equals(this.compare) || QueryOP.INSTEAD_NOTIN.equals(this.compare);
    }
}
