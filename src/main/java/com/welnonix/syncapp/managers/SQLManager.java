/*
 * Stores and reads a SQLite manifest of tracks, playlists and folder art, and returns the rows as
 * track and playlist objects. A caller opens one database file with an open method, links a
 * Synchronizer whose server supplies the UDN and the supported file formats, builds tables with
 * the create methods, and then writes rows through the add, update and delete methods and reads
 * them with the get methods. Every method uses the single connection field, and writers reuse
 * cached PreparedStatements through CheckPreparedStatement. Writes are counted in
 * queriesBatchedCounter so that runBatch can commit the open transaction once more than 10000 have
 * been counted. Text is stored with single quotes doubled by valueCleanse and restored on read by
 * valueDecleanse, and folder-table writers serialize on dataUpdateLock.
 */
package com.welnonix.syncapp.managers;

import com.welnonix.syncapp.Globals;
import com.welnonix.syncapp.support.Synchronizer;
import com.welnonix.syncapp.support.Utilities;
import com.welnonix.syncapp.syncables.AFolderMonitorPlaylist;
import com.welnonix.syncapp.syncables.AFolderMonitorTrack;
import com.welnonix.syncapp.syncables.AFolderTrackArt;
import com.welnonix.syncapp.syncables.AiTunesPlaylist;
import com.welnonix.syncapp.syncables.AiTunesTrack;
import com.welnonix.syncapp.syncables.IPlaylist;
import com.welnonix.syncapp.syncables.ITrack;
import com.welnonix.syncapp.syncables.SimpleTrack;
import com.welnonix.syncapp.syncables.UserFriendlySimpleTrack;

import java.io.File;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import org.apache.commons.dbutils.DbUtils;
import org.apache.log4j.Logger;

public class SQLManager {
    /**
     * The one connection that every query and every cached statement here runs on. Each open
     * method replaces it, and close or closeQuietly releases it.
     */
    private Connection connection = null;
    /**
     * Read only by executeBatchStatement, which executes its batch, closes it and sets it back to
     * null.
     */
    private Statement statement = null;
    private Logger logger = Logger.getLogger(this.getClass());

    /**
     * Counts the writes made since runBatch last committed. Each add method increments it after a
     * write, and runBatch resets it to 0 when it commits.
     */
    private int queriesBatchedCounter = 0;
    /**
     * runBatch compares against this with a strict greater-than, so the commit comes on the
     * 10001st counted write and not on the 10000th.
     */
    private int BATCH_SIZE_LIMIT = 10000;

    /**
     * Set by link(). Many readers call synchronizer.getServer() with no null check, so they need
     * link() to have run first.
     */
    private Synchronizer synchronizer;

    /**
     * These three flags are read only by getDbFileName. The folder flag is checked first, and the
     * global flag matters only when the itunes flag is set.
     */
    private boolean isItunes = false;
    private boolean isFolder = false;
    private boolean isGlobal = false;

    public SQLManager(boolean _isItunes, boolean _isFolder, boolean _isGlobal) {
        isItunes = _isItunes;
        isFolder = _isFolder;
        isGlobal = _isGlobal;

        // Loads the SQLite JDBC driver class so that DriverManager can resolve jdbc:sqlite: URLs.
        // If the class is missing, the failure is only logged and construction still finishes.
        try {
            Class.forName("org.sqlite.JDBC");
        } catch (ClassNotFoundException e) {
            logger.error(Utilities.ExceptionLogger(e));
        }
    }

    /**
     * Chooses a database file name. Folder mode formats FOLDER_DATABASE_PATTERN with the linked
     * server's UDN and so needs link() first. Itunes mode returns DATABASE when global, or the
     * per-server pattern when a synchronizer is linked. In this file the name is used only in the
     * debug messages of beginTransaction and endTransaction.
     */
    public String getDbFileName() {
        if (isFolder) {
            return String.format(Globals.FOLDER_DATABASE_PATTERN, synchronizer.getServer().getUDN());
        } else if (isItunes) {
            if (isGlobal) {
                return Globals.DATABASE;
            } else if (synchronizer != null) {
                return String.format(Globals.ITUNES_DATABASE_PATTERN, synchronizer.getServer().getUDN());
            }
        }

        // Reached when neither mode matched, or in non-global itunes mode with no linked
        // synchronizer.
        return "ruh-roh";
    }

    /**
     * Commits once the counter exceeds BATCH_SIZE_LIMIT, or at once when _inTransaction is true,
     * and can then open a new transaction so later writes keep batching. Example: a write leaves
     * the counter at 10001, the counter drops to 0, END commits, and with _startNew a new BEGIN
     * follows. If no transaction was open, endTransaction does nothing, and _startNew still begins
     * one. An SQL error is logged after the counter has already been reset.
     */
    public synchronized void runBatch(boolean _startNew, boolean _inTransaction) {
        try {
            if ((queriesBatchedCounter > BATCH_SIZE_LIMIT) || _inTransaction) {
                logger.info("Caching...");

                queriesBatchedCounter = 0;
                endTransaction();

                // Asks the JVM for a collection after each commit. The JVM is free to ignore the
                // request.
                System.gc();

                if (_startNew) {
                    beginTransaction();
                }
            }
        } catch (SQLException e) {
            logger.error(Utilities.ExceptionLogger(e));
        }
    }

    /**
     * Supplies the server whose UDN names the per-server database files and whose format list the
     * track filters bind. Calls to the readers that use those formats must come after this call.
     */
    public void link(Synchronizer _theSync) {
        synchronizer = _theSync;
    }

    /**
     * Prepared on first use by CheckPreparedStatement and then reused. Its parameters are cleared
     * on every call.
     */
    private PreparedStatement addiTunesPlaylistStatement = null;
    /**
     * replace into deletes any row that has the same syncid primary key and then inserts this one,
     * so adding a playlist again overwrites it. The nine values follow the column order of
     * CREATEITUNESPLAYLISTS.
     */
    private static final String ADDITUNESPLAYLISTSQL = "replace into manifestitunesplaylists values(?,?,?,?,?,?,?,?,?)";

    /**
     * Writes one playlist row and then one link row per track id. Every write counts toward the
     * batch, so a commit can fall between a playlist row and its links. Booleans and numbers are
     * stored as their string forms, which the readers parse back with Boolean.parseBoolean and
     * getInt. The first SQL error is logged, and the link rows after it are not written.
     */
    public synchronized void addiTunesPlaylistToDB(AiTunesPlaylist _atp) {
        try {
            addiTunesPlaylistStatement = CheckPreparedStatement(addiTunesPlaylistStatement, ADDITUNESPLAYLISTSQL);

            addiTunesPlaylistStatement.setString(1, _atp.getSyncId().toString());
            addiTunesPlaylistStatement.setString(2, String.valueOf(_atp.isAllItems()));
            addiTunesPlaylistStatement.setString(3, String.valueOf(_atp.isMaster()));
            addiTunesPlaylistStatement.setString(4, String.valueOf(_atp.isVisible()));
            // Only the name is quote-doubled here. The readers undo that with valueDecleanse, so a
            // name of Rock 'n' Roll is stored as Rock ''n'' Roll and read back unchanged.
            addiTunesPlaylistStatement.setString(5, valueCleanse(_atp.getName()));
            addiTunesPlaylistStatement.setString(6, String.valueOf(_atp.getPlaylistId()));
            addiTunesPlaylistStatement.setString(7, _atp.getPlaylistPersId());
            addiTunesPlaylistStatement.setString(8, String.valueOf(_atp.getTrackCount()));
            addiTunesPlaylistStatement.setInt(9, _atp.getDistinguishedKind());

            addiTunesPlaylistStatement.executeUpdate();

            queriesBatchedCounter++;
            runBatch(true, false);

            // The link statement is a cached field declared below. CheckPreparedStatement prepares
            // it once and clears its parameters on every pass.
            for (String _i : _atp.getTrackIds()) {
                addiTunesPlaylistTrackStatement = CheckPreparedStatement(addiTunesPlaylistTrackStatement, ADDITUNESPLAYLISTTRACKSQL);

                addiTunesPlaylistTrackStatement.setString(1, _i);
                addiTunesPlaylistTrackStatement.setString(2, _atp.getSyncId().toString());

                addiTunesPlaylistTrackStatement.executeUpdate();

                queriesBatchedCounter++;
                runBatch(true, false);
            }
        }catch (SQLException e) {
            logger.error(Utilities.ExceptionLogger(e));
        }
    }

    private PreparedStatement addiTunesPlaylistTrackStatement = null;
    /**
     * A plain insert into a table with no key. Adding the same playlist again therefore appends a
     * second set of link rows, even though the playlist row itself is replaced.
     */
    private static final String ADDITUNESPLAYLISTTRACKSQL = "insert into manifestitunesplaylisttracks values(?,?)";

    private PreparedStatement addiTunesTrackStatement = null;
    /**
     * Names 29 columns explicitly and leaves out syncstatus. Because replace deletes the old row,
     * a track that is added again has a null syncstatus until setiTunesSyncRequiredForSyncID or
     * setNoSyncStatusForAlliTunes writes that column.
     */
    private static final String ADDITUNESTRACKSQL = "replace into manifestitunestracks (syncid, album, albumartist, artist, artloc, composer, fileext, fileloc, filesize, filetimeutc, genre, origfileloc, source, trackid, tracknumber, " +
            "tracktime, tracktitle, tracktype, iscloud, isvideo, isdrm, " +
            "ispodcast, isaudiobook, iscompilation, isdisabled, " +
            "bitrate, samplerate, persistentid, year) " +
            "values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

