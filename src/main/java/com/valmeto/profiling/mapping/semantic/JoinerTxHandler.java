/*
 * Converts a joiner into a semantic joiner transformation fixed to a full outer join over sorted
 * master and detail inputs. The join condition is built from the LEFT_JOINS and RIGHT_JOINS
 * property lists. createInstanceHandle places each port on the master or detail side according to
 * its master flag. During port linking, getFieldPair relies on that placement and on port order to
 * find the matching field by position.
 */
package com.valmeto.profiling.mapping.semantic;

import com.valmeto.metadata.common.transformation.TransformationScope;
import com.valmeto.metadata.common.transformation.joiner.JoinTypeKind;
import com.valmeto.products.semanticlayer.field.impl.SemanticJoinerFieldImpl;
import com.valmeto.products.semanticlayer.interfaces.SemanticInstance;
import com.valmeto.products.semanticlayer.interfaces.SemanticJoinerField;
import com.valmeto.products.semanticlayer.interfaces.SemanticJoinerTx;
import com.valmeto.products.semanticlayer.interfaces.SemanticMapping;
import com.valmeto.products.semanticlayer.interfaces.SemanticTransformation;
import com.valmeto.products.semanticlayer.transformation.impl.SemanticJoinerTxImpl;
import com.valmeto.profiling.mapping.metadata.Group;
import com.valmeto.profiling.mapping.metadata.Port;
import com.valmeto.profiling.mapping.metadata.Transformation;

import java.util.List;

/**
 * Converts the joiner transformation.
 */
public class JoinerTxHandler extends TransformationHandler
{

    @Override
    SemanticInstance createInstanceHandle(SemanticMapping mapping, Transformation tx)
    {
        SemanticJoinerTx joinerTx = new SemanticJoinerTxImpl(tx.getName());
        joinerTx.setCacheDir("$PMCacheDir");

        joinerTx.setJoinType(JoinTypeKind.fullOuterJoin);

        @SuppressWarnings("unchecked")
        List<String> leftJoins = (List<String>) tx.getPropertyMap().get("LEFT_JOINS");
        @SuppressWarnings("unchecked")
        List<String> rightJoins = (List<String>) tx.getPropertyMap().get("RIGHT_JOINS");
        StringBuilder joinCondition = new StringBuilder();

        // Pairs are matched by index, so rightJoins must have at least as many entries as
        // leftJoins. Left [a, b] and right [x, y] give "a=x AND b=y", and an empty left list gives
        // an empty condition.
        for (int i = 0; i < leftJoins.size(); i++)
        {
            joinCondition.append(leftJoins.get(i)).append("=").append(rightJoins.get(i));

            if (!(i == leftJoins.size() - 1))
            {
                joinCondition.append(" AND ");
            }
        }

        for (Group joinerGroup : tx.getGroups())
        {

            // Groups without a name are skipped, so their ports get no joiner fields.
            if (null != joinerGroup.getName())
            {
                List<Port> allColumns = joinerGroup.getAllPorts();

                for (Port col : allColumns)
                {
                    // The boolean passed to addField follows the port's master flag, which is the
                    // same flag getFieldPair later uses to choose an interface.
                    if (col.isMaster())
                    {
                        SemanticJoinerField field = new SemanticJoinerFieldImpl(col.getName(), col.getDatatype(), col.getPrecision(), col.getScale());
                        joinerTx.addField(field, true);
                    }
                    else
                    {
                        SemanticJoinerField field = new SemanticJoinerFieldImpl(col.getName(), col.getDatatype(), col.getPrecision(), col.getScale());
                        joinerTx.addField(field, false);
                    }
                }
            }
        }

        joinerTx.setJoinCondition(joinCondition.toString());

        // Both inputs are declared as already sorted; nothing here sorts them.
        joinerTx.setDetailDataSorted(true);
        joinerTx.setMasterDataSorted(true);

        joinerTx.setScope(TransformationScope.allInput);

        SemanticInstance joinerInst = mapping.addTransformation(joinerTx);

        return joinerInst;
    }

    @Override
    FieldPair getFieldPair(SemanticTransformation tx, Port col, boolean isSrc)
    {
        // The port's position within its own group is used as the field index, so each semantic
        // interface must list its fields in the same order as the group's ports.
        int colIndex = col.getParent().getAllPorts().indexOf(col);

        // Link targets resolve to interface 2 for master ports and interface 1 for detail ports,
        // while link sources always resolve to interface 0. No feature is returned in any of these
        // cases.
        if (!isSrc)
        {
            if (col.isMaster())
            {
                return new FieldPair(tx.getAllSemanticTransformationDataInterfaces().get(2).getAllSemanticFields().get(colIndex),
                                     null);
            }
            else
            {
                return new FieldPair(tx.getAllSemanticTransformationDataInterfaces().get(1).getAllSemanticFields().get(colIndex),
                                     null);
            }

        }
        return new FieldPair(tx.getAllSemanticTransformationDataInterfaces().get(0).getAllSemanticFields().get(colIndex),
                             null);
    }

}
