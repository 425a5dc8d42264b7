package com.drabenix.tlapi.boa.impl;
import com.drabenix.util.CharArrayReference;
import com.drabenix.util.TypedArrayList;
import com.drabenix.util.exception.ChainableException;
import com.drabenix.util.xml.QName;
import com.drabenix.validation.ElementAnnotation;
import com.drabenix.validation.TypeAnnotation;
import com.drabenix.xml.io.OutputSequenceByPass;
import com.drabenix.xml.parser.markup.AttributeMarkup;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * Each pipe takes element, attribute and text callbacks from the XML output sequence and builds
 * the structure returned by its getStore.
 */
public class DataManager implements DataManagerConstants {

    /**
     * Builds a map from procedure name to group name to a map from translated permission name to a
     * Boolean active flag.
     */
    private static class SPPipe extends OutputSequenceByPass {

	static final byte _PERMISS_START = 1;
	static final byte _PERMISS_NAME = 2;
	static final byte _PERMISS_ACTIVE = 4;
	static final byte _PERMISS_COMPLETE =
	    (byte) (_PERMISS_NAME | _PERMISS_ACTIVE);
	byte permission_state;
	
	byte _type;

	
	Map procedure;
	Map group;
	Boolean permissionActiveAttrib;
	String permissionNameAttrib;


	/*
	 * Dummy Permissions
	 */
	String[] proc_names = 
	    {"ones", "twoPlusTwo", "testStringArgs", "testArgs"};
	// permission name -> procedure permission
	String[][] translation = 
	    {{"Update_Database", "Update_Procedure"},
	     {"Delete_Database", "Drop_Procedure"},
	     {"Create_Collection", "Execute_Procedure"},
	     {"Read_Database", "List_Procedure"}
	    };
	 
	
	
	/*
	 * Procedure Construction
	 */
	final char[] TAG_PROCEDURE =
	    new char[]{'p','r','o','c','e','d','u','r','e'};
	final char[] TAG_GROUP =
	    new char[]{'g','r','o','u','p'};
	final char[] TAG_PERMISSION =
	    new char[]{'p','e','r','m','i','s','s','i','o','n'};

	final byte IDX_PROCEDURE =
	    0;
	final byte IDX_GROUP =
	    1;
	final byte IDX_PERMISSION =
	    2;
	
	final StringBuffer buffer;
	final Map procedures;

	int procedure_count;

	
	public SPPipe() {
	    buffer = new StringBuffer();
	    procedures = new HashMap();
	}
		
	public void storeElement(int off, CharArrayReference prefix, QName name,
				 int type, ElementAnnotation attrs,
				 boolean last) {

	    char[] ele =
		name.getLocalName().getArray();
	    
	    // An unrecognised element leaves _type unchanged, so its attributes are handled as if they
	    // belonged to the last recognised element. The initial value 0 is IDX_PROCEDURE.
	    if(Arrays.equals(ele, TAG_PROCEDURE))
		_type = IDX_PROCEDURE;
	    else if(Arrays.equals(ele, TAG_GROUP))
		_type = IDX_GROUP;
	    else if(Arrays.equals(ele, TAG_PERMISSION))
		_type = IDX_PERMISSION;
	    
	}//storeElement

	public void storeAttribute(int off, CharArrayReference prefix,
				   QName name, CharArrayReference text,
				   int type, TypeAnnotation state, 
				   AttributeMarkup markup, boolean last) {
	    
	    switch(_type) {//switch
	    case IDX_PROCEDURE:
		processAttributeProcedure(name, text, last);
		break;
	    case IDX_GROUP:
		processAttributeGroup(name, text, last);
		break;
	    case IDX_PERMISSION:
		processAttributePermissions(name, text, last);
		break;
	    }
	    
	}//storeAttribute	
	
	private void processAttributeProcedure(QName name,
					       CharArrayReference text,
					       boolean last) {
	    String attrib =	name.getLocalName().toString();
	    
	    if(!"name".equals(attrib))
		return;
	    
	    String value = text.toString();
	    buffer.append(value);
	    
	    if(!last)
		return;
	    
	    String key = buffer.toString();
	    
	    // Later group attributes are stored in this map, so a group needs a procedure before it.
	    procedures.put(key, (procedure = new HashMap()));
	    
	    buffer.delete(0, buffer.length());
	}//processAttributeProcedure
	
