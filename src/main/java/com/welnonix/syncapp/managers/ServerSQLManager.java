/*
 * Stores discovered media servers in a local SQLite database and reads them back as Server objects
 * keyed by UDN. A caller opens the connection first and then calls initialize. initialize creates
 * the servers table, creates or upgrades a settings table that holds a schema version, and resets
 * passing replacement modes. Schema upgrades come from a list of version-tagged columns, which are
 * appended to the servers table when the stored version is older than activeDbVersion. All work
 * shares one connection. The inTransaction flag keeps begin and end from nesting, and a shared
 * statement field is reused by table creation, saving and batch execution.
 */
package com.welnonix.syncapp.managers;

import com.welnonix.syncapp.Globals;
import com.welnonix.syncapp.support.Server;
import com.welnonix.syncapp.support.Utilities;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

public class ServerSQLManager 
{
	/**
	 * Null until open succeeds; every method except close dereferences it, so open must run first.
	 */
	private Connection connection = null;
	/**
	 * Shared statement created lazily by createServersTableIfNeeded or addServerToDb;
	 * executeBatchStatement closes it and sets it back to null.
	 */
	private Statement statement = null;
	private Logger logger = Logger.getLogger(this.getClass());
	
	/**
	 * Schema version this code writes into the settings table and compares against the stored one.
	 */
	private int activeDbVersion = 1;
	
	/**
	 * Columns added after the base schema, each tagged with the version that introduced it and its
	 * position within that version.
	 */
	private List<ServerDatabaseVersionDependentColumn> newColumns;
	/**
	 * Makes beginTransaction and endTransaction idempotent: a second begin inside an open
	 * transaction does nothing, and the first end commits everything since the outer begin.
	 */
	private boolean inTransaction = false;
	
	/**
	 * Set only when this run built the servers table, which already includes noReplace, so the
	 * settings step must not add it again.
	 */
	boolean createdServerTable = false;
	
	public ServerSQLManager()
	{ 
		try 
		{ 
			// Loads the SQLite JDBC driver so DriverManager can resolve the jdbc:sqlite URL in
			// open; a failure is only logged, and open then fails.
			Class.forName("org.sqlite.JDBC"); 
		} 
		catch (ClassNotFoundException e) 
		{ 
			logger.error(Utilities.ExceptionLogger(e)); 
		}
		
		// Anonymous subclass whose instance initializer seeds the list; version 1, position 1 adds
		// the noReplace string column.
		newColumns = new ArrayList<ServerDatabaseVersionDependentColumn>()
		{{
			add(new ServerDatabaseVersionDependentColumn(1,1,"noReplace","string",true));
		}};
	}
	
	/**
	 * The order matters: the settings step reads createdServerTable, which the servers step sets,
	 * and the cleanup update needs the noReplace column that the settings step may add.
	 */
	public void initialize()
	{
		// Create the servers table, if necessary
		createServersTableIfNeeded();

		// Create or update the settings table, if necessary
		createOrUpdateSettingsTable();
		
		// Reset the servers' replacement modes
		cleanServerReplacementModes();
	}
	
	public void beginTransaction() throws SQLException
	{
		if(!inTransaction)
		{
			inTransaction = true;
			if(Globals.DEBUG) logger.info("beginTransaction");
			Statement s = connection.createStatement();
			s.execute("BEGIN TRANSACTION");
			s.close();
		}
	}
	
	public void endTransaction() throws SQLException
	{
		if(inTransaction)
		{
			inTransaction = false;
			if(Globals.DEBUG) logger.info("endTransaction");
			Statement s = connection.createStatement();
			s.execute("END TRANSACTION");
			s.close();
		}
	}
	
	/**
	 * Rows whose mode is YES or NOT_NOW are reset to SCHRODINGER, so those choices do not outlive
	 * a run; any other stored value is left as is.
	 */
	public void cleanServerReplacementModes()
	{
		try 
		{
			beginTransaction();
			
			try (
			    PreparedStatement ps = 
					connection.prepareStatement("update servers set noReplace=? where noReplace=? or noReplace=?")
			) {
				ps.setString(1, Server.SERVER_REPLACEMENT_MODE.SCHRODINGER.toString());
				ps.setString(2, Server.SERVER_REPLACEMENT_MODE.YES.toString());
				ps.setString(3, Server.SERVER_REPLACEMENT_MODE.NOT_NOW.toString());
				ps.executeUpdate();	
			}
			finally
			{
				// Ended even when the update fails, so later writes still commit.
				endTransaction();
			}
		} catch (SQLException ex) {
			// Errors are logged with a short code prefix and not rethrown, so initialize carries
			// on.
			logger.error("SSQLM:CSRM:UHE:" + Utilities.ExceptionLogger(ex));
		}
	}
	
