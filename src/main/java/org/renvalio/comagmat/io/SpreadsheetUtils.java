package org.renvalio.comagmat.io;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;

public class SpreadsheetUtils {

    /** True for a missing row or one whose cells are all blank. */
    public static boolean isEmptyRow(Row row) {
        if (row == null) return true;
        // Only the cells the row defines are visited, and a whitespace-only cell counts as blank.
        for (Cell cell : row) {
            if (!cell.toString().trim().isEmpty()) return false;
        }
        return true;
    }
}
