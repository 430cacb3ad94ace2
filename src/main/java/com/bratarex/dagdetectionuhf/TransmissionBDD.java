package com.bratarex.dagdetectionuhf;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Access to the transmission table in transmission.db. bdd is null until open(), so call open()
 * before any other method and close() after.
 */
public class TransmissionBDD {

    private static final int VERSION_BDD = 3;
    private static final String NOM_BDD = "transmission.db";

    private static final String TBL_TRANSMISSION = "transmission";
    private static final String COL_IDTransmission = "IDTransmission";
    /**
     * The NUM_COL_* values are positions in the projection arrays below, not in the table. Every
     * query here must list the columns in this order for the readers to pick the right fields.
     */
    private static final int NUM_COL_IDTransmission = 0;
    private static final String COL_TRAME = "Trame";
    private static final int NUM_COL_TRAME = 1;
    private static final String COL_Envoye = "Envoye";
    private static final int NUM_COL_Envoye = 2;
    private static final String COL_DateInsertion = "DateInsertion";
    private static final int NUM_COL_DateInsertion = 3;
    private static final String COL_DateEmission = "DateEmission";
    private static final int NUM_COL_DateEmission = 4;
    private static final String COL_IDPrestation = "IDPrestation";
    private static final int NUM_COL_IDPrestation = 5;
    private static final String COL_Type = "Type";
    private static final int NUM_COL_Type = 6;
    private static final String COL_LineNumber = "LineNumber";
    private static final int NUM_COL_LineNumber = 7;

    private SQLiteDatabase bdd;
    private TransmissionBddSQLite maBaseSQLite;

    public TransmissionBDD(Context context) {

        //TransmissionBddSQLite gere le fichier transmission.db
        maBaseSQLite = new TransmissionBddSQLite(context, NOM_BDD, null, VERSION_BDD);
    }

    public void open() {

        //open and write request
        bdd = maBaseSQLite.getWritableDatabase();
    }

    public void close() {
        bdd.close();
    }

    public SQLiteDatabase getBDD() {
        return bdd;
    }

    /**
     * Returns the new row ID, or -1 if the insert fails; IDTransmission is not written, so the
     * database assigns it.
     */
    public long insertTransmission(Transmission Transmission) {
        // creation d'un ContentValues.
        ContentValues values = new ContentValues();
        // place la trame pour la colonne COL_TRAME
        values.put(COL_TRAME, Transmission.getTrame());
        // place le status pour la colonne COL_Envoye
        values.put(COL_Envoye, Transmission.getEnvoye());
        // place la date pour la colonne COL_DateInsertion
        values.put(COL_DateInsertion, Transmission.getDateInsertion());
        // place la date pour la colonne COL_DateEmission
        values.put(COL_DateEmission, Transmission.getDateEmission());
        // place l'identifiant pour la colonne COL_IDPrestation
        values.put(COL_IDPrestation, Transmission.getIDPrestation());
        // place le type pour la colonne COL_Type
        values.put(COL_Type, Transmission.getType());
        // place le numero de ligne pour la colonne COL_LineNumber
        values.put(COL_LineNumber, Transmission.getLineNumber());
        // Insertion de l'objet dans la BDD via le ContentValues
        long insertid = bdd.insert(TBL_TRANSMISSION, null, values);

        return  insertid;
    }

    /**
     * The int id goes straight into the WHERE clause. Returns the number of rows changed, 0 when
     * no row has that ID.
     */
    public int updateTransmission(int id, Transmission Transmission) {

        ContentValues values = new ContentValues();
        // place la trame pour la colonne COL_TRAME
        values.put(COL_TRAME, Transmission.getTrame());
        // place le status pour la colonne COL_Envoye
        values.put(COL_Envoye, Transmission.getEnvoye());
        // place la date pour la colonne COL_DateInsertion
        values.put(COL_DateInsertion, Transmission.getDateInsertion());
        // place la date pour la colonne COL_DateEmission
        values.put(COL_DateEmission, Transmission.getDateEmission());
        // place l'identifiant pour la colonne COL_IDPrestation
        values.put(COL_IDPrestation, Transmission.getIDPrestation());
        // place le type pour la colonne COL_Type
        values.put(COL_Type, Transmission.getType());
        // place le numero de ligne pour la colonne COL_LineNumber
        values.put(COL_LineNumber, Transmission.getLineNumber());
        // Mise a jour de l'objet dans la BDD via le ContentValues
        return bdd.update(TBL_TRANSMISSION, values, COL_IDTransmission + " = " + id, null);
    }

