// Stand-in for the pushdown of a filter into a relational read: a filter made only of the read's fields,
// literals, comparisons, logical operators, arithmetic and null tests is written as SQL into the read's filter
// condition; any other filter is refused and stays in the mapping.
package com.valmeto.sdk.dtm.optimizer;

import com.valmeto.metadata.common.mapping.Instance;
import com.valmeto.metadata.common.typesystem.DataType;
import com.valmeto.metadata.relational.datasourceoperation.ReadRelationalDataSourceOperation;
import com.valmeto.metadata.relational.datasourceoperation.RelationalField;
import com.valmeto.platform.sdk.expression.IExpressionImpl;
import com.valmeto.platform.sdk.expression.INodeMetadata;
import com.valmeto.platform.sdk.expression.IVisitor;
import com.valmeto.platform.sdk.expression.NodeType;
import com.valmeto.platform.sdk.expression.TraversalOrder;
import com.valmeto.platform.utils.mappingspecconverter.expression.ConfigurableOperandParserContext;
import com.valmeto.sdk.dtm.OptimizerCtx;
import com.valmeto.sdk.expression.InfaExpression;
import com.valmeto.sdk.util.ResultAndMessage;

import java.util.EnumSet;
import java.util.Set;

public class FilterPushdownOptimizable {
    private static final Set<NodeType> PUSHABLE = EnumSet.of(NodeType.Port, NodeType.Literal, NodeType.Comparison,
            NodeType.Logical, NodeType.Not, NodeType.Arithmetic, NodeType.IsNull);

    private final Instance instance;
    private final OptimizerCtx context;

    public FilterPushdownOptimizable(Instance instance, OptimizerCtx context) {
        this.instance = instance;
        this.context = context;
    }

    public OptimizerCtx getContext() {
        return context;
    }

    public ResultAndMessage pushFilter(InfaExpression filter) {
        Object dso = instance.getTransformation().getSettings().get("dataSourceOperation");
        if (!(dso instanceof ReadRelationalDataSourceOperation)) {
            return new ResultAndMessage(false, "Only a relational read takes a filter");
        }
        ReadRelationalDataSourceOperation read = (ReadRelationalDataSourceOperation) dso;
        ConfigurableOperandParserContext operands = new ConfigurableOperandParserContext();
        for (RelationalField field : read.getRelationalFields()) {
            operands.addOperand(field.getFeature().getName(), (DataType) field.getFeature().getType(), field.getFeature().getPrecision());
        }
        operands.finishInit();
        IExpressionImpl parser = new IExpressionImpl(operands);
        try {
            String unpushable = (String) parser.visit(filter.getExpression(), new UnpushableNode(), TraversalOrder.PRE_ORDER, false);
            if (unpushable != null) return new ResultAndMessage(false, unpushable + " cannot be written as SQL");
        } catch (IllegalArgumentException e) {
            return new ResultAndMessage(false, e.getMessage());
        } finally {
            parser.dispose();
        }
        read.setFilterCondition(toSql(filter.getExpression(), read));
        return new ResultAndMessage(true, null);
    }

    /** fields become their columns, != becomes <> and ISNULL(x) becomes x IS NULL; string literals are kept */
    private static String toSql(String expression, ReadRelationalDataSourceOperation read) {
        StringBuilder sql = new StringBuilder();
        String[] parts = expression.split("'", -1);
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i];
            if (i % 2 == 0) {
                for (RelationalField field : read.getRelationalFields()) {
                    part = part.replaceAll("\\b" + field.getFeature().getName() + "\\b", field.getColumn().getName());
                }
                part = part.replace("!=", "<>").replaceAll("(?i)ISNULL\\s*\\(\\s*(\\w+)\\s*\\)", "$1 IS NULL");
            }
            sql.append(i > 0 ? "'" : "").append(part);
        }
        return sql.toString();
    }

    /** gives the token of the first node that has no SQL form, or null */
    private static final class UnpushableNode implements IVisitor<String> {
        private String unpushable;

        public String getResult() {
            return unpushable;
        }

        public boolean init(String expressionString) {
            unpushable = null;
            return true;
        }

        public boolean visitNode(INodeMetadata metadata) {
            if (PUSHABLE.contains(metadata.getType())) return true;
            unpushable = metadata.getNodeToken();
            return false;
        }
    }
}
