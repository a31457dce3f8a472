/*
 * Holds the SQL forms of one validation rule on a relational read: the rule expression, its
 * negation, and the record's source filter. convertRule fills these from an expression-set derived
 * field, and each getter returns null until convertRule has set its value.
 */
package com.valmeto.profiling.mapping.grouping;

import com.valmeto.metadata.common.sourcespec.BoundExpression;
import com.valmeto.metadata.common.sourcespec.DerivedFieldSet;
import com.valmeto.metadata.common.sourcespec.ExpressionSet;
import com.valmeto.metadata.profile.FilterCriteria;
import com.valmeto.metadata.profile.FilterMode;
import com.valmeto.metadata.profile.ProfileableRecord;
import com.valmeto.metadata.relational.datasourceoperation.ReadRelationalDataSourceOperation;
import com.valmeto.profiling.common.util.ProfileCommonUtility;
import com.valmeto.profiling.mapping.utils.MappingGenUtil;

import java.util.ArrayList;
import java.util.List;

public class ValidationRuleData 
{
    private String ruleSqlScript;
    private String notRuleSqlScript;
    private String filterSql;
    
    public ValidationRuleData()
    {
        
    }
    
    /**
     * Returns true only when the derived field set is an expression set and its expression, its
     * negation and every enabled source filter all convert to SQL. The record's DSO must be a
     * ReadRelationalDataSourceOperation, or the cast fails.
     */
    public boolean convertRule(ProfileableRecord record, DerivedFieldSet derivedFieldSet)
    {
            ReadRelationalDataSourceOperation readDSO = (ReadRelationalDataSourceOperation)ProfileCommonUtility.getDSO(record);
            List<String> expressionList = new ArrayList<String>();
            List<String> expressionNotList = new ArrayList<String>();           
            
            if (derivedFieldSet instanceof ExpressionSet)
            {
                for (BoundExpression boundExpression : ((ExpressionSet)derivedFieldSet).getExpressions()) 
                {
                    expressionList.add(boundExpression.getExpression());
                    // The negation wraps the raw expression, so "A > 1" becomes "NOT(A > 1)"
                    // before conversion.
                    expressionNotList.add("NOT(" + boundExpression.getExpression() +")");
                }  
                assert(expressionList.size() == 1);
                assert(expressionNotList.size() == 1);
                // Only the first expression is converted; the assertions state that exactly one is
                // expected.
                if (expressionList.size() > 0)
                {
                    ruleSqlScript = MappingGenUtil.ruleDSOOptimization(readDSO, expressionList.get(0));
                }
                if (expressionNotList.size() > 0)
                {
                    notRuleSqlScript = MappingGenUtil.ruleDSOOptimization(readDSO, expressionNotList.get(0));
                }
                
                // A null from either conversion marks the rule as not expressible in SQL, and the
                // filters are then not examined.
                boolean isSqlValid = ruleSqlScript != null && notRuleSqlScript != null;
                
                if(isSqlValid && record.hasSourceFilters())
                {   
                    for(FilterCriteria filter : record.getSourceFilters())
                    {     
                        if(filter.isEnabled())
                        {
                            // SQL-mode filter conditions are used as written; filters in other
                            // modes go through the same conversion as the rule.
                            if(filter.getFilterMode().equals(FilterMode.SQL))
                            {
                                filterSql = filter.getCondition();
                            }
                            else
                            {
                                filterSql = MappingGenUtil.ruleDSOOptimization(readDSO, filter.getCondition());
                            }
                            // A null or empty filter SQL fails the whole conversion, but the loop
                            // goes on, so filterSql ends up holding the result for the last
                            // enabled filter.
                            if(filterSql == null || filterSql.length() <= 0)
                            {
                                isSqlValid = false;
                                continue;
                            }
                        }
                    }
                }
                return isSqlValid;            
            }
            return false;
    }
    public String getRuleSqlScript()
    {
        return ruleSqlScript;
    }
    
    public String getNotRuleSqlScript()
    {
        return notRuleSqlScript;
    }
    
    public String getFilterSql()
    {
        return filterSql;
    }
}
