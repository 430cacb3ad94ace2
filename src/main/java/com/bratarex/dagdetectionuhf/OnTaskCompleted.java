package com.bratarex.dagdetectionuhf;

// This interface defines the type of messages I want to communicate to my owner
public interface OnTaskCompleted {

    /**
     * Reports a success flag, a message and a returned value to the owner.
     */
    void onTaskCompleted(Boolean statut, String Message, String retour);
}