	private void processAttributeGroup(QName name,
					       CharArrayReference text,
					       boolean last) {
	    
	    String attrib =	
		name.getLocalName().toString();

	    if(!"name".equals(attrib))
		return;

	    String value =
		text.toString();
	    buffer.append(value);

	    if(!last)
		return;

	    String key =
		buffer.toString();

	    // A repeated group name keeps the map that is already stored.
	    if(!procedure.containsKey(key))
		procedure.put(key, (group = new HashMap()));
	    
	    buffer.delete(0, buffer.length());

	}//processAttributeGroup

	private void processAttributePermissions(QName name,
						CharArrayReference text,
						boolean last) {
	    String attrib =
		name.getLocalName().toString();
	    String value =
		text.toString();

	    if("name".equals(attrib))
		buffer.append(value);

	    if("isActive".equals(attrib))
		buffer.append(value);

	    boolean hasID = false;

	    if(last) {
		// State is only updated on the last attribute of a permission. The buffer then holds the
		// appended name and isActive values.
		hasID = updatePermissionState(attrib,buffer.toString())
		    == _PERMISS_COMPLETE;
		buffer.delete(0, buffer.length());
	    }

	    if(hasID)
		group.put(permissionNameAttrib, permissionActiveAttrib);

	}//processAttributePermissions
	
	public void storeText(int off, CharArrayReference text,
			      int type, boolean last) {
	    switch(_type) {//switch
	    case(IDX_PROCEDURE):
		break;
	    case(IDX_GROUP):
		break;
	    case(IDX_PERMISSION):
		break;
	    }
	}//storeText

	private byte updatePermissionState(String attr, String value) {

	    if("name".equals(attr)) {
		// Bits are only ever set here, and _PERMISS_COMPLETE (6) needs both the name bit and the
		// active bit.
		permission_state |= _PERMISS_NAME;
		permissionNameAttrib = translateToProcedure(value);
	    }

	    if("isActive".equals(attr)) {
		permission_state |= _PERMISS_ACTIVE;
		permissionActiveAttrib =
		    Boolean.valueOf(value);
	    }
	    
	    return permission_state;

	}//updatePermissionState
	

	public Map getStore() {
	    return procedures;

	}//getStore


	private String translateToProcedure(String type) {
	    
	    int length =
		translation.length;

	    for(int i=0;i<length;i++)
		if(translation[i][0].equals(type))
		    return translation[i][1];

	    // A permission name not listed in translation throws rather than being skipped.
	    throw new ArrayIndexOutOfBoundsException("Unknown Permission: "+type);

	}//translateToProcedure

    }//class

  /**
   * Builds a list of function maps. Each holds its attributes plus the keys "arguments",
   * "description", "namespaceURI" and "prefix".
   */
  private final class JFPipe extends OutputSequenceByPass {
      
      HashMap _function;
      int _type;
      ArrayList _arguments;
      HashMap _attrmap;

	final char[] TAG_FUNCTION =
	    new char[]{'f','u','n','c','t','i','o','n',};

	final char[] TAG_DESCRIPTION =
	    new char[]{'d','e','s','c','r','i','p','t','i','o','n',};

	final char[] TAG_ARGUMENTS =
	    new char[]{'a','r','g','u','m','e','n','t','s'};

	final char[] TAG_ARGUMENT =
	    new char[]{'a','r','g','u','m','e','n','t'};

	final int IDX_FUNCTION = 0;
	final int IDX_DESCRIPTION = 1;
	final int IDX_ARGUMENTS = 2;
	final int IDX_ARGUMENT = 3;

	final StringBuffer buffer =
	    new StringBuffer();
	
        final TypedArrayList store =
	    new TypedArrayList(HashMap.class);

	public JFPipe() {}

	public void storeElement(int off, CharArrayReference prefix, QName name,
				 int type, ElementAnnotation attrs,
				 boolean last) {

	    char[] ele =
		name.getLocalName().getArray();
	    
	    if(Arrays.equals(ele, TAG_FUNCTION)) {
		_type = IDX_FUNCTION;
		_function = new HashMap();
		_arguments = new ArrayList();
		// The arguments list is stored before any argument is seen and is filled in place.
		_function.put(new String(TAG_ARGUMENTS), _arguments);
	    } else if(Arrays.equals(ele, TAG_DESCRIPTION)) {
		_type = IDX_DESCRIPTION;
	    } else if(Arrays.equals(ele, TAG_ARGUMENTS)) {
		_type = IDX_ARGUMENTS;
	    } else if(Arrays.equals(ele, TAG_ARGUMENT)) {
		_type = IDX_ARGUMENT;
		// A fresh map is made for each argument element, so attributes from different arguments do
		// not mix.
		_attrmap = new HashMap();
	    }
	    
	}//storeElement


