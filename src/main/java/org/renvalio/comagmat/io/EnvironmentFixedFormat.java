package org.renvalio.comagmat.io;

import java.util.Iterator;
import java.util.List;

import org.renvalio.comagmat.chemistry.Compound;
import org.renvalio.comagmat.chemistry.CompoundManager;
import org.renvalio.comagmat.chemistry.Environment;
import org.renvalio.comagmat.chemistry.MoleculeManager;

/**
 * One record of the streams in beanio.xml: the conditions of an experiment and the wt% of its
 * melt, one value per molecule in MoleculeManager's order.
 */
public class EnvironmentFixedFormat {

    public String sample;
    public String reference;
    public double temperature;
    public double pressure;
    public double logfO2;
    public List<Double> melt;

    public Environment asEnvironment() {
        Environment environment = new Environment(sample, reference, temperature, pressure, logfO2);
        // Only the melt is built; records carry no other phase.
        Compound liquid = CompoundManager.get("LQ");
        // Values are matched by position: the i-th value goes to the i-th molecule. Fewer than 13
        // values throws NoSuchElementException, and any extra values are ignored.
        Iterator<Double> values = melt.iterator();
        for (String molecule : MoleculeManager.names()) {
            liquid.setWT(molecule, values.next());
        }
        environment.getAssemblage().add(liquid);
        return environment;
    }
}
