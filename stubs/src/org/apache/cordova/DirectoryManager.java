// Stand-in for Cordova 2.x's org.apache.cordova.DirectoryManager: file checks (the app passes full paths).
package org.apache.cordova;

import java.io.File;

public class DirectoryManager {

    protected static boolean testFileExists(String name) {
        return new File(name).exists();
    }
}