    /**
     * Replaces the track row keyed by its sync GUID. Text fields are bound as given, without
     * valueCleanse. File size, track time, rates and flags are stored as strings. The write counts
     * toward the batch, and an SQL error is logged and this track is skipped.
     */
    public synchronized void addiTunesTrackToDB(AiTunesTrack _mt) {
        try {
            addiTunesTrackStatement = CheckPreparedStatement(addiTunesTrackStatement, ADDITUNESTRACKSQL);

            addiTunesTrackStatement.setString(1, _mt.getGuidAsString());
            addiTunesTrackStatement.setString(2, _mt.getAlbum());
            addiTunesTrackStatement.setString(3, _mt.getAlbumArtist());
            addiTunesTrackStatement.setString(4, _mt.getArtist());
            addiTunesTrackStatement.setString(5, _mt.getArtLoc());
            addiTunesTrackStatement.setString(6, _mt.getComposer());
            addiTunesTrackStatement.setString(7, _mt.getFileExt());
            addiTunesTrackStatement.setString(8, _mt.getFileLoc());
            addiTunesTrackStatement.setString(9, String.valueOf(_mt.getFileSize()));
            addiTunesTrackStatement.setString(10, _mt.getFileTimeUTC());
            addiTunesTrackStatement.setString(11, _mt.getGenre());
            addiTunesTrackStatement.setString(12, _mt.getOrigFileLoc());
            addiTunesTrackStatement.setString(13, _mt.getSource());
            addiTunesTrackStatement.setString(14, _mt.getTrackID());
            addiTunesTrackStatement.setString(15, _mt.getTrackNumber());
            addiTunesTrackStatement.setString(16, String.valueOf(_mt.getTrackTime()));
            addiTunesTrackStatement.setString(17, _mt.getTrackTitle());
            addiTunesTrackStatement.setString(18, _mt.getTrackType());
            addiTunesTrackStatement.setString(19, String.valueOf(_mt.isCloud()));
            addiTunesTrackStatement.setString(20, String.valueOf(_mt.isVideo()));
            addiTunesTrackStatement.setString(21, String.valueOf(_mt.isDrm()));
            addiTunesTrackStatement.setString(22, String.valueOf(_mt.isPodcast()));
            addiTunesTrackStatement.setString(23, String.valueOf(_mt.isAudioBook()));
            addiTunesTrackStatement.setString(24, String.valueOf(_mt.isCompilation()));
            addiTunesTrackStatement.setString(25, String.valueOf(_mt.isDisabled()));
            addiTunesTrackStatement.setString(26, String.valueOf(_mt.getBitRate()));
            addiTunesTrackStatement.setString(27, String.valueOf(_mt.getSampleRate()));
            addiTunesTrackStatement.setString(28, _mt.getPersistentID());
            addiTunesTrackStatement.setString(29, String.valueOf(_mt.getYear()));

            addiTunesTrackStatement.executeUpdate();

            queriesBatchedCounter++;
            runBatch(true, false);
        }catch (SQLException e) {
            logger.error(Utilities.ExceptionLogger(e));
        }
    }

    private PreparedStatement addFolderTrackStatement = null;
    /**
     * Positional values: the 21 track fields in the column order of CREATEFOLDERTRACKS, then
     * syncstatus.
     */
    private static final String ADDFOLDERTRACKSQL = "replace into manifestfoldertracks values(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

    /**
     * Skips the bitrate check, so the row is always written.
     */
    public synchronized void addFolderTrackToDB(AFolderMonitorTrack _aft) {
        addFolderTrackToDB(_aft, false);
    }

    /**
     * With _performTrackDeDupe, the new row replaces a stored one with the same sync id only when
     * the stored one loses the check below. Without the flag, the row is always written. This
     * method takes this object's monitor first and then dataUpdateLock, the same order the other
     * synchronized folder writers use.
     */
    public synchronized void addFolderTrackToDB(AFolderMonitorTrack _aft, boolean _performTrackDeDupe) {
        synchronized (dataUpdateLock) {
            boolean _doInsert = false;

            try {
                addFolderTrackStatement = CheckPreparedStatement(addFolderTrackStatement, ADDFOLDERTRACKSQL);

                addFolderTrackStatement.setString(1, _aft.getGuidAsString());
                addFolderTrackStatement.setString(2, valueCleanse(_aft.getAlbum()));
                addFolderTrackStatement.setString(3, valueCleanse(_aft.getAlbumArtist()));
                addFolderTrackStatement.setString(4, valueCleanse(_aft.getArtist()));
                addFolderTrackStatement.setString(5, valueCleanse(_aft.getArtLoc()));
                addFolderTrackStatement.setString(6, valueCleanse(_aft.getComposer()));
                addFolderTrackStatement.setString(7, valueCleanse(_aft.getFileExt()));
                addFolderTrackStatement.setString(8, valueCleanse(_aft.getFileLoc()));
                // The (int) cast keeps only the low 32 bits. A size of 3,000,000,000 bytes is
                // stored as -1,294,967,296.
                addFolderTrackStatement.setInt(9, (int) _aft.getFileSize());
                addFolderTrackStatement.setString(10, valueCleanse(_aft.getFileTimeUTC()));
                addFolderTrackStatement.setString(11, valueCleanse(_aft.getGenre()));
                addFolderTrackStatement.setString(12, valueCleanse(_aft.getTrackNumber()));
                addFolderTrackStatement.setString(13, String.valueOf(_aft.getTrackTime()));
                addFolderTrackStatement.setString(14, valueCleanse(_aft.getTrackTitle()));
                addFolderTrackStatement.setString(15, valueCleanse(_aft.getTrackType()));
                addFolderTrackStatement.setString(16, String.valueOf(_aft.isDrm()));
                addFolderTrackStatement.setString(17, String.valueOf(_aft.isPodcast()));
                addFolderTrackStatement.setString(18, String.valueOf(_aft.isAudioBook()));
                addFolderTrackStatement.setString(19, String.valueOf(_aft.isCompilation()));
                addFolderTrackStatement.setInt(20, (int) _aft.getBitRate());
                addFolderTrackStatement.setInt(21, _aft.getSampleRate());
                // syncstatus starts empty, the same value that setNoSyncStatusForAllFolder writes.
                addFolderTrackStatement.setString(22, "");

                // Compares against the stored row with the same sync id. A lower stored bitrate,
                // or a stored track whose doesExist is false, lets the new row replace it;
                // otherwise the stored row stays. getFolderTrackFromDB throws when no row matches,
                // and that case inserts. Example: stored 128 against new 320 writes, and stored
                // 320 against new 128 with doesExist true skips.
                if (_performTrackDeDupe){
                    try {
                        AFolderMonitorTrack existingTrack = getFolderTrackFromDB(_aft.getGuidAsString());

                        if (existingTrack.getBitRate() < _aft.getBitRate()){
                            _doInsert = true;
                        } else if (!existingTrack.doesExist()) {
                            _doInsert = true;
                        } else {
                            _doInsert = false;
                        }
                    } catch (SQLException e) {
                        _doInsert = true;
                    }
                } else {
                    _doInsert = true;
                }

                // Only actual writes advance queriesBatchedCounter. A skipped duplicate adds
                // nothing to the batch.
                if (_doInsert) {
                    if (_doInsert && _performTrackDeDupe){
                        logger.info("Should replace on dedupe");
                    }

                    addFolderTrackStatement.executeUpdate();

                    queriesBatchedCounter++;
                    runBatch(true, false);
                }
            }catch(SQLException e){
                logger.error(Utilities.ExceptionLogger(e));
            }
        }
    }

    private PreparedStatement addFolderArtStatement = null;
    /**
     * A plain insert with no key, so adding the same folder and filename twice leaves two rows.
     * getBestArtForFolderFromDB then chooses between them.
     */
    private static final String ADDFOLDERARTSQL = "insert into manifestfoldertracksart values(?, ?, ?, ?, ?, ?)";

    /**
     * Inserts one art row under both monitors. Art writes are not counted toward the batch, so
     * this method never calls runBatch.
     */
    public synchronized void addFolderTrackArtToDB(AFolderTrackArt _aftArt) {
        synchronized (dataUpdateLock) {
            try {
                addFolderArtStatement = CheckPreparedStatement(addFolderArtStatement, ADDFOLDERARTSQL);

                addFolderArtStatement.setString(1, _aftArt.getFolder());
                addFolderArtStatement.setString(2, _aftArt.getFilename());
                addFolderArtStatement.setInt(3, _aftArt.getHeight());
                addFolderArtStatement.setInt(4, _aftArt.getWidth());
                addFolderArtStatement.setInt(5, (int)_aftArt.getFileSize());
                addFolderArtStatement.setLong(6, _aftArt.getFileTimeUTC());

                addFolderArtStatement.executeUpdate();
            } catch (SQLException e) {
                logger.error(Utilities.ExceptionLogger(e));
            }
        }
    }

    private PreparedStatement addFolderPlaylist = null;
    /**
     * manifestfolderplaylists has syncid as its primary key, so inserting a playlist whose syncid
     * already exists fails instead of replacing it.
     */
    private static final String ADDFOLDERPLAYLIST = "insert into manifestfolderplaylists values(?, ?, ?, ?)";

    private PreparedStatement addFolderPlaylistTrack = null;
    private static final String ADDFOLDERPLAYLISTTRACK = "insert into manifestfolderplaylisttracks values(?, ?)";

    /**
     * Inserts the playlist row and then one link row per track id, counting every write toward the
     * batch. If the playlist row is rejected, for example because its syncid already exists, the
     * exception is logged and none of its link rows are attempted. A failure part way through the
     * links stops at that link.
     */
    public synchronized void addFolderPlaylistToDB(AFolderMonitorPlaylist _pl) {
        synchronized (dataUpdateLock) {
            try {
                addFolderPlaylist = CheckPreparedStatement(addFolderPlaylist, ADDFOLDERPLAYLIST);

                addFolderPlaylist.setString(1, _pl.getSyncId().toString());
                addFolderPlaylist.setString(2, _pl.getName());
                addFolderPlaylist.setString(3, _pl.getRealPath());
                addFolderPlaylist.setInt(4, _pl.getTrackCount());

                addFolderPlaylist.executeUpdate();

                queriesBatchedCounter++;
                runBatch(true, false);

                // The link statement is prepared on the first pass and reused with cleared
                // parameters on later passes.
                for (String _s : _pl.getTrackIds()) {
                    addFolderPlaylistTrack = CheckPreparedStatement(addFolderPlaylistTrack, ADDFOLDERPLAYLISTTRACK);

                    addFolderPlaylistTrack.setString(1, _s);
                    addFolderPlaylistTrack.setString(2, _pl.getSyncId().toString());

                    addFolderPlaylistTrack.executeUpdate();

                    queriesBatchedCounter++;
                    runBatch(true, false);
                }
            } catch (SQLException e) {
                logger.error(String.format("SQL:AFPTDB:EX:%s", Utilities.ExceptionLogger(e)));
            }
        }
    }

    private boolean inTransaction = false;
    /**
     * Sends BEGIN TRANSACTION only when none is marked open, so a repeated call does nothing
     * instead of asking SQLite to begin while a transaction is active. The flag is set before the
     * statement runs, so it reads true even if BEGIN throws.
     */
    public void beginTransaction() throws SQLException {
        if (!inTransaction) {
            inTransaction = true;

            if (Globals.DEBUG) {
                logger.info(String.format("beginTransaction:%s", getDbFileName()));
            }

            try (Statement transactionStatement = connection.createStatement()) {
                transactionStatement.execute("BEGIN TRANSACTION");
            }
        }
    }

