/*
 * Base class for the data-access flow actions. It resolves a DataSource, a TableModelDAO and a
 * TableModelLoader from context services, each by its configured id or else by a fixed default id,
 * and throws EMPJDBCException when a lookup yields null. Subclasses take a connection with
 * getConnection, do their work, and hand it back through releaseConnection in a finally block.
 * Results are placed into the context with putDataElement2Context, which replaces any element of
 * the same name.
 */
package com.obmerex.emp.dbmodel.action;

import com.obmerex.emp.core.Context;
import com.obmerex.emp.data.DataElement;
import com.obmerex.emp.data.DuplicatedDataNameException;
import com.obmerex.emp.data.InvalidArgumentException;
import com.obmerex.emp.dbmodel.service.TableModelDAO;
import com.obmerex.emp.dbmodel.service.TableModelLoader;
import com.obmerex.emp.flow.EMPAction;
import com.obmerex.emp.jdbc.ConnectionManager;
import com.obmerex.emp.jdbc.EMPJDBCException;

import java.sql.Connection;

import javax.sql.DataSource;

public abstract class AbstractDaoAction extends EMPAction {
	
	/**
	 * These ids are used when the matching setter was never called. They are public and non-final,
	 * so changing one changes the fallback for every action that relies on it.
	 */
	public static String DEFAULT_DAO_ID = "tableModelDao";
	public static String DEFAULT_DATASOURCE_ID = "dataSource";
	public static String DEFAULT_MODELLOADER_ID = "tableModelLoader";
	
	protected String modelId = null;
	protected String dataSourceId = null;
	protected String daoId = null;
    protected String modelLoaderId = null;
	
	/**
	 * Subclasses use the DAO's cascading calls only when this is true and the model reports
	 * isComplex; otherwise they use the single-model calls.
	 */
	protected boolean isCascade = false;
	
	/**
	 * A null dataSourceId falls back to DEFAULT_DATASOURCE_ID. A null service ends in
	 * EMPJDBCException, so callers never receive null.
	 */
	protected DataSource getDataSource(Context context) throws EMPJDBCException{
		DataSource dataSource = null;
		if(this.dataSourceId != null){
			dataSource = (DataSource)context.getService(this.dataSourceId);
		}else{
			//default
			dataSource= (DataSource)context.getService(DEFAULT_DATASOURCE_ID);
		}
		if(dataSource == null){
			throw new EMPJDBCException("DataSource["+this.dataSourceId+"] is not found in :"+this.toString());
		}
		return dataSource;
	}
	
	protected Connection getConnection(Context context) throws EMPJDBCException{
		DataSource dataSource = this.getDataSource(context);
		Connection conn = null;
		conn = ConnectionManager.getConnection(dataSource);
		return conn;
	}
	
	protected TableModelDAO getTableModelDao(Context context) throws EMPJDBCException{
		TableModelDAO dao = null;
		
		if (this.daoId != null){
			dao = (TableModelDAO)context.getService(this.daoId);
		}else {
			dao = (TableModelDAO)context.getService(DEFAULT_DAO_ID);
		}
		if(dao == null){
			throw new EMPJDBCException("TableModelDao["+this.daoId+"] is not found in :"+this.toString());
		}
		return dao;
	}
	
	protected TableModelLoader getTableModelLoader(Context context) throws EMPJDBCException{
		TableModelLoader loader = null;
		if(this.modelLoaderId != null){
			loader = (TableModelLoader)context.getService(this.modelLoaderId);
		}else{
			loader = (TableModelLoader)context.getService(DEFAULT_MODELLOADER_ID);
		}
		if(loader == null){
			throw new EMPJDBCException("TableModelLoader["+this.modelLoaderId+"] is not found in :"+this.toString());
		}
		return loader;
	}
	
	/**
	 * The DataSource is looked up again rather than remembered, so dataSourceId must not change
	 * between getConnection and this call.
	 */
	protected void releaseConnection(Context context, Connection conn) throws EMPJDBCException{
		DataSource dataSource = this.getDataSource(context);
		ConnectionManager.releaseConnection(dataSource, conn);
	}
	
	/**
	 * 先尝试直接插入
	 * 在出现数据重复的情况下会先删除原来的数据再插入
	 */
	protected void putDataElement2Context(DataElement dataElement,Context context) throws InvalidArgumentException{
		try{
			context.addDataElement(dataElement);
		}catch(DuplicatedDataNameException e){
			// On a name clash the old element is removed and the add is retried once. A second
			// clash is swallowed, and the method returns normally.
			context.removeDataElement(dataElement.getName());
			try{
				context.addDataElement(dataElement);
			}catch(DuplicatedDataNameException e1){
				//不应该重复的
			}
		}catch(InvalidArgumentException e){
			throw e;
		}
	}
	
	
	public void setDataSourceId(String dataSourceName){
		this.dataSourceId = dataSourceName;
	}
	
	public void setDaoId(String tableModelDaoName){
		this.daoId = tableModelDaoName;
	}
	
	public void setModelId(String modelId){
		this.modelId = modelId;
	}
	
	public void setModelLoaderId(String modelLoaderId){
		this.modelLoaderId = modelLoaderId;
	}
	
	
	public void setCascade(boolean isCascade){
		this.isCascade = isCascade;
	}
	
}
