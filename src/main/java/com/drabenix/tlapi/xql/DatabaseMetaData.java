package com.drabenix.tlapi.xql;

/**
 * This class stores information and statistics that are different related to XQL supplier
 *
   @packagedoc
   <p>
   This interface stores vital information and statistics related to the XQL 
   provider. The  DatabaseMetaData interface is analogous to the JDBC DatabaseMetaData
   interface. 
   <P>See the sub package list for an overview of available DatabaseMetaData implementations.
 */
public interface DatabaseMetaData
{
    /**
     * These identify the XQL provider. Unlike most methods in this package, they declare no
     * XQLException.
     */
    public String getVendorName();
    public String getProductName();
    public String getProductVersion();
}
