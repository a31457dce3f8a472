/*
 * Builds an XML profiling rule set for a virtual profile task from the summaries of its virtual
 * records. createRuleSet(VirtualProfileTask) keeps the enabled function definitions, groups them
 * under the record summaries they touch and numbers them in that grouping order. It then appends
 * to the root element the source metadata, an optional inter-source block, a verbose column list,
 * the sampling type and the data domains. Writing the source metadata fills the record and field
 * index maps, so the inter-source elements and the index getters depend on it having run first.
 * When a record summary has been set, every function is grouped under that one record and only it
 * is written as a source.
 */
package com.valmeto.profiling.mapping.utils;

import com.valmeto.metadata.profile.FunctionDefinition;
import com.valmeto.metadata.profile.ProfileTask;
import com.valmeto.metadata.profile.ProfileTuning;
import com.valmeto.metadata.profile.ProfileableDataDomain;
import com.valmeto.metadata.profile.ProfileableField;
import com.valmeto.metadata.profile.ProfileableRecord;
import com.valmeto.metadata.profile.SamplingPolicy;
import com.valmeto.metadata.profile.VirtualFunctionDefinition;
import com.valmeto.metadata.profile.VirtualProfileTask;
import com.valmeto.metadata.profile.VirtualProfileableRecord;
import com.valmeto.profiling.mapping.MappingColumnHint;
import com.valmeto.profiling.mapping.MappingTableHint;
import com.valmeto.profiling.mapping.VirtualRecordSummary;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Element;

/**
 * The base builder's entry points for plain profile tasks throw here, and virtual tasks are routed
 * to overloads keyed by virtual function definitions, record summaries and field summaries.
 */
public class VirtualProfileRuleSetBuilder extends ProfileDOMRuleSetBuilder
{
   // list of virtual record summaries associated with current profile 
   List<VirtualRecordSummary> virtualRecordSummaries;

   // map of each VirtualFunctionDefinition which appears in profile to its index
   protected Map<VirtualFunctionDefinition, Integer> virtualFunctionDef2Index = new HashMap<VirtualFunctionDefinition, Integer>(1);

   // map of index of VirtualRecordSummary which appear in profile based on all virtual record summaries of profile task
   protected Map<VirtualRecordSummary, Integer> virtualRecordSummary2Index = new HashMap<VirtualRecordSummary, Integer>(1);

   // map of index of field summary which appear in profile based on all virtual record summaries of profile task
   protected Map<VirtualRecordSummary.FieldSummary, String> virtualFieldIndexMap = new HashMap<VirtualRecordSummary.FieldSummary, String>(1);

   // map of field summary to the index of the record it belongs to
   protected Map<VirtualRecordSummary.FieldSummary, String> virtualRecordIndexMap = new HashMap<VirtualRecordSummary.FieldSummary, String>(1);

   // map of FieldSummary to VirtualFunctionDefinition during rule set build time
   protected Map<VirtualRecordSummary.FieldSummary, List<VirtualFunctionDefinition>> virtualFieldFunctionMap = new LinkedHashMap<VirtualRecordSummary.FieldSummary, List<VirtualFunctionDefinition>>(1);

   /**
    * Record summary to the functions registered against it during createRuleSet, in the order they
    * are met.
    */
   protected Map<VirtualRecordSummary, List<VirtualFunctionDefinition>> virtualRecordFunctionMap = new HashMap<VirtualRecordSummary, List<VirtualFunctionDefinition>>(1);

   // Record summary set when this builder is associated with a SigGen function, otherwise null.
   private VirtualRecordSummary recordSummary = null;

   /**
    * Takes effect only if called before createRuleSet: once set, no record lookups are made, every
    * function is grouped under this summary, and only it is written as a DP_SOURCE, at index 0.
    */
   public void setRecordSummary(VirtualRecordSummary recordSummary) {
      this.recordSummary = recordSummary;
   }