    /**
     * SQLite treats END TRANSACTION as COMMIT. The statement is sent only when beginTransaction
     * marked a transaction open; otherwise the call does nothing.
     */
    public void endTransaction() throws SQLException {
        if (inTransaction) {
            inTransaction = false;

            if (Globals.DEBUG) {
                logger.info(String.format("endTransaction:%s", getDbFileName()));
            }

            try (Statement transactionStatement = connection.createStatement()) {
                transactionStatement.execute("END TRANSACTION");
            }
        }
    }

    /**
     * Executes whatever was batched on the statement field, closes that statement and resets the
     * write counter. When there is no statement, it does nothing.
     */
    public void executeBatchStatement() throws SQLException {
        if (statement != null) {
            statement.executeBatch();
            statement.close();
            statement = null;

            queriesBatchedCounter = 0;
        }
    }

    /**
     * Loads every playlist, sorted by name, together with its track ids. Two Statements are needed
     * because executing a query on a Statement closes that Statement's previous ResultSet. Running
     * the track query on plStatement would end the outer loop after the first playlist.
     */
    public ArrayList<IPlaylist> getAlliTunesPlaylists() throws SQLException {
        ArrayList<IPlaylist> retVal = new ArrayList<>();

        Statement plStatement = connection.createStatement();
        Statement trkStatement = connection.createStatement();

        ResultSet rs = RunStatementForResult(plStatement, "select * from manifestitunesplaylists order by name asc");
        while (rs.next()) {
            AiTunesPlaylist mpitl = new AiTunesPlaylist();

            mpitl.setAllItems(Boolean.parseBoolean(rs.getString("allitems")));
            mpitl.setGuid(UUID.fromString(rs.getString("syncid")));
            mpitl.setMaster(Boolean.parseBoolean(rs.getString("ismaster")));
            mpitl.setVisible(Boolean.parseBoolean(rs.getString("isvisible")));
            mpitl.setDistinguishedKind(rs.getInt("distinguishedkind"));
            mpitl.setName(valueDecleanse(rs.getString("name")));
            mpitl.setPlaylistId(rs.getInt("playlistid"));
            mpitl.setPlaylistPersId(rs.getString("playlistpersid"));

            // The syncid comes from a UUID, so its text is a plain hex-and-dash string when it is
            // spliced into the quoted literal.
            ResultSet tr = RunStatementForResult(trkStatement, "select trackid from manifestitunesplaylisttracks where playlistsyncid='" + mpitl.getSyncId() + "'");
            while (tr.next()) {
                mpitl.addTrackId(tr.getString("trackid"));
            }

            retVal.add(mpitl);

            tr.close();
        }

        rs.close();
        if (plStatement != null) {
            plStatement.close();
        }

        if (trkStatement != null) {
            trkStatement.close();
        }

        return retVal;
    }

    /**
     * Reads the same playlist columns as getAlliTunesPlaylists, but without track ids and in the
     * table's own order. It uses one query instead of one extra query per playlist.
     */
    public ArrayList<AiTunesPlaylist> getAlliTunesPlaylistsLight() throws SQLException {
        ArrayList<AiTunesPlaylist> retVal = new ArrayList<>();

        Statement plStatement = connection.createStatement();

        ResultSet _plrs = RunStatementForResult(plStatement, "select * from manifestitunesplaylists");
        while (_plrs.next()) {
            AiTunesPlaylist mpitl = new AiTunesPlaylist();

            mpitl.setAllItems(Boolean.parseBoolean(_plrs.getString("allitems")));
            mpitl.setGuid(UUID.fromString(_plrs.getString("syncid")));
            mpitl.setAllItems(Boolean.parseBoolean(_plrs.getString("ismaster")));
            mpitl.setAllItems(Boolean.parseBoolean(_plrs.getString("isvisible")));
            mpitl.setDistinguishedKind(_plrs.getInt("distinguishedkind"));
            mpitl.setName(valueDecleanse(_plrs.getString("name")));
            mpitl.setPlaylistId(_plrs.getInt("playlistid"));
            mpitl.setPlaylistPersId(_plrs.getString("playlistpersid"));

            retVal.add(mpitl);
        }

        _plrs.close();
        if (plStatement != null) {
            plStatement.close();
        }

        return retVal;
    }

    /**
     * Returns each track that appears in at least one playlist and passes the syncable filter: not
     * remote, not cloud, not video, and with a lower-cased extension in the server's supported
     * formats. Each track is reduced to a SimpleTrack of its title and XML. A synchronizer must be
     * linked.
     */
    public ArrayList<SimpleTrack> getAlliTunesPlaylistTracks() throws SQLException {
        ArrayList<SimpleTrack> _aslst = new ArrayList<>();
        // The in (...) list comes from getSupportedFormatsAsSQLString, and
        // RunFormatsStatementForResult binds the formats into it.
        PreparedStatement retStmnt = connection.prepareStatement("select * from manifestitunestracks where trackid in (select distinct trackid from manifestitunesplaylisttracks) and tracktype <> 'remote' and iscloud <> 'true' and isvideo <> 'true' and lower(fileext) in (" + synchronizer.getServer().getSupportedFormatsAsSQLString() + ") order by album asc, artist asc, tracknumber asc");
        ResultSet _rs = RunFormatsStatementForResult(retStmnt);

        while (_rs.next()) {
            AiTunesTrack _mt = resultSetPositionToiTunesTrack(_rs);
            _aslst.add(new SimpleTrack(_mt.getTrackTitle(), _mt.toXMLString()));
        }

        _rs.close();
        if (retStmnt != null) {
            retStmnt.close();
        }

        return _aslst;
    }

    /**
     * Uses the same syncable filter as getAlliTunesPlaylistTracks, limited to one playlist. The
     * map is keyed by track id, so if two rows share an id, the one later in album, artist,
     * tracknumber order wins.
     */
    public HashMap<String, AiTunesTrack> getAlliTunesTracksForPlaylistSyncID(String _playlistSyncId) throws SQLException {
        logger.debug("Getting playlist tracks for " + _playlistSyncId);

        HashMap<String, AiTunesTrack> _ret = new HashMap<>();

        PreparedStatement retStmnt = connection.prepareStatement("select " +
                "* from manifestitunestracks " +
                "where trackid in " +
                "(" +
                    "select distinct trackid from manifestitunesplaylisttracks " +
                    "where playlistsyncid='" + valueCleanse(_playlistSyncId) + "'" +
                ")" +
                " and tracktype <> 'remote' and iscloud <> 'true' and isvideo <> 'true' and lower(fileext) in (" +
                synchronizer.getServer().getSupportedFormatsAsSQLString() +
                ") order by album asc, artist asc, tracknumber asc");
        ResultSet _rs = RunFormatsStatementForResult(retStmnt);

        while (_rs.next()) {
            AiTunesTrack _mt = resultSetPositionToiTunesTrack(_rs);
            _ret.put(_mt.getTrackID(), _mt);
        }

        _rs.close();
        if (retStmnt != null) {
            retStmnt.close();
        }

        return _ret;
    }

    /**
     * Builds an OR list from the ids; an empty list gives an empty result. A track that fails to
     * load is logged and skipped without ending the loop.
     */
    public ArrayList<SimpleTrack> getAllSelectediTunesPlaylistsTracks(ArrayList<String> _playlistSyncIds) throws SQLException {
        // Returning early skips building a where clause that would otherwise be empty.
        ArrayList<SimpleTrack> _aslst = new ArrayList<>();
        if (_playlistSyncIds.isEmpty()) {
            return _aslst;
        }

        try {
            StringBuilder _sb = new StringBuilder();

            for (int _i = 0; _i < _playlistSyncIds.size(); _i++) {
                if (_i > 0) {
                    _sb.append(" or ");
                }

                // Example: ids a and b produce playlistsyncid='a' or playlistsyncid='b'. Quotes
                // inside an id are doubled first so that the literal stays closed.
                _sb.append("playlistsyncid='" + valueCleanse(_playlistSyncIds.get(_i)) + "'");
            }

            Statement retStmnt = connection.createStatement();

            ResultSet _rs = RunStatementForResult(retStmnt, "select distinct trackid from manifestitunesplaylisttracks where " + _sb.toString());

            while (_rs.next()) {
                String trackId = "";

                try {
                    trackId = _rs.getString("trackId");

                    // Each id is looked up on its own with the syncable filter. A null result
                    // means the track was filtered out or is absent, and it is skipped.
                    AiTunesTrack _mt = getiTunesTrackByiTunesTrackIDdFromDB(trackId);
                    if (_mt != null) {
                        _aslst.add(new SimpleTrack(_mt.getTrackTitle(), _mt.toXMLString()));
                    }

                } catch (Exception ex) {
                    logger.debug(String.format("SQLM:GASIPT:LOOP:UHE:%s:%s", trackId, Utilities.ExceptionLogger(ex)));
                }
            }

            _rs.close();
            if (retStmnt != null) {
                retStmnt.close();
            }
        } catch (SQLException e) {
            logger.warn(String.format("SQLM:GASIPT:OUTERUHE:%s:%s", String.join(",", _playlistSyncIds), Utilities.ExceptionLogger(e)));
        }

        return _aslst;
    }

    /**
     * Uses a local statement rather than a cached field, so it is prepared fresh on every call.
     * Returns null when the first query fails or when no playlist has the sync id.
     */
    public AiTunesPlaylist getiTunesPlaylistFromDB(String _syncid) throws SQLException {
        logger.debug(String.format("SQLM:GITPFDB:START:%s", _syncid));

        AiTunesPlaylist retVal = null;
        String PLAYLISTSELECT = "select * from manifestitunesplaylists where syncid=? limit 1";
        PreparedStatement playlistSelectStatement = null;

        ResultSet rs = null;
        try {
            playlistSelectStatement = CheckPreparedStatement(playlistSelectStatement, PLAYLISTSELECT);

            playlistSelectStatement.setString(1, _syncid);

            rs = playlistSelectStatement.executeQuery();
        } catch (Exception ex) {
            logger.error(String.format("SQLM:GITPFDB:UHE1:%s:%s", _syncid, Utilities.ExceptionLogger(ex)));

            return null;
        }

        // Only the first matching row is read, which the limit 1 in the query also guarantees.
        if (rs != null && rs.next()) {
            retVal = new AiTunesPlaylist();

            retVal.setAllItems(Boolean.parseBoolean(rs.getString("allitems")));
            retVal.setGuid(UUID.fromString(rs.getString("syncid")));
            retVal.setAllItems(Boolean.parseBoolean(rs.getString("ismaster")));
            retVal.setAllItems(Boolean.parseBoolean(rs.getString("isvisible")));
            retVal.setDistinguishedKind(rs.getInt("distinguishedkind"));
            retVal.setName(valueDecleanse(rs.getString("name")));
            retVal.setPlaylistId(rs.getInt("playlistid"));
            retVal.setPlaylistPersId(rs.getString("playlistpersid"));

            if (Globals.DEBUG) {
                logger.debug(String.format("SQLM:GITPFDB:FIRSTCLOSE:%s", _syncid));
            }

            rs.close();
            playlistSelectStatement.close();

            // playlistSelectStatement was closed just above. clearParameters throws on a closed
            // statement, so CheckPreparedStatement prepares the track query in its place.
            playlistSelectStatement = CheckPreparedStatement(playlistSelectStatement,
                    "select trackid from manifestitunesplaylisttracks where playlistsyncid=?");

            playlistSelectStatement.setString(1, _syncid);

            rs = playlistSelectStatement.executeQuery();

            if (Globals.DEBUG) {
                logger.debug(String.format("SQLM:GITPFDB:SECOND:STMT:%s", _syncid));
            }

            while (rs.next()) {
                retVal.addTrackId(rs.getString("trackid"));
            }

            if (Globals.DEBUG) {
                logger.debug(String.format("SQLM:GITPFDB:LOOP:%s", _syncid));
            }

            rs.close();

            if (Globals.DEBUG) {
                logger.debug(String.format("SQLM:GITPFDB:SECONDCLOSE:%s", _syncid));
            }

            playlistSelectStatement.close();

            if (Globals.DEBUG) {
                logger.debug(String.format("SQLM:GITPFDB:STMT:CLOSE:%s", _syncid));
            }
        } else {
            logger.debug(String.format("SQLM:GITPFDB:NOPLAYLIST:%s", _syncid));
        }

        return retVal;
    }

