/*
 * Holds one row of the transmission table: frame text, sent flag, insertion and emission dates as
 * strings, prestation id, type, line number and row id. TransmissionBDD fills it from a cursor and
 * writes every field except the id on insert. Fields are read and set through getters and setters
 * with no validation.
 */
package com.bratarex.dagdetectionuhf;

public class Transmission {

    private int IDTransmission;
    private String Trame;
    /**
     * TransmissionBDD selects rows with Envoye equal to 0 as those still to send, and
     * setAllTransmission overwrites this flag on every row.
     */
    private int Envoye;
    private String DateInsertion;
    private String DateEmission;
    private int IDPrestation;
    private int Type;
    private int LineNumber;

    public Transmission() {
        //Contructeur vide car Transmission ne contient pas d'information obligatoire
    }

    /**
     * The row id stays 0 here; insertTransmission returns the id the database assigns but does not
     * store it back into this object.
     */
    public Transmission(String trame, int envoye,String dateinsertion,String dateemission, int idprestation, int type, int ligneNumber) {
        super();
        Trame = trame;
        Envoye = envoye;
        DateInsertion = dateinsertion;
        DateEmission = dateemission;
        IDPrestation  =  idprestation;
        Type  =  type;
        LineNumber = ligneNumber;
    }

    public int getIDTransmission() {
        return IDTransmission;
    }

    public void setIDTransmission(int idTransmission) {
        this.IDTransmission = idTransmission;
    }

    public String getTrame() {
        return Trame;
    }

    public void setTrame(String trame) {
        this.Trame = trame;
    }

    public int getEnvoye() {
        return Envoye;
    }

    public void setEnvoye(int envoye) {
        this.Envoye = envoye;
    }

    public String getDateInsertion() {
        return DateInsertion;
    }

    public void setDateInsertion(String date) {
        this.DateInsertion = date;
    }

    public String getDateEmission() {
        return DateEmission;
    }

    public void setDateEmission(String date) {
        this.DateEmission = date;
    }

    public int getLineNumber() {
        return LineNumber;
    }

    public void setLineNumber(int linenumber) {
        this.LineNumber = linenumber;
    }

    public int getType() {
        return Type;
    }

    public void setType(int type) {
        this.Type = type;
    }

    public int getIDPrestation() {
        return IDPrestation;
    }

    public void setIDPrestation(int idprestation) {
        this.IDPrestation = idprestation;
    }

    @Override
    public String toString() {
        // Debug text only; it leaves out both dates and IDPrestation.
        return "IDTransmission : " + IDTransmission + "\n" + "LineNumber : " + LineNumber  + "\n" + "Trame : " + Trame  + "\n" + "Envoye : " + Envoye  + "\n" + "Type : " + Type;
    }
}
