package com.drabenix.server.dataobjects.cache;

import java.util.ArrayList;
import java.util.List;

/**
 * The population status of a cache collection.
 * Read and written by Castor through the mapping in .castor.xml of package
 * com.drabenix.server.dataobjects.cache.
 */
public class Status
{
	private List m_population = new ArrayList();

	public Population[] getPopulation()
	{
		return (Population[])m_population.toArray(new Population[m_population.size()]);
	}

	public void addPopulation(Population population)
	{
		m_population.add(population);
	}
}