	/**
	 * Returns early when the old UDN is blank, so getOldUDN must not return null. Otherwise it
	 * deletes the row stored under the server's previous UDN, and SQL errors reach the caller.
	 */
	public void removeOldServerEntryByUdn(Server server) throws SQLException
	{
		if(server.getOldUDN().trim().length() == 0) return;
		
		beginTransaction();
		
		PreparedStatement ps = 
				connection.prepareStatement("delete from servers where udn = ?");
		
		ps.setString(1, server.getOldUDN()); // Old UDN, NOT current UDN!
		
		ps.executeUpdate();
		
		endTransaction();
	}
	
	/**
	 * Builds a positional replace statement whose values must follow the servers table's column
	 * order, including noReplace last. Because udn is the primary key, an existing row with that
	 * UDN is overwritten. Text goes through valueCleanse, and numbers and booleans are quoted as
	 * text.
	 */
	public void addServerToDb(Server server)
	{
		StringBuilder sb = new StringBuilder();
		
		sb.append("replace into servers values(");
		sb.append("'" + valueCleanse(server.getUDN()) + "',");
		sb.append("'" + server.getCtrlPort() + "',");
		sb.append("'" + valueCleanse(server.getDeviceDescription()) + "',");
		sb.append("'" + valueCleanse(server.getDeviceType()) + "',");
		sb.append("'" + valueCleanse(server.getDnsName()) + "',");
		sb.append("'" + valueCleanse(server.getFriendlyName()) + "',");
		sb.append("'" + valueCleanse(server.getIpAddress()) + "',");
		sb.append("'" + valueCleanse(server.getManufacturer()) + "',");
		sb.append("'" + valueCleanse(server.getManufacturerURL()) + "',");
		sb.append("'" + valueCleanse(server.getModelDescription()) + "',");
		sb.append("'" + valueCleanse(server.getModelName()) + "',");
		sb.append("'" + valueCleanse(server.getModelNumber()) + "',");
		sb.append("'" + valueCleanse(server.getModelURL()) + "',");
		sb.append("'" + valueCleanse(server.getPartner()) + "',");
		sb.append("'" + valueCleanse(server.getPnrEnum()) + "',");
		sb.append("'" + valueCleanse(server.getSerialNumber()) + "',");
		sb.append("'" + server.getStorage() + "',");
		sb.append("'" + server.getStorageFree() + "',");
		sb.append("'" + valueCleanse(server.getSupportedFormatsAsString()) + "',");
		sb.append("'" + valueCleanse(server.getSupportedPlaylistsAsString()) + "',");
		sb.append("'" + valueCleanse(server.getUPC()) + "',");
		sb.append("'" + valueCleanse(server.getURLBase()) + "',");
		sb.append("'" + server.getWebPort() + "',");
		sb.append("'" + server.shouldSync() + "',");
		// Packs two settings into sync_type as type name, comma, flag, for example "A,true"; the
		// readers split on the comma to recover both.
		sb.append("'" + server.getSyncType().toString() + "," + server.isSyncCheckedMusicOnly() + "',");
		// String.valueOf turns a null list into the text null rather than the empty string that
		// valueCleanse would give.
		sb.append("'" + String.valueOf(server.getPlaylistsToSyncAsString()).replace("'", "''") + "',");
		sb.append("'" + valueCleanse(server.getOtherFoldersToSyncAsString()) + "',");
		// The replacement mode is stored by enum name so that the readers can parse it back with
		// valueOf.
		sb.append("'" + (server.neverReplace()).toString() + "')");
		
		logger.info(String.format("Saving server %s (%s) - %s to DB...",
				server.getIpAddress(),
				server.getUDN(),
				((server.getDnsName().length() > 0) ? server.getDnsName() : server.getFriendlyName())));
		if(Globals.DEBUG) logger.info(sb.toString());
		
		try 
		{				
			// Recreates the shared statement if executeBatchStatement has closed and cleared it.
			if(this.statement == null)
				this.statement = connection.createStatement();
			
			// With auto-commit on, this single write commits by itself; a failure is logged and
			// not rethrown.
			connection.setAutoCommit(true);
			
			statement.executeUpdate(sb.toString());	
		} catch (SQLException e) {
			logger.error(Utilities.ExceptionLogger(e));
		}
	}
	
