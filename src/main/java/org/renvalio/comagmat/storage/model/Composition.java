/*
 * Maps the composition of one phase of an experiment to a row of the composition table through
 * ORMLite. The wt and sd values per molecule are kept in plain maps outside the mapped fields.
 * update() saves the mapped fields first and then writes both maps in one raw UPDATE keyed by id,
 * so the row has to exist before its value columns can be set.
 */
package org.renvalio.comagmat.storage.model;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.renvalio.comagmat.chemistry.MoleculeManager;

/**
 * The composition of one phase of an experiment. Its wt% and standard deviation per molecule are
 * kept in the <molecule>_wt and <molecule>_sd columns that DatabaseManager.create() adds.
 */
@DatabaseTable(tableName = "composition")
public class Composition {

    @DatabaseField(id = true)
    public String id = UUID.randomUUID().toString();

    @DatabaseField(foreign = true)
    public Experiment experiment;

    @DatabaseField
    public String phase;

    /**
     * These maps are not database fields; they reach the table only through update().
     */
    public final Map<String, Double> wt = new HashMap<>();
    public final Map<String, Double> sd = new HashMap<>();

    /**
     * A no-argument constructor, which ORMLite uses to build instances when it reads rows.
     */
    Composition() {
    }

    public Composition(Experiment experiment, String phase) {
        this.experiment = experiment;
        this.phase = phase;
    }

    /** Saves the row, then its value columns. */
    public void update(Dao<Composition, String> dao) throws SQLException {
        dao.createOrUpdate(this);

        List<String> columns = new ArrayList<>();
        List<String> values = new ArrayList<>();
        for (String molecule : MoleculeManager.names()) {
            columns.add(molecule + "_wt = ?");
            // A molecule missing from a map is passed as null and stored as NULL, not as 0.
            values.add(Objects.toString(wt.get(molecule), null));
            columns.add(molecule + "_sd = ?");
            values.add(Objects.toString(sd.get(molecule), null));
        }
        // The id goes last to match the WHERE placeholder: with 13 molecules there are 26 SET
        // parameters, then the id as the 27th.
        values.add(id);
        dao.updateRaw("UPDATE `composition` SET " + String.join(", ", columns) + " WHERE `id` = ?",
                values.toArray(new String[0]));
    }

    @Override
    public String toString() {
        // Experiment.toString lists its phases through this, so only the phase name appears there.
        return phase;
    }
}
