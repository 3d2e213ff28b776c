/*
 * Checks the table that OutputFormatter builds from one Environment. A projection string names
 * phases or single columns of them. The header row is followed by one row of values: the three
 * conditions first, then the projected items, with Sample and Reference last. format() feeds the
 * formatter and output() writes it, either to a list of rows or to a PrintWriter as tab-separated
 * lines.
 */
package org.renvalio.comagmat.storage;

import static org.junit.Assert.assertEquals;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.renvalio.comagmat.chemistry.Compound;
import org.renvalio.comagmat.chemistry.CompoundManager;
import org.renvalio.comagmat.chemistry.Environment;

public class OutputFormatterTest {

    private static Environment environment(boolean withOlivine) {
        Environment environment = new Environment("B-1", "Lab", 1200, 1, -8.2);
        Compound melt = CompoundManager.get("LQ");
        // Melt moles per 100 g: SiO2 50/60.084 = 0.832, MgO 10/40.304 = 0.248, FeO 10/71.844 =
        // 0.139, 1.219 in all. So MC is 0.682 for SiO2 and 0.203 for MgO, as asserted below.
        melt.setWT("SiO2", 50);
        melt.setWT("MgO", 10);
        melt.setWT("FeO", 10);
        environment.getAssemblage().add(melt);
        if (withOlivine) {
            Compound olivine = CompoundManager.get("OL");
            olivine.setWT("SiO2", 40);
            // Fo = (45/40.304/2) / (45/40.304/2 + 15/71.844/2) = 0.558 / 0.663 = 0.8425.
            olivine.setWT("MgO", 45);
            olivine.setWT("FeO", 15);
            environment.getAssemblage().add(olivine);
        }
        return environment;
    }

    private static List<List<String>> table(String projection, Environment environment) {
        OutputFormatter formatter = new OutputFormatter(projection);
        List<List<String>> table = new ArrayList<>();
        formatter.format(environment);
        formatter.output(table);
        return table;
    }

    @Test
    public void writesTheColumnsOfTheProjection() {
        List<List<String>> melt = table("LQ", environment(true));
        // 31 columns: the three conditions, then the 13 molecules each as wt% and MC (26), then
        // Sample and Reference at indexes 29 and 30.
        assertEquals(31, melt.get(0).size());
        assertEquals(List.of("T,C", "P,kb", "logfO2", "LQ.SiO2(wt%)", "LQ.SiO2(MC)"), melt.get(0).subList(0, 5));
        assertEquals(List.of("1200.0", "1.00", "-8.20", "50.000", "0.682"), melt.get(1).subList(0, 5));
        assertEquals("0.203", melt.get(1).get(melt.get(0).indexOf("LQ.MgO(MC)")));
        assertEquals(List.of("B-1", "Lab"), melt.get(1).subList(29, 31));

        // OL.#Fo(a) is the melt's MC(MgO) squared times MC(SiO2): 0.2035² × 0.682 = 0.0282.
        assertEquals(List.of(
                List.of("T,C", "P,kb", "logfO2", "OL.#Fo", "OL.#Fo(a)", "LQ.SiO2(wt%)", "Sample", "Reference"),
                List.of("1200.0", "1.00", "-8.20", "0.8425", "0.0282", "50.000", "B-1", "Lab")
        ), table("OL.#Fo,OL.#Fo(a),LQ.SiO2(wt%)", environment(true)));
    }

    @Test
    public void dropsUnknownNamesAndPrintsTheHeaderOnce() {
        // XX is not a compound, so both XX items are dropped; the bare OL expands to #Fo and #Fa,
        // then each molecule as wt% and MC.
        OutputFormatter formatter = new OutputFormatter("XX,XX.SiO2(wt%),OL");
        StringWriter text = new StringWriter();
        PrintWriter out = new PrintWriter(text);
        formatter.format(environment(false));
        formatter.output(out);
        formatter.format(environment(false));
        formatter.output(out);

        String[] lines = text.toString().split("\n");
        // One header line and two data lines, since only the first output writes the header.
        assertEquals(3, lines.length);
        assertEquals(List.of("T,C", "P,kb", "logfO2", "OL.#Fo", "OL.#Fa", "OL.SiO2(wt%)", "OL.SiO2(MC)"),
                List.of(lines[0].split("\t")).subList(0, 7));
        // an environment without olivine gets the columns of an empty one
        assertEquals(lines[1], lines[2]);
        assertEquals(List.of("1200.0", "1.00", "-8.20", "0.0000", "0.0000", "0.000", "0.000"),
                List.of(lines[1].split("\t")).subList(0, 7));
    }
}