	/**
	 * Deletes by the current UDN without opening a transaction; SQL errors reach the caller.
	 */
	public void removeServer(Server s) throws SQLException {
		PreparedStatement statement = connection.prepareStatement("delete from servers where udn = ?");
		statement.setString(1, s.getUDN());
		statement.executeUpdate();
	}
	
	/**
	 * Doubles each single quote for use inside a SQL string literal, so it's becomes it''s; null
	 * yields the empty string through the caught NullPointerException.
	 */
	private static String valueCleanse(String val)
	{
		try {
			return val.replaceAll("'", "''");
		} catch (java.lang.NullPointerException e) {
			return "";
		}
	}
	/**
	 * Reverses valueCleanse, turning it''s back into it's; null yields the empty string. The
	 * readers apply it only to other_folders.
	 */
	private static String valueDecleanse(String val)
	{
		try {
			return val.replace("''", "'");
		} catch (java.lang.NullPointerException e) {
			return "";
		}
	}
	
	/**
	 * Does nothing when no shared statement exists. Otherwise it runs any batched commands, closes
	 * the statement and clears the field, so the next user creates a new one.
	 */
	public void executeBatchStatement() throws SQLException 
	{
		if(statement != null) 
		{
			statement.executeBatch();
			statement.close();
			statement = null;
		}
	}
	
	/**
	 * Maps every row to a Server keyed by UDN; udn is the primary key, so no entry is overwritten.
	 * Each stored setting fills both the current field and its New counterpart with the same
	 * value.
	 */
	public HashMap<String, Server> getAllServersFromDB() throws SQLException 
	{
		HashMap<String, Server> servers = new HashMap<String, Server>();
		ResultSet results = connection.createStatement().executeQuery("select *  from servers");
		
		while(results.next())
		{
			Server server = new Server();
			
			server.setCtrlPort(results.getInt("ctrl_port"));
			server.setDeviceDescription(results.getString("device_description"));
			server.setDeviceType(results.getString("device_type"));
			server.setDnsName(results.getString("dns_name"));
			server.setFriendlyName(results.getString("friendly_name"));
			server.setIpAddress(results.getString("ip_address"));
			server.setManufacturer(results.getString("manufacturer"));
			server.setManufacturerURL(results.getString("manufacturer_url"));
			server.setModelDescription(results.getString("model_description"));
			server.setModelName(results.getString("model_name"));
			server.setModelNumber(results.getString("model_number"));
			server.setModelURL(results.getString("model_url"));
			server.setNewOtherFoldersToSync(valueDecleanse(results.getString("other_folders")));
			server.setNewPlaylistsToSync(results.getString("playlists_to_sync"));
			server.setNewShouldSync(Boolean.parseBoolean(results.getString("should_sync")));
			server.setOtherFoldersToSync(valueDecleanse(results.getString("other_folders")));
			server.setPartner(results.getString("partner"));
			server.setPlaylistsToSync(results.getString("playlists_to_sync"));
			server.setPnrEnum(results.getString("pnr_enum"));
			server.setSerialNumber(results.getString("serial_number"));
			server.setShouldSync(Boolean.parseBoolean(results.getString("should_sync")));
			server.setStorage(results.getLong("storage"));
			server.setStorageFree(results.getLong("storage_free"));
			server.setSupportedFormats(results.getString("supported_formats"));
			server.setSupportedPlaylists(results.getString("supported_playlists"));
			server.setUDN(results.getString("udn"));
			server.setUPC(results.getString("upc"));
			server.setURLBase(results.getString("url_base"));
			server.setWebPort(results.getInt("web_port"));
			
			String noReplace = results.getString("noReplace");
			// A missing or blank mode, as in rows written before the noReplace column was added,
			// defaults to SCHRODINGER.
			if(noReplace == null || noReplace.trim().length() == 0 || noReplace == "null")
				noReplace = Server.SERVER_REPLACEMENT_MODE.SCHRODINGER.toString();
			// valueOf throws IllegalArgumentException for any name that is not a constant of the
			// enum.
			server.setNeverReplace(Server.SERVER_REPLACEMENT_MODE.valueOf(noReplace));
			
			String syncType = results.getString("sync_type");
			
			// Without a comma, sync_type holds only the type name, and checked-music-only is taken
			// as false; "A,true" splits into the type "A" and the flag true.
			if(!syncType.contains(","))
			{
				server.setSyncType(Server.ITUNES_SYNC_TYPE.valueOf(syncType));
				server.setNewSyncType(Server.ITUNES_SYNC_TYPE.valueOf(syncType));
				server.setSyncCheckedMusicOnly(false);
				server.setNewSyncCheckedMusicOnly(false);
			}
			else
			{
				String[] parts = syncType.split(",");
				server.setSyncType(Server.ITUNES_SYNC_TYPE.valueOf(parts[0]));
				server.setNewSyncType(Server.ITUNES_SYNC_TYPE.valueOf(parts[0]));
				server.setSyncCheckedMusicOnly(Boolean.parseBoolean(parts[1]));
				server.setNewSyncCheckedMusicOnly(Boolean.parseBoolean(parts[1]));
			}
			
			servers.put(server.getUDN(), server);
		}

		results.close();
		
		return servers;
	}
	