	public void storeAttribute(int off, CharArrayReference prefix,
				   QName name, CharArrayReference text,
				   int type, TypeAnnotation state, 
				   AttributeMarkup markup, boolean last) {
	    
	    switch(_type) {//switch
	    case IDX_FUNCTION:
	    case IDX_ARGUMENTS:
		processAttributeFunction(name, text);
		break;
	    case IDX_ARGUMENT:	
		processAttributeArgument(name, text);
		break;
	    }
	    
	}//storeAttribute

	public void storeNamespace(int off, CharArrayReference prefix,
				   CharArrayReference uri, int type,
				   AttributeMarkup attrs,
				   boolean last) throws ChainableException {

	    // Namespaces declared before the first function element are dropped.
	    if(_function != null) {
		_function.put("namespaceURI", uri.toString());
		_function.put("prefix", prefix.toString());
	    }


	}//storeNamespace

	private void processAttributeArgument(QName name,
					      CharArrayReference text) {
	    String attrib =
		name.getLocalName().toString();
	    String value =
		text.toString();

	    _attrmap.put(attrib, value);
	    // The same map is added once for each attribute, so an argument with two attributes
	    // appears twice in the list.
	    _arguments.add(_attrmap);
	}//processAttributeArgument
	
	private void processAttributeFunction(QName name,
					      CharArrayReference text) {
	    String attrib =
		name.getLocalName().toString();
	    String value =
		text.toString();

	    if(attrib.equals("name")) {
		// A function enters the store only when its name attribute arrives. Attributes before or
		// after still land in the same map, because the map is shared, not copied.
		store.add(_function);
	    }

	    _function.put(attrib,value);
	    
	}//processAttributeFunction

	public void storeText(int off, CharArrayReference text,
			      int type, boolean last) {

	    switch(_type) {//switch
	    case IDX_DESCRIPTION:
		processTextDescription(text, last);
		break;
	    }
	    
	}//storeText

	private void processTextDescription(CharArrayReference text,
					    boolean last) {
	    // Description text can arrive in several chunks. They are joined until last is true.
	    buffer.append(text);

	    if(!last)
		return;

	    String str =
		buffer.toString();

	    _function.put("description", str);

	    buffer.delete(0, buffer.length());

	}//processTextDescription

	public TypedArrayList getStore() {
	    return store;
	}

    }//class

    /**
     * Builds a list of maps, each keyed by a database name with a Vector of its collection names.
     */
    private final class DescribeBackupPipe extends OutputSequenceByPass {
    	final char[] TAG_DATABASE_DESCRIPTOR =	new char[]{'d','a','t','a','b','a','s','e','-','d','e','s','c','r','i','p','t','o','r'};
	final char[] TAG_COLLECTION_DESCRIPTOR =	new char[]{'c','o','l','l','e','c','t','i','o','n','-','d','e','s','c','r','i','p','t','o','r',};
	final char[] TAG_NAME =	new char[]{'n','a','m','e'};
	final char[] TAG_DATABASE_NAME =	new char[]{'d','a','t','a','b','a','s','e','-','n','a','m','e'};
	Vector tags =  new Vector();
	Vector collectionlist =  new Vector();
	final int IDX_DATABASE_DESCRIPTOR = 0;
	final int IDX_COLLECTION_DESCRIPTOR = 1;
	final int IDX_NAME = 2;
	final int IDX_DATABASE_NAME = 3;

	final StringBuffer buffer;
	final TypedArrayList store;
	HashMap _descriptor;
	int _type;
	String databasename = "";
	boolean storename = false;
	
	private void initializeTags() {
	    tags.add(String.valueOf(TAG_DATABASE_DESCRIPTOR));
	    tags.add(String.valueOf(TAG_COLLECTION_DESCRIPTOR));
	    tags.add(String.valueOf(TAG_NAME));
	    tags.add(String.valueOf(TAG_DATABASE_NAME));
	}

	
	public DescribeBackupPipe() {
	    buffer = new StringBuffer();
	    store = new TypedArrayList(HashMap.class);
	    initializeTags();
	}
	
