/*
 * Keeps the molar mass of each oxide in insertion order. That order fixes the order of melt values
 * in fixed-format records and of the per-molecule columns written by Composition.
 */
package org.renvalio.comagmat.chemistry;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The oxide components of melts and minerals, in their fixed order, with their molar masses.
 */
public class MoleculeManager {

    /**
     * A LinkedHashMap, so names() iterates in the order of the puts below.
     */
    private static final Map<String, Double> MOLAR_MASS = new LinkedHashMap<>();

    static {
        MOLAR_MASS.put("SiO2", 60.084);
        MOLAR_MASS.put("TiO2", 79.866);
        MOLAR_MASS.put("Al2O3", 101.961);
        MOLAR_MASS.put("Fe2O3", 159.688);
        MOLAR_MASS.put("FeO", 71.844);
        MOLAR_MASS.put("MnO", 70.937);
        MOLAR_MASS.put("MgO", 40.304);
        MOLAR_MASS.put("CaO", 56.077);
        MOLAR_MASS.put("Na2O", 61.979);
        MOLAR_MASS.put("K2O", 94.196);
        MOLAR_MASS.put("P2O5", 141.943);
        MOLAR_MASS.put("Cr2O3", 151.990);
        MOLAR_MASS.put("H2O", 18.015);
    }

    public static Set<String> names() {
        return MOLAR_MASS.keySet();
    }

    /** g/mol */
    public static double molarMass(String name) {
        // The map value is unboxed here, so a name that is not listed throws a
        // NullPointerException.
        return MOLAR_MASS.get(name);
    }
}
