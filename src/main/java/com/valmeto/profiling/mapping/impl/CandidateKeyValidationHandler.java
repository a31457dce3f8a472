/*
 * Builds the transformation chain of a profiling mapping that checks whether the selected fields
 * of a record form a candidate key. generateMapping drives the build and adds the steps in a fixed
 * order: a source, a dimension-update step that adds profile keys, expressions, a value-frequency
 * count (or a GROUP BY query that gives the same count), and then two branches. The first branch
 * keeps only duplicated or null key combinations, pivots them per column and writes them to a
 * verbose-data target. The second branch aggregates all combinations into unique, null and total
 * counts, and writes summary and per-field result targets. The source step fills
 * fieldToElementMap, and every later step reads it, so the source must be created first.
 */
package com.valmeto.profiling.mapping.impl;

import com.valmeto.metadata.common.connectinfo.ConnectInfo;
import com.valmeto.metadata.common.datasourceoperation.DataSourceOperation;
import com.valmeto.metadata.common.datasourceoperation.ReadCapability;
import com.valmeto.metadata.common.datasourceoperation.util.impl.DSOUtilsImpl;
import com.valmeto.metadata.common.typesystem.DataType;
import com.valmeto.metadata.common.typesystem.typelibrary.StructuralFeature;
import com.valmeto.metadata.profile.CandidateKeyEvalFunction;
import com.valmeto.metadata.profile.ProfileableField;
import com.valmeto.metadata.profile.ProfileableRecord;
import com.valmeto.metadata.profile.RecordFunction;
import com.valmeto.metadata.profile.VerbosePolicy;
import com.valmeto.metadata.relational.connectinfo.QuoteCharEnum;
import com.valmeto.metadata.relational.datarecord.RelationalRecord;
import com.valmeto.metadata.relational.datarecord.Table;
import com.valmeto.metadata.relational.datasourceoperation.ReadRelationalDataSourceOperation;
import com.valmeto.metadata.relational.dsoconfig.RelationalDSORuntimeConfig;
import com.valmeto.metadata.seed.platform.Platform;
import com.valmeto.profiling.common.util.ProfileCommonUtility;
import com.valmeto.profiling.mapping.grouping.FunctionGroup;
import com.valmeto.profiling.mapping.metadata.Group;
import com.valmeto.profiling.mapping.metadata.Transformation;
import com.valmeto.profiling.mapping.metadata.impl.GroupImpl;
import com.valmeto.profiling.mapping.metadata.impl.MappingImpl;
import com.valmeto.profiling.mapping.metadata.impl.PortImpl;
import com.valmeto.profiling.mapping.metadata.impl.TransformationImpl;
import com.valmeto.profiling.mapping.source.SQLQueryField;
import com.valmeto.profiling.mapping.source.SourceCreatorSingleton;
import com.valmeto.profiling.mapping.utils.MappingGenUtil;
import com.valmeto.profiling.mapping.utils.PropertiesReader;
import com.valmeto.profiling.mapping.utils.TargetUtil;
import com.valmeto.profiling.services.util.ReservedWordsReader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Each instance builds the candidate-key portion of one MappingImpl. It is created through
 * newInstance and used by calling generateMapping once.
 */
class CandidateKeyValidationHandler {
  private final MappingImpl mapping;
  /**
   * This is the first entry of the metadata's candidate-key analysis list. Its record key and
   * function key serve as port names on the dimension-update output, and they are also used as
   * port expressions in later steps.
   */
  private final FieldRecordFunctionContext funcCtxt;
  private final FunctionMappingMetadata functionMappingMetadata;
  /**
   * This is the same function definition object as funcCtxt, cast once so its selected fields can
   * be read. The order of its selected fields sets the column order in the SQL, the filter and the
   * pivoter inputs.
   */
  private final CandidateKeyEvalFunction candidateKeyFunctionDef;
  private final FunctionGroup functionGroup;
  /**
   * Maps each profiled field to its data-access element, whose name becomes the port name in every
   * transformation. It stays null until createSource or createSourceWithSQL runs, and every later
   * create method dereferences it.
   */
  private Map<ProfileableField, StructuralFeature> fieldToElementMap;
  /**
   * This is the name of the 0/1 null-flag port created in createExpression2. createAggregate and
   * createExpression3 spell the same name out as a literal, so changing only this constant would
   * break those references.
   */
  private static final String ISNULL_KEY = "ISNULL_VALUE_@@@";

  /**
   * The factory simply forwards to the private constructor. Any validation happens there.
   */
  public static CandidateKeyValidationHandler newInstance(
      MappingImpl mapping,
      FunctionMappingMetadata functionMappingMetadata,
      FunctionGroup functionGroup) {
    return new CandidateKeyValidationHandler(mapping, functionMappingMetadata, functionGroup);
  }

  /**
   * If getCandidateKeyAnalysisList() is empty, get(0) throws IndexOutOfBoundsException. If the
   * function definition is not a CandidateKeyEvalFunction, the cast below throws
   * ClassCastException.
   */
  private CandidateKeyValidationHandler(
      MappingImpl mapping,
      FunctionMappingMetadata functionMappingMetadata,
      FunctionGroup functionGroup) {
    this.mapping = mapping;
    this.functionMappingMetadata = functionMappingMetadata;
    // only the first candidate key analysis is used
    this.funcCtxt =
        functionMappingMetadata.getCandidateKeyAnalysisList().get(0);
    // The candidate-key-specific getters (getSelectedFields) are reached only through this cast.
    this.candidateKeyFunctionDef =
        (CandidateKeyEvalFunction) funcCtxt.getFunctionDefinition();
    this.functionGroup = functionGroup;
  }

