package com.im.ijcs.api.ddl;

import java.util.Locale;
import java.util.regex.Pattern;

/** JChem's own columns of a structure table; {@code name()} is the column name. */
public enum JChemCols {
    CD_ID, CD_STRUCTURE, CD_SMILES, CD_FORMULA, CD_SORTABLE_FORMULA, CD_MOLWEIGHT, CD_HASH, CD_FLAGS,
    CD_TIMESTAMP, CD_PRE_CALCULATED, CD_TAUT_HASH, CD_TAUT_FRAG_HASH, CD_SCREEN_DESCRIPTOR;

    /** The fingerprint columns CD_FP1, CD_FP2, ... */
    private static final Pattern FP_COLUMN = Pattern.compile("CD_FP[0-9]+");

    /** The column name in lower case. */
    public String lowerCase() {
        return name().toLowerCase(Locale.ROOT);
    }

    /** Whether the column (any case) is one of JChem's own columns, which cannot be renamed. */
    public static boolean isJChemColumn(String columnName) {
        // Locale.ROOT keeps the match independent of the default locale; under a Turkish locale
        // "cd_id" would not upper-case to CD_ID. A null name throws NullPointerException here.
        String upper = columnName.toUpperCase(Locale.ROOT);
        for (JChemCols c : values()) {
            if (c.name().equals(upper)) {
                return true;
            }
        }
        // Any other name counts only if it is a numbered fingerprint column: CD_FP1 and cd_fp12
        // match, CD_FP and CD_FP1A do not.
        return FP_COLUMN.matcher(upper).matches();
    }
}
