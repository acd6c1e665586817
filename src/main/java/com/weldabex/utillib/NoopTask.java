package com.weldabex.utillib;

// Runnable that does nothing
class NoopTask implements Runnable {
    /**
     * Intentionally empty.
     */
    @Override
    public void run() {
    }
}