  /**
   * Builds every transformation and adds it to the mapping. Each step receives the group of the
   * previous step's returned transformation, so the call order here defines the data flow and must
   * not be rearranged.
   */
  public void generateMapping() {
    // create source DEF and source transformation
    // default
    boolean isSQL = false;
    ProfileableRecord profileableRecord =
        ((RecordFunction) this.funcCtxt.getFunctionDefinition()).getProfileRecord();
    DataSourceOperation dso = ProfileCommonUtility.getDSO(profileableRecord);
    // The SQL-override path is taken only for a relational read operation that is neither a
    // relational query table nor a multi-instance operation. Every other source, including a null
    // DSO, uses the plain source definition.
    if (dso != null && dso instanceof ReadRelationalDataSourceOperation) {
      if (!ProfileCommonUtility.isRelationalQueryTable(dso) && !ProfileCommonUtility.isMultiInstanceDSO(dso)) {
        isSQL = true;
      }
    }

    Transformation srcTx = null;
    if (!isSQL) {
      srcTx = this.createSource(); // source definition is created
    } else {
      srcTx = this.createSourceWithSQL(); // SQL definition is created.
    }

    // 2. Create DimUpdate
    Transformation dimupdateTx = this.createDimUpdate((GroupImpl) srcTx.getGroups().get(0));

    // 3. Create generic Expression
    Transformation exprTx = this.createExpression((GroupImpl) dimupdateTx.getGroups().get(1));

    // 4. Value Frequency
    //Create Value Frequency only if source DEF has been created.
    Transformation exprTx2 = null;
    // Custom transformations here expose input group 0 and output group 1, which is why index 1 is
    // read. The SQL branch skips the value-frequency step because VALUE_FREQ_@@@ already arrives
    // from the source query.
    if (!isSQL) {
      Transformation valFreqTx = this.createValueFrequency((GroupImpl) exprTx.getGroups().get(0));
      exprTx2 = this.createExpression2((GroupImpl) valFreqTx.getGroups().get(1));
    } else {
      //With the SQL override the GROUP BY query already yields the value frequency.
      exprTx2 = this.createExpression2((GroupImpl) exprTx.getGroups().get(0));
    }

    assert (exprTx2 != null);

    // This is the first branch. Only rows that are duplicated or have a null key field pass on
    // toward the verbose-data target.
    Transformation filterTx = this.createFilter((GroupImpl) exprTx2.getGroups().get(0));

    Transformation exprTx3 = this.createExpression3((GroupImpl) filterTx.getGroups().get(0));

    // The pivoter's output group is index 1, after its input group, and that output feeds the
    // verbose-data target.
    Transformation pivoterTx = this.createPivoter((GroupImpl) exprTx3.getGroups().get(0));
    this.createRecordVerboseSmryDataTarget((GroupImpl) pivoterTx.getGroups().get(1));

    // This second branch reads exprTx2 directly, not the filter, so the aggregate counts all key
    // combinations and not only the violating ones.
    Transformation aggTx = this.createAggregate((GroupImpl) exprTx2.getGroups().get(0));

    // createPivoter is reused here. The aggregator group carries no per-field value ports, so this
    // pivoter gets no ColumnValue@@@ output, which is why only field names reach the per-field
    // result target.
    Transformation pivoterTx1 = this.createPivoter((GroupImpl) aggTx.getGroups().get(0));
    this.createFuncResFields((GroupImpl) pivoterTx1.getGroups().get(1));
    // Both summary targets read the same aggregator group, so they receive the same aggregated
    // row.
    this.createCkeResSmry((GroupImpl) aggTx.getGroups().get(0));
    this.createFuncResSmry((GroupImpl) aggTx.getGroups().get(0));
  }

  // Creates the source transformation
  private Transformation createSource() {
    ProfileableRecord profileableRecord =
        ((RecordFunction) this.funcCtxt.getFunctionDefinition()).getProfileRecord();
    // Setting the shared field-to-element map here is required, because createDimUpdate and every
    // later step look up element names in it.
    this.fieldToElementMap =
        MappingGenUtil.buildProfileableFieldToDataAccessElementMap(profileableRecord);
    // The final false argument is passed straight to the source creator. The selected fields come
    // from the function definition, not from the candidate-key cast, but both refer to the same
    // object.
    Transformation srcTx =
        SourceCreatorSingleton.getInstance()
            .getSourceCreator()
            .createSource(
                profileableRecord,
                this.fieldToElementMap,
                ((RecordFunction) this.funcCtxt.getFunctionDefinition()).getSelectedFields(),
                this.mapping,
                false);
    return srcTx;
  }

  // Creates the source transformation with a SQL override.
  private Transformation createSourceWithSQL() {
    ProfileableRecord profileableRecord =
        ((RecordFunction) this.funcCtxt.getFunctionDefinition()).getProfileRecord();
    // This fills the same shared map as createSource, so the downstream steps behave the same on
    // both paths.
    this.fieldToElementMap =
        MappingGenUtil.buildProfileableFieldToDataAccessElementMap(profileableRecord);
    //get the table name.
    RelationalRecord relRecord = null;
    ReadRelationalDataSourceOperation readDSO = (ReadRelationalDataSourceOperation)ProfileCommonUtility.getDSO(profileableRecord);
    // Only the first table definition of the read operation is used as the FROM table.
    relRecord = (RelationalRecord) readDSO.getTableDefinitions().get(0);
    if(relRecord == null){
    	relRecord = (RelationalRecord) readDSO.getTableDefinitions().get(0);
    }
    
    //Find out the ConnectInfo
    //Let's get the Connect Info first.
    ConnectInfo srcConnectInfo = null;
    // The connection info stays null unless the read signature's default config is a relational
    // runtime config. When it is null, no reserved-word list is chosen below.
    ReadCapability readCapability = DSOUtilsImpl.getInstance().getReadSignature(readDSO);
    if (readCapability.getDefaultConfig() instanceof RelationalDSORuntimeConfig) {
      RelationalDSORuntimeConfig runtimeConfig =
          (RelationalDSORuntimeConfig) readCapability.getDefaultConfig();
      srcConnectInfo = runtimeConfig.getConnectInfo();
    }
    
    String schemaName = "";
    // The schema comes from the logical schema's physical name when one is present. Otherwise the
    // owner name is used and the record's logical schema is cleared, which changes the shared
    // record object that the mapping builder later sees.
    if(relRecord.getLogicalSchema()!=null){
    	schemaName = relRecord.getLogicalSchema().getPhysicalName();
    }
    else{
    	schemaName = relRecord.getOwnerName();
    	//so mapping builder does not try to use the physical name
    	//and perform a lookup and put the schema name with quotes.
    	relRecord.setLogicalSchema(null);
    }
    
    boolean isQuoteEnabled = false;
    QuoteCharEnum quoteCharEnum = ProfileCommonUtility.getQuoteCharEnum(srcConnectInfo);
    boolean isMixedCaseEnabled = ProfileCommonUtility.isMixedCaseEnabled(srcConnectInfo);
    // Identifier quoting is switched on when the connection defines a quote character or has mixed
    // case enabled. getQuotedName receives both the flag and the character.
    if(null!=quoteCharEnum || isMixedCaseEnabled){
    	isQuoteEnabled = true;
    }
    
    String tableName = "";

    List<String> dbSpecificReservedWords = null;
    // Reserved words are looked up by the connection type, so getQuotedName can quote identifiers
    // that clash with that database's keywords.
    HashMap<String, List<String>> reservedWordsMap = ReservedWordsReader.getInstance().fetchReservedWords();
    if (reservedWordsMap != null && srcConnectInfo != null) {
      dbSpecificReservedWords = reservedWordsMap.get(srcConnectInfo.getConnectionType());
    }

    // Schema and table are passed through the same quoting rules as the column names, and then
    // joined as schema.table. The dot is dropped when the schema string is empty.
    schemaName = MappingGenUtil.getQuotedName(schemaName, quoteCharEnum, isQuoteEnabled, dbSpecificReservedWords);
    tableName = MappingGenUtil.getQuotedName(relRecord.getPhysicalName(),quoteCharEnum,isQuoteEnabled, dbSpecificReservedWords);
    String qualifiedTableName = "";
    if(!schemaName.isEmpty()){
    	qualifiedTableName = schemaName+"."+tableName;
    }
    else{
    	qualifiedTableName = tableName;
    }
    //build the select clause.
    StringBuilder selectClause = new StringBuilder();
    StringBuilder groupByClause = new StringBuilder();
    StructuralFeature element = null;
    List<SQLQueryField> queryFields = new ArrayList<SQLQueryField>();
    selectClause.append("SELECT ");
    // Suppose there are two selected fields, A and B, with elements ea and eb, and getQuotedName
    // returns names unchanged. The loop then builds SELECT A AS "ea", B AS "eb", COUNT(*)  AS
    // "VALUE_FREQ_@@@" and a GROUP BY of A, B.
    Iterator<ProfileableField> itr = this.candidateKeyFunctionDef.getSelectedFields().iterator();
    while(itr.hasNext()){
    	ProfileableField field = itr.next();
    	element = this.fieldToElementMap.get(field);
    	//Put quotes around field names to prevent errors
    	selectClause.append(MappingGenUtil.getQuotedName(field.getName(), quoteCharEnum, isQuoteEnabled, dbSpecificReservedWords)).append(" AS ").append("\"").append(element.getName()).append("\"");
    	groupByClause.append(MappingGenUtil.getQuotedName(field.getName(), quoteCharEnum, isQuoteEnabled, dbSpecificReservedWords));
    	// The query field list must line up one-to-one and in order with the SELECT columns. This
    	// includes the trailing count column added when the iterator reaches the last field.
    	queryFields.add(new SQLQueryField(element.getName(), (DataType)
                element.getType(), element.getPrecision(), element.getScale()));
    	if(itr.hasNext()){
    		selectClause.append(", ");
    		groupByClause.append(", ");
    	}
    	else{
    		// The count column is appended only on the last iteration, so VALUE_FREQ_@@@ is both
    		// the final SELECT column and the final query field.
    		selectClause.append(", "); //Add a comma after the last field, since we need to add the count field.
    		selectClause.append("COUNT(*) ").append(" AS ").append("\"").append("VALUE_FREQ_@@@").append("\"");
    		queryFields.add(new SQLQueryField("VALUE_FREQ_@@@",
                    Platform.integerDT, 10, 0));
    	}
    }
    // One result row per distinct combination of the selected fields comes back, carrying its
    // occurrence count. This is why generateMapping skips the value-frequency step on this path.
    String sqlQuery = selectClause.toString() + " FROM " + qualifiedTableName + " GROUP BY " + groupByClause.toString();
    Transformation srcTx =
        SourceCreatorSingleton
            .getInstance()
            .getSourceCreator()
            .createSourceWithSqlOverride(this.functionGroup, profileableRecord, sqlQuery, queryFields
                , this.mapping);
    return srcTx;
  }