	public void storeElement(int off, CharArrayReference prefix, QName name,
				 int type, ElementAnnotation attrs,
				 boolean last) {

	    char[] ele =
		name.getLocalName().getArray();
	    // Reset on every element, so only text that directly follows a name start tag counts as a
	    // name.
	    storename = false;
	    if(Arrays.equals(ele, TAG_DATABASE_DESCRIPTOR)) {
		_type = IDX_DATABASE_DESCRIPTOR;
	    }
	    
	    else if(Arrays.equals(ele, TAG_COLLECTION_DESCRIPTOR)) {
		_type = IDX_COLLECTION_DESCRIPTOR;
	    } else if(Arrays.equals(ele, TAG_NAME)) {
		storename = true;	    
	    } 
	}//storeElement

	public void storeNamespace(int off, CharArrayReference prefix,
				   CharArrayReference uri, int type,
				   AttributeMarkup attrs,
				   boolean last) throws ChainableException {
	    
	}//storeNamespace

	public void storeAttribute(int off, CharArrayReference prefix,
				   QName name, CharArrayReference text,
				   int type, TypeAnnotation state, 
				   AttributeMarkup markup, boolean last) {
	    processAttribute(name, text, _descriptor);
	}//storeAttribute

	
	private void processAttribute(QName name, CharArrayReference text, HashMap map) {
	    String attrib =  name.getLocalName().toString();
	    String value = text.toString();
	    if(attrib.equalsIgnoreCase("database-name")){
		databasename = value;
		// A new descriptor is only started when the current one is not already keyed by this
		// database name.
		if(_descriptor == null || !_descriptor.containsKey(value)) {
		    collectionlist =  new Vector();
		    _descriptor = new HashMap();
		    _descriptor.put(value,collectionlist);
		    store.add(_descriptor);
		}
	    }
	    	   
	}//processAttribute

	public void storeText(int off, CharArrayReference text,
			      int type, boolean last) {
	    if(storename)
		processTextDescription(text, last, "name",_descriptor);
	    else
		processTextDescription(text, last, "",_descriptor);
	}//storeText

	
	private void processTextDescription(CharArrayReference text, boolean last, String type, HashMap map) {
	    
	    buffer.append(text);
	    if(!last){
		return;
	    }
	    
	    // The initial _type of 0 is IDX_DATABASE_DESCRIPTOR. A name under it starts a new
	    // descriptor, and a name under a collection descriptor adds to the current database's list
	    // once.
	    if(_type == IDX_DATABASE_DESCRIPTOR){
		if(type.equalsIgnoreCase("name")){
		    databasename = buffer.toString();
		    collectionlist =  new Vector();
		    _descriptor = new HashMap();
		    _descriptor.put(databasename,collectionlist);
		    store.add(_descriptor);
		}
	    }else if(_type == IDX_COLLECTION_DESCRIPTOR){
		if(type.equalsIgnoreCase("name")){
		    if(_descriptor != null){
			collectionlist = (Vector)_descriptor.get(databasename);
			if(collectionlist != null){
			    String listentry = buffer.toString();
			    if(!collectionlist.contains(listentry))
				collectionlist.add(listentry);
			}
		    }
		}
	    }

		// The buffer is cleared on every last chunk, including text that is not a name.
		buffer.delete(0, buffer.length());
	}
	
	public TypedArrayList getStore() {
	    return store;
	    }
	
	}

        /**
         * Builds one map per restore element, holding its name, uris, attributes, error and
         * derived duration.
         */
        private final class RestorePipe extends OutputSequenceByPass {
    	final char[] TAG_RESTORE_DESCRIPTOR =	new char[]{'r','e','s','t','o','r','e','-','d','e','s','c','r','i','p','t','o','r'};
	final char[] TAG_NAME =	new char[]{'n','a','m','e'};
	final char[] TAG_FULL =	new char[]{'f','u','l','l'};
	final char[] TAG_INCREMENTAL =	new char[]{'i','n','c','r','e','m','e','n','t','a','l',};
	final char[] TAG_URI =  new char[]{'u','r','i','s'};
	final char[] TAG_ERROR =  new char[]{'e','r','r','o','r'};
	final char[] TAG_SOURCE =  new char[]{'s','o','u','r','c','e'};
	final char[] TAG_TYPE =  new char[]{'t','y','p','e'};
	final char[] TAG_STARTTIME =  new char[]{'s','t','a','r','t'};
	final char[] TAG_ENDTIME =  new char[]{'e','n','d'};
	final char[] TAG_STATUS =  new char[]{'s','t','a','t','u','s'};
	final char[] TAG_RESTORE =  new char[]{'r','e','s','t','o','r','e'};
	Vector tags =  new Vector();
	Vector backuplist =  new Vector();
	final int IDX_RESTORE_DESCRIPTOR = 0;
	final int IDX_NAME = 1;
	final int IDX_FULL = 2;
	final int IDX_INCREMENTAL = 3;
	final int IDX_URI = 4;
	final int IDX_ERROR = 5;
	final int IDX_SOURCE = 6;
	final int IDX_TYPE = 7;
	final int IDX_STARTTIME = 8;
	final int IDX_ENDTIME = 9;
	final int IDX_STATUS = 10;
	final int IDX_RESTORE = 11;
	