    /**
     * Compares the argument with the syncid column and expects a matching row. The same Statement
     * then runs the track query, which is allowed because the first ResultSet was already closed.
     */
    public AiTunesPlaylist getiTunesPlaylistByPersistentIDFromDB(String _persistentid) throws SQLException {
        AiTunesPlaylist retVal = null;

        Statement retStmnt = connection.createStatement();

        ResultSet _rs = RunStatementForResult(retStmnt, "select * from manifestitunesplaylists where syncid='" + valueCleanse(_persistentid) + "' limit 1");
        _rs.next(); //We look for our specific record, so we expect one result.

        retVal = new AiTunesPlaylist();
        retVal.setAllItems(Boolean.parseBoolean(_rs.getString("allitems")));
        retVal.setGuid(UUID.fromString(_rs.getString("syncid")));
        retVal.setAllItems(Boolean.parseBoolean(_rs.getString("ismaster")));
        retVal.setAllItems(Boolean.parseBoolean(_rs.getString("isvisible")));
        retVal.setDistinguishedKind(_rs.getInt("distinguishedkind"));
        retVal.setName(valueDecleanse(_rs.getString("name")));
        retVal.setPlaylistId(_rs.getInt("playlistid"));
        retVal.setPlaylistPersId(_rs.getString("playlistpersid"));

        _rs.close();

        ResultSet _trkrs = RunStatementForResult(retStmnt, "select trackid from manifestitunesplaylisttracks where playlistsyncid='" + retVal.getSyncId() + "'");
        while (_trkrs.next()) {
            retVal.addTrackId(_trkrs.getString("trackid"));
        }

        _trkrs.close();
        if (retStmnt != null) {
            retStmnt.close();
        }

        return retVal;
    }

    /**
     * count(*) always returns one row, so when the query runs, the -1 default is replaced by the
     * count, which is 0 for an empty table.
     */
    public int getTotaliTunesTracks() throws SQLException {
        int _tc = -1;

        Statement retStmnt = connection.createStatement();

        ResultSet rs = RunStatementForResult(retStmnt, "select count(*) from manifestitunestracks");

        rs.next();

        _tc = rs.getInt(1);
        rs.close();

        if (retStmnt != null) {
            retStmnt.close();
        }

        return _tc;
    }

    /**
     * Counts rows that pass the same syncable filter that the track readers use, so a synchronizer
     * must be linked.
     */
    public int getTotalSyncableiTunesTracks() throws SQLException {
        int _tc = -1;

        PreparedStatement retStmnt = connection.prepareStatement("select count(*) from manifestitunestracks where " +
                "tracktype <> 'remote' and iscloud <> 'true' and isvideo <> 'true' and lower(fileext) in (" +
                synchronizer.getServer().getSupportedFormatsAsSQLString() +
                ")");
        ResultSet rs = RunFormatsStatementForResult(retStmnt);

        rs.next();

        _tc = rs.getInt(1);
        rs.close();

        if (retStmnt != null) {
            retStmnt.close();
        }

        return _tc;
    }

    /**
     * Lists tracks that fail the syncable filter's tests: remote, cloud, or, when a synchronizer
     * is linked, an extension outside the supported formats. Unlike the other readers, it opens
     * its own connection to the global database, so it reads that file whatever connection this
     * manager holds. A NullPointerException is logged, and the rows collected so far are returned.
     */
    public List<UserFriendlySimpleTrack> getAllUnsyncableiTunesTracks() throws SQLException {
        List<UserFriendlySimpleTrack> syncables = new ArrayList<>();

        String selectSQL =
                 "select tracktitle,artist,albumartist,album,fileext,tracktype,iscloud,isdrm,fileLoc,origFileLoc from manifestitunestracks where "
                + (synchronizer != null ?
                            "lower(fileext) not in (" +
                            synchronizer.getServer().getSupportedFormatsAsSQLString() +
                            ") or "
                            : "")
                + "tracktype = 'remote' or iscloud = 'true'"
                + " order by artist asc, album asc, tracknumber asc";

        logger.info(selectSQL);

        // Without a linked synchronizer, the SQL has no placeholders and
        // RunFormatsStatementForResult binds nothing. The try-with-resources closes the
        // connection, statement and result set in reverse order.
        try (Connection conn = DriverManager.getConnection(getGlobalConnectionString());
             PreparedStatement stmt = conn.prepareStatement(selectSQL);
             ResultSet rs = RunFormatsStatementForResult(stmt)) {
            while (rs.next()) {
                UserFriendlySimpleTrack syncable = UserFriendlySimpleTrack.fromResultSet(rs);

                syncables.add(syncable);
            }
        } catch (NullPointerException npe){
            logger.error("GAUST:NPE:"+npe);
        }

        return syncables;
    }

    /**
     * Loads the tracks for a full sync and returns each as a SimpleTrack of its title and XML. The
     * SQL applies the remote, cloud, video and format filter. The server's checked-music-only
     * setting then adds a disabled-or-in-playlist condition.
     */
    public ArrayList<SimpleTrack> getAllSyncableiTunesTracks() throws SQLException {
        ArrayList<SimpleTrack> _aslst = new ArrayList<>();
        String _syncAllSql = "select * from manifestitunestracks";
        String selectionSQL = "tracktype <> 'remote' and iscloud <> 'true' and isvideo <> 'true'";
        String sortSql = "order by album asc, artist asc, tracknumber asc";
        selectionSQL += " and lower(fileext) in (" + synchronizer.getServer().getSupportedFormatsAsSQLString() + ") ";

        if (synchronizer.getServer().isSyncCheckedMusicOnly()) {
            // SQL binds and more tightly than or, so any track that is in a playlist matches this
            // where clause even if it fails the earlier conditions.
            selectionSQL += " and isdisabled='false' or trackid in (select trackid from manifestitunesplaylisttracks) ";
        }

        PreparedStatement retStmnt = connection.prepareStatement(String.format("%s where %s %s", _syncAllSql, selectionSQL.trim(), sortSql));
        ResultSet _rs = RunFormatsStatementForResult(retStmnt);

        ArrayList<String> formats = synchronizer.getServer().getSupportedFormats();

        while (_rs.next()) {
            AiTunesTrack _mt = null;

            try {
                _mt = resultSetPositionToiTunesTrack(_rs);
                // The extension and isSyncable are checked again in Java for every row, so the
                // playlist rows admitted by the or clause must still pass them. A row that throws
                // during conversion is logged and skipped.
                if (formats.contains(_mt.getFileExt().toLowerCase())) {
                    if (_mt.isSyncable()) {
                        _aslst.add(new SimpleTrack(_mt.getTrackTitle(), _mt.toXMLString()));
                    }
                }
            }
            catch(Exception e){
                logger.error(Utilities.ExceptionLogger(e));
            }
        }

        _rs.close();
        if (retStmnt != null) {
            retStmnt.close();
        }

        return _aslst;
    }

    /**
     * Looks up one track by sync id with no syncable filter, and expects a row to exist.
     */
    public AiTunesTrack getiTunesTrackFromDB(String _syncTrackID) throws SQLException {
        AiTunesTrack retVal = null;

        Statement retStmnt = connection.createStatement();
        ResultSet rs = RunStatementForResult(retStmnt, "select * from manifestitunestracks where syncid='" + valueCleanse(_syncTrackID) + "' limit 1");
        rs.next(); //We expect one result to match
        retVal = resultSetPositionToiTunesTrack(rs);
        rs.close();
        if (retStmnt != null) {
            retStmnt.close();
        }

        return retVal;
    }

    /**
     * Applies the full syncable filter to a single track id. It returns null and logs a warning
     * when no row passes. getAllSelectediTunesPlaylistsTracks depends on that null to skip a
     * track.
     */
    public AiTunesTrack getiTunesTrackByiTunesTrackIDdFromDB(String _iTunesTrackID) throws SQLException {
        AiTunesTrack retVal = null;

        PreparedStatement retStmnt = connection.prepareStatement("select * from manifestitunestracks where " +
                "trackid='" + valueCleanse(_iTunesTrackID) + "' " +
                "and tracktype <> 'remote' and iscloud <> 'true' and isvideo <> 'true' " +
                "and lower(fileext) in (" + synchronizer.getServer().getSupportedFormatsAsSQLString() + ") " +
                "limit 1");
        ResultSet rs = RunFormatsStatementForResult(retStmnt);
        if (rs.next()) { //If there are no results (the track was marked disabled at sync for instance)
            retVal = resultSetPositionToiTunesTrack(rs);
            rs.close();
            if (retStmnt != null) {
                retStmnt.close();
            }
        } else {
            logger.warn("SQLM:GIFBITIFDB:NOTSYNCABLE:" + _iTunesTrackID);
        }

        return retVal;
    }