  /**
   * Creates a custom transformation that passes each selected element through by name. Its output
   * adds integer ports for the profile version key, the run key, and ports named after funcCtxt's
   * record key and function key, which later expressions refer to by those names.
   */
  private Transformation createDimUpdate(GroupImpl srcGroup) {
    Transformation dimupdateTx =
        new TransformationImpl(mapping, Transformation.Type.eCustomTransformation,
            "t_DP_DIMUPDATE");
    dimupdateTx.setProperty("MODULE_NAME@@@", "idpdimupdate");
    dimupdateTx.setProperty("FUNCTION_NAME@@@", "dimupdate");
    Group dimupdateInputGroup = new GroupImpl(Group.GroupType.eInputGroup, "InputGroup1", dimupdateTx);
    Group dimupdateOutputGroup = new GroupImpl(Group.GroupType.eOutputGroup, "OutputGroup1", dimupdateTx);
    List<ProfileableField> selectedFields = this.candidateKeyFunctionDef.getSelectedFields();
    // Input ports are created and linked from the source by element name. Output ports are
    // declared separately with the element's type, precision and scale, because the output group
    // of a custom transformation is not linked automatically.
    for (ProfileableField field : selectedFields) {
      StructuralFeature element = this.fieldToElementMap.get(field);
      mapping.createAndLink(srcGroup, dimupdateInputGroup,
          element.getName(), element.getName());
      dimupdateOutputGroup.addPort(
          new PortImpl.Builder(dimupdateOutputGroup, element.getName())
              .setIsInput(false)
              .setIsOutput(true)
              .setType((DataType) element.getType())
              .setPrecision(element.getPrecision())
              .setScale(element.getScale())
              .build());
    }
    dimupdateOutputGroup.addPort(new PortImpl.Builder(dimupdateOutputGroup,
        "PROFILE_VERSION_KEY_@@@")
        .setIsInput(false)
        .setIsOutput(true)
        .setType(Platform.integerDT)
        .setPrecision(10)
        .setScale(0).build());
    dimupdateOutputGroup.addPort(new PortImpl.Builder(dimupdateOutputGroup,
        "PROFILE_RUN_KEY_@@@")
        .setIsInput(false)
        .setIsOutput(true)
        .setType(Platform.integerDT)
        .setPrecision(10)
        .setScale(0).build());
    // The port name is the record key string itself. createExpression uses the same string as the
    // expression of SourceKey@@@, and createValueFrequency links from this port by that name.
    dimupdateOutputGroup.addPort(new PortImpl.Builder(dimupdateOutputGroup,
        this.funcCtxt.getRecordKey())
        .setIsInput(false)
        .setIsOutput(true)
        .setType(Platform.integerDT)
        .setPrecision(10)
        .setScale(0).build());
    dimupdateOutputGroup.addPort(new PortImpl.Builder(dimupdateOutputGroup,
        this.funcCtxt.getFunctionKey())
        .setIsInput(false)
        .setIsOutput(true)
        .setType(Platform.integerDT)
        .setPrecision(10)
        .setScale(0).build());
    // VALUE_FREQ_@@@ exists on the source only in the SQL-override path. Passing it through here
    // lets the later steps find it either way.
    if (srcGroup.getPort("VALUE_FREQ_@@@") != null) {
      mapping.createAndLink(srcGroup, dimupdateInputGroup,
          "VALUE_FREQ_@@@", "VALUE_FREQ_@@@");
      dimupdateOutputGroup.addPort(new PortImpl.Builder(dimupdateOutputGroup,"VALUE_FREQ_@@@")
              .setIsInput(false)
              .setIsOutput(true)
              .setType(Platform.integerDT)
              .setPrecision(10)
              .setScale(0).build());
    }
    mapping.addTransformation(dimupdateTx);
    ConnectInfo tgtConnectInfo = this.functionMappingMetadata.getTargetConnectInfo();
    // Dimension-update properties come from the target connection, not the source connection.
    MappingGenUtil.addDimensionUpdateProperties(dimupdateTx, tgtConnectInfo, this.functionGroup);

    return dimupdateTx;
  }

