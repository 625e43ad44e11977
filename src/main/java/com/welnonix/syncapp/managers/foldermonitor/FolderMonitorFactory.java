/*
 * A static factory that builds a FolderMonitorManager for the given Synchronizer and returns it as
 * an IFolderMonitorManager.
 */
package com.welnonix.syncapp.managers.foldermonitor;

import com.welnonix.syncapp.managers.FolderMonitorManager;
import com.welnonix.syncapp.managers.IFolderMonitorManager;
import com.welnonix.syncapp.support.Synchronizer;

public class FolderMonitorFactory
{
    public static IFolderMonitorManager buildFolderMonitorManager(Synchronizer parent)
    {
        return new FolderMonitorManager(parent);
    }
}
