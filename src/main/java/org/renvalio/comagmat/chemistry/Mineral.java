package org.renvalio.comagmat.chemistry;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A solid solution of endmembers, each given by its formula in oxides.
 */
public class Mineral extends Compound {

    /**
     * Endmembers keep the order they were added in, which is the order of the "#" items in
     * defaultProjection.
     */
    private final Map<String, Endmember> endmembers = new LinkedHashMap<>();

    public Mineral(String name) {
        super(name);
    }

    /**
     * The first oxide of the formula is the one that sets this endmember apart from the others,
     * such as MgO for forsterite (2 MgO + SiO2).
     */
    public Mineral addEndmember(String name, String[] oxides, int[] coefficients) {
        // Adding a name again replaces its formula but keeps its position.
        endmembers.put(name, new Endmember(oxides, coefficients));
        return this;
    }

    public Endmember getEndmember(String name) {
        return endmembers.get(name);
    }

    /** The endmembers as "#Fo"-style items, then the molecules. */
    @Override
    public List<String> defaultProjection() {
        List<String> items = new ArrayList<>();
        endmembers.keySet().forEach(name -> items.add("#" + name));
        items.addAll(super.defaultProjection());
        return items;
    }

    /**
     * The class is not static, so each endmember reads the wt% of the mineral that holds it.
     */
    public class Endmember {

        private final String[] oxides;
        private final int[] coefficients;

        private Endmember(String[] oxides, int[] coefficients) {
            this.oxides = oxides;
            this.coefficients = coefficients;
        }

        private double moles() {
            // Moles of the first oxide per formula unit. Olivine with MgO 45 gives 45 / 40.304 / 2
            // = 0.5583.
            return WT(oxides[0]) / MoleculeManager.molarMass(oxides[0]) / coefficients[0];
        }

        /** The molar share of this endmember in the mineral, such as Mg/(Mg+Fe) for Fo. */
        public double getQuantityMolarity() {
            // With FeO 15 (0.1044), Fo is 0.5583 / 0.6627 = 0.8425. A mineral with no values gives
            // 0.
            double total = endmembers.values().stream().mapToDouble(Endmember::moles).sum();
            return total == 0 ? 0 : moles() / total;
        }

        /** The product of the melt's mole fractions of the formula's oxides, each to its coefficient. */
        public double calculateActivity(Compound melt) {
            // Fo against the test melt: 0.203² × 0.682 ≈ 0.0282. If any oxide of the formula is
            // missing from the melt, the result is 0.
            double activity = 1;
            for (int i = 0; i < oxides.length; i++) {
                activity *= Math.pow(melt.MC(oxides[i]), coefficients[i]);
            }
            return activity;
        }
    }
}
