/*
 * Registers two backup helpers. One covers the shared-preferences files TAS_0 to TAS_9 and "any"
 * under the key "SaveData". The other covers the files "statHeader" and "statsFile" under
 * "SaveFileData".
 */
package com.velvivia.backupAgent;

import android.app.backup.BackupAgentHelper;
import android.app.backup.FileBackupHelper;
import android.app.backup.SharedPreferencesBackupHelper;

public class TheBackupAgent extends BackupAgentHelper {
	
    @Override
    public void onCreate() {
        SharedPreferencesBackupHelper helper = new SharedPreferencesBackupHelper(this, 
                "TAS_0", 
                "TAS_1",
                "TAS_2",
                "TAS_3", 
                "TAS_4", 
                "TAS_5", 
                "TAS_6", 
                "TAS_7", 
                "TAS_8", 
                "TAS_9",
                "any"
                );
        
        // Restore matches backed-up data to helpers by this key, so renaming it leaves earlier
        // backups unmatched.
        addHelper("SaveData", helper);
    	
        FileBackupHelper fileHelper = new FileBackupHelper(this,
        		"statHeader",
        		"statsFile");
        
        addHelper("SaveFileData", fileHelper);
    }
 
}
