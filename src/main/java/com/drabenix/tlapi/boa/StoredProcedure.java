package com.drabenix.tlapi.boa;

/** 
 * This interface defines a StoredProcedure.
 */
public interface StoredProcedure extends BusinessObject, Securable{
	
	/**
	 * Returns this StoredProcedure's URI
	 * @return this StoredProcedure's URI
	 */
	public String getURI();
}