   private boolean isAssociatedWithSigGenFunction() {
      return (null != recordSummary);
   }

   /**
    * The given summaries are the pool against which every virtual profileable record is resolved
    * by identifier; the list reference is kept as passed, and false is handed to the base
    * constructor.
    */
   public VirtualProfileRuleSetBuilder(String repositoryName, String parentIdentifier, List<VirtualRecordSummary> virtualRecordSummaries) {
      super(repositoryName, parentIdentifier, false);
      this.virtualRecordSummaries = virtualRecordSummaries;
   }

   /**
    * Index lookups keyed by non-virtual metadata are refused; use the overloads taking a
    * VirtualFunctionDefinition, VirtualRecordSummary or FieldSummary.
    */
   @Override
   public int getFunctionIndex(FunctionDefinition function) {
      throw new UnsupportedOperationException("getFunctionIndex(FunctionDefinition function) is not supported by VirtualProfileRuleSetBuilder.");
   }

   @Override
   public int getColumnIndex(ProfileableField field) {
      throw new UnsupportedOperationException("getColumnIndex(ProfileableField field) is not supported by VirtualProfileRuleSetBuilder.");
   }

   @Override
   public int getRecordIndex(ProfileableRecord record) {
      throw new UnsupportedOperationException("getRecordIndex(ProfileableRecord record) is not supported by VirtualProfileRuleSetBuilder.");
   }

   @Override
   public void createRuleSet(ProfileTask profileTask) {
      // Dispatches on the runtime type so a VirtualProfileTask reaches the virtual overload; any
      // other task type throws.
      if(profileTask instanceof VirtualProfileTask) {
         createRuleSet((VirtualProfileTask)profileTask);
      }
      else {
         throw new UnsupportedOperationException("createRuleSet with Non-VirtualProfileTask is not supported by VirtualProfileRuleSetBuilder.");
      }
   }

   /**
    * The generic overload with plain FunctionDefinitions is refused even for virtual tasks;
    * callers must use the VirtualFunctionDefinition overload.
    */
   @Override
   public void createRuleSet(ProfileTask profileTask, List<FunctionDefinition> functionDefinitions,
                             List<ProfileTuning> profileTunings, SamplingPolicy samplingPolicy,
                             List<MappingTableHint> mappingTableHints)
   {

      throw new UnsupportedOperationException("createRuleSet with Non-VirtualProfileTask is not supported by VirtualProfileRuleSetBuilder.");
   }

   public List<VirtualRecordSummary> getVirtualRecordSummaries(List<VirtualProfileableRecord> vprs) {
      // Resolves each record by identifier against the constructor's pool; the result has one
      // entry per input record, null where no summary matches.
      return VirtualProfileUtil.getInstance().getVirtualRecordSummaries(vprs, virtualRecordSummaries);
   }

   public List<VirtualRecordSummary> getVirtualRecordSummaries() {
      return virtualRecordSummaries;
   }

   /**
    * Answers only after createRuleSet has numbered the function; an unknown or disabled definition
    * has no entry, so unboxing the null lookup throws NullPointerException.
    */
   public int getFunctionIndex(VirtualFunctionDefinition vFD) {
      return virtualFunctionDef2Index.get(vFD).intValue();
   }

   /**
    * Filled while the source metadata is written, so this answers only after createRuleSet; a
    * summary that was not written throws NullPointerException.
    */
   public int getRecordIndex(VirtualRecordSummary recordSummary) {
      return virtualRecordSummary2Index.get(recordSummary).intValue();
   }

   /**
    * Column positions are stored as strings, the form add_DP_COL_Element takes, and parsed back
    * here; the index counts from 0 within its own record, so the third field of any source gives
    * 2, and an unknown field makes parseInt throw NumberFormatException.
    */
   public int getColumnIndex(VirtualRecordSummary.FieldSummary fieldSummary) {
      return Integer.parseInt(virtualFieldIndexMap.get(fieldSummary));
   }

