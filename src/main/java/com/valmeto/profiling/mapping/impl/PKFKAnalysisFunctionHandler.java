/*
 * Builds the pieces of a primary-key/foreign-key inference mapping for one function group. It
 * gathers the group's enabled functions of type "IFN_PKFKEVAL" into mapping metadata and tags the
 * inference transformation with one descriptive property per profiled record. It also sizes the
 * cluster count from the number of records and writes a SQL predicate that selects result rows for
 * the key and foreign-key columns in play. The group object given at construction is held both
 * here and by the superclass, and every override reads it.
 */
package com.valmeto.profiling.mapping.impl;

import com.valmeto.imf.icore.IMFRuntime;
import com.valmeto.metadata.profile.FunctionDefinition;
import com.valmeto.metadata.profile.InterSourceStructuralAnalysisFunction;
import com.valmeto.metadata.profile.InterSourceStructuralInferenceTuning;
import com.valmeto.metadata.profile.Key;
import com.valmeto.metadata.profile.ProfileTask;
import com.valmeto.metadata.profile.ProfileableField;
import com.valmeto.metadata.profile.ProfileableRecord;
import com.valmeto.profiling.common.util.ProfileCommonUtility;
import com.valmeto.profiling.mapping.grouping.AbstractFunctionGroup;
import com.valmeto.profiling.mapping.grouping.FunctionGroup;
import com.valmeto.profiling.mapping.grouping.RecordFunctionGroup;
import com.valmeto.profiling.mapping.metadata.Transformation;
import com.valmeto.profiling.mapping.utils.MappingGenUtil;
import com.valmeto.profiling.mapping.utils.SequenceGenerator;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

public class PKFKAnalysisFunctionHandler extends AbstractPKFKAnalysisFunctionHandler
{

    /**
     * Holds the group typed as FunctionGroup so the overrides can reach its profile task and
     * functions without casting each time.
     */
    private final FunctionGroup functionGroup;

    /**
     * The factory takes the group first, while the constructor takes the mapping name first.
     */
    public static PKFKAnalysisFunctionHandler newInstance(FunctionGroup functionGroup,
            String mappingName)
    {
        return new PKFKAnalysisFunctionHandler(mappingName, functionGroup);
    }

    private PKFKAnalysisFunctionHandler(String mappingName, FunctionGroup functionGroup)
    {
        super(mappingName, functionGroup);
        this.functionGroup = functionGroup;
    }

    @Override
    protected AbstractFunctionMappingMetadata populateFunctionMappingMetadata(
            AbstractFunctionGroup funcGroup)
    {
        // the overridden signature takes the abstract group, so cast it here
        FunctionGroup functionGroup = (FunctionGroup) funcGroup;
        // The metadata starts from the group's target connection and from the tunings and sampling
        // policy of the group's profile task.
        FunctionMappingMetadata functionMappingMetadata =
                new FunctionMappingMetadata(functionGroup.getTargetConnectInfo(),
                        functionGroup.getProfileTask().getProfileTunings(),
                        functionGroup.getProfileTask().getSamplingPolicy()

                );
        // Disabled functions are skipped. A key is still built for enabled functions of other
        // types, but they are never added to the signature list.
        for (FunctionDefinition funcDefinition : functionGroup.getFunctions()) {
            if (!funcDefinition.isEnabled())
                continue;
            int functionIndex = functionGroup.getRuleSetBuilder().getFunctionIndex(funcDefinition);
            String functionKey = SequenceGenerator.createPKFKFunctionKey(functionIndex);
            if ("IFN_PKFKEVAL".equals(funcDefinition.getFunctionType())) {
                MultiRecordFunctionContext fnContext = new MultiRecordFunctionContext();
                fnContext.setFunctionDefinition(funcDefinition);
                fnContext.setFunctionKey(functionKey);
                functionMappingMetadata.getSignatureAnalysisList().add(fnContext);
            }
        }
        return functionMappingMetadata;
    }

    @Override
    protected void addProperties(Transformation pkfkInferenceTx,
            InterSourceStructuralInferenceTuning tuning)
    {
        // The inherited properties are written first. Then each record adds a property keyed by
        // its data source identity, whose value is source name, record identity, record name,
        // connection name and canonical source type, joined by newlines.
        addProperties1(pkfkInferenceTx, tuning);
        IMFRuntime imfRuntime = IMFRuntime.getInstance();
        ProfileTask profileTask = functionGroup.getProfileTask();

        for (ProfileableRecord profilableRecord : profileTask.getProfileableRecords()) {

            String sourceID = ProfileCommonUtility.getDatasourceIdentity(profilableRecord);
            String sourceName = ProfileCommonUtility.getSourceName(profilableRecord);

            String recordID =
                    imfRuntime.identityToString(imfRuntime.getIObjectInfo(profilableRecord)
                            .getIdentity());
            String recordName = profilableRecord.getName();

            String connectionName = MappingGenUtil.getConnectionName(profilableRecord);
            String sourceType = MappingGenUtil.getDSCanonicalName(profilableRecord);
            pkfkInferenceTx.setProperty(sourceID, sourceName + "\n" + recordID + "\n" + recordName
                    + "\n" + connectionName + "\n" + sourceType);

        }
    }

