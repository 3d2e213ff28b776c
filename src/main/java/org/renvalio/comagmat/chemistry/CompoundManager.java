package org.renvalio.comagmat.chemistry;

import java.util.Map;
import java.util.function.Supplier;

/**
 * The phases that projections and imported columns name: LQ, the melt, and OL, olivine.
 */
public class CompoundManager {

    /**
     * These are suppliers, so each get() builds a fresh compound and no two environments share
     * values.
     */
    private static final Map<String, Supplier<Compound>> COMPOUNDS = Map.of(
            "LQ", () -> new Compound("LQ"),
            "OL", () -> new Mineral("OL")
                    .addEndmember("Fo", new String[]{"MgO", "SiO2"}, new int[]{2, 1})
                    .addEndmember("Fa", new String[]{"FeO", "SiO2"}, new int[]{2, 1})
    );

    public static boolean contains(String name) {
        return COMPOUNDS.containsKey(name);
    }

    /** A new, empty compound of that kind. */
    public static Compound get(String name) {
        // A name not listed here throws NullPointerException, so callers check contains() first.
        return COMPOUNDS.get(name).get();
    }
}