	/**
	 * Same column mapping as getAllServersFromDB, for the single row with the given UDN.
	 */
	public Server getServerFromDB(String UDN) throws SQLException 
	{

		PreparedStatement ps = connection.prepareStatement("select * from servers where udn=? limit 1");
		ps.setString(1, UDN);
		ResultSet results = ps.executeQuery();
		
		results.next();
			
		Server server = new Server();
		
		server.setCtrlPort(results.getInt("ctrl_port"));
		server.setDeviceDescription(results.getString("device_description"));
		server.setDeviceType(results.getString("device_type"));
		server.setDnsName(results.getString("dns_name"));
		server.setFriendlyName(results.getString("friendly_name"));
		server.setIpAddress(results.getString("ip_address"));
		server.setManufacturer(results.getString("manufacturer"));
		server.setManufacturerURL(results.getString("manufacturer_url"));
		server.setModelDescription(results.getString("model_description"));
		server.setModelName(results.getString("model_name"));
		server.setModelNumber(results.getString("model_number"));
		server.setModelURL(results.getString("model_url"));
		server.setNewOtherFoldersToSync(valueDecleanse(results.getString("other_folders")));
		server.setNewPlaylistsToSync(results.getString("playlists_to_sync"));
		server.setNewShouldSync(Boolean.parseBoolean(results.getString("should_sync")));
		server.setOtherFoldersToSync(valueDecleanse(results.getString("other_folders")));
		server.setPartner(results.getString("partner"));
		server.setPlaylistsToSync(results.getString("playlists_to_sync"));
		server.setPnrEnum(results.getString("pnr_enum"));
		server.setSerialNumber(results.getString("serial_number"));
		server.setShouldSync(Boolean.parseBoolean(results.getString("should_sync")));
		server.setStorage(results.getLong("storage"));
		server.setStorageFree(results.getLong("storage_free"));
		server.setSupportedFormats(results.getString("supported_formats"));
		server.setSupportedPlaylists(results.getString("supported_playlists"));
		server.setUDN(results.getString("udn"));
		server.setUPC(results.getString("upc"));
		server.setURLBase(results.getString("url_base"));
		server.setWebPort(results.getInt("web_port"));
		
		String noReplace = results.getString("noReplace");
		if(noReplace == null || noReplace.trim().length() == 0)
			noReplace = Server.SERVER_REPLACEMENT_MODE.SCHRODINGER.toString();
		server.setNeverReplace(Server.SERVER_REPLACEMENT_MODE.valueOf(noReplace));
		
		String syncType = results.getString("sync_type");
			
		if(!syncType.contains(","))
		{
			server.setSyncType(Server.ITUNES_SYNC_TYPE.valueOf(syncType));
			server.setNewSyncType(Server.ITUNES_SYNC_TYPE.valueOf(syncType));
			server.setSyncCheckedMusicOnly(false);
			server.setNewSyncCheckedMusicOnly(false);
		}
		else
		{
			String[] parts = syncType.split(",");
			server.setSyncType(Server.ITUNES_SYNC_TYPE.valueOf(parts[0]));
			server.setNewSyncType(Server.ITUNES_SYNC_TYPE.valueOf(parts[0]));
			server.setSyncCheckedMusicOnly(Boolean.parseBoolean(parts[1]));
			server.setNewSyncCheckedMusicOnly(Boolean.parseBoolean(parts[1]));
		}

		results.close();
		
		return server;
	}
	
