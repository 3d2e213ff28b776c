package org.renvalio.comagmat.storage;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.db.SqliteDatabaseType;
import com.j256.ormlite.jdbc.JdbcConnectionSource;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.support.DatabaseConnection;
import com.j256.ormlite.table.TableUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.sql.SQLException;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.beanio.BeanReader;
import org.renvalio.comagmat.chemistry.MoleculeManager;
import org.renvalio.comagmat.io.EnvironmentFileReader;
import org.renvalio.comagmat.io.EnvironmentFixedFormat;
import org.renvalio.comagmat.io.NumberParser;
import org.renvalio.comagmat.io.SpreadsheetUtils;
import org.renvalio.comagmat.storage.model.Composition;
import org.renvalio.comagmat.storage.model.Experiment;

public class DatabaseManager {

    /**
     * Opened by the constructor and released by close. The DAOs and every import transaction go
     * through this connection source.
     */
    protected ConnectionSource mConnectionSource;
    /**
     * DAO for the Experiment table. It is used to insert, update, delete and query the imported
     * rows.
     */
    protected Dao<Experiment, String> daoEnvironment;
    protected Dao<Composition, String> daoComposition;


    /**
     * A failure to create either table is printed and swallowed, so the remaining steps still run.
     */
    public void create(ConnectionSource connectionSource) throws SQLException {

        try {
            Logger.getGlobal().fine("create experiments table");
            TableUtils.createTableIfNotExists(connectionSource, Experiment.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        try {
            Logger.getGlobal().fine("create compositions table");
            TableUtils.createTableIfNotExists(connectionSource, Composition.class);
        } catch (SQLException e) {
            e.printStackTrace();
        }

        if (connectionSource.getDatabaseType() instanceof SqliteDatabaseType) {
            daoEnvironment.executeRawNoArgs("PRAGMA synchronous = OFF;");
            daoEnvironment.executeRawNoArgs("PRAGMA temp_store = MEMORY;");
            daoEnvironment.executeRawNoArgs("PRAGMA locking_mode = EXCLUSIVE;");
        }

        TransactionManager.callInTransaction(
                connectionSource,
                () -> {
                    // Adds a "<name>_wt" REAL column and a "<name>_sd" REAL column for each
                    // molecule name. A failing ALTER, for example when the column already exists
                    // on a second run, is ignored, so create can be repeated. Both statements
                    // share one try block, so if the _wt column fails, the _sd column is skipped
                    // for that name.
                    for (String moleculeName : MoleculeManager.names()) {
                        try {
                            connectionSource
                                    .getReadWriteConnection("")
                                    .executeStatement("ALTER TABLE `composition` ADD COLUMN " + moleculeName + "_wt REAL", DatabaseConnection.DEFAULT_RESULT_FLAGS);
                            connectionSource
                                    .getReadWriteConnection("")
                                    .executeStatement("ALTER TABLE `composition` ADD COLUMN " + moleculeName + "_sd REAL", DatabaseConnection.DEFAULT_RESULT_FLAGS);
                        } catch (SQLException ignored) {
                        }
                    }
                    return null;
                }
        );
    }

    /**
     * Deletes all rows from both tables, compositions first, and keeps the table definitions.
     */
    public static void clear(ConnectionSource connectionSource) throws SQLException {
        TableUtils.clearTable(connectionSource, Composition.class);
        TableUtils.clearTable(connectionSource, Experiment.class);
    }

    /**
     * A path starting with "jdbc:" is used unchanged. A "file:" path only gets the "jdbc:sqlite:"
     * prefix. A plain path such as data/exp.db is created on disk if it is missing and becomes
     * jdbc:sqlite:data/exp.db. The SQLite driver class is loaded only in the two non-jdbc cases.
     */
    public DatabaseManager(String databasePath) throws SQLException, ClassNotFoundException, IOException {

        String databaseUrl = databasePath;
        if (!databasePath.startsWith("jdbc:")) {
            if (!databasePath.startsWith("file:")) {
                File databaseFile = new File(databasePath);
                // If the file is missing and cannot be created, construction stops with an
                // IOException that has an empty message.
                if (!(databaseFile.exists()) && !databaseFile.createNewFile())
                    throw new IOException("");
            }
            databaseUrl = "jdbc:sqlite:" + databasePath;
            Class.forName("org.sqlite.JDBC");
        }

        Logger.getGlobal().info("open database connection - " + databaseUrl);
        mConnectionSource = new JdbcConnectionSource(databaseUrl);

        // Both DAOs are built before create is called below, because create uses daoEnvironment.
        daoEnvironment = DaoManager.createDao(mConnectionSource, Experiment.class);
        daoComposition = DaoManager.createDao(mConnectionSource, Composition.class);

        create(mConnectionSource);
    }

    public void create() throws SQLException {
        create(mConnectionSource);
    }

    public void clear() throws SQLException {
        clear(mConnectionSource);
    }

    public void close() throws SQLException {
        mConnectionSource.closeQuietly();
    }

    /**
     * Chooses the import format from the lowercased file extension, so ".CSV" and ".csv" are
     * handled the same way. Only URLs with the "file" protocol are imported. A "gapps" URL and
     * every other protocol, http included, return without doing anything.
     */
    public void load(URL fileUrl) throws SQLException, IOException, InvalidFormatException, URISyntaxException {
        // The URL-decoded path, in which %20 becomes a space, is used only in log messages. The
        // file itself is opened through the URI.
        String filePath = URLDecoder.decode(fileUrl.getFile(), "UTF-8");
        Logger.getGlobal().info("import to database from " + fileUrl);

        if (fileUrl.getProtocol().equals(DatabaseManager.FILE_PREFIX)) {

            String extension = FilenameUtils.getExtension(new File(fileUrl.toURI()).getAbsolutePath()).toLowerCase();

            switch (extension) {

                case "txt":
                case "csv":
                case "tsv":
                    Logger.getGlobal().info("import as comma-separated format - " + filePath);

                    // Only the first line is read here, to choose the delimiter. An empty file
                    // gives a null header, and then all three candidate counts are zero.
                    BufferedReader br = new BufferedReader(new FileReader(new File(fileUrl.toURI())));
                    String headers = br.readLine();
                    br.close();

                    // pick the candidate delimiter that occurs most often in the header line
                    final char delimiter = Stream.of(',', ';', '\t')
                            .collect(Collectors.toMap(
                                    val -> val,
                                    val -> StringUtils.countMatches(headers, val)))
                            .entrySet().stream()
                            .max(Map.Entry.comparingByValue())
                            .get().getKey();

                    // The file is reopened from the start, so the line read above is parsed again
                    // as the header record. For a header such as sample;T;P, the semicolon count
                    // of 2 beats 0 for comma and for tab, so fields are split on ';'.
                    try (Reader in = new FileReader(new File(fileUrl.toURI()))) {
                        Iterable<CSVRecord> records = CSVFormat.RFC4180
                                .withFirstRecordAsHeader()
                                .withIgnoreEmptyLines()
                                .withDelimiter(delimiter)
                                .parse(in);

                        // All records of the file are imported in one transaction, so an exception
                        // from any record rolls back the whole file.
                        TransactionManager.callInTransaction(
                                mConnectionSource,
                                () -> {

                                    for (CSVRecord record : records) {
                                        // The placeholder row already has an id before any field
                                        // is read. verify relies on that id to exclude the row
                                        // itself from the duplicate check.
                                        Experiment experiment = initExperiment();

                                        record.toMap().forEach((key, stringValue) -> {
                                            // Header names are trimmed; values are passed to
                                            // fromVariable untrimmed, together with the number
                                            // parsed from them.
                                            key = key.trim();
                                            Double doubleValue = NumberParser.parse(stringValue);

                                            // fromVariable returns true when it recognised the
                                            // key. A column it does not recognise is only logged,
                                            // and the row is still imported.
                                            if (experiment.fromVariable(key, stringValue, doubleValue)) {
                                                return;
                                            }

                                            Logger.getGlobal().warning("unknown field '" + key + "' = '" + stringValue + "' at " + filePath);
                                        });

                                        // A row without a sample name is named after the parser's
                                        // record number, so each unnamed row in a file gets a
                                        // distinct name.
                                        if (experiment.getSample().isEmpty()) experiment.setSample("#" + record.getRecordNumber());

                                        if (!verify(experiment)) continue;
                                        experiment.dump(Logger.getGlobal());
                                    }
                                    return null;
                                }
                        );
                    }

                    break;

                case "dat":
                    Logger.getGlobal().info("import as fixed format - " + filePath);

                    // Fixed-format records skip the placeholder and verify steps. Each record is
                    // converted to an environment and passed with both DAOs to the Experiment
                    // constructor, and the created object is not kept here.
                    BeanReader beanReader = EnvironmentFileReader.createFixedFormatReader(new FileInputStream(new File(fileUrl.toURI())));

                    EnvironmentFixedFormat fixedAssemblage;
                    try {
                        while ((fixedAssemblage = (EnvironmentFixedFormat) beanReader.read()) != null) {
                            new Experiment(
                                    fixedAssemblage.asEnvironment(),
                                    daoEnvironment, daoComposition
                            );
                        }
                    } finally {
                        beanReader.close();
                    }
                    break;

                case "xls":
                case "xlsx":
                    Logger.getGlobal().info("import as spreadsheet - " + new File(fileUrl.toURI()));

                    // The workbook is opened read-only, with no password.
                    try (Workbook workbook = WorkbookFactory.create(new File(fileUrl.toURI()), null, true)) {
                        FormulaEvaluator evaluator = workbook.getCreationHelper().createFormulaEvaluator();
                        DataFormatter dataFormatter = new DataFormatter();

                        for (Iterator<Sheet> sheetIterator = workbook.sheetIterator(); sheetIterator.hasNext(); ) {
                            Sheet sheet = sheetIterator.next();

                            Logger.getGlobal().info("import sheet #" + sheet.getSheetName());

                            // The first physical row of each sheet is the header. A sheet without
                            // one is skipped.
                            Row headerRow = sheet.getRow(sheet.getFirstRowNum());
                            if (headerRow == null) continue;
                            // Header cells are forced to string type so that numeric headers
                            // become text keys. The loop stops at the first gap in the header row.
                            for (int col = headerRow.getFirstCellNum(); col < headerRow.getLastCellNum(); col++) {
                                if (headerRow.getCell(col) == null) {
                                    break;
                                }
                                headerRow.getCell(col).setCellType(CellType.STRING);
                            }

                            TransactionManager.callInTransaction(
                                    mConnectionSource,
                                    () -> {
                                        // getLastRowNum is the index of the last row, not a count,
                                        // so the bound adds 1. Row indices start just after the
                                        // header row.
                                        for (int row = sheet.getFirstRowNum() + 1; row < sheet.getLastRowNum() + 1; row++) {
                                            Row sourceRow = sheet.getRow(row);

                                            if (SpreadsheetUtils.isEmptyRow(sourceRow)) continue;

                                            Experiment experiment = initExperiment();

                                            // Column indices are shared with the header row. A
                                            // header cell missing at that index formats to an
                                            // empty key, and the value is skipped.
                                            for (int col = sourceRow.getFirstCellNum(); col < sourceRow.getLastCellNum(); col++) {
                                                Cell cell = sourceRow.getCell(col);
                                                if (cell == null) continue;

                                                String key = dataFormatter.formatCellValue(
                                                        headerRow.getCell(col), evaluator
                                                ).trim();
                                                if (key.trim().isEmpty()) continue;

                                                String stringValue = dataFormatter.formatCellValue(cell, evaluator);
                                                // Numeric cells keep their raw double. Text and
                                                // formula cells are parsed from their formatted,
                                                // evaluated text instead.
                                                Double doubleValue = cell.getCellTypeEnum() == CellType.NUMERIC ?
                                                        cell.getNumericCellValue() : null;
                                                if (doubleValue == null) {
                                                    doubleValue = NumberParser.parse(stringValue);
                                                }

                                                if (experiment.fromVariable(key, stringValue, doubleValue)) {
                                                    continue;
                                                }

                                                Logger.getGlobal().warning("unknown field '" + key + "' = '" + stringValue + "' at " +
                                                        new File(fileUrl.toURI()) + "#" + sheet.getSheetName());
                                            }

                                            // Missing references default to the sheet name.
                                            // Missing samples default to "#<sheet>-<row index>",
                                            // so row 5 of a sheet named Data becomes "#Data-5".
                                            if (experiment.getReference().isEmpty())
                                                experiment.setReference(sheet.getSheetName());
                                            if (experiment.getSample().isEmpty())
                                                experiment.setSample("#" + sheet.getSheetName() + "-" + row);

                                            if (!verify(experiment)) continue;
                                            experiment.dump(Logger.getGlobal());
                                        }
                                        return null;
                                    }
                            );
                        }
                    }
                    break;

                default:
                    // Any other extension stops the import. The exception message is the extension
                    // itself.
                    throw new InvalidFormatException(extension);
            }
        } else if (fileUrl.getProtocol().equals(DatabaseManager.GAPPS_PREFIX)) {
        }
    }

    /**
     * Exposes the Experiment DAO opened by the constructor.
     */
    public Dao<Experiment, String> environmentDao() {
        return daoEnvironment;
    }

    public Dao<Composition, String> compositionDao() {
        return daoComposition;
    }

    private Experiment initExperiment() throws SQLException {
        // store with unique placeholder values first, then reset them for filling from the source
        Experiment experiment = new Experiment();
        // The reference and sample are cleared after the insert so that the isEmpty checks in load
        // can tell whether the source supplied them. The empty phases collection lets verify count
        // phases on rows that define none.
        experiment.setReference("temporary records");
        experiment.setSample(String.valueOf((new Date()).getTime()));
        daoEnvironment.create(experiment);
        experiment.setReference("");
        experiment.setSample("");
        experiment.phases = daoEnvironment.getEmptyForeignCollection("phases");
        return experiment;
    }

    /**
     * Returns true only when the row was kept and saved. Rows whose fugacity cannot be derived,
     * duplicate rows and empty rows are deleted.
     */
    private boolean verify(Experiment experiment) throws SQLException {

        try {
            // update_logfO2 throws a RuntimeException when the fugacity cannot be derived. The
            // placeholder row is then deleted so that it does not remain in the table.
            experiment.update_logfO2();
        } catch (RuntimeException unknownFugacity) {
            Logger.getGlobal().log(Level.SEVERE, unknownFugacity.getMessage());
            daoEnvironment.delete(experiment);
            return false;
        }

        // A duplicate is another row with the same reference and sample but a different id. The
        // row stored first is kept, so in a second row with sample A under the same reference, the
        // later row is deleted. SelectArg passes the values as bound arguments rather than pasting
        // them into the SQL.
        Experiment duplicateExperiment = daoEnvironment.queryBuilder().where()
                .eq("reference", new SelectArg(experiment.getReference())).and()
                .eq("sample", new SelectArg(experiment.getSample())).and()
                .ne("id", experiment.id)
                .queryForFirst();
        if (duplicateExperiment != null) {
            daoEnvironment.delete(experiment);
            return false; // Ignore double
        }

        // A row counts as empty only when all four are missing: no phases, no pressure, no
        // temperature and no logfO2.
        if (experiment.phases.size() == 0 &&
                experiment.pressure == null &&
                experiment.temperature == null &&
                experiment.logfO2 == null) {
            daoEnvironment.delete(experiment);
            return false; // Ignore empty
        }

        // Writes the filled fields over the placeholder row, then has each phase composition save
        // itself through the composition DAO.
        daoEnvironment.update(experiment);
        for (Composition composition : experiment.phases) {
            composition.update(daoComposition);
        }


        return true;
    }

    /**
     * These values are compared with URL.getProtocol, which has no colon, so file:/data/x.csv
     * yields "file".
     */
    private static final String FILE_PREFIX = "file";
    private static final String HTTP_PREFIX = "http";
    private static final String GAPPS_PREFIX = "gapps";
}
