// Stand-in for the kinds of node the platform's expression parser tells apart.
package com.valmeto.platform.sdk.expression;

public enum NodeType {
    Port, Literal, Func, ExtFunc, IsNull, Arithmetic, Comparison, Logical, Not,
    MapVar, WFVar, Macro, Sp, Ext, SESSSTARTTIME, SYSDATE, WORKFLOWSTARTTIME, Systimestamp,
    SetCountVar, SetMaxVar, SetMinVar, SetVar;

    /** true for the nodes whose value is a truth value: comparisons and logical operators */
    public boolean isBooleanType() {
        return this == Comparison || this == Logical || this == Not;
    }
}
