/*
 * Wraps the mapplet stored in the MAPPLET property in a semantic mapplet transformation and adds
 * it to the mapping. The mapplet's input and output transformations are mirrored as fields on the
 * wrapper's first mapplet interface. Each inner input field becomes an input-only field and each
 * inner output field an output-only field, and every field is tied back to the inner field it
 * mirrors. Interface cardinalities are added to every inner input transformation and to the
 * wrapper itself. When ports are linked, getFieldPair resolves a port by name to a field on the
 * wrapper's first data interface.
 */
package com.valmeto.profiling.mapping.semantic;

import com.valmeto.metadata.common.mapping.Mapping;
import com.valmeto.metadata.common.mapping.mapplet.MappletInputField;
import com.valmeto.metadata.common.mapping.mapplet.MappletInputInterface;
import com.valmeto.metadata.common.mapping.mapplet.MappletInputTx;
import com.valmeto.metadata.common.mapping.mapplet.MappletInterface;
import com.valmeto.metadata.common.mapping.mapplet.MappletInterfaceCardinality;
import com.valmeto.metadata.common.mapping.mapplet.MappletOutputField;
import com.valmeto.metadata.common.mapping.mapplet.MappletOutputInterface;
import com.valmeto.metadata.common.mapping.mapplet.MappletOutputTx;
import com.valmeto.metadata.common.transformation.AbstractTransformation;
import com.valmeto.products.semanticlayer.field.impl.SemanticMappletFieldImpl;
import com.valmeto.products.semanticlayer.interfaces.SemanticInstance;
import com.valmeto.products.semanticlayer.interfaces.SemanticMapping;
import com.valmeto.products.semanticlayer.interfaces.SemanticMappletField;
import com.valmeto.products.semanticlayer.interfaces.SemanticMappletTx;
import com.valmeto.products.semanticlayer.interfaces.SemanticTransformation;
import com.valmeto.products.semanticlayer.interfaces.SemanticTransformationField;
import com.valmeto.products.semanticlayer.transformation.impl.SemanticMappletTxImpl;
import com.valmeto.profiling.mapping.metadata.Port;
import com.valmeto.profiling.mapping.metadata.Transformation;

import java.util.List;

/**
 * Converts the mapplet transformation.
 */
public class MappletTxHandler extends TransformationHandler
{

    @Override
    SemanticInstance createInstanceHandle(SemanticMapping mapping, Transformation transformation)
    {
        Mapping sourceMapplet = null;
        // A missing property yields null, and the assertion catches that only when assertions are
        // enabled.
        sourceMapplet = (Mapping) transformation.getPropertyMap().get("MAPPLET");
        assert sourceMapplet != null;

        SemanticMappletTxImpl newMappletTx = new SemanticMappletTxImpl(transformation.getName());
        newMappletTx.setMapplet(sourceMapplet);
        // The instance is added to the mapping before its fields exist; the loop below adds fields
        // to the same transformation object afterwards.
        SemanticInstance semanticMappletInstance = mapping.addTransformation(newMappletTx);

        MappletInterfaceCardinality mappletCharCardinality = (MappletInterfaceCardinality) MappletInterfaceCardinality.ICLASS.create();

        List<AbstractTransformation> listOfTx = sourceMapplet.getTransformations();

        for (AbstractTransformation tx : listOfTx)
        {
            if (tx instanceof MappletInputTx)
            {
                MappletInputTx inTx = (MappletInputTx) tx;
                // Only the first input interface of each mapplet input transformation is read, so
                // fields on any further interfaces are not mirrored.
                List<MappletInputField> innerInputFields = ((MappletInputInterface)inTx.getInputInterfaces().get(0)).getInputFields();

                mappletCharCardinality.getDataInterfaces().add(inTx.getInputInterfaces().get(0));
                // Each inner input transformation gets its own cardinality holding just its first
                // input interface.
                MappletInterfaceCardinality inputChar = (MappletInterfaceCardinality) MappletInterfaceCardinality.ICLASS.create();
                inputChar.getDataInterfaces().add(inTx.getInputInterfaces().get(0));
                inTx.getInterfaceCardinalities().add(inputChar);

                for (MappletInputField innerInputField : innerInputFields)
                {
                    // Fields are appended in the order the mapplet lists its transformations, so
                    // input and output fields can be interleaved on the wrapper's interface.
                    SemanticMappletFieldImpl mappletInputFieldToAdd = new SemanticMappletFieldImpl(innerInputField.getName(), innerInputField.getType(), innerInputField.getPrecision(), innerInputField.getScale(), true, false);
                    mappletInputFieldToAdd.setMappletField(innerInputField);
                    ((MappletInterface)newMappletTx.getMappletInterfaces().get(0)).getTxFields().add(mappletInputFieldToAdd);
                }
            }
            else if (tx instanceof MappletOutputTx)
            {
                MappletOutputTx outTx = (MappletOutputTx) tx;
                List<MappletOutputField> outputFields = ((MappletOutputInterface)outTx.getOutputInterfaces().get(0)).getOutputFields();

                mappletCharCardinality.getDataInterfaces().add(outTx.getOutputInterfaces().get(0));

                for (MappletOutputField outputField : outputFields)
                {
                    // Output fields are output-only. Each one also marks the wrapper's first
                    // mapplet interface as not an input, so a mapplet with at least one output
                    // field leaves that interface marked non-input.
                    SemanticMappletField mappletOutputFieldToAdd = new SemanticMappletFieldImpl(outputField.getName(),
                            outputField.getType(),
                            outputField.getPrecision(),
                            outputField.getScale(),
                            false,
                            true);
                    mappletOutputFieldToAdd.setMappletField(outputField);
                    ((MappletInterface)newMappletTx.getMappletInterfaces().get(0)).getTxFields().add(mappletOutputFieldToAdd);
                    ((MappletInterface)newMappletTx.getMappletInterfaces().get(0)).setInput(false);
                }
            }
        }

        // The wrapper's own cardinality holds only its first mapplet interface.
        MappletInterfaceCardinality justMappletChar = (MappletInterfaceCardinality) MappletInterfaceCardinality.ICLASS.create();
        justMappletChar.getDataInterfaces().add(newMappletTx.getMappletInterfaces().get(0));
        newMappletTx.getInterfaceCardinalities().add(justMappletChar);

        return semanticMappletInstance;
    }

    @Override
    FieldPair getFieldPair(SemanticTransformation tx, Port port, boolean isSrc)
    {
        // The search covers only the first data interface and ignores isSrc. The first field whose
        // name matches wins, so if an input field and an output field share a name, the one added
        // earlier is returned.
        assert tx instanceof SemanticMappletTx;
        SemanticMappletTx mappletTx = (SemanticMappletTx) tx;

        for (SemanticTransformationField field : mappletTx.getAllSemanticTransformationDataInterfaces().get(0).getAllSemanticFields())
        {
            if (field.getName().equals(port.getName()))
            {
                return new FieldPair(field, null);
            }
        }
        // With no name match, null is returned instead of a pair; MappingConverter.link calls
        // getField on the result, so an unmatched port name makes linking throw.
        return null;
    }

}