  /**
   * Creates an input/output expression linked to the dimension-update output. It adds string
   * copies of some values and literal column-name ports, plus copies of the function and record
   * keys under the fixed names FUNCTION_KEY_@@@ and SourceKey@@@.
   */
  private Transformation createExpression(GroupImpl inputGroup) {
    Transformation exprTx =
        new TransformationImpl(mapping, Transformation.Type.eExpression, "t_DP_EXPRESSION");
    Group exprGroup = new GroupImpl(Group.GroupType.eInputOutputGroup, null, exprTx);
    // Calling link before adding the ports means the extra ports below are added after the ones
    // coming from the dimension update.
    mapping.link(inputGroup, exprGroup);
    mapping.addTransformation(exprTx);

    // add the string passthru ports
    List<ProfileableField> selectedFields = this.candidateKeyFunctionDef.getSelectedFields();
    for (ProfileableField field : selectedFields) {
      StructuralFeature element = this.fieldToElementMap.get(field);
      // A field that needs conversion, or a date field, gets an extra string port named element
      // name plus "@", holding TO_CHAR of the value. Later steps check whether this port exists
      // and prefer it over the raw port.
      if (MappingGenUtil.needsConversion(element) || element.getType() == Platform.dateDT) {
        exprGroup.addPort(new PortImpl.Builder(exprGroup, element.getName() + "@")
          .setIsInput(false)
          .setIsOutput(true)
          .setType(Platform.stringDT)
          .setPrecision(MappingGenUtil.getStringLengthForData(element))
          .setScale(0)
          .setPortExpression("TO_CHAR(" + element.getName() + ")")
          .build());
      }
      // The port is named from the rule-set builder's column index and holds the field name as a
      // quoted string literal. Single quotes are escaped so the literal stays valid, and
      // createValueFrequency and createAggregate link this port under the same name.
      exprGroup.addPort(new PortImpl.Builder(exprGroup,
          "ColumnName@@@_" + this.functionGroup.getRuleSetBuilder()
          .getColumnIndex(field)) // should be linked to the next expression.
          .setIsInput(false)
          .setIsOutput(true)
          .setType(Platform.stringDT)
          .setPrecision(255)
          .setScale(0)
          .setPortExpression("'" + MappingGenUtil.escapeSingleQuote(field.getName()) + "'")
          .build());
    }
    // The expression is the function key string, which resolves to the dimension-update port of
    // that name. This turns a context-specific port name into the fixed name FUNCTION_KEY_@@@ used
    // downstream.
    exprGroup.addPort(new PortImpl.Builder(exprGroup, "FUNCTION_KEY_@@@")
      .setIsInput(false)
      .setIsOutput(true)
      .setType(Platform.integerDT)
      .setPrecision(10)
      .setScale(0)
      .setPortExpression(this.funcCtxt.getFunctionKey())
      .build());
    // the following port will be passed to the pivoter to enforce uniqueness of a pivot value
    exprGroup.addPort(new PortImpl.Builder(exprGroup, "SourceKey@@@")
      .setIsInput(false).setIsOutput(true).setType(Platform.integerDT)
      .setPrecision(10)
      .setScale(0)
      .setPortExpression(this.funcCtxt.getRecordKey())
      .build());
    return exprTx;
  }

  /**
   * Creates the custom value-frequency step that is used only when there is no SQL override. The
   * fixed keys enter with an _in0 suffix and field values with an _in1_value suffix, and the
   * outputs use the plain names plus a new integer VALUE_FREQ_@@@.
   */
  private Transformation createValueFrequency(GroupImpl exprGroup) {
    Transformation valFreqTx =
        new TransformationImpl(mapping, Transformation.Type.eCustomTransformation,
            "t_DP_VALFREQ_");
    valFreqTx.setProperty("MODULE_NAME@@@", "pmdpvalfreq");
    valFreqTx.setProperty("FUNCTION_NAME@@@", "dpvalfreq");
    // The sort memory size is read from the ValueFrequencyMemSize property, with "32" as the
    // default when the property is missing.
    valFreqTx.setProperty("NSORT_MEM_SIZE",
        PropertiesReader.getInstance().getProperty("ValueFrequencyMemSize", "32"));
    valFreqTx.setProperty("TEMP_DISKS", "$PMTempDir");

    // create groups
    Group inputGroup = new GroupImpl(Group.GroupType.eInputGroup, "InputGroup1", valFreqTx);
    Group outputGroup = new GroupImpl(Group.GroupType.eOutputGroup, "OutputGroup1", valFreqTx);

    // connect inputs with the expression output
    mapping.createAndLink(exprGroup, inputGroup,
        "PROFILE_VERSION_KEY_@@@",
        "PROFILE_VERSION_KEY_@@@_in0");
    // create output port
    outputGroup.addPort(new PortImpl.Builder(outputGroup, "PROFILE_VERSION_KEY_@@@")
        .setIsOutput(true)
        .setPrecision(10)
        .setScale(0)
        .setType(Platform.integerDT)
        .build());
    // connect inputs with the expression output
    mapping.createAndLink(exprGroup, inputGroup,
        "PROFILE_RUN_KEY_@@@",
        "PROFILE_RUN_KEY_@@@_in0");
    // create output port
    outputGroup.addPort(new PortImpl.Builder(outputGroup, "PROFILE_RUN_KEY_@@@")
        .setIsOutput(true)
        .setPrecision(10)
        .setScale(0)
        .setType(Platform.integerDT)
        .build());
    // connect inputs with the expression output
    mapping.createAndLink(exprGroup, inputGroup,
        "FUNCTION_KEY_@@@", "FUNCTION_KEY_@@@_in0");
    // create output port
    outputGroup.addPort(new PortImpl.Builder(outputGroup, "FUNCTION_KEY_@@@")
        .setIsOutput(true)
        .setPrecision(10)
        .setScale(0)
        .setType(Platform.integerDT).
            build());
    // the following port will be passed to the pivoter
    // and will be used to enforce uniqueness of pivot value
    // connect inputs with the expression output
    mapping.createAndLink(exprGroup, inputGroup,
        this.funcCtxt.getRecordKey(),
        "SourceKey@@@_in0");
    // create output port
    outputGroup.addPort(new PortImpl.Builder(outputGroup, "SourceKey@@@")
        .setIsOutput(true)
        .setPrecision(10).setScale(0).setType(Platform.integerDT).build());
    // Every field output is declared as a string, whatever its source type. The precision comes
    // from getStringLengthForData, which is also the length used for the TO_CHAR ports.
    for (ProfileableField field :
        this.candidateKeyFunctionDef.getSelectedFields()) {
      StructuralFeature element = this.fieldToElementMap.get(field);
      // The converted "@" port is fed in when createExpression made one. Otherwise the raw element
      // port is used, so the module always receives the value under the same _in1_value name.
      if (exprGroup.getPort(element.getName() + "@") != null) {
        mapping.createAndLink(exprGroup, inputGroup,
            element.getName() + "@", element.getName() + "_in1_value");
      } else {
        mapping.createAndLink(exprGroup, inputGroup,
            element.getName(), element.getName() + "_in1_value");
      }
      // create output port
      outputGroup.addPort(new PortImpl.Builder(outputGroup,
          element.getName())
          .setIsOutput(true)
          .setPrecision(MappingGenUtil.getStringLengthForData(element))
          .setScale(0)
          .setType(Platform.stringDT)
          .build());

      // The column-name literal is carried through with an _in0 suffix so that it still reaches
      // the pivoter after this step.
      mapping.createAndLink(exprGroup, inputGroup,
          "ColumnName@@@_" + this.functionGroup.getRuleSetBuilder().getColumnIndex(field),
          "ColumnName@@@_" + this.functionGroup.getRuleSetBuilder().getColumnIndex(field) + "_in0");
      outputGroup.addPort(new PortImpl.Builder(outputGroup,
          "ColumnName@@@_" + this.functionGroup.getRuleSetBuilder().getColumnIndex(field))
          .setIsOutput(true)
          .setPrecision(255)
          .setScale(0)
          .setType(Platform.stringDT)
          .build());
    }
    // VALUE_FREQ_@@@ has no matching input link. It is produced by the module itself.
    outputGroup.addPort(new PortImpl.Builder(outputGroup, "VALUE_FREQ_@@@")
        .setIsOutput(true)
        .setPrecision(10)
        .setScale(0)
        .setType(Platform.integerDT)
        .build());
    mapping.addTransformation(valFreqTx);
    return valFreqTx;
  }

