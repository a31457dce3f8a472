// Stand-in for the configurator of the edit framework's core services: one registry holding one editor of each
// kind, the domain manager (also the mediator) and the transient resource manager.
package com.valmeto.edit.configurator;

import com.valmeto.platform.edit.mapping.instance.aggregator.AggregatorTxInstanceEditor;
import com.valmeto.platform.edit.mapping.instance.expression.ExpressionTxInstanceEditor;
import com.valmeto.platform.edit.mapping.instance.filter.FilterTxInstanceEditor;
import com.valmeto.platform.edit.mapping.instance.generic.GenericTxInstanceEditor;
import com.valmeto.platform.edit.mapping.instance.joiner.JoinerTxInstanceEditor;
import com.valmeto.platform.edit.mapping.instance.mapplet.MappletTxInstanceEditor;
import com.valmeto.platform.edit.mapping.instance.router.RouterTxInstanceEditor;
import com.valmeto.platform.edit.mapping.instance.sorter.SorterTxInstanceEditor;
import com.valmeto.platform.edit.mapping.operation.OperationEditor;
import com.valmeto.platform.editfw.editdomain.EditDomainManager;
import com.valmeto.platform.editfw.editdomain.EditServiceRegistry;
import com.valmeto.platform.editfw.editor.EditDomainMediator;
import com.valmeto.platform.editfw.resource.TransientResourceManager;
import com.valmeto.platform.internal.edit.mapping.instance.source.SourceTxInstanceEditor;
import com.valmeto.platform.internal.edit.mapping.instance.target.TargetTxInstanceEditor;

public final class CoreServicesConfigurator {
    private static final EditServiceRegistry REGISTRY = new EditServiceRegistry();

    static {
        EditDomainManager domainManager = new EditDomainManager();
        REGISTRY.addService(EditDomainManager.class, domainManager);
        REGISTRY.addService(EditDomainMediator.class, domainManager);
        REGISTRY.addService(TransientResourceManager.class, new TransientResourceManager());
        REGISTRY.addService(OperationEditor.class, new OperationEditor());
        REGISTRY.addService(SourceTxInstanceEditor.class, new SourceTxInstanceEditor());
        REGISTRY.addService(TargetTxInstanceEditor.class, new TargetTxInstanceEditor());
        REGISTRY.addService(ExpressionTxInstanceEditor.class, new ExpressionTxInstanceEditor());
        REGISTRY.addService(FilterTxInstanceEditor.class, new FilterTxInstanceEditor());
        REGISTRY.addService(SorterTxInstanceEditor.class, new SorterTxInstanceEditor());
        REGISTRY.addService(AggregatorTxInstanceEditor.class, new AggregatorTxInstanceEditor());
        REGISTRY.addService(JoinerTxInstanceEditor.class, new JoinerTxInstanceEditor());
        REGISTRY.addService(RouterTxInstanceEditor.class, new RouterTxInstanceEditor());
        REGISTRY.addService(GenericTxInstanceEditor.class, new GenericTxInstanceEditor());
        REGISTRY.addService(MappletTxInstanceEditor.class, new MappletTxInstanceEditor());
    }

    private CoreServicesConfigurator() {
    }

    public static EditServiceRegistry getServiceRegistry() {
        return REGISTRY;
    }

    public static MappletTxInstanceEditor getMappletInstEditor() {
        return REGISTRY.getService(MappletTxInstanceEditor.class);
    }
}