   public void createRuleSet(VirtualProfileTask virtualProfileTask) {
      // Disabled definitions are dropped here; the rest go on with the task's tunings and sampling
      // policy and an empty hint list, so no inferred types or DP_FORMAT children are written.
      List<VirtualFunctionDefinition> virtualFunctionDefinitionList = new ArrayList(virtualProfileTask.getVirtualFunctionDefinitions().size());
      for(VirtualFunctionDefinition vfDefn : virtualProfileTask.getVirtualFunctionDefinitions()) {
         if (vfDefn.isEnabled()) {
            virtualFunctionDefinitionList.add(vfDefn);
         }
      }
      createRuleSet(virtualProfileTask, virtualFunctionDefinitionList, virtualProfileTask.getProfileTunings(), virtualProfileTask.getSamplingPolicy(), new ArrayList(0));
   }

   public void createRuleSet(VirtualProfileTask virtualProfileTask,
                             List<VirtualFunctionDefinition> virtualFunctionDefinitions,
                             List<ProfileTuning> profileTunings,
                             SamplingPolicy samplingPolicy,
                             List<MappingTableHint> mappingTableHints)
   {
      // The flag decides whether a DP_INTERSOURCE_FUNCTION element is appended; profileRecords is
      // insertion-ordered and free of duplicates, which fixes the DPSOURCE_INDEX order, while
      // profRecords holds only the current function's records.
      boolean isInterSourceFunctionPresent = false;
      Set<VirtualRecordSummary> profileRecords = new LinkedHashSet<VirtualRecordSummary>();
      List<VirtualRecordSummary> profRecords = new ArrayList<VirtualRecordSummary>(2);
      Map<VirtualRecordSummary, List<VirtualFunctionDefinition>> source2FunctionDefinitionMap
            = new LinkedHashMap<VirtualRecordSummary, List<VirtualFunctionDefinition>>();
      for(VirtualFunctionDefinition funcDefinition : virtualFunctionDefinitions)
      {
         // With an associated record summary no lookup is made and recordSummaries stays null;
         // otherwise each of the function's records is resolved against the pool.
         List<VirtualRecordSummary> recordSummaries = (isAssociatedWithSigGenFunction() ? null
               : getVirtualRecordSummaries(funcDefinition.getVirtualProfileableRecords()));

         if (isFieldVirtualFunction(funcDefinition)) {
            VirtualRecordSummary recordSummary = recordSummaries.get(0);
            profRecords.add(recordSummary);

            VirtualRecordSummary.FieldSummary field = VirtualProfileUtil.getInstance().getFieldSummaries(funcDefinition.getVirtualProfileableRecords().get(0), recordSummary).get(0);
            List<VirtualFunctionDefinition> fieldfunctionList = virtualFieldFunctionMap.get(field);
            if(fieldfunctionList == null) {
               fieldfunctionList = new ArrayList<VirtualFunctionDefinition>();
               virtualFieldFunctionMap.put(field, fieldfunctionList);
            }
            fieldfunctionList.add(funcDefinition);
         }
         else if(isRecordVirtualFunction(funcDefinition)) {
            VirtualRecordSummary recordSummary = recordSummaries.get(0);
            profRecords.add(recordSummary);
            List<VirtualFunctionDefinition> recordfunctionList = virtualRecordFunctionMap.get(recordSummary);
            if(recordfunctionList == null) {
               recordfunctionList = new ArrayList<VirtualFunctionDefinition>();
               virtualRecordFunctionMap.put(recordSummary, recordfunctionList);
            }
            recordfunctionList.add(funcDefinition);
         }
         else if (isMultiRecordVirtualFunction(funcDefinition)) {
            // Join and key-evaluation functions contribute all of their resolved records, so each
            // record they touch becomes a source.
            isInterSourceFunctionPresent = true;
            if(null != recordSummaries) {
               profRecords.addAll(recordSummaries);
            }
         }
         // Each function is listed under every record it contributed in this pass; for example f1
         // on A and B, then f2 on B, gives A->[f1] and B->[f1, f2].
         if(isAssociatedWithSigGenFunction()) {
            List<VirtualFunctionDefinition> functionDefs = source2FunctionDefinitionMap.get(this.recordSummary);
            if (null == functionDefs) {
               functionDefs = new ArrayList<VirtualFunctionDefinition>();
               source2FunctionDefinitionMap.put(this.recordSummary, functionDefs);
            }
            functionDefs.add(funcDefinition);
         }
         else {
            for(VirtualRecordSummary record : profRecords) {
               List<VirtualFunctionDefinition> functionDefs = source2FunctionDefinitionMap.get(record);
               if (null == functionDefs) {
                  functionDefs = new ArrayList<VirtualFunctionDefinition>();
                  source2FunctionDefinitionMap.put(record, functionDefs);
               }
               functionDefs.add(funcDefinition);
            }
         }
         // Records merge into the ordered set before profRecords is reset, so the next function
         // starts from an empty list.
         profileRecords.addAll(profRecords);
         profRecords.clear();
      }

      // create a new index of FunctionDefinitions which appears in profile, so index starts from 0 to (n-1)
      Set<VirtualRecordSummary> keySet = source2FunctionDefinitionMap.keySet();
      Iterator<VirtualRecordSummary> keySetIterator = keySet.iterator();
      int functionIndex = 0;
      while(keySetIterator.hasNext()) {
         VirtualRecordSummary profileRecord = keySetIterator.next();
         for(VirtualFunctionDefinition funcDef : source2FunctionDefinitionMap.get(profileRecord)) {
            // A function listed under several records keeps the index of its first appearance:
            // with A->[f1] and B->[f1, f2], f1 gets 0 and f2 gets 1. The enabled check matters for
            // callers of the five-argument overload, which does not filter.
            if(null == virtualFunctionDef2Index.get(funcDef) && funcDef.isEnabled()) {
               virtualFunctionDef2Index.put(funcDef, functionIndex);
               functionIndex++;
            }
         }
      }

      // The order of appends fixes the element order of the rule set, and source metadata must
      // come before the inter-source block because it fills the record and field index maps that
      // block reads.
      root = addVirtualRuleSetHeader(virtualProfileTask);

      for(Element sourceMetaData : addVirtualSourceMetaData(profileRecords, mappingTableHints)) {
         root.appendChild(sourceMetaData);
      }

      for(Element srcFunction : addVirtualSrcFunction()) {
         root.appendChild(srcFunction);
      }

      for(Element colFunction : addVirtualColFunction()) {
         root.appendChild(colFunction);
      }

      // The full function list is passed; addVirtualInterSrcFunction picks out the join and
      // key-evaluation types itself.
      if(isInterSourceFunctionPresent) {
         root.appendChild(addVirtualInterSrcFunction(virtualFunctionDefinitions));
      }

      root.appendChild(addVirtualColVerboseList(profileRecords));

      root.appendChild(addVirtualSamplingType(samplingPolicy));

      for(Element dataDomain : addVirtualDataDomain(virtualProfileTask.getSelectedDomains())) {
         root.appendChild(dataDomain);
      }

      xmlRuleSet.appendChild(root);
   }

