/*
 * Turns a workstation status bit mask into a display label, an Android drawable id and two yes/no
 * checks. Each method tests the same mask on its own with bitwise AND against the flag constants
 * below. The methods share no state, so they can be called in any order.
 */
package com.wellavan.deepfreezecloudconnector.util;

import com.wellavan.deepfreezecloudconnector.R;

public class DFStatusHelper {
    /**
     * Each flag is a single bit, so one status value may carry several at once; the methods below
     * decide which combination wins.
     */
    private static final long DF_WORKSTATION_STATUS_FROZEN             = 0x1;
    private static final long DF_WORKSTATION_STATUS_THAWED             = 0x2;
    private static final long DF_WORKSTATION_STATUS_OFFLINE            = 0x8;
    private static final long DF_WORKSTATION_STATUS_SEED               = 0x10;
    private static final long DF_WORKSTATION_STATUS_BATCHFILE          = 0x200;
    private static final long DF_WORKSTATION_STATUS_WINDOWSUPDATE      = 0x100;
    private static final long DF_WORKSTATION_STATUS_THAWEDPERIOD       = 0x400;
    private static final long DF_WORKSTATION_STATUS_FW_UPDATE		   = 0x200000;
    private static final long DF_WORKSTATION_STATUS_THAWED_IN_MNTNC	   = 0x1000000;
    private static final long DF_WORKSTATION_STATUS_LOCKED			   = 0x2000000;
    private static final long DF_WORKSTATION_STATUS_THAWED_LICENSE_EXP = 0x4000000;
    private static final long DF_WORKSTATION_STATUS_THAWED_LOCKED	   = 0x8000000;


    /**
     * Frozen takes priority over thawed, and thawed over seed; a value with none of these three
     * bits yields "Unknown", so every branch overwrites the starting label. Example: 0x2000001 has
     * the frozen and locked bits and gives "Frozen and Locked".
     */
    public static String getDeepFreezeDisplayStatus(long dDeepFreezeStatus) {
        String strDeepFreezeStatus = "Thawed and Locked";

        if ((dDeepFreezeStatus & DF_WORKSTATION_STATUS_FROZEN) != 0) {
            strDeepFreezeStatus = "Frozen";

            if ((dDeepFreezeStatus & DF_WORKSTATION_STATUS_LOCKED) != 0) {
                strDeepFreezeStatus = "Frozen and Locked";
            }
        } else if ( (dDeepFreezeStatus & DF_WORKSTATION_STATUS_THAWED) != 0 ) {
            strDeepFreezeStatus = "Thawed";
            
            // Maintenance, license-expired and locked bits are checked before the activity bits,
            // so 0x1000402 gives "Maintenance Mode" rather than "Thawed Period".
            if ((dDeepFreezeStatus & DF_WORKSTATION_STATUS_THAWED_IN_MNTNC) != 0) {
            	strDeepFreezeStatus = "Maintenance Mode";
            } else if ((dDeepFreezeStatus & DF_WORKSTATION_STATUS_THAWED_LICENSE_EXP) != 0) {
            	strDeepFreezeStatus = "Thawed License expired";
            } else if ((dDeepFreezeStatus & DF_WORKSTATION_STATUS_THAWED_LOCKED) != 0) {
            	strDeepFreezeStatus = "Thawed and Locked";
            } else if ((dDeepFreezeStatus & DF_WORKSTATION_STATUS_LOCKED) != 0) {
            	strDeepFreezeStatus = "Thawed and Locked";
            } else {
            	// Only one activity label is chosen, in the order thawed period, Windows update,
            	// batch file; with none of them set the label stays "Thawed".
            	if ((dDeepFreezeStatus & DF_WORKSTATION_STATUS_THAWEDPERIOD) != 0) {
	                strDeepFreezeStatus = "Thawed Period";
	            } else if ((dDeepFreezeStatus & DF_WORKSTATION_STATUS_WINDOWSUPDATE) != 0) {
	                strDeepFreezeStatus = "Applying Windows Update";
	            } else if ((dDeepFreezeStatus & DF_WORKSTATION_STATUS_BATCHFILE) != 0) {
	                strDeepFreezeStatus = "Applying Batch File";
	            }
            }
        } else if( (dDeepFreezeStatus & DF_WORKSTATION_STATUS_SEED) != 0) {
            strDeepFreezeStatus = "Seed";
        } else {
            strDeepFreezeStatus = "Unknown";
        }

        return strDeepFreezeStatus;
    }

    /**
     * Returns -1 for any frozen value, meaning no image. Otherwise it starts from the thawed
     * image, which also applies to values without the thawed bit.
     */
    public static int getStatusImage(long dDeepFreezeStatus) {
        int iStatusImage = R.drawable.df_status_thawed;
        if ((dDeepFreezeStatus & DF_WORKSTATION_STATUS_FROZEN) != 0) {
            return -1;
        }

        if ((dDeepFreezeStatus & DF_WORKSTATION_STATUS_WINDOWSUPDATE) != 0
           || (dDeepFreezeStatus & DF_WORKSTATION_STATUS_FW_UPDATE) != 0 ) {
            iStatusImage = R.drawable.df_status_win_update;
        } else if ((dDeepFreezeStatus & DF_WORKSTATION_STATUS_BATCHFILE) != 0) {
            iStatusImage = R.drawable.df_status_batch_file;
        }

        // The locked check runs last and overrides any update or batch-file image; for example
        // 0x2000102 gives the thawed-locked image.
        if ((dDeepFreezeStatus & DF_WORKSTATION_STATUS_THAWED_LOCKED) != 0
           || (dDeepFreezeStatus & DF_WORKSTATION_STATUS_LOCKED) != 0 ) {
        	iStatusImage = R.drawable.df_status_thawed_locked;
        }
        
        return iStatusImage;
    }

    public static boolean isThawed(long dDeepFreezeStatus) {
        // The positive check makes a negative value count as not thawed even when bit 0x2 is set.
        return (dDeepFreezeStatus > 0) && ((dDeepFreezeStatus & DF_WORKSTATION_STATUS_THAWED) != 0);
    }

    public static boolean isWksOffline(long dDeepFreezeStatus) {
        // Reads the offline bit alone, so a value can be offline and also frozen or thawed.
        return (dDeepFreezeStatus & DF_WORKSTATION_STATUS_OFFLINE) != 0;
    }

}