    @Override
    protected int getMaxClusterCount()
    {
        // Integer division makes this n/2 rounded down plus one for n records. For example, 3
        // records give (2+3)/2 = 2, 4 records give 3, and 0 records give 1.
        return (2 + functionGroup.getProfileTask().getProfileableRecords().size()) / 2;
    }

    @Override
    protected AbstractMultiRecordFunctionContext getFunctionContext(
            AbstractFunctionMappingMetadata functionMappingMetadata)
    {
        FunctionMappingMetadata fmm = (FunctionMappingMetadata) functionMappingMetadata;
        // Takes the first collected signature context. With no enabled "IFN_PKFKEVAL" function the
        // list is empty and get(0) throws IndexOutOfBoundsException.
        return fmm.getSignatureAnalysisList().get(0);
    }

    @Override
    protected void addKeyPredicatesToSqlQuery(StringBuilder sqlQuery, String qualifiedTable1Name,
            boolean isDocumentedDataTypeComparison, boolean isVirtualTask)
    {
        // A LinkedHashSet keeps first-seen order and drops repeats, so a column that is both a key
        // field and a foreign key field yields one predicate.
        Set<ProfileableField> fields = new LinkedHashSet<ProfileableField>();
        // Counts keys, not columns. Foreign key fields alone leave it at zero, which produces the
        // always-false "1 = 0" predicate.
        int keySize = 0;
        if (!isDocumentedDataTypeComparison) {
            // get keys or foreign keys from function definitions stored
            // in function group
            for (FunctionDefinition fd : this.functionGroup.getFunctions()) {
                // cast function definition to InterSourceStructuralAnalysisFunction
                InterSourceStructuralAnalysisFunction saf =
                        (InterSourceStructuralAnalysisFunction) fd;

                // Every function in the group is cast, disabled ones included, so any function of
                // another type raises ClassCastException.
                keySize = keySize + saf.getPrimaryKeys().size();
                // Add primary key columns of the inter-source rules
                for (int i = 0; i < saf.getPrimaryKeys().size(); i++)
                    for (int j = 0; j < saf.getPrimaryKeys().get(i).getKeyFields().size(); j++) {
                        ProfileableField field =
                                (ProfileableField) saf.getPrimaryKeys().get(i).getKeyFields().get(j);
                        fields.add(field);
                    }

                // Add foreign key columns of the inter-source rules
                for (int i = 0; i < saf.getForeignKeyFields().size(); i++) {
                    ProfileableField field = saf.getForeignKeyFields().get(i);
                    fields.add(field);
                }
            }
        } else {
            // documented data type comparison uses a record function group
            RecordFunctionGroup funcGrp = (RecordFunctionGroup) functionGroup;
            for (ProfileableField field : funcGrp.getProfileableFields()) {
                fields.add(field);
            }
            // Only the key count sets keySize. The group's plain profileable fields are added as
            // columns but do not count as keys.
            keySize += funcGrp.getKeys().size();

            for (Key key : funcGrp.getKeys()) {
                for (ProfileableField field : key.getKeyFields()) {
                    fields.add(field);
                }
            }

        }
        // No predicates if no columns or no keys were collected
        if (fields.size() == 0 || keySize == 0)
            sqlQuery.append("1 = 0");
        else {
            // Each column becomes "( T.SOURCE_ID = 'id' AND T.FIELD_NAME = 'name' )", where T is
            // the qualified table name. Two columns give "( ... ) OR ( ... )", matching any row
            // for either column.
            Iterator<ProfileableField> it = fields.iterator();
            while (it.hasNext()) {
                ProfileableField field = it.next();
                sqlQuery.append(" ( " + qualifiedTable1Name + "." + "SOURCE_ID"
                        + " = " + "'"
                        + escapeSqlLiteral(ProfileCommonUtility.getDatasourceIdentity(field.getProfileableRecord()))
                        + "'");
                sqlQuery.append(" AND " + qualifiedTable1Name + "." + "FIELD_NAME"
                        + " = " + "'" + escapeSqlLiteral(field.getName()) + "' )");

                // OR is written only between terms, so the predicate never ends with a dangling
                // operator.
                if (it.hasNext())
                    sqlQuery.append(" OR ");

            }
        }

    }

    // doubles single quotes so the value stays inside its SQL string literal
    private static String escapeSqlLiteral(String value)
    {
        // For example, it's becomes it''s. A null passes through, and string concatenation then
        // appends the text "null".
        return value == null ? null : value.replace("'", "''");
    }

}