    /**
     * Reads every folder track with no format filter, ordered by album, artist and tracknumber.
     */
    public ArrayList<SimpleTrack> getAllFolderTracksFromDB() throws SQLException {
        ArrayList<SimpleTrack> _aslst = new ArrayList<SimpleTrack>();
        Statement retStmnt = connection.createStatement();

        ResultSet rs = RunStatementForResult(retStmnt, "select * from manifestfoldertracks order by album asc, artist asc, tracknumber asc");
        while (rs.next()) {
            AFolderMonitorTrack folderTrack = resultSetPositionToFolderTrack(rs);
            _aslst.add(new SimpleTrack(folderTrack.getTrackTitle(), folderTrack.toXMLString()));
        }

        rs.close();
        if (retStmnt != null) {
            retStmnt.close();
        }

        return _aslst;
    }

    /**
     * Throws SQLException when no row has the sync id. Both dedupe paths use that exception to
     * decide on an insert.
     */
    public AFolderMonitorTrack getFolderTrackFromDB(String _syncTrackID) throws SQLException {
        AFolderMonitorTrack retVal = null;

        Statement retStmnt = connection.createStatement();
        ResultSet rs = RunStatementForResult(retStmnt, "select * from manifestfoldertracks where syncid='" + valueCleanse(_syncTrackID) + "' limit 1");
        if (!rs.next()) { //We expect one result to match
            rs.close();
            retStmnt.close();
            throw new SQLException("No folder track with sync id " + _syncTrackID);
        }
        retVal = resultSetPositionToFolderTrack(rs);
        rs.close();
        if (retStmnt != null) {
            retStmnt.close();
        }

        return retVal;
    }

    /**
     * AFolderMonitorPlaylist.fromResultSet builds each playlist from the current row. Its track
     * ids come from a second statement, so the outer ResultSet stays open while they are read.
     */
    public ArrayList<IPlaylist> getAllFolderPlaylistsFromDB() throws SQLException {
        ArrayList<IPlaylist> retList = new ArrayList<IPlaylist>();

        Statement retStmnt = connection.createStatement();
        PreparedStatement trackIdsStatement = null;

        ResultSet rs = RunStatementForResult(retStmnt, "select * from manifestfolderplaylists order by name asc");
        while (rs.next()) {
            IPlaylist pl = AFolderMonitorPlaylist.fromResultSet(rs);

            // Prepared on the first playlist and reused with new parameters for the others, then
            // closed after the loop.
            trackIdsStatement = CheckPreparedStatement(trackIdsStatement, "select trackid from manifestfolderplaylisttracks where playlistsyncid=?");
            trackIdsStatement.setString(1, pl.getSyncId().toString());

            ResultSet trackIdRows = trackIdsStatement.executeQuery();
            ArrayList<String> trackids = new ArrayList<>();
            while (trackIdRows.next()) {
                trackids.add(trackIdRows.getString("trackid"));
            }

            pl.setTrackIds(trackids);

            retList.add(pl);

            trackIdRows.close();
        }

        rs.close();
        if (retStmnt != null) {
            retStmnt.close();
        }

        if (trackIdsStatement != null) {
            trackIdsStatement.close();
        }

        return retList;
    }

    private static final String GETBESTART = "select * from manifestfoldertracksart where folder=?";
    private PreparedStatement selectArts = null;
    /**
     * Scans every art row for the folder and keeps the one with the newest filetimeutc. On equal
     * times, the larger file wins, and on an exact tie the later row wins. Example: rows (100, 50
     * KB), (200, 10 KB) and (200, 30 KB) give (200, 30 KB). Returns null when the folder has no
     * art. selectArts is a shared cached field and is left open.
     */
    public AFolderTrackArt getBestArtForFolderFromDB(String _folder) throws SQLException {
        AFolderTrackArt retVal = null;

        ResultSet rs = null;

        try {
            selectArts = CheckPreparedStatement(selectArts, GETBESTART);
            selectArts.setString(1, _folder);

            rs = selectArts.executeQuery();
            while (rs.next()) {
                AFolderTrackArt curVal = new AFolderTrackArt();

                curVal.setFolder(rs.getString("folder"));
                curVal.setFilename(rs.getString("filename"));
                curVal.setHeight(rs.getInt("height"));
                curVal.setWidth(rs.getInt("width"));
                curVal.setFileSize(rs.getInt("filesize"));
                curVal.setFileTimeUTC(rs.getLong("filetimeutc"));

                // The first row is taken outright. Each later row replaces it only under the time
                // and size rules.
                if (retVal != null) {
                    if (retVal.getFileTimeUTC() == curVal.getFileTimeUTC()) {
                        if (retVal.getFileSize() <= curVal.getFileSize()) {
                            retVal = curVal;
                        }
                    } else if (retVal.getFileTimeUTC() < curVal.getFileTimeUTC()) {
                        retVal = curVal;
                    }
                } else {
                    retVal = curVal;
                }
            }
        } catch (SQLException e) {
            // On failure, return the best art found so far
        } finally {
            if (rs != null) {
                rs.close();
            }
        }

        return retVal;
    }

    /**
     * Maps the current row to an AiTunesTrack, so the caller must already have moved the ResultSet
     * onto a row with next(). Text columns that were stored quote-doubled are restored with
     * valueDecleanse.
     */
    public AiTunesTrack resultSetPositionToiTunesTrack(ResultSet _rs) throws SQLException {
        AiTunesTrack _mt = new AiTunesTrack();
        _mt.setAlbum(valueDecleanse(_rs.getString("album")));
        _mt.setAlbumArtist(valueDecleanse(_rs.getString("albumartist")));
        _mt.setArtist(valueDecleanse(_rs.getString("artist")));
        _mt.setArtLoc(valueDecleanse(_rs.getString("artloc")));
        _mt.setAudioBook(Boolean.parseBoolean(_rs.getString("isaudiobook")));
        _mt.setBitRate(_rs.getInt("bitrate"));
        _mt.setCompilation(Boolean.parseBoolean(_rs.getString("iscompilation")));
        _mt.setComposer(valueDecleanse(_rs.getString("composer")));
        _mt.setCloud(Boolean.parseBoolean(_rs.getString("iscloud")));
        _mt.setIsVideo(Boolean.parseBoolean(_rs.getString("isvideo")));
        _mt.setDrm(Boolean.parseBoolean(_rs.getString("isdrm")));
        _mt.setDisabled(Boolean.parseBoolean(_rs.getString("isdisabled")));
        // Both the file location and the original location are read from the origfileloc column.
        _mt.setFileLoc(_rs.getString("origfileloc"));
        _mt.setFileSize(_rs.getInt("filesize"));
        _mt.setFileTimeUTC(_rs.getString("filetimeutc"));
        _mt.setGenre(valueDecleanse(_rs.getString("genre")));
        _mt.setOrigFileLoc(_rs.getString("origfileloc"));
        _mt.setPersistentID(_rs.getString("persistentid"));
        _mt.setPodcast(Boolean.parseBoolean(_rs.getString("ispodcast")));
        _mt.setSampleRate(_rs.getInt("samplerate"));
        _mt.setSource(_rs.getString("source"));
        _mt.setTrackID(_rs.getString("trackid"));
        _mt.setTrackNumber(_rs.getString("tracknumber"));
        // tracktime must hold decimal digits. Long.parseLong throws NumberFormatException on null
        // or any other text, and that exception ends the caller's conversion.
        _mt.setTrackTime(Long.parseLong(_rs.getString("tracktime")));
        _mt.setTrackTitle(valueDecleanse(_rs.getString("tracktitle")));
        _mt.setTrackType(_rs.getString("tracktype"));
        _mt.setYear(_rs.getInt("year"));

        // The GUID is set only when syncId holds non-blank text. Otherwise the track keeps
        // whatever GUID AiTunesTrack gives it by default.
        String _guid = _rs.getString("syncId");
        if (_guid != null && (!_guid.trim().isEmpty())) {
            _mt.setGuidFromString(_guid.trim());
        }

        return _mt;
    }

    /**
     * The folder counterpart of resultSetPositionToiTunesTrack. It reads columns by name from the
     * current row, and tracktime has the same parsing rule.
     */
    public AFolderMonitorTrack resultSetPositionToFolderTrack(ResultSet _rs) throws SQLException {
        AFolderMonitorTrack _aft = new AFolderMonitorTrack();
        _aft.setAlbum(valueDecleanse(_rs.getString("album")));
        _aft.setAlbumArtist(valueDecleanse(_rs.getString("albumartist")));
        _aft.setArtist(valueDecleanse(_rs.getString("artist")));
        _aft.setArtLoc(valueDecleanse(_rs.getString("artloc")));
        _aft.setAudioBook(Boolean.parseBoolean(_rs.getString("isaudiobook")));
        _aft.setBitRate(_rs.getInt("bitrate"));
        _aft.setCompilation(Boolean.parseBoolean(_rs.getString("iscompilation")));
        _aft.setComposer(valueDecleanse(_rs.getString("composer")));
        _aft.setDrm(Boolean.parseBoolean(_rs.getString("isdrm")));
        _aft.setFileExt(_rs.getString("fileext"));
        _aft.setFileLoc(valueDecleanse(_rs.getString("fileloc")));
        _aft.setFileSize(_rs.getInt("filesize"));
        _aft.setFileTimeUTC(_rs.getString("filetimeutc"));
        _aft.setGenre(valueDecleanse(_rs.getString("genre")));
        _aft.setGuidFromString(_rs.getString("syncid"));
        _aft.setPodcast(Boolean.parseBoolean(_rs.getString("ispodcast")));
        _aft.setSampleRate(_rs.getInt("samplerate"));
        _aft.setTrackNumber(_rs.getString("tracknumber"));
        _aft.setTrackTime(Long.parseLong(_rs.getString("tracktime")));
        _aft.setTrackTitle(valueDecleanse(_rs.getString("tracktitle")));
        _aft.setTrackType(_rs.getString("tracktype"));

        return _aft;
    }

    /**
     * Serializes the folder-table writers. Methods that are also synchronized take this object's
     * monitor first and this lock second. The delete and art-update methods take only this lock.
     */
    private Object dataUpdateLock = new Object();

    /**
     * Rewrites every track column, syncid included, on the row whose fileloc equals parameter 22.
     * syncstatus is left unchanged. When no fileloc matches, zero rows change and nothing is
     * inserted.
     */
    private static final String UPDATEFOLDERTRACK =
            "update manifestfoldertracks " +
                "set " +
                "syncid=?," + //1
                "album=?," + //2
                "albumartist=?," + //3
                "artist=?," + //4
                "artloc=?," + //5
                "composer=?," + //6
                "fileext=?," + //7
                "fileloc=?," + //8
                "filesize=?," + //9
                "filetimeutc=?," + //10
                "genre=?," + //11
                "tracknumber=?," + //12
                "tracktime=?," + //13
                "tracktitle=?," + //14
                "tracktype=?," + //15
                "isdrm=?," + //16
                "ispodcast=?," + //17
                "isaudiobook=?," + //18
                "iscompilation=?," + //19
                "bitrate=?," + //20
                "samplerate=? " + //21
                "where fileloc=?"; //22

