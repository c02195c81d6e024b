// Stand-in for the LLVM JNI bindings: code generation optimization levels.
package llvm;

/**
 * LLVM's code generation levels also include Less and Default.
 */
public enum Level { None, Aggressive }
