/*
 * Describes a progress update: an action, a description, a progress count against a total and an
 * estimated remaining time, each with a getter and a setter.
 */
package com.welnonix.syncapp.support;

public interface IProgressMessage
{
    public String getAction();
    public void setAction(String action);
    
    public String getDescription();
    public void setDescription(String description);
    
    public int getProgress();
    public void setProgress(int progress);

    public int getTotal();
    public void setTotal(int total);
    
    public long getRemainingTime();
    public void setRemainingTime(long remainingTime);
}