  /**
   * Creates a filter that passes duplicated combinations and combinations with any null key field,
   * and leaves out unique, fully populated rows.
   */
  private Transformation createFilter(GroupImpl inputGroup) {
    Transformation filterTx =
        new TransformationImpl(mapping, Transformation.Type.eFilter, "t_DP_Filter");
    StringBuilder filterConidtion = new StringBuilder();
    // " OR " is added after every field except the last one in the list. The last field is found
    // by identity comparison, so the condition has no trailing operator.
    for (ProfileableField field : this.candidateKeyFunctionDef.getSelectedFields()) {
      StructuralFeature sf = this.fieldToElementMap.get(field);
      filterConidtion.append("ISNULL(" + sf.getName() + ")");
      if (this.candidateKeyFunctionDef.getSelectedFields().get(this.candidateKeyFunctionDef.getSelectedFields().size()-1)
          != field) {
        filterConidtion.append(" OR ");
      }
    }
    
    // With fields ea and eb, the condition is (VALUE_FREQ_@@@ > 1 ) OR (ISNULL(ea) OR ISNULL(eb)).
    filterTx.setProperty("FILTER_CONDITION@@@",
        "(VALUE_FREQ_@@@ > 1 ) OR (" + filterConidtion.toString() + ")");
    Group filterGroup = new GroupImpl(Group.GroupType.eInputOutputGroup, null,
        filterTx);
    this.mapping.link(inputGroup, filterGroup);
    this.mapping.addTransformation(filterTx);
    return filterTx;
  }

  /**
   * Aggregates the rows from createExpression2, where each row stands for one key combination with
   * its frequency. It produces unique count, total rows, unique percentage and null count.
   */
  private Transformation createAggregate(GroupImpl inputGroup) {
    Transformation aggTx =
        new TransformationImpl(mapping, Transformation.Type.eAggregator, "t_DP_Agg");
    Group aggGroup = new GroupImpl(Group.GroupType.eInputOutputGroup, null, aggTx);
    mapping.createAndLink(inputGroup, aggGroup,
        "PROFILE_VERSION_KEY_@@@",
        "PROFILE_VERSION_KEY_@@@");
    mapping.createAndLink(inputGroup, aggGroup,
        "PROFILE_RUN_KEY_@@@",
        "PROFILE_RUN_KEY_@@@");
    // Grouping is by FUNCTION_KEY_@@@ and ROW_IDENTIFIER_@@@. ROW_IDENTIFIER_@@@ is the constant 1
    // set in createExpression2, so there is one output row per function key, and the other linked
    // ports are ungrouped pass-throughs.
    mapping.createAndLink(inputGroup, aggGroup,
        "FUNCTION_KEY_@@@",
        "FUNCTION_KEY_@@@")
        .setIsGroupBy(true);
    mapping.createAndLink(inputGroup, aggGroup,
        "ROW_IDENTIFIER_@@@", "ROW_IDENTIFIER_@@@")
        .setIsGroupBy(true);
    mapping.createAndLink(inputGroup, aggGroup, "SourceKey@@@", "SourceKey@@@");
    mapping.createAndLink(inputGroup, aggGroup, "RowNumber@@@", "RowNumber@@@");
    mapping.createAndLink(inputGroup, aggGroup, "VERBOSE_MODE_@@@", "VERBOSE_MODE_@@@");

    mapping.createAndLink(inputGroup, aggGroup, "VALUE_FREQ_@@@", "VALUE_FREQ_@@@");
    mapping.createAndLink(inputGroup, aggGroup, "ISNULL_VALUE_@@@", "ISNULL_VALUE_@@@");
    for (ProfileableField field : this.candidateKeyFunctionDef.getSelectedFields()) {
      mapping.createAndLink(inputGroup, aggGroup,
          "ColumnName@@@_" + this.functionGroup.getRuleSetBuilder().getColumnIndex(field),
          "ColumnName@@@_" + this.functionGroup.getRuleSetBuilder().getColumnIndex(field));
    }
    // Combinations that contain a null are not counted as unique. For example, rows (x, freq 2,
    // null 0), (y, freq 1, null 0) and (null, freq 3, null 1) give COUNT(*) = 3 minus SUM = 1,
    // which is 2.
    aggGroup.addPort(new PortImpl.Builder(aggGroup, "DistinctCount_@@@")
        .setIsOutput(true)
        .setPrecision(10)
        .setScale(0)
        .setType(Platform.integerDT)
        // a null sum of null rows counts as 0
        .setPortExpression("COUNT(*) - IIF(ISNULL(SUM(ISNULL_VALUE_@@@)),0, SUM(ISNULL_VALUE_@@@))")
        .build());
    // Summing the frequencies gives back the original row count. In the example above, 2 + 1 + 3 =
    // 6.
    aggGroup.addPort(new PortImpl.Builder(aggGroup, "TOTAL_ROWS")
        .setIsOutput(true)
        .setPrecision(10)
        .setScale(0)
        .setType(Platform.integerDT)
        .setPortExpression("SUM(VALUE_FREQ_@@@)")
        .build());
    // This is the same unique count times 100, divided by the total rows. With the example, 2 *
    // 100 / 6 gives 33.33, and precision 5 with scale 2 still holds 100.00.
    aggGroup.addPort(new PortImpl.Builder(aggGroup, "DistinctPerc_@@@")
        .setIsOutput(true)
        .setPrecision(5)
        .setScale(2)
        .setType(Platform.decimalDT)
        .setPortExpression("((COUNT(*) - IIF(ISNULL(SUM(ISNULL_VALUE_@@@)),0, " +
            "SUM(ISNULL_VALUE_@@@))) * 100 )/(SUM(VALUE_FREQ_@@@))")
        .build());
    // Each flagged combination contributes its full frequency. In the example, only the null row
    // counts, giving 1 * 3 = 3.
    aggGroup.addPort(new PortImpl.Builder(aggGroup, "NULL_COUNT")
        .setIsOutput(true)
        .setPrecision(10)
        .setScale(0)
        .setType(Platform.integerDT)
        .setPortExpression("IIF(ISNULL(SUM(ISNULL_VALUE_@@@ * VALUE_FREQ_@@@)),0, " +
            "SUM(ISNULL_VALUE_@@@ * VALUE_FREQ_@@@))")
        .build());
    mapping.addTransformation(aggTx);
    return aggTx;
  }

