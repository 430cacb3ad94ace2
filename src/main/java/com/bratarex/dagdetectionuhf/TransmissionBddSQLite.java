package com.bratarex.dagdetectionuhf;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Owns the single "transmission" table. The caller supplies the database file name and the schema
 * version.
 */
public class TransmissionBddSQLite extends SQLiteOpenHelper {
    private static final String TBL_TRANSMISSION = "transmission";
    private static final String COL_IDTransmission = "IDTransmission";
    private static final String COL_LineNumber = "LineNumber";
    private static final String COL_Type = "Type";
    private static final String COL_TRAME = "Trame";
    private static final String COL_Envoye = "Envoye";
    private static final String COL_DateEmission = "DateEmission";
    private static final String COL_DateInsertion = "DateInsertion";
    private static final String COL_Nombre_Emission = "Nombre_Emission";
    private static final String COL_IDPrestation = "IDPrestation";
    /**
     * * Table Transmission
     * - IDTransmission : PK
     * - Type : type de la trame
     * - Trame : Trame transmise
     * - Envoye : flag d'envoie
     * - DateInsertion : date d'insertion dans la table
     * - DateEmission : date ou la trame à été poussée au serveur
     * - Nombre_Emission : compteur d'emission de la trame
     * - IDPrestation : indentifiant de la prestation correspondant
     * - LineNumber : Numéro de ligne associé
     */
    private static final String CREATE_BDD = "CREATE TABLE " + TBL_TRANSMISSION + " ("
            + COL_IDTransmission + " INTEGER PRIMARY KEY AUTOINCREMENT, "
            + COL_TRAME + " TEXT NOT NULL, "
            + COL_Envoye + " INTEGER NOT NULL, "
            + COL_DateInsertion + " TEXT NULL, "
            + COL_DateEmission + " TEXT NULL, "
            + COL_Nombre_Emission +" INTEGER NULL, "
            + COL_IDPrestation +" INTEGER NULL, "
            + COL_Type +" INTEGER NULL, "
            + COL_LineNumber + " INTEGER NULL);";

    /**
     * Opening with a higher version than the stored one runs onUpgrade.
     */
    public TransmissionBddSQLite(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Trame and Envoye are declared NOT NULL, so every insert must supply both; the other
        // columns may be left null.
        db.execSQL(CREATE_BDD);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any schema version change drops every stored row, sent or not, and recreates an empty
        // table; no columns are migrated.
        db.execSQL("DROP TABLE " + TBL_TRANSMISSION + ";");
        onCreate(db);
    }
}
