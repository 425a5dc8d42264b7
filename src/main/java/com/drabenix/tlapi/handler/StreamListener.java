package com.drabenix.tlapi.handler;

 /**
 * StreamListener provides callback methods for events raised while a document stream is read.
 * 
 */
public interface StreamListener {

	/**
	* On next document callback.
	*/
	void onNext();

	/**
	* Start stream callback.
	*/
	void onStreamBegin();

	/**
	* Stream progress callback.
	* 
	* @param array the array.
	* @param offset the offset.
	* @param length the length.
	*/
	void onStreamAdvanced(byte[] array, int offset, int length);

	/**
	* Node partially read and on stream edge callback.
	* 
	* @param nodeId the node id.
	* @param depth the depth.
	* @param type the type.
	*/
	void onNodeOnStreamEdge(long nodeId, int depth, int type);

	/**
	* Fully read node callback.
	* 
	* @param nodeId the node id.
	* @param type the node type.
	* @param depth the depth.
	* @param offset the node's starting offset.
	* @param length the node's length.
	*/
	void onStoreNode(long nodeId, int type, int depth, int offset, int length);

	/**
	* End stream callback.
	*/
	void onStreamEnd();
}
