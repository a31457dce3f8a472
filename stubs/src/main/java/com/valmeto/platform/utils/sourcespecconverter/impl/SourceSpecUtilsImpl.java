// Stand-in for the platform's source spec utilities: the signature of a source spec, read from the table,
// data source operation, mapplet or data object it reads, and from its derived field sets.
package com.valmeto.platform.utils.sourcespecconverter.impl;

import com.valmeto.metadata.common.datasourceoperation.DataSourceOperation;
import com.valmeto.metadata.common.mapping.Mapping;
import com.valmeto.metadata.common.mapping.mapplet.MappletOutputTx;
import com.valmeto.metadata.common.sourcespec.BoundExpression;
import com.valmeto.metadata.common.sourcespec.DerivedFieldSet;
import com.valmeto.metadata.common.sourcespec.ExpressionSet;
import com.valmeto.metadata.common.sourcespec.RuleBinding;
import com.valmeto.metadata.common.sourcespec.RuleOutput;
import com.valmeto.metadata.common.sourcespec.SourceSpec;
import com.valmeto.metadata.common.sourcespec.dataobject.CDOSourceSpec;
import com.valmeto.metadata.common.sourcespec.datasourceoperation.DSOSourceSpec;
import com.valmeto.metadata.common.sourcespec.mapplet.MappletSourceSpec;
import com.valmeto.metadata.common.transformation.AbstractTransformation;
import com.valmeto.metadata.common.transformation.TransformationDataInterface;
import com.valmeto.metadata.common.transformation.TransformationField;
import com.valmeto.metadata.common.types.Type;
import com.valmeto.metadata.common.typesystem.DataType;
import com.valmeto.metadata.common.typesystem.directmaps.util.DirectMapUtils;
import com.valmeto.metadata.common.typesystem.typelibrary.ComplexType;
import com.valmeto.metadata.common.typesystem.typelibrary.StructuralFeature;
import com.valmeto.metadata.relational.datarecord.Column;
import com.valmeto.metadata.relational.datasourceoperation.RelationalDataSourceOperation;
import com.valmeto.metadata.relational.datasourceoperation.RelationalField;
import com.valmeto.metadata.relational.sourcespec.TableSourceSpec;
import com.valmeto.metadata.seed.platform.Platform;
import com.valmeto.platform.sdk.expression.IExpression;
import com.valmeto.platform.sdk.expression.IExpressionImpl;
import com.valmeto.platform.sdk.expression.TraversalOrder;
import com.valmeto.platform.utils.mappingspecconverter.expression.ConfigurableOperandParserContext;
import com.valmeto.platform.utils.mappingspecconverter.expression.FindOperandsVisitor;
import com.valmeto.platform.utils.sourcespecconverter.SourceSpecSignature;
import com.valmeto.platform.utils.sourcespecconverter.SourceSpecSignature.FieldProcessor;
import com.valmeto.platform.utils.sourcespecconverter.SourceSpecSignature.ProcessorInputBinding;
import com.valmeto.platform.utils.sourcespecconverter.SourceSpecSignature.ProcessorOutputField;
import com.valmeto.platform.utils.sourcespecconverter.SourceSpecSignature.SourceOutputField;
import com.valmeto.platform.utils.sourcespecconverter.SourceSpecUtils;

import java.util.Set;

public class SourceSpecUtilsImpl implements SourceSpecUtils {

    public SourceSpecSignature extractSignature(SourceSpec sourceSpec) {
        SourceSpecSignature signature = new SourceSpecSignature();
        Set<SourceOutputField> fields = signature.getSourceOutputFields();
        if (sourceSpec instanceof TableSourceSpec) {
            for (Column column : ((TableSourceSpec) sourceSpec).getSourceTable().getColumns()) {
                fields.add(new SourceOutputField(column.getName(), column.getName(), platformType(column.getType()),
                        column.getPrecision(), column.getScale()));
            }
        } else if (sourceSpec instanceof DSOSourceSpec) {
            DataSourceOperation dso = ((DSOSourceSpec) sourceSpec).getSourceDso();
            if (dso instanceof RelationalDataSourceOperation) {
                for (RelationalField field : ((RelationalDataSourceOperation) dso).getRelationalFields()) {
                    fields.add(outputField(field.getFeature(), field.getColumn().getName()));
                }
            } else {
                addFeatures(fields, (ComplexType) dso.getOwnedCapabilityTypes().get(0));
            }
        } else if (sourceSpec instanceof MappletSourceSpec) {
            addMappletOutputs(fields, ((MappletSourceSpec) sourceSpec).getSourceMapplet());
        } else if (sourceSpec instanceof CDOSourceSpec) {
            addFeatures(fields, ((CDOSourceSpec) sourceSpec).getSourceCdo().getDataObject().getDataObjectType());
        }
        for (DerivedFieldSet fieldSet : sourceSpec.getDerivedFieldSets()) {
            signature.getDerivedFieldSets().add(processor(signature, fieldSet));
        }
        return signature;
    }