  /**
   * Links the upstream group and appends row numbering, a constant row identifier, the verbose
   * mode and the null flag. Both the filter branch and the aggregate branch start from this
   * expression.
   */
  private Transformation createExpression2(GroupImpl inputGroup) {
    Transformation exprTx =
        new TransformationImpl(mapping, Transformation.Type.eExpression, "t_DP_Expr");
    Group exprGroup = new GroupImpl(Group.GroupType.eInputOutputGroup, null, exprTx);
    mapping.link(inputGroup, exprGroup);

    // A variable port that adds 1 to its previous value on each row. RowNumber@@@ exposes it so
    // that rows are numbered in arrival order.
    exprGroup.addPort(new PortImpl.Builder(exprGroup, "RowNumber@@@_Var")
        .setIsInput(false).setIsVariable(true).setIsOutput(false).setType(Platform.integerDT)
        .setPrecision(10).setScale(0)
        .setPortExpression("RowNumber@@@_Var + 1")
        .build());
    exprGroup.addPort(new PortImpl.Builder(exprGroup, "RowNumber@@@")
        .setIsInput(false).setIsOutput(true).setType(Platform.integerDT).setPrecision(10)
        .setScale(0)
        .setPortExpression("RowNumber@@@_Var")
        .build());
    // This constant 1 acts as a group-by key in createAggregate and is written to the
    // ROW_IDENTIFIER column of the targets.
    exprGroup.addPort(new PortImpl.Builder(exprGroup, "ROW_IDENTIFIER_@@@")
        .setIsInput(false).setIsOutput(true).setType(Platform.integerDT).setPrecision(10)
        .setScale(0)
        .setPortExpression("1")
        .build());
    // The verbose mode is written as the ordinal of INVALID_ROWS, as text, so the port holds that
    // number as a literal expression.
    int verboseType = VerbosePolicy.INVALID_ROWS.ordinal();
    exprGroup.addPort(new PortImpl.Builder(exprGroup, "VERBOSE_MODE_@@@")
        .setIsInput(false).setIsOutput(true).setType(Platform.integerDT).setPrecision(10)
        .setScale(0)
        .setPortExpression(verboseType + "")
        .build());
    // The OR expression lists every selected field's element, joined without a trailing operator.
    // For example, (ISNULL(ea) OR ISNULL(eb)).
    StringBuilder nullExpr = new StringBuilder();
    Iterator<ProfileableField> itr = 
        this.candidateKeyFunctionDef.getSelectedFields().iterator();
    while(itr.hasNext()){
    	ProfileableField field = itr.next();
    	StructuralFeature element =
    			this.fieldToElementMap.get(field);
    	nullExpr.append("ISNULL(" + element.getName() + ")");
    	if(itr.hasNext()){
    		nullExpr.append(" OR ");
    	}
    }
    // The boolean result is stored in an integer port. Later steps use it as a 0/1 flag, through
    // SUM and through the > 0 test.
    exprGroup.addPort(new PortImpl.Builder(exprGroup, CandidateKeyValidationHandler.ISNULL_KEY)
        .setIsOutput(true)
        .setPrecision(10)
        .setScale(0)
        .setType(Platform.integerDT)
        .setPortExpression("(" + nullExpr.toString() + ")")
        .build());

    mapping.addTransformation(exprTx);
    return exprTx;
  }

  /**
   * Adds a VIOLATIONS_@@@ count to the filtered rows. createPivoter prefers this port over
   * VALUE_FREQ_@@@ when it is present.
   */
  private Transformation createExpression3(GroupImpl inputGroup) {
    Transformation exprTx =
        new TransformationImpl(mapping, Transformation.Type.eExpression, "t_DP_Expr");
    Group exprGroup = new GroupImpl(Group.GroupType.eInputOutputGroup, null, exprTx);
    mapping.link(inputGroup, exprGroup);

    // A combination with a null counts all its occurrences as violations, while a duplicate
    // without nulls counts all but one. For example, null 1 with freq 3 gives 3, and null 0 with
    // freq 3 gives 2.
    exprGroup.addPort(new PortImpl.Builder(exprGroup, "VIOLATIONS_@@@")
        .setIsInput(false)
        .setIsOutput(true)
        .setType(Platform.integerDT)
        .setPrecision(10)
        .setScale(0)
        .setPortExpression("IIF(ISNULL_VALUE_@@@ > 0," +
            "ISNULL_VALUE_@@@ * VALUE_FREQ_@@@" +
            ",VALUE_FREQ_@@@-1)")
        .build());
    mapping.addTransformation(exprTx);
    return exprTx;
  }