	/**
	 * Builds the URL from Globals.SERVER_DATABASE; SQLite creates the file if it is absent. On
	 * failure the error is logged and connection stays null.
	 */
	public void open()
	{
		// Open the database connection
        try 
        { 
        	connection = DriverManager.getConnection("jdbc:sqlite:"+Globals.SERVER_DATABASE); 
        } 
        catch (SQLException e) 
        { 
        	logger.error(Utilities.ExceptionLogger(e)); 
        }
	}
	
	/**
	 * The null check covers the case where open failed or was never called.
	 */
	public void close()
	{
		// Close connection if necessary
        try
        {
            if(connection != null)
                connection.close();
        }
        catch(SQLException e)
        {
        	logger.error(Utilities.ExceptionLogger(e));
        }
	}
	
	/**
	 * Counts sqlite_master rows of type table with that name, which gives 0 or 1 because table
	 * names are unique. A null or blank name returns false without a query, and an SQL error is
	 * logged and also gives false.
	 */
	public boolean tableExistsByName(String tableName)
	{
		int tableExists = 0;
		if(tableName == null || tableName.trim().length() == 0) return false;
	    try 
		{
			try (PreparedStatement ps = 
					connection.prepareStatement("SELECT count(name) as table_exists FROM sqlite_master WHERE type='table' AND name=?");) {
			    ps.setString(1, tableName);
			    ResultSet qResponse = ps.executeQuery();
			    qResponse.next();
			    tableExists = qResponse.getInt("table_exists");
			}
		} catch (SQLException ex) {
			logger.error("SSQLM:TEBN:UHE:" + Utilities.ExceptionLogger(ex));
		}
	    
	    return (tableExists == 1);
	}
	
	/**
	 * Returns 0 when the settings table is absent, the stored version otherwise, and -1 on an SQL
	 * error; the text value is converted by getInt.
	 */
	public int getSettingsVersion()
	{
		try 
		{
			if(!tableExistsByName("settings")) return 0;
			
			int dbVersion = 0;
			try (Statement ps = connection.createStatement()) {
				ResultSet qResponse = ps.executeQuery("select value from settings where setting='version'");
				qResponse.next();
				dbVersion = qResponse.getInt("value");
			}
				
			return dbVersion;
		} catch (SQLException ex) {
			logger.error("SSQLM:COUST:UHE:" + Utilities.ExceptionLogger(ex));
		}
		
		return -1;
	}
	
	/**
	 * For an existing settings table, columns newer than the stored version are added: stored 0
	 * against active 1 adds noReplace, while stored 1 adds nothing. A new settings table gets the
	 * active version, and if the servers table already existed before this run, every versioned
	 * column is added from version 0.
	 */
	public void createOrUpdateSettingsTable()
	{
		try 
		{
			if(tableExistsByName("settings")) 
			{
				// See which version this is
				int dbVersion = getSettingsVersion();
				
				// Upgrade if necessary
				if(this.activeDbVersion != dbVersion)
				{
					addColumnsStartFromVersion(dbVersion);
				}
			} 
			else 
			{	
				// Create the settings table
				try (Statement ps = connection.createStatement()) {
					ps.executeUpdate("create table settings (setting string primary key, value string not null)");
				}
				
				// Set the db version
				try (PreparedStatement ps = connection.prepareStatement("insert into settings (setting,value) values ('version', ?)")) {
					ps.setInt(1, this.activeDbVersion);
					ps.executeUpdate();
				}
			
				// A servers table that existed before the settings table lacks the versioned
				// columns, so it is upgraded from version 0; a table built in this run already has
				// them.
				if(!this.createdServerTable)
					addColumnsStartFromVersion(0);
			}
		} 
		catch (SQLException ex) {
			logger.error("SSQLM:COUST:UHE:" + Utilities.ExceptionLogger(ex));
		}
	}
	
