package com.evrovex.carpark.dbtool.jdbc;

/**查询结果集的回调，对应每条记录一个回调<br/>
 * 回调方法签名得到的行记录对象可为JavaBean、Map、JDBC ResultSet
 * @param <T>
 */
public interface ResultRowCallBack<T> {

	/**
	 * query结果集中每条记录的回调方法
	 * @param object 为JavaBean、Map、JDBC ResultSet
	 */
	public void call(T object) throws Exception;

	/**
	 * Decides mapping: ResultSet, Map or bean. Read again after each row.
	 */
	public Class<T> getRowClassType();

	/**
	 * Checked before the first row and after each one. False stops reading.
	 */
	public boolean isCallNextRow();
	
	/**
	 * 是否开启驼峰式命名
	 */
	public boolean isUseCamelCaseMapping();

}