	final StringBuffer buffer;
	final TypedArrayList store;
	HashMap _descriptor;
	Vector uris;
	int _type;
	String backupname = "";
	
	/**
	 * The order of these adds must match the IDX_ constants, because storeElement and
	 * storeAttribute take the position from tags.indexOf as _type. An unlisted tag gives -1, so
	 * its text and attributes are ignored.
	 */
	private void initializeTags() {
	    tags.add(String.valueOf(TAG_RESTORE_DESCRIPTOR));
	    tags.add(String.valueOf(TAG_NAME));
	    tags.add(String.valueOf(TAG_FULL));
	    tags.add(String.valueOf(TAG_INCREMENTAL));
	    tags.add(String.valueOf(TAG_URI));
	    tags.add(String.valueOf(TAG_ERROR));
	    tags.add(String.valueOf(TAG_SOURCE));
	    tags.add(String.valueOf(TAG_TYPE));
	    tags.add(String.valueOf(TAG_STARTTIME));
	    tags.add(String.valueOf(TAG_ENDTIME));
	    tags.add(String.valueOf(TAG_STATUS));
	    tags.add(String.valueOf(TAG_RESTORE));
	}

	
	public RestorePipe() {
	    buffer = new StringBuffer();
	    store = new TypedArrayList(HashMap.class);
	    initializeTags();
	}
	
	public void storeElement(int off, CharArrayReference prefix, QName name,
				 int type, ElementAnnotation attrs,
				 boolean last) {

	    char[] ele =
		name.getLocalName().getArray();
	    if(Arrays.equals(ele, TAG_RESTORE_DESCRIPTOR)) {
		_type = IDX_RESTORE_DESCRIPTOR;
	    }
	    
	    else if(Arrays.equals(ele, TAG_RESTORE)) {
		uris =  new Vector();
		_type = IDX_RESTORE;
		_descriptor = new HashMap();
		// The name is copied from backupname when the restore element starts, so the name text
		// must come before its restore element.
		_descriptor.put("name",backupname);
		_descriptor.put("uris",uris);
		store.add(_descriptor);
	    	    
	    } else if(Arrays.equals(ele, TAG_NAME)) {
		_type = IDX_NAME;
	    } else{		
		_type = tags.indexOf(String.valueOf(ele));
	    }
	    
	}//storeElement

	public void storeNamespace(int off, CharArrayReference prefix,
				   CharArrayReference uri, int type,
				   AttributeMarkup attrs,
				   boolean last) throws ChainableException {
	    
	}//storeNamespace

	public void storeAttribute(int off, CharArrayReference prefix,
				   QName name, CharArrayReference text,
				   int type, TypeAnnotation state, 
				   AttributeMarkup markup, boolean last) {
	    // _type is replaced by the attribute's index, so text that follows is routed by the last
	    // attribute seen rather than by the enclosing element.
	    _type = tags.indexOf(String.valueOf(name));
	    switch(_type) {
	    case (IDX_FULL):
	    case (IDX_INCREMENTAL):
	    case (IDX_TYPE):
	    case (IDX_STARTTIME):
	    case (IDX_STATUS):
		processAttribute(name, text, _descriptor);
		break;
	    case(IDX_ENDTIME):
		//Client should pass the date in format - yyyy-mm-ddThh24:mi:ss 
		String endvalue = text.toString();
		// A duration is only computed if the start attribute was stored before the end attribute
		// on the same restore element. Both values must be non-empty.
		String startvalue = (String)_descriptor.get("start");
		_descriptor.put("end", endvalue);
		if(startvalue != null && endvalue != null && startvalue.length() > 0 && endvalue.length() > 0){
		    Date datevalue = getDateFromString(endvalue);
		    String duration = getDuration((getDateFromString(startvalue).getTime()), datevalue.getTime());
		    _descriptor.put("duration", duration);
		}
		break;
	    }

	}//storeAttribute

	
	private void processAttribute(QName name, CharArrayReference text, HashMap _descriptor) {
	    String attrib =  name.getLocalName().toString();
	    String value = text.toString();
	    _descriptor.put(attrib, value);
	}//processAttribute

