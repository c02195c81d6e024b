/*
 * Declares the actions ADT can ask of a device or simulator, each able to fail with IOException;
 * application actions take an appId, except install, which takes the package file, and one launch
 * form also takes a debugger port.
 */
package com.adobe.air;

import java.io.File;
import java.io.IOException;

/**
 * What ADT can do on a device or simulator: install, launch and remove applications and
 * runtimes, and read their versions.
 */
public interface ADTDeviceOperations
{
    void installApplication(File application) throws IOException;

    void installRuntime(File runtime) throws IOException;

    void uninstallApplication(String appId) throws IOException;

    void uninstallRuntime() throws IOException;

    void launchApplication(String appId, int debuggerPort) throws IOException;

    void launchApplication(String appId) throws IOException;

    String getApplicationVersion(String appId) throws IOException;

    String getRuntimeVersion() throws IOException;

    void setSimulatorBridgePath(String bridgePath) throws IOException;
}