	/**
	 * Keeps the columns introduced after the given version: with 0, the column tagged 1 passes,
	 * and with 1 none pass and only the version row is rewritten.
	 */
	private void addColumnsStartFromVersion(int version) throws SQLException
	{
		// Add new columns for each absent version
		List<ServerDatabaseVersionDependentColumn> newColumns = this.newColumns.stream().filter(x -> {
            return (version < x.getAddedInVersion());
        }).collect(Collectors.toList());
		
		// Sort by version, then position in version
		newColumns.sort((x,y) -> {
			if(x.getAddedInVersion() == y.getAddedInVersion())
				return x.getPositionAddedInVersion() - y.getPositionAddedInVersion();
			return x.getAddedInVersion() - y.getAddedInVersion();
		});
		
		// The column additions and the version write share one transaction, so they commit
		// together.
		beginTransaction();
		for(ServerDatabaseVersionDependentColumn col : newColumns)
		{
			try (Statement ps = connection.createStatement()) {
				ps.executeUpdate(String.format("alter table servers add column %s %s",col.getColumnName(),col.getColumnType()));
			}
		}
			
		// Store the active db version
		try (PreparedStatement ps = connection.prepareStatement("insert or replace into settings(setting, value) values ('version', ?)")) {
			// Insert or replace keeps a single version row, whether or not one already exists.
			ps.setInt(1, this.activeDbVersion);
			ps.executeUpdate();
		}
		endTransaction();
	}
	
	/**
	 * Creates the shared statement with a 30-second query timeout and then, only if the servers
	 * table is absent, creates it and records that in createdServerTable. Errors are logged, not
	 * rethrown.
	 */
	public void createServersTableIfNeeded()
	{
		try 
		{
			if(this.statement == null)
			{
				this.statement = connection.createStatement();
				this.statement.setQueryTimeout(30);
			}
			
			if(!tableExistsByName("servers"))
			{
				this.createdServerTable = true;
				// This column order fixes the positional order of the values that addServerToDb
				// writes.
				this.statement.executeUpdate("create table if not exists servers ("+
				"    udn string primary key,"+
				" ctrl_port integer,"+
				" device_description string,"+
				" device_type string,"+
				" dns_name string,"+
				" friendly_name string,"+
				" ip_address string,"+
				" manufacturer string,"+
				" manufacturer_url string,"+
				" model_description string,"+
				" model_name string,"+
				" model_number string,"+
				" model_url string,"+
				" partner string,"+
				" pnr_enum string,"+
				" serial_number string,"+
				" storage integer,"+
				" storage_free integer,"+
				" supported_formats string,"+
				" supported_playlists string,"+
				" upc string,"+
				" url_base string,"+
				" web_port integer,"+
				" should_sync string,"+
				" sync_type string,"+
				" playlists_to_sync string,"+
				" other_folders string,"+
				" noReplace string"+
				")");
			} 
			else 
				logger.info("Servers table already exists");
		} 
		catch (SQLException e) 
		{ 
			logger.error(Utilities.ExceptionLogger(e)); 
		}
	}
	
	/**
	 * Describes one column added in a schema version: its version, its position within that
	 * version, its name and SQL type, and whether it allows nulls.
	 */
	private class ServerDatabaseVersionDependentColumn
	{
		private int addedInVersion=0;
		private int positionAddedInVersion=0;
		private String columnName="";
		private String columnType="";
		private boolean allowNulls=true;
		
		public ServerDatabaseVersionDependentColumn(int addedInVersion, int positionAddedInVersion, String columnName, String columnType, boolean allowNulls)
		{
			this.addedInVersion = addedInVersion;
			this.positionAddedInVersion = positionAddedInVersion;
			this.columnName = columnName;
			this.columnType = columnType;
			this.allowNulls = allowNulls;
		}
		
		public int getAddedInVersion() { return this.addedInVersion; }
		public int getPositionAddedInVersion() { return this.positionAddedInVersion; }
		public String getColumnName() { return this.columnName; }
		public String getColumnType() { return this.columnType; }
		public boolean getAllowNulls() { return this.allowNulls; }
		
	}
}
