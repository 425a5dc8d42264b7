package com.drabenix.tlapi.boa.dataobjects;

import java.util.ArrayList;
import java.util.List;

/**
 * A transaction list.
 * Read and written by Castor through the mapping in .castor.xml of package
 * com.drabenix.tlapi.boa.dataobjects.
 */
public class Transactions
{
	private List m_transactionDescriptor = new ArrayList();

	public TransactionDescriptor[] getTransactionDescriptor()
	{
		return (TransactionDescriptor[])m_transactionDescriptor.toArray(new TransactionDescriptor[m_transactionDescriptor.size()]);
	}

	public void addTransactionDescriptor(TransactionDescriptor transactionDescriptor)
	{
		m_transactionDescriptor.add(transactionDescriptor);
	}
}
