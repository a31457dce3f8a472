package com.valmeto.profiling.mapping.semantic;

import com.valmeto.metadata.common.mapping.Mapping;
import com.valmeto.metadata.common.runtime.RuntimeCharacteristic;
import com.valmeto.products.semanticlayer.impl.SemanticMappingImpl;
import com.valmeto.products.semanticlayer.interfaces.SemanticInstance;
import com.valmeto.products.semanticlayer.interfaces.SemanticMapping;
import com.valmeto.products.semanticlayer.interfaces.SemanticTransformation;
import com.valmeto.profiling.common.util.ProfileCommonUtility;
import com.valmeto.profiling.mapping.metadata.Group;
import com.valmeto.profiling.mapping.metadata.Link;
import com.valmeto.profiling.mapping.metadata.Port;
import com.valmeto.profiling.mapping.metadata.Transformation;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A converter that converts a profiling mapping to a Mapping instance.
 */
public class MappingConverter
{

    /**
     * One handler instance per type is shared by every conversion.
     */
    private static final Map<Transformation.Type, TransformationHandler> TXHANDLER_MAP = new HashMap<Transformation.Type, TransformationHandler>();

    static
    {
        TXHANDLER_MAP.put(Transformation.Type.eDataSource, new SourceTxHandler());
        TXHANDLER_MAP.put(Transformation.Type.eMapplet, new MappletTxHandler());
        TXHANDLER_MAP.put(Transformation.Type.eExpression, new ExpressionTxHandler());
        TXHANDLER_MAP.put(Transformation.Type.eFilter, new FilterTxHandler());
        TXHANDLER_MAP.put(Transformation.Type.eAggregator, new AggregateTxHandler());
        TXHANDLER_MAP.put(Transformation.Type.eTargetTransformation, new TargetTxHandler());
        TXHANDLER_MAP.put(Transformation.Type.eCustomTransformation, new GenericTxHandler());
        TXHANDLER_MAP.put(Transformation.Type.eJoiner, new JoinerTxHandler());
        TXHANDLER_MAP.put(Transformation.Type.eOutputTransformation, new OutputTxHandler());
    }

    /**
     * Converts the specified profiling mapping to a {@link Mapping} instance.
     *
     * @param mapping the mapping
     * @return the converted mapping
     */
    public static final Mapping convert(com.valmeto.profiling.mapping.metadata.Mapping mapping)
    {
        // Step1: create mapping and mapping runtime characteristic
        SemanticMapping semanticMapping = new SemanticMappingImpl(mapping.getName());
        // This characteristic ends up at index 0. GenericTxHandler adds its handler config to
        // getCharacteristics().get(0), so it must be added before any transformation is converted.
        RuntimeCharacteristic ch = (RuntimeCharacteristic) RuntimeCharacteristic.ICLASS.create();
        semanticMapping.getCharacteristics().add(ch);

        // Step2: convert and inject all the created transformation into mapping
        Map<Transformation, SemanticInstance> txInstanceMap = new LinkedHashMap<Transformation, SemanticInstance>();
        List<Transformation> allTransformations = mapping.getAllTransformation();

        // Every transformation is converted before any link is made. This ensures both ends of
        // every link are already in txInstanceMap.
        for (Transformation tx : allTransformations)
        {
            TransformationHandler txHandler = TXHANDLER_MAP.get(tx.getType());
            // With assertions disabled, a type that has no handler fails with NullPointerException
            // on the next line.
            assert txHandler != null;
            SemanticInstance txInstance = txHandler.createInstanceHandle(semanticMapping, tx);
            txInstanceMap.put(tx, txInstance);
        }

        // Step3: interlink the transformations
        for (Transformation tx : allTransformations)
        {
            // Only output links are followed, so each link is created once, from its source side.
            link(semanticMapping, txInstanceMap, mapping, tx);
        }

        // Step4: set the processedColumnCount and isHiveMapping
        Mapping execMapping = (Mapping) semanticMapping.getAdaptee();
        // The input mapping's weight is recorded as the processed column count.
        ProfileCommonUtility.setProcessedColumns(execMapping, mapping.getWeight());

        if (mapping.isHiveMapping())
        {
            ProfileCommonUtility.setHiveMapping(execMapping);
        }

        return execMapping;
    }

    /**
     * Interlinks the transformations which are already converted and added to the specified mapping instance.
     *
     * @param semanticMapping instance to interlink transformations
     * @param txInstanceMap   transformation instances in current mapping
     * @param mapping         the unconverted mapping (input mapping)
     * @param fromTx          the source transformation that needs to be linked to target
     */
    @SuppressWarnings("deprecation")
    private static void link(SemanticMapping semanticMapping,
                             Map<Transformation, SemanticInstance> txInstanceMap,
                             com.valmeto.profiling.mapping.metadata.Mapping mapping,
                             Transformation fromTx)
    {
        for (Group fromGroup : fromTx.getGroups())
        {
            List<Link> outLinksFromTx = mapping.getOutputLinks(fromGroup);
            // Groups with no outgoing links are skipped.
            if (outLinksFromTx == null || outLinksFromTx.size() <= 0)
            {
                continue;
            }

            TransformationHandler fromTxHandler = TXHANDLER_MAP.get(fromTx.getType());
            SemanticInstance fromTxInstance = txInstanceMap.get(fromTx);

            for (int i = 0; i < outLinksFromTx.size(); i++)
            {
                // Step1: get source port information from fromTx
                Port fromCol = outLinksFromTx.get(i).getFromCol();
                SemanticTransformation fromSTx = (SemanticTransformation) fromTxInstance.getSemanticTransformation();
                TransformationHandler.FieldPair fromInfo = fromTxHandler.getFieldPair(fromSTx, fromCol, true);

                // Step2 : get the target port information from toTx
                Port toCol = outLinksFromTx.get(i).getToCol();

                // The target transformation is the owner of the port's group. If it is not among
                // mapping.getAllTransformation(), txInstanceMap returns null and the next
                // dereference throws.
                Transformation toTx = toCol.getParent().getParent();
                SemanticInstance toTxInstance = txInstanceMap.get(toTx);
                TransformationHandler toTxHandler = TXHANDLER_MAP.get(toTx.getType());
                SemanticTransformation toSTx = (SemanticTransformation) toTxInstance.getSemanticTransformation();
                // isSrc is false here, so handlers that split sides, such as the joiner, resolve
                // the target-side field.
                TransformationHandler.FieldPair toInfo = toTxHandler.getFieldPair(toSTx, toCol, false);

                // A null FieldPair, which MappletTxHandler returns for an unmatched name, throws
                // NullPointerException before this check.
                assert fromInfo.getField() != null && toInfo.getField() != null;

                // The features are null for every handler in this package.
                semanticMapping.createAndLinkPorts(fromTxInstance, fromInfo.getField(), fromInfo.getFeature(),
                                                   toTxInstance, toInfo.getField(), toInfo.getFeature(), false);
            }
        }
    }
}
