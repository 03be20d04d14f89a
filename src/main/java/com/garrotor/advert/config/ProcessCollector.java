package com.garrotor.advert.config;

import java.util.List;

/**
 * Config object for process list settings.
 */
public class ProcessCollector extends Collector {
    private boolean processList;                // Enabled if 'processes_list=1'

    ProcessCollector(List<String> containerNames, List<String> configNames) {
        super(containerNames, configNames);
    }

    @Override
    String getCategory() {
        return "processes";
    }

    @Override
    void load() {
        processList = isEnabled("processes_list");
    }

    public boolean getProcessList() {
        return processList;
    }

    @Override
    @SuppressWarnings("all")
    public boolean equals(Object object) {

        if (this == object) {
            return true;
        }

        // Exact class match, as in the other collectors, so equality stays symmetric.
        if (object == null || getClass() != object.getClass()) {
            return false;
        }

        if (!super.equals(object)) {
            return false;
        }

        ProcessCollector that = (ProcessCollector) object;

        return processList == that.processList;
    }

    @Override
    public int hashCode() {
        // Combines the Collector hash with the flag, covering the same state equals() compares.
        int result = super.hashCode();
        result = 31 * result + (processList ? 1 : 0);
        return result;
    }
}
