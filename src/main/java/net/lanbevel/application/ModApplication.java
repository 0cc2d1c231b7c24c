/*
 * Callback interface an installer front end implements to start, abort and show status and
 * progress. setState does nothing unless overridden.
 */
package net.lanbevel.application;

import com.google.gson.Gson;

public interface ModApplication {
    
    void initialize(String[] args);

    void abortApplication(String error);
    
    Gson getGson();
    
    void setStatus(String status, int progress);

    int getProgress();

    default void setState(String state) 
    { }
}
