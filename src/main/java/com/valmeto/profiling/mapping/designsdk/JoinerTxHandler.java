/*
 * Builds a joiner instance from a profiling Transformation. Sorted input and join type come from
 * properties, defaulting to sorted and full outer, and every port of each named group becomes a
 * master or detail output field. The paired LEFT_JOINS and RIGHT_JOINS lists become indexed join
 * conditions. A partition point is added when PARTITION_POINT_ENABLED@@@ is "true", and the
 * context is evaluated before the handle is returned.
 */
package com.valmeto.profiling.mapping.designsdk;

import com.valmeto.platform.edit.mapping.MappingEditor;
import com.valmeto.platform.edit.mapping.MappingHandle;
import com.valmeto.platform.edit.mapping.TxInstanceHandle;
import com.valmeto.platform.edit.mapping.instance.joiner.JoinerTxInstanceEditor;
import com.valmeto.platform.edit.mapping.instance.joiner.ModifyJoinerTxInstanceBuilder;
import com.valmeto.platform.edit.transformation.ScopeKind;
import com.valmeto.platform.edit.transformation.joiner.JoinType;
import com.valmeto.platform.editfw.editdomain.ContextHandle;
import com.valmeto.platform.editfw.editdomain.FailedCommandException;
import com.valmeto.platform.editfw.resource.ResourceHandle;
import com.valmeto.profiling.mapping.metadata.Group;
import com.valmeto.profiling.mapping.metadata.Port;
import com.valmeto.profiling.mapping.metadata.Transformation;

import java.util.List;

/**
 * JoinerTxHandler is the handler for joiner transformation,used in profiling
 */
public class JoinerTxHandler extends TransformationHandler

{
    @Override
    TxInstanceHandle createInstanceHandle(ContextHandle contextHandle, ResourceHandle fileHandle,
            MappingHandle mappingHandle, Transformation tx) throws FailedCommandException {

        // create the joiner transformation in the mapping flow.

        // define type flags.
        boolean sortedInput = true;
        // The opposite default to the aggregator: only the exact String "false" disables sorting,
        // while a missing or any other value keeps it sorted.
        if ((tx.getPropertyMap().get("SORTED_INPUT@@@") != null)
                && ("false".equals((String) tx.getPropertyMap().get("SORTED_INPUT@@@")))) {
            // If input is not pre-sorted, create an unsorted input joiner.
            sortedInput = false;
        }
        // Full outer join unless an inner join is requested.
        JoinType type = JoinType.fullOuter;
        // Read from JOIN_TYPE without the @@@ suffix; only exact "INNER" gives an inner join, so
        // "inner" or "LEFT" both stay full outer.
        if ((tx.getPropertyMap().get("JOIN_TYPE") != null)
                && ("INNER".equals((String) tx.getPropertyMap().get("JOIN_TYPE")))) {
            type = JoinType.inner;
        }

        // create joiner
        JoinerTxInstanceEditor joinerEditor = Initializer.getJoinerTxEditor();
        // The name uses the fixed prefix t_DP_Joiner plus nanoTime instead of the transformation
        // name.
        TxInstanceHandle joinerTxInstanceHandle =
                joinerEditor.createTxInstance(contextHandle, mappingHandle, "t_DP_Joiner" + System.nanoTime())
                        .joinType(type).scope(ScopeKind.all).sorted(sortedInput).queue();

        // create fields and add to transformation.
        for (Group joinerGroup : tx.getGroups()) {
            // Groups with a null name are skipped along with all their ports.
            if (null == joinerGroup.getName()) {
                continue;
            }
            List<Port> allColumns = joinerGroup.getAllPorts();
            for (Port col : allColumns) {
                // Every field is marked as output, whether it lands on the master or the detail
                // side.
                if (col.isMaster()) {
                    Initializer.getJoinerTxEditor()
                            .createMasterField(contextHandle, joinerTxInstanceHandle, col.getName(),
                                    DATATYPE2PLATFORMTYPE.get(col.getDatatype()))
                            .precision(col.getPrecision()).scale(col.getScale()).output(true).queue();
                } else {
                    Initializer.getJoinerTxEditor()
                            .createDetailField(contextHandle, joinerTxInstanceHandle, col.getName(),
                                    DATATYPE2PLATFORMTYPE.get(col.getDatatype()))
                            .precision(col.getPrecision()).scale(col.getScale()).output(true).queue();
                }
            }
        }

        // add join conditions.
        ModifyJoinerTxInstanceBuilder joinerInstanceBuilder =
                joinerEditor.modifyTxInstance(contextHandle, joinerTxInstanceHandle);
        // Both values must be present and hold List<String>; a missing LEFT_JOINS fails at size()
        // below.
        List<String> leftJoins = (List<String>) tx.getPropertyMap().get("LEFT_JOINS");
        List<String> rightJoins = (List<String>) tx.getPropertyMap().get("RIGHT_JOINS");

        StringBuilder joinCondition = new StringBuilder();

        for (int i = 0; i < leftJoins.size(); i++) {
            joinCondition.append(leftJoins.get(i)).append("=").append(rightJoins.get(i));
            if (i != (leftJoins.size() - 1)) {
                joinCondition.append(" AND ");
            }
        }
        // Pairs are matched by position: LEFT_JOINS [a, b] and RIGHT_JOINS [x, y] add conditions
        // (a, x, 0) and (b, y, 1). RIGHT_JOINS needs at least as many entries as LEFT_JOINS, and
        // extra right entries are ignored.
        for (int i = 0; i < leftJoins.size(); i++) {
            joinerInstanceBuilder.addJoinCondition(leftJoins.get(i), rightJoins.get(i), i);
        }

        // Queued after the loop, once every condition has been added to the builder.
        joinerInstanceBuilder.queue();
        MappingEditor mappingEditor = Initializer.getMappingEditor();
        if ((tx.getPropertyMap().get("PARTITION_POINT_ENABLED@@@") != null)
                && ("true".equals((String) tx.getPropertyMap().get("PARTITION_POINT_ENABLED@@@")))) {
            mappingEditor.addDetailedPartitionPoint(contextHandle, mappingHandle, joinerTxInstanceHandle, 1).queue();
        }
        // Runs after the joiner, its fields, conditions and any partition point are queued.
        Initializer.getDomainManager().evaluate(contextHandle);
        return joinerTxInstanceHandle;
    }

}