    /**
     * Cached statement for UPDATEFOLDERTRACK, prepared on first use.
     */
    private PreparedStatement updateTrackByLocation = null;
    /**
     * Updates without the dedupe check. This overload is not synchronized, but the overload it
     * calls is.
     */
    public void updateFolderTrackByLocationInDB(AFolderMonitorTrack _aft) {
        updateFolderTrackByLocationInDB(_aft, false);
    }

    /**
     * With dedupe, looks up the stored row by sync id. A lower stored bitrate, or doesExist false,
     * leads to an update; an equal or higher stored bitrate skips. When no row is stored, control
     * passes to addFolderTrackToDB with the same flag, whose own lookup also finds nothing and so
     * inserts. Without dedupe, it always updates by location.
     */
    public synchronized void updateFolderTrackByLocationInDB(AFolderMonitorTrack _aft, boolean _performTrackDeDupe) {
        synchronized (dataUpdateLock) {
            boolean _doUpdate = false;
            boolean _doInsert = false;

            try {
                updateTrackByLocation = CheckPreparedStatement(updateTrackByLocation, UPDATEFOLDERTRACK);

                updateTrackByLocation.setString(1, _aft.getGuidAsString());
                updateTrackByLocation.setString(2, _aft.getAlbum());
                updateTrackByLocation.setString(3, _aft.getAlbumArtist());
                updateTrackByLocation.setString(4, _aft.getArtist());
                updateTrackByLocation.setString(5, _aft.getArtLoc());
                updateTrackByLocation.setString(6, _aft.getComposer());
                updateTrackByLocation.setString(7, _aft.getFileExt());
                // fileloc is quote-doubled both as the new value and in the where clause, matching
                // how addFolderTrackToDB stored it. A path containing a quote therefore still
                // finds its row.
                updateTrackByLocation.setString(8, valueCleanse(_aft.getFileLoc()));
                updateTrackByLocation.setInt(9, (int) _aft.getFileSize());
                updateTrackByLocation.setString(10, _aft.getFileTimeUTC());
                updateTrackByLocation.setString(11, _aft.getGenre());
                updateTrackByLocation.setString(12, _aft.getTrackNumber());
                updateTrackByLocation.setString(13, String.valueOf(_aft.getTrackTime()));
                updateTrackByLocation.setString(14, _aft.getTrackTitle());
                updateTrackByLocation.setString(15, _aft.getTrackType());
                updateTrackByLocation.setString(16, String.valueOf(_aft.isDrm()));
                updateTrackByLocation.setString(17, String.valueOf(_aft.isPodcast()));
                updateTrackByLocation.setString(18, String.valueOf(_aft.isAudioBook()));
                updateTrackByLocation.setString(19, String.valueOf(_aft.isCompilation()));
                updateTrackByLocation.setInt(20, (int) _aft.getBitRate());
                updateTrackByLocation.setInt(21, _aft.getSampleRate());
                updateTrackByLocation.setString(22, valueCleanse(_aft.getFileLoc()));

                // Unlike the add path, a failed lookup here leads to an insert rather than an
                // update, because an update by location would change nothing when no row exists.
                if (_performTrackDeDupe){
                    try {
                        AFolderMonitorTrack existingTrack = getFolderTrackFromDB(_aft.getGuidAsString());

                        if (existingTrack.getBitRate() < _aft.getBitRate()){
                            _doUpdate = true;
                        } else if (!existingTrack.doesExist()) {
                            _doUpdate = true;
                        } else {
                            _doUpdate = false;
                        }
                    } catch (SQLException e) {
                        _doInsert = true;
                        _doUpdate = false;
                    }
                } else {
                    _doUpdate = true;
                }

                if (_doUpdate) {
                    if (_doUpdate && _performTrackDeDupe){
                        logger.info("Should update on dedupe");
                    }

                    updateTrackByLocation.executeUpdate();
                }
                else if (_doInsert){
                    // Both locks are already held, in the order addFolderTrackToDB takes them, and
                    // Java monitors are reentrant, so this does not deadlock.
                    addFolderTrackToDB(_aft, _performTrackDeDupe);
                }
            } catch (SQLException e) {
                logger.error(Utilities.ExceptionLogger(e));
            }
        }
    }



    private PreparedStatement deleteTrackByLocation = null;
    private static final String DELETEFOLDERTRACK = "delete from manifestfoldertracks where fileloc=?";

    public void deleteFolderTrackByLocationFromDB(Path _p) {
        deleteFolderTrackByLocationFromDB(_p.toString());
    }

    /**
     * Deletes the track whose stored fileloc equals the quote-doubled path, which is the form
     * addFolderTrackToDB writes. A path with no stored row deletes nothing.
     */
    public void deleteFolderTrackByLocationFromDB(String _fileLoc) {
        synchronized (dataUpdateLock) {
            try {
                deleteTrackByLocation = CheckPreparedStatement(deleteTrackByLocation, DELETEFOLDERTRACK);

                deleteTrackByLocation.setString(1, valueCleanse(_fileLoc));

                deleteTrackByLocation.executeUpdate();
            } catch (SQLException e) {
                logger.error(Utilities.ExceptionLogger(e));
            }
        }
    }

    private static final String UPDATEFOLDERTRACKARTS =
            "update manifestfoldertracksart " +
                "set " +
                    "height=?, " +
                    "width=?, " +
                    "filesize=?, " +
                    "filetimeutc=? " +
                "where folder=? and filename=?";

    private PreparedStatement updateArt = null;
    /**
     * Updates the size, dimensions and time of one folder and filename pair. When no row matches,
     * nothing changes and nothing is inserted, so new art has to go through addFolderTrackArtToDB.
     */
    public void updateFolderTrackArtsByLocation(AFolderTrackArt _aftArt) {
        synchronized (dataUpdateLock) {
            try {
                updateArt = CheckPreparedStatement(updateArt, UPDATEFOLDERTRACKARTS);

                updateArt.setInt(1, _aftArt.getHeight());
                updateArt.setInt(2, _aftArt.getWidth());
                updateArt.setInt(3, (int) _aftArt.getFileSize());
                updateArt.setLong(4, _aftArt.getFileTimeUTC());
                updateArt.setString(5, _aftArt.getFolder());
                updateArt.setString(6, _aftArt.getFilename());

                updateArt.executeUpdate();
            } catch (SQLException e) {
                logger.error(Utilities.ExceptionLogger(e));
            }
        }
    }

    private PreparedStatement deleteArts = null;
    private static final String DELETEFOLDERTRACKART =
            "delete from manifestfoldertracksart " +
                "where folder=? and filename=?";

    public void deleteFolderTrackArtsByLocationFromDB(Path _p) {
        deleteFolderTrackArtsByLocationFromDB(_p.toString());
    }

    /**
     * Splits the path into parent and name to match the two key columns. Example:
     * /music/a/cover.jpg matches folder /music/a and filename cover.jpg.
     */
    public void deleteFolderTrackArtsByLocationFromDB(String _p) {
        synchronized (dataUpdateLock) {
            File _f = new File(_p);

            try {
                deleteArts = CheckPreparedStatement(deleteArts, DELETEFOLDERTRACKART);

                deleteArts.setString(1, _f.getParent());
                deleteArts.setString(2, _f.getName());

                deleteArts.executeUpdate();
            } catch (SQLException e) {
                logger.error(Utilities.ExceptionLogger(e));
            }
        }
    }

    private static final String DELETEFOLDERTRACKSUNDERFOLDER = "delete from manifestfoldertracks where fileloc like ?";
    private static final String DELETEFOLDERARTUNDERFOLDER = "delete from manifestfoldertracksart where folder like ?";
    private static final String DELETEFOLDERPLAYLISTUNDERFOLDER = "delete from manifestfolderplaylists where realPath like ?";

    /**
     * Removes every track, art row and playlist stored under a folder, using LIKE prefix patterns.
     * The three deletes run independently, each failure is logged, and a failing step does not
     * stop the next one. Link rows in manifestfolderplaylisttracks are left for
     * cleanseFolderPlaylistTrackTable.
     */
    public void deleteFolderTrackFolderByLocationFromDB(Path _p) {
        synchronized (dataUpdateLock) {
            int _deletedRows = 0;

            try (PreparedStatement _pstmt = connection.prepareStatement(DELETEFOLDERTRACKSUNDERFOLDER)) {
                _deletedRows = 0;//reset

                String _folder = _p.toString();

                // Appending the separator limits the prefix to that folder: /music/a matches
                // /music/a/x.mp3 but not /music/ab/x.mp3.
                if (!_folder.endsWith(Globals.SEPARATOR)) {
                    _folder = _folder + Globals.SEPARATOR;
                }

                // Only the track pattern is quote-doubled, matching how fileloc is stored. The art
                // folder and playlist realpath below are matched as written.
                _pstmt.setString(1, valueCleanse(_folder) + "%");

                logger.debug(_pstmt);

                _deletedRows = _pstmt.executeUpdate();
            }
            catch (Exception ex){
                logger.error(String.format("SQM:DFTFBLFDB:TRACKS:UHE:%s", Utilities.ExceptionLogger(ex)));
            }
            finally{
                logger.debug(String.format("SQM:DFTFBLFD:DT:ROWS:%d", _deletedRows));
            }


            try (PreparedStatement _pstmt = connection.prepareStatement(DELETEFOLDERARTUNDERFOLDER)) {
                _deletedRows = 0;   //reset

                String _folder = _p.toString();

                if (!_folder.endsWith(Globals.SEPARATOR)) {
                    _folder = _folder + Globals.SEPARATOR;
                }

                // The logged row count in each finally block is the number of rows that step
                // deleted, or 0 when the step threw.
                _pstmt.setString(1, _folder + "%");

                logger.debug(_pstmt);

                _deletedRows = _pstmt.executeUpdate();
            }
            catch (Exception ex){
                logger.error(String.format("SQM:DFTFBLFDB:ARTS:UHE:%s", Utilities.ExceptionLogger(ex)));
            }
            finally{
                logger.debug(String.format("SQM:DFTFBLFD:DA:ROWS:%d", _deletedRows));
            }

            try (PreparedStatement _pstmt = connection.prepareStatement(DELETEFOLDERPLAYLISTUNDERFOLDER)) {
                _deletedRows = 0;   //reset

                String _folder = _p.toString();

                if (!_folder.endsWith(Globals.SEPARATOR)) {
                    _folder = _folder + Globals.SEPARATOR;
                }

                _pstmt.setString(1, _folder + "%");

                logger.debug(_pstmt);

                _deletedRows = _pstmt.executeUpdate();
            }
            catch (Exception ex){
                logger.error(String.format("SQM:DFTFBLFDB:PLAYLIST:UHE:%s", Utilities.ExceptionLogger(ex)));
            }
            finally{
                logger.debug(String.format("SQM:DFTFBLFD:DP:ROWS:%d", _deletedRows));
            }
        }
    }

