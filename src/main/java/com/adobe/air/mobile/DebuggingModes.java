package com.adobe.air.mobile;

/**
 * How a debug package reaches the debugger: it listens for it, or connects to it; asking for
 * both is a conflict.
 */
public class DebuggingModes
{
    public enum DebugMode { None, ListenMode, ConnectMode, ConflictMode }
}