    /**
     * With a null WHERE clause every row gets the new Envoye value; returns the row count.
     */
    public int setAllTransmission(int Envoye) {

        ContentValues values = new ContentValues();
        // place le status pour la colonne COL_Envoye
        values.put(COL_Envoye, Envoye);

        return bdd.update(TBL_TRANSMISSION, values, null, null);
    }

    public int deleteAllTransmission() {

        return bdd.delete(TBL_TRANSMISSION,null, null);
    }

    public int removeTransmissionWithID(int id) {
        //Suppression d'une transmission de la BDD grâce à son ID
        return bdd.delete(TBL_TRANSMISSION, COL_IDTransmission + " = " + id, null);
    }

    /**
     * LIKE makes % and _ in Trame wildcards and ignores ASCII case. Returns the first match only,
     * or null when none is found or the query fails.
     */
    public Transmission getTransmissionWithTrame(String Trame) {

        Cursor c = null;
        try {

            c = bdd.query(TBL_TRANSMISSION, new String[] {COL_IDTransmission, COL_TRAME,
                            COL_Envoye,COL_DateInsertion,COL_DateEmission,COL_IDPrestation,COL_Type,COL_LineNumber}, COL_TRAME + " LIKE ?",
                    new String[] {String.valueOf(Trame)}, null, null, null);

            return cursorToTransmission(c);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(c != null)
                c.close();
        }

        return null;
    }