  /**
   * Reused by both branches. It feeds the fixed keys with an _in1 suffix and each selected field's
   * column name and value under _in1, _in2 and so on in selected-field order, and declares a
   * single ColumnName@@@ and ColumnValue@@@ pair on the output.
   */
  private Transformation createPivoter(GroupImpl filterGroup) {
    Transformation pivoterTx =
        new TransformationImpl(mapping, Transformation.Type.eCustomTransformation, "t_DP_PVT");
    pivoterTx.setProperty("MODULE_NAME@@@", "pmdppivoter");
    pivoterTx.setProperty("FUNCTION_NAME@@@", "dppivoter");
    Group pivoteInGroup = new GroupImpl(Group.GroupType.eInputGroup, "InputGroup1",
        pivoterTx);
    Group pivoterOutGroup = new GroupImpl(Group.GroupType.eOutputGroup, "OutputGroup1",
        pivoterTx);
    mapping.createAndLink(filterGroup, pivoteInGroup,
        "PROFILE_VERSION_KEY_@@@",
        "PROFILE_VERSION_KEY_@@@_in1");
    mapping.createAndLink(filterGroup, pivoteInGroup,
        "PROFILE_RUN_KEY_@@@",
        "PROFILE_RUN_KEY_@@@_in1");
    mapping.createAndLink(filterGroup, pivoteInGroup,
        "FUNCTION_KEY_@@@",
        "FUNCTION_KEY_@@@_in1");
    mapping.createAndLink(filterGroup, pivoteInGroup, "SourceKey@@@",
        "SourceKey@@@_in1");
    mapping.createAndLink(filterGroup, pivoteInGroup,
        "ROW_IDENTIFIER_@@@",
        "ROW_IDENTIFIER_@@@_in1");
    mapping.createAndLink(filterGroup, pivoteInGroup,
        "RowNumber@@@", "RowNumber@@@_in1");
    mapping.createAndLink(filterGroup, pivoteInGroup,
        "VERBOSE_MODE_@@@", "VERBOSE_MODE_@@@_in1");
    // When VIOLATIONS_@@@ is present, it is fed into the VALUE_FREQ_@@@ input. That is why the
    // verbose target's FREQUENCY_COUNT gets violation counts in the filter branch.
    if (filterGroup.getPort("VIOLATIONS_@@@") != null) {
      mapping.createAndLink(filterGroup, pivoteInGroup,
          "VIOLATIONS_@@@", "VALUE_FREQ_@@@_in1");
    } else {
      mapping.createAndLink(filterGroup, pivoteInGroup,
          "VALUE_FREQ_@@@", "VALUE_FREQ_@@@_in1");
    }
    // normalize the inputs
    int index = 1;
    boolean isColumnValuePresent = false;
    // The index starts at 1 and rises once per field, whether or not a value port was linked, so
    // names and values with the same suffix belong to the same field.
    for (ProfileableField field : this.candidateKeyFunctionDef.getSelectedFields()) {
      StructuralFeature element = this.fieldToElementMap.get(field);
      mapping.createAndLink(filterGroup, pivoteInGroup,
          "ColumnName@@@_" + this.functionGroup.getRuleSetBuilder().getColumnIndex(field),
          "ColumnName@@@_in" + index);
      // the column value is linked only if the input group carries it
      if (filterGroup.getPort(element.getName() + "@") != null) {
        mapping.createAndLink(filterGroup, pivoteInGroup,
            element.getName() + "@", "ColumnValue@@@_in" + index);
        isColumnValuePresent = true;
      } else if (filterGroup.getPort(element.getName()) != null) {
        mapping.createAndLink(filterGroup, pivoteInGroup,
            element.getName(), "ColumnValue@@@_in" + index);
        isColumnValuePresent = true;
      }
      index++;
    }
    pivoterOutGroup.addPort(new PortImpl.Builder(pivoterOutGroup, "PROFILE_VERSION_KEY_@@@")
        .setIsInput(false).setIsOutput(true).setType(Platform.integerDT).setPrecision(10)
        .setScale(0)
        .build());
    pivoterOutGroup.addPort(new PortImpl.Builder(pivoterOutGroup, "PROFILE_RUN_KEY_@@@")
        .setIsInput(false).setIsOutput(true).setType(Platform.integerDT).setPrecision(10)
        .setScale(0)
        .build());
    pivoterOutGroup.addPort(new PortImpl.Builder(pivoterOutGroup, "FUNCTION_KEY_@@@")
        .setIsInput(false).setIsOutput(true).setType(Platform.integerDT)
        .setPrecision(10).setScale(0)
        .build());
    pivoterOutGroup.addPort(new PortImpl.Builder(pivoterOutGroup, "SourceKey@@@")
        .setIsInput(false).setIsOutput(true).setType(Platform.integerDT).setPrecision(10)
        .setScale(0)
        .build());
    pivoterOutGroup.addPort(new PortImpl.Builder(pivoterOutGroup, "ColumnName@@@")
        .setIsInput(false).setIsOutput(true).setType(Platform.stringDT).setPrecision(255)
        .setScale(0)
        .build());
    // The ColumnValue@@@ output is declared only if at least one value input was linked. For the
    // aggregator input no value ports exist, so it is left out.
    if (isColumnValuePresent) {
      pivoterOutGroup.addPort(new PortImpl.Builder(pivoterOutGroup, "ColumnValue@@@")
          .setIsInput(false).setIsOutput(true).setType(Platform.stringDT).setPrecision(255)
          .setScale(0)
          .build());
    }
    pivoterOutGroup.addPort(new PortImpl.Builder(pivoterOutGroup, "VALUE_FREQ_@@@")
        .setIsInput(false).setIsOutput(true).setType(Platform.integerDT)
        .setPrecision(10).setScale(0)
        .build());
    pivoterOutGroup.addPort(new PortImpl.Builder(pivoterOutGroup, "ROW_IDENTIFIER_@@@")
        .setIsInput(false).setIsOutput(true).setType(Platform.integerDT).setPrecision(10)
        .setScale(0)
        .build());
    pivoterOutGroup.addPort(new PortImpl.Builder(pivoterOutGroup, "RowNumber@@@")
        .setIsInput(false).setIsOutput(true).setType(Platform.integerDT)
        .setPrecision(10).setScale(0)
        .build());
    pivoterOutGroup.addPort(new PortImpl.Builder(pivoterOutGroup, "VERBOSE_MODE_@@@")
        .setIsInput(false).setIsOutput(true).setType(Platform.integerDT).setPrecision(10)
        .setScale(0)
        .build());
    mapping.addTransformation(pivoterTx);
    return pivoterTx;
  }

