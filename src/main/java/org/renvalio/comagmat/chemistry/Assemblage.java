package org.renvalio.comagmat.chemistry;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The phases of an environment, one per name.
 */
public class Assemblage {

    private final Map<String, Compound> compounds = new LinkedHashMap<>();

    public void add(Compound compound) {
        // A second phase of the same name replaces the first but keeps the first one's place in
        // the iteration order.
        compounds.put(compound.getName(), compound);
    }

    /** The phase of that name, or a new, empty one of that kind when there is none. */
    public Compound getCompound(String name) {
        Compound compound = compounds.get(name);
        // The new phase is not added, so values set on it are lost.
        return compound != null ? compound : CompoundManager.get(name);
    }

    public Collection<Compound> getCompounds() {
        return compounds.values();
    }
}
