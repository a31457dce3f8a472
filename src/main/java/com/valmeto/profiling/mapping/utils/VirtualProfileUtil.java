/*
 * Resolves virtual profileable records to their summaries by identifier and picks out the field
 * and key summaries a record selects, through one shared instance. Every lookup is a linear scan
 * over the summary list the caller passes in, so the caller decides the pool. Record lookups yield
 * null for an unmatched identifier, and column lookups drop selected names that match no field.
 */
package com.valmeto.profiling.mapping.utils;

import com.valmeto.metadata.profile.VirtualFunctionDefinition;
import com.valmeto.metadata.profile.VirtualProfileableRecord;
import com.valmeto.profiling.mapping.VirtualRecordSummary;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class VirtualProfileUtil
{
   /**
    * Created eagerly when the class loads, so getInstance always returns the same object without
    * locking.
    */
   private static VirtualProfileUtil instance = new VirtualProfileUtil();
   private ProfileableRecordResolver recordResolver;

   private VirtualProfileUtil() {
      // empty
   }

   public static VirtualProfileUtil getInstance() {
      return instance;
   }

   /**
    * Only the first non-null resolver is kept; later calls and null arguments leave it unchanged.
    */
   public synchronized void setRecordResolver(ProfileableRecordResolver resolver) {
      if (null == this.recordResolver && null != resolver) {
         this.recordResolver = resolver;
      }
   }

   public ProfileableRecordResolver getRecordResolver() {
      return recordResolver;
   }   

   public List<VirtualRecordSummary> getVirtualRecordSummaries(List<VirtualProfileableRecord> records, List<VirtualRecordSummary> virtualRecordSummaries) {
      List<VirtualRecordSummary> result = new ArrayList<VirtualRecordSummary>(records.size());
      for(VirtualProfileableRecord vpr : records) {
         result.add(getVirtualRecordSummary(vpr, virtualRecordSummaries));
      }
      return result;
   }
   
   /**
    * Returns the first summary whose profileable record ID equals the record's identifier, or null
    * if none does.
    */
   public VirtualRecordSummary getVirtualRecordSummary(VirtualProfileableRecord vpr, List<VirtualRecordSummary> virtualRecordSummaries) {
      for(VirtualRecordSummary vrs : virtualRecordSummaries) {
         if(vpr.getProfileableRecordIdentifier().equals(vrs.getProfileableRecordID())) {
            return vrs;
         }
      }
      return null;
   }

   /**
    * With all columns selected, the summary's own field list is returned. Otherwise fields follow
    * the order of the selected names, so a selection of [b, a] yields the field named b and then
    * the one named a, and a name listed twice appears twice.
    */
   public List<VirtualRecordSummary.FieldSummary> getFieldSummaries(VirtualProfileableRecord  vpr, VirtualRecordSummary recordSummary) {
      if(vpr.isAllColumnsSelected()) {
         return recordSummary.getFieldSymmaries();
      }
      else {
         List<VirtualRecordSummary.FieldSummary> fieldSummaries = new ArrayList<VirtualRecordSummary.FieldSummary>();
         for(String fieldName : vpr.getSelectedColumns()) {
            for(VirtualRecordSummary.FieldSummary fieldSummary : recordSummary.getFieldSymmaries()) {
               if(fieldName.equals(fieldSummary.getName())) {
                  fieldSummaries.add(fieldSummary);
                  break;
               }
            } 
         }
         return fieldSummaries;
      }
   }

   /**
    * Gathers every key summary of the function's resolved records in record order, skipping
    * records that do not resolve.
    */
   public List<VirtualRecordSummary.KeySummary> getPrimaryKeySummaries(VirtualFunctionDefinition vfd, List<VirtualRecordSummary> virtualRecordSummaries) {
      List<VirtualRecordSummary.KeySummary> result = new LinkedList<VirtualRecordSummary.KeySummary>();
      List<VirtualRecordSummary> recordSummaries = getVirtualRecordSummaries(vfd.getVirtualProfileableRecords(), virtualRecordSummaries);
      for(VirtualRecordSummary rs : recordSummaries) {
         if(rs != null) {
            result.addAll(rs.getKeySummaries()); //partial result
         }
      }
      return result;
   }

   /**
    * Applies the same column-selection rule as getFieldSummaries to each of the function's records
    * in turn and concatenates the results; records that do not resolve are skipped.
    */
   public List<VirtualRecordSummary.FieldSummary> getForeignKeyFieldSummaries(VirtualFunctionDefinition vfd, List<VirtualRecordSummary> virtualRecordSummaries) {
      List<VirtualRecordSummary.FieldSummary> result = new LinkedList<VirtualRecordSummary.FieldSummary>();
      for(VirtualProfileableRecord vpr : vfd.getVirtualProfileableRecords()) {
         VirtualRecordSummary vrs = getVirtualRecordSummary(vpr, virtualRecordSummaries);
         if(vrs == null) {
            continue;
         }
         if(vpr.isAllColumnsSelected()) {
            result.addAll(vrs.getFieldSymmaries());
         }
         else {
            for(String field : vpr.getSelectedColumns()) {
               for(VirtualRecordSummary.FieldSummary fs : vrs.getFieldSymmaries()) {
                  if(field.equals(fs.getName())) {
                     result.add(fs);
                     break;
                  }
               }
            }
         }
      }
      return result;
   }

}
