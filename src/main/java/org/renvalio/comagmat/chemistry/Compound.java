package org.renvalio.comagmat.chemistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A named phase, such as the melt, holding a wt% per molecule. Molecules without a value count
 * as 0.
 */
public class Compound {

    private final String name;
    private final Map<String, Double> wt = new HashMap<>();

    public Compound(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setWT(String molecule, double value) {
        wt.put(molecule, value);
    }

    public double WT(String molecule) {
        // A molecule never set counts as 0.
        return wt.getOrDefault(molecule, 0.0);
    }

    /**
     * The mole fraction of the molecule among all the molecules of this compound, or 0 for an
     * empty compound.
     */
    public double MC(String molecule) {
        // Only MoleculeManager's molecules count, so a value set under any other name is left out
        // of the total.
        double total = MoleculeManager.names().stream()
                .mapToDouble(name -> WT(name) / MoleculeManager.molarMass(name))
                .sum();
        // Melt with SiO2 50, MgO 10 and FeO 10: 0.8322 / (0.8322 + 0.2481 + 0.1392) gives 0.682
        // for SiO2.
        return total == 0 ? 0 : WT(molecule) / MoleculeManager.molarMass(molecule) / total;
    }

    /** The items that a bare compound name in a projection expands to. */
    public List<String> defaultProjection() {
        // This is a copy, so callers may change the list without touching the molecule set.
        return new ArrayList<>(MoleculeManager.names());
    }
}
