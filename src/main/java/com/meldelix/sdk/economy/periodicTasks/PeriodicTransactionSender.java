package com.meldelix.sdk.economy.periodicTasks;

import com.meldelix.sdk.economy.EconomyTransactionManager;

/**
 * Hands the periodic purchase and transaction work to the transaction manager.
 */
public class PeriodicTransactionSender extends PeriodicTask {

    @Override
    void taskToRun() {
        // All the work happens in periodicSender. This task only schedules it.
        EconomyTransactionManager.getInstance().periodicSender();
    }
}
