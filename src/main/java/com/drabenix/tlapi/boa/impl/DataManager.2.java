package com.drabenix.tlapi.boa.impl;
import com.drabenix.error.boa.ImplRequiredException;
import com.drabenix.error.boa.InvalidValidationTypeException;
import com.drabenix.tlapi.boa.Adapter;
import com.drabenix.tlapi.boa.Collection;
import com.drabenix.tlapi.boa.Configuration;
import com.drabenix.tlapi.boa.DataReport;
import com.drabenix.tlapi.boa.Database;
import com.drabenix.tlapi.boa.Document;
import com.drabenix.tlapi.boa.MiscDataSource;
import com.drabenix.tlapi.boa.NativeCollection;
import com.drabenix.tlapi.boa.NativeDataSource;
import com.drabenix.tlapi.boa.PathAlias;
import com.drabenix.tlapi.boa.SQLCollection;
import com.drabenix.tlapi.boa.SQLDataSource;
import com.drabenix.tlapi.boa.exceptions.BusinessObjectException;
import com.drabenix.tlapi.xql.Connection;
import com.drabenix.tlapi.xql.QueryOption;
import com.drabenix.tlapi.xql.ResultSet;
import com.drabenix.tlapi.xql.Statement;
import com.drabenix.tlapi.xql.XQLException;
import com.drabenix.util.io.StreamHelper;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.HashMap;
import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.ValidationException;

/**
 * This class wraps the XQL access API and encapsulates the low-level
 * XQL calls needed to perform operations on the various BOA objects.
 */
public class DataManager implements DataManagerConstants {

  /**
   * A top-level object used to define critical sections in order to coordinate
   * connection use between threads.
   */
  private static final boolean[] LOCK_CONNECTION = new boolean[0];
  
  /**
   * The underlying service that prepares queries passed to the server 
   * for execution.
   */
  private static final PrepareQuery m_prepareQuery = new PrepareQuery();
  
  /**
   * A debug switch - when turned on, indicates this class should use the
   * "execute" methods and walk the returned ResultSet to check for exceptions,
   * in place of the "executeUpdate" methods.
   */
  private static final boolean PRINT_QUERY_RESULTS;
  
  

	
	
  /**
   * Saves the (new) contents of this Database object in its native data source.
   * If <code>isUpdate</code> is true, save() will "update" an existing object; 
   * otherwise, it will "save" a new object.
   *
   * @param data the database to save
   * @param isUpdate boolean indicating this is an update, or a new save.
   *
   * @return the input Database object.
   *
   * @throws BusinessObjectException An exception occurred.
   */
  public Database saveDatabase(Database data, boolean isUpdate)
    throws BusinessObjectException {

    //The statement is returned by the database and contains the query itself.
    Statement statement = null;
    String query;

    //Prepare the appropriate query.
    if (isUpdate) {
      query = m_prepareQuery.prepare("update-database");
    } else {
      query = m_prepareQuery.prepare("create-database");
    }
    synchronized (LOCK_CONNECTION) {
	    ResultSet rs = null;
	    Connection cxn = null;
	    try {
	      //get the connection
	      cxn = getPeerConnection(this);
	      //retrieve a Statement object
	      statement = cxn.createStatement();
	
	      //set variables that were defined when the query was prepared
	      String parameterName;
	
	      parameterName = "name";
	      statement.setVariable(parameterName, "xs:string", data.getId());
	
	      //the description is stored as the database comment
	      parameterName = "comment";
	      statement.setVariable(parameterName, "xs:string",
	          data.getDescription());
	
	      if (isUpdate) {
	        parameterName = "new-name";
	        statement.setVariable(parameterName, "xs:string", data.getNewId());
	      }
	
	      //make the XQL call to execute this query, either drain the results, 
	      //if in debug mode, or print any returned message
	      if (PRINT_QUERY_RESULTS) {
	        statement.execute(query);
	        this.drainToCheckForException(statement.getResultSet(), query);
	      } else {
	        rs = statement.execute(query);
	        //if a message is returned, dump it to the console
	        if (rs.next()) {
	          System.out.println(rs.getString());
	        }
	        //now close this resultset
	        closeResultSet(rs);
	      }
	      addWarningToBusinessObject(statement, data);
	    } catch (XQLException e) {
	      throw new BusinessObjectException(e);
	    } finally {
	      closeStatement(statement);
	      closeConnection(cxn);
	    }
    } //end of synchronized block
    return data;
  } //end saveDatabase


//****************************************************************************
// 
// C O L L E C T I O N    S A V E  O P E R A T I O N S


