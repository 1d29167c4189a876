/*
 * Collects each row passed to it into a collection the caller supplies. It reports the row type
 * and the camel-case flag that JdbcTool.handleResultSet uses to build each row.
 */
package com.evrovex.carpark.dbtool.jdbc;

import java.util.Collection;

public class CollectionRowCallBack<T> implements ResultRowCallBack<T> {

	
	private Class<T> resultRowType;
	private Collection<T> collection;
	private boolean useCamelCaseMapping;

	/**
	 * Camel-case mapping stays false unless the three-argument constructor or the setter turns it
	 * on.
	 */
	public CollectionRowCallBack(Class<T> resultRowType,
			Collection<T> collection) {
		this.resultRowType = resultRowType;
		this.collection = collection;
	}
	
	public CollectionRowCallBack(Class<T> resultRowType,
			Collection<T> collection, boolean useCamelCaseMapping) {
		this.resultRowType = resultRowType;
		this.collection = collection;
		this.useCamelCaseMapping=useCamelCaseMapping;
	}
	
	@Override
	public void call(T object) throws Exception{
		collection.add(object);
	}

	@Override
	public Class<T> getRowClassType() {
		return resultRowType;
	}

	@Override
	public boolean isCallNextRow() {
		// Always true, so handleResultSet passes every row of the result set and never stops
		// early.
		return true;
	}

	@Override
	public boolean isUseCamelCaseMapping() {
		return useCamelCaseMapping;
	}

	public void setUseCamelCaseMapping(boolean useCamelCaseMapping) {
		this.useCamelCaseMapping = useCamelCaseMapping;
	}
	

}
