/*
 * Gives on/off control over three hardware lines, numbered 0, 1 and 2, through native GPIO read
 * and write calls in the "ModuleManager" library. A single instance is built when the class is
 * initialised, and its private constructor loads that library, so every caller of newInstance
 * shares one object and one load. Each getter compares the raw native read against a fixed level.
 * Each setter counts as successful only when the native write returns 1.
 */
package dag.ModuleManager;

public class ModuleManager {

    /**
     * Created eagerly, so the native library is loaded the first time the class is touched, before
     * any GPIO call can run.
     */
    private static final ModuleManager mModuleManager = new ModuleManager();
    private static final int HUF_DEV_NO = 0;
    private static final int SCAN_DEV_NO = 1;
    private static final int MOTO_DEV_NO = 2;

    private static final int OFF = 0;
    private static final int ON = 1;

    private static final int SET_SUCCESSED = 1;
    private static final int SET_FAILED = 0;



    private ModuleManager() {

        System.loadLibrary("ModuleManager");

    }

    public static ModuleManager newInstance(){
        return mModuleManager;
    }

    public boolean getUHFStatus(){
        return (JINReadGPIO(HUF_DEV_NO) == ON);
    }

    public boolean setUHFStatus(boolean value){
        if (value) {
            return (JINWriteGPIO(ON, HUF_DEV_NO) == SET_SUCCESSED);
        }
        else {
            return (JINWriteGPIO(OFF, HUF_DEV_NO) == SET_SUCCESSED);
        }
    }

    public boolean getScanStatus() {
        return (JINReadGPIO(SCAN_DEV_NO) == ON);
    }

    public boolean setScanStatus(boolean value) {
        if (value) {
            return (JINWriteGPIO(ON, SCAN_DEV_NO) == SET_SUCCESSED);
        }
        else {
            return (JINWriteGPIO(OFF, SCAN_DEV_NO) == SET_SUCCESSED);
        }
    }

    public boolean getMotorStatus(){
        // The motor line is read inverted: a raw level of 0 means on. The scanner and UHF lines
        // use 1 for on.
        return (JINReadGPIO(MOTO_DEV_NO) == 0);
    }

    public boolean setMotorStatus(boolean value) {
        try {
            if (value) {
                // Writes 0 for on and 1 for off, matching the inverted read in getMotorStatus.
                if (JINWriteGPIO(0, MOTO_DEV_NO) == SET_SUCCESSED)
                    return true;
            }
            else {
                if (JINWriteGPIO(1, MOTO_DEV_NO) == SET_SUCCESSED)
                    return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private native int JINReadGPIO(int cmd);
    private native int JINWriteGPIO(int value, int cmd);

}