   /**
    * Matches the two function-type codes that addVirtualInterSrcFunction turns into elements.
    */
   private boolean isMultiRecordVirtualFunction(VirtualFunctionDefinition vFD) {
      return (vFD.getFunctionType().equals("IFN_PKFKEVAL") ||
              vFD.getFunctionType().equals("IFN_OUTERJOIN"));
   }

   private boolean isFieldVirtualFunction(VirtualFunctionDefinition vFD) {
      return false;
   }

   private boolean isRecordVirtualFunction(VirtualFunctionDefinition vFD) {
      return false;
   }

   /**
    * Writes one DP_SOURCE for a record with a DP_COL child per field, numbering columns from 0
    * within the record, and stores each field's record and column index for later DP_COL
    * references. The first mapping hint whose source id equals the record's source id supplies
    * each column's inferred type and formats; columns without a hint get an empty inferred type.
    */
   private void addVirtualSourceMetaData(List<Element> sourceMetaData,
                                        VirtualRecordSummary recordSummary,
                                        int recordIndex,
                                        List<MappingTableHint> mappingHints)
   {
      String dsIdentity = recordSummary.getSourceID();

      // FILTER_USED is written as "0" for every virtual source.
      String filterCondition = "0";
      //this stat key is differ in ProfileDOMRuleSetBuilder, in case VirtualProfile here is always "".
      String statKey = "";
      // DBD_NAME and SOURCE_ID both carry the summary's source ID, and IS_RELATIONAL is written as
      // "1" or "0".
      Element dpSource = xmlRuleSet.createElement("DP_SOURCE");
      dpSource.setAttribute("DBD_NAME", dsIdentity);
      dpSource.setAttribute("DPSOURCE_INDEX", Integer.toString(recordIndex));
      dpSource.setAttribute("NAME", recordSummary.getSourceName());
      dpSource.setAttribute("IS_RELATIONAL", recordSummary.isRelational() ? "1" : "0");
      dpSource.setAttribute("SOURCE_ID", dsIdentity);
      dpSource.setAttribute("FILTER_USED", filterCondition);
      dpSource.setAttribute("STAT_KEY", statKey);
      dpSource.setAttribute("PR_ID", recordSummary.getProfileableRecordID());
      dpSource.setAttribute("PR_NAME", recordSummary.getRecordName());

      int columnIndex = 0;

      MappingTableHint tableHint = null;
      // Only the first matching hint is used; later hints for the same source id are ignored.
      for (MappingTableHint hint : mappingHints) {
         if (hint.getSourceId().equals(dsIdentity)) {
            tableHint = hint;
            break;
         }
      }

      for(VirtualRecordSummary.FieldSummary fieldSummary : recordSummary.getFieldSymmaries()) {
         // Within the matched table hint, column hints are looked up by field name.
         MappingColumnHint colHint = null == tableHint ? null : tableHint.getFieldHint(fieldSummary.getName());

         Element dpCol = add_DP_COL_Element(fieldSummary.getType().getName(), Integer.toString(recordIndex),
            Integer.toString(columnIndex), fieldSummary.getName(),
               null == colHint ? "" : parseInferredDataType(colHint.getInferredDataType()));
         dpSource.appendChild(dpCol);          

         if (colHint != null) {
            // Each format derived from the inferred data type becomes a DP_FORMAT child of the
            // column.
            List<String> formats = getFormats(colHint.getInferredDataType());
            for (String format : formats) {
               Element dpFormat = xmlRuleSet.createElement("DP_FORMAT");
               dpFormat.setAttribute("FORMAT", format);
               dpCol.appendChild(dpFormat);
            }
         }
         // Join pairs and key lists point at these string indices; a field summary written by two
         // calls keeps the values from the last one.
         virtualRecordIndexMap.put(fieldSummary, String.valueOf(recordIndex));
         virtualFieldIndexMap.put(fieldSummary, String.valueOf(columnIndex));
         columnIndex++;
      }
      sourceMetaData.add(dpSource);
      // Registered after the columns; getRecordIndex and the DPSOURCE_INDEX of primary keys read
      // this map.
      virtualRecordSummary2Index.put(recordSummary, recordIndex);
   }