    /**
     * Deletes link rows whose track or playlist no longer exists, such as those left after
     * deleteFolderTrackFolderByLocationFromDB removes tracks and playlists.
     */
    private static final String CLEANSEFOLDERPLAYLISTTRACKS = "delete from manifestfolderplaylisttracks where trackid not in (select syncid from manifestfoldertracks) or playlistsyncid not in (select syncid from manifestfolderplaylists)";
    public void cleanseFolderPlaylistTrackTable(){
        synchronized (dataUpdateLock) {
            try (PreparedStatement _pstmt = connection.prepareStatement(CLEANSEFOLDERPLAYLISTTRACKS)) {
                _pstmt.executeUpdate();
            }
            catch (Exception ex){
                logger.error(String.format("SQM:CFPTT:UHE:%s", Utilities.ExceptionLogger(ex)));
            }
        }
    }

    private static final String GETFOLDERPLAYLISTID = "select syncid from manifestfolderplaylists where realpath=? limit 1";
    private static final String DELETEFOLDERPLAYLISTTRACKS = "delete from manifestfolderplaylisttracks where playlistsyncid=?";
    private static final String DELETEFOLDERPLAYLIST = "delete from manifestfolderplaylists where syncid=?";

    /**
     * Finds the playlist by exact realpath, then deletes its link rows before the playlist row.
     * When no playlist has that path, nothing is deleted. All three statements are closed by
     * try-with-resources.
     */
    public void deleteFolderPlaylistByLocationFromDB(Path _p) {
        synchronized (dataUpdateLock) {
            try (PreparedStatement _pstmtGet = connection.prepareStatement(GETFOLDERPLAYLISTID);
                 PreparedStatement _pstmtDeleteTracks = connection.prepareStatement(DELETEFOLDERPLAYLISTTRACKS);
                 PreparedStatement _pstmtDeletePlaylist = connection.prepareStatement(DELETEFOLDERPLAYLIST)) {
                String _a_syncidString = null;

                _pstmtGet.setString(1, _p.toString());

                ResultSet _rs = _pstmtGet.executeQuery();
                if (_rs.next()) {
                    _a_syncidString = _rs.getString("syncid");
                }

                _rs.close();

                if (_a_syncidString != null) {
                    //We have an ID
                    _pstmtDeleteTracks.setString(1, _a_syncidString);
                    _pstmtDeleteTracks.executeUpdate();

                    _pstmtDeletePlaylist.setString(1, _a_syncidString);
                    _pstmtDeletePlaylist.executeUpdate();
                }
            }
            catch (SQLException ex){
                logger.error(String.format("SQM:DFPBLFDB:UHE:%s", Utilities.ExceptionLogger(ex)));
            }
        }
    }

    /**
     * Sets syncstatus to the empty string on every row, not to null. After that, the SyncRequired
     * queries see only tracks marked since this call. RunStatements logs SQL errors instead of
     * throwing them.
     */
    public void setNoSyncStatusForAlliTunes() throws SQLException {
        if (Globals.DEBUG) {
            logger.info("setNoSyncStatusForAlliTunes");
        }

        RunStatements("update manifestitunestracks set syncstatus=''");
    }

    public void setNoSyncStatusForAllFolder() throws SQLException {
        if (Globals.DEBUG) {
            logger.info("setNoSyncStatusForAllFolder");
        }

        RunStatements("update manifestfoldertracks set syncstatus=''");
    }

    /**
     * Marks one track for transfer. The sync id is quote-doubled and spliced into the SQL, and an
     * unknown id updates nothing.
     */
    public void setiTunesSyncRequiredForSyncID(String _syncid) throws SQLException {
        if (Globals.DEBUG) {
            logger.info("setiTunesSyncRequiredForSyncID for " + _syncid);
        }

        RunStatements("update manifestitunestracks set syncstatus='SyncRequired' where syncid='" + valueCleanse(_syncid) + "'");
    }

    public void setFolderSyncRequiredForSyncID(String _syncid) throws SQLException {
        if (Globals.DEBUG) {
            logger.info("setFolderSyncRequiredForSyncID for " + _syncid);
        }

        RunStatements("update manifestfoldertracks set syncstatus='SyncRequired' where syncid='" + valueCleanse(_syncid) + "'");
    }

    /**
     * Returns full track objects for every row marked SyncRequired, with no format filter.
     */
    public ArrayList<ITrack> getAlliTunesSyncRequired() throws SQLException {
        ArrayList<ITrack> retVal = new ArrayList<>();
        Statement retStmnt = connection.createStatement();

        ResultSet rs = RunStatementForResult(retStmnt, "select * from manifestitunestracks where syncstatus='SyncRequired'");

        while (rs.next()) {
            retVal.add(resultSetPositionToiTunesTrack(rs));
        }

        rs.close();
        if (retStmnt != null) {
            retStmnt.close();
        }

        return retVal;
    }

    /**
     * Each id carries a source prefix, so a syncid s comes back as itunes music:s.
     * getAllFolderIDsSyncRequired uses folder monitor: instead.
     */
    public LinkedList<String> getAlliTunesIDsSyncRequired() throws SQLException {
        LinkedList<String> retVal = new LinkedList<>();
        Statement retStmnt = connection.createStatement();

        ResultSet rs = RunStatementForResult(retStmnt, "select syncid from manifestitunestracks where syncstatus='SyncRequired'");

        while (rs.next()) {
            retVal.add("itunes music:" + rs.getString("syncid"));
        }

        rs.close();
        if (retStmnt != null) {
            retStmnt.close();
        }

        return retVal;
    }

    public ArrayList<ITrack> getAllFolderSyncRequired() throws SQLException {
        ArrayList<ITrack> retVal = new ArrayList<>();
        Statement retStmnt = connection.createStatement();

        ResultSet rs = RunStatementForResult(retStmnt, "select * from manifestfoldertracks where syncstatus='SyncRequired'");

        while (rs.next()) {
            retVal.add(resultSetPositionToFolderTrack(rs));
        }

        rs.close();
        if (retStmnt != null) {
            retStmnt.close();
        }

        return retVal;
    }

    public LinkedList<String> getAllFolderIDsSyncRequired() throws SQLException {
        LinkedList<String> retVal = new LinkedList<>();
        Statement retStmnt = connection.createStatement();

        ResultSet rs = RunStatementForResult(retStmnt, "select syncid from manifestfoldertracks where syncstatus='SyncRequired'");

        while (rs.next()) {
            retVal.add("folder monitor:" + rs.getString("syncid"));
        }

        rs.close();
        if (retStmnt != null) {
            retStmnt.close();
        }

        return retVal;
    }

    /**
     * sum over no rows is SQL NULL, which getLong reads as 0. The result is therefore 0 when no
     * row is marked. Sizes are summed as stored in the filesize column.
     */
    public long getiTunesBytesToTransfer() throws SQLException {
        long retVal = 0;
        Statement retStmnt = connection.createStatement();

        ResultSet rs = RunStatementForResult(retStmnt, "select sum(filesize) as totalbytes from manifestitunestracks where syncstatus='SyncRequired'");

        rs.next();

        retVal = rs.getLong("totalbytes");

        rs.close();
        if (retStmnt != null) {
            retStmnt.close();
        }

        return retVal;
    }

    public long getFolderBytesToTransfer() throws SQLException {
        long retVal = 0;
        Statement retStmnt = connection.createStatement();

        ResultSet rs = RunStatementForResult(retStmnt, "select sum(filesize) as totalbytes from manifestfoldertracks where syncstatus='SyncRequired'");

        rs.next();

        retVal = rs.getLong("totalbytes");

        rs.close();
        if (retStmnt != null) {
            retStmnt.close();
        }

        return retVal;
    }

    /**
     * Doubles every single quote, which is the SQL escape for a quote inside a string literal, and
     * turns null into the empty string. Example: O'Brien becomes O''Brien. Both the spliced
     * queries and several bound parameters use it, so stored text keeps the doubled form.
     */
    private static String valueCleanse(String _in) {
        try {
            return _in.replaceAll("'", "''");
        } catch (NullPointerException npe) {
            return "";
        }
    }

    /**
     * Reverses valueCleanse on read: each pair of quotes becomes one quote, and null becomes the
     * empty string. Text that was stored without cleansing but already contained two adjacent
     * quotes is also collapsed.
     */
    private static String valueDecleanse(String _in) {
        try {
            return _in.replace("''", "'");
        } catch (NullPointerException npe) {
            return "";
        }
    }

    // #region Database Connection Management
    public String getGlobalConnectionString() {
        // Always the global database file, whatever mode flags or link are set.
        return "jdbc:sqlite:" + Globals.DATABASE;
    }

    /**
     * The per-server itunes file when a synchronizer is linked, otherwise the global file. It
     * ignores the folder flag.
     */
    public String getConnectionString() {
        if (synchronizer != null) {
            return "jdbc:sqlite:" + String.format(Globals.ITUNES_DATABASE_PATTERN, synchronizer.getServer().getUDN());
        } else {
            return "jdbc:sqlite:" + Globals.DATABASE;
        }
    }

    /**
     * Opens the per-server itunes database named from the pattern and UDN, or the global database
     * when the UDN is empty. A null udn throws NullPointerException from length(). A connection
     * failure is logged and leaves the connection field as it was.
     */
    public void openiTunesForServer(String udn) {
        if (udn.length() != 0) {
            try {
                connection = DriverManager.getConnection("jdbc:sqlite:" + String.format(Globals.ITUNES_DATABASE_PATTERN, udn));
            } catch (SQLException e) {
                logger.error("SQLM:OIFS:" + Utilities.ExceptionLogger(e));
            }
        } else {
            open();
        }
    }

    /**
     * Opens any named SQLite file. The mode flags and the link are ignored.
     */
    public void openiTunesForTesting(String _databaseName) {
        try {
            connection = DriverManager.getConnection("jdbc:sqlite:" + _databaseName);
        } catch (SQLException e) {
            logger.error("SQLM:OIFT:" + Utilities.ExceptionLogger(e));
        }
    }

    /**
     * The folder version of openiTunesForServer, with the same rules for an empty UDN and for
     * failures.
     */
    public void openFolderForServer(String udn) {
        if (udn.length() != 0) {
            try {
                connection = DriverManager.getConnection("jdbc:sqlite:" + String.format(Globals.FOLDER_DATABASE_PATTERN, udn));
            } catch (SQLException e) {
                logger.error("SQLM:OFFS:" + Utilities.ExceptionLogger(e));
            }
        } else {
            open();
        }
    }

