/*
 * Reads table structure from JDBC database metadata: first the table names, then each table's
 * column names and primary-key column names. These are cached in two maps keyed by table name.
 * Only loadAllTableStructs fills the maps, so the getters return empty maps until it runs. A
 * repeated call overwrites entries for the same table but leaves entries for tables that no longer
 * exist. Every metadata lookup gets the catalog argument together with the schema chosen by
 * getSchema.
 */
package com.evrovex.carpark.dbtool.jdbc;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class JdbcStructTool{
	
	
	private Map<String,String[]> tableColumnNamesMap=new HashMap<String,String[]>();
	private Map<String,String[]> tablePrimaryKeyNamesMap=new HashMap<String,String[]>();
	
	
	
	public Map<String, String[]> getTableColumnNamesMap() {
		return tableColumnNamesMap;
	}

	public Map<String, String[]> getTablePrimaryKeyNamesMap() {
		return tablePrimaryKeyNamesMap;
	}

	/**数据表名,从数据库元数据中获得
	 * @param conn
	 * @param databaseName 相当于dbName,数据库名
	 * @return
	 * @throws SQLException
	 */
	public static Set<String> getAllTableNames(Connection conn,String databaseName)
			throws SQLException {
		DatabaseMetaData dbdata = conn.getMetaData();
		// A null name pattern matches every table, and the type filter keeps ordinary tables only,
		// so views are not listed.
		ResultSet res = dbdata.getTables(databaseName,
				getSchema(conn),
				null, new String[] { "TABLE" });
		Set<String> tableSet=new HashSet<String>();
		String TABLE_NAME="TABLE_NAME";
		while (res.next()) {
			String tableName=res.getString(TABLE_NAME);
			if(tableName!=null && tableName.length()>0)
				tableSet.add(tableName);
		}
		res.close();
		return tableSet;
	}
/*
 * 得到数据库元数据：各表的字段名与主键名
 */
	public void loadAllTableStructs(Connection conn,String databaseName)
			throws SQLException {
		DatabaseMetaData databaseMetaData=conn.getMetaData();//元数据获取句柄
		Set<String> tableNames=getAllTableNames(conn,databaseName);
		for(String tableName:tableNames){
			//-----字段 Fields-------------------------
			ResultSet rs = databaseMetaData.getColumns(databaseName, getSchema(conn),
					tableName, null);
			List<String> slist=new ArrayList<String>();
			String COLUMN_NAME="COLUMN_NAME";
			while(rs.next()){
				String fieldName=rs.getString(COLUMN_NAME);
				if(fieldName!=null&&fieldName.length()>0)
					slist.add(fieldName);//获得指定表列的结构
			}
			// A table that reports no columns gets no entry, so a lookup for it returns null, not
			// an empty array.
			if(slist!=null && !slist.isEmpty()){
				String[] columnNames=slist.toArray(new String[slist.size()]);
				tableColumnNamesMap.put(tableName, columnNames);//获得指定表列的结构
			}
			rs.close();
			//-----主键 PrimaryKeys--------------------------
			rs=databaseMetaData.getPrimaryKeys(databaseName, getSchema(conn),tableName);
			slist=new ArrayList<String>();
			while(rs.next()){
				// getPrimaryKeys rows name the key column under the same COLUMN_NAME label as
				// getColumns rows, so the constant is reused.
				String pkName=rs.getString(COLUMN_NAME);
				if(pkName!=null&&pkName.length()>0)
					slist.add(pkName);//获得指定表主键
			}
			String[] primaryKeyNames=slist.toArray(new String[slist.size()]);
			// Tables without a primary key are likewise left out of the key map.
			if(!slist.isEmpty())
				tablePrimaryKeyNamesMap.put(tableName, primaryKeyNames);
			rs.close();
		}
	}
	
	/**
	 * 得到Schema（取最后一个）
	 * @param conn
	 * @return
	 * @throws SQLException
	 */
	public static String getSchema(Connection conn) throws SQLException{
		DatabaseMetaData dbdata = conn.getMetaData();
		ResultSet res = dbdata.getSchemas();
		String v=null;
		// Each row overwrites v, so only the last schema the driver lists is kept. With no schemas
		// the result is null, which then matches without schema filtering.
		while (res.next()) {
			v=res.getString("TABLE_SCHEM");
		}
		res.close();
		return v;
	}
}
