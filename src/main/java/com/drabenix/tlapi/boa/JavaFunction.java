/*
 * Defines the contract for registering, unregistering and listing Java functions, plus the string
 * constants that name descriptor parts and registration fields and a run of consecutive integer
 * indexes. The FD_ strings name descriptor parts, the FIELD_JF_ strings name data keys, and each
 * IDX_JF_ value is derived from the one before it, so that block holds contiguous numbers from
 * 2700. setDataObject is the only method here that hands data to the object.
 */
package com.drabenix.tlapi.boa;

import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;
import com.drabenix.util.TypedArrayList;

import java.util.Map;

public interface JavaFunction extends BusinessObject 
{
    public final String FD_ROOT = "function-descriptor";
    public final String FD_ID = "id";
    public final String FD_TARGET_NAMESPACE = "targetNamespace";
    public final String FD_AUTHOR = "author";
    public final String FD_DOCUMENTATION = "documentation";
    public final String FD_POLICY = "policy";
    public final String FD_CLASSPATH = "classpath";
    /**
     * FD_PACKAGE equals FIELD_JF_PKG_NAME and FD_URL equals FIELD_JF_PKG_URL as strings, so in one
     * map both names of a pair read and write the same entry.
     */
    public final String FD_PACKAGE = "package";
    public final String FD_CLASS = "class";
    public final String FD_NAME = "name";
    public final String FD_FUNCTION = "function";
    public final String FD_BOUND_NAME = "bound-name";
    public final String FD_HREF = "href";
    public final String FD_JAVA = "java";
    public final String FD_RETURN = "return";
    public final String FD_PERMISSIONS = "permiss";
    public final String FD_GROUP = "group";
    public final String FD_URL = "url";
    public final String FD_ARG = "arg";

    public final String FD_TYPE = "type";
    public final String FD_JAVATYPE = "javatype";
    public final String FD_MODE = "mode";

    /**
     * IDX_JAVA_ARG_MODE is computed from IDX_JAVA_ARG_TYPE, so the pair stays at 0 and 1 and moves
     * together if the base changes.
     */
    public final int IDX_JAVA_ARG_TYPE = 0;
    public final int IDX_JAVA_ARG_MODE = IDX_JAVA_ARG_TYPE + 1;

    public final String FIELD_JF = "javaFunctions";
    /**
     * Base of the index chain: every IDX_JF_ value below adds one to its predecessor, giving
     * IDX_JF_DESCRIPTOR 2701, IDX_JF_REGISTER 2702 and so on up to IDX_JF_ARGMODE 2715. Inserting
     * a new index mid-chain shifts every later value by one.
     */
    public final int IDX_JF = 2700;
    public final String FIELD_JF_DESCRIPTOR = "jfDescriptor";
    public final int IDX_JF_DESCRIPTOR = IDX_JF + 1;
    public final String FIELD_JF_REGISTER = "jfReg";
    public final int IDX_JF_REGISTER = IDX_JF_DESCRIPTOR + 1;
    /**
     * Keys split into jfReg.1_ and jfReg.2_ groups; FIELD_JF_POLICIES and FIELD_JF_POLICYREFS
     * differ only in that digit, so swapping them reads the other group.
     */
    public final String FIELD_JF_CLASSPATHS = "jfReg.2_classpath";
    public final int IDX_JF_CLASSPATH = IDX_JF_REGISTER + 1;
    public final String FIELD_JF_POLICIES = "jfReg.1_policies";
    public final int IDX_JF_POLICIES = IDX_JF_CLASSPATH + 1;
    public final String FIELD_JF_PERMISSIONS = "jfReg.1_permiss";
    public final int IDX_JF_PERMISSIONS = IDX_JF_POLICIES + 1;
    public final String FIELD_JF_PACKAGES = "jfReg.2_pkg";
    public final int IDX_JF_PACKAGE = IDX_JF_PERMISSIONS + 1;
    public final String FIELD_JF_CLASSES = "jfReg.2_class";
    public final int IDX_JF_CLASS = IDX_JF_PACKAGE + 1;
    public final String FIELD_JF_NAME = "jfReg.2_name";    
    public final int IDX_JF_NAME = IDX_JF_CLASS + 1;
    public final String FIELD_JF_BOUNDNAME = "jfReg.2_binding";  
    public final int IDX_JF_BOUNDNAME = IDX_JF_NAME + 1;    
    public final String FIELD_JF_POLICYREFS = "jfReg.2_policies";
    public final int IDX_JF_POLICYREFS = IDX_JF_BOUNDNAME + 1;
    /**
     * FIELD_JF_FUNCTIONS sits in the indexed chain at 2711, but its key, jfSignature, lacks the
     * jfReg. prefix its neighbours share.
     */
    public final String FIELD_JF_FUNCTIONS = "jfSignature";
    public final int IDX_JF_FUNCTIONS = IDX_JF_POLICYREFS + 1;
    public final String FIELD_JF_RETURN = "jfReg.2_return";
    public final int IDX_JF_RETURN = IDX_JF_FUNCTIONS + 1;    
    public final String FIELD_JF_RETURNMODE = "jfReg.2_returnMode";
    public final int IDX_JF_RETURNMODE = IDX_JF_RETURN + 1;
    public final String FIELD_JF_ARGS = "jfReg.2_args";
    public final int IDX_JF_ARGS = IDX_JF_RETURNMODE + 1;
    public final String FIELD_JF_ARGMODE = "jfReg.2_argMode";
    public final int IDX_JF_ARGMODE = IDX_JF_ARGS + 1;