	/**
   * Saves the contents of this NativeCollection object in this data source.
   * If <code>isUpdate</code> is true, this <code>save</code> method will 
   * update an existing object; otherwise, it will save a new object.
   * 
   * @param db the parent database of the collection
   * @param data the collection to update
   * @param isUpdate boolean indicating this is an update, or a new save.
   *
   * @return the input Collection object.
   * 
   * @throws BusinessObjectException An exception occurred.
   */  
  public Collection saveNativeCollection(
    Database db,
    NativeCollection data, 
    boolean isUpdate) throws BusinessObjectException {

    //The statement is returned by the database and contains the query itself.
    Statement statement = null;

    //Prepare the appropriate query.
    String query = null;

    
    //get the collection configuration from the proxy version of the collection
    String enableCompression;
    if(data.isCompressionEnabled()) {
    	enableCompression = "10";
    } else {
    	enableCompression = "0";
    }
    String collectionConfigurationData = 
      ((NativeCollectionProxy) data).buildNativeCollectionConfiguration(
        isUpdate, enableCompression);
    
	//get a reference to a connection
	Connection cxn = null;
    
    synchronized (LOCK_CONNECTION) {
    
		try {
		  ByteArrayInputStream template = null;
		  InputStream[] templateAsStream = null;
		  int sampleDocumentType = data.getSampleDocumentType();
	
		  try {
		    cxn = getPeerConnection(this);
	
		    String newCollectionId = constructURI(db.getId(), data.getId(), null);
	
		    if (isUpdate) {
		      //get the query string from the prepare query dictionary - the query 
		      //name indicates if the collection configuration was supplied or not
		      statement = cxn.createStatement();
		      
		      if (collectionConfigurationData == null) {
		        query = m_prepareQuery.prepare(
		          "update-collection-configuration-noSD");
		      } else {
		        query = m_prepareQuery.prepare("update-collection-configuration");
		      }
	
		      //set the variables in the update query
		      statement.setVariable("name", "xs:string", newCollectionId);
		      statement.setVariable("new-name", "xs:string", data.getNewId());
		      statement.setVariable("description", "xs:string", data.getDescription());
		
		      if (collectionConfigurationData != null) {
		        template = new ByteArrayInputStream(
		          collectionConfigurationData.getBytes());
		        //wrap the stream in a parameter array
		        templateAsStream = new InputStream[]{template};
		      }
	
		    } else {//the update flag is false, meaning this is a "save new object"
		      //get the collection template from the data object and pass it to the
		      //server so that it can be inserted into the database
		      template = new ByteArrayInputStream(
		        collectionConfigurationData.getBytes());
		      //determine what type of collection is being created and then construct
		      //the appropriate query from the prepared list of queries, based on the
		      //type of sample document used to create the collection
		      switch (sampleDocumentType) {
		        case 0: //empty collection
		          //get the query string
		          query = m_prepareQuery.prepare("create-empty-collection");
		          //build the statement object
		          statement =
		            buildCreateEmptyCollectionQuery(db, (Collection) data, cxn);
		          //the parameter array will contain only the config template itself
		          templateAsStream = new InputStream[1];
		          templateAsStream[0] = template;
		          break;
		
		        case 1: //instance document
		          //get the query string
		          query = m_prepareQuery.prepare("create-collection-from-document");
		          //build the statement object
		          statement =
		            buildCreateNativeCollectionFromXMLQuery(db, (NativeCollection) data, cxn);
		          //the parameter array will now contain the config template and sample 
		          //document
		          templateAsStream = new InputStream[2];
		          //add the template
		          templateAsStream[0] = template;
		          //add the sample as stream
		          templateAsStream[1] =
		            ((NativeCollection) data).getSampleDocumentAsStream();
		          break;
		
		        case 2: //schema document
		          //the schema location is passed as a path parameter of the query
		          String[] constandPaths = new String[1];
		          constandPaths[0] = this.getPathToURL(data.getSampleDocumentURI());
		          //get the query template and piggy back the path anchor onto the query,
		          //then use the query string to instantiate the statement
		          query =
		            m_prepareQuery.prepare(
		              "create-collection-from-schema",
		              constandPaths,
		              null);
		          //build the statement object
		          statement =
		            buildCreateNativeCollectionFromSchemaQuery(db, (NativeCollection) data, cxn);
		          //the parameter array will contain only the config template itself
		          templateAsStream = new InputStream[1];
		          templateAsStream[0] = template;
		          break;
		
		        case 3: //DTD document
		          //get the query string
		          query = m_prepareQuery.prepare("create-collection-from-dtd");
		          //build the statement object
		          statement =
		            this.buildCreateNativeCollectionFromDTDQuery(db, (Collection) data, cxn);
		          //the parameter array will contain only the config template itself
		          templateAsStream = new InputStream[1];
		          templateAsStream[0] = template;
		          break;
		
		        default:
		          //invalid sample document type
		          throw new BusinessObjectException(new InvalidValidationTypeException());
		      }
		    }//end of create vs update
		
		    //now that the query is prepared and all variables are set, just make the 
		    //XQL call to execute this query, either drain the results, if in debug 
		    //mode, or use executeUpdate()
		    if (PRINT_QUERY_RESULTS) {
		      if (templateAsStream != null) {
		        statement.execute(query, templateAsStream);
		      } else {
		        statement.execute(query);
		      }
		      this.drainToCheckForException(statement.getResultSet(), query);
		    } else {
		      statement.executeUpdate(query, templateAsStream);
		    }
		
		    //now after everything else is done, rename the collection
		    CollectionProxy dataAsProxy = (CollectionProxy) data;
		    //apply the new name to the collection object
		    dataAsProxy.rename();
		    
		    //finally, save all of the fulltext data
		    saveFTInfo(data);
  		
		    addWarningToBusinessObject(statement, data);
		
		  } catch (XQLException e) {
		    BusinessObjectException moo = new BusinessObjectException(e);
		    throw moo;
		  }
		} finally {
		  closeStatement(statement);
		  closeConnection(cxn);
		}
	} //end of synchronized block
	return data;
  } //end of save native collection
  
 
	/**
	 * Saves the contents of this Collection object in this data source.
	 * If <code>isUpdate</code> is true, this <code>save</code> method will 
	 * "update" an existing object; otherwise, it will "save" a new object.
	 * 
	 * @param db the parent database of the collection
	 * @param data the collection to update
	 * @param isUpdate boolean indicating this is an update, or a new save.
	 *
	 * @return the input Collection object.
	 * 
	 * @throws BusinessObjectException An exception occurred.
	 */  
	public final SQLCollection saveSQLCollection(
	Database db,
	SQLCollection data, 
	boolean isUpdate) throws BusinessObjectException {

	//The statement is returned by the database and contains the query itself.
	Statement statement = null;
		
	//build the collection configuration
	String collectionConfigurationData =
	buildSQLCollectionConfiguration(data);
	
	ByteArrayInputStream template =
	new ByteArrayInputStream(collectionConfigurationData.getBytes());
	
	//get a reference to a connection
	Connection cxn = null;
	//sync the entire sequence of code so that it is thread safe and only one connection
	//is ever issued at a time
	synchronized (LOCK_CONNECTION) {
	
		try {
		  int sampleDocumentType = data.getSampleDocumentType();
	
		  cxn = getPeerConnection(this);
	
		  try {
		    String query;
		    String newCollectionId = constructURI(db.getId(), data.getId(), null);
		
		    if (isUpdate) {
		      //get the query string from the prepare query dictionary and 
		      //turn it into an XQuery update query for the collection
		      statement = cxn.createStatement();
		      query = m_prepareQuery.prepare(
		        "update-collection-configuration");
		
		      //set the variables in the update query
		      statement.setVariable("name", "xs:string", newCollectionId);
		      statement.setVariable("description", "xs:string", data.getDescription());
		      statement.setVariable("new-name", "xs:string", data.getNewId());
		
		    } else {
		      //determine what type of collection is being created and then construct
		      //the appropriate query from the prepared list of queries, based on the
		      //type of sample document used to create the collection
		      switch (sampleDocumentType) {
		        case 2: //schema document
		          //the schema location is passed as a path parameter of the query
		          String[] constandPaths = new String[1];
		          constandPaths[0] = this.getPathToURL(data.getSampleDocumentURI());
		          //get the query template and piggy back the path anchor onto the query, then use the 
		          //query string to instantiate the statement
		          query = m_prepareQuery.prepare(
		            "create-collection-from-schema",
		            constandPaths,
		            null);
		          //build the statement object
		          statement =
		            buildCreateNativeCollectionFromSchemaQuery(db, data, cxn);
		          break;
		
		        default:
		          //get the query string
		          query = m_prepareQuery.prepare("create-empty-collection");
		          //build the statement object
		          statement = buildCreateEmptyCollectionQuery(db, (Collection) data, cxn);
		          break;
		      }
		
		    }//end of create vs update
		
		    //now that the query is prepared and all variables are set, just make the 
		    //XQL call to execute this query, either drain the results, if in debug 
		    //mode, or use executeUpdate()
		    if (PRINT_QUERY_RESULTS) {
		      statement.execute(query, template);
		      this.drainToCheckForException(statement.getResultSet(), query);
		    } else {
		      statement.executeUpdate(query, template);
		    }
		
		    addWarningToBusinessObject(statement, data);
		
		  } catch (XQLException e) {
		    BusinessObjectException moo = new BusinessObjectException(e);
		    throw moo;
		  }
	
		} finally {
		closeStatement(statement);
		closeConnection(cxn);
		}
	} //end of synchronized block
	
	return data;
	} //end of save sql collection


//****************************************************************************
// 
// N A T I V E    D A T A   S O U R C E    S A V E  O P E R A T I O N S


/**
 * Saves the contents of this NativeDataSource object in this data source.
 * If <code>isUpdate</code> is true, this <code>save</code> method will 
 * "update" an existing object; otherwise, it will "save" a new object.
 *
 * @param adapterObj the parent adapter
 * @param data the data source to save
 * @param isUpdate boolean indicating this is an update, or a new save.
 *
 * @return the input Native Data Source object.
 *
 * @throws BusinessObjectException An exception occurred.
 */
public final NativeDataSource saveNativeDataSource(
Adapter adapterObj,
NativeDataSource data, 
boolean isUpdate) throws BusinessObjectException{

//The statement is returned by the database and contains the query itself.
Statement statement = null;
Connection cxn = null;

//prepare the save query
String query;
if (isUpdate) {
//get the query string from the prepare query dictionary for updating the data source
query = m_prepareQuery.prepare("update-datasource");

} else {
//Add a new DataSource resource to the adapter
query = m_prepareQuery.prepare("create-datasource");
}

//serialize connection use between threads
synchronized (LOCK_CONNECTION) {
try {
  cxn = getPeerConnection(this);
  //create the statement object
  statement = cxn.createStatement();
  //set the values of the prepared variables
  String pathname;

  pathname = "name";
  statement.setVariable(pathname, "xs:string", data.getId());
  pathname = "parent";
  statement.setVariable(pathname, "xs:string", adapterObj.getId());
  pathname = "description";
  statement.setVariable(pathname, "xs:string", data.getDescription());

  //get the configuration data from the data source object and create a 
  //binary stream for execution
  String datasourceConfigurationData = 
    data.buildDataSourceConfiguration();
  ByteArrayInputStream template =
    new ByteArrayInputStream(datasourceConfigurationData.getBytes());
  //wrap the stream in a parameter array
  InputStream[] templateStreamArray = new InputStream[1];
  templateStreamArray[0] = template;
  //make the XQL call to execute this query, either drain the results, if in 
  //debug mode, or use executeUpdate()
  if (PRINT_QUERY_RESULTS) {
    statement.execute(query, templateStreamArray);
    this.drainToCheckForException(statement.getResultSet(), query);
  } else {
    statement.executeUpdate(query, templateStreamArray);
  }

} catch (XQLException e) {
  BusinessObjectException moo = new BusinessObjectException(e);
  throw moo;
} finally {
  closeStatement(statement);
  closeConnection(cxn);
}
} //end of synchronized block
return data;
} //end saveNativeDataSource


//****************************************************************************
// 
// S Q L   D A T A   S O U R C E    S A V E  O P E R A T I O N S

/**
 * Saves the contents of this SQLDataSource object in this data source.
 * If <code>isUpdate</code> is true, this <code>save</code> method will 
 * "update" an existing object; otherwise, it will "save" a new object.
 *
 * @param adapterObj the parent adapter
 * @param data the data source to save
 * @param isUpdate boolean indicating this is an update, or a new save.
 *
 * @return the input SQL Data Source object.
 *
 * @throws BusinessObjectException An exception occurred.
 */
public final SQLDataSource saveSQLDataSource(
Adapter adapterObj,
SQLDataSource data,
boolean isUpdate) throws BusinessObjectException{

//The statement is returned by the database and contains the query itself.
Statement statement = null;
Connection cxn = null;

//prepare the save SQL datasource query
String query;
if (isUpdate) {
//get the query string from the prepare query dictionary for updating the data source
query = m_prepareQuery.prepare("update-datasource");
} else {
//Add a new DataSource resource to the adapter
query = m_prepareQuery.prepare("create-datasource");
}

//serialize connection use between threads
synchronized (LOCK_CONNECTION) {
try {
  cxn = getPeerConnection(this);
  //create the statement object
  statement = cxn.createStatement();
  //set the values of the prepared variables
  String pathname;

  pathname = "name";
  statement.setVariable(pathname, "xs:string", data.getId());
  pathname = "parent";
  statement.setVariable(pathname, "xs:string", adapterObj.getId());
  pathname = "description";
  statement.setVariable(pathname, "xs:string", data.getDescription());

  //get the configuration data from the data source object and create a 
  //binary stream for execution
  String datasourceConfigurationData = 
    data.buildDataSourceConfiguration();
  ByteArrayInputStream template =
    new ByteArrayInputStream(datasourceConfigurationData.getBytes());
  //wrap the stream in a parameter array
  InputStream[] templateStreamArray = new InputStream[1];
  templateStreamArray[0] = template;
  //make the XQL call to execute this query, either drain the results, if in 
  //debug mode, or use executeUpdate()
  if (PRINT_QUERY_RESULTS) {
    statement.execute(query, templateStreamArray);
    this.drainToCheckForException(statement.getResultSet(), query);
  } else {
    statement.executeUpdate(query, templateStreamArray);
  }

  addWarningToBusinessObject(statement, data);

} catch (XQLException e) {
  BusinessObjectException moo = new BusinessObjectException(e);
  throw moo;
} finally {
  closeStatement(statement);
  closeConnection(cxn);
}
} //end of synchronized block
return data;
} //end saveSQLDataSource


//****************************************************************************
// 
// M I S C    D A T A   S O U R C E    S A V E  O P E R A T I O N S


/**
 * Saves the contents of this MiscDataSource object in this data source.
 * If <code>isUpdate</code> is true, this <code>save</code> method will 
 * "update" an existing object; otherwise, it will "save" a new object.
 *
 * @param adapterObj the parent adapter
 * @param data the data source to save
 * @param isUpdate boolean indicating this is an update, or a new save.
 *
 * @return the input Misc Data Source object.
 *
 * @throws BusinessObjectException An exception occurred.
 */
public final com.drabenix.tlapi.boa.DataSource saveMiscDataSource(
Adapter adapterObj,
MiscDataSource data,
boolean isUpdate) throws BusinessObjectException {

//The statement is returned by the database and contains the query itself.
Statement statement = null;
Connection cxn = null;
//prepare the save Misc datasource query
String query;
if (isUpdate) {
//get the query string from the prepare query dictionary for updating the data source
query = m_prepareQuery.prepare("update-datasource");

} else {
//Add a new DataSource resource to the adapter
query = m_prepareQuery.prepare("create-datasource");
}

//serialize connection use between threads
synchronized (LOCK_CONNECTION) {

try {
  cxn = getPeerConnection(this);
  //create the statement object
  statement = cxn.createStatement();
  //set the values of the prepared variables
  String pathname;

  pathname = "name";
  statement.setVariable(pathname, "xs:string", data.getId());
  pathname = "parent";
  statement.setVariable(pathname, "xs:string", adapterObj.getId());
  pathname = "description";
  statement.setVariable(pathname, "xs:string", data.getDescription());

  //get the configuration data from the data source object and create a 
  //binary stream for execution
  String datasourceConfigurationData = 
    data.buildDataSourceConfiguration();
  ByteArrayInputStream template =
    new ByteArrayInputStream(datasourceConfigurationData.getBytes());
  //wrap the stream in a parameter array
  InputStream[] templateStreamArray = new InputStream[1];
  templateStreamArray[0] = template;
  //make the XQL call to execute this query, either drain the results, if in 
  //debug mode, or use executeUpdate()
  if (PRINT_QUERY_RESULTS) {
    statement.execute(query, templateStreamArray);
    this.drainToCheckForException(statement.getResultSet(), query);
  } else {
    statement.executeUpdate(query, templateStreamArray);
  }

  addWarningToBusinessObject(statement, data);

} catch (XQLException e) {
  BusinessObjectException moo = new BusinessObjectException(e);
  throw moo;
} finally {
  closeStatement(statement);
  closeConnection(cxn);
}
} //end of synchronized block
return data;
} //end saveMiscDataSource


    
//****************************************************************************
// 
// D OC U M E N T    S A V E  O P E R A T I O N S


/**
 * Saves the contents of this Document object in this data source.
 * If <code>isUpdate</code> is true, this <code>save</code> method will 
 * "update" an existing object; otherwise, it will "save" a new object.
 *
 * @param data the collection to update
 * @param doc the document to update
 * @param isUpdate boolean indicating this is an update of a document, or a new save.
 * @param isBinary boolean indicating if this is a binary document 
 * @param validate boolean indicating if this document should be validated while inserting
 *
 * @return the input Document object.
 *
 * @throws BusinessObjectException An exception occurred, or the document is
 *  not a proxy implementation.
 */
public Document saveDocument(
Collection data,
Document doc,
boolean isUpdate,
boolean isBinary,
boolean validate) throws BusinessObjectException {

//The statement is returned by the database and contains the query itself.
Statement statement = null;
Connection cxn = null;
String query;
String fullDocumentURI = null;

//a ClassCastException here means the document is not a DocumentProxy
try {
//get a uri for the document before continuing - use the database name, 
//collection name and document id to construct it
fullDocumentURI = constructURI(data.getParentDatabase().getId(), data.getId(), doc.getId());
//now create the path array for this URI
String[] fullDocumentPath = new String[]{fullDocumentURI};

if (isUpdate) {
  //replace the contents of a document
  if (isBinary) {
    //binary replace
    query = m_prepareQuery.prepare("replace-binary-document", fullDocumentPath, null);
  } else if (validate) {
    //the document will be validated as replaced if the validation switch is set
    query = m_prepareQuery.prepare("replace-document-validate", fullDocumentPath, null);
  } else {
    //replace a XML document without validation
    query = m_prepareQuery.prepare("replace-document", fullDocumentPath, null);
  }
} else { //insert a new document
  if (isBinary) {
    //binary insert
    query = m_prepareQuery.prepare("insert-binary-document", fullDocumentPath, null);
  } else if (validate) {
    //XML document insert that has validation
    query = m_prepareQuery.prepare("insert-document-validate", fullDocumentPath, null);
  } else {
    //xml document insert without validation
    query = m_prepareQuery.prepare("insert-document", fullDocumentPath, null);
  }
} //end of define query

synchronized (LOCK_CONNECTION) {
  try {
    //First, make a connection to the server
    cxn = getPeerConnection(this);

    //now get a statement to work with from the connection
    statement = cxn.createStatement();

    //bind the document URI to its placeholder in the query
    String uriVariable = "document-uri";
    statement.setVariable(uriVariable, "xs:string", fullDocumentURI);

    //set the validation version and, unless it is unspecified, the whitespace
    //handling of the document
    statement.setQueryOption(QueryOption.VALIDATION_VERSION, doc.getValidationVersion());
    
    if (!"unspecified".equals(doc.getWhitespaceSpec())) {
      statement.setQueryOption(QueryOption.XMLSPACE, doc.getWhitespaceSpec());
    }

    //The insert statement executes differently based on if this is an insert of a 
    //document with a user-supplied name, or a system generated name.  In the latter 
    //case, the generated document URI comes back in the ResultSet.
    if ((doc.getId() == null) || (doc.getId().length() == 0)) {
      //Set the channel for the document and execute the query
      ResultSet rs = statement.execute(query, doc.getInputStream());
      //there should always be a return value here!
      String CREATEDtextValue;
      assert rs != null : "Error: the result set should not be NULL.";
      //the string value returns the full document URI - we really only 
      //want the last entry in that path, so lastindexof will get that index 
      //and substring will grab the textual representation of that id
      byte[] rsAsBytes = StreamHelper.copy(
        this.processResultSet(query, rs, false));
      CREATEDtextValue = new String(rsAsBytes, "UTF-8");
      int beginIndex = CREATEDtextValue.lastIndexOf('/') + 1;
      CREATEDtextValue = CREATEDtextValue.substring(beginIndex);

      //and now set this new Document ID into the Document object passed in.
      DocumentProxy docProxy = (DocumentProxy) doc;
      docProxy.setSystemGeneratedId(CREATEDtextValue);
    } else {
      //either drain the results, if in debug mode, or use executeUpdate()
      if (PRINT_QUERY_RESULTS) {
        ResultSet rs = statement.execute(query, doc.getInputStream());
        drainToCheckForException(rs, query);
      } else {
        statement.executeUpdate(query, doc.getInputStream());
      }
    }

    addWarningToBusinessObject(statement, doc);
  } catch (IOException e) {
    throw new BusinessObjectException(e);
  } catch (XQLException e) {
    BusinessObjectException moo = new BusinessObjectException(e);
    throw moo;
  } finally {
    closeStatement(statement);
    closeConnection(cxn);
  }
} //end of synchronized block

} catch (ClassCastException cce) {
BusinessObjectException moo = new BusinessObjectException(new ImplRequiredException(cce));
throw moo;
}
return doc;
}//end of save document






/**
 * Saves the contents of one or more Document objects in their native Collection.
 * If the "isUpdate" flag is true, this <code>save</code> method will 
 * "update" existing objects; otherwise, it will "save" new objects.
 *
 * @param data the Collection to update and all sub-objects
 * @param docArray the Document array for insertion
 * @param flags A HashMap containing the necessary binary and validation flags for this operation.
 *
 * @return the result of the operation wrapped in a DataReport object.
 *
 * @throws BusinessObjectException An exception occurred. 
 */
public final synchronized DataReport saveDocuments(
Collection data, 
Document[] docArray,
HashMap flags) throws BusinessObjectException {

//return an empty report if there is nothing to save
if ((docArray == null) || (docArray.length == 0)) {
return new DataReport(new Document[0], new DataReport.ErrorReport());
}
int numberOfDocs = docArray.length;

//The statement is returned by the database and contains the query itself.
Statement statement = null;
Connection cxn = null;

synchronized (LOCK_CONNECTION) {
//Prepare the appropriate query.
try {
  String collectionInstanceDatabaseName = data.getParentDatabase().getId();
  String collectionInstanceCollectionName = data.getId();

  cxn = getPeerConnection(this);
  statement = cxn.createStatement();

  String[] dynamicPathPiece = new String[]{Integer.toString(numberOfDocs)};
  String query = null;

  //get the flags for this operation
  boolean useFileName = ((Boolean) flags.get(Collection.FIELD_USE_FILENAME)).booleanValue();
  boolean isBinary = ((Boolean) flags.get("isBinary")).booleanValue();
  boolean isUpdate = ((Boolean) flags.get("isUpdate")).booleanValue();
  boolean implicitValidation = ((Boolean) flags.get("implicitValidation")).booleanValue();

  //Based on the boolean flags set, grab the corresponding query and insert all of the dynamic
  //strings into the appropriate slots
  if (isBinary) {
    if (isUpdate) {
      query = "replace-binary-documents";
    } else {
      query = "insert-binary-documents";
    }
  } else if (!isBinary && !implicitValidation) {
    if (isUpdate) {
      query = "replace-documents";
    } else {
      query = "insert-documents";
    }
  } else if (!isBinary && implicitValidation) {
    if (isUpdate) {
      query = "replace-documents-validate";
    } else {
      query = "insert-documents-validate";
    }
  }
  String preparedQuery = m_prepareQuery.prepare(
    query,
    dynamicPathPiece,
    null);

  //we want to use the doc id as the base URI for documents in two cases
  //(1) the operation is an update and (2) the operation is an insert but 
  //the use filename flag is set and the collection is Native
  boolean useEmbeddedId = (isUpdate || (useFileName && data.isNative()));

  //then build the variable strings for the statement
  for (int count = 0; count < numberOfDocs; ++count) {
    String fullDocumentURI =
      constructURI(
        collectionInstanceDatabaseName,
        collectionInstanceCollectionName,
        useEmbeddedId ? docArray[count].getId() : "");
    //now I have the document URI - either add it to the query or set it
    String URIvariableName = "document-uri";
    if (count == 0) {
      statement.setStringVariable(URIvariableName, fullDocumentURI);
    } else {
      statement.addStringVariable(URIvariableName, fullDocumentURI);
    }
  }

  //the validation version is passed in as an Integer
  String validationVersion =
    ((Integer) flags.get("version")).toString();
  statement.setQueryOption(QueryOption.VALIDATION_VERSION, validationVersion);

  //Based on the error reporting flag passed in, set the appropriate error reporting 
  //level in the query - if stopping on error, only show errors
  String errorReportingLevel = ((Boolean) flags.get("stopOnError")).booleanValue() ? "errors_only" : "nothing";
  statement.setQueryOption(QueryOption.ERROR_REPORT_LEVEL, errorReportingLevel);

  //Set the supplied whitespace handling option
  String whitespaceHandling = ((Boolean) flags.get("whitespace")).booleanValue() ? "preserve" : "strip";
  statement.setQueryOption(QueryOption.XMLSPACE, whitespaceHandling);

  InputStream[] docContent = new InputStream[numberOfDocs];
  for (int count = 0; count < numberOfDocs; ++count) {
    docContent[count] = docArray[count].getInputStream();
  }

  //lower the transaction isolation for the bulk call; it is restored
  //after the call is made
  cxn.setTransactionIsolation(0);
  //now make the call to execute docs insert and just let the normal exception be thrown
  ResultSet rs = statement.execute(preparedQuery, docContent);
  return getDocumentsFromResultSet(rs, data, flags);

} catch (XQLException e) {
  BusinessObjectException moo = new BusinessObjectException(e);
  throw moo;
} finally {
  closeStatement(statement);
  //restore the transaction isolation
  try {
    cxn.setTransactionIsolation(2);
  } catch (XQLException e) {
    e.printStackTrace();
  }
  closeConnection(cxn);
}
} //end of synchronized block
} //end of saveDocuments


//end of DAO save methods
//****************************************************************************






//****************************************************************************
// 
// A D A P T E R   S A V E  O P E R A T I O N S


/**
 * Saving an Adapter is not implemented.
 *
 * @return always null.
 */
public Adapter saveAdapter() {
//Nothing to save yet!
return null;
}






//****************************************************************************
// 
// C O N F I G U R A T I O N    S A V E  O P E R A T I O N S


/**
 * Saves the contents of this Configuration object in the server.
 *
 * @param data the configuration to save
 *
 * @return the input Configuration object.
 *
 * @throws BusinessObjectException An exception occurred, like settings data was invalid.
 */
public final Configuration saveConfiguration(Configuration data)
throws BusinessObjectException {

//The statement is returned by the database and contains the query itself.
Statement statement = null;
Connection cxn = null;

String query = m_prepareQuery.prepare(
  "update-configuration-settings");

//serialize connection use between threads
synchronized (LOCK_CONNECTION) {
try {
  cxn = getPeerConnection(this);
  //create the statement object
  statement = cxn.createStatement();

  //get the server settings data from the configuration object
  Object serverSettings = ((ConfigurationImpl) data).getDataObject();
  //marshall the data as a stream
  StringWriter marshalledServerSettings = new StringWriter();
  Marshaller.marshal(serverSettings, marshalledServerSettings);
  String serverSettingsData = marshalledServerSettings.toString();
  //create a binary stream for execution
  ByteArrayInputStream template =
    new ByteArrayInputStream(serverSettingsData.getBytes());
  //make the XQL call to execute this query, either drain the results, if in 
  //debug mode, or use executeUpdate()
  if (PRINT_QUERY_RESULTS) {
    statement.execute(query, template);
    this.drainToCheckForException(statement.getResultSet(), query);
  } else {
    statement.executeUpdate(query, template);
  }
  addWarningToBusinessObject(statement, data);
} catch (MarshalException e) {
  throw new BusinessObjectException(e);
} catch (ValidationException e) {
  throw new BusinessObjectException(e);
} catch (XQLException e) {
  //something bad happened trying to save the contents
  throw new BusinessObjectException(e);
} finally {
  closeStatement(statement);
  closeConnection(cxn);
}
} //end of synchronized block
return data;

}




//****************************************************************************
// 
// P A T H   A L I A S   S A V E  O P E R A T I O N S

/**
 * Saves the contents of this PathAlias object in this data source.
 * If <code>isUpdate</code> is true, this <code>save</code> method will 
 * "update" an existing object; otherwise, it will "save" a new object.
 *
 * @param data the path alias to save
 * @param isUpdate boolean indicating this is an update, or a new save.
 *
 * @return the input PathAlias object.
 *
 * @throws BusinessObjectException An exception occurred.
 */
public PathAlias savePathAlias(
PathAlias data, 
boolean isUpdate) throws BusinessObjectException {

//The statement is returned by the database and contains the query itself.
Statement statement = null;
Connection cxn = null;

//Prepare the appropriate query.
String query;

if (isUpdate) {
//get the query string from the prepare query dictionary for updating the path alias
query = m_prepareQuery.prepare("update-path-alias");

} else {

//get the query string from the prepare query dictionary for creating the path alias
query = m_prepareQuery.prepare("create-path-alias");
}


//serialize connection use between threads
synchronized (LOCK_CONNECTION) {

//now create the db query based on isUpdate bool
try {
  cxn = getPeerConnection(this);
  //create the statement object
  statement = cxn.createStatement();

  //set the values of the prepared variables
  String pathname;

  pathname = "pathAliasId";
  statement.setVariable(pathname, "xs:string", data.getId());

  pathname = "path";
  statement.setVariable(pathname, "xs:string", data.getPath());

  //make the XQL call to execute this query, either drain the results, if in 
  //debug mode, or use executeUpdate()
  if (PRINT_QUERY_RESULTS) {
    statement.execute(query);
    this.drainToCheckForException(statement.getResultSet(), query);
  } else {
    statement.executeUpdate(query);
  }

  addWarningToBusinessObject(statement, data);

} catch (XQLException e) {
  BusinessObjectException moo = new BusinessObjectException(e);
  throw moo;
} finally {
  closeStatement(statement);
  closeConnection(cxn);
}
} //end of synchronized block
return data;
}



public void deleteBackup(String name) throws BusinessObjectException{
	Statement statement = null;
	Connection cxn = null;
	StringBuffer sb = new StringBuffer();
	sb.append("import module namespace backup = 'xdms:data-sources:root:backup-restore'; ");
	sb.append("backup:drop('");
	//quotes are doubled so the value stays inside the string literal
	sb.append(String.valueOf(name).replace("'", "''"));
	sb.append("')");
    String query = sb.toString();
    
	synchronized (LOCK_CONNECTION) {
		try {
		  cxn = getPeerConnection(this);
		  //create the statement object
		  statement = cxn.createStatement();
		  
		  //make the XQL call to execute this query, either with execute(), if in 
		  //debug mode, or use executeUpdate()
		  if (PRINT_QUERY_RESULTS) {
		    statement.execute(query);
		  } else {
		    statement.executeUpdate(query);
		  }
		} catch (XQLException e) {
			throw new BusinessObjectException(e);
		} finally {
		closeStatement(statement);
		closeConnection(cxn);
		}
	} //end of synchronized block
}


public void runBackup(String name, String type) throws BusinessObjectException{
	Statement statement = null;
	Connection cxn = null;
    StringBuffer sb = new StringBuffer();
	sb.append("import module namespace backup = 'xdms:data-sources:root:backup-restore'; ");
	sb.append("backup:run('");
	//quotes are doubled so the values stay inside the string literals
	sb.append(String.valueOf(name).replace("'", "''") + "','");
	sb.append(type.toUpperCase().replace("'", "''") + "',");
	sb.append("false())");
    String query = sb.toString();
    
	synchronized (LOCK_CONNECTION) {
		try {
		  cxn = getPeerConnection(this);
		  //create the statement object
		  statement = cxn.createStatement();
		  
		  //make the XQL call to execute this query, either with execute(), if in 
		  //debug mode, or use executeUpdate()
		  if (PRINT_QUERY_RESULTS) {
		    statement.execute(query);
		  } else {
		    statement.executeUpdate(query);
		  }
		} catch (XQLException e) {
			throw new BusinessObjectException(e);
		} finally {
		closeStatement(statement);
		closeConnection(cxn);
		}
	} //end of synchronized block
}


public void alterBackup(HashMap fields) throws BusinessObjectException{
	Statement statement = null;
	Connection cxn = null;
    StringBuffer sb = new StringBuffer();
    sb.append("import module namespace backup = 'xdms:data-sources:root:backup-restore'; ");
	sb.append("backup:alter('");
	//quotes are doubled so the values stay inside the string literals
	sb.append(String.valueOf(fields.get("name")).replace("'", "''") + "','");
	sb.append(String.valueOf(fields.get("description")).replace("'", "''") + "','");
	sb.append(String.valueOf(fields.get("path-alias")).replace("'", "''") + "',");
	sb.append("("+fields.get("objectsReview") + ")");
	sb.append(processBackupSchedule(fields));
	sb.append(")");
    String query = sb.toString();
    
	synchronized (LOCK_CONNECTION) {
		try {
		  cxn = getPeerConnection(this);
		  //create the statement object
		  statement = cxn.createStatement();
		  
		  //make the XQL call to execute this query, either with execute(), if in 
		  //debug mode, or use executeUpdate()
		  if (PRINT_QUERY_RESULTS) {
		    statement.execute(query);
		  } else {
		    statement.executeUpdate(query);
		  }
		} catch (XQLException e) {
			throw new BusinessObjectException(e);
		} finally {
		closeStatement(statement);
		closeConnection(cxn);
		}
	} //end of synchronized block
}


} //end of DataManager class