	public void storeText(int off, CharArrayReference text,
			      int type, boolean last) {
	        
	    switch(_type){
	    case (IDX_NAME):
		processTextDescription(text, last, "name", _descriptor);
		break;
	    case (IDX_URI):
		processTextDescription(text, last, "uris", _descriptor);
		break;
	    case (IDX_ERROR):	
		processTextDescription(text, last, "error", _descriptor);
		break;
	    }
	}//storeText

	
	private void processTextDescription(CharArrayReference text, boolean last, String type, HashMap _descriptor) {
	    
	    buffer.append(text);

	    if(!last){
		return;
	    }	   
		// uris is only created by a restore element, so uri text must come after one. Error text
		// goes on the current descriptor.
		if(type.equalsIgnoreCase("uris")){
		    uris.add(buffer.toString());
		}else if(type.equalsIgnoreCase("name")){
		    backupname = buffer.toString();
		}else if(type.equalsIgnoreCase("error")){
		    _descriptor.put("error", buffer.toString());
		}

		buffer.delete(0, buffer.length());
	}


	// formats the time between start and end (milliseconds) as hh:mm:ss
	private String getDuration(long start, long end) {
	    
	    // Example: 3725000 ms is 3725 s, which gives 1 hour, 2 minutes and 5 seconds, so
	    // "01:02:05". Hours of 100 or more print with more than two digits.
	    long millisecs = end-start;
	    long seconds = millisecs/1000;
	    int hours =(int) seconds/3600;
	    long minutes =(seconds-(hours*3600))/60;
	    int secondtime =(int) seconds % 60;
	    StringBuffer secbuf = new StringBuffer();
	    StringBuffer minbuf = new StringBuffer();
	    StringBuffer hourbuf = new StringBuffer();
	    if(hours < 10){
		hourbuf.append("0"+hours);
	    }
	    else{
		hourbuf.append(String.valueOf(hours));
	    }
	    if(minutes < 10){
		minbuf.append("0"+minutes);
	    } else{
		minbuf.append(String.valueOf(minutes));
	    }
	    if(secondtime < 10){
		secbuf.append("0"+secondtime);
	    } else{
		secbuf.append(String.valueOf(secondtime));
	    }
	    return hourbuf.toString()+":"+minbuf.toString()+":"+secbuf.toString();	    
	}
	
	/**
	 * Expects yyyy-MM-ddThh:mm:ss, read from fixed positions 0-4, 5-7, 8-10 and 11-19. For
	 * example, 2005-11-03T01:11:00 becomes "03 Nov 2005 01:11:00" for Date(String), which reads it
	 * in the local time zone. A string shorter than 19 characters throws
	 * StringIndexOutOfBoundsException.
	 */
	private Date getDateFromString(String fulldate) {
	    //Just a convoluted way to get a date from string, should use the common
	    // utility parsing routines
	   
	    //2005-11-03T01:11:00
	    //start = 0 , size = 4
	    String year = fulldate.substring(0,4);
	    String month=getMonth(Integer.parseInt(fulldate.substring(5,7)));
	    String day = fulldate.substring(8,10);
	    String time = fulldate.substring(11,19);
	    StringBuffer buffer =  new StringBuffer();
	    buffer.append(day+" ");
	    buffer.append(month+" ");
	    buffer.append(year+" ");
	    buffer.append(time);
	    return new Date(buffer.toString());

	    
	}

	private String getMonth(int i) {
	   
	    switch(i){
	    case 1: return "Jan";
	    case 2: return "Feb";
	    case 3: return "Mar";
	    case 4: return "Apr";
	    case 5: return "May";
	    case 6: return "Jun";
	    case 7: return "Jul";
	    case 8: return "Aug";
	    case 9: return "Sep";
	    case 10: return "Oct";
	    case 11: return "Nov";
	    case 12: return "Dec";
	    }
	    // Any value outside 1-12 gives an empty month, and Date(String) then rejects the text.
	    return  "";
	}

	
	public TypedArrayList getStore() {
	    return store;
	    }
	
	}
}