    /**
     * These keys have no IDX_ counterpart, unlike the chain above.
     */
    public final String JF_UNIQUE_ID = "jfKey";
    public final String FIELD_JF_ID = "jfReg.1_id";
    public final String FIELD_JF_AUTHOR = "jfReg.1_author";
    public final String FIELD_JF_NAMESPACE = "jfReg.1_ns";
    public final String FIELD_JF_DESC = "jfReg.1_desc";

    public final String FIELD_JF_ARGUMENT_NAME = "jfReg.argumentName";
    public final String FIELD_JF_FUNCTION_DESCRIPTION = "jfReg.functionDescription";

    /**
     * jfReg.2 is a leading substring of every jfReg.2_ key, so a startsWith test on it matches all
     * of them; jfReg.1.2 is not a prefix of any key shown here.
     */
    public final String FIELD_JF_REG_1_2 = "jfReg.1.2";
    public final String FIELD_JF_REG_2 = "jfReg.2";

    public final String FIELD_JF_HIERARCHY = "hierarchy";
    public final String FIELD_JF_PKG_URL = "url";
    public final String FIELD_JF_PKG_NAME = "package";
    public final String FIELD_JF_CLASS_NAME = "class_name";

    public final String FIELD_JF_FUNCTION_NAMES = "jfFunctionNames";
    public final String FIELD_JF_FUNCTION_ARGS = "jfArguments";
    public final String FIELD_JF_FUNCTION_RETURNS = "jfReturns";

    public final String FIELD_JF_POLICY_REFS_NAME = "jfPolicyRefs";
    public final String FIELD_JF_CLASSHIERARCHY = "jfClassHierarchy";

    public final String FIELD_JF_CLASS_SELECTION = "JFClassSelection";
    public final String FIELD_JF_CLASS_TABLE = "JFClassSelectionTable";
    public final String FIELD_JF_FUNCTION_SELECTION = "JFFunctionSelection";
    public final String FIELD_JF_FUNCTION_TABLE = "JFFunctionSelectionTable";
    public final String FIELD_JF_GROUP_SELECTION = "JFGroupSelection";
    public final String FIELD_JF_GROUP_TABLE = "groupsTable";
    public final String FIELD_JF_POLICYREF_SELECTION = "JFPolicyRefSelection";

    
    /**
     * setDataObject takes a raw Map and declares no checked exception, so it cannot report failure
     * as BusinessObjectException the way the other three methods can.
     */
    void setDataObject(Map dataObject);
    void register() throws BusinessObjectException;
    /**
     * unregister and listJavaFunctions each take an array of ids, while register takes none.
     */
    void unregister(String id[]) throws BusinessObjectException;
    TypedArrayList listJavaFunctions(String id[]) throws BusinessObjectException;
}
