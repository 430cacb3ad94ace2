/*
 * Enum of named integer constants, each returning its fixed constructor value through toInt.
 */
package com.bratarex.dagdetectionuhf;

public enum cstBlueDAG{
	
	cstMaxAdrDUMPBlueDAG(48),
	
    cstForceVib25(2),
    cstForceVib50(1),
    cstForceVib100(0);

    private int value = 0;

    cstBlueDAG(int value) {
        this.value = value;
    }

    public int toInt() {
        return value;
    }
  


}