   /**
    * Record indices follow the collection's iteration order from 0 to n-1, so profileRecords [A,
    * B] gives A index 0 and B index 1. With an associated summary the collection is ignored and
    * only that summary is written, at index 0.
    */
   protected List<Element> addVirtualSourceMetaData(Collection<VirtualRecordSummary> recordSummaries, List<MappingTableHint> mappingHints) {
      int recordIndex = 0;
      List<Element> sourceMetaData = new ArrayList<Element>();
      if(isAssociatedWithSigGenFunction()) {
         addVirtualSourceMetaData(sourceMetaData, recordSummary, 0, mappingHints);
      } else {
         for(VirtualRecordSummary recordSummary : recordSummaries) {
            addVirtualSourceMetaData(sourceMetaData, recordSummary, recordIndex++, mappingHints);
         }
      }
      return sourceMetaData;
   }

   /**
    * Builds one DP_INTERSOURCE_FUNCTION holding, in list order, an IFN_OUTERJOIN or IFN_PKFKEVAL
    * child for each enabled function of those types; other types are passed over. Each child's
    * INDEX comes from virtualFunctionDef2Index, and each DP_COL reference comes from the index
    * maps filled while the source metadata was written.
    */
   protected Element addVirtualInterSrcFunction(List<VirtualFunctionDefinition> interSourceFunctions) {
      String loadRows, verbosity;
      Element interSrcFunction = xmlRuleSet.createElement("DP_INTERSOURCE_FUNCTION");

      for(VirtualFunctionDefinition isFunction : interSourceFunctions) {
         if("IFN_OUTERJOIN".equals(isFunction.getFunctionType()) && isFunction.isEnabled()) {
            int functionIndex = virtualFunctionDef2Index.get(isFunction).intValue();
            loadRows = "YES";
            verbosity = "VERBOSE";
            Element ifnOuterJoin = xmlRuleSet.createElement("IFN_OUTERJOIN");
            ifnOuterJoin.setAttribute("DESCRIPTION", "");
            ifnOuterJoin.setAttribute("INDEX", Integer.toString(functionIndex));
            ifnOuterJoin.setAttribute("LOAD_SOURCE_ROW", loadRows);
            ifnOuterJoin.setAttribute("MODE", verbosity);
            ifnOuterJoin.setAttribute("NAME", isFunction.getName());

            // An outer join relates exactly two records, and their selected columns are paired by
            // position: the i-th field of the first record is joined to the i-th field of the
            // second.
            assert(2 == isFunction.getVirtualProfileableRecords().size());
            List<VirtualRecordSummary> recordSummaries = VirtualProfileUtil.getInstance().getVirtualRecordSummaries(isFunction.getVirtualProfileableRecords(),
                                                                                                                    virtualRecordSummaries);
            assert(2 == recordSummaries.size());
            List<VirtualRecordSummary.FieldSummary> fields1 = VirtualProfileUtil.getInstance().getFieldSummaries(isFunction.getVirtualProfileableRecords().get(0), recordSummaries.get(0));
            List<VirtualRecordSummary.FieldSummary> fields2 = VirtualProfileUtil.getInstance().getFieldSummaries(isFunction.getVirtualProfileableRecords().get(1), recordSummaries.get(1));
            assert(fields1.size() == fields2.size());
            for (int i = 0; i < fields1.size(); ++i)
            {
               Element dpColPair = xmlRuleSet.createElement("DP_COLUMN_PAIR");
               VirtualRecordSummary.FieldSummary joinField1 = fields1.get(i);
               Element dpCol1 = add_DP_COL_Element(joinField1.getType().getName(), virtualRecordIndexMap.get(joinField1), virtualFieldIndexMap.get(joinField1), joinField1.getName(), null);
               dpColPair.appendChild(dpCol1);
               VirtualRecordSummary.FieldSummary joinField2 = fields2.get(i);
               Element dpCol2 = add_DP_COL_Element(joinField2.getType().getName(), virtualRecordIndexMap.get(joinField2), virtualFieldIndexMap.get(joinField2), joinField2.getName(), null);
               dpColPair.appendChild(dpCol2);
               ifnOuterJoin.appendChild(dpColPair);
            }
            interSrcFunction.appendChild(ifnOuterJoin);
         }
         // The two type checks are independent, and a function can match at most one of them.
         if("IFN_PKFKEVAL".equals(isFunction.getFunctionType()) && isFunction.isEnabled()) {
            Element ifnPkfkEval = xmlRuleSet.createElement("IFN_PKFKEVAL");

            ifnPkfkEval.setAttribute("NAME", isFunction.getName());
            ifnPkfkEval.setAttribute("DESCRIPTION", "");
            ifnPkfkEval.setAttribute("INDEX", Integer.toString(virtualFunctionDef2Index.get(isFunction).intValue()));

            // Column and key children are written only without an associated record summary;
            // otherwise the element carries just its name, description and index.
            if(false == isAssociatedWithSigGenFunction()) {
               List<VirtualRecordSummary.FieldSummary> foreignKeyFieldSummaries
                  = VirtualProfileUtil.getInstance().getForeignKeyFieldSummaries(isFunction, virtualRecordSummaries);
               for(VirtualRecordSummary.FieldSummary column : foreignKeyFieldSummaries) {
                  Element dpCol = add_DP_COL_Element(column.getType().getName(), virtualRecordIndexMap.get(column), virtualFieldIndexMap.get(column), column.getName(), null);
                  ifnPkfkEval.appendChild(dpCol);
               }

               // Keys are numbered from 0 within this element, and each key's source index is that
               // of the record owning its first key field.
               List<VirtualRecordSummary.KeySummary> primaryKeySummaries = VirtualProfileUtil.getInstance().getPrimaryKeySummaries(isFunction, virtualRecordSummaries);
               int keyIndex = 0;
               for(VirtualRecordSummary.KeySummary key : primaryKeySummaries) {
                  Element dpPrimaryKey = xmlRuleSet.createElement("DP_PRIMARY_KEY");
                  dpPrimaryKey.setAttribute("DPSOURCE_INDEX", 
                     Integer.toString(virtualRecordSummary2Index.get(key.getKeyFieldSymmaries().get(0).getRecordSummary())));
                  dpPrimaryKey.setAttribute("NAME", key.getName());
                  dpPrimaryKey.setAttribute("DESCRIPTION", "");
                  dpPrimaryKey.setAttribute("INDEX", Integer.toString(keyIndex));

                  for(VirtualRecordSummary.FieldSummary column : key.getKeyFieldSymmaries()) {
                     Element dpCol = add_DP_COL_Element(column.getType().getName(), virtualRecordIndexMap.get(column),
                     virtualFieldIndexMap.get(column), column.getName(), null);
                     dpPrimaryKey.appendChild(dpCol);
                  }
                  ifnPkfkEval.appendChild(dpPrimaryKey);
                  ++keyIndex;
               }
            }
            interSrcFunction.appendChild(ifnPkfkEval);
          }
      }
      return interSrcFunction;
   }

   /**
    * The inherited header builder's result becomes root, to which createRuleSet appends every
    * later element.
    */
   protected Element addVirtualRuleSetHeader(VirtualProfileTask virtualProfileTask) {
     return addRuleSetHeader(virtualProfileTask);
   }

   protected Element addVirtualSamplingType(SamplingPolicy samplingPolicy) {
     return addSamplingType(samplingPolicy);
   }

   /**
    * These hooks, like the column-function and data-domain ones, return empty lists, and the
    * verbose list is an empty element, so createRuleSet appends nothing for them or only an empty
    * DP_VERBOSE_COL_LIST.
    */
   protected List<Element> addVirtualSrcFunction() {
      return new ArrayList<Element>(0);
   }

   protected List<Element> addVirtualColFunction() {
      return new ArrayList<Element>(0);
   }

   protected Element addVirtualColVerboseList(Collection<VirtualRecordSummary> profileableRecords) {
      Element colVerboseList = xmlRuleSet.createElement("DP_VERBOSE_COL_LIST");
      return colVerboseList;
   }

   protected List<Element> addVirtualDataDomain(List<ProfileableDataDomain> profileableDataDomains) {
      return  new ArrayList<Element>(0);
   }


}
