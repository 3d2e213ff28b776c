/*
 * Holds one magma state as read from a record. The sample, reference and conditions are fixed at
 * construction. The Assemblage starts empty and is filled afterwards through getAssemblage(), as
 * EnvironmentFixedFormat does with its melt.
 */
package org.renvalio.comagmat.chemistry;

/**
 * A magma state: its conditions, its phases, and the sample and reference it was read from.
 */
public class Environment {

    private final String sample;
    private final String referenceID;
    private final double temperatureC;
    private final double pressure;
    private final double logfO2;
    /**
     * This is created empty with each environment, and callers add phases to it later.
     */
    private final Assemblage assemblage = new Assemblage();

    /** temperature in °C, pressure in kbar */
    public Environment(String sample, String referenceID, double temperatureC, double pressure, double logfO2) {
        this.sample = sample;
        this.referenceID = referenceID;
        this.temperatureC = temperatureC;
        this.pressure = pressure;
        this.logfO2 = logfO2;
    }

    public String getSample() {
        return sample;
    }

    public String getReferenceID() {
        return referenceID;
    }

    public double getTemperatureC() {
        return temperatureC;
    }

    public double getPressure() {
        return pressure;
    }

    public double logfO2() {
        return logfO2;
    }

    public Assemblage getAssemblage() {
        return assemblage;
    }

    /**
     * When no LQ phase was added, this gets a new empty melt, so WT and MC on it give 0 instead of
     * failing.
     */
    public Compound getMelt() {
        return assemblage.getCompound("LQ");
    }
}