    /**
     * Opens the global database file. A failure is logged and leaves the previous connection in
     * the field.
     */
    public void open() {
        try {
            connection = DriverManager.getConnection("jdbc:sqlite:" + Globals.DATABASE);
        } catch (SQLException e) {
            logger.error("SQLM:O:" + Utilities.ExceptionLogger(e));
        }
    }

    /**
     * DbUtils.close does nothing for a null connection and passes close errors on, and this method
     * logs them.
     */
    public void close() {
        try {
            DbUtils.close(connection);
        } catch (SQLException e) {
            logger.error("SQLM:C:" + Utilities.ExceptionLogger(e));
        }
    }

    /**
     * Closes the connection and discards any error.
     */
    public void closeQuietly() {
        DbUtils.closeQuietly(connection);
    }
    // #endregion

    // #region Database Building
    public void buildiTunesTables() {
        // Drops and recreates the three itunes tables, discarding their rows. Each table's
        // statements go through RunStatements, which logs the first failure and stops there.
        createiTunesTracksTable();
        createiTunesPlaylistTracksTable();
        createiTunesPlaylistsTable();
    }

    private static final String DROPMUSICTRACKS = "drop table if exists manifestmusictracks";
    private static final String DROPITUNESTRACKS = "drop table if exists manifestitunestracks";
    /**
     * syncid is the primary key that replace into relies on. Under SQLite's type rules a declared
     * type of string gives numeric affinity, so text that looks like a number, such as a tracktime
     * of 245000, is stored as a number. iscloud and isvideo have no declared type, which SQLite
     * accepts.
     */
    private static final String CREATEITUNESTRACKS = "create table manifestitunestracks " +
            // Basic Info
            "(" +
            "syncid string primary key, " +
            "album string, " +
            "albumartist string, " +
            "artist string, " +
            "artloc string, " +
            "composer string, " +
            "fileext string, " +
            "fileloc string, " +
            "filesize integer, " +
            "filetimeutc string, " +
            "genre string, " +
            "origfileloc string, " +
            "source string, " +
            "trackid string, " +
            "tracknumber string, " +
            "tracktime string, " +
            "tracktitle string, " +
            "tracktype string, " +
            // Primary Markers
            "iscloud, " +
            "isvideo, " +
            "isdrm string, " +
            "ispodcast string, " +
            "isaudiobook string, " +
            "iscompilation string, " +
            "isdisabled string, " +
            "bitrate integer, " +
            "samplerate integer, " +
            "persistentid string, " +
            "year integer, " +
            "syncstatus string" +
            ")";

    /**
     * Also drops manifestmusictracks if it exists, before it recreates manifestitunestracks.
     */
    private void createiTunesTracksTable() {
        RunStatements(DROPMUSICTRACKS, DROPITUNESTRACKS, CREATEITUNESTRACKS);
    }

    private static final String DROPPLAYLISTS = "drop table if exists manifestplaylists";
    private static final String DROPITUNESPLAYLISTS = "drop table if exists manifestitunesplaylists";
    /**
     * trackcount and playlistid are declared string, but getAlliTunesPlaylists reads playlistid
     * with getInt.
     */
    private static final String CREATEITUNESPLAYLISTS = "create table manifestitunesplaylists " +
            "(" +
            "syncid string primary key, " +
            "allitems string, " +
            "ismaster string, " +
            "isvisible string, " +
            "name string, " +
            "playlistid string, " +
            "playlistpersid string, " +
            "trackcount string, " +
            "distinguishedkind integer" +
            ")";

    private void createiTunesPlaylistsTable() {
        RunStatements(DROPPLAYLISTS, DROPITUNESPLAYLISTS, CREATEITUNESPLAYLISTS);
    }

    private static final String DROPPLAYLISTTRACKS = "drop table if exists manifestplaylisttracks";
    private static final String DROPITUNESPLAYLISTTRACKS = "drop table if exists manifestitunesplaylisttracks";
    /**
     * There is no key, so the same track and playlist pair can appear more than once.
     */
    private static final String CREATEITUNESPLAYLISTTRACKS = "create table manifestitunesplaylisttracks " +
            "(" +
            "trackid string, " +
            "playlistsyncid string" +
            ")";

    private void createiTunesPlaylistTracksTable() {
        RunStatements(DROPPLAYLISTTRACKS, DROPITUNESPLAYLISTTRACKS, CREATEITUNESPLAYLISTTRACKS);
    }


    private static final String DROPFOLDERTRACKS = "drop table if exists manifestfoldertracks";
    /**
     * Column order here is the positional order that ADDFOLDERTRACKSQL binds, with syncstatus
     * last.
     */
    private static final String CREATEFOLDERTRACKS = "create table manifestfoldertracks " +
            "(" +
            "syncid string primary key, " +
            "album string, " +
            "albumartist string, " +
            "artist string, " +
            "artloc string, " +
            "composer string, " +
            "fileext string, " +
            "fileloc string, " +
            "filesize integer, " +
            "filetimeutc string, " +
            "genre string, " +
            "tracknumber string, " +
            "tracktime string, " +
            "tracktitle string, " +
            "tracktype string, " +
            "isdrm string, " +
            "ispodcast string, " +
            "isaudiobook string, " +
            "iscompilation string, " +
            "bitrate integer, " +
            "samplerate integer, " +
            "syncstatus string" +
            ")";


    /**
     * Drops and recreates the table, discarding every folder track.
     */
    public void createFolderTracksTable() {
        RunStatements(DROPFOLDERTRACKS, CREATEFOLDERTRACKS);
    }

    private static final String DROPFOLDERART = "drop table if exists manifestfoldertracksart";
    /**
     * filetimeutc is declared long and is written and read with setLong and getLong.
     */
    private static final String CREATEFOLDERART = "create table manifestfoldertracksart " +
            "(folder string, " +
            "filename string, " +
            "height integer, " +
            "width integer, " +
            "filesize integer, " +
            "filetimeutc long)";

    public void createFolderTracksArtTable() {
        RunStatements(DROPFOLDERART, CREATEFOLDERART);
    }

    private static final String DROPFOLDERPLAYLISTS = "drop table if exists manifestfolderplaylists";
    /**
     * realpath is the column that deleteFolderPlaylistByLocationFromDB and the folder-prefix
     * delete match against.
     */
    private static final String CREATEFOLDERPLAYLISTS = "create table manifestfolderplaylists " +
            "(syncid string primary key, " +
            "name string, " +
            "realpath string, " +
            "trackcount integer)";


    private static final String DROPFOLDERPLAYLISTTRACKS = "drop table if exists manifestfolderplaylisttracks";
    private static final String CREATEFOLDERPLAYLISTTRACKS = "create table manifestfolderplaylisttracks " +
            "(trackid string, " +
            "playlistsyncid string" +
            ")";

    /**
     * Both drops run before both creates. If any statement fails, RunStatements stops there.
     */
    public void createFolderPlaylistsTables() {
        RunStatements(DROPFOLDERPLAYLISTS, DROPFOLDERPLAYLISTTRACKS, CREATEFOLDERPLAYLISTS, CREATEFOLDERPLAYLISTTRACKS);
    }
    // #endregion

    private PreparedStatement CheckPreparedStatement(PreparedStatement _prepStatement, String _sqlStatementString) throws SQLException {
        // Prepares the statement on first use and clears old parameters on later uses. If
        // clearParameters throws, as it does on a statement that has been closed, including one
        // closed with its connection, a new statement is prepared from the SQL. Errors are logged,
        // and the statement is returned as it stands, which is null when the first prepare failed.
        try {
            if (_prepStatement == null){
                _prepStatement = connection.prepareStatement(_sqlStatementString);
            }

            // A statement from a closed connection fails here, so it is rebuilt on the current
            // connection.
            try{
                _prepStatement.clearParameters();
            } catch (SQLException sqle) {
                logger.info("SQLM:PREPSTMT:REBUILD:" + _sqlStatementString);

                _prepStatement = connection.prepareStatement(_sqlStatementString);
            }
        } catch (SQLException e) {
            logger.error("SQLM:PREPSTMT:EX:" + Utilities.ExceptionLogger(e));
        }

        return _prepStatement;
    }

    /**
     * Runs each SQL text in order on one Statement. The first failure is logged with the failing
     * text, and the rest are skipped. Example: if the first drop in createiTunesTracksTable fails,
     * the create after it does not run. SQL errors are not passed to the caller.
     */
    private void RunStatements(String... _statements) {
        Statement statement = null;
        String currentStatement = "";

        try {
            statement = connection.createStatement();
            statement.setQueryTimeout(30);  // set timeout to 30 sec.

            // executeUpdate also accepts DDL such as drop and create, which return 0.
            for (String stmnt : _statements) {
                currentStatement = stmnt;
                statement.executeUpdate(stmnt);
            }

            statement.close();
            statement = null;
        } catch (SQLException e) {
            logger.error("SQLM:RS:" + currentStatement + ":" + Utilities.ExceptionLogger(e));
        } finally {
            try {
                if (statement != null) {
                    statement.close();
                }
            } catch (SQLException e) {
                logger.error("SQLM:RS:CLOSE:" + Utilities.ExceptionLogger(e));
            }
        }
    }

    /**
     * Runs a statement whose only parameters are the linked server's supported formats, bound in
     * the order getSupportedFormatsAsSQLString gave them; without a linked synchronizer it has
     * none. Like RunStatementForResult, a failure is logged and gives null.
     */
    private ResultSet RunFormatsStatementForResult(PreparedStatement _statement) {
        try {
            if (synchronizer != null) {
                // JDBC parameters are numbered from 1, so the first supported format binds to
                // placeholder 1.
                int _i = 1;
                for (String _format : synchronizer.getServer().getSupportedFormats()) {
                    _statement.setString(_i++, _format);
                }
            }
            return _statement.executeQuery();
        } catch (SQLException e) {
            logger.error("SQLM:RFSFR:" + Utilities.ExceptionLogger(e));
            return null;
        }
    }

    /**
     * Executes the query on the given Statement, or on a new one when it is null. On SQLException,
     * it logs the SQL text and returns null.
     */
    private ResultSet RunStatementForResult(Statement _prebuilt, String _statement) {
        ResultSet rs = null;

        try {
            if (_prebuilt == null) {
                _prebuilt = connection.createStatement();
            }

            rs = _prebuilt.executeQuery(_statement);
        } catch (SQLException e) {
            logger.error("SQLM:RSFR:" + _statement + ":" + Utilities.ExceptionLogger(e));
        }

        return rs;
    }
}