    public String getTransmissionToSend(String IDPrestation)
    {
        String TransmissionFile="";

        Cursor c = null;
        try {
            String SelectionQuery = "Envoye = 0" + " AND "+ COL_IDPrestation + " = ?";

            // With no ORDER BY, which 20 rows the limit keeps is not fixed by the query.
            c = bdd.query(TBL_TRANSMISSION, new String[]{COL_IDTransmission, COL_TRAME,
                            COL_Envoye, COL_DateInsertion, COL_DateEmission, COL_IDPrestation, COL_Type, COL_LineNumber}, SelectionQuery,
                    new String[]{String.valueOf(IDPrestation)}, null, null, null, "20");

            if (c.getCount() == 0)
            {
                return TransmissionFile;
            }

            c.moveToFirst();
            while (!c.isAfterLast()) {

                String Ligne = c.getString(NUM_COL_LineNumber)+"\t"+c.getString(NUM_COL_TRAME)+"\t"+c.getString(NUM_COL_Type) + "\n";

                TransmissionFile +=Ligne;
                c.moveToNext();
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(c != null)
                c.close();
        }

        return TransmissionFile;
    }

    /**
     * Same line format as getTransmissionToSend, but every row of the IDPrestation regardless of
     * Envoye, with no limit.
     */
    public String getTransmission(String IDPrestation)
    {
        String TransmissionFile="";

        Cursor c = null;
        try {
            String SelectionQuery = COL_IDPrestation + " = ?";

            c = bdd.query(TBL_TRANSMISSION, new String[]{COL_IDTransmission, COL_TRAME,
                            COL_Envoye, COL_DateInsertion, COL_DateEmission, COL_IDPrestation, COL_Type, COL_LineNumber}, SelectionQuery,
                    new String[]{String.valueOf(IDPrestation)}, null, null, null);

            if (c.getCount() == 0)
            {
                return TransmissionFile;
            }

            c.moveToFirst();
            while (!c.isAfterLast()) {

                String Ligne = c.getString(NUM_COL_LineNumber)+"\t"+c.getString(NUM_COL_TRAME)+"\t"+c.getString(NUM_COL_Type) + "\n";

                TransmissionFile +=Ligne;
                c.moveToNext();
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(c != null)
                c.close();
        }

        return TransmissionFile;
    }

    /**
     * Matches frames containing ";IUID;", so the ID needs a semicolon on both sides: "E2" matches
     * "a;E2;b" but not "E2;b". % or _ in IUID act as wildcards.
     */
    public String searchTransmission(String IDPrestation, String IUID)
    {
        String TransmissionFile="";

        Cursor c = null;
        try {
            String SelectionQuery = COL_IDPrestation + " = ?" + " and "+ "transmission."+COL_TRAME + " like ?";

            c = bdd.query(TBL_TRANSMISSION, new String[]{COL_IDTransmission, COL_TRAME,
                            COL_Envoye, COL_DateInsertion, COL_DateEmission, COL_IDPrestation, COL_Type, COL_LineNumber}, SelectionQuery,
                    new String[]{String.valueOf(IDPrestation), "%;" + IUID + ";%"}, null, null, null);

            if (c.getCount() == 0)
            {
                return TransmissionFile;
            }

            c.moveToFirst();
            while (!c.isAfterLast()) {

                String Ligne = c.getString(NUM_COL_LineNumber)+"\t"+c.getString(NUM_COL_TRAME)+"\t"+c.getString(NUM_COL_Type) + "\n";

                TransmissionFile +=Ligne;
                c.moveToNext();
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(c != null)
                c.close();
        }

        return TransmissionFile;
    }

    /**
     * Returns the first column of the first row; 0 when the result is empty or the query fails.
     */
    public int getSelectCountRaw(String selectCountQuery) {

        int count = 0;

        Cursor cursor = null;
        try {
            cursor = bdd.rawQuery(selectCountQuery, null);
            cursor.moveToFirst();
            count = cursor.getInt(0);
        } catch (Exception e)
        {
            e.printStackTrace();
        }
        finally {
            if(cursor != null)
                cursor.close();
        }
        return count;
    }

    /**
     * On an empty table MIN gives NULL, Integer.valueOf throws and the method returns 0, the same
     * as a real minimum of 0.
     */
    public int getMinIDPrestation() {
        int minID = 0;

        Cursor cursor = null;
        try {
            String sqlget = "select MIN("+COL_IDPrestation+") as minid from transmission";
            cursor = bdd.rawQuery(sqlget, null);
            cursor.moveToFirst();
            String id = cursor.getString(cursor.getColumnIndex("minid"));
            minID= Integer.valueOf(id);

        } catch (Exception e)
        {
            e.printStackTrace();
        }
        finally {
            if(cursor != null)
                cursor.close();
        }
        return minID;
    }

    /*
    Cette méthode permet de convertir un Cursor en une Transmission
    */
    private Transmission cursorToTransmission(Cursor c) {

        //si aucun élément n'a été retourné dans la requête, on renvoie null
        if (c.getCount() == 0)
            return null;

        //Sinon on se place sur le premier élément
        c.moveToFirst();
        //On créé une transmission
        Transmission Transmission = new Transmission();
        //on lui affecte toutes les informations grâce aux infos contenues dans le Cursor
        Transmission.setIDTransmission(c.getInt(NUM_COL_IDTransmission));
        // Fields are read by NUM_COL_* position from the first row only, and the cursor is closed
        // here, so the caller must not reuse it.
        Transmission.setTrame(c.getString(NUM_COL_TRAME));
        Transmission.setEnvoye(c.getInt(NUM_COL_Envoye));
        Transmission.setDateEmission(c.getString(NUM_COL_DateEmission));
        Transmission.setDateInsertion(c.getString(NUM_COL_DateInsertion));
        Transmission.setIDPrestation(c.getInt(NUM_COL_IDPrestation));
        Transmission.setType(c.getInt(NUM_COL_Type));
        Transmission.setLineNumber(c.getInt(NUM_COL_LineNumber));

        // On ferme le Cursor
        c.close();

        return Transmission;
    }

}