    private static void addFeatures(Set<SourceOutputField> fields, ComplexType type) {
        for (StructuralFeature feature : type.getFeatures()) {
            fields.add(outputField(feature, feature.getName()));
        }
    }

    /** the fields going into the output transformations of the mapplet */
    private static void addMappletOutputs(Set<SourceOutputField> fields, Mapping mapplet) {
        for (AbstractTransformation tx : mapplet.getTransformations()) {
            if (!(tx instanceof MappletOutputTx)) continue;
            for (TransformationDataInterface dataInterface : tx.getTxInterfaces()) {
                for (TransformationField field : dataInterface.getTxFields()) {
                    fields.add(new SourceOutputField(field.getName(), field.getName(), platformType(field.getType()),
                            field.getPrecision(), field.getScale()));
                }
            }
        }
    }

    private static SourceOutputField outputField(StructuralFeature feature, String physicalName) {
        return new SourceOutputField(feature.getName(), physicalName, platformType(feature.getType()),
                feature.getPrecision(), feature.getScale());
    }

    private static DataType platformType(Type type) {
        DataType dataType = (DataType) type;
        return DirectMapUtils.INSTANCE.findBestDataType(dataType.getTypeSystem(), dataType, Platform.typesystem);
    }

    /**
     * An expression set reads the source fields its expressions name; a rule reads the source fields its
     * inputs are bound to.
     */
    private static FieldProcessor processor(SourceSpecSignature signature, DerivedFieldSet fieldSet) {
        FieldProcessor processor = new FieldProcessor();
        if (fieldSet instanceof ExpressionSet) {
            ConfigurableOperandParserContext context = new ConfigurableOperandParserContext();
            for (SourceOutputField field : signature.getSourceOutputFields()) {
                context.addOperand(field.getName(), field.getType(), field.getPrecision());
            }
            context.finishInit();
            for (BoundExpression expression : ((ExpressionSet) fieldSet).getExpressions()) {
                IExpression parser = new IExpressionImpl(context);
                try {
                    @SuppressWarnings("unchecked")
                    Set<String> operands = (Set<String>) parser.visit(expression.getExpression(), new FindOperandsVisitor(),
                            TraversalOrder.PRE_ORDER, false);
                    for (String operand : operands) bind(processor, signature.getSourceOutputField(operand));
                } finally {
                    parser.dispose();
                }
                processor.getOutputFields().add(new ProcessorOutputField(expression.getName(), expression.getType(),
                        expression.getPrecision(), expression.getScale()));
            }
        } else if (fieldSet instanceof RuleBinding) {
            for (String sourceField : ((RuleBinding) fieldSet).getInputBindings().values()) {
                bind(processor, signature.getSourceOutputField(sourceField));
            }
            for (RuleOutput output : ((RuleBinding) fieldSet).getRuleOutputs()) {
                processor.getOutputFields().add(new ProcessorOutputField(output.getName(), output.getType(),
                        output.getPrecision(), output.getScale()));
            }
        }
        return processor;
    }

    private static void bind(FieldProcessor processor, SourceOutputField field) {
        if (field == null) throw new IllegalArgumentException("A derived field set reads a field the source does not give");
        for (ProcessorInputBinding binding : processor.getInputBindings()) {
            if (binding.getOutputField() == field) return;
        }
        processor.getInputBindings().add(new ProcessorInputBinding(field));
    }
}
