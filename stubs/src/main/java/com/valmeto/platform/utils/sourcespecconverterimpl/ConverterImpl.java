// Stand-in for the platform's source spec converter: builds a mapplet with a read of the source (or a mapplet input
// in its place), an expression for each expression set, a mapplet instance for each rule, an optional filter and
// an output transformation holding the required fields, all linked by field name.
package com.valmeto.platform.utils.sourcespecconverterimpl;

import com.valmeto.metadata.common.mapping.Instance;
import com.valmeto.metadata.common.mapping.Mapping;
import com.valmeto.metadata.common.mapping.mapplet.MappletInputField;
import com.valmeto.metadata.common.mapping.mapplet.MappletInputInterface;
import com.valmeto.metadata.common.mapping.mapplet.MappletInputTx;
import com.valmeto.metadata.common.mapping.mapplet.MappletOutputField;
import com.valmeto.metadata.common.mapping.mapplet.MappletOutputInterface;
import com.valmeto.metadata.common.mapping.mapplet.MappletOutputTx;
import com.valmeto.metadata.common.sourcespec.BoundExpression;
import com.valmeto.metadata.common.sourcespec.DerivedFieldSet;
import com.valmeto.metadata.common.sourcespec.ExpressionSet;
import com.valmeto.metadata.common.sourcespec.RuleBinding;
import com.valmeto.metadata.common.sourcespec.SourceSpec;
import com.valmeto.metadata.common.sourcespec.dataobject.CDOSourceSpec;
import com.valmeto.metadata.common.sourcespec.datasourceoperation.DSOSourceSpec;
import com.valmeto.metadata.common.sourcespec.mapplet.MappletSourceSpec;
import com.valmeto.metadata.common.transformation.AbstractTransformation;
import com.valmeto.metadata.common.transformation.TransformationDataInterface;
import com.valmeto.metadata.common.transformation.TransformationField;
import com.valmeto.metadata.common.transformation.TransformationOfKind;
import com.valmeto.metadata.common.transformation.expression.ExpressionTx;
import com.valmeto.metadata.relational.sourcespec.TableSourceSpec;
import com.valmeto.platform.utils.sourcespecconverter.Converter;
import com.valmeto.platform.utils.sourcespecconverter.SourceSpecConverterException;
import com.valmeto.platform.utils.sourcespecconverter.SourceSpecSignature;
import com.valmeto.platform.utils.sourcespecconverter.SourceSpecSignature.FieldProcessor;
import com.valmeto.platform.utils.sourcespecconverter.SourceSpecSignature.ProcessorInputBinding;
import com.valmeto.platform.utils.sourcespecconverter.SourceSpecSignature.ProcessorOutputField;
import com.valmeto.platform.utils.sourcespecconverter.SourceSpecSignature.SourceOutputField;
import com.valmeto.platform.utils.sourcespecconverter.SourceSpecUtils;
import com.valmeto.profiling.common.util.ProfileCommonUtility;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class ConverterImpl implements Converter {
    private final SourceSpecUtils specUtils;

    public ConverterImpl(SourceSpecUtils specUtils) {
        this.specUtils = specUtils;
    }

    public ConvertSpecBuilder convertSpec(SourceSpec sourceSpec) {
        return new Builder(sourceSpec);
    }

    private final class Builder extends ConvertSpecBuilder {
        private final SourceSpec spec;
        /** the instance and field giving each field name */
        private final Map<String, Instance> producers = new LinkedHashMap<String, Instance>();
        private Mapping mapplet;

        Builder(SourceSpec spec) {
            this.spec = spec;
        }

        public Mapping convert() throws com.valmeto.core.exception.IllegalArgumentException, SourceSpecConverterException {
            if (requiredOutputs != null && requiredOutputs.isEmpty()) {
                throw new com.valmeto.core.exception.IllegalArgumentException("No output asked of " + mappletName);
            }
            SourceSpecSignature signature = specUtils.extractSignature(spec);
            mapplet = new Mapping(mappletName);
            Instance source;
            TransformationDataInterface sourceOut;
            if (replaceSource) {
                source = place(new MappletInputTx("Input"));
                sourceOut = new MappletInputInterface("Input");
                source.getTransformation().getTxInterfaces().add(sourceOut);
            } else {
                source = place(new TransformationOfKind(spec instanceof MappletSourceSpec ? "Mapplet" : "Source", "Read"));
                describeSource(source.getTransformation());
                sourceOut = group(source, null, false, true);
            }
            for (SourceOutputField field : signature.getSourceOutputFields()) {
                sourceOut.getTxFields().add(replaceSource ? new MappletInputField(field.getName(), field.getType(), field.getPrecision(), field.getScale())
                        : new TransformationField(field.getName(), field.getType(), field.getPrecision(), field.getScale(), false, true));
                producers.put(field.getName(), source);
            }
            Iterator<DerivedFieldSet> sets = spec.getDerivedFieldSets().iterator();
            for (FieldProcessor processor : signature.getDerivedFieldSets()) {
                derive(sets.next(), processor);
            }
            Set<String> outputs = requiredOutputs != null ? requiredOutputs : new LinkedHashSet<String>(producers.keySet());
            for (String name : outputs) {
                if (!producers.containsKey(name)) throw new SourceSpecConverterException("The source gives no field " + name);
            }
            if (filterCondition != null) {
                Instance filter = place(new TransformationOfKind("Filter", "Filter"));
                filter.getTransformation().getSettings().put("condition", filterCondition);
                TransformationDataInterface filterGroup = group(filter, null, true, true);
                for (String name : producers.keySet()) {
                    filterGroup.getTxFields().add(copy(field(name), true, true));
                    mapplet.addLink(producers.get(name), name, filter, name);
                }
                for (String name : producers.keySet()) producers.put(name, filter);
            }
            MappletOutputTx outputTx = new MappletOutputTx("Output");
            Instance output = place(outputTx);
            MappletOutputInterface outputGroup = new MappletOutputInterface("Output");
            outputTx.getOutputInterfaces().add(outputGroup);
            for (String name : outputs) {
                TransformationField from = field(name);
                outputGroup.getTxFields().add(new MappletOutputField(name, from.getType(), from.getPrecision(), from.getScale()));
                mapplet.addLink(producers.get(name), name, output, name);
            }
            return mapplet;
        }

        private void describeSource(AbstractTransformation source) {
            if (spec instanceof TableSourceSpec) {
                source.getSettings().put("dataSourceOperation", ProfileCommonUtility.createDSOForTableSourceSpec((TableSourceSpec) spec));
            } else if (spec instanceof DSOSourceSpec) {
                source.getSettings().put("dataSourceOperation", ((DSOSourceSpec) spec).getSourceDso());
            } else if (spec instanceof MappletSourceSpec) {
                source.getSettings().put("mapplet", ((MappletSourceSpec) spec).getSourceMapplet().getName());
            } else if (spec instanceof CDOSourceSpec) {
                source.getSettings().put("dataObject", ((CDOSourceSpec) spec).getSourceCdo().getName());
            }
            if (filterSql != null) source.getSettings().put("filterSql", filterSql);
        }

        /** an expression transformation or a rule mapplet instance reading the bound source fields */
        private void derive(DerivedFieldSet set, FieldProcessor processor) {
            boolean expression = set instanceof ExpressionSet;
            Instance instance = place(expression ? new ExpressionTx(set.getName()) : new TransformationOfKind("Mapplet", set.getName()));
            TransformationDataInterface inputs = group(instance, null, true, expression);
            TransformationDataInterface outputs = expression ? inputs : group(instance, "Output", false, true);
            if (!expression) instance.getTransformation().getSettings().put("mapplet", ((RuleBinding) set).getRuleMapplet().getName());
            Map<String, String> inputNames = new LinkedHashMap<String, String>();
            if (expression) {
                for (ProcessorInputBinding binding : processor.getInputBindings()) {
                    inputNames.put(binding.getOutputField().getName(), binding.getOutputField().getName());
                }
            } else {
                for (Map.Entry<String, String> binding : ((RuleBinding) set).getInputBindings().entrySet()) {
                    inputNames.put(binding.getKey(), binding.getValue());
                }
            }
            for (Map.Entry<String, String> input : inputNames.entrySet()) {
                inputs.getTxFields().add(copy(field(input.getValue()), true, expression));
                inputs.getTxFields().get(inputs.getTxFields().size() - 1).setName(input.getKey());
                mapplet.addLink(producers.get(input.getValue()), input.getValue(), instance, input.getKey());
            }
            Iterator<BoundExpression> expressions = expression ? ((ExpressionSet) set).getExpressions().iterator() : null;
            for (ProcessorOutputField out : processor.getOutputFields()) {
                TransformationField field = new TransformationField(out.getName(), out.getType(), out.getPrecision(), out.getScale(), false, true);
                if (expression) field.setExpression(expressions.next().getExpression());
                outputs.getTxFields().add(field);
                producers.put(out.getName(), instance);
            }
        }

        private Instance place(AbstractTransformation tx) {
            return mapplet.addInstance(tx);
        }

        private TransformationDataInterface group(Instance instance, String name, boolean input, boolean output) {
            TransformationDataInterface group = new TransformationDataInterface(name, input, output);
            instance.getTransformation().getTxInterfaces().add(group);
            return group;
        }

        /** the field of that name on the instance that gives it */
        private TransformationField field(String name) {
            for (TransformationField field : producers.get(name).getTransformation().getAllFields()) {
                if (field.getName().equals(name) && field.isOutput()) return field;
            }
            throw new IllegalStateException("No field " + name);
        }

        private TransformationField copy(TransformationField field, boolean input, boolean output) {
            return new TransformationField(field.getName(), field.getType(), field.getPrecision(), field.getScale(), input, output);
        }
    }
}
