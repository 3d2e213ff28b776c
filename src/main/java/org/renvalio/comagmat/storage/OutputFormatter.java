/*
 * Builds tab-separated result tables, one row per environment. The constructor turns a
 * comma-separated projection into column names grouped by compound. Calls to format fill one row's
 * values, and output emits that row and clears it, so format must come before each output call.
 * Columns appear in the order their keys were first put in, and the header comes only from the
 * first row's keys, so later rows line up only if they produce the same keys in the same order.
 */
package org.renvalio.comagmat.storage;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.renvalio.comagmat.Formatter;
import org.renvalio.comagmat.chemistry.Compound;
import org.renvalio.comagmat.chemistry.CompoundManager;
import org.renvalio.comagmat.chemistry.Environment;
import org.renvalio.comagmat.chemistry.Mineral;

public class OutputFormatter {

    private Map<String, List<String>> mNames;
    private Map<String, String> mValues;
    private Map<String, String> mValuesAppend;
    /**
     * Shared by both output methods, so the header is written once per formatter, whichever method
     * is used.
     */
    private boolean isFirst = true;

    public OutputFormatter() {
        initNames("LQ");
        initValues();
    }

    public OutputFormatter(String projection) {
        initNames(projection);
        initValues();
    }

    /**
     * A bare compound name such as LQ expands its default projection. Components starting with "#"
     * are kept as they are, and any other component, such as SiO2, becomes two columns: SiO2(wt%)
     * and SiO2(MC). A dotted item such as OL.#Fo adds just "#Fo" under OL. Only the part after the
     * first dot is used. Names that CompoundManager does not know are dropped.
     */
    private void initNames(String projection) {

        mNames = new LinkedHashMap<>();

        for (String item : projection.split(",")) {
            if (!item.contains(".")) {
                if (CompoundManager.contains(item)) {
                    if (!mNames.containsKey(item)) mNames.put(item, new ArrayList<>());
                    CompoundManager.get(item).defaultProjection().forEach(
                            component -> {
                                if (component.startsWith("#"))
                                    mNames.get(item).add(component);
                                else {
                                    mNames.get(item).add(component + "(wt%)");
                                    mNames.get(item).add(component + "(MC)");
                                }
                            });
                }
            } else {
                String[] itemRaw = item.split("\\.");
                if (CompoundManager.contains(itemRaw[0])) {
                    if (!mNames.containsKey(itemRaw[0])) mNames.put(itemRaw[0], new ArrayList<>());
                    mNames.get(itemRaw[0]).add(itemRaw[1]);
                }
            }
        }
    }

    private void initValues() {
        mValues = new LinkedHashMap<>();
        mValuesAppend = new LinkedHashMap<>();
    }

    public void format(String key, String value) {
        mValues.put(key, value);
    }

    public void format(Environment environment) {

        mValues.put("T,C", Formatter.getTemperatureFormatter().format(environment.getTemperatureC()));
        mValues.put("P,kb", Formatter.getPressureFormatter().format(environment.getPressure() ));
        mValues.put("logfO2", Formatter.getLogfO2Formatter().format(environment.logfO2()));

        for (Map.Entry<String, List<String>> name : mNames.entrySet()) {

            // Keys are "<compound>.<item>", for example LQ.SiO2(wt%). They follow the temperature,
            // pressure and logfO2 columns.
            Compound compound = environment.getAssemblage().getCompound(name.getKey());

            for (String item : name.getValue()) {
                // "#" items name a mineral endmember, so the compound is cast to Mineral. "#Fo(a)"
                // gives the activity of endmember Fo against the melt, and "#Fo" gives its
                // molarity.
                if (item.startsWith("#")) {
                    if (item.endsWith("(a)")) {
                        mValues.put(
                                name.getKey() + "." + item,
                                Formatter.getActivityFormatter()
                                        .format(((Mineral)compound).getEndmember(item.substring(1).replace("(a)", "")).calculateActivity(environment.getMelt()))
                        );
                    }
                    else {
                    mValues.put(
                            name.getKey() + "." + item,
                            Formatter.getActivityFormatter()
                                    .format(((Mineral) compound).getEndmember(item.substring(1)).getQuantityMolarity())
                    );
                    }
                } else if (item.endsWith("(wt%)")) {
                    // The suffix is stripped to find the component, so SiO2(wt%) looks up the
                    // weight percent of SiO2. Items with neither "#" nor a known suffix add no
                    // column.
                    mValues.put(
                            name.getKey() + "." + item,
                            Formatter.getCompositionFormatter()
                                    .format(compound.WT(item.replace("(wt%)", "")))
                    );
                } else if (item.endsWith("(MC)")) {
                    mValues.put(name.getKey() + "." + item,
                            Formatter.getCompositionFormatter()
                                    .format(compound.MC(item.replace("(MC)", "")))
                    );
                }
            }
        }

        // Sample and Reference are kept apart and merged into the row only at output time. This
        // makes them the last columns, even after values added later through format(key, value).
        mValuesAppend.put("Sample", environment.getSample());
        mValuesAppend.put("Reference", environment.getReferenceID());
    }

    public void output(PrintWriter out) {
        // Both maps are cleared after each row, so nothing carries over into the next row.
        mValues.putAll(mValuesAppend);

        if (isFirst) {
            out.println(StringUtils.join(mValues.keySet(), '\t'));
            isFirst = false;
        }

        out.println(StringUtils.join(mValues.values(), '\t'));
        out.flush();

        mValues.clear();
        mValuesAppend.clear();
    }

    /**
     * Same row handling as the PrintWriter variant. The header is added as the first list and each
     * row as a new list, both copied from the map.
     */
    public void output(List<List<String>> out) {
        mValues.putAll(mValuesAppend);

        if (isFirst) {
            out.add(new ArrayList<>(mValues.keySet()));
            isFirst = false;
        }

        out.add(new ArrayList<>(mValues.values()));

        mValues.clear();
        mValuesAppend.clear();
    }
}
