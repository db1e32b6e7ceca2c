/*
 * Receives a program's exit code once it has run.
 */
package com.lh.spooler;

public interface ProgramExecutorCallback {
    void after_execute(int exit_code);
}
