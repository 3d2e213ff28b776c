package org.renvalio.comagmat.storage.model;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.renvalio.comagmat.chemistry.Compound;
import org.renvalio.comagmat.chemistry.CompoundManager;
import org.renvalio.comagmat.chemistry.Environment;
import org.renvalio.comagmat.chemistry.MoleculeManager;

/**
 * One experiment: its conditions, temperature in °C and pressure in kbar, and the compositions
 * of its phases.
 */
@DatabaseTable(tableName = "experiment")
public class Experiment {

    /**
     * "LQ.SiO2(wt%)" gives phase LQ, molecule SiO2 and kind wt%.
     */
    private static final Pattern PHASE_COLUMN = Pattern.compile("(\\w+)\\.(\\w+)\\((wt%|sd)\\)");
    /**
     * "NNO+1" gives NNO and "+1", and "IW-0.5" gives IW and "-0.5". Lowercase names do not match.
     */
    private static final Pattern BUFFER = Pattern.compile("([A-Z]+)([+-][0-9.]+)?");

    // log fO2 = A/T + B + C (P - 1)/T, T in K and P in bar (Frost 1991)
    private static final Map<String, double[]> BUFFERS = Map.of(
            "QFM", new double[]{-25096.3, 8.735, 0.110},
            "NNO", new double[]{-24930, 9.36, 0.046},
            "IW", new double[]{-27489, 6.702, 0.055}
    );

    @DatabaseField(id = true)
    public String id = UUID.randomUUID().toString();

    @DatabaseField
    private String reference;

    @DatabaseField
    private String sample;

    @DatabaseField
    public Double temperature;

    @DatabaseField
    public Double pressure;

    @DatabaseField
    public Double logfO2;

    @DatabaseField
    public String buffer;

    /**
     * phases must be non-null before fromVariable stores a phase value or toString runs.
     */
    @ForeignCollectionField(eager = true)
    public ForeignCollection<Composition> phases;

    public Experiment() {
    }

    /** Stores the experiment and one composition per phase of the environment. */
    public Experiment(Environment environment, Dao<Experiment, String> daoExperiment,
                      Dao<Composition, String> daoComposition) throws SQLException {
        reference = environment.getReferenceID();
        sample = environment.getSample();
        temperature = environment.getTemperatureC();
        pressure = environment.getPressure();
        logfO2 = environment.logfO2();
        // The experiment row is created first so that each composition's foreign key points to a
        // stored row.
        daoExperiment.create(this);

        for (Compound compound : environment.getAssemblage().getCompounds()) {
            Composition composition = new Composition(this, compound.getName());
            // Only wt is filled, so every _sd column is stored as NULL.
            MoleculeManager.names().forEach(molecule -> composition.wt.put(molecule, compound.WT(molecule)));
            composition.update(daoComposition);
        }
    }

    /**
     * Takes one column of an imported row, under the names that OutputFormatter writes, and
     * returns false for a column it does not know. A phase's first column with a value adds its
     * composition to phases.
     */
    public boolean fromVariable(String key, String text, Double number) {
        // Keys are matched exactly and case-sensitively; "T,C" holds a comma, so a CSV header must
        // quote it.
        switch (key) {
            case "Sample":
                sample = text;
                return true;
            case "Reference":
                reference = text;
                return true;
            case "T,C":
                temperature = number;
                return true;
            case "P,kb":
                pressure = number;
                return true;
            case "logfO2":
                logfO2 = number;
                return true;
            case "Buffer":
                // text must be non-null here.
                buffer = text.trim();
                return true;
        }

        Matcher column = PHASE_COLUMN.matcher(key);
        // An unknown phase or molecule is treated like any unknown column.
        if (!column.matches() || !CompoundManager.contains(column.group(1))
                || !MoleculeManager.names().contains(column.group(2))) return false;
        // A known column with no value is accepted without creating that phase, so an empty OL
        // column adds no OL composition.
        if (number == null) return true;

        // wt and sd columns of the same phase share one composition.
        Composition composition = phases.stream()
                .filter(phase -> phase.phase.equals(column.group(1)))
                .findFirst()
                .orElse(null);
        if (composition == null) {
            composition = new Composition(this, column.group(1));
            phases.add(composition);
        }
        (column.group(3).equals("sd") ? composition.sd : composition.wt).put(column.group(2), number);
        return true;
    }

    /**
     * With an oxygen buffer such as QFM, NNO+1 or IW-0.5, logfO2 becomes the buffer's value at
     * this temperature and pressure plus the offset; without one it stays as read. A missing
     * pressure counts as 1 bar.
     */
    public void update_logfO2() {
        // Without a buffer, the logfO2 read from the file is kept.
        if (buffer == null || buffer.isEmpty()) return;

        Matcher matcher = BUFFER.matcher(buffer);
        // An unknown buffer name or a missing temperature throws instead of leaving the read value
        // in place.
        if (!matcher.matches() || !BUFFERS.containsKey(matcher.group(1)) || temperature == null) {
            throw new RuntimeException("unknown oxygen fugacity of buffer '" + buffer + "' for sample '" + sample + "'");
        }

        double[] coefficients = BUFFERS.get(matcher.group(1));
        double kelvin = temperature + 273.15;
        // 1 kbar gives 1000 bar; a missing pressure gives 1 bar, which removes the pressure term.
        double bar = pressure == null ? 1 : pressure * 1000;
        // QFM+1 at 1200 °C and 1 kbar: -17.0358 + 8.735 + 0.0746 + 1 ≈ -7.226.
        logfO2 = coefficients[0] / kelvin + coefficients[1] + coefficients[2] * (bar - 1) / kelvin
                + (matcher.group(2) == null ? 0 : Double.parseDouble(matcher.group(2)));
    }

    public String getSample() {
        return sample;
    }

    public void setSample(String sample) {
        this.sample = sample;
    }

    public String getReference() {
        return reference;
    }

    public void setReference(String reference) {
        this.reference = reference;
    }

    public void dump(Logger logger) {
        logger.fine(toString());
    }

    @Override
    public String toString() {
        // phases must be non-null here.
        return reference + "\t" + sample + "\tT,C=" + temperature + "\tP,kb=" + pressure
                + "\tlogfO2=" + logfO2 + "\tphases=" + new ArrayList<>(phases);
    }
}
