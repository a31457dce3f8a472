/*
 * Converts a profiling mapping model into a platform Mapping by replaying it as edit commands
 * inside a fresh edit context. convert first creates an instance for every transformation except
 * the output one, using a handler chosen by transformation type. It then walks each
 * transformation's outgoing links, batching them into map expressions. Last, it adds the output
 * instance, fed from the second-to-last transformation. The Transformation-to-instance map built
 * in the first pass is read by both link methods, so linking must come after creation. The
 * resolved mapping gets its profiling settings, and the context is released whenever one was
 * created.
 */
package com.valmeto.profiling.mapping.designsdk;

import com.valmeto.metadata.common.mapping.Mapping;
import com.valmeto.platform.edit.mapping.MappingHandle;
import com.valmeto.platform.edit.mapping.PartitionAllocationScheme;
import com.valmeto.platform.edit.mapping.TxInstanceHandle;
import com.valmeto.platform.editfw.editdomain.ContextHandle;
import com.valmeto.platform.editfw.editdomain.FailedCommandException;
import com.valmeto.platform.editfw.editor.EditDomainMediator;
import com.valmeto.platform.editfw.resource.ResourceHandle;
import com.valmeto.platform.editfw.resource.SavableResourceHandle;
import com.valmeto.profiling.common.util.ProfileCommonUtility;
import com.valmeto.profiling.mapping.metadata.Group;
import com.valmeto.profiling.mapping.metadata.Link;
import com.valmeto.profiling.mapping.metadata.Port;
import com.valmeto.profiling.mapping.metadata.Transformation;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MappingConverter {
    /**
     * Handler per transformation type, filled once in the static block and only read afterwards; a
     * type with no entry makes get return null.
     */
    private static final Map<Transformation.Type, TransformationHandler> TXHANDLER_MAP;

    static {
        TXHANDLER_MAP = new HashMap<Transformation.Type, TransformationHandler>();
        TXHANDLER_MAP.put(Transformation.Type.eDataSource, new SourceTxHandler());
        TXHANDLER_MAP.put(Transformation.Type.eMapplet, new MappletTxHandler());
        TXHANDLER_MAP.put(Transformation.Type.eExpression, new ExpressionTxHandler());
        TXHANDLER_MAP.put(Transformation.Type.eFilter, new FilterTxHandler());
        TXHANDLER_MAP.put(Transformation.Type.eSorter, new SorterTxHandler());
        TXHANDLER_MAP.put(Transformation.Type.eAggregator, new AggregatorTxHandler());
        TXHANDLER_MAP.put(Transformation.Type.eTargetTransformation, new TargetTxHandler());
        TXHANDLER_MAP.put(Transformation.Type.eCustomTransformation, new GenericTxHandler());
        TXHANDLER_MAP.put(Transformation.Type.eJoiner, new JoinerTxHandler());
        TXHANDLER_MAP.put(Transformation.Type.eRouter, new RouterTxHandler());
        TXHANDLER_MAP.put(Transformation.Type.eUnionTransformation, new UnionTxHandler());
        TXHANDLER_MAP.put(Transformation.Type.eOutputTransformation, new OutputTxHandler());
    }

    /**
     * Builds the whole mapping in a single context and transient resource. Any
     * FailedCommandException from a queued command surfaces as a RuntimeException.
     */
    public final static Mapping convert(com.valmeto.profiling.mapping.metadata.Mapping mapping) {
        ContextHandle contextHandle = null;
        try {
            Map<Transformation, TxInstanceHandle> txInstanceMap = new HashMap<Transformation, TxInstanceHandle>();
            // Created here and released in the finally block, so every return or throw after this
            // point frees it.
            contextHandle = Initializer.getDomainManager().createContext();
            assert contextHandle != null;
            SavableResourceHandle handle = Initializer.getTransientResourceManager().createResource(contextHandle);
            assert handle != null;
            // The mapping operation takes the source mapping's name and lives in the transient
            // resource created just above.
            MappingHandle mappingHandle = Initializer.getMappingEditor().createOperation(contextHandle, (ResourceHandle) handle, mapping.getName()).queue();
            Initializer.getMappingEditor().setPartitionAllocationScheme(contextHandle, mappingHandle, PartitionAllocationScheme.DETAILED);

            //Step 1: Create all the transforms.
            Transformation outputTx = null;
            List<Transformation> allTransformations = mapping.getAllTransformation();
            for (Transformation tx : allTransformations)
            {
                // The output transformation is held back and never enters txInstanceMap in this
                // pass, so its instance is created only after all other links are queued.
                if (tx.getType() == Transformation.Type.eOutputTransformation)
                {
                    outputTx = tx;
                    continue;
                }

                TransformationHandler txHandler = TXHANDLER_MAP.get(tx.getType());
                // With assertions disabled, a type missing from TXHANDLER_MAP gives a
                // NullPointerException on the next line instead.
                assert txHandler != null;
                TxInstanceHandle txInstance = txHandler.createInstanceHandle(contextHandle, (ResourceHandle) handle, mappingHandle, tx);
                // Keyed by the model Transformation object; both link methods look up source and
                // target instances here.
                txInstanceMap.put(tx, txInstance);
            }

            //Pass 2: Link all the transforms.
            for (Transformation tx : allTransformations) {
                // Runs for every transformation, including the output one; a transformation whose
                // groups have no outgoing links queues nothing.
                link(contextHandle, (ResourceHandle) handle, mappingHandle, mapping, tx, txInstanceMap);
            }

            //Just add the output transformation - to mask the last transformation
            if (outputTx != null)
            {
                TransformationHandler txHandler = TXHANDLER_MAP.get(outputTx.getType());
                TxInstanceHandle txInstance = txHandler.createInstanceHandle(contextHandle, (ResourceHandle) handle, mappingHandle, outputTx);
                int size = allTransformations.size();
                // Relies on list order: for [source, expression, output], index size - 2 picks
                // expression as the feed. A list holding only the output transformation gives
                // index -1 and throws IndexOutOfBoundsException.
                Transformation inputTx = allTransformations.get(size - 2);
                StringBuilder portExpression = new StringBuilder();
                // Only output ports of the first group are mapped; ports id and name yield "id >
                // id name > name ".
                for (Port port : inputTx.getGroups().get(0).getAllPorts()) {
                    if (port.isOutput()) {
                        portExpression.append(port.getName() + " > " + port.getName());
                        portExpression.append(" ");
                    }
                }

                // The field root "resultSet" is the same name OutputTxHandler gives its array
                // output field.
                Initializer.getMappingEditor().createAndLink(contextHandle, txInstanceMap.get(inputTx), txInstance, portExpression.toString()).inputFieldRoot(Arrays.asList("resultSet")).queue();
            }

            // Evaluated once all commands are queued and before the mapping is resolved from its
            // handle.
            Initializer.getDomainManager().evaluate(contextHandle);

            Mapping execMapping = (Mapping) ((EditDomainMediator) Initializer.getDomainManager()).resolveResourceHandle(Mapping.class, mappingHandle);

            ProfileCommonUtility.setProcessedColumns(execMapping, mapping.getWeight());

            // Only a positive count or exactly -1 is copied: 500 and -1 are set, while 0 or -2
            // leave the mapping untouched.
            if(0 < mapping.getDtmTestRows() || -1 == mapping.getDtmTestRows())
            {
                ProfileCommonUtility.setDTMTestRows(execMapping, mapping.getDtmTestRows());
            }

            if(mapping.getDQOverrideLicense())
            {
                ProfileCommonUtility.enableDQOverrideLicense(execMapping);
            }

            if(mapping.isHiveMapping())
            {
                ProfileCommonUtility.setHiveMapping(execMapping);
            }

            return execMapping;
        }
        catch (FailedCommandException ex) {
            // Wrapped unchecked so callers of convert need not declare the edit framework's
            // exception.
            throw new RuntimeException(ex);
        }
        finally {
            // Stays null if createContext itself threw, in which case there is nothing to release.
            if (null != contextHandle) {
                Initializer.getDomainManager().releaseContext(contextHandle);
            }
        }
    }

    /**
     * For each group of fromTx, splits its outgoing links into batches and issues one link per
     * batch. A batch ends when the target transformation changes or a source port repeats. Links
     * a>x, b>y to T1 and c>z to T2 give "a>x b>y " and "c>z"; links a>x, a>y give "a>x " and
     * "a>y".
     */
    private static void link(ContextHandle contextHandle, ResourceHandle fileHandle, MappingHandle mappingHandle, com.valmeto.profiling.mapping.metadata.Mapping mapping,
                             Transformation fromTx, Map<Transformation, TxInstanceHandle> txInstanceMap) throws FailedCommandException {

        Set<Port> fromPortsProcessed = new HashSet<Port>();
        for (Group fromGroup : fromTx.getGroups()) {
            List<Link> outLinksFromTx = mapping.getOutputLinks(fromGroup);
            if (null == outLinksFromTx || 0 >= outLinksFromTx.size()) continue;
            Transformation toTx = null;
            TxInstanceHandle toTxInstance = null;
            Group toGroup = null;
            StringBuilder mapExpr = new StringBuilder();
            for (int i = 0; i < outLinksFromTx.size(); i++) {
                Port fromCol = outLinksFromTx.get(i).getFromCol();
                Port toCol = outLinksFromTx.get(i).getToCol();
                // Never true at i == 0, because the port set starts empty for each group; later
                // links flush the batch collected so far.
                if ((0 != i && !(toTx == toCol.getParent().getParent())) || fromPortsProcessed.contains(fromCol)) {
                    // toGroup here still belongs to the previous link, so each batch is linked
                    // with the group of its last link.
                    link(contextHandle, fileHandle, mappingHandle, fromGroup, toGroup, mapExpr.toString(), txInstanceMap);
                    fromPortsProcessed.clear();
                    // A fresh builder starts the next batch with the current link.
                    mapExpr = null;
                    mapExpr =  new StringBuilder();
                }
                fromPortsProcessed.add(fromCol);
                toGroup = toCol.getParent();
                toTx = toCol.getParent().getParent();
                toTxInstance = txInstanceMap.get(toTx);
                mapExpr.append(fromCol.getName()).append(">").append(toCol.getName());
                // The separator is skipped only after the list's final link, so a batch flushed
                // mid-list keeps a trailing space.
                if (i != outLinksFromTx.size() - 1) mapExpr.append(" ");
            }

            assert toTx != null && toTxInstance != null && toGroup != null;
            // The final batch is still pending when the loop ends and is linked here.
            link(contextHandle, fileHandle, mappingHandle, fromGroup, toGroup, mapExpr.toString(), txInstanceMap);
            // Cleared so ports from this group never force a split among the next group's links.
            fromPortsProcessed.clear();
        }
    }

    /**
     * Queues one link between the instances owning the two groups. Each group name is set on the
     * command only when it is non-null, which gives four builder forms.
     */
    private static void link(ContextHandle contextHandle,
                             ResourceHandle fileHandle,
                             MappingHandle mappingHandle,
                             Group fromGroup,
                             Group toGroup,
                             String mapExpr,
                             Map<Transformation, TxInstanceHandle> txInstanceMap) throws FailedCommandException {
        // Neither side has a name, so no group name is passed.
        if (fromGroup.getName() == null && toGroup.getName() == null) {
            Initializer.getMappingEditor().link(contextHandle,
                                                txInstanceMap.get(fromGroup.getParent()),
                                                txInstanceMap.get(toGroup.getParent()),
                                                mapExpr.toString()).
                    queue();
        }
        else if ((fromGroup.getName() != null) && (toGroup.getName() == null)) {
            Initializer.getMappingEditor().link(contextHandle,
                                                txInstanceMap.get(fromGroup.getParent()),
                                                txInstanceMap.get(toGroup.getParent()),
                                                mapExpr.toString()).
                    outputGroupName(fromGroup.getName()).
                    queue();
        }
        else if ((fromGroup.getName() == null) && (toGroup.getName() != null)) {
            Initializer.getMappingEditor().link(contextHandle,
                                                txInstanceMap.get(fromGroup.getParent()),
                                                txInstanceMap.get(toGroup.getParent()),
                                                mapExpr.toString()).
                    inputGroupName(toGroup.getName()).
                    queue();
        }
        else {
            Initializer.getMappingEditor().link(contextHandle,
                                                txInstanceMap.get(fromGroup.getParent()),
                                                txInstanceMap.get(toGroup.getParent()),
                                                mapExpr.toString()).
                    inputGroupName(toGroup.getName()).
                    outputGroupName(fromGroup.getName()).
                    queue();
        }
        // Evaluated after every link, so each batch's command is applied before the next batch is
        // built.
        Initializer.getDomainManager().evaluate(contextHandle);
    }
}
