/*
 * Static lookups into the edit service registry held by CoreServicesConfigurator, used by the
 * transformation handlers to reach editors, the domain manager and the mapping editor. Every
 * getter except getMappletTxEditor asks the registry on each call and keeps no reference to the
 * result.
 */
package com.valmeto.profiling.mapping.designsdk;

import com.valmeto.edit.configurator.CoreServicesConfigurator;
import com.valmeto.edit.configurator.EditConfigurator;
import com.valmeto.platform.edit.mapping.instance.aggregator.AggregatorTxInstanceEditor;
import com.valmeto.platform.edit.mapping.instance.expression.ExpressionTxInstanceEditor;
import com.valmeto.platform.edit.mapping.instance.filter.FilterTxInstanceEditor;
import com.valmeto.platform.edit.mapping.instance.generic.GenericTxInstanceEditor;
import com.valmeto.platform.edit.mapping.instance.joiner.JoinerTxInstanceEditor;
import com.valmeto.platform.edit.mapping.instance.mapplet.MappletTxInstanceEditor;
import com.valmeto.platform.edit.mapping.instance.router.RouterTxInstanceEditor;
import com.valmeto.platform.edit.mapping.operation.OperationEditor;
import com.valmeto.platform.editfw.editdomain.EditDomainManager;
import com.valmeto.platform.editfw.editdomain.EditServiceRegistry;
import com.valmeto.platform.editfw.editor.EditDomainMediator;
import com.valmeto.platform.editfw.resource.TransientResourceManager;
import com.valmeto.platform.internal.edit.mapping.instance.source.SourceTxInstanceEditor;
import com.valmeto.platform.internal.edit.mapping.instance.target.TargetTxInstanceEditor;

/**
 * Initializer is a utility class giving access to the services of the edit
 * domain SDK
 * 
 */
public class Initializer {
    /**
     * Private so the class, which has only static members, cannot be instantiated.
     */
    private Initializer() {
    }

    /**
     * Handlers such as AggregatorTxHandler fetch this service through
     * getServiceRegistry().getService instead; both routes reach the same registry.
     */
    public static AggregatorTxInstanceEditor getAggEditor() {
        return CoreServicesConfigurator.getServiceRegistry().getService(AggregatorTxInstanceEditor.class);
    }

    public static EditConfigurator getConfigurator() {
        return CoreServicesConfigurator.getServiceRegistry().getService(EditConfigurator.class);
    }

    /**
     * Gets the domain manager.
     * 
     * @return the domain manager
     */
    public static EditDomainManager getDomainManager() {
        // Handlers call evaluate on this manager after queueing all their commands for a context.
        return CoreServicesConfigurator.getServiceRegistry().getService(EditDomainManager.class);
    }

    public static ExpressionTxInstanceEditor getExprEditor() {
        return CoreServicesConfigurator.getServiceRegistry().getService(ExpressionTxInstanceEditor.class);
    }

    public static GenericTxInstanceEditor getGenericTxEditor() {
        return CoreServicesConfigurator.getServiceRegistry().getService(GenericTxInstanceEditor.class);
    }

    /**
     * Gets the mapping editor.
     * 
     * @return the mapping editor
     */
    public static OperationEditor getMappingEditor() {
        // The service looked up is OperationEditor, which the handlers store in a MappingEditor
        // variable before adding partition points.
        return CoreServicesConfigurator.getServiceRegistry().getService(OperationEditor.class);
    }

    /**
     * Gets the service registry.
     * 
     * @return the service registry
     */
    public static EditServiceRegistry getServiceRegistry() {

        return CoreServicesConfigurator.getServiceRegistry();
    }

    /**
     * The source and target editors come from internal platform packages, unlike the other editors
     * here.
     */
    public static SourceTxInstanceEditor getSrcInstEditor() {
        return CoreServicesConfigurator.getServiceRegistry().getService(SourceTxInstanceEditor.class);
    }

    public static TargetTxInstanceEditor getTargetInstEditor() {
        return CoreServicesConfigurator.getServiceRegistry().getService(TargetTxInstanceEditor.class);
    }

    /**
     * Gets the transient resource manager.
     * 
     * @return the transient resource manager
     */
    public static TransientResourceManager getTransientResourceManager() {
        return CoreServicesConfigurator.getServiceRegistry().getService(TransientResourceManager.class);
    }

    public static JoinerTxInstanceEditor getJoinerTxEditor() {
        return CoreServicesConfigurator.getServiceRegistry().getService(JoinerTxInstanceEditor.class);
    }

    public static FilterTxInstanceEditor getFilterTxEditor() {
        return CoreServicesConfigurator.getServiceRegistry().getService(FilterTxInstanceEditor.class);
    }

    public static RouterTxInstanceEditor getRouterTxEditor() {
        return CoreServicesConfigurator.getServiceRegistry().getService(RouterTxInstanceEditor.class);
    }

    public static EditDomainMediator getDomainMediator() {
        return CoreServicesConfigurator.getServiceRegistry().getService(EditDomainMediator.class);
    }

    public static MappletTxInstanceEditor getMappletTxEditor() {
        // The only getter that bypasses the service registry and asks CoreServicesConfigurator
        // directly.
        return CoreServicesConfigurator.getMappletInstEditor();
    }
}
