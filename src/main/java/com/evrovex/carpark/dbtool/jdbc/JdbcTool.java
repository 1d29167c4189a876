/*
 * Static JDBC helpers built on MyBatis type handling. setParameters binds values to a
 * PreparedStatement through type handlers. handleResultSet walks a ResultSet and hands each row to
 * a ResultRowCallBack as the raw ResultSet, a Map or a bean. The object factory, wrapper factory
 * and type handler registry are static and shared by every call, so replacing one through its
 * setter affects all later calls in the process. Close helpers turn SQLException into the
 * unchecked PersistenceException.
 */
package com.evrovex.carpark.dbtool.jdbc;

import org.apache.ibatis.exceptions.PersistenceException;
import org.apache.ibatis.io.Resources;
import org.apache.ibatis.jdbc.Null;
import org.apache.ibatis.reflection.MetaObject;
import org.apache.ibatis.reflection.factory.DefaultObjectFactory;
import org.apache.ibatis.reflection.factory.ObjectFactory;
import org.apache.ibatis.reflection.wrapper.DefaultObjectWrapperFactory;
import org.apache.ibatis.reflection.wrapper.ObjectWrapperFactory;
import org.apache.ibatis.type.JdbcType;
import org.apache.ibatis.type.ObjectTypeHandler;
import org.apache.ibatis.type.TypeHandler;
import org.apache.ibatis.type.TypeHandlerRegistry;
import org.apache.ibatis.type.UnknownTypeHandler;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class JdbcTool {

	private static ObjectFactory objectFactory = new DefaultObjectFactory();
	private static ObjectWrapperFactory objectWrapperFactory = new DefaultObjectWrapperFactory();

	private static TypeHandlerRegistry typeHandlerRegistry = new TypeHandlerRegistry();

	public static void setObjectFactory(ObjectFactory objectFactory) {
		JdbcTool.objectFactory = objectFactory;
	}

	public static void setObjectWrapperFactory(ObjectWrapperFactory objectWrapperFactory) {
		JdbcTool.objectWrapperFactory = objectWrapperFactory;
	}

	public static void setTypeHandlerRegistry(TypeHandlerRegistry typeHandlerRegistry) {
		JdbcTool.typeHandlerRegistry = typeHandlerRegistry;
	}

	public static void setParameters(PreparedStatement ps,Object... parameters) throws SQLException{
		// JDBC positions start at 1, so element i binds to position i+1; setParameters(ps, 5, "a")
		// binds 5 to the first ? and "a" to the second. A bare null is refused because no handler
		// can be chosen from it, while a Null constant carries its own handler and JDBC type.
		final int n=parameters.length;
		for(int i=0;i<n;i++){
			//设置参数
			if(parameters[i]==null){
				throw new SQLException(
	                    "JdbcTool requires an instance of Null to represent typed null values for JDBC compatibility");
			}else if(parameters[i] instanceof Null){
				((Null) parameters[i]).getTypeHandler().setParameter(ps, i + 1, null, ((Null) parameters[i]).getJdbcType());
			}else{
				// The handler is looked up by the value's exact runtime class.
				TypeHandler typeHandler = typeHandlerRegistry.getTypeHandler(parameters[i].getClass());
				if(typeHandler != null){
		        	typeHandler.setParameter(ps, i + 1, parameters[i], null);
		        }else{
		        	throw new SQLException("JdbcTool could not find a TypeHandler instance for "+parameters[i].getClass());
		        }
			}
		}
	}

	public static void handleResultSet(ResultSet rs, ResultRowCallBack rowCallback) throws Exception {
		//声明结果信息
		ResultSetMetaData metaData = null;
		int columnCount = 0;
		ArrayList<String> columns = null; //Field名
		ArrayList<String> classNames = null; //java类名
		ArrayList<JdbcType> jdbcTypes = null; //jdbc类型名
		
		//结果集遍历记录
		Object row;//结果集遍历的一行记录
		// If the callback declines before the first row, no row is read at all.
		if(rowCallback.isCallNextRow()){//是否继续回调
			Class<?> rowClass = rowCallback.getRowClassType();
			// Raw ResultSet rows need no column metadata. For any other row type, labels, Java
			// class names and JDBC types are read once and reused for every row.
			if (!ResultSet.class.equals(rowClass)) {//回调类型不是jdbc结果集(未有字段与类型的对理)
				if(metaData==null){
					//记录调用第一次时，记录结果集信息
					metaData = rs.getMetaData();
					columnCount = metaData.getColumnCount();
					columns = new ArrayList<String>(columnCount);//Field名
					classNames = new ArrayList<String>(columnCount);//java类名
					jdbcTypes = new ArrayList<JdbcType>(columnCount);//jdbc类型名
					readFromMetaData(metaData,columns,classNames,jdbcTypes);
				}
			}
			while (rs.next()) {
				row=null;
				if (ResultSet.class.equals(rowClass)) {//回调类型为JDBC结果集
					row = rs;
				} else {
					// The row class is fetched again after each row, so a callback may switch from
					// ResultSet to a mapped type mid-stream; the metadata is then loaded the first
					// time it is needed.
					if(metaData==null){
						//记录调用第一次时，记录结果集信息
						metaData = rs.getMetaData();
						columnCount = metaData.getColumnCount();
						columns = new ArrayList<String>(columnCount);//Field名
						classNames = new ArrayList<String>(columnCount);//java类名
						jdbcTypes = new ArrayList<JdbcType>(columnCount);//jdbc类型名
						readFromMetaData(metaData,columns,classNames,jdbcTypes);
					}
					// A Map row stores column label to value. Its handler is chosen from column
					// metadata alone, since no property type is passed.
					Object result = objectFactory.create(rowClass);
					if (result instanceof Map) {
						//回调类型行记录为一个Map
						Map map = (Map) result;
						for (int i = 0; i < columnCount; i++) {
							String columnName = columns.get(i);
							TypeHandler typeHandler = getResultTypeHandler(null,i, classNames, jdbcTypes);
							Object value = typeHandler.getResult(rs, columnName);
							// A NullPointerException from put is ignored, so only that column is
							// left out and the rest are still filled.
							try{
								//有值key不能为null
								map.put(columnName, value);
							}catch(NullPointerException oe){
								
							}
						}
						row = map;
					} else {
						//回调类型行记录为一个JavaBean
						MetaObject metaObject = MetaObject.forObject(result, objectFactory, objectWrapperFactory);
						for (int i = 0; i < columnCount; i++) {
							String columnName = columns.get(i);
							// Columns with no matching property, or whose setter type has no
							// registered handler, are skipped.
							String property = metaObject.findProperty(columnName, rowCallback.isUseCamelCaseMapping());
							if (property != null) {
								Class<?> propertyType = metaObject.getSetterType(property);
								if (typeHandlerRegistry.hasTypeHandler(propertyType)) {
									TypeHandler<?> typeHandler = getResultTypeHandler(propertyType, i, classNames, jdbcTypes);
									Object value = typeHandler.getResult(rs, columnName);
									// A null value leaves the property at whatever the new object
									// already holds.
									if (value != null) {
										metaObject.setValue(property, value);
									}
								}
							}

						}
						row=result;
					}
				}
				//回调该记录
				if(row!=null)
					rowCallback.call(row);
				// Checked after every row, so a callback can stop the loop; the ResultSet is then
				// left at the row just delivered.
				if(!rowCallback.isCallNextRow()){
					return;
				}
				//重新获取回调的行记录类型
				rowClass = rowCallback.getRowClassType();
			}
		}
	}

    private static void readFromMetaData(ResultSetMetaData metaData, List<String> columns, List<String> classNames, List<JdbcType> jdbcTypes)
        throws SQLException {
      // Metadata columns start at 1 while the lists start at 0, so list index i holds column i+1.
      final int columnCount = metaData.getColumnCount();
      for (int i = 1; i <= columnCount; i++) {
        columns.add(metaData.getColumnLabel(i));
        // forCode yields null for a type code it does not know, and getResultTypeHandler allows
        // for that.
        jdbcTypes.add(JdbcType.forCode(metaData.getColumnType(i)));
        classNames.add(metaData.getColumnClassName(i));
      }
    }
    
    /**
     * A class that cannot be loaded gives null, so handler lookup falls back to the JDBC type
     * alone.
     */
    private static Class<?> resolveClass(String className) {
		    try {
		      return Resources.classForName(className);
		    } catch (ClassNotFoundException e) {
		      return null;
		    } 
		  }
	private static TypeHandler<?> getResultTypeHandler(Class<?> propertyType,int columnNameIndex, List<String> classNames, List<JdbcType> jdbcTypes){
	    // The handler is chosen in order: property type first; then the column's Java class with
	    // its JDBC type; then the class alone; then the JDBC type alone; and finally
	    // ObjectTypeHandler, so a handler is always returned.
	    TypeHandler<?> handler = typeHandlerRegistry.getTypeHandler(propertyType);
	    if(handler == null || handler instanceof UnknownTypeHandler){
	    	JdbcType jdbcType = jdbcTypes.get(columnNameIndex);
		    Class<?> javaType = resolveClass(classNames.get(columnNameIndex));
		    if (javaType != null && jdbcType != null) {
		      handler = typeHandlerRegistry.getTypeHandler(javaType, jdbcType);
		    } else if (javaType != null) {
		      handler = typeHandlerRegistry.getTypeHandler(javaType);
		    } else if (jdbcType != null) {
		      handler = typeHandlerRegistry.getTypeHandler(jdbcType);
		    }
	    }
	    if (handler == null || handler instanceof UnknownTypeHandler) {
	      handler = new ObjectTypeHandler();
	    }
	    return handler;
	  }
	
	/**
	 * Each close helper accepts null and wraps a SQLException in PersistenceException, so callers
	 * need no checked-exception handling.
	 */
	public static void closeResultSet(ResultSet rs) throws PersistenceException{
		try{
			if(rs!=null) rs.close();
		}catch(SQLException e){
			throw new PersistenceException("close ResultSet error!",e);
		}
	}
	public static void closeStatement(Statement st) throws PersistenceException{
		try{
			if(st!=null) st.close();
		}catch(SQLException e){
			throw new PersistenceException("close Statement error!",e);
		}
	}
	public static void closeConnection(Connection conn) throws PersistenceException{
		try{
			if(conn!=null) conn.close();
		}catch(SQLException e){
			throw new PersistenceException("close Connection error!",e);
		}
	}
}
