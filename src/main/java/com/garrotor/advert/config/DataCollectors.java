package com.garrotor.advert.config;

/**
 * Holds the data collectors created from the values of {@link Config}.
 */
@SuppressWarnings("unused")
public final class DataCollectors {

    Config config;

    public LabeledIndex settings;

    /**
     * Transient fields are not written by Java serialization. After deserialization they are null
     * until initCollectors() runs again.
     */
    private transient DeviceCollector deviceCollector;
    private transient AppCollector appCollector;
    private transient DailyCache dailyCache;
    private transient TimeCollector timeCollector;
    private transient TimedCache timedCache;
    private transient LocationPayload locationPayload;
    private transient ConfigHolder configHolder;
    private transient StorageCollector storageCollector;
    private transient ProcessListCollector processListCollector;
    private transient CallCollector callCollector;
    private transient AccountCollector accountCollector;
    private transient ScreenCollector screenCollector;
    private transient AudioCollector audioCollector;

    /**
     * Each call builds a new set of collectors and replaces any earlier ones.
     */
    void initCollectors() {

        // A missing config is replaced by a fresh Config, so the collectors below never receive
        // their part of a null config.
        if (config == null) {
            config = new Config();
        }

        // Each collector takes only its own part of the config. A later change to config reaches
        // the collectors only through another call here.
        deviceCollector = new DeviceCollector(config.deviceConfig);
        appCollector = new AppCollector(config.appConfig);
        dailyCache = new DailyCache(config.dailyCacheConfig);
        timeCollector = new TimeCollector(config.timeConfig);
        timedCache = new TimedCache(config.timedCacheConfig);
        locationPayload = new LocationPayload(config.locationPayloadConfig);
        configHolder = new ConfigHolder(config.configHolderConfig);
        storageCollector = new StorageCollector(config.storageConfig);
        processListCollector = new ProcessListCollector(config.processListConfig);
        callCollector = new CallCollector(config.callConfig);
        accountCollector = new AccountCollector(config.accountConfig);
        screenCollector = new ScreenCollector(config.screenConfig);
        audioCollector = new AudioCollector(config.audioConfig);
    }

    /**
     * Returns null until initCollectors() has run.
     */
    public DeviceCollector getDeviceCollector() {
        return deviceCollector;
    }

    public AppCollector getAppCollector() {
        return appCollector;
    }

    public DailyCache getDailyCache() {
        return dailyCache;
    }

    public TimeCollector getTimeCollector() {
        return timeCollector;
    }

    public TimedCache getTimedCache() {
        return timedCache;
    }

    public LocationPayload getLocationPayload() {
        return locationPayload;
    }

    public ConfigHolder getConfigHolder() {
        return configHolder;
    }

    public StorageCollector getStorageCollector() {
        return storageCollector;
    }

    public ProcessListCollector getProcessListCollector() {
        return processListCollector;
    }

    public CallCollector getCallCollector() {
        return callCollector;
    }

    public AccountCollector getAccountCollector() {
        return accountCollector;
    }

    public ScreenCollector getScreenCollector() {
        return screenCollector;
    }

    public AudioCollector getAudioCollector() {
        return audioCollector;
    }

    @Override
    @SuppressWarnings("all")
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        DataCollectors that = (DataCollectors) o;

        // A null field matches only a null field. The settings and all thirteen collectors take
        // part in the comparison.
        if (settings != null ? !settings.equals(that.settings) : that.settings != null) {
            return false;
        }
        if (deviceCollector != null ? !deviceCollector.equals(that.deviceCollector) : that.deviceCollector != null) {
            return false;
        }
        if (appCollector != null ? !appCollector.equals(that.appCollector) : that.appCollector != null) {
            return false;
        }
        if (dailyCache != null ? !dailyCache.equals(that.dailyCache) : that.dailyCache != null) {
            return false;
        }
        if (timeCollector != null ? !timeCollector.equals(that.timeCollector) : that.timeCollector != null) {
            return false;
        }
        if (timedCache != null ? !timedCache.equals(that.timedCache) : that.timedCache != null) {
            return false;
        }
        if (locationPayload != null ? !locationPayload.equals(that.locationPayload) : that.locationPayload != null) {
            return false;
        }
        if (configHolder != null ? !configHolder.equals(that.configHolder) : that.configHolder != null) {
            return false;
        }
        if (storageCollector != null ? !storageCollector.equals(that.storageCollector) : that.storageCollector != null) {
            return false;
        }

        if (processListCollector != null ? !processListCollector.equals(that.processListCollector) : that.processListCollector != null) {
            return false;
        }

        if (callCollector != null ? !callCollector.equals(that.callCollector) : that.callCollector != null) {
            return false;
        }

        if (accountCollector != null ? !accountCollector.equals(that.accountCollector) : that.accountCollector != null) {
            return false;
        }

        if (screenCollector != null ? !screenCollector.equals(that.screenCollector) : that.screenCollector != null) {
            return false;
        }

        return audioCollector != null ? audioCollector.equals(that.audioCollector) : that.audioCollector == null;

    }

    @Override
    public int hashCode() {
        // Each null field contributes 0, and each step multiplies the running result by 31 before
        // adding the next hash.
        int result = settings != null ? settings.hashCode() : 0;
        result = 31 * result + (config != null ? config.hashCode() : 0);
        result = 31 * result + (deviceCollector != null ? deviceCollector.hashCode() : 0);
        result = 31 * result + (appCollector != null ? appCollector.hashCode() : 0);
        result = 31 * result + (dailyCache != null ? dailyCache.hashCode() : 0);
        result = 31 * result + (timeCollector != null ? timeCollector.hashCode() : 0);
        result = 31 * result + (timedCache != null ? timedCache.hashCode() : 0);
        result = 31 * result + (locationPayload != null ? locationPayload.hashCode() : 0);
        result = 31 * result + (configHolder != null ? configHolder.hashCode() : 0);
        result = 31 * result + (storageCollector != null ? storageCollector.hashCode() : 0);
        result = 31 * result + (processListCollector != null ? processListCollector.hashCode() : 0);
        result = 31 * result + (callCollector != null ? callCollector.hashCode() : 0);
        result = 31 * result + (accountCollector != null ? accountCollector.hashCode() : 0);
        result = 31 * result + (screenCollector != null ? screenCollector.hashCode() : 0);
        result = 31 * result + (audioCollector != null ? audioCollector.hashCode() : 0);
        return result;
    }
}