  /**
   * Writes the pivoted violation rows to the verbose summary data table on the target connection.
   * Each internal port is mapped to a target column name.
   */
  private void createRecordVerboseSmryDataTarget(GroupImpl inputGroup) {
    Table riaResSmry = TargetUtil.getInstance()
        .createRecordVerboseSmryDataTarget();
    Transformation ckeResSmryTx = new TransformationImpl(mapping,
        Transformation.Type.eTargetTransformation,
        "t_DP_IDP_VERBOSE_SMRY_DATA");
    Group targetGroup = new GroupImpl(Group.GroupType.eInputGroup, null,
        ckeResSmryTx);
    ckeResSmryTx.setProperty("TARGET_TABLE", riaResSmry);
    ckeResSmryTx.setProperty("TARGET_CONNECT_INFO",
        this.functionMappingMetadata.getTargetConnectInfo());
    mapping.createAndLink(inputGroup, targetGroup,
        "PROFILE_VERSION_KEY_@@@", "PROFILE_VERSION_KEY");
    mapping.createAndLink(inputGroup, targetGroup,
        "PROFILE_RUN_KEY_@@@", "PROFILE_RUN_KEY");
    mapping.createAndLink(inputGroup, targetGroup,
        "FUNCTION_KEY_@@@", "FUNCTION_KEY");
    mapping.createAndLink(inputGroup, targetGroup, "ROW_IDENTIFIER_@@@",
        "ROW_IDENTIFIER");
    mapping.createAndLink(inputGroup, targetGroup, "RowNumber@@@",
        "DP_ROW_NUMBER");
    mapping.createAndLink(inputGroup, targetGroup, "VERBOSE_MODE_@@@",
        "VERBOSE_TYPE");
    mapping.createAndLink(inputGroup, targetGroup, "SourceKey@@@",
        "RECORD_KEY");
    mapping.createAndLink(inputGroup, targetGroup, "ColumnName@@@",
        "FIELD_NAME");
    // This requires ColumnValue@@@ on the pivoter output, which exists only when createPivoter
    // found value ports on its input.
    mapping.createAndLink(inputGroup, targetGroup, "ColumnValue@@@",
        "FIELD_VALUE");
    mapping.createAndLink(inputGroup, targetGroup, "VALUE_FREQ_@@@",
        "FREQUENCY_COUNT");

    mapping.addTransformation(ckeResSmryTx);
  }

  /**
   * Writes the aggregated candidate-key results to the candidate-key result summary table. The
   * unique percentage is stored as VALID_ROWS_PERCENT and the unique count as UNIQUE_COUNT.
   */
  private void createCkeResSmry(GroupImpl inputGroup) {
    Table riaResSmry = TargetUtil.getInstance()
        .createCKEResSmry();
    Transformation ckeResSmryTx = new TransformationImpl(mapping,
        Transformation.Type.eTargetTransformation,
        "t_DP_IDP_CKE_RES_SMRY");
    Group targetGroup = new GroupImpl(Group.GroupType.eInputGroup, null,
        ckeResSmryTx);
    ckeResSmryTx.setProperty("TARGET_TABLE", riaResSmry);
    ckeResSmryTx.setProperty("TARGET_CONNECT_INFO",
        this.functionMappingMetadata.getTargetConnectInfo());
    mapping.createAndLink(inputGroup, targetGroup,
        "PROFILE_VERSION_KEY_@@@", "PROFILE_VERSION_KEY");
    mapping.createAndLink(inputGroup, targetGroup,
        "PROFILE_RUN_KEY_@@@", "PROFILE_RUN_KEY");
    mapping.createAndLink(inputGroup, targetGroup,
        "FUNCTION_KEY_@@@", "FUNCTION_KEY");
    mapping.createAndLink(inputGroup, targetGroup, "ROW_IDENTIFIER_@@@",
        "ROW_IDENTIFIER");
    mapping.createAndLink(inputGroup, targetGroup, "DistinctCount_@@@",
        "UNIQUE_COUNT");
    mapping.createAndLink(inputGroup, targetGroup, "DistinctPerc_@@@",
        "VALID_ROWS_PERCENT");
    mapping.createAndLink(inputGroup, targetGroup, "NULL_COUNT",
        "NULL_COUNT");
    mapping.createAndLink(inputGroup, targetGroup, "TOTAL_ROWS",
        "TOTAL_ROWS");
    mapping.addTransformation(ckeResSmryTx);
  }

  /**
   * Writes only the four key columns from the aggregator to the function result summary table.
   */
  private Transformation createFuncResSmry(GroupImpl inputGroup) {
    Table funcResSmry = TargetUtil.getInstance()
        .createFunctionResSmryTarget();
    Transformation funcResSmryTx = new TransformationImpl(mapping,
        Transformation.Type.eTargetTransformation,
        "t_DP_IDP_FUNC_RES_SMRY");
    Group targetGroup = new GroupImpl(Group.GroupType.eInputGroup, null,
        funcResSmryTx);
    funcResSmryTx.setProperty("TARGET_TABLE", funcResSmry);
    funcResSmryTx.setProperty("TARGET_CONNECT_INFO",
        this.functionMappingMetadata.getTargetConnectInfo());
    mapping.createAndLink(inputGroup, targetGroup,
        "PROFILE_VERSION_KEY_@@@", "PROFILE_VERSION_KEY");
    mapping.createAndLink(inputGroup, targetGroup,
        "PROFILE_RUN_KEY_@@@", "PROFILE_RUN_KEY");
    mapping.createAndLink(inputGroup, targetGroup,
        "FUNCTION_KEY_@@@", "FUNCTION_KEY");
    mapping.createAndLink(inputGroup, targetGroup, "ROW_IDENTIFIER_@@@",
        "ROW_IDENTIFIER");
    mapping.addTransformation(funcResSmryTx);
    return funcResSmryTx;
  }

  /**
   * Writes one row per pivoted column name, from the second pivoter, to the function result fields
   * table.
   */
  private Transformation createFuncResFields(GroupImpl inputGroup) {
    Table funcResFields = TargetUtil.getInstance()
        .createFuncResFields();
    Transformation funcResSmryTx = new TransformationImpl(mapping,
        Transformation.Type.eTargetTransformation,
        "t_DP_IDP_FUNC_RES_FIELDS");
    Group targetGroup = new GroupImpl(Group.GroupType.eInputGroup, null,
        funcResSmryTx);
    funcResSmryTx.setProperty("TARGET_TABLE", funcResFields);
    funcResSmryTx.setProperty("TARGET_CONNECT_INFO",
        this.functionMappingMetadata.getTargetConnectInfo());
    mapping.createAndLink(inputGroup, targetGroup,
        "PROFILE_VERSION_KEY_@@@", "PROFILE_VERSION_KEY");
    mapping.createAndLink(inputGroup, targetGroup,
        "PROFILE_RUN_KEY_@@@", "PROFILE_RUN_KEY");
    mapping.createAndLink(inputGroup, targetGroup,
        "FUNCTION_KEY_@@@", "FUNCTION_KEY");
    mapping.createAndLink(inputGroup, targetGroup, "ROW_IDENTIFIER_@@@",
        "ROW_IDENTIFIER");
    mapping.createAndLink(inputGroup, targetGroup, "ColumnName@@@",
        "FIELD_NAME");
    mapping.addTransformation(funcResSmryTx);
    return funcResSmryTx;
  }
  
}
